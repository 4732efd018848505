/*
 * Checks the chess rules the board screens rely on, calling board_support and move_tree directly,
 * with Robolectric providing Bundle. Positions are built from FEN, moves are played from UCI
 * strings split into from square, to square and promotion piece, and results are read back as
 * legal-target counts, board characters, SAN, UCI and FEN. Each test builds its own boards, so no
 * state passes between tests.
 */
package com.elrotia.chessvis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the board screens rest on, through board_support and move_tree as they call them. */
@RunWith(RobolectricTestRunner.class)
public class ChessRulesTest {
    /**
     * A FEN holding only the placement field is accepted as well, as the empty-board cases show.
     */
    private static board_support board(String fen) {
        board_support board = new board_support();
        board.fen_to_board_support(fen);
        return board;
    }

    private static int sq(String algebraic) {
        return board_support.algebraic_to_square(algebraic);
    }

    /**
     * process_move takes two squares and a promotion piece rather than a string, so the UCI text
     * is split with index 0 for the from square and 1 for the to square.
     */
    private static void play(board_support board, String uci) {
        board.process_move(board.get_square_out_of_uci(uci, 0), board.get_square_out_of_uci(uci, 1), board.get_promote_out_of_uci(uci));
    }

    @Test
    public void legal_targets_respect_pins_checks_mate_and_stalemate() {
        // the e-file knight is pinned to its king by the rook
        board_support pinned = board("4r1k1/8/8/8/8/8/4N3/4K3 w - - 0 1");
        // generate_list_of_legal_squares returns a count of targets. The pinned knight has none,
        // and the checked king keeps four of its five neighbours: d1, d2, f1 and f2.
        assertEquals(0, pinned.generate_list_of_legal_squares(sq("e2")));
        // in check from the rook, the king may not stay on the e-file
        board_support check = board("4r1k1/8/8/8/8/8/8/4K3 w - - 0 1");
        assertEquals(4, check.generate_list_of_legal_squares(sq("e1")));
        // is_square_legal answers 1 or 0 for the piece whose list was generated last, so the list
        // is always built first.
        assertEquals(0, check.is_square_legal(sq("e2")));
        assertEquals(1, check.is_square_legal(sq("d1")));
        // back-rank mate and stalemate: the king has nowhere to go
        board_support mated = board("R5k1/5ppp/8/8/8/8/8/4K3 b - - 0 1");
        // king_on_square locates the black king, which is boxed in by its own pawns. The
        // stalemated king also has no move, and an empty square yields zero.
        assertEquals(0, mated.generate_list_of_legal_squares(mated.king_on_square('k')));
        board_support stalemate = board("7k/5Q2/6K1/8/8/8/8/8 b - - 0 1");
        assertEquals(0, stalemate.generate_list_of_legal_squares(sq("h8")));
        assertEquals(0, board("8/8/8/8/8/8/8/8").generate_list_of_legal_squares(sq("e4")));
    }

    @Test
    public void castling_needs_its_rights_and_no_attacked_square() {
        board_support board = board("r3k2r/8/8/8/8/8/8/R3K2R w KQkq - 0 1");
        board.generate_list_of_legal_squares(sq("e1"));
        assertEquals(1, board.is_square_legal(sq("g1")));
        assertEquals(1, board.is_square_legal(sq("c1")));
        play(board, "e1g1");
        assertEquals('R', board.board[sq("f1")]);
        assertEquals("O-O", board.moves.get(0).san);
        // remove_move restores the exact FEN, including the castling rights and the move counters.
        board.remove_move();
        assertEquals("r3k2r/8/8/8/8/8/8/R3K2R w KQkq - 0 1", board.board_to_fen());
        // after the h1 rook has moved and come back, only the queen side is left
        play(board, "h1h2");
        play(board, "a8a7");
        play(board, "h2h1");
        play(board, "a7a8");
        // Moving the h1 rook and back loses K, and the a8 rook's trip loses q. The four quiet
        // moves bring the halfmove clock to 4 and the fullmove number to 3.
        assertEquals("r3k2r/8/8/8/8/8/8/R3K2R w Qk - 4 3", board.board_to_fen());
        board.generate_list_of_legal_squares(sq("e1"));
        assertEquals(0, board.is_square_legal(sq("g1")));
        assertEquals(1, board.is_square_legal(sq("c1")));
        // a king that has moved, even back, has no castling left
        board_support king = board("r3k2r/8/8/8/8/8/8/R3K2R b kq - 0 1");
        // The black king steps out and back, so kq are lost even though the rooks never moved.
        // a1b1 only passes the turn.
        play(king, "e8d8");
        play(king, "a1b1");
        play(king, "d8e8");
        king.generate_list_of_legal_squares(sq("e8"));
        assertEquals(0, king.is_square_legal(sq("g8")) + king.is_square_legal(sq("c8")));
        // a bishop on the f1 square's diagonal forbids passing through it
        board_support through = board("4k3/8/8/8/8/8/6b1/R3K2R w KQ - 0 1");
        through.generate_list_of_legal_squares(sq("e1"));
        assertEquals(0, through.is_square_legal(sq("g1")));
        assertEquals(1, through.is_square_legal(sq("c1")));
    }

