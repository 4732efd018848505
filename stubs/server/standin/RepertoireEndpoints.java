// Stand-in server endpoints of the repertoire screens: each user's repertoires (their moves as a
// tree of positions, with comments), the slots that say which one a screen works on, a small
// library to copy from, and the tree of lines the viewer draws.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static standin.ChessvisServer.json;

class RepertoireEndpoints {
    /** A move of a repertoire: the position after it, its comment and the moves that may follow. */
    static class Node {
        String san = "", uci = "", fen = Chess.START, comment = "";
        Node parent;
        List<Node> children = new ArrayList<>();

        int ply() {
            return parent == null ? 0 : parent.ply() + 1;
        }

        /** The child reached by that move, added when missing. */
        Node child(String uci) {
            for (Node child : children)
                if (child.uci.equals(uci))
                    return child;
            Chess.Move move = Chess.play_uci(Chess.board(fen), uci);
            Node child = new Node();
            child.san = move.san;
            child.uci = uci;
            child.fen = move.fen_after;
            child.parent = this;
            children.add(child);
            return child;
        }
    }

    static class Repertoire {
        String id, name, desc = "";
        /** 1 White, 0 Black, 2 no colour (imported). */
        int playing;
        boolean practice;
        Node root = new Node();

        Repertoire copy(String new_id, String new_name) {
            Repertoire copy = new Repertoire();
            copy.id = new_id;
            copy.name = new_name;
            copy.desc = desc;
            copy.playing = playing;
            copy_moves(root, copy.root);
            return copy;
        }

        static void copy_moves(Node from, Node to) {
            to.comment = from.comment;
            for (Node child : from.children)
                copy_moves(child, to.child(child.uci));
        }
    }

    static class Store {
        final List<Repertoire> library = new ArrayList<>();
        int next_id = 1;
    }

    @SuppressWarnings("unchecked")
    static List<Repertoire> repertoires(ChessvisServer.User user) {
        return (List<Repertoire>) user.state.computeIfAbsent("repertoires", k -> new ArrayList<Repertoire>());
    }

    @SuppressWarnings("unchecked")
    static Map<String, String> slots(ChessvisServer.User user) {
        return (Map<String, String>) user.state.computeIfAbsent("repertoire_slots", k -> new HashMap<String, String>());
    }

    /** The repertoire a slot holds: the user's own, or a library one for the library slot. */
    static Repertoire in_slot(ChessvisServer server, ChessvisServer.User user, String slot) {
        String id = slots(user).get(slot);
        List<Repertoire> list = new ArrayList<>(repertoires(user));
        list.addAll(store(server).library);
        imports(user).values().forEach(list::addAll);
        for (Repertoire repertoire : list)
            if (repertoire.id.equals(id))
                return repertoire;
        return null;
    }

    /** The repertoires each games import made, by download id. */
    @SuppressWarnings("unchecked")
    static Map<String, List<Repertoire>> imports(ChessvisServer.User user) {
        return (Map<String, List<Repertoire>>) user.state.computeIfAbsent("imports", k -> new HashMap<String, List<Repertoire>>());
    }

    static Store store(ChessvisServer server) {
        return (Store) server.shared.computeIfAbsent("repertoires", k -> {
            Store store = new Store();
            for (JsonElement element : server.data.getAsJsonArray("library")) {
                JsonObject data = element.getAsJsonObject();
                Repertoire repertoire = new Repertoire();
                repertoire.id = "L" + store.next_id++;
                repertoire.name = data.get("name").getAsString();
                repertoire.desc = data.get("desc").getAsString();
                repertoire.playing = data.get("white").getAsInt();
                for (JsonElement line : data.getAsJsonArray("lines")) {
                    Node node = repertoire.root;
                    for (Chess.Move move : Chess.play_all(Chess.START, line.getAsString()))
                        node = node.child(move.uci);
                }
                for (Map.Entry<String, JsonElement> comment : data.getAsJsonObject("comments").entrySet()) {
                    Node node = repertoire.root;
                    for (Chess.Move move : Chess.play_all(Chess.START, comment.getKey()))
                        node = node.child(move.uci);
                    node.comment = comment.getValue().getAsString();
                }
                store.library.add(repertoire);
            }
            return store;
        });
    }

    static Repertoire create(ChessvisServer server, ChessvisServer.User user, String name) {
        Repertoire repertoire = new Repertoire();
        repertoire.id = "R" + store(server).next_id++;
        repertoire.name = name;
        repertoires(user).add(repertoire);
        return repertoire;
    }

