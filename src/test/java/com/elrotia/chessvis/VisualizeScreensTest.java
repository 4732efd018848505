/*
 * Walks the visualization screens as a user would, from the launcher through their menus. Each
 * board screen fetches its position from the server and is then answered through clicks, checkbox
 * ticks and drags. Assertions read both views and the activities' own fields, such as state,
 * board_rec, fenid and move_text, and compare them with the FENs the server stored in fens and the
 * fields it recorded in received. Fetches finish after the click returns, so tests wait on
 * particular state values or texts. The option tests save through the options screens and then
 * check that the next fetched position follows the saved values.
 */
package com.elrotia.chessvis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import java.util.Locale;

/** The visualization screens from the launcher: Guard, Static board, Move board and their options. */
public class VisualizeScreensTest extends ScreenTestSupport {
    /**
     * Always passes 0 as the third argument of the inherited three-argument from_launcher.
     */
    private static <T extends Activity> T from_launcher(String row, Class<T> menu) {
        return from_launcher(row, menu, 0);
    }

    @Test
    public void visualize_menu_rows_open_their_screens() {
        VisualizeMenuActivity menu = from_launcher("Visualize", VisualizeMenuActivity.class);
        ListView list = menu.findViewById(R.id.visualize_menu_view);
        tap_row(list, 0);
        started(menu, GuardActivity.class);
        tap_row(list, 1);
        started(menu, StaticBoardActivity.class);
        // Rows 3 to 5 send the type extras random, begin and pieces in that order. Row 2 is not
        // tapped here, and row 6 opens the visualize help page.
        String[] types = {"random", "begin", "pieces"};
        for (int row = 3; row <= 5; row++) {
            tap_row(list, row);
            assertEquals(types[row - 3], started(menu, MoveBoardActivity.class).getStringExtra("type"));
        }
        tap_row(list, 6);
        assertEquals("visualize", started(menu, HelpActivity.class).getStringExtra("page"));
    }

    @Test
    public void guard_checks_the_ticked_pairs_and_steps_through_moves() {
        VisualizeMenuActivity menu = from_launcher("Visualize", VisualizeMenuActivity.class);
        tap_row(menu.findViewById(R.id.visualize_menu_view), 0);
        GuardActivity guard = open(menu, GuardActivity.class);
        // The status turns to guard_find_initial once the fetched position arrives; that position
        // has a white knight on d4.
        click(guard, R.id.get_guard);
        wait_until(() -> text(guard, R.id.guard_status).equals(guard.getString(R.string.guard_find_initial)));
        assertEquals('N', guard.board_rec.board[sq("d4")]);
        // right: rook-queen, queen-rook, bishop-knight; wrong: knight-bishop; missed: queen-knight, bishop-rook
        for (int id : new int[]{R.id.guard_rq, R.id.guard_qr, R.id.guard_bn, R.id.guard_nb})
            ((CheckBox) guard.findViewById(id)).setChecked(true);
        // One wrong tick plus two missed pairs gives the 3 in the status. Only those three boxes
        // get the error background, and the correct rook-queen box does not.
        click(guard, R.id.guarding_check);
        wait_until(() -> text(guard, R.id.guard_status).equals("3 errors"));
        int error = guard.getResources().getColor(R.color.guarding_error_background);
        for (int id : new int[]{R.id.guard_nb, R.id.guard_qn, R.id.guard_br})
            assertEquals(error, ((ColorDrawable) guard.findViewById(id).getBackground()).getColor());
        assertFalse(guard.findViewById(R.id.guard_rq).getBackground() instanceof ColorDrawable
                && ((ColorDrawable) guard.findViewById(R.id.guard_rq).getBackground()).getColor() == error);
        // A second click on the same button moves to move #1, Nb5, and clears the ticks.
        click(guard, R.id.guarding_check);
        wait_until(() -> text(guard, R.id.guard_status).equals("#1 - Nb5"));
        assertFalse(((CheckBox) guard.findViewById(R.id.guard_rq)).isChecked());
        // after Nb5 the bishop no longer guards the knight
        for (int id : new int[]{R.id.guard_rq, R.id.guard_qr, R.id.guard_br})
            ((CheckBox) guard.findViewById(id)).setChecked(true);
        click(guard, R.id.guarding_check);
        // Three correct ticks for the new position mean no errors, shown as emoji 1.
        wait_until(() -> text(guard, R.id.guard_status).equals(mylib.get_emoji(1)));
    }