    @Test
    public void en_passant_only_right_after_the_double_step() {
        board_support board = board("4k3/3p4/8/4P3/8/8/8/4K3 b - - 0 1");
        play(board, "d7d5");
        // Right after d7d5 the e5 pawn may take on d6. The captured pawn disappears from d5, and
        // the SAN names the pawn's file.
        board.generate_list_of_legal_squares(sq("e5"));
        assertEquals(1, board.is_square_legal(sq("d6")));
        play(board, "e5d6");
        assertEquals(' ', board.board[sq("d5")]);
        assertEquals("exd6", board.moves.get(1).san);
        board.remove_move();
        assertEquals('p', board.board[sq("d5")]);
        // After the undo the FEN keeps d6 as the en passant field. is_possible_passant writes that
        // square into the buffer as a file and a rank character.
        assertEquals("4k3/8/8/3pP3/8/8/8/4K3 w - d6 0 2", board.board_to_fen());
        char[] square = new char[3];
        assertEquals(1, board.is_possible_passant(square));
        assertEquals("d6", "" + square[0] + square[1]);
        // After one pair of king moves the en passant capture is gone.
        play(board, "e1e2");
        play(board, "e8e7");
        board.generate_list_of_legal_squares(sq("e5"));
        assertEquals(0, board.is_square_legal(sq("d6")));
    }

    @Test
    public void promotion_takes_the_given_piece_or_a_queen() {
        board_support board = board("8/4P3/7k/8/8/8/8/4K3 w - - 0 1");
        play(board, "e7e8n");
        assertEquals('N', board.board[sq("e8")]);
        assertEquals("e8=N", board.moves.get(0).san);
        board.remove_move();
        assertEquals('P', board.board[sq("e7")]);
        // A blank promotion piece becomes a queen, and from_san_to_uci likewise appends q when the
        // SAN names no piece.
        board.process_move(sq("e7"), sq("e8"), ' ');
        assertEquals('Q', board.board[sq("e8")]);
        assertEquals("e8=Q", board.moves.get(0).san);
        board.remove_move();
        assertEquals("e7e8q", board.from_san_to_uci("e8", 1));
        assertEquals("e7e8r", board.from_san_to_uci("e8=R", 1));
    }

    @Test
    public void san_marks_captures_checks_mates_and_ambiguous_moves() {
        board_support board = board("4k3/8/8/3p4/8/2N3N1/8/4K2R w K - 0 1");
        // SAN gets x for a capture, the file when both knights can reach e4, + for check, # for
        // mate, and the rank when two rooks share a file.
        assertEquals("Nxd5", board.from_squares_to_san(sq("c3"), sq("d5"), ' '));
        assertEquals("Nce4", board.from_squares_to_san(sq("c3"), sq("e4"), ' '));
        assertEquals("Rh8+", board.from_squares_to_san(sq("h1"), sq("h8"), ' '));
        assertEquals("Ra8#", board("6k1/5ppp/8/8/8/8/8/R5K1 w - - 0 1").from_squares_to_san(sq("a1"), sq("a8"), ' '));
        assertEquals("R2a4", board("4k3/8/R7/8/8/8/R7/4K3 w - - 0 1").from_squares_to_san(sq("a2"), sq("a4"), ' '));
        // set_mappings swaps the piece letters used in SAN, so with these letters the knight
        // becomes C.
        board.set_mappings(new String[]{"T", "C", "F", "D", "R"}, HenryActivity.english_file_mappings, "x");
        assertEquals("Cxd5", board.from_squares_to_san(sq("c3"), sq("d5"), ' '));
    }

