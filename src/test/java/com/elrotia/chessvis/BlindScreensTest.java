/*
 * Exercises the blindfold screens reached from the launcher: menu rows, play against the engine
 * with take-back and reveal, play options, history and review, blindfold puzzles, and export.
 * Moves are made by dragging on the board view. The engine's reply comes after a take-back window
 * and an animation, so tests advance the main looper's clock and poll screen fields such as
 * move_number, can_take_back and the animation-done flag. Requests reaching the server object are
 * checked afterwards through server.received, keyed by script name.
 */
package com.elrotia.chessvis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/** Blindfold play, review, history, puzzles and export, from the launcher's Blindfold menu. */
public class BlindScreensTest extends ScreenTestSupport {
    private BlindMenuActivity menu(int is_subscriber) {
        return from_launcher("Blindfold", BlindMenuActivity.class, is_subscriber);
    }

    private static ListView rows(BlindMenuActivity menu) {
        return menu.findViewById(R.id.blindfold_list_view);
    }

    /**
     * The status text is empty until the screen has loaded. Start is pressed only after that, and
     * the game is ready once the status asks for a move.
     */
    private BlindPlayActivity start_game() {
        BlindMenuActivity menu = menu(0);
        tap_text_row(rows(menu), 0);
        BlindPlayActivity play = open(menu, BlindPlayActivity.class);
        wait_until(() -> !text(play, R.id.play_status).isEmpty());
        click(play, R.id.start_game_button);
        wait_until(() -> text(play, R.id.play_status).equals(play.getString(R.string.universal_make_move_string)));
        return play;
    }

    /** Plays a move by dragging and lets the take-back window pass and the engine's answer show. */
    private static void move(BlindPlayActivity play, String from, String to) {
        // move_number is read before the drag, so the final wait requires it to grow. That means
        // the engine has actually answered, not just that the user's move was recorded.
        int answers = play.move_number;
        drag(play, play.board_view, sq(from), sq(to));
        // Waits until the take-back option has lapsed or a new move has already arrived. The
        // three-second idle then pushes the clock past any remaining delay.
        wait_until(() -> !play.can_take_back || play.new_move_loaded);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        wait_until(() -> play.move_number > answers && play.board_view.get_animation_done_flag());
    }

    @Test
    public void menu_rows_open_their_screens_and_subscriber_rows_ask_to_subscribe() {
        // Rows 1 to 3 start history, the blindfold export and the blindfold help page. Rows 5 to 7
        // each show the subscribe alert to a non-subscriber, and the menu stays open.
        BlindMenuActivity menu = menu(0);
        tap_text_row(rows(menu), 1);
        started(menu, BlindHistoryActivity.class);
        tap_text_row(rows(menu), 2);
        assertEquals("blindfold_games", started(menu, ExcelExportActivity.class).getStringExtra("download_type"));
        tap_text_row(rows(menu), 3);
        assertEquals("blindfold", started(menu, HelpActivity.class).getStringExtra("page"));
        for (int row = 5; row <= 7; row++) {
            AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
            tap_text_row(rows(menu), row);
            assertTrue(alert_after(before).startsWith(menu.getString(R.string.blindfold_not_subscriber_message)));
            close_alert();
        }
        assertFalse(menu.isFinishing());
        // For a subscriber, row 5 starts play with do_easy false. The default of true makes the
        // check fail if the extra is absent.
        BlindMenuActivity subscriber = menu(1);
        tap_text_row(rows(subscriber), 5);
        assertFalse(started(subscriber, BlindPlayActivity.class).getBooleanExtra("do_easy", true));
    }