    @Test
    public void static_board_is_rebuilt_by_dragging_and_checked() {
        VisualizeMenuActivity menu = from_launcher("Visualize", VisualizeMenuActivity.class);
        tap_row(menu.findViewById(R.id.visualize_menu_view), 1);
        StaticBoardActivity board = open(menu, StaticBoardActivity.class);
        click(board, R.id.get_static_board);
        wait_until(() -> board.state == 1);
        // The first check empties the board, so every FEN rank reads 8, and shows the piece
        // inventory. A second check with nothing placed ends in state 6 with
        // universal_nothing_attempted.
        click(board, R.id.static_board_checkwork);
        assertEquals("8/8/8/8/8/8/8/8", board.board_rec.board_to_fen().split(" ")[0]);
        assertEquals(1, board.board_view.show_inventory_pieces);
        click(board, R.id.static_board_checkwork);
        wait_until(() -> board.state == 6);
        assertTrue(text(board, R.id.static_information).startsWith(board.getString(R.string.universal_nothing_attempted)));

        click(board, R.id.get_static_board);
        wait_until(() -> board.state == 1);
        // The answer is copied before the check empties the board, so the board can be rebuilt
        // square by square.
        char[] answer = board.board_rec.board.clone();
        click(board, R.id.static_board_checkwork);
        for (int square = 0; square < 64; square++)
            if (answer[square] != ' ') {
                // Inventory slots are 80 plus the index in RNBQKP for white and 70 plus the index
                // in rnbqkp for black. For example, q is 70 + 3 = 73 and P is 80 + 5 = 85. Each
                // drag places one piece from that slot.
                int slot = Character.isUpperCase(answer[square]) ? 80 + "RNBQKP".indexOf(answer[square]) : 70 + "rnbqkp".indexOf(answer[square]);
                drag(board, board.board_view, slot, square);
            }
        // board is a 64-character array with ' ' for empty squares, so comparing the strings
        // checks every square.
        assertEquals(new String(answer), new String(board.board_rec.board));
        click(board, R.id.static_board_checkwork);
        // A complete rebuild ends in state 5, with emoji 1 at the start of the information text
        // and the button relabelled universal_no_error.
        wait_until(() -> board.state == 5);
        assertTrue(text(board, R.id.static_information).startsWith(mylib.get_emoji(1)));
        assertEquals(board.getString(R.string.universal_no_error), ((Button) board.findViewById(R.id.static_board_checkwork)).getText().toString());
    }

    @Test
    public void static_options_are_saved_and_shown_again() {
        StaticMenuActivity menu = from_launcher("Static board", StaticMenuActivity.class);
        ListView list = menu.findViewById(R.id.static_menu_view);
        tap_row(list, 0);
        // The options screen is started asynchronously, so pick_option runs only after an Intent
        // is queued.
        wait_until(() -> shadowOf(menu).peekNextStartedActivity() != null);
        pick_option(menu, 1, 0);
        // Picking row 1, choice 0 must save p=5; reopening the options then shows "5 pieces" on
        // row 1.
        wait_until(() -> server.received.containsKey("get50_set_staticoptions.php") && "5".equals(server.received.get("get50_set_staticoptions.php").get("p")));
        tap_row(list, 0);
        wait_until(() -> shadowOf(menu).peekNextStartedActivity() != null);
        GenericOptionsActivity options = launch(GenericOptionsActivity.class, shadowOf(menu).getNextStartedActivity());
        assertEquals("5 pieces", row_view_text(options.findViewById(R.id.generic_options_view), 1, R.id.generic_text));
    }

