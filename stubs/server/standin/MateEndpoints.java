// Stand-in server endpoints of the mate puzzles and their reports: puzzles from the data file
// (their solution tree in the format move_tree reads), the attempts users make, the history,
// charts and ratings computed from those attempts, the explore line, the offline set and exports.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.Predicate;

import static standin.ChessvisServer.json;

class MateEndpoints {
    /** A puzzle: the position with the user to move, the solution line, and the moves that led to it. */
    static class Puzzle {
        int id, rating;
        String cat, fen;
        List<Chess.Move> line = new ArrayList<>();
        /** The game's moves up to the puzzle, the last of which are shown to visualize. */
        List<Chess.Move> before = new ArrayList<>();

        int user_moves() {
            return (line.size() + 1) / 2;
        }

        boolean black() {
            return !Chess.white_to_move(fen);
        }

        /** trees, users, opponents, dones: one node per user move of the line, each the child of the one before. */
        String[] tree() {
            List<String> trees = new ArrayList<>(), users = new ArrayList<>(), opponents = new ArrayList<>(), dones = new ArrayList<>();
            for (int i = 0; i < line.size(); i += 2) {
                trees.add(String.valueOf(i / 2 - 1));
                users.add(line.get(i).uci);
                opponents.add(i + 1 < line.size() ? line.get(i + 1).uci : "");
                dones.add(i + 2 >= line.size() ? "1" : "0");
            }
            return new String[]{String.join(",", trees), String.join(",", users), String.join(",", opponents), String.join(",", dones)};
        }
    }

    /** One attempt at a puzzle. */
    static class Attempt {
        Puzzle puzzle;
        boolean success, timed, visualize;
        long when;
        int rating_after;
        String why;
    }

    static final String[] CATEGORIES = {"mate1", "mate2", "mate3"};
    static final SimpleDateFormat DATE = new SimpleDateFormat("yyyy-MM-dd");

