/*
 * Models a chess position for the board views. FEN text loads and saves the 64-square board and
 * its state. Move generation builds pseudo-legal targets and keeps only those that pass a trial:
 * play the move with apply_move, then restore the saved FEN. process_move records English SAN
 * together with the FEN before the move, so remove_move can restore the position exactly. SAN is
 * built and parsed in English, and localize maps its letters only for display. Look-ahead never
 * touches the move list, and every trial must pair apply_move with fen_to_board_support or the
 * shown position changes.
 */
package com.elrotia.chessvis;

import android.os.Bundle;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A chess position and the moves played from it. Squares follow FEN order: 0 = a8, 7 = h8,
 * 56 = a1, 63 = h1. board[] holds FEN letters (KQRBNP White, kqrbnp Black) and a space for an
 * empty square. Move text is English SAN inside, shown through the mappings that the view sets.
 */
public class board_support {
    char[] board = new char[64];
    /**
     * A 1 marks a square the selected piece may go to; generate_list_of_legal_squares or
     * opening_force_legal_squares fills it, and is_square_legal reads it.
     */
    int[] can_move_to_squares = new int[64];
    boolean white_to_move = true;
    /** Castling rights in FEN order: K, Q, k, q. */
    boolean[] castling = new boolean[4];
    /**
     * The square a pawn may capture onto en passant, in the same index scheme, or -1; apply_move
     * sets it after a double step.
     */
    int en_passant_square = -1;
    int halfmove_clock = 0;
    int fullmove_number = 1;
    /**
     * English letters by default; set_mappings replaces them, and localize expects the pieces in
     * the order R, N, B, Q, K and the files from a to h.
     */
    String[] piece_mappings = HenryActivity.english_piece_mappings;
    String[] file_mappings = HenryActivity.english_file_mappings;
    String capture_mapping = "x";
    ArrayList<move_record> moves = new ArrayList<>();

    /** One half move: what was played, its SAN, and the position before it for an exact undo. */
    static class move_record implements Serializable {
        /**
         * number is the full-move number before the move, so a Black record carries the same
         * number as the White move before it.
         */
        int from, to, number;
        char promote;
        boolean white;
        String san;
        /**
         * fen_before lets remove_move restore the clocks, castling rights and en passant square
         * exactly, which stepping backwards through the move alone could not.
         */
        String fen_before;
    }

    /**
     * Index offsets in FEN order. A knight step changes the file by 1 or 2 and a king step by at
     * most 1, and the wrap checks below rely on these limits.
     */
    private static final int[] KNIGHT_STEPS = {-17, -15, -10, -6, 6, 10, 15, 17};
    private static final int[] KING_STEPS = {-9, -8, -7, -1, 1, 7, 8, 9};
    private static final int[] ROOK_STEPS = {-8, -1, 1, 8};
    private static final int[] BISHOP_STEPS = {-9, -7, 7, 9};

    public board_support() {
        // A space marks an empty square throughout; placement and move generation both test for
        // it.
        java.util.Arrays.fill(board, ' ');
    }

    public void set_mappings(String[] pieces, String[] files, String capture) {
        piece_mappings = pieces;
        file_mappings = files;
        capture_mapping = capture;
    }

    // ---------------------------------------------------------------- FEN

    /** Loads a FEN; a placement alone is accepted (White to move, no rights). The move list stays. */
    public void fen_to_board_support(String fen) {
        // Fields after the placement are optional, and missing ones mean White to move, no
        // castling, no en passant, clock 0 and move 1. A non-numeric clock field makes
        // Integer.parseInt throw NumberFormatException.
        String[] fields = fen.trim().split("\\s+");
        java.util.Arrays.fill(board, ' ');
        int square = 0;
        // Slashes are skipped, so ranks come only from counting squares. A digit skips that many
        // squares, and letters past square 63 are dropped.
        for (char c : fields[0].toCharArray()) {
            if (c == '/')
                continue;
            if (Character.isDigit(c))
                square += c - '0';
            else if (square < 64)
                board[square++] = c;
        }
        // Anything but "b", including "w", means White to move.
        white_to_move = fields.length < 2 || !fields[1].equals("b");
        String rights = fields.length > 2 ? fields[2] : "-";
        for (int i = 0; i < 4; i++)
            castling[i] = rights.indexOf("KQkq".charAt(i)) >= 0;
        // Only a two-character field is read as a square, so "-" gives -1.
        en_passant_square = fields.length > 3 && fields[3].length() == 2 ? algebraic_to_square(fields[3]) : -1;
        halfmove_clock = fields.length > 4 ? Integer.parseInt(fields[4]) : 0;
        fullmove_number = fields.length > 5 ? Integer.parseInt(fields[5]) : 1;
    }

