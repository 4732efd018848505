// Stand-in server endpoints of blindfold play: options, games against a plain engine side that
// plays legal moves found with the app's board_support, the games' review and history, blindfold
// puzzle options and the games' export.
package standin;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import static standin.ChessvisServer.json;

class BlindEndpoints {
    /** One blindfold game: its moves with the position after each, and the settings it was played with. */
    static class Game {
        int id;
        boolean user_white;
        long when;
        String level, engine, skill, reveal;
        List<Chess.Move> moves = new ArrayList<>();
        List<String> scores = new ArrayList<>();

        String position() {
            return moves.isEmpty() ? Chess.START : moves.get(moves.size() - 1).fen_after;
        }
    }

    static final String[][] OPTIONS = {
            // name, strings, values, default
            {"blind", "~blind_level_pieces~\t~blind_level_one_colour~\t~blind_level_disks~\t~blind_level_one_disk~\t~blind_level_empty~", "1\t2\t3\t4\t5", "3"},
            {"engine", "~blind_engine_plain~", "plain", "plain"},
            {"color", "~universal_white_string~\t~universal_black_string~", "white\tblack", "white"},
            {"skill", "1\t2\t3", "1\t2\t3", "1"},
            {"takeback", "~blind_takeback_none~\t2 s\t5 s", "0\t2000\t5000", "2000"},
            {"reveal", "~server_none~\t2\t5\t10", "0\t2\t5\t10", "0"},
    };

    static String option(ChessvisServer.User user, int index) {
        return user.options.getOrDefault("blind_" + OPTIONS[index][0], OPTIONS[index][3]);
    }

    /** The display string of an option's current value. */
    static String shown(ChessvisServer.User user, int index) {
        String[] strings = OPTIONS[index][1].split("\t"), values = OPTIONS[index][2].split("\t");
        return strings[java.util.Arrays.asList(values).indexOf(option(user, index))];
    }

    @SuppressWarnings("unchecked")
    static List<Game> games(ChessvisServer.User user) {
        return (List<Game>) user.state.computeIfAbsent("blind_games", k -> new ArrayList<Game>());
    }

