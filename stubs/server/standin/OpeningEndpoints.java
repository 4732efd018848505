// Stand-in server endpoints of the opening screens: the candidate moves of a position with their
// counts and results in the data file's games (filtered by the user's collection flags), the
// builder's changes to the repertoire being edited, the games import, just-play and practice.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static standin.ChessvisServer.json;

class OpeningEndpoints {
    static final String[] FLAGS = {"include_master", "include_lichess", "m_not_rated", "m_below_2000", "m_2000_2200", "m_2200_2400",
            "m_2400_2600", "m_over_2600", "li_bullet", "li_blitz", "li_rapid", "li_correspondence", "li_below_20", "li_20_40", "li_40_60",
            "li_60_80", "li_80_95", "li_95_99", "li_over_99"};

    /** A game of a collection: its moves, result (1 White won, 0 draw, -1 Black won) and the filter flags it needs. */
    static class Game {
        List<Chess.Move> moves;
        int result;
        List<String> tags = new ArrayList<>();
        String white = "", black = "";
    }

    /** The counts of one candidate move. */
    static class Counts {
        String uci;
        int total, white, black, draw;
        Chess.Move move;
    }

    /** A position's key: placement, side, castling and en passant, leaving out the move counters. */
    static String key(String fen) {
        String[] fields = fen.split(" ");
        return fields[0] + " " + fields[1] + " " + fields[2] + " " + fields[3];
    }

    static Game game(String white, String black, String moves, String result) {
        Game game = new Game();
        game.white = white;
        game.black = black;
        game.moves = Chess.play_all(Chess.START, moves);
        game.result = result.equals("1-0") ? 1 : result.equals("0-1") ? -1 : 0;
        return game;
    }

    @SuppressWarnings("unchecked")
    static List<Game> collection(ChessvisServer server) {
        return (List<Game>) server.shared.computeIfAbsent("collection", k -> {
            List<Game> games = new ArrayList<>();
            for (JsonElement element : server.data.getAsJsonArray("games")) {
                JsonObject data = element.getAsJsonObject();
                Game game = game(data.get("white").getAsString(), data.get("black").getAsString(), data.get("moves").getAsString(), data.get("result").getAsString());
                for (JsonElement tag : data.getAsJsonArray("tags"))
                    game.tags.add(tag.getAsString());
                games.add(game);
            }
            return games;
        });
    }

    /** The collection's games that pass the user's filter. */
    static List<Game> filtered(ChessvisServer server, ChessvisServer.User user) {
        return collection(server).stream().filter(g -> passes(g, flags(user))).toList();
    }

    static int[] flags(ChessvisServer.User user) {
        String[] saved = user.options.getOrDefault("opening_flags", String.join(",", java.util.Collections.nCopies(FLAGS.length, "1"))).split(",");
        return Arrays.stream(saved).mapToInt(Integer::parseInt).toArray();
    }

    /** One member per flag, named as the screen reads it. */
    static JsonObject flags_reply(String[] names, int[] values) {
        JsonObject reply = json();
        for (int i = 0; i < names.length; i++)
            reply.addProperty(names[i], values[i]);
        return reply;
    }

    /** Whether every flag the game needs is on. */
    static boolean passes(Game game, int[] flags) {
        for (String tag : game.tags)
            if (flags[Arrays.asList(FLAGS).indexOf(tag)] == 0)
                return false;
        return true;
    }

    /** The moves played from the position in the games, most played first. */
    static List<Counts> candidates(List<Game> games, String fen) {
        Map<String, Counts> found = new LinkedHashMap<>();
        String position = key(fen);
        for (Game game : games)
            for (int i = 0; i < game.moves.size(); i++) {
                String before = i == 0 ? Chess.START : game.moves.get(i - 1).fen_after;
                if (!key(before).equals(position))
                    continue;
                Counts counts = found.computeIfAbsent(game.moves.get(i).uci, k -> new Counts());
                counts.uci = game.moves.get(i).uci;
                counts.total++;
                if (game.result > 0) counts.white++;
                else if (game.result < 0) counts.black++;
                else counts.draw++;
                break;
            }
        List<Counts> list = new ArrayList<>(found.values());
        list.sort((a, b) -> b.total - a.total);
        for (Counts counts : list)
            counts.move = Chess.play_uci(Chess.board(fen), counts.uci);
        return list;
    }