    /** The placement field of a FEN for 64 squares in FEN order, a space for an empty one. */
    public static String placement(char[] squares) {
        StringBuilder fen = new StringBuilder();
        // Runs of empty squares are counted and written as one digit before the next piece or at
        // the end of the rank; for example, the rank "r   k  r" gives "r3k2r".
        for (int rank = 0; rank < 8; rank++) {
            int empty = 0;
            for (int file = 0; file < 8; file++) {
                char c = squares[rank * 8 + file];
                if (c == ' ') {
                    empty++;
                    continue;
                }
                if (empty > 0)
                    fen.append(empty);
                empty = 0;
                fen.append(c);
            }
            if (empty > 0)
                fen.append(empty);
            if (rank < 7)
                fen.append('/');
        }
        return fen.toString();
    }

    /** The full six-field FEN of board[] and the stored state. */
    public String board_to_fen() {
        StringBuilder fen = new StringBuilder(placement(board));
        StringBuilder rights = new StringBuilder();
        for (int i = 0; i < 4; i++)
            if (castling[i])
                rights.append("KQkq".charAt(i));
        // Empty rights are written as "-", and the en passant square goes out in algebraic form.
        fen.append(white_to_move ? " w " : " b ").append(rights.length() == 0 ? "-" : rights)
                .append(' ').append(en_passant_square < 0 ? "-" : square_to_algebraic(en_passant_square))
                .append(' ').append(halfmove_clock).append(' ').append(fullmove_number);
        return fen.toString();
    }

    // ---------------------------------------------------------------- squares and UCI

    public String square_to_algebraic(int square) {
        // The file comes from the index mod 8 and the rank from 7 minus the index div 8: 0 gives
        // "a8" and 60 gives "e1".
        return "" + (char) ('a' + square % 8) + (char) ('1' + 7 - square / 8);
    }

    static int algebraic_to_square(String algebraic) {
        // The inverse: "e1" gives (7 - 0) * 8 + 4 = 60. Characters outside a-h and 1-8 give
        // indices that can fall outside 0..63.
        return (7 - (algebraic.charAt(1) - '1')) * 8 + (algebraic.charAt(0) - 'a');
    }

    public String to_uci(int from, int to) {
        return square_to_algebraic(from) + square_to_algebraic(to);
    }

    /** which 0 gives the from-square of "e2e4", 1 its to-square. */
    public int get_square_out_of_uci(String uci, int which) {
        // Reads characters 0-1 or 2-3 of the UCI text, so uci needs at least four characters.
        return algebraic_to_square(uci.substring(which * 2, which * 2 + 2));
    }

    public char get_promote_out_of_uci(String uci) {
        // A fifth character is the promotion letter; ' ' means there is none.
        return uci.length() > 4 ? uci.charAt(4) : ' ';
    }

    public char get_piece_at_square(int square) {
        return board[square];
    }

    public int get_rank_for_square(int square) {
        return 7 - square / 8;
    }

    /** The square holding that king, or -1. */
    public int king_on_square(char king) {
        // The first square in FEN order that holds that letter.
        return new String(board).indexOf(king);
    }

    // ---------------------------------------------------------------- move generation

    static boolean is_white(char piece) {
        return Character.isUpperCase(piece);
    }