    @Test
    public void uci_from_english_san() {
        board_support board = board("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1");
        // The second argument gives the side to move, 1 for White and 0 for Black in these cases.
        assertEquals("g1f3", board.from_san_to_uci("Nf3", 1));
        assertEquals("e2e4", board.from_san_to_uci("e4", 1));
        play(board, "e2e4");
        play(board, "d7d5");
        assertEquals("e4d5", board.from_san_to_uci("exd5", 1));
        play(board, "e4d5");
        assertEquals("d8d5", board.from_san_to_uci("Qxd5", 0));
        // A SAN with no legal match, such as Nd4 here, comes back as a1a1.
        assertEquals("a1a1", board.from_san_to_uci("Nd4", 1));
        assertEquals("e1g1", board("4k3/8/8/8/8/8/8/4K2R w K - 0 1").from_san_to_uci("O-O", 1));
        assertEquals("c3e4", board("4k3/8/8/8/8/2N3N1/8/4K3 w - - 0 1").from_san_to_uci("Nce4", 1));
    }

    @Test
    public void fen_round_trip_keeps_moves_and_display_numbering() {
        String fen = "r1bqkbnr/pppp1ppp/2n5/4p3/4P3/5N2/PPPP1PPP/RNBQKB1R w KQkq - 2 3";
        board_support board = board(fen);
        // This FEN survives a round trip unchanged, and placement-only input gets " w - - 0 1"
        // filled in.
        assertEquals(fen, board.board_to_fen());
        assertEquals("8/8/8/8/8/8/8/8 w - - 0 1", board("8/8/8/8/8/8/8/8").board_to_fen());
        assertEquals("", board.generate_move_list_display_string(false, 0, false));
        play(board, "f1b5");
        play(board, "a7a6");
        // Reloading a mid-game FEN keeps both played moves, and the display numbers them from
        // fullmove 3 rather than 1.
        board.fen_to_board_support(board.board_to_fen());
        assertEquals(2, board.get_move_count());
        assertEquals("3. Bb5 a6", board.generate_move_list_display_string(false, 0, false));
        Bundle saved = new Bundle();
        // Saving into a Bundle under a key prefix and restoring into a new object keeps the move
        // list. remove_move therefore still works, and the last move is Bb5 ending on b5.
        board.save_board_support(saved, "board_");
        board_support restored = new board_support();
        restored.restore_board_support(saved, "board_");
        restored.remove_move();
        assertEquals("3. Bb5", restored.generate_move_list_display_string(false, 0, false));
        assertEquals(sq("b5"), restored.get_square_for_last_move(true));
    }

    @Test
    public void puzzle_tree_judges_moves_replies_backup_and_solved() {
        // 1. Qxf7+ Kh8 (or 1... Kxf7?) 2. Qf8#; also a promotion line e7e8q
        move_tree tree = new move_tree("-1,0,-1", "h5f7,f7f8,e7e8q", "g8h8,,", "0,1,1");
        assertEquals("h5f7", tree.user_move_hint());
        // A move outside the tree scores 0.
        assertEquals(0, tree.check_if_good_move("a2a3"));
        assertEquals("mate", tree.get_recommended_opponent_move());
        assertEquals(1, tree.check_if_good_move("h5f7"));
        assertEquals("g8h8", tree.get_recommended_opponent_move());
        assertEquals(0, tree.is_move_tree_solved());
        assertEquals(1, tree.check_if_good_move("f7f8"));
        assertEquals(1, tree.is_move_tree_solved());
        assertEquals("mate", tree.get_recommended_opponent_move());
        // After two correct moves the parent tree is two levels deep. Backing up drops one level,
        // and reset lets the promotion line be tried, where e7e8 is accepted for e7e8q.
        assertEquals(2, tree.length_of_parent_tree());
        tree.backup_parent_move_tree();
        assertEquals(1, tree.length_of_parent_tree());
        tree.reset_parent_move_tree();
        assertEquals(1, tree.check_if_good_move("e7e8"));
        assertEquals(1, tree.is_move_tree_solved());
        tree.reset_parent_move_tree();
        assertEquals("[h5f7, g8h8, f7f8]", tree.generate_reveal_move_list().toString());
        // Each call hands out the next user move with its reply, and an empty list comes back once
        // the line is used up.
        assertEquals("[h5f7, g8h8]", tree.generate_one_pair_of_moves().toString());
        assertEquals("[f7f8]", tree.generate_one_pair_of_moves().toString());
        assertTrue(tree.generate_one_pair_of_moves().isEmpty());
        Bundle saved = new Bundle();
        tree.save_move_tree(saved, "tree_");
        move_tree restored = new move_tree();
        restored.restore_move_tree(saved, "tree_");
        assertEquals(1, restored.is_move_tree_solved());
        // Restoring from an empty Bundle must not throw.
        new move_tree().restore_move_tree(new Bundle(), "tree_");
    }
}
