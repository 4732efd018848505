// Stand-in server endpoints of the visualization screens: static boards, move sequences from the
// data file's games or from random pieces, guarding puzzles, their options and the checks of the
// boards the user rebuilt.
package standin;

import com.elrotia.chessvis.board_support;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import static standin.ChessvisServer.json;

class VisualizeEndpoints {
    static void register(ChessvisServer server) {
        List<String> games = new ArrayList<>();
        for (JsonElement game : server.data.getAsJsonArray("games"))
            games.add(game.getAsJsonObject().get("moves").getAsString());

        server.on("get50_set_staticoptions.php", r -> {
            Map<String, String> o = r.user.options;
            if (!r.get("p").equals("0")) {
                o.put("static_pieces", r.get("p"));
                o.put("static_area", r.get("c"));
            }
            return json("ptext", "5 pieces\t8 pieces\t12 pieces\tAll pieces", "pvalue", "5\t8\t12\t32",
                    "p", o.getOrDefault("static_pieces", "8"),
                    "ctext", "Whole board\tKing side\tQueen side", "cvalue", "1\t2\t3",
                    "c", o.getOrDefault("static_area", "1"));
        });
        server.on("get_random_fen.php", r -> {
            int count = next(r.user, "static_count");
            List<Chess.Move> moves = Chess.play_all(Chess.START, games.get(count % games.size()));
            char[] squares = Chess.placement_squares(moves.get((7 + 5 * count) % moves.size()).fen_after);
            int keep = Integer.parseInt(r.user.options.getOrDefault("static_pieces", "8")) - 2;
            String area = r.user.options.getOrDefault("static_area", "1");
            for (int s = 0; s < 64; s++) {
                boolean in_area = area.equals("1") || (area.equals("2") ? s % 8 >= 4 : s % 8 < 4);
                if (Character.toUpperCase(squares[s]) != 'K' && squares[s] != ' ' && (!in_area || keep-- <= 0))
                    squares[s] = ' ';
            }
            String fen = board_support.placement(squares) + " w - - 0 1";
            return json("fen", fen, "id", server.remember(fen));
        });
        server.on("check_fen.php", r -> {
            String answer = server.fens.get(r.getInt("id", -1));
            if (answer == null)
                return json("error", "unknown position " + r.get("id"));
            return json("diff", Chess.differences(r.get("fen"), answer), "ofen", answer);
        });

        server.on("get50_set_moveoptions.php", r -> {
            Map<String, String> o = r.user.options;
            if (!r.get("p").equals("0")) {
                o.put("move_pieces", r.get("p"));
                o.put("move_count", r.get("m"));
                o.put("move_audio", r.get("move_audio"));
                o.put("show_move", r.get("show_move"));
            }
            return json("ptext", "All pieces\t12 pieces\t8 pieces", "pvalue", "32\t12\t8", "p", o.getOrDefault("move_pieces", "32"),
                    "mtext", "2 moves\t4 moves\t6 moves\t8 moves", "mvalue", "2\t4\t6\t8", "m", o.getOrDefault("move_count", "4"),
                    "audiodisplay", "Silent\tSpoken", "audiovalue", "0\t1", "move_audio", o.getOrDefault("move_audio", "0"),
                    "showdisplay", "All moves together\tOne move at a time", "showvalue", "0\t1", "show_move", o.getOrDefault("show_move", "0"));
        });
        server.on("get_set_randomoptions.php", r -> {
            if (!r.get("v").equals("initial"))
                r.user.options.put("random_pieces", r.get("v"));
            return json("mobile", r.user.options.getOrDefault("random_pieces", "1,1,1,0,1,1,1,0").replace(',', '\t'));
        });
        server.on("get41_random_move.php", r -> sequence(server, games, r));

        server.on("build_guard.php", r -> guard(server, r));
    }

    static int next(ChessvisServer.User user, String counter) {
        int count = (Integer) user.state.getOrDefault(counter, 0);
        user.state.put(counter, count + 1);
        return count;
    }