    /** The position a fenid stands for: "1" (or 0) is the start position; a repertoire's marked ids count too. */
    static String position(ChessvisServer server, String fenid) {
        long id = fenid.isEmpty() ? 1 : Long.parseLong(fenid.trim()) % 1000000000L;
        return id <= 1 ? Chess.START : server.fens.getOrDefault((int) id, Chess.START);
    }

    static String percent(int part, int total) {
        return String.valueOf(total == 0 ? 0 : 100 * part / total);
    }

    /** The repertoire node reached by the position, if the repertoire has it. */
    static RepertoireEndpoints.Node node(RepertoireEndpoints.Repertoire repertoire, String fen) {
        if (repertoire == null)
            return null;
        List<RepertoireEndpoints.Node> todo = new ArrayList<>(List.of(repertoire.root));
        while (!todo.isEmpty()) {
            RepertoireEndpoints.Node node = todo.remove(0);
            if (key(node.fen).equals(key(fen)))
                return node;
            todo.addAll(node.children);
        }
        return null;
    }

    static void register(ChessvisServer server) {
        server.on("get7_next_ply_moves.php", r -> next_ply_moves(server, r, filtered(server, r.user)));
        server.on("get2_engine_score_future_moves.php", r -> future(server, r));
        server.on("set2_li_repertoire.php", r -> {
            RepertoireEndpoints.Repertoire repertoire = RepertoireEndpoints.in_slot(server, r.user, "edit");
            RepertoireEndpoints.Node parent = node(repertoire, position(server, r.get("from_fenid")));
            if (parent == null)
                return json("error", "that position is not in the repertoire");
            String after = position(server, r.get("fenid"));
            for (String uci : Chess.legal_moves(parent.fen))
                if (key(Chess.play_uci(Chess.board(parent.fen), uci).fen_after).equals(key(after))) {
                    if (r.get("is_on").equals("1"))
                        parent.child(uci);
                    else
                        parent.children.removeIf(child -> child.uci.equals(uci));
                }
            return json();
        });
        server.on("set2_comment.php", r -> {
            RepertoireEndpoints.Node node = node(RepertoireEndpoints.in_slot(server, r.user, "edit"), position(server, r.get("fenid")));
            if (node == null)
                return json("error", "that position is not in the repertoire");
            node.comment = r.get("comment");
            return json();
        });
        server.on("get2_filter_flags.php", r -> flags_reply(FLAGS, flags(r.user)));
        server.on("save2_rating_event_filter.php", r -> {
            r.user.options.put("opening_flags", r.get("flags"));
            return json();
        });
        server.on("get2_import_info.php", r -> import_info(server, r));
        server.on("receive_import.php", r -> receive_import(server, r));
        server.on("get7_refresh_player_counts.php", r -> player_counts(server, r));
        server.on("get2_move_counts.php", r -> {
            List<String> totals = new ArrayList<>(), whites = new ArrayList<>(), blacks = new ArrayList<>(), draws = new ArrayList<>();
            List<Game> games = filtered(server, r.user);
            for (String fenid : r.get("fenids").isEmpty() ? new String[]{"1"} : r.get("fenids").split(",")) {
                String fen = position(server, fenid);
                int total = 0, white = 0, black = 0, draw = 0;
                for (Game game : games)
                    for (Chess.Move move : game.moves)
                        if (key(move.fen_after).equals(key(fen))) {
                            total++;
                            if (game.result > 0) white++;
                            else if (game.result < 0) black++;
                            else draw++;
                            break;
                        }
                totals.add(String.valueOf(total));
                whites.add(percent(white, total));
                blacks.add(percent(black, total));
                draws.add(percent(draw, total));
            }
            return json("total", String.join("\t", totals), "white", String.join("\t", whites), "black", String.join("\t", blacks),
                    "draw", String.join("\t", draws));
        });
        server.on("build50_practice_lines.php", r -> {
            RepertoireEndpoints.Repertoire repertoire = practice_repertoire(r.user);
            String playing = r.user.options.getOrDefault("practice_as_white", "1").equals("1") ? "1" : "0";
            if (repertoire != null)
                RepertoireEndpoints.slots(r.user).put("practice", repertoire.id);
            return json("playing", playing, "name", repertoire == null ? "" : repertoire.name);
        });
        server.on("get50_practice_move.php", r -> practice_move(server, r));
        server.on("get2_practice_reveal.php", r -> {
            List<List<RepertoireEndpoints.Node>> lines = practice_lines(r.user);
            int line = r.getInt("c_linenumber", 0);
            List<String> ucis = new ArrayList<>();
            if (line >= 0 && line < lines.size())
                for (RepertoireEndpoints.Node node : lines.get(line))
                    ucis.add(node.uci);
            return json("uci", String.join(",", ucis));
        });
    }