    static void register(ChessvisServer server) {
        server.on("get2_repertoire_manager.php", r -> manager(server, r));
        server.on("set2_repertoire_id.php", r -> {
            slots(r.user).put(r.get("slot_id"), r.get("id"));
            return json();
        });
        server.on("set2_practice_checkbox.php", r -> {
            if (r.get("repid").equals("0"))
                r.user.options.put("practice_as_white", r.get("is_on"));
            for (Repertoire repertoire : repertoires(r.user))
                if (repertoire.id.equals(r.get("repid")))
                    repertoire.practice = r.get("is_on").equals("1");
            return json();
        });
        server.on("get2_rep_info.php", r -> {
            Repertoire repertoire = in_slot(server, r.user, r.get("slot_id"));
            if (repertoire == null)
                return json("error", "no repertoire selected");
            return json("playing", repertoire.playing, "repname", repertoire.name, "repdesc", repertoire.desc);
        });
        server.on("set2_rep_info.php", r -> {
            String action = r.get("action");
            Repertoire repertoire = action.equals("add") ? null : in_slot(server, r.user, r.get("slot_id"));
            if (!action.equals("add") && repertoire == null)
                return json("code", "no repertoire selected");
            if (action.equals("delete")) {
                repertoires(r.user).remove(repertoire);
                slots(r.user).values().remove(repertoire.id);
                return json("code", "");
            }
            if (action.equals("add"))
                repertoire = create(server, r.user, r.get("repname"));
            else if (action.equals("copy")) {
                repertoire = repertoire.copy("R" + store(server).next_id++, r.get("repname"));
                repertoires(r.user).add(repertoire);
            }
            repertoire.name = r.get("repname");
            repertoire.desc = r.get("repdesc");
            repertoire.playing = r.get("white").equals("1") ? 1 : 0;
            return json("code", "");
        });
        server.on("copy_library_rep.php", r -> {
            Repertoire original = in_slot(server, r.user, "library");
            if (original == null || !original.id.startsWith("L"))
                return json("newname", "");
            String name = original.name;
            for (int n = 2; has_name(r.user, name); n++)
                name = original.name + " (" + n + ")";
            repertoires(r.user).add(original.copy("R" + store(server).next_id++, name));
            return json("newname", name);
        });
        server.on("get2_repertoire_tree.php", r -> tree(server, r));
    }

    static boolean has_name(ChessvisServer.User user, String name) {
        for (Repertoire repertoire : repertoires(user))
            if (repertoire.name.equals(name))
                return true;
        return false;
    }

    /** The user's repertoires by colour (action 1), an import's (2) or the library's (3). */
    static JsonObject manager(ChessvisServer server, ChessvisServer.Request r) {
        String action = r.get("action");
        List<Repertoire> list = action.equals("3") ? store(server).library : repertoires(r.user);
        if (action.equals("2"))
            list = imports(r.user).getOrDefault(r.get("download"), new ArrayList<>());
        JsonObject reply = json("practice_as_white", r.user.options.getOrDefault("practice_as_white", "1").equals("1") ? 1 : 0,
                "selected_id", slots(r.user).getOrDefault(action.equals("2") ? "import" : "edit", ""));
        String[] colours = {"black", "white", "unknown"};
        for (int playing = 0; playing < 3; playing++) {
            List<String> names = new ArrayList<>(), ids = new ArrayList<>(), practice = new ArrayList<>();
            for (Repertoire repertoire : list)
                if (Math.min(repertoire.playing, 2) == playing) {
                    names.add(repertoire.name);
                    ids.add(repertoire.id);
                    practice.add(repertoire.practice ? "1" : "0");
                }
            reply.addProperty(colours[playing] + "_count", ids.size());
            reply.addProperty(colours[playing] + "_name", String.join("\t", names));
            reply.addProperty(colours[playing] + "_id", String.join("\t", ids));
            reply.addProperty(colours[playing] + "_practice", String.join("\t", practice));
        }
        return reply;
    }

    /** The fenid the screens see for a repertoire move: below 1000000000 for the repertoire side's own moves. */
    static long fenid(ChessvisServer server, Repertoire repertoire, Node node) {
        boolean users_move = (node.ply() % 2 == 1) == (repertoire.playing == 1);
        return server.remember(node.fen) + (users_move ? 0 : 1000000000L);
    }