    static void register(ChessvisServer server) {
        server.on("get7_blind_user_info.php", r -> json("blindness", shown(r.user, 0), "engine", shown(r.user, 1), "color", shown(r.user, 2),
                "skill", shown(r.user, 3), "takeback", shown(r.user, 4), "reveal", shown(r.user, 5)));
        server.on("get7_blind_options.php", r -> {
            JsonObject reply = json();
            for (int i = 0; i < OPTIONS.length; i++) {
                reply.addProperty(OPTIONS[i][0] + "_strings", OPTIONS[i][1]);
                reply.addProperty(OPTIONS[i][0] + "_values", OPTIONS[i][2]);
                reply.addProperty(OPTIONS[i][0] + "_initial", option(r.user, i));
            }
            return reply;
        });
        server.on("set51_blind_options.php", r -> {
            for (String[] o : OPTIONS)
                r.user.options.put("blind_" + o[0], r.get(o[0].equals("blind") ? "blindfold" : o[0]));
            return json();
        });
        server.on("get7_create_blindfold_game.php", r -> {
            Game game = new Game();
            List<Game> games = games(r.user);
            game.id = games.size() + 1;
            game.when = System.currentTimeMillis();
            game.user_white = option(r.user, 2).equals("white");
            game.level = option(r.user, 0);
            game.engine = option(r.user, 1);
            game.skill = option(r.user, 3);
            game.reveal = option(r.user, 5);
            games.add(game);
            return json("gameid", game.id, "level", Integer.parseInt(game.level), "takeback", Integer.parseInt(option(r.user, 4)),
                    "white", game.user_white ? 1 : 0, "reveal", Integer.parseInt(game.reveal));
        });
        server.on("get7_engine_move.php", BlindEndpoints::engine_move);
        server.on("get39_blind_game.php", r -> {
            List<Game> games = games(r.user);
            int id = r.getInt("id", 0);
            if (games.isEmpty() || id > games.size())
                return json("error", "no such game");
            Game game = games.get(id == 0 ? games.size() - 1 : id - 1);
            List<String> sans = new ArrayList<>(), fens = new ArrayList<>(), froms = new ArrayList<>(), tos = new ArrayList<>(), promotes = new ArrayList<>();
            for (Chess.Move move : game.moves) {
                sans.add(move.san);
                fens.add(move.fen_after);
                froms.add(String.valueOf(move.from));
                tos.add(String.valueOf(move.to));
                promotes.add(move.promote == ' ' ? "-" : String.valueOf(move.promote));
            }
            return json("sans", String.join(",", sans), "fens", String.join(",", fens), "froms", String.join(",", froms),
                    "tos", String.join(",", tos), "promotes", String.join(",", promotes), "scores", String.join(",", game.scores),
                    "white", game.user_white ? 1 : 0, "move_count", (game.moves.size() + 1) / 2);
        });
        server.on("get51_blind_history.php", r -> {
            List<Game> games = games(r.user);
            List<String> ids = new ArrayList<>(), blindness = new ArrayList<>(), moves = new ArrayList<>(), engines = new ArrayList<>(),
                    skills = new ArrayList<>(), dates = new ArrayList<>(), colors = new ArrayList<>(), scores = new ArrayList<>(), reveals = new ArrayList<>();
            for (int i = games.size() - 1; i >= 0; i--) {
                Game game = games.get(i);
                ids.add(String.valueOf(game.id));
                blindness.add("~blind_level_" + new String[]{"", "pieces", "one_colour", "disks", "one_disk", "empty"}[Integer.parseInt(game.level)] + "~");
                moves.add(String.valueOf((game.moves.size() + 1) / 2));
                engines.add("chessvis"); // the name of the one engine side, shown as it is
                skills.add(game.skill);
                dates.add(MateEndpoints.DATE.format(new Date(game.when)));
                colors.add(game.user_white ? "~universal_white_string~" : "~universal_black_string~");
                scores.add(game.scores.isEmpty() ? "0" : game.scores.get(game.scores.size() - 1));
                reveals.add(game.reveal);
            }
            return json("game_count", games.size(), "id", String.join("\t", ids), "blindness", String.join("\t", blindness),
                    "moves", String.join("\t", moves), "engine", String.join("\t", engines), "skills", String.join("\t", skills),
                    "date", String.join("\t", dates), "color", String.join("\t", colors), "score", String.join("\t", scores),
                    "reveal", String.join("\t", reveals));
        });
        server.on("get50_blind_puzzle_options.php", r -> {
            Map<String, String> o = r.user.options;
            return json("lichess_text", "~puzzle_cat_all~\t~puzzle_cat_mate_in_1~\t~puzzle_cat_mate_in_2~\t~puzzle_cat_mate_in_3~",
                    "lichess_value", "all\tmate1\tmate2\tmate3", "lichess_initial", o.getOrDefault("puzzle_lichess_blindfold", "all"),
                    "rating_text", "Any\tBelow 1500\t1500 and up", "rating_value", "0\t1\t2", "rating_initial", o.getOrDefault("puzzle_rating_blindfold", "0"),
                    "blind_text", OPTIONS[0][1].substring(OPTIONS[0][1].indexOf('\t') + 1), "blind_value", "2\t3\t4\t5",
                    "blind_initial", o.getOrDefault("blind_puzzle_level", "3"));
        });
        server.on("set39_blind_puzzle_options.php", r -> {
            r.user.options.put("blind_puzzle_level", r.get("blindfold"));
            r.user.options.put("puzzle_lichess_blindfold", r.get("category"));
            r.user.options.put("puzzle_rating_blindfold", r.get("rating"));
            return json();
        });
        server.on("build51_game_pgn.php", r -> {
            StringBuilder pgn = new StringBuilder();
            for (Game game : games(r.user)) {
                pgn.append("[Event \"chessvis blindfold game ").append(game.id).append("\"]\n[White \"").append(game.user_white ? "You" : "chessvis")
                        .append("\"]\n[Black \"").append(game.user_white ? "chessvis" : "You").append("\"]\n\n");
                for (int i = 0; i < game.moves.size(); i++)
                    pgn.append(i % 2 == 0 ? (i / 2 + 1) + ". " : "").append(game.moves.get(i).san).append(' ');
                pgn.append("\n\n");
            }
            return server.export(r, "blindfold.pgn", pgn.toString());
        });
    }