    /** A sequence of moves to visualize: from a game's beginning (what 1, continued by 2), from a random place in a game (3) or with random pieces (4). */
    static JsonObject sequence(ChessvisServer server, List<String> games, ChessvisServer.Request r) {
        ChessvisServer.User user = r.user;
        int wanted = Integer.parseInt(user.options.getOrDefault("move_count", "4"));
        String what = r.get("what");
        int game = 0, ply = 0;
        boolean game_told = false;
        List<Chess.Move> moves = new ArrayList<>();
        String start;
        if (what.equals("4")) {
            Random random = new Random(next(user, "random_count"));
            start = random_pieces(user.options.getOrDefault("random_pieces", "1,1,1,0,1,1,1,0"), random);
            String fen = start;
            for (String uci; moves.size() < wanted && (uci = Chess.random_move(fen, random)) != null; fen = moves.get(moves.size() - 1).fen_after)
                moves.add(Chess.play_uci(Chess.board(fen), uci));
        } else {
            if (what.equals("2")) {
                game = (Integer) user.state.getOrDefault("begin_game", 0);
                ply = (Integer) user.state.getOrDefault("begin_ply", 0);
            } else if (what.equals("1")) {
                game = next(user, "begin_count") % games.size();
            } else {
                int count = next(user, "random_location_count");
                game = count % games.size();
                ply = 6 + 4 * (count % 3);
            }
            List<Chess.Move> game_moves = Chess.play_all(Chess.START, games.get(game));
            if (what.equals("3"))
                ply = Math.max(0, Math.min(ply, game_moves.size() - wanted));
            start = ply == 0 ? Chess.START : game_moves.get(ply - 1).fen_after;
            moves = game_moves.subList(ply, Math.min(ply + wanted, game_moves.size()));
            if (what.equals("3")) {
                start = fewer_pieces(start, moves, Integer.parseInt(user.options.getOrDefault("move_pieces", "32")));
                board_support board = Chess.board(start);
                List<Chess.Move> replayed = new ArrayList<>();
                for (Chess.Move move : moves)
                    replayed.add(Chess.play_uci(board, move.uci));
                moves = replayed;
            } else {
                user.state.put("begin_game", game);
                user.state.put("begin_ply", ply + moves.size());
            }
            game_told = ply + moves.size() >= game_moves.size();
        }
        StringBuilder text = new StringBuilder();
        List<String> words = new ArrayList<>();
        for (int i = 0; i < moves.size(); i++) {
            String[] before = (i == 0 ? start : moves.get(i - 1).fen_after).split(" ");
            if (i > 0)
                text.append('!');
            text.append(before[1].equals("w") ? before[5] + ". " : i == 0 ? before[5] + "... " : "").append(moves.get(i).san).append(' ');
            words.add(Chess.spoken(moves.get(i).san));
        }
        String last = moves.isEmpty() ? start : moves.get(moves.size() - 1).fen_after;
        return json("showall", user.options.getOrDefault("show_move", "0").equals("1") ? 0 : 1,
                "playaudio", Integer.parseInt(user.options.getOrDefault("move_audio", "0")),
                "movetext", text.toString(), "sans_words", String.join("\t", words),
                "fenboard", start, "fenid", server.remember(start), "lastfenid", server.remember(last),
                "movecount", moves.size(), "gameid", what.equals("4") ? 0 : game + 1,
                "is_last_sequence", game_told ? 1 : 0,
                "firstmovenum", Integer.parseInt(start.split(" ")[5]),
                "is_random", what.equals("3") || what.equals("4") ? 1 : 0);
    }