    @Test
    public void play_accepts_legal_moves_refuses_others_and_shows_the_engine_answer() {
        BlindPlayActivity play = start_game();
        assertEquals(3, play.board_view.bitmap_piece_type);
        // The drag from g1 to g4 is not a legal knight move, so the move count stays 0.
        drag(play, play.board_view, sq("g1"), sq("g4"));
        assertEquals(0, play.board_rec.get_move_count());
        drag(play, play.board_view, sq("e2"), sq("e4"));
        // The user's move shows at once. The engine's reply comes only after the clock is
        // advanced, bringing the count to 2, and the engine request carries
        // String.valueOf(sq("e2")) as from_square.
        assertTrue(text(play, R.id.play_status).startsWith("1.  e4"));
        assertTrue(play.findViewById(R.id.options_button).isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        wait_until(() -> play.move_number == 2 && play.board_view.get_animation_done_flag());
        assertEquals(2, play.board_rec.get_move_count());
        assertTrue(text(play, R.id.play_status).contains("chessvis (1)"));
        assertEquals(String.valueOf(sq("e2")), server.received.get("get7_engine_move.php").get("from_square"));
    }

    @Test
    public void take_back_undoes_the_move_and_the_next_move_says_so() {
        BlindPlayActivity play = start_game();
        // Pressing the options button right after this move shows the taken-back status and undoes
        // d2-d4. The next engine request then sends takeback=1, and d2 holds the pawn again.
        drag(play, play.board_view, sq("d2"), sq("d4"));
        click(play, R.id.options_button);
        assertEquals(play.getString(R.string.blind_play_move_taken_back_string), text(play, R.id.play_status));
        wait_until(() -> play.board_view.get_animation_done_flag() && play.board_rec.get_move_count() == 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        move(play, "e2", "e4");
        assertEquals("1", server.received.get("get7_engine_move.php").get("takeback"));
        assertEquals('P', play.board_rec.board[sq("d2")]);
    }

    @Test
    public void reveal_popup_shows_the_engine_move_and_end_game_reveals_the_board() throws Exception {
        // These stored options include reveal=2. With them, the popup showing the engine's move,
        // prefixed by the reveal text and an arrow, appears after the second move.
        post("set51_blind_options.php", "blindfold=2&engine=plain&skill=1&color=white&takeback=2000&reveal=2&cookie=");
        BlindPlayActivity play = start_game();
        move(play, "e2", "e4");
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        move(play, "d2", "d4");
        assertTrue(alert_after(before).startsWith(play.getString(R.string.blindfold_reveal_popup) + " -> "));
        close_alert();
        // Pressing start mid-game asks for confirmation. Accepting ends the game, switches the
        // board to piece type 1, and enables review, which starts with id "0".
        click(play, R.id.start_game_button);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, play.board_view.bitmap_piece_type);
        assertTrue(play.findViewById(R.id.review_game_button).isEnabled());
        click(play, R.id.review_game_button);
        assertEquals("0", started(play, BlindReviewActivity.class).getStringExtra("id"));
    }

    @Test
    public void play_options_are_saved_and_shown() {
        BlindMenuActivity menu = menu(0);
        tap_text_row(rows(menu), 0);
        BlindPlayActivity play = open(menu, BlindPlayActivity.class);
        // The status lists the current options, so Disks appearing means they have loaded. Choice
        // 1 of option 7 then gives Black and sends color=black.
        wait_until(() -> text(play, R.id.play_status).contains("Disks"));
        click(play, R.id.options_button);
        wait_until(() -> shadowOf(play).peekNextStartedActivity() != null);
        pick_option(play, 7, 1);
        wait_until(() -> text(play, R.id.play_status).contains("Black"));
        assertEquals("black", server.received.get("set51_blind_options.php").get("color"));
    }

    @Test
    public void review_and_history_step_through_a_game() {
        // Two moves with two engine answers produce one stored game, whose summary starts with
        // chessvis(1) and whose review list has two rows.
        BlindPlayActivity play = start_game();
        move(play, "e2", "e4");
        move(play, "g1", "f3");
        BlindMenuActivity menu = menu(0);
        tap_text_row(rows(menu), 1);
        BlindHistoryActivity history = open(menu, BlindHistoryActivity.class);
        ListView games = history.findViewById(R.id.game_list_view);
        wait_until(() -> games.getAdapter() != null && games.getAdapter().getCount() == 1);
        assertTrue(row_view_text(games, 0, R.id.blind_game_text3).startsWith("chessvis(1)"));
        tap_row(games, 0);
        Intent review_intent = started(history, BlindReviewActivity.class);
        assertEquals("1", review_intent.getStringExtra("id"));
        BlindReviewActivity review = launch(BlindReviewActivity.class, review_intent);
        ListView moves = review.findViewById(R.id.move_list);
        wait_until(() -> moves.getAdapter() != null && moves.getAdapter().getCount() == 2);
        // The leading move number and spaces are stripped so only the white move's SAN is
        // compared.
        assertEquals("e4", row_view_text(moves, 0, R.id.list_element_white_move).replaceAll("^\\d+\\.\\s*", ""));
        // Tapping the second row's white move puts the knight on f3. Rewind, forward, last move
        // and back-up are then checked against the board and the fens entries.
        moves.getAdapter().getView(1, null, moves).findViewById(R.id.list_element_white_move).performClick();
        wait_until(() -> review.board_rec.board[sq("f3")] == 'N' && review.findViewById(R.id.game_board) instanceof BoardView
                && ((BoardView) review.findViewById(R.id.game_board)).get_animation_done_flag());
        click(review, R.id.rewind_button);
        assertEquals('N', review.board_rec.board[sq("g1")]);
        click(review, R.id.forward_button);
        wait_until(() -> review.board_rec.board[sq("e4")] == 'P' && ((BoardView) review.findViewById(R.id.game_board)).get_animation_done_flag());
        click(review, R.id.lastmove_button);
        assertEquals(review.fens[3], review.board_rec.board_to_fen());
        click(review, R.id.backup_button);
        assertEquals(review.fens[2], review.board_rec.board_to_fen());
    }

    @Test
    public void blindfold_puzzles_hide_the_pieces_after_go_and_judge_moves() {
        // Row 7 needs a subscriber. Before mate_moves is clicked the board shows piece type 1 and
        // the drag is ignored; after it, type 3 is used and the right move plus its reply give the
        // good-move status.
        BlindMenuActivity menu = menu(1);
        tap_text_row(rows(menu), 7);
        MateBoardActivity board = open(menu, MateBoardActivity.class);
        click(board, R.id.get_mate);
        wait_until(() -> board.tree != null);
        assertEquals(1, board.board_view.bitmap_piece_type);
        drag(board, board.board_view, sq("b3"), sq("b8"));
        assertEquals(0, board.board_rec.get_move_count());
        click(board, R.id.mate_moves);
        assertEquals(3, board.board_view.bitmap_piece_type);
        drag(board, board.board_view, sq("b3"), sq("b8"));
        wait_until(() -> board.board_rec.get_move_count() == 2 && board.board_view.get_animation_done_flag());
        assertEquals(mylib.get_emoji(2), text(board, R.id.mate_status));
    }

    @Test
    public void blindfold_puzzle_options_are_saved_and_choose_the_puzzles() {
        BlindMenuActivity menu = menu(1);
        // Row 6 opens the puzzle options. Choice 1 of option 3 saves category mate1, and the next
        // puzzle then needs exactly one move.
        tap_text_row(rows(menu), 6);
        wait_until(() -> shadowOf(menu).peekNextStartedActivity() != null);
        pick_option(menu, 3, 1);
        wait_until(() -> server.received.containsKey("set39_blind_puzzle_options.php"));
        assertEquals("mate1", server.received.get("set39_blind_puzzle_options.php").get("category"));
        tap_text_row(rows(menu), 7);
        MateBoardActivity board = open(menu, MateBoardActivity.class);
        click(board, R.id.get_mate);
        wait_until(() -> board.tree != null);
        assertEquals(1, board.moves_to_solve);
    }

    @Test
    public void export_of_blindfold_games_shows_the_link() {
        // One game with a move is played first, so the export has something to offer. Confirming
        // it shows the no-email message followed by a path under the server's downloads folder.
        BlindPlayActivity play = start_game();
        move(play, "e2", "e4");
        BlindMenuActivity menu = menu(0);
        tap_text_row(rows(menu), 2);
        ExcelExportActivity export = open(menu, ExcelExportActivity.class);
        click(export, R.id.export_yes_button);
        String message = alert();
        assertTrue(message.startsWith(export.getString(R.string.no_email_for_download) + " " + server.url() + "downloads/"));
    }
}