    /** The moves of the slot's repertoire as static moves and the lines through them, as the viewer draws them. */
    static JsonObject tree(ChessvisServer server, ChessvisServer.Request r) {
        String slot = r.get("slot_id");
        Repertoire repertoire = in_slot(server, r.user, slot);
        if (repertoire == null)
            return json("empty", 0, "playing", 3, "repname", "");
        if (repertoire.root.children.isEmpty())
            return json("empty", 1);
        if (repertoire.playing > 1)
            return json("empty", 0, "playing", repertoire.playing, "repname", repertoire.name);
        List<Node> moves = new ArrayList<>();
        List<List<Node>> lines = new ArrayList<>();
        for (Node first : repertoire.root.children)
            add_line(first, moves, lines);
        List<String> fens = new ArrayList<>(), fenids = new ArrayList<>(), comments = new ArrayList<>(), flags = new ArrayList<>(), starts = new ArrayList<>();
        JsonObject reply = json("empty", 0, "playing", repertoire.playing, "repname", repertoire.name, "linecount", lines.size());
        for (Node move : moves) {
            fens.add(move.fen);
            fenids.add(String.valueOf(fenid(server, repertoire, move)));
            comments.add(move.comment);
            flags.add(move.children.size() > 1 ? "1" : "0");
            if (move.children.size() > 1) {
                List<String> opened = new ArrayList<>();
                for (int l = 0; l < lines.size(); l++)
                    if (lines.get(l).get(0).parent == move)
                        opened.add(String.valueOf(l));
                reply.addProperty("open" + moves.indexOf(move), String.join(",", opened));
            }
        }
        for (int l = 0; l < lines.size(); l++) {
            List<String> indexes = new ArrayList<>(), sans = new ArrayList<>(), pairs = new ArrayList<>();
            for (Node move : lines.get(l)) {
                indexes.add(String.valueOf(moves.indexOf(move)));
                sans.add(move.san);
                board_pair(pairs, move.uci);
            }
            reply.addProperty("line" + l, String.join(",", indexes));
            reply.addProperty("san" + l, String.join(",", sans));
            reply.addProperty("pair" + l, String.join(",", pairs));
            starts.add(String.valueOf(lines.get(l).get(0).ply() - 1));
        }
        reply.addProperty("fens", String.join(",", fens));
        reply.addProperty("fenids", String.join(",", fenids));
        reply.addProperty("comments", String.join("\t", comments));
        reply.addProperty("flags", String.join(",", flags));
        reply.addProperty("starting_ply", String.join(",", starts));
        String path = r.get("fenid_path");
        if (!path.isEmpty()) {
            List<String> explore = new ArrayList<>();
            Node node = repertoire.root;
            for (String fenid : path.split(",")) {
                String fen = server.fens.get((int) (Long.parseLong(fenid.trim()) % 1000000000L));
                Node next = null;
                for (Node child : node.children)
                    if (fen != null && child.fen.equals(fen))
                        next = child;
                if (next == null)
                    break;
                explore.add(String.valueOf(moves.indexOf(next)));
                node = next;
            }
            if (!explore.isEmpty()) {
                reply.addProperty("explore", String.join(",", explore));
                reply.addProperty("display_move_number", Integer.parseInt(explore.get(explore.size() - 1)));
            }
        }
        return reply;
    }

    static void board_pair(List<String> pairs, String uci) {
        com.elrotia.chessvis.board_support board = new com.elrotia.chessvis.board_support();
        pairs.add(String.format("%02d%02d", board.get_square_out_of_uci(uci, 0), board.get_square_out_of_uci(uci, 1)));
    }

    /**
     * A line from first along the first children, its moves numbered in order; then the lines that
     * branch off it, latest branch first, so that each branch line's nearest earlier line with a
     * smaller starting ply is the line it branches from.
     */
    static void add_line(Node first, List<Node> moves, List<List<Node>> lines) {
        List<Node> line = new ArrayList<>();
        for (Node node = first; node != null; node = node.children.isEmpty() ? null : node.children.get(0)) {
            line.add(node);
            moves.add(node);
        }
        lines.add(line);
        for (int i = line.size() - 1; i >= 0; i--)
            for (int c = 1; c < line.get(i).children.size(); c++)
                add_line(line.get(i).children.get(c), moves, lines);
    }
}