    @Test
    public void move_board_shows_the_moves_then_checks_the_rebuilt_board() {
        MoveMenuActivity menu = from_launcher("Visualize moves", MoveMenuActivity.class);
        tap_row(menu.findViewById(R.id.move_menu_view), 1);
        MoveBoardActivity board = open(menu, MoveBoardActivity.class);
        click(board, R.id.get_move_board);
        wait_until(() -> board.state == 1);
        // Row 1 fetches a game whose move text includes this stretch.
        assertTrue(text(board, R.id.move_moves).contains("4. dxe5 Bxf3 5. Qxf3 dxe5"));
        click(board, R.id.move_board_checkwork);
        // The first check reaches state 2 at once, without waiting.
        assertEquals(2, board.state);
        // Copying the server's FEN for last_fenid into board_rec gives an exact rebuild without
        // dragging, so the next check ends in state 5 with only the emoji.
        board.board_rec.fen_to_board_support(server.fens.get(board.last_fenid));
        click(board, R.id.move_board_checkwork);
        wait_until(() -> board.state == 5);
        assertEquals(mylib.get_emoji(1), text(board, R.id.move_moves).trim());
    }

    @Test
    public void move_board_steps_and_speaks_the_moves_as_the_options_say() throws Exception {
        String cookie = logged_in("m@example.org");
        // The options are saved on the server before the board opens, so the fetch uses them. With
        // these values the board waits in state 10, and each check click shows the next move and
        // speaks its words.
        post("get50_set_moveoptions.php", "p=32&m=2&move_audio=1&show_move=1&cookie=" + cookie);
        MoveMenuActivity menu = from_launcher("Visualize moves", MoveMenuActivity.class);
        tap_row(menu.findViewById(R.id.move_menu_view), 1);
        MoveBoardActivity board = open(menu, MoveBoardActivity.class);
        click(board, R.id.get_move_board);
        wait_until(() -> board.state == 10);
        click(board, R.id.move_board_checkwork);
        assertEquals(board.move_strings[0], text(board, R.id.move_moves));
        // The shadow of tts_player records the last text passed to speak.
        assertEquals(board.move_words[0], shadowOf(board.tts_player).getLastSpokenText());
        click(board, R.id.move_board_checkwork);
        assertEquals(board.move_strings[1], text(board, R.id.move_moves));
        click(board, R.id.move_board_checkwork);
        // The third click comes after two moves have been shown and leaves stepping for state 2.
        assertEquals(2, board.state);
    }

    @Test
    public void move_board_from_the_beginning_continues_the_game() {
        MoveMenuActivity menu = from_launcher("Visualize moves", MoveMenuActivity.class);
        tap_row(menu.findViewById(R.id.move_menu_view), 2);
        MoveBoardActivity board = open(menu, MoveBoardActivity.class);
        click(board, R.id.get_move_board);
        wait_until(() -> board.state == 1);
        // Row 2 starts from the standard opening FEN.
        assertEquals(Chess_START, board.board_rec.board_to_fen());
        assertTrue(text(board, R.id.move_moves), text(board, R.id.move_moves).contains("1. e4 e5 2. Nf3 d6"));
        // Each later fetch continues the same game: fetch n starts at move 2n − 1, so fetch 2
        // starts "3." and fetch 9 starts "17.". Each of these requests is sent with what=2.
        for (int sequence = 2; sequence <= 9; sequence++) {
            int number = sequence;
            click(board, R.id.get_move_board);
            wait_until(() -> board.state == 1 && board.move_text.startsWith((2 * number - 1) + "."));
            assertEquals("2", server.received.get("get41_random_move.php").get("what"));
        }
        // Once the game has ended in mate, the next fetch starts another game and is sent with
        // what=1.
        assertTrue(board.move_text.contains("Rd8#"));
        click(board, R.id.get_move_board);
        wait_until(() -> board.state == 1 && board.move_text.startsWith("1. e4 e5 2. f4 exf4"));
        assertEquals("1", server.received.get("get41_random_move.php").get("what"));
    }