    /**
     * The candidate moves of a position from the games; in the builder also every other legal
     * move (counted 0), with the repertoire's own moves marked.
     */
    static JsonObject next_ply_moves(ChessvisServer server, ChessvisServer.Request r, List<Game> games) {
        String fen = position(server, r.get("fenid"));
        boolean builder = r.get("getrep").equals("1");
        RepertoireEndpoints.Repertoire repertoire = builder ? RepertoireEndpoints.in_slot(server, r.user, "edit") : null;
        List<Counts> rows = candidates(games, fen);
        if (builder)
            for (String uci : Chess.legal_moves(fen))
                if (rows.stream().noneMatch(c -> c.uci.equals(uci))) {
                    Counts counts = new Counts();
                    counts.uci = uci;
                    counts.move = Chess.play_uci(Chess.board(fen), uci);
                    rows.add(counts);
                }
        JsonObject reply = json("count", rows.size());
        if (builder && r.getInt("p", 0) == 0) {
            reply.addProperty("repname", repertoire == null ? "" : repertoire.name);
            if (repertoire != null)
                reply.addProperty("playingwhite", repertoire.playing);
        }
        RepertoireEndpoints.Node here = node(repertoire, fen);
        List<String> reps = new ArrayList<>(), comments = new ArrayList<>();
        int all = rows.stream().mapToInt(c -> c.total).sum(), running = 0, eighty = 0;
        for (int i = 0; i < rows.size(); i++) {
            Counts c = rows.get(i);
            RepertoireEndpoints.Node next = null;
            if (here != null)
                for (RepertoireEndpoints.Node child : here.children)
                    if (child.uci.equals(c.uci))
                        next = child;
            reps.add(next != null ? "1" : "0");
            comments.add(next != null ? next.comment : "");
            running += c.total;
            if (all > 0 && running - c.total < all * 8 / 10)
                eighty = i;
        }
        // entries past the count are never read: one keeps the comment list from ending empty
        if (!comments.isEmpty() && comments.get(comments.size() - 1).isEmpty())
            comments.add("-");
        add_candidates(server, reply, rows);
        reply.addProperty("rep", String.join("\t", reps));
        reply.addProperty("comment", String.join("\t", comments));
        reply.addProperty("eighty", eighty);
        return reply;
    }

    /** The candidates' tab lists: SAN, position, score, squares, result percentages and count. */
    static void add_candidates(ChessvisServer server, JsonObject reply, List<Counts> rows) {
        List<String> sans = new ArrayList<>(), fenids = new ArrayList<>(), fens = new ArrayList<>(), scores = new ArrayList<>(), froms = new ArrayList<>(),
                tos = new ArrayList<>(), whites = new ArrayList<>(), blacks = new ArrayList<>(), draws = new ArrayList<>(), totals = new ArrayList<>();
        for (Counts c : rows) {
            sans.add(c.move.san);
            fenids.add(String.valueOf(server.remember(c.move.fen_after)));
            fens.add(c.move.fen_after);
            scores.add(c.total == 0 ? "-" : percent(2 * c.white + c.draw, 2 * c.total) + "%");
            froms.add(String.valueOf(c.move.from));
            tos.add(String.valueOf(c.move.to));
            whites.add(percent(c.white, c.total));
            blacks.add(percent(c.black, c.total));
            draws.add(percent(c.draw, c.total));
            totals.add(String.valueOf(c.total));
        }
        String[][] lists = {{"san", String.join("\t", sans)}, {"fenid", String.join("\t", fenids)}, {"fen", String.join("\t", fens)},
                {"score", String.join("\t", scores)}, {"from", String.join("\t", froms)}, {"to", String.join("\t", tos)},
                {"white", String.join("\t", whites)}, {"black", String.join("\t", blacks)}, {"draw", String.join("\t", draws)},
                {"total", String.join("\t", totals)}};
        for (String[] list : lists)
            reply.addProperty(list[0], list[1]);
    }