    static {
        DATE.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    final ChessvisServer server;
    final List<Puzzle> puzzles = new ArrayList<>();

    MateEndpoints(ChessvisServer server) {
        this.server = server;
        List<String> games = new ArrayList<>();
        for (JsonElement game : server.data.getAsJsonArray("games"))
            games.add(game.getAsJsonObject().get("moves").getAsString());
        for (JsonElement element : server.data.getAsJsonArray("puzzles")) {
            JsonObject data = element.getAsJsonObject();
            Puzzle puzzle = new Puzzle();
            puzzle.id = data.get("id").getAsInt();
            puzzle.rating = data.get("rating").getAsInt();
            if (data.has("game")) {
                List<Chess.Move> moves = Chess.play_all(Chess.START, games.get(data.get("game").getAsInt()));
                int start = data.get("ply").getAsInt();
                puzzle.fen = moves.get(start - 1).fen_after;
                puzzle.line = moves.subList(start, moves.size());
                puzzle.before = moves.subList(0, start);
            } else {
                puzzle.fen = data.get("fen").getAsString();
                puzzle.line = Chess.play_all(puzzle.fen, data.get("line").getAsString());
            }
            puzzle.cat = CATEGORIES[puzzle.user_moves() - 1];
            puzzles.add(puzzle);
        }
    }

    @SuppressWarnings("unchecked")
    static List<Attempt> attempts(ChessvisServer.User user) {
        return (List<Attempt>) user.state.computeIfAbsent("attempts", k -> new ArrayList<Attempt>());
    }

    static int rating(ChessvisServer.User user) {
        List<Attempt> attempts = attempts(user);
        return attempts.isEmpty() ? 1500 : attempts.get(attempts.size() - 1).rating_after;
    }

    Puzzle puzzle(int id) {
        for (Puzzle puzzle : puzzles)
            if (puzzle.id == id)
                return puzzle;
        return null;
    }

    void record(ChessvisServer.User user, Puzzle puzzle, boolean success, boolean timed, boolean visualize, String why, long when) {
        Attempt attempt = new Attempt();
        attempt.puzzle = puzzle;
        attempt.success = success;
        attempt.timed = timed;
        attempt.visualize = visualize;
        attempt.why = why;
        attempt.when = when;
        int rating = rating(user);
        double expected = 1 / (1 + Math.pow(10, (puzzle.rating - rating) / 400.0));
        attempt.rating_after = (int) Math.round(rating + 32 * ((success ? 1 : 0) - expected));
        attempts(user).add(attempt);
    }

    static void register(ChessvisServer server) {
        MateEndpoints mate = new MateEndpoints(server);
        server.on("get51_puzzle_options.php", mate::options);
        server.on("set51_puzzle_options.php", r -> {
            for (String name : new String[]{"lichess_regular", "lichess_visualize", "lichess_timed", "lichess_timed_visualize", "rating_regular",
                    "rating_visualize", "rating_timed", "rating_timed_visualize", "time", "visualize_seconds", "backup", "backup_timed"})
                r.user.options.put("puzzle_" + name, r.get(name));
            return json();
        });
        server.on("get72_lichess_puzzle.php", mate::next_puzzle);
        server.on("save51_lichess_attempt.php", r -> {
            Puzzle puzzle = mate.puzzle(r.getInt("puzzleid", 0));
            if (puzzle == null)
                return json("error", "unknown puzzle " + r.get("puzzleid"));
            mate.record(r.user, puzzle, r.get("why").equals("c") && r.get("clean").equals("1"), !r.get("quick").equals("0"),
                    !r.get("half").equals("0"), r.get("why"), System.currentTimeMillis());
            return json();
        });
        server.on("run50_engine_tactic.php", mate::explore);
        server.on("get_batch_of_puzzles.php", mate::offline_set);
        server.on("get51_lichess_history.php", r -> mate.history(r, true));
        server.on("get51_map_history.php", r -> mate.history(r, false));
        server.on("get51_success_options.php", r -> {
            Map<String, String> o = r.user.options;
            return json("period_strings", "~my_games_7_days~\t~my_games_31_days~\t~puzzle_cat_all~", "period_values", "7\t31\t0",
                    "period_initial", o.getOrDefault("success_period", "0"),
                    "sort_strings", "~universal_category_string~\t~success_sort_percent~", "sort_values", "name\tpercent",
                    "sort_initial", o.getOrDefault("success_sort", "name"),
                    "compare_strings", "~success_compare_everyone~", "compare_values", "everyone",
                    "compare_initial", o.getOrDefault("success_compare", "everyone"),
                    "cross_strings", "~success_cross_none~\t~success_cross_timed~", "cross_values", "none\ttimed",
                    "cross_initial", o.getOrDefault("success_cross", "none"));
        });
        server.on("set51_success_options.php", r -> {
            for (String name : new String[]{"period", "sort", "compare", "cross"})
                r.user.options.put("success_" + name, r.get(name));
            return json();
        });
        server.on("get51_barchart.php", r -> mate.barchart(r, true));
        server.on("get51_puzzle_type_barchart.php", r -> mate.barchart(r, false));
        server.on("get50_lichess_rating.php", r -> mate.rating_graph(r, true));
        server.on("get51_map_rating.php", r -> mate.rating_graph(r, false));
        server.on("build51_excel.php", r -> server.export(r, "puzzles.csv", mate.export(r.user, true)));
        server.on("build51_puzzle_pgn.php", r -> server.export(r, "puzzles.pgn", mate.export(r.user, false)));
    }

    // ------------------------------------------------------------ options

    JsonObject options(ChessvisServer.Request r) {
        Map<String, String> o = r.user.options;
        String categories = "~puzzle_cat_all~\t~puzzle_cat_mate_in_1~\t~puzzle_cat_mate_in_2~\t~puzzle_cat_mate_in_3~";
        String ratings = "Any\tBelow 1500\t1500 and up";
        StringBuilder counts = new StringBuilder();
        for (int band = 0; band < 3; band++) {
            int b = band;
            counts.append(band == 0 ? "" : "\t").append(ratings.split("\t")[band]).append(" (")
                    .append(puzzles.stream().filter(p -> in_band(p, String.valueOf(b))).count()).append(")");
        }
        JsonObject reply = json("lichess_text", categories, "lichess_value", "all\tmate1\tmate2\tmate3",
                "time_text", "1 minute\t3 minutes\t5 minutes", "time_value", "60\t180\t300",
                "time_initial", o.getOrDefault("puzzle_time", "180"), "visualize_seconds_initial", o.getOrDefault("puzzle_visualize_seconds", "180"),
                "backup_text", "~puzzle_backup_2~\t~puzzle_backup_3~", "backup_value", "2\t3",
                "backup_initial", o.getOrDefault("puzzle_backup", "2"), "backup_timed_initial", o.getOrDefault("puzzle_backup_timed", "2"));
        for (String mode : new String[]{"regular", "visualize", "timed", "timed_visualize"})
            reply.addProperty("lichess_" + mode + "_initial", o.getOrDefault("puzzle_lichess_" + mode, "all"));
        for (String prefix : new String[]{"rating", "visualized_rating", "timed_rating", "timed_visualize_rating"}) {
            reply.addProperty(prefix + "_text", ratings);
            reply.addProperty(prefix + "_text_count", counts.toString());
            reply.addProperty(prefix + "_value", "0\t1\t2");
        }
        reply.addProperty("rating_initial", o.getOrDefault("puzzle_rating_regular", "0"));
        reply.addProperty("visualized_rating_initial", o.getOrDefault("puzzle_rating_visualize", "0"));
        reply.addProperty("timed_rating_initial", o.getOrDefault("puzzle_rating_timed", "0"));
        reply.addProperty("timed_visualize_rating_initial", o.getOrDefault("puzzle_rating_timed_visualize", "0"));
        return reply;
    }

    static boolean in_band(Puzzle puzzle, String band) {
        return band.equals("0") || (band.equals("1") ? puzzle.rating < 1500 : puzzle.rating >= 1500);
    }

    // ------------------------------------------------------------ puzzles

    JsonObject next_puzzle(ChessvisServer.Request r) {
        ChessvisServer.User user = r.user;
        boolean backup = r.get("is_backup").equals("1"), timed = r.get("is_timed").equals("1");
        String mode = r.get("is_blindfold").equals("1") ? "blindfold" : (timed ? "timed" : "") + (timed && backup ? "_" : "") + (backup ? "visualize" : timed ? "" : "regular");
        Puzzle puzzle = puzzle(r.getInt("do_over_puzzleid", 0));
        if (puzzle == null) {
            String category = user.options.getOrDefault("puzzle_lichess_" + mode, "all");
            String band = user.options.getOrDefault("puzzle_rating_" + mode, "0");
            Predicate<Puzzle> wanted = p -> (!backup || !p.before.isEmpty()) && (category.equals("all") || p.cat.equals(category)) && in_band(p, band);
            List<Puzzle> choices = new ArrayList<>();
            puzzles.stream().filter(wanted).forEach(choices::add);
            if (choices.isEmpty())
                puzzles.stream().filter(p -> !backup || !p.before.isEmpty()).forEach(choices::add);
            puzzle = choices.get(VisualizeEndpoints.next(user, "puzzle_" + mode) % choices.size());
        }
        String[] tree = puzzle.tree();
        JsonObject reply = json("display", "~" + "puzzle_cat_mate_in_" + puzzle.user_moves() + "~ (" + puzzle.rating + ")",
                "trees", tree[0], "users", tree[1], "opponents", tree[2], "dones", tree[3],
                "fenid", puzzle.id, "moves_to_solve", puzzle.user_moves(), "do_as_black", puzzle.black() ? 1 : 0,
                "fen", puzzle.fen, "player_rating", String.valueOf(rating(user)), "is_mate", 1);
        if (r.get("do_count").equals("1")) {
            String today = DATE.format(new Date());
            reply.addProperty("puzzle_done_count", attempts(user).stream().filter(a -> a.success && DATE.format(new Date(a.when)).equals(today)).count());
            reply.addProperty("puzzle_target_count", Integer.parseInt(user.options.getOrDefault("puzzle_count", "0")));
        }
        if (timed) {
            reply.addProperty("lichess_time", Integer.parseInt(user.options.getOrDefault(backup ? "puzzle_visualize_seconds" : "puzzle_time", "180")));
            reply.addProperty("lichess_increment", 10);
            reply.addProperty("lichess_time_color", puzzle.black() ? "black" : "white");
        }
        if (r.get("is_blindfold").equals("1"))
            reply.addProperty("blindfold", Integer.parseInt(user.options.getOrDefault("blind_puzzle_level", "3")));
        if (backup) {
            int half = Integer.parseInt(user.options.getOrDefault(timed ? "puzzle_backup_timed" : "puzzle_backup", "2"));
            String fen_before = puzzle.before.get(puzzle.before.size() - half - 1).fen_after;
            List<String> sans = new ArrayList<>();
            StringBuilder text = new StringBuilder();
            for (int i = puzzle.before.size() - half; i < puzzle.before.size(); i++) {
                String[] fields = puzzle.before.get(i - 1).fen_after.split(" ");
                text.append(fields[1].equals("w") ? fields[5] + ". " : sans.isEmpty() ? fields[5] + "... " : "").append(puzzle.before.get(i).san).append(' ');
                sans.add(puzzle.before.get(i).san);
            }
            reply.addProperty("moves", String.join(" ", sans));
            reply.addProperty("visualize_begin_text", "~universal_visualize~: ");
            reply.addProperty("visualize_move_text", text.toString().trim());
            reply.addProperty("fen_for_display", fen_before);
            reply.addProperty("fen_for_mate", puzzle.fen);
            reply.addProperty("half_moves_visualize", sans.size());
        }
        return reply;
    }

    // ------------------------------------------------------------ explore

    /** Explore: the status of each position the user reaches and a move for the side to move. */
    JsonObject explore(ChessvisServer.Request r) {
        String fen;
        if (r.get("uci").equals("calc")) {
            Puzzle puzzle = puzzle(r.getInt("f", 0));
            if (puzzle == null)
                return json("error", "unknown puzzle " + r.get("f"));
            fen = puzzle.fen;
        } else {
            String before = server.fens.get(r.getInt("c", 0));
            if (before == null)
                return json("error", "unknown position " + r.get("c"));
            fen = Chess.play_uci(Chess.board(before), r.get("uci")).fen_after;
        }
        List<String> moves = Chess.legal_moves(fen);
        String status, hint = "";
        if (moves.isEmpty()) {
            status = in_check(fen) ? "~server_checkmate~" : "~server_stalemate~";
        } else {
            hint = best_move(fen, moves);
            status = "~server_material~ " + material(fen);
        }
        JsonObject reply = json("type", r.get("uci").equals("calc") ? "calc" : "move", "status", status, "id", String.valueOf(server.remember(fen)));
        if (!hint.isEmpty())
            reply.addProperty("hint", hint);
        return reply;
    }

    /** Whether the side to move is in check. */
    static boolean in_check(String fen) {
        boolean white = Chess.white_to_move(fen);
        char[] squares = Chess.placement_squares(fen);
        int king = new String(squares).indexOf(white ? 'K' : 'k');
        for (int s = 0; s < 64; s++)
            if (squares[s] != ' ' && Character.isUpperCase(squares[s]) != white && Chess.attacks(fen, s, king))
                return true;
        return false;
    }

    /** A mating move if there is one, else the most valuable capture, else the first legal move. */
    static String best_move(String fen, List<String> moves) {
        String best = moves.get(0);
        int best_value = -1;
        for (String uci : moves) {
            String after = Chess.play_uci(Chess.board(fen), uci).fen_after;
            if (Chess.legal_moves(after).isEmpty() && in_check(after))
                return uci;
            char captured = Chess.board(fen).get_piece_at_square(Chess.board(fen).get_square_out_of_uci(uci, 1));
            int value = "pnbrq".indexOf(Character.toLowerCase(captured));
            if (value > best_value) {
                best_value = value;
                best = uci;
            }
        }
        return best;
    }

    /** White's material minus Black's, in pawns, signed. */
    static String material(String fen) {
        int total = 0;
        for (char c : Chess.placement_squares(fen)) {
            int value = new int[]{1, 3, 3, 5, 9, 0, 0}["pnbrqk ".indexOf(Character.toLowerCase(c))];
            total += Character.isUpperCase(c) ? value : -value;
        }
        return (total > 0 ? "+" : "") + total;
    }

    // ------------------------------------------------------------ offline

    /** Takes the attempts made offline and sends the offline set as the SQL the app runs. */
    JsonObject offline_set(ChessvisServer.Request r) {
        String delete = "";
        if (!r.get("puzzleids").isEmpty()) {
            String[] ids = r.get("puzzleids").split(","), outcomes = r.get("outcomes").split(","), dones = r.get("dones").split(",");
            for (int i = 0; i < ids.length; i++) {
                Puzzle puzzle = puzzle(Integer.parseInt(ids[i]));
                if (puzzle != null)
                    record(r.user, puzzle, outcomes[i].equals("20"), false, false, "offline", Long.parseLong(dones[i]));
            }
            delete = "delete from attempt";
        }
        List<String> rows = new ArrayList<>();
        for (int seq = 0; seq < puzzles.size(); seq++) {
            Puzzle p = puzzles.get(seq);
            String[] tree = p.tree();
            rows.add("(" + seq + "," + p.id + "," + p.user_moves() + "," + p.rating + ",'" + tree[0] + "','" + tree[1] + "','" + tree[2] + "','"
                    + tree[3] + "'," + p.user_moves() + "," + (p.black() ? 1 : 0) + ",'" + p.fen + "',1)");
        }
        return json("rating", rating(r.user), "count", puzzles.size(), "delete_attempt", delete,
                "insert", "insert into puzzle(seqnum,puzzleid,catid,rating,trees,user_moves,opponent_moves,dones,moves_to_solve,do_as_black,fen,is_mate) values "
                        + String.join(",", rows));
    }

    // ------------------------------------------------------------ history, charts, graph

    static String type_of(Attempt a) {
        return a.visualize ? (a.timed ? "timed_visualize" : "visualize") : a.timed ? "timed" : "regular";
    }

    /** The user's attempts that pass the filters of the history and the graph. */
    List<Attempt> filtered(ChessvisServer.User user, String owner) {
        Map<String, String> o = user.options;
        long days = Long.parseLong(o.getOrDefault(owner + "_when", "0"));
        List<String> types = Arrays.asList(o.getOrDefault(owner + "_puzzle", "all").split(","));
        List<String> speeds = Arrays.asList(o.getOrDefault(owner + "_speed", "all").split(","));
        List<String> backups = Arrays.asList(o.getOrDefault(owner + "_backup", "all").split(","));
        List<Attempt> list = new ArrayList<>();
        for (Attempt a : attempts(user))
            if ((days == 0 || a.when >= System.currentTimeMillis() - days * 86400000L)
                    && (types.contains("all") || types.contains(a.puzzle.cat))
                    && (speeds.contains("all") || speeds.contains(a.timed ? "timed" : "untimed"))
                    && (backups.contains("all") || backups.contains(a.visualize ? "visualize" : "solve")))
                list.add(a);
        return list;
    }

    /** The attempts of one bar of the success charts. */
    List<Attempt> of_map(ChessvisServer.User user, String map, String map_from) {
        List<Attempt> list = new ArrayList<>();
        for (Attempt a : attempts(user))
            if (map.equals("all") || (map_from.equals("category") ? a.puzzle.cat : type_of(a)).equals(map))
                list.add(a);
        return list;
    }

    /** Stores the filter the request changed, and gives the filter members. */
    JsonObject filters(ChessvisServer.Request r, String owner) {
        Map<String, String> o = r.user.options;
        String what = r.get("what");
        if (!what.equals("initial") && !r.get("value").isEmpty())
            o.put(owner + "_" + what, r.get("value"));
        return json("time_period_title", "~universal_time_string~", "time_period_selected", o.getOrDefault(owner + "_when", "0"),
                "time_period_display", "~my_games_24_hours~,~my_games_7_days~,~my_games_31_days~,~puzzle_cat_all~", "time_period_value", "1,7,31,0",
                "puzzle_type_title", "~universal_category_string~", "puzzle_type_selected", o.getOrDefault(owner + "_puzzle", "all"),
                "puzzle_type_display", "~puzzle_cat_mate_in_1~,~puzzle_cat_mate_in_2~,~puzzle_cat_mate_in_3~,~puzzle_cat_all~",
                "puzzle_type_value", "mate1,mate2,mate3,all",
                "speeds_title", "~universal_button_timed~", "speeds_selected", o.getOrDefault(owner + "_speed", "all"),
                "speeds_display", "~mate_title_solveit~,~universal_button_timed~,~puzzle_cat_all~", "speeds_value", "untimed,timed,all",
                "backup_title", "~universal_visualize~", "backup_selected", o.getOrDefault(owner + "_backup", "all"),
                "backup_display", "~puzzle_menu_solveit~,~universal_visualize~,~puzzle_cat_all~", "backup_value", "solve,visualize,all");
    }

    JsonObject history(ChessvisServer.Request r, boolean with_filters) {
        JsonObject reply = with_filters ? filters(r, "history") : json();
        List<Attempt> list = with_filters ? filtered(r.user, "history") : of_map(r.user, r.get("map"), r.get("map_from"));
        List<String> dates = new ArrayList<>(), cats = new ArrayList<>(), outcomes = new ArrayList<>(), ratings = new ArrayList<>(),
                specials = new ArrayList<>(), ids = new ArrayList<>();
        for (int i = list.size() - 1; i >= 0; i--) {
            Attempt a = list.get(i);
            dates.add(DATE.format(new Date(a.when)));
            cats.add("puzzle_cat_mate_in_" + a.puzzle.user_moves());
            outcomes.add(a.success ? "y" : "n");
            ratings.add(String.valueOf(a.puzzle.rating));
            specials.add(a.visualize ? "~universal_visualize~" : a.timed ? "~universal_button_timed~" : "");
            ids.add(String.valueOf(a.puzzle.id));
        }
        reply.addProperty("title", "~mate_history_title~");
        reply.addProperty("count", list.size());
        reply.addProperty("date", String.join(",", dates));
        reply.addProperty("cat", String.join("\t", cats));
        reply.addProperty("outcome", String.join(",", outcomes));
        reply.addProperty("rating", String.join(",", ratings));
        reply.addProperty("special", String.join(",", specials));
        reply.addProperty("id", String.join(",", ids));
        return reply;
    }

    /** Bars of success percentages by category (a parent bar for all in the full chart) or by puzzle type. */
    JsonObject barchart(ChessvisServer.Request r, boolean by_category) {
        boolean free = r.get("solveit").equals("1");
        String[] maps = by_category ? CATEGORIES : new String[]{"regular", "visualize", "timed", "timed_visualize"};
        String map_from = by_category ? "category" : "puzzle";
        List<String> labels = new ArrayList<>(), percents = new ArrayList<>(), map_list = new ArrayList<>(), colors = new ArrayList<>(),
                nestings = new ArrayList<>(), indents = new ArrayList<>(), opens = new ArrayList<>(), compares = new ArrayList<>();
        List<String> rows = new ArrayList<>(Arrays.asList(maps));
        if (by_category && !free)
            rows.add(0, "all");
        for (String map : rows) {
            boolean parent = map.equals("all"), child = by_category && !free && !parent;
            int mine = percent(of_map(r.user, map, map_from)), everyone = 0, users = 0;
            List<Attempt> all = new ArrayList<>();
            for (ChessvisServer.User user : server.users_by_cookie.values())
                all.addAll(of_map(user, map, map_from));
            everyone = percent(all);
            labels.add(parent ? "~puzzle_cat_mate~" : by_category ? "~puzzle_cat_mate_in_" + map.substring(4) + "~" : "~success_type_" + map + "~");
            percents.add(String.valueOf(mine));
            map_list.add(map);
            colors.add(mine >= 50 ? "b" : "r");
            nestings.add(child ? "1" : "0");
            indents.add(child ? "1" : "0");
            opens.add(parent ? "2" : "0");
            compares.add(String.valueOf(everyone));
        }
        return json("count", rows.size(), "labels", String.join("\t", labels), "percents", String.join(",", percents),
                "map", String.join("\t", map_list), "colors", String.join(",", colors), "nestings", String.join(",", nestings),
                "indents", String.join(",", indents), "opens", String.join(",", opens), "compares", String.join(",", compares));
    }

    static int percent(List<Attempt> attempts) {
        if (attempts.isEmpty())
            return 0;
        return (int) (100 * attempts.stream().filter(a -> a.success).count() / attempts.size());
    }

    /** The user's rating after each attempt, a moving average as the strength line, and date labels. */
    JsonObject rating_graph(ChessvisServer.Request r, boolean with_filters) {
        JsonObject reply = with_filters ? filters(r, "graph") : json();
        List<Attempt> list = with_filters ? filtered(r.user, "graph") : of_map(r.user, r.get("map"), r.get("map_from"));
        if (with_filters)
            reply.addProperty("title", "~line_graph_title~");
        int count = list.size(), min = 1500, max = 1500;
        List<String> ratings = new ArrayList<>(), strengths = new ArrayList<>(), outcomes = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            Attempt a = list.get(i);
            min = Math.min(min, a.rating_after);
            max = Math.max(max, a.rating_after);
            int from = Math.max(0, i - 4), sum = 0;
            for (int j = from; j <= i; j++)
                sum += list.get(j).rating_after;
            ratings.add(String.valueOf(a.rating_after));
            strengths.add(String.valueOf(sum / (i - from + 1)));
            outcomes.add(a.success ? "b" : "r");
        }
        int labels = Math.min(r.getInt("labels", 3), Math.max(count, 1));
        List<String> index = new ArrayList<>(), dates = new ArrayList<>();
        for (int i = 0; i < labels; i++) {
            int point = labels == 1 ? 0 : i * (count - 1) / (labels - 1);
            index.add(String.valueOf(point));
            dates.add(count == 0 ? DATE.format(new Date()) : DATE.format(new Date(list.get(point).when)));
        }
        reply.addProperty("label_index", String.join(",", index));
        reply.addProperty("label_strings", String.join(",", dates));
        reply.addProperty("count", count);
        reply.addProperty("min", min / 50 * 50 - 50);
        reply.addProperty("max", max / 50 * 50 + 100);
        if (count > 0) {
            reply.addProperty("ratings", String.join(",", ratings));
            reply.addProperty("strengths", String.join(",", strengths));
            reply.addProperty("outcomes", String.join(",", outcomes));
        }
        return reply;
    }

    /** The user's attempts as CSV rows or as PGN games of the puzzles. */
    String export(ChessvisServer.User user, boolean csv) {
        StringBuilder text = new StringBuilder(csv ? "date,puzzle,category,rating,solved,your rating\n" : "");
        for (Attempt a : attempts(user)) {
            if (csv) {
                text.append(DATE.format(new Date(a.when))).append(',').append(a.puzzle.id).append(',').append(a.puzzle.cat).append(',')
                        .append(a.puzzle.rating).append(',').append(a.success ? "yes" : "no").append(',').append(a.rating_after).append('\n');
                continue;
            }
            text.append("[Event \"chessvis puzzle ").append(a.puzzle.id).append("\"]\n[Date \"").append(DATE.format(new Date(a.when)))
                    .append("\"]\n[SetUp \"1\"]\n[FEN \"").append(a.puzzle.fen).append("\"]\n[Result \"").append(a.success ? "1-0" : "*").append("\"]\n\n");
            for (Chess.Move move : a.puzzle.line)
                text.append(move.san).append(' ');
            text.append("\n\n");
        }
        return text.toString();
    }
}