    /**
     * The user's move (or the start of the game) and the engine side's answer: a mating move, the
     * most valuable capture or the first legal move. The reply lists the user's legal moves.
     */
    static JsonObject engine_move(ChessvisServer.Request r) {
        List<Game> games = games(r.user);
        int id = r.getInt("gameid", 0);
        if (id < 1 || id > games.size())
            return json("error", "no such game");
        Game game = games.get(id - 1);
        String fen = r.get("fen");
        if (!fen.equals("PLAYER") && !fen.equals("ENGINE")) {
            // The takeback window sent when the game is created is not checked here; any takeback
            // request with two plies played removes both of them.
            if (r.get("takeback").equals("1") && game.moves.size() >= 2)
                for (int i = 0; i < 2; i++) {
                    game.moves.remove(game.moves.size() - 1);
                    game.scores.remove(game.scores.size() - 1);
                }
            int from = r.getInt("from_square", 0), to = r.getInt("to_square", 0);
            com.elrotia.chessvis.board_support board = Chess.board(game.position());
            char promote = r.get("promotion").isEmpty() ? ' ' : r.get("promotion").charAt(0);
            game.moves.add(Chess.play_uci(board, board.to_uci(from, to) + ("qrbn".indexOf(promote) >= 0 ? promote : "")));
            game.scores.add(MateEndpoints.material(game.position()));
        }
        JsonObject reply = json("player_in_check", 0, "player_score", MateEndpoints.material(game.position()));
        List<String> engine_moves = Chess.legal_moves(game.position());
        boolean engine_to_move = !fen.equals("PLAYER") && !engine_moves.isEmpty();
        if (engine_to_move) {
            Chess.Move move = Chess.play_uci(Chess.board(game.position()), MateEndpoints.best_move(game.position(), engine_moves));
            game.moves.add(move);
            game.scores.add(MateEndpoints.material(move.fen_after));
            reply.addProperty("eng_count", 1);
            reply.addProperty("eng_fens", move.fen_after);
            reply.addProperty("eng_froms", String.valueOf(move.from));
            reply.addProperty("eng_tos", String.valueOf(move.to));
            reply.addProperty("eng_sans", move.san);
            reply.addProperty("eng_promotion", move.promote == ' ' ? "-" : String.valueOf(move.promote));
        } else {
            reply.addProperty("eng_count", 0);
            for (String list : new String[]{"eng_fens", "eng_froms", "eng_tos", "eng_sans", "eng_promotion"})
                reply.addProperty(list, "");
        }
        reply.addProperty("engine_score", "~server_material~ " + MateEndpoints.material(game.position()));
        reply.addProperty("engine_source", "~blind_engine_" + game.engine + "~ (" + game.skill + ")");
        List<String> player_moves = Chess.legal_moves(game.position());
        List<String> fens = new ArrayList<>(), froms = new ArrayList<>(), tos = new ArrayList<>(), sans = new ArrayList<>(), promotions = new ArrayList<>();
        for (String uci : player_moves) {
            Chess.Move move = Chess.play_uci(Chess.board(game.position()), uci);
            fens.add(move.fen_after);
            froms.add(String.valueOf(move.from));
            tos.add(String.valueOf(move.to));
            sans.add(move.san);
            promotions.add(move.promote == ' ' ? "-" : String.valueOf(move.promote));
        }
        // Only a side with no legal moves ends the game, so mate and stalemate look alike, and
        // draws by repetition, the fifty-move rule or bare kings are never declared.
        reply.addProperty("game_is_over", player_moves.isEmpty() || (!fen.equals("PLAYER") && engine_moves.isEmpty()) ? 1 : 0);
        reply.addProperty("play_count", player_moves.size());
        reply.addProperty("play_fens", String.join(",", fens));
        reply.addProperty("play_froms", String.join(",", froms));
        reply.addProperty("play_tos", String.join(",", tos));
        reply.addProperty("play_sans", String.join(",", sans));
        reply.addProperty("play_promotion", String.join(",", promotions));
        return reply;
    }
}