    /** The position with count pieces where it has more: the kings and the pieces that the moves move or take stay. */
    static String fewer_pieces(String fen, List<Chess.Move> moves, int count) {
        char[] squares = Chess.placement_squares(fen);
        boolean[] needed = new boolean[64];
        for (Chess.Move move : moves) {
            char[] after = Chess.placement_squares(move.fen_after);
            for (int s = 0; s < 64; s++)
                needed[s] |= after[s] != squares[s];
        }
        int pieces = new String(squares).replace(" ", "").length();
        for (int s = 0; s < 64 && pieces > count; s++)
            if (squares[s] != ' ' && Character.toUpperCase(squares[s]) != 'K' && !needed[s]) {
                squares[s] = ' ';
                pieces--;
            }
        return board_support.placement(squares) + fen.substring(fen.indexOf(' '));
    }

    /** Kings and the counted pieces (bishops, knights, rooks, queens of White, then of Black) on random squares, White to move and Black not in check. */
    static String random_pieces(String counts, Random random) {
        String[] count = counts.split(",");
        while (true) {
            char[] squares = new char[64];
            java.util.Arrays.fill(squares, ' ');
            StringBuilder pieces = new StringBuilder("Kk");
            for (int i = 0; i < 8; i++)
                for (int n = 0; n < Integer.parseInt(count[i].trim()); n++)
                    pieces.append(i < 4 ? "BNRQ".charAt(i) : "bnrq".charAt(i - 4));
            for (char piece : pieces.toString().toCharArray()) {
                int s;
                do
                    s = random.nextInt(64);
                while (squares[s] != ' ');
                squares[s] = piece;
            }
            String fen = board_support.placement(squares) + " w - - 0 1";
            int black_king = new String(squares).indexOf('k'), white_king = new String(squares).indexOf('K');
            if (Math.abs(black_king % 8 - white_king % 8) <= 1 && Math.abs(black_king / 8 - white_king / 8) <= 1)
                continue;
            boolean black_in_check = false;
            for (int s = 0; s < 64; s++)
                if (Character.isUpperCase(squares[s]) && squares[s] != 'K' && Chess.attacks(fen, s, black_king))
                    black_in_check = true;
            if (!black_in_check)
                return fen;
        }
    }

    static final String GROUPS = "RBNQ";

    /** Guarding puzzles: 1 a new position, 2 the check of the ticked pairs, 3 the next move. */
    static JsonObject guard(ChessvisServer server, ChessvisServer.Request r) {
        ChessvisServer.User user = r.user;
        int state = r.getInt("state", 1);
        if (state == 1) {
            JsonObject puzzle = server.data.getAsJsonArray("guard").get(next(user, "guard_count") % server.data.getAsJsonArray("guard").size()).getAsJsonObject();
            user.state.put("guard_fen", puzzle.get("fen").getAsString());
            user.state.put("guard_moves", puzzle.get("moves").getAsString().split(" "));
            user.state.put("guard_next", 0);
            return json("state", 1, "c", puzzle.get("fen").getAsString());
        }
        String fen = (String) user.state.get("guard_fen");
        if (fen == null)
            return json("error", "no guarding puzzle started");
        if (state == 3) {
            String[] moves = (String[]) user.state.get("guard_moves");
            int index = (Integer) user.state.get("guard_next");
            if (index >= moves.length)
                return json("state", 3, "m", "");
            Chess.Move move = Chess.play_san(Chess.board(fen), moves[index]);
            user.state.put("guard_fen", move.fen_after);
            user.state.put("guard_next", index + 1);
            return json("state", 3, "m", move.san);
        }
        List<String> ticked = List.of(r.get("check").split("\\|"));
        List<String> missed = new ArrayList<>(), added = new ArrayList<>();
        String placement = new String(Chess.placement_squares(fen));
        for (char group : GROUPS.toCharArray())
            for (char box : GROUPS.toCharArray()) {
                if (group == box)
                    continue;
                String token = "" + group + box;
                int from = placement.indexOf(group), to = placement.indexOf(box);
                boolean guards = from >= 0 && to >= 0 && Chess.attacks(fen, from, to);
                if (guards && !ticked.contains(token))
                    missed.add(token);
                if (!guards && ticked.contains(token))
                    added.add(token);
            }
        return json("state", 2, "c", missed.size() + added.size(), "m", String.join("|", missed), "a", String.join("|", added));
    }
}