    /** Whether a piece of the given colour attacks square. */
    boolean is_attacked(int square, boolean by_white) {
        // Each candidate's file is compared with this file to reject offsets that wrap around a
        // board edge: a knight step may change the file by at most 2, a king step by at most 1.
        int file = square % 8;
        for (int step : KNIGHT_STEPS) {
            int s = square + step;
            if (s >= 0 && s < 64 && Math.abs(s % 8 - file) <= 2 && board[s] == (by_white ? 'N' : 'n'))
                return true;
        }
        for (int step : KING_STEPS) {
            int s = square + step;
            if (s >= 0 && s < 64 && Math.abs(s % 8 - file) <= 1 && board[s] == (by_white ? 'K' : 'k'))
                return true;
        }
        // a white pawn attacks upwards (towards lower indices), so it sits below the square
        int pawn_row = by_white ? 8 : -8;
        for (int side = -1; side <= 1; side += 2) {
            int s = square + pawn_row + side;
            // Requiring exactly one file of difference keeps a pawn on the far edge of the next
            // row from counting.
            if (s >= 0 && s < 64 && Math.abs(s % 8 - file) == 1 && board[s] == (by_white ? 'P' : 'p'))
                return true;
        }
        // Queens are found by both checks, because slider_attacks accepts 'Q' alongside either
        // piece letter.
        return slider_attacks(square, by_white, ROOK_STEPS, 'R') || slider_attacks(square, by_white, BISHOP_STEPS, 'B');
    }

    private boolean slider_attacks(int square, boolean by_white, int[] steps, char piece) {
        for (int step : steps) {
            // Walks outward one step at a time. A file change over 1 means the step wrapped past
            // an edge (the h-file plus 1 lands on the a-file), and that ends the ray.
            for (int s = square; ; ) {
                int next = s + step;
                if (next < 0 || next >= 64 || Math.abs(next % 8 - s % 8) > 1)
                    break;
                s = next;
                char c = board[s];
                if (c == ' ')
                    continue;
                char upper = Character.toUpperCase(c);
                if (is_white(c) == by_white && (upper == piece || upper == 'Q'))
                    return true;
                // The first piece met blocks the ray, whatever its kind or colour.
                break;
            }
        }
        return false;
    }

    /** The squares the piece on from can reach by its moves, ignoring checks on its own king. */
    private ArrayList<Integer> pseudo_targets(int from) {
        ArrayList<Integer> targets = new ArrayList<>();
        char piece = board[from];
        boolean white = is_white(piece);
        int file = from % 8;
        switch (Character.toUpperCase(piece)) {
            case 'P': {
                // White pawns move toward lower indices; the start rows are index row 6 (rank 2)
                // for White and row 1 (rank 7) for Black.
                int forward = white ? -8 : 8;
                int start_row = white ? 6 : 1;
                int one = from + forward;
                if (one >= 0 && one < 64 && board[one] == ' ') {
                    targets.add(one);
                    // The double step needs both squares empty and is tried only after the single
                    // step succeeded, so one + forward stays on the board.
                    if (from / 8 == start_row && board[one + forward] == ' ')
                        targets.add(one + forward);
                }
                for (int side = -1; side <= 1; side += 2) {
                    int s = one + side;
                    if (s < 0 || s >= 64 || Math.abs(s % 8 - file) != 1)
                        continue;
                    boolean capture = board[s] != ' ' && is_white(board[s]) != white;
                    // The en passant square is offered only to a pawn of the side to move, because
                    // it belongs to the move just played.
                    boolean passant = s == en_passant_square && white == white_to_move;
                    if (capture || passant)
                        targets.add(s);
                }
                break;
            }
            case 'N':
                for (int step : KNIGHT_STEPS)
                    add_step(targets, from, step, 2, white);
                break;
            case 'K':
                for (int step : KING_STEPS)
                    add_step(targets, from, step, 1, white);
                // Castling is added as a two-square king move; apply_move recognises that distance
                // and moves the rook.
                add_castling(targets, from, white);
                break;
            default: {
                char upper = Character.toUpperCase(piece);
                if (upper == 'R' || upper == 'Q')
                    add_slides(targets, from, ROOK_STEPS, white);
                if (upper == 'B' || upper == 'Q')
                    add_slides(targets, from, BISHOP_STEPS, white);
            }
        }
        return targets;
    }

    private void add_step(ArrayList<Integer> targets, int from, int step, int max_file_change, boolean white) {
        int s = from + step;
        // A target must be empty or hold an opposite-coloured piece. The file limit rejects
        // wrapped offsets: a knight on a7 (8) plus 6 would reach g7 (14), a file change of 6.
        if (s >= 0 && s < 64 && Math.abs(s % 8 - from % 8) <= max_file_change && (board[s] == ' ' || is_white(board[s]) != white))
            targets.add(s);
    }