    private static final String Chess_START = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";

    @Test
    public void specific_piece_counts_are_saved_only_in_range_and_used_next() {
        MoveMenuActivity menu = from_launcher("Visualize moves", MoveMenuActivity.class);
        tap_row(menu.findViewById(R.id.move_menu_view), 3);
        SpecificPieceOptionActivity options = open(menu, SpecificPieceOptionActivity.class);
        ListView list = options.findViewById(R.id.specific_piece_view);
        wait_until(() -> list.getAdapter() != null);
        Button save = options.findViewById(R.id.specific_piece_done);
        assertTrue(save.isEnabled());
        // white: no bishop, no knight, no rook leaves one piece: too few
        for (int row = 0; row < 3; row++)
            list.getAdapter().getView(row, null, list).findViewById(R.id.segment_0).performClick();
        assertFalse(save.isEnabled());
        // Setting row 3 to segment 2 brings the total back into range and re-enables save; the
        // first four saved values become 0,0,0,2.
        list.getAdapter().getView(3, null, list).findViewById(R.id.segment_2).performClick();
        assertTrue(save.isEnabled());
        // a device in Arabic still sends Latin digits
        Locale device = Locale.getDefault();
        // The default locale is Arabic only around the click and is restored right after, so the
        // digits come from a locale-independent format.
        Locale.setDefault(new Locale("ar"));
        click(options, R.id.specific_piece_done);
        Locale.setDefault(device);
        wait_until(options::isFinishing);
        assertEquals("0,0,0,2,1,1,1,0", server.received.get("get_set_randomoptions.php").get("v"));

        tap_row(menu.findViewById(R.id.move_menu_view), 4);
        MoveBoardActivity board = open(menu, MoveBoardActivity.class);
        click(board, R.id.get_move_board);
        wait_until(() -> board.state == 1);
        // The placement field of the fetched FEN must hold exactly two white queens and no white
        // rook, bishop or knight, matching the saved counts.
        String start = server.fens.get(board.fenid).split(" ")[0];
        assertEquals(2, start.chars().filter(c -> c == 'Q').count());
        assertEquals(0, start.chars().filter(c -> "RBN".indexOf(c) >= 0).count());
    }

    @Test
    public void move_options_are_saved_and_shape_the_random_locations() {
        MoveMenuActivity menu = from_launcher("Visualize moves", MoveMenuActivity.class);
        tap_row(menu.findViewById(R.id.move_menu_view), 0);
        wait_until(() -> shadowOf(menu).peekNextStartedActivity() != null);
        // Row 3, choice 0 must save m=2 and a p other than 0; the later pick of row 1, choice 2
        // saves p=8.
        pick_option(menu, 3, 0);
        wait_until(() -> "2".equals(server.received.get("get50_set_moveoptions.php").get("m")));
        assertNotEquals("0", server.received.get("get50_set_moveoptions.php").get("p"));
        tap_row(menu.findViewById(R.id.move_menu_view), 0);
        wait_until(() -> shadowOf(menu).peekNextStartedActivity() != null);
        pick_option(menu, 1, 2);
        wait_until(() -> "8".equals(server.received.get("get50_set_moveoptions.php").get("p")));
        // the third random location comes from the game of 13 plies
        tap_row(menu.findViewById(R.id.move_menu_view), 1);
        MoveBoardActivity board = open(menu, MoveBoardActivity.class);
        for (int request = 0; request < 3; request++) {
            // state is 1 both before and after a fetch, so the old fenid is what tells the wait
            // that a new position has arrived.
            int before = board.fenid;
            click(board, R.id.get_move_board);
            wait_until(() -> board.state == 1 && board.fenid != before);
            // Removing everything but letters counts the pieces in the placement field; every
            // fetched location must have the 8 that were saved.
            assertEquals(8, server.fens.get(board.fenid).split(" ")[0].replaceAll("[^A-Za-z]", "").length());
        }
    }
}