    /** For each later ply of the games through the candidate: a histogram of the material balance, the results and its spread. */
    static JsonObject future(ChessvisServer server, ChessvisServer.Request r) {
        String fen = position(server, r.get("fenid"));
        int ply = r.getInt("ply", 0);
        List<Game> games = new ArrayList<>();
        List<Integer> starts = new ArrayList<>();
        for (Game game : filtered(server, r.user))
            for (int i = 0; i < game.moves.size(); i++)
                if (key(game.moves.get(i).fen_after).equals(key(fen))) {
                    games.add(game);
                    starts.add(i);
                    break;
                }
        if (games.isEmpty())
            return json("first_ply", 100, "last_ply", 0, "ply", ply);
        int first = Math.min(ply + 1, 39), last = Math.min(ply + 10, 39);
        JsonObject reply = json("first_ply", first, "last_ply", last, "ply", ply);
        for (int p = first; p <= last; p++) {
            JsonObject row = json();
            int[] buckets = new int[40];
            List<Integer> values = new ArrayList<>();
            int white = 0, black = 0, wmate = 0, bmate = 0, over = 0, under = 0;
            for (int g = 0; g < games.size(); g++) {
                Game game = games.get(g);
                int index = Math.min(starts.get(g) + p - ply, game.moves.size() - 1);
                int value = 100 * Integer.parseInt(MateEndpoints.material(game.moves.get(index).fen_after).replace("+", ""));
                values.add(value);
                if (value > 500) over++;
                else if (value < -500) under++;
                else if (value != 0)
                    buckets[(value > 0 ? 20 : 0) + Math.min(19, (Math.abs(value) - 1) / 25)]++;
                boolean mate = game.moves.get(game.moves.size() - 1).san.endsWith("#");
                if (game.result > 0) { white++; if (mate) wmate++; }
                if (game.result < 0) { black++; if (mate) bmate++; }
            }
            for (int b = 0; b < 40; b++)
                row.addProperty((b < 20 ? "m_" : "p_") + (b % 20 * 25 + 1) + "_" + (b % 20 * 25 + 25), buckets[b]);
            values.sort(null);
            int[] percentiles = {10, 25, 50, 75, 90};
            for (int q : percentiles)
                row.addProperty("box" + q, Math.max(-600, Math.min(600, values.get((values.size() - 1) * q / 100))));
            row.addProperty("white", white);
            row.addProperty("black", black);
            row.addProperty("wmate", wmate);
            row.addProperty("bmate", bmate);
            row.addProperty("plus_over500", over);
            row.addProperty("minus_over500", under);
            row.addProperty("total", games.size());
            reply.add(String.valueOf(p), row);
        }
        return reply;
    }

    // ------------------------------------------------------------ import

    @SuppressWarnings("unchecked")
    static List<JsonObject> downloads(ChessvisServer.User user) {
        return (List<JsonObject>) user.state.computeIfAbsent("downloads", k -> new ArrayList<JsonObject>());
    }

    static JsonObject import_info(ChessvisServer server, ChessvisServer.Request r) {
        String action = r.get("action");
        JsonObject reply = json("action", action);
        if (action.equals("3")) {
            String name = r.get("name").toLowerCase();
            Map<String, ChessvisServer.User> names = import_names(server);
            String status = name.equals(r.user.options.get("import_name")) ? "3" : names.containsKey(name) ? "2" : "1";
            if (status.equals("1")) {
                names.remove(r.user.options.get("import_name"));
                names.put(name, r.user);
                r.user.options.put("import_name", name);
            }
            reply.addProperty("name_status", status);
            return reply;
        }
        if (action.equals("1"))
            reply.addProperty("name", r.user.options.getOrDefault("import_name", ""));
        List<String> ids = new ArrayList<>(), dates = new ArrayList<>(), froms = new ArrayList<>(), subjects = new ArrayList<>(), counts = new ArrayList<>();
        for (JsonObject download : downloads(r.user)) {
            ids.add(download.get("id").getAsString());
            dates.add(download.get("date").getAsString());
            froms.add(download.get("from").getAsString());
            subjects.add(download.get("subject").getAsString());
            counts.add(download.get("count").getAsString());
        }
        reply.addProperty("download_count", ids.size());
        reply.addProperty("id", String.join("\t", ids));
        reply.addProperty("date", String.join("\t", dates));
        reply.addProperty("from", String.join("\t", froms));
        reply.addProperty("subject", String.join("\t", subjects));
        reply.addProperty("game_count", String.join("\t", counts));
        return reply;
    }