    private void add_slides(ArrayList<Integer> targets, int from, int[] steps, boolean white) {
        for (int step : steps) {
            for (int s = from; ; ) {
                int next = s + step;
                if (next < 0 || next >= 64 || Math.abs(next % 8 - s % 8) > 1)
                    break;
                s = next;
                // The ray stops at the first occupied square, which is a target only when it holds
                // an enemy piece.
                if (board[s] != ' ') {
                    if (is_white(board[s]) != white)
                        targets.add(s);
                    break;
                }
                targets.add(s);
            }
        }
    }

    /** Castling: the right kept, the squares between empty, and the king not in or through check. */
    private void add_castling(ArrayList<Integer> targets, int from, boolean white) {
        // Home is e1 (60) or e8 (4); a king anywhere else, or in check, gets no castling.
        int home = white ? 60 : 4;
        if (from != home || is_attacked(home, !white))
            return;
        char rook = white ? 'R' : 'r';
        // Kingside castling needs f and g empty, the rook on h and f not attacked. Safety of g is
        // left to legal_targets, which rejects any move that ends in check.
        if (castling[white ? 0 : 2] && board[home + 1] == ' ' && board[home + 2] == ' ' && board[home + 3] == rook
                && !is_attacked(home + 1, !white))
            targets.add(home + 2);
        // Queenside castling needs b, c and d empty and the rook on a. Only d is tested for attack
        // here; c is covered by legal_targets in the same way.
        if (castling[white ? 1 : 3] && board[home - 1] == ' ' && board[home - 2] == ' ' && board[home - 3] == ' '
                && board[home - 4] == rook && !is_attacked(home - 1, !white))
            targets.add(home - 2);
    }

    /** The fully legal targets of the piece on from: its own king is not left in check. */
    ArrayList<Integer> legal_targets(int from) {
        ArrayList<Integer> legal = new ArrayList<>();
        // An out-of-range or empty square gives an empty list.
        if (from < 0 || from >= 64 || board[from] == ' ')
            return legal;
        boolean white = is_white(board[from]);
        // Each pseudo move is tried on the live board and undone by reloading this FEN, which
        // restores castling, en passant, the clocks and the side to move but never touches moves.
        String fen = board_to_fen();
        for (int to : pseudo_targets(from)) {
            apply_move(from, to, ' ');
            int king = king_on_square(white ? 'K' : 'k');
            // When that colour has no king on the board, every pseudo move counts as legal, so
            // positions without kings still allow moves.
            if (king < 0 || !is_attacked(king, !white))
                legal.add(to);
            fen_to_board_support(fen);
        }
        return legal;
    }

    /**
     * Used for mate detection: it returns true as soon as any piece of that colour has one legal
     * target.
     */
    private boolean has_legal_move(boolean white) {
        for (int s = 0; s < 64; s++)
            if (board[s] != ' ' && is_white(board[s]) == white && !legal_targets(s).isEmpty())
                return true;
        return false;
    }

    /** Marks in can_move_to_squares the legal targets of the piece on from; returns their count. */
    public int generate_list_of_legal_squares(int from) {
        // Clearing first keeps squares from an earlier selection from staying marked; an empty or
        // invalid from leaves everything 0 and returns 0.
        java.util.Arrays.fill(can_move_to_squares, 0);
        ArrayList<Integer> targets = legal_targets(from);
        for (int to : targets)
            can_move_to_squares[to] = 1;
        return targets.size();
    }

    public int is_square_legal(int square) {
        return square >= 0 && square < 64 ? can_move_to_squares[square] : 0;
    }

    /** Marks the targets of the candidate moves (from_list[i] to to_list[i]) that start on from. */
    public void opening_force_legal_squares(int from, int[] from_list, int[] to_list) {
        // Marks only the moves listed for that square and skips move generation; to_list must be
        // at least as long as from_list.
        java.util.Arrays.fill(can_move_to_squares, 0);
        for (int i = 0; i < from_list.length; i++)
            if (from_list[i] == from)
                can_move_to_squares[to_list[i]] = 1;
    }

