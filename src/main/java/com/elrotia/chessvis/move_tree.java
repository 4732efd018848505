/*
 * Walks a puzzle's solution tree as the user plays. check_if_good_move moves current down to the
 * matching child of the current node, get_recommended_opponent_move gives that node's reply, and
 * is_move_tree_solved reports whether the move ended the puzzle. Hints, reveals and one-pair
 * stepping follow first children only, which is the main line. current and last_move_failed are
 * the only changing state, and the comma strings are kept so that save_move_tree and
 * restore_move_tree can rebuild the arrays.
 */
package com.elrotia.chessvis;

import android.os.Bundle;

import java.util.ArrayList;

/**
 * The solution tree of a puzzle. Four parallel comma lists hold one entry per node: trees the
 * index of the node's parent (-1 for the user's first moves), users the user's move (UCI),
 * opponents the reply to it (UCI, empty for none) and dones 1 when that user move solves the
 * puzzle. Siblings come in order of preference, so the first child is the main line. One level
 * of the tree is one user move with its reply.
 */
public class move_tree {
    /**
     * The raw lists as given; load parses the arrays below from them.
     */
    String trees = "", users = "", opponents = "", dones = "";
    int[] parents = new int[0];
    String[] user_moves = new String[0], opponent_moves = new String[0];
    boolean[] solves = new boolean[0];
    /** The node of the last accepted user move; -1 at the root. */
    int current = -1;
    boolean last_move_failed = false;

    public move_tree() {
    }

    public move_tree(String trees, String users, String opponents, String dones) {
        load(trees, users, opponents, dones);
    }

    private void load(String trees, String users, String opponents, String dones) {
        this.trees = trees;
        this.users = users;
        this.opponents = opponents;
        this.dones = dones;
        // A limit of -1 keeps trailing empty entries, so an empty last reply keeps its slot. All
        // four lists need the same number of entries, and parents must be integers or parseInt
        // throws.
        String[] parent_list = trees.split(",", -1), done_list = dones.split(",", -1);
        // An empty trees string means no nodes, because splitting "" still yields one element.
        int count = trees.isEmpty() ? 0 : parent_list.length;
        parents = new int[count];
        solves = new boolean[count];
        for (int i = 0; i < count; i++) {
            parents[i] = Integer.parseInt(parent_list[i].trim());
            solves[i] = done_list[i].trim().equals("1");
        }
        user_moves = users.split(",", -1);
        opponent_moves = opponents.split(",", -1);
    }

    private int first_child(int node) {
        // Returns the lowest-indexed node with that parent, which the ordering makes the main-line
        // choice, or -1 for a leaf.
        for (int i = 0; i < parents.length; i++)
            if (parents[i] == node)
                return i;
        return -1;
    }

    /** 1 and a step down the tree when uci is one of the user's moves here (a missing promotion letter matches). */
    public int check_if_good_move(String uci) {
        for (int i = 0; i < parents.length; i++) {
            String move = user_moves[i];
            // Only children of current are considered, and the first match in index order wins. A
            // four-character uci also matches a stored promotion move: "e7e8" matches "e7e8q".
            if (parents[i] == current && (move.equals(uci) || (uci.length() == 4 && move.startsWith(uci)))) {
                current = i;
                last_move_failed = false;
                return 1;
            }
        }
        // A wrong move leaves current where it was, so the user can try again from the same node.
        last_move_failed = true;
        return 0;
    }

    /** The reply to the accepted move, or "mate" when there is none or the move was not accepted. */
    public String get_recommended_opponent_move() {
        // Also "mate" at the root and when the accepted move has no reply, which is how the end of
        // a line shows.
        if (last_move_failed || current < 0 || opponent_moves[current].isEmpty())
            return "mate";
        return opponent_moves[current];
    }

    /** The number of user moves accepted on the way to the current node. */
    public int length_of_parent_tree() {
        int depth = 0;
        // Counts nodes up the parent chain until -1: a node whose parent is a first move gives 2.
        for (int node = current; node >= 0; node = parents[node])
            depth++;
        return depth;
    }

    public int is_move_tree_solved() {
        // Only a node marked done counts; the root never does.
        return current >= 0 && solves[current] ? 1 : 0;
    }

    /** The main-line user move from here, or "". */
    public String user_move_hint() {
        int child = first_child(current);
        return child < 0 ? "" : user_moves[child];
    }

    public void reset_parent_move_tree() {
        current = -1;
        last_move_failed = false;
    }

    public void backup_parent_move_tree() {
        // Goes up one level, undoing the last accepted move together with its reply; at the root
        // nothing changes.
        if (current >= 0)
            current = parents[current];
        last_move_failed = false;
    }

    /** The main line from here: user move, reply, ..., the solving user move. */
    public ArrayList<String> generate_reveal_move_list() {
        ArrayList<String> line = new ArrayList<>();
        // Follows first children from the current node without moving current.
        for (int node = first_child(current); node >= 0; node = first_child(node)) {
            line.add(user_moves[node]);
            if (!opponent_moves[node].isEmpty())
                line.add(opponent_moves[node]);
        }
        return line;
    }

    /** The next main-line user move and its reply, stepping down one level; empty at the end. */
    public ArrayList<String> generate_one_pair_of_moves() {
        ArrayList<String> pair = new ArrayList<>();
        int child = first_child(current);
        if (child < 0)
            return pair;
        pair.add(user_moves[child]);
        if (!opponent_moves[child].isEmpty())
            pair.add(opponent_moves[child]);
        // Unlike generate_reveal_move_list, this advances current, so later checks continue below
        // the revealed pair.
        current = child;
        last_move_failed = false;
        return pair;
    }

    public void save_move_tree(Bundle bundle, String prefix) {
        bundle.putString(prefix + "trees", trees);
        bundle.putString(prefix + "users", users);
        bundle.putString(prefix + "opponents", opponents);
        bundle.putString(prefix + "dones", dones);
        bundle.putInt(prefix + "current", current);
        bundle.putBoolean(prefix + "last_move_failed", last_move_failed);
    }

    /** Restores what save_move_tree stored; nothing when it stored nothing. */
    public void restore_move_tree(Bundle bundle, String prefix) {
        String saved_trees = bundle.getString(prefix + "trees");
        if (saved_trees == null)
            return;
        // load rebuilds the arrays first and leaves current alone, so current and the flag must be
        // set after it.
        load(saved_trees, bundle.getString(prefix + "users"), bundle.getString(prefix + "opponents"), bundle.getString(prefix + "dones"));
        current = bundle.getInt(prefix + "current");
        last_move_failed = bundle.getBoolean(prefix + "last_move_failed");
    }
}