    @SuppressWarnings("unchecked")
    static Map<String, ChessvisServer.User> import_names(ChessvisServer server) {
        return (Map<String, ChessvisServer.User>) server.shared.computeIfAbsent("import_names", k -> {
            Map<String, ChessvisServer.User> names = new java.util.HashMap<>();
            for (JsonElement taken : server.data.getAsJsonArray("import_names_taken"))
                names.put(taken.getAsString(), new ChessvisServer.User());
            return names;
        });
    }

    /**
     * Stands in for mail arriving at name@import...: the PGN's games (name, from, subject, pgn)
     * become one colourless repertoire of the user who owns the name, in a new download.
     */
    static JsonObject receive_import(ChessvisServer server, ChessvisServer.Request r) {
        ChessvisServer.User user = import_names(server).get(r.get("name").toLowerCase());
        if (user == null)
            return json("error", "no user has the import name " + r.get("name"));
        RepertoireEndpoints.Repertoire repertoire = new RepertoireEndpoints.Repertoire();
        repertoire.id = "R" + RepertoireEndpoints.store(server).next_id++;
        repertoire.name = r.get("subject");
        repertoire.playing = 2;
        int games = 0;
        for (String game : r.get("pgn").split("\\s(1-0|0-1|1/2-1/2|\\*)(\\s|$)")) {
            String moves = game.replaceAll("\\[[^\\]]*\\]", " ").replaceAll("\\{[^}]*\\}", " ").replaceAll("\\d+\\.(\\.\\.)?", " ").trim();
            if (moves.isEmpty())
                continue;
            RepertoireEndpoints.Node node = repertoire.root;
            for (Chess.Move move : Chess.play_all(Chess.START, moves))
                node = node.child(move.uci);
            games++;
        }
        String id = String.valueOf(downloads(user).size() + 1);
        RepertoireEndpoints.imports(user).put(id, new ArrayList<>(List.of(repertoire)));
        downloads(user).add(json("id", id, "date", MateEndpoints.DATE.format(new Date()), "from", r.get("from"), "subject", r.get("subject"),
                "count", String.valueOf(games)));
        return json();
    }

    // ------------------------------------------------------------ just play

    /** Just play: the player's candidates (pickone 0) or one reply of the opponent (1), from the games. */
    static JsonObject player_counts(ChessvisServer server, ChessvisServer.Request r) {
        List<Counts> rows = candidates(filtered(server, r.user), position(server, r.get("opponent")));
        if (r.get("pickone").equals("1") && !rows.isEmpty())
            rows = rows.subList(0, 1);
        JsonObject reply = json("count", rows.size());
        add_candidates(server, reply, rows);
        return reply;
    }

    // ------------------------------------------------------------ practice

    /** The repertoire practised: the first ticked one of the practice colour, else none. */
    static RepertoireEndpoints.Repertoire practice_repertoire(ChessvisServer.User user) {
        int colour = user.options.getOrDefault("practice_as_white", "1").equals("1") ? 1 : 0;
        for (RepertoireEndpoints.Repertoire repertoire : RepertoireEndpoints.repertoires(user))
            if (repertoire.practice && repertoire.playing == colour)
                return repertoire;
        return null;
    }

    /** Every line of the practised repertoire, from the first move to a last one. */
    static List<List<RepertoireEndpoints.Node>> practice_lines(ChessvisServer.User user) {
        List<List<RepertoireEndpoints.Node>> lines = new ArrayList<>();
        RepertoireEndpoints.Repertoire repertoire = practice_repertoire(user);
        if (repertoire != null)
            collect(repertoire.root, new ArrayList<>(), lines);
        return lines;
    }

    static void collect(RepertoireEndpoints.Node node, List<RepertoireEndpoints.Node> path, List<List<RepertoireEndpoints.Node>> lines) {
        if (node.children.isEmpty() && !path.isEmpty())
            lines.add(new ArrayList<>(path));
        for (RepertoireEndpoints.Node child : node.children) {
            path.add(child);
            collect(child, path, lines);
            path.remove(path.size() - 1);
        }
    }