    /** After a FEN load: 1 when a pawn of the side to move can take en passant; out gets the square. */
    public int is_possible_passant(char[] out) {
        if (en_passant_square < 0)
            return 0;
        char pawn = white_to_move ? 'P' : 'p';
        // The capturing pawn stands one rank behind the target as seen from its side. With White
        // to move and target e6 (20), pawns are looked for on d5 (27) and f5 (29).
        int row = en_passant_square + (white_to_move ? 8 : -8);
        for (int side = -1; side <= 1; side += 2) {
            int s = row + side;
            if (s >= 0 && s < 64 && Math.abs(s % 8 - en_passant_square % 8) == 1 && board[s] == pawn) {
                String square = square_to_algebraic(en_passant_square);
                // out needs room for two characters; it receives the file and the rank character
                // of the target.
                out[0] = square.charAt(0);
                out[1] = square.charAt(1);
                return 1;
            }
        }
        return 0;
    }

    // ---------------------------------------------------------------- playing moves

    /** Moves the piece with castling, en passant and promotion (a queen unless q, r, b or n is given). */
    private void apply_move(int from, int to, char promote) {
        char piece = board[from];
        boolean white = is_white(piece);
        char upper = Character.toUpperCase(piece);
        boolean capture = board[to] != ' ';
        // An en passant capture is a diagonal pawn move onto the empty en passant square, and the
        // taken pawn sits one rank behind it: White moving to d6 (19) removes the pawn on d5 (27).
        if (upper == 'P' && to == en_passant_square && from % 8 != to % 8 && board[to] == ' ') {
            board[to + (white ? 8 : -8)] = ' ';
            capture = true;
        }
        if (upper == 'K' && Math.abs(to - from) == 2) {
            // The rook lands on the square the king passed. e1 to g1 brings the h1 rook (63) to f1
            // (61), and e1 to c1 brings the a1 rook (56) to d1 (59).
            int rook_from = to > from ? from + 3 : from - 4;
            board[(from + to) / 2] = board[rook_from];
            board[rook_from] = ' ';
        }
        board[to] = piece;
        board[from] = ' ';
        if (upper == 'P' && (to < 8 || to >= 56)) {
            // The promotion letter may be either case and is recoloured to the mover; any other
            // value, ' ' included, promotes to a queen.
            char promoted = "qrbnQRBN".indexOf(promote) >= 0 ? Character.toLowerCase(promote) : 'q';
            board[to] = white ? Character.toUpperCase(promoted) : promoted;
        }
        // Only a double pawn step sets a target, halfway between its squares: e2 (52) to e4 (36)
        // gives e3 (44). Every other move clears it.
        en_passant_square = upper == 'P' && Math.abs(to - from) == 16 ? (from + to) / 2 : -1;
        // A move from or to a king's home or a rook's corner drops the matching rights, which also
        // covers a rook captured on its corner.
        for (int square : new int[]{from, to}) {
            if (square == 60 || square == 63) castling[0] = false;
            if (square == 60 || square == 56) castling[1] = false;
            if (square == 4 || square == 7) castling[2] = false;
            if (square == 4 || square == 0) castling[3] = false;
        }
        halfmove_clock = upper == 'P' || capture ? 0 : halfmove_clock + 1;
        // The full-move number grows only after Black's move.
        if (!white)
            fullmove_number++;
        white_to_move = !white;
    }

    /** Plays a move the caller has judged and records it; from equal to to does nothing. */
    public void process_move(int from, int to, char promote) {
        // Legality is not checked here, so the caller must check it. An empty from-square, or from
        // equal to to as in the "a1a1" returned by from_san_to_uci, is ignored.
        if (from == to || board[from] == ' ')
            return;
        move_record record = new move_record();
        record.from = from;
        record.to = to;
        record.promote = promote;
        record.white = is_white(board[from]);
        record.number = fullmove_number;
        // The SAN and the FEN are taken before apply_move because both describe the position the
        // move is played from.
        record.san = english_san(from, to, promote);
        record.fen_before = board_to_fen();
        apply_move(from, to, promote);
        moves.add(record);
    }

    /** Takes back the last recorded move exactly. */
    public void remove_move() {
        if (moves.isEmpty())
            return;
        // Reloading the stored FEN undoes every effect of the move, including captures, the
        // castling rook and promotion.
        fen_to_board_support(moves.remove(moves.size() - 1).fen_before);
    }

    public void move_list_remove_all() {
        moves.clear();
    }

    public int get_move_count() {
        return moves.size();
    }

    /** The last move's to-square (want_destination) or from-square; 0 with no moves. */
    public int get_square_for_last_move(boolean want_destination) {
        // 0 is also the index of a8, so only get_move_count tells an empty list apart.
        if (moves.isEmpty())
            return 0;
        move_record last = moves.get(moves.size() - 1);
        return want_destination ? last.to : last.from;
    }

    public char get_promotion_for_last_move() {
        return moves.isEmpty() ? ' ' : moves.get(moves.size() - 1).promote;
    }

    // ---------------------------------------------------------------- SAN

    /** English SAN of a legal move in the current position, with its check or mate sign. */
    String english_san(int from, int to, char promote) {
        char piece = board[from];
        char upper = Character.toUpperCase(piece);
        boolean white = is_white(piece);
        String san;
        // A two-square king move is written as castling, and the direction of the move alone
        // decides the side.
        if (upper == 'K' && Math.abs(to - from) == 2) {
            san = to > from ? "O-O" : "O-O-O";
        } else {
            // A diagonal pawn move counts as a capture even onto an empty square, which covers en
            // passant.
            boolean capture = board[to] != ' ' || (upper == 'P' && from % 8 != to % 8);
            StringBuilder text = new StringBuilder();
            if (upper == 'P') {
                if (capture)
                    text.append(square_to_algebraic(from).charAt(0));
            } else {
                text.append(upper);
                boolean other = false, same_file = false, same_rank = false;
                // Looks for other pieces with the same letter and colour that can legally reach
                // to. Each legal_targets call trial-plays moves and restores the board.
                for (int s = 0; s < 64; s++) {
                    if (s == from || board[s] != piece || !legal_targets(s).contains(to))
                        continue;
                    other = true;
                    same_file |= s % 8 == from % 8;
                    same_rank |= s / 8 == from / 8;
                }
                String square = square_to_algebraic(from);
                // The file is added when another piece stands on a different file or shares the
                // rank, and the rank is added when one shares the file. Knights on b1 and f1
                // moving to d2 give "Nbd2"; rooks on a1 and a5 moving to a3 give "R1a3".
                if (other && (!same_file || same_rank))
                    text.append(square.charAt(0));
                if (other && same_file)
                    text.append(square.charAt(1));
            }
            if (capture)
                text.append('x');
            text.append(square_to_algebraic(to));
            if (upper == 'P' && (to < 8 || to >= 56))
                text.append('=').append("QRBN".indexOf(Character.toUpperCase(promote)) >= 0 ? Character.toUpperCase(promote) : 'Q');
            san = text.toString();
        }
        // The move is played and then undone by reloading the FEN, to see whether the opponent's
        // king is attacked. The result is '+' if the opponent still has a legal move and '#' if it
        // has none.
        String fen = board_to_fen();
        apply_move(from, to, promote);
        // white is the mover here, so the opponent's king letter is the other case.
        int king = king_on_square(white ? 'k' : 'K');
        if (king >= 0 && is_attacked(king, white))
            san += has_legal_move(!white) ? "+" : "#";
        fen_to_board_support(fen);
        return san;
    }

    /** English SAN through the view's piece, file and capture letters. */
    String localize(String san) {
        StringBuilder text = new StringBuilder();
        for (char c : san.toCharArray()) {
            // Upper-case letters are pieces and lower-case a to h are files, so bishop B and file
            // b stay apart; the O of castling passes through unchanged.
            int piece = "RNBQK".indexOf(c);
            if (piece >= 0)
                text.append(piece_mappings[piece]);
            else if (c >= 'a' && c <= 'h')
                text.append(file_mappings[c - 'a']);
            else if (c == 'x')
                text.append(capture_mapping);
            else
                text.append(c);
        }
        return text.toString();
    }

    public String from_squares_to_san(int from, int to, char promote) {
        return localize(english_san(from, to, promote));
    }