    /**
     * Practice: after the user's moves along fenid_path, the opponent's reply from a line not yet
     * done (the current one first), and the user's candidates; l_count 0 at the end of the line.
     */
    @SuppressWarnings("unchecked")
    static JsonObject practice_move(ChessvisServer server, ChessvisServer.Request r) {
        ChessvisServer.User user = r.user;
        List<List<RepertoireEndpoints.Node>> lines = practice_lines(user);
        Set<Integer> done = (Set<Integer>) user.state.computeIfAbsent("practice_done", k -> new HashSet<Integer>());
        int current = r.getInt("c_linenumber", 0);
        if (r.get("do_reset").equals("1"))
            done.clear();
        if (r.get("do_next").equals("1"))
            done.add(current);
        if (done.size() >= lines.size())
            done.clear();
        List<String> path = new ArrayList<>();
        for (String fenid : r.get("fenid_path").split(","))
            if (!fenid.isEmpty())
                path.add(key(position(server, fenid)));
        boolean user_white = r.get("white").equals("1"), again = r.get("force_again").equals("1");
        List<Integer> open = new ArrayList<>(), closed = new ArrayList<>();
        for (int l = 0; l < lines.size(); l++)
            if (follows(lines.get(l), path) && (!again || l == current))
                (done.contains(l) && !again ? closed : open).add(l);
        if (open.contains(current)) {
            open.remove(Integer.valueOf(current));
            open.add(0, current);
        }
        JsonObject reply = json("l_count", open.size());
        boolean users_turn = (path.size() % 2 == 0) == user_white;
        if (open.isEmpty() || (users_turn && lines.get(open.get(0)).size() <= path.size())
                || (!users_turn && lines.get(open.get(0)).size() <= path.size() + 1)) {
            if (!open.isEmpty())
                done.add(open.get(0));
            reply.addProperty("l_count", 0);
            reply.addProperty("l_number", open.isEmpty() ? -1 : open.get(0));
            return reply;
        }
        int line = open.get(0);
        if (open.size() <= 1)
            reply.addProperty("l_number", line);
        if (path.isEmpty())
            reply.addProperty("display_string", "~repertoire_label~: " + practice_repertoire(user).name);
        if (users_turn) {
            reply.addProperty("o_fenid", "1");
        } else {
            RepertoireEndpoints.Node reply_move = lines.get(line).get(path.size());
            Chess.Move move = Chess.play_uci(Chess.board(reply_move.parent.fen), reply_move.uci);
            reply.addProperty("o_fenid", String.valueOf(server.remember(reply_move.fen)));
            reply.addProperty("o_from", move.from);
            reply.addProperty("o_to", move.to);
            path.add(key(reply_move.fen));
        }
        List<String> sans = new ArrayList<>(), fenids = new ArrayList<>(), froms = new ArrayList<>(), tos = new ArrayList<>();
        int used = 0;
        for (List<Integer> group : List.of(open, closed)) {
            if (group == closed)
                used = sans.isEmpty() ? 0 : sans.size();
            for (int l : group) {
                if (lines.get(l).size() <= path.size() || !follows(lines.get(l), path))
                    continue;
                RepertoireEndpoints.Node next = lines.get(l).get(path.size());
                if (fenids.contains(String.valueOf(server.remember(next.fen))))
                    continue;
                Chess.Move move = Chess.play_uci(Chess.board(next.parent.fen), next.uci);
                sans.add(move.san);
                fenids.add(String.valueOf(server.remember(next.fen)));
                froms.add(String.valueOf(move.from));
                tos.add(String.valueOf(move.to));
            }
        }
        reply.addProperty("p_count", sans.size());
        reply.addProperty("u_count", used == sans.size() ? 0 : used);
        reply.addProperty("p_sans", String.join(",", sans));
        reply.addProperty("p_fenids", String.join(",", fenids));
        reply.addProperty("p_froms", String.join(",", froms));
        reply.addProperty("p_tos", String.join(",", tos));
        return reply;
    }

    /** Whether the line starts with the positions of the path. */
    static boolean follows(List<RepertoireEndpoints.Node> line, List<String> path) {
        if (line.size() < path.size())
            return false;
        for (int i = 0; i < path.size(); i++)
            if (!key(line.get(i).fen).equals(path.get(i)))
                return false;
        return true;
    }
}