    /**
     * The UCI of an English SAN move of the side to move ("Nxe5+", "exd6", "e8=Q", "O-O"); "a1a1",
     * which process_move ignores, when no legal move matches.
     */
    public String from_san_to_uci(String san, int side) {
        // Check and annotation marks are dropped, and digit zeros become letter O so that "0-0"
        // reads as castling; SAN squares contain no zero, so nothing else changes.
        String move = san.replaceAll("[+#!?]", "").replace('0', 'O');
        char king = white_to_move ? 'K' : 'k';
        if (move.startsWith("O-O")) {
            int from = king_on_square(king);
            int to = from + (move.equals("O-O") ? 2 : -2);
            // Castling starts from the king square of the side to move and is accepted only if
            // that king move is legal now.
            return from >= 0 && legal_targets(from).contains(to) ? to_uci(from, to) : "a1a1";
        }
        char promote = ' ';
        int equals = move.indexOf('=');
        if (equals >= 0) {
            // The promotion letter is lowered for UCI; a bare '=' at the end promotes to a queen.
            promote = equals + 1 < move.length() ? Character.toLowerCase(move.charAt(equals + 1)) : 'q';
            move = move.substring(0, equals);
        }
        // A leading piece letter gives the type; any other first character, such as a file, means
        // a pawn.
        char type = "KQRBN".indexOf(move.charAt(0)) >= 0 ? move.charAt(0) : 'P';
        if (move.length() < 2)
            return "a1a1";
        int to = algebraic_to_square(move.substring(move.length() - 2));
        if (to < 0 || to >= 64)
            return "a1a1";
        // The hint is whatever stands between the piece letter and the destination, without 'x':
        // "Nbd2" gives "b", "exd5" gives "e" and "R1a3" gives "1".
        String hint = move.substring(type == 'P' ? 0 : 1, move.length() - 2).replace("x", "");
        for (int from = 0; from < 64; from++) {
            char piece = board[from];
            if (piece == ' ' || is_white(piece) != white_to_move || Character.toUpperCase(piece) != type)
                continue;
            boolean fits = true;
            // Every hint character must occur in the candidate's algebraic square, so a file, a
            // rank or both narrow the search.
            for (char c : hint.toCharArray())
                fits &= square_to_algebraic(from).indexOf(c) >= 0;
            // The first fitting piece in FEN order wins, and a pawn that reaches the last rank
            // without a letter promotes to a queen.
            if (fits && legal_targets(from).contains(to)) {
                if (type == 'P' && (to < 8 || to >= 56) && promote == ' ')
                    promote = 'q';
                return to_uci(from, to) + (promote == ' ' ? "" : String.valueOf(promote));
            }
        }
        return "a1a1";
    }

    /**
     * The moves as "1. e4 e5 2. Nf3", numbered from each move's own record. The first
     * n_visualized half moves come after the ~universal_visualize~ label and a "/" parts them
     * from the rest; mark_last ends the last move with "#".
     */
    public String generate_move_list_display_string(boolean mark_last, int n_visualized, boolean user_black) {
        StringBuilder text = new StringBuilder();
        if (n_visualized > 0)
            text.append("~universal_visualize~ ");
        for (int i = 0; i < moves.size(); i++) {
            move_record record = moves.get(i);
            // With n_visualized = 2 and the moves e4 e5 Nf3 the text is "~universal_visualize~ 1.
            // e4 e5 / 2. Nf3"; with 1 it is "~universal_visualize~ 1. e4 / 1... e5 2. Nf3".
            if (i > 0)
                text.append(i == n_visualized ? " / " : " ");
            String san = record.san;
            if (mark_last && i == moves.size() - 1 && !san.endsWith("#"))
                san = (san.endsWith("+") ? san.substring(0, san.length() - 1) : san) + "#";
            if (record.white)
                text.append(record.number).append(". ");
            else if (i == 0 || i == n_visualized)
                text.append(record.number).append("... ");
            text.append(localize(san));
        }
        // An empty move list gives "" even when n_visualized added the label.
        return moves.isEmpty() ? "" : text.toString();
    }

    // ---------------------------------------------------------------- saved state

    public void save_board_support(Bundle bundle, String prefix) {
        bundle.putString(prefix + "fen", board_to_fen());
        // move_record is Serializable, so the whole list goes into the Bundle, while the FEN
        // carries the current position on its own.
        bundle.putSerializable(prefix + "moves", moves);
    }

    @SuppressWarnings("unchecked")
    public void restore_board_support(Bundle bundle, String prefix) {
        String fen = bundle.getString(prefix + "fen");
        // Each part is restored only when present, so an empty Bundle leaves this board as it was.
        if (fen != null)
            fen_to_board_support(fen);
        Serializable saved = bundle.getSerializable(prefix + "moves");
        if (saved != null)
            moves = (ArrayList<move_record>) saved;
    }
}
