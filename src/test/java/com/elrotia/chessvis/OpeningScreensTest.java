/*
 * Drives the opening screens from the launcher's Openings menu: the explorer with its candidate
 * list, future-move chart and game filter; the repertoire builder and its comments; import by
 * email; the just-play board; and the practice screen. board opens the explorer from a menu row
 * and waits for its first candidates. settle waits out both the request and the animation after a
 * move. tap_candidate clicks a view in a given move's row. Several tests check server state by
 * posting to endpoints directly, and some seed a repertoire with italian_game_in_edit_slot first.
 */
package com.elrotia.chessvis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

/** The opening screens from the launcher's Openings menu. */
public class OpeningScreensTest extends ScreenTestSupport {
    private OpeningMenuActivity menu(int is_subscriber) {
        return from_launcher("Openings", OpeningMenuActivity.class, is_subscriber);
    }

    private static ListView rows(OpeningMenuActivity menu) {
        return menu.findViewById(R.id.opening_list_view);
    }

    private OpeningBoardActivity board(int is_subscriber, int row) {
        OpeningMenuActivity menu = menu(is_subscriber);
        tap_text_row(rows(menu), row);
        OpeningBoardActivity board = open(menu, OpeningBoardActivity.class);
        // sans stays null until the first candidates arrive, so reading it before this wait would
        // fail.
        wait_until(() -> board.sans != null && !board.retrieving_next_move);
        return board;
    }

    private static void settle(OpeningBoardActivity board) {
        // A move starts both an animation and a request for new candidates. Reading sans or the
        // board before both end would see the old state.
        wait_until(() -> !board.retrieving_next_move && board.board_view.get_animation_done_flag());
    }

    /** Taps a view in the candidate row for that move. */
    private static void tap_candidate(Activity screen, String san, int view) {
        ListView list = screen.findViewById(R.id.available_move_list);
        // The row index is the move's place in sans, so the move must be listed; indexOf gives -1
        // otherwise.
        String[] sans = screen instanceof OpeningBoardActivity ? ((OpeningBoardActivity) screen).sans : ((OpeningJustPlayActivity) screen).sans;
        // getView builds a fresh row with no recycled view. Idling the main looper then runs the
        // work the click posted.
        list.getAdapter().getView(Arrays.asList(sans).indexOf(san), null, list).findViewById(view).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void menu_rows_open_their_screens_and_subscriber_rows_ask_to_subscribe() {
        OpeningMenuActivity menu = menu(0);
        tap_text_row(rows(menu), 1);
        started(menu, OpeningJustPlayActivity.class);
        tap_text_row(rows(menu), 2);
        assertEquals("chessvis_opening", started(menu, HelpActivity.class).getStringExtra("page"));
        // On the free menu, rows 4 to 9 each answer with the subscribe dialog. Each one is checked
        // against the dialog before it, so repeats are told apart.
        for (int row = 4; row <= 9; row++) {
            AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
            tap_text_row(rows(menu), row);
            assertTrue(alert_after(before).startsWith(menu.getString(R.string.opening_not_subscriber_message)));
            close_alert();
        }
        OpeningMenuActivity subscriber = menu(1);
        Class<?>[] screens = {OpeningBoardActivity.class, OpeningRepTreeActivity.class, OpeningPractice2Activity.class,
                RepertoireManagerActivity.class, OpeningImportActivity.class, RepertoireLibraryActivity.class};
        // For a subscriber, row r opens screens[r - 4]; for example, row 6 opens the practice
        // screen.
        for (int row = 4; row <= 9; row++) {
            tap_text_row(rows(subscriber), row);
            started(subscriber, screens[row - 4]);
        }
    }

    @Test
    public void explorer_lists_candidates_and_plays_moves_by_drag_and_row() {
        OpeningBoardActivity board = board(0, 0);
        // From the start, the top candidate is e4, with total 6 and white_percents 83.
        assertEquals("e4", board.sans[0]);
        assertEquals("6", board.totals[0]);
        assertEquals(83, board.white_percents[0]);
        // A move can be played by dragging or by clicking a candidate's win-loss bar; each adds to
        // the move text.
        drag(board, board.board_view, sq("e2"), sq("e4"));
        settle(board);
        assertEquals("1. e4", text(board, R.id.opening_previous_moves));
        assertTrue(Arrays.asList(board.sans).contains("c6"));
        tap_candidate(board, "e5", R.id.winloss_bar);
        settle(board);
        assertEquals("1. e4 e5", text(board, R.id.opening_previous_moves));
        // Backup pops one fenid and empties e5. Rewind empties the stack and puts the pawn back on
        // e2.
        click(board, R.id.backup_button);
        settle(board);
        assertEquals(1, board.fenid_stack_count);
        assertEquals(' ', board.board_rec.board[sq("e5")]);
        click(board, R.id.rewind_button);
        settle(board);
        assertEquals(0, board.fenid_stack_count);
        assertEquals('P', board.board_rec.board[sq("e2")]);
    }

    @Test
    public void long_press_shows_the_future_chart_and_close_restores_the_position() {
        OpeningBoardActivity board = board(0, 0);
        ListView list = board.findViewById(R.id.available_move_list);
        // A long press on e4's bar opens the future-move chart for plies 1 to 10 and plays e4. The
        // fifth slash-separated FEN field is rank 4, which starts with four empty squares before
        // the pawn.
        list.getAdapter().getView(0, null, list).findViewById(R.id.winloss_bar).performLongClick();
        wait_until(() -> board.barchart_is_showing && board.first_ply == 1 && board.last_ply == 10);
        assertEquals("4", board.board_rec.board_to_fen().split("/")[4].substring(0, 1));
        FutureMoveBarchartView chart = board.future_move_barchart_view;
        // The bitmap is at least 1 by 1 because Bitmap.createBitmap rejects zero sizes, which an
        // unlaid-out view would give.
        chart.draw(new Canvas(Bitmap.createBitmap(Math.max(1, chart.getWidth()), Math.max(1, chart.getHeight()), Bitmap.Config.ARGB_8888)));
        // the slider starts at ply 30 only when the games reach it
        assertEquals(chart.last_ply, chart.draw_ply);
        // Tapping d4 while the chart is open is expected to request future moves for fenid 3.
        tap_candidate(board, "d4", R.id.winloss_bar);
        wait_until(() -> "3".equals(server.received.get("get2_engine_score_future_moves.php").get("fenid")));
        int[] origin = new int[2];
        chart.getLocationOnScreen(origin);
        // The touch lands in the centre of the close box, shifted by the chart's screen origin.
        // Closing hides the chart and returns the board to the start position.
        touch(board, origin[0] + (chart.close_left + chart.close_right) / 2f, origin[1] + (chart.close_top + chart.close_bottom) / 2f);
        assertFalse(board.barchart_is_showing);
        assertEquals(Chess_START, board.board_rec.board_to_fen());
    }

    /**
     * The standard starting position, compared after the chart closes.
     */
    private static final String Chess_START = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";

    @Test
    public void game_filter_refuses_to_leave_no_collection_and_saves_a_change() {
        OpeningBoardActivity board = board(0, 0);
        click(board, R.id.filter_button);
        Intent started = shadowOf(board).getNextStartedActivity();
        OpeningFilterActivity filter = rotated_while_waiting(OpeningFilterActivity.class, started);
        ListView list = filter.findViewById(R.id.filter_list_view);
        wait_until(() -> list.getAdapter() != null && list.getAdapter().getCount() > 3);
        // Row 1 starts checked and row 2 unchecked; the two clicks swap them.
        CheckBox master = list.getAdapter().getView(1, null, list).findViewById(R.id.list_element_checkbox);
        CheckBox lichess = list.getAdapter().getView(2, null, list).findViewById(R.id.list_element_checkbox);
        master.performClick();
        assertFalse(master.isChecked());
        lichess.performClick();
        assertTrue(lichess.isChecked());
        click(filter, R.id.filter_list_done);
        wait_until(filter::isFinishing);
        // The saved flags begin with 0 and 1 for those rows. Back on the board, the candidates
        // reload, and e4 now has total 2.
        assertTrue(server.received.get("save2_rating_event_filter.php").get("flags").startsWith("0,1,"));
        return_result(board, started, filter);
        settle(board);
        assertEquals("e4", board.sans[0]);
        assertEquals("2", board.totals[0]);
        ListView candidates = board.findViewById(R.id.available_move_list);
        candidates.getAdapter().getView(0, null, candidates).findViewById(R.id.winloss_bar).performLongClick();
        wait_until(() -> board.barchart_is_showing && board.first_ply == 1);
        // The chart is reopened on the filtered games, and one of its engine_scores cells is
        // checked.
        assertEquals(2, board.engine_scores[1][59]);
    }

    @Test
    public void builder_adds_moves_to_the_repertoire_and_stores_comments() throws Exception {
        italian_game_in_edit_slot();
        OpeningBoardActivity board = board(1, 4);
        // With italian_game_in_edit_slot run first, row 4 opens the builder on that repertoire,
        // labelled Italian Game.
        assertTrue(text(board, R.id.opening_previous_moves).startsWith(board.getString(R.string.repertoire_label) + ":"));
        assertTrue(text(board, R.id.opening_previous_moves).endsWith("Italian Game"));
        drag(board, board.board_view, sq("e2"), sq("e4"));
        settle(board);
        tap_candidate(board, "e5", R.id.winloss_bar);
        settle(board);
        drag(board, board.board_view, sq("b1"), sq("c3"));
        // Dragging Nc3 after e4 e5 adds it to the repertoire, so set2_li_repertoire.php is sent
        // with is_on 1.
        wait_until(() -> server.received.containsKey("set2_li_repertoire.php"));
        assertEquals("1", server.received.get("set2_li_repertoire.php").get("is_on"));
        settle(board);
        click(board, R.id.backup_button);
        settle(board);
        CheckBox nc3 = board.findViewById(R.id.available_move_list) == null ? null
                : ((ListView) board.findViewById(R.id.available_move_list)).getAdapter()
                .getView(Arrays.asList(board.sans).indexOf("Nc3"), null, board.findViewById(R.id.available_move_list)).findViewById(R.id.winloss_checkbox);
        // Back at the position after e5, the Nc3 checkbox is ticked. Clicking it sends is_on 0.
        assertTrue(nc3.isChecked());
        nc3.performClick();
        wait_until(() -> "0".equals(server.received.get("set2_li_repertoire.php").get("is_on")));
        // The next-move endpoint returns tab-separated san and rep fields in the same order, so a
        // move's rep flag sits at its index in san. fenid_stack[1] is the position after e5.
        JsonObject after_e5 = JsonParser.parseString(post("get7_next_ply_moves.php", "getrep=1&p=2&fenid=" + board.fenid_stack[1] + "&cookie=")).getAsJsonObject();
        java.util.List<String> sans = Arrays.asList(after_e5.get("san").getAsString().split("\t"));
        String[] reps = after_e5.get("rep").getAsString().split("\t");
        assertEquals("0", reps[sans.indexOf("Nc3")]);
        assertEquals("1", reps[sans.indexOf("Nf3")]);

        // The first flip shows the comment editor. The second flips back and saves the typed text,
        // which then appears in the repertoire tree.
        click(board, R.id.flip_comment_button);
        assertTrue(board.comment_is_showing);
        ((EditText) board.findViewById(R.id.edit_comment)).setText("The open game.");
        click(board, R.id.flip_comment_button);
        wait_until(() -> server.received.containsKey("set2_comment.php"));
        assertTrue(post("get2_repertoire_tree.php", "slot_id=edit&fenid_path=&cookie=").contains("The open game."));
    }

    @Test
    public void import_sets_a_name_and_opens_a_download_in_the_manager() throws Exception {
        OpeningMenuActivity menu = menu(1);
        tap_text_row(rows(menu), 8);
        OpeningImportActivity in = open(menu, OpeningImportActivity.class);
        wait_until(() -> server.received.containsKey("get2_import_info.php"));
        EditText name = in.findViewById(R.id.email_name);
        name.setText("my name");
        // A name with a space is refused as invalid, magnus is reported as taken, and ann is
        // accepted with a one-sentence message about the download email.
        click(in, R.id.set_user_button);
        assertEquals(in.getString(R.string.opening_import_email_invalid), alert());
        close_alert();
        name.setText("magnus");
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        click(in, R.id.set_user_button);
        assertTrue(alert_after(before).startsWith(in.getString(R.string.opening_import_name_taken)));
        close_alert();
        name.setText("ann");
        before = ShadowAlertDialog.getLatestAlertDialog();
        click(in, R.id.set_user_button);
        String accepted = alert_after(before);
        assertEquals(in.getString(R.string.opening_import_download_email), accepted);
        assertTrue("a whole sentence", accepted.endsWith("."));
        close_alert();

        // Delivers a two-game PGN for ann under the subject Club games, as an incoming email
        // would.
        post("receive_import.php", "name=ann&from=ann%40example.org&subject=Club+games&pgn=" + java.net.URLEncoder.encode(
                "[Event \"club\"]\n1. e4 e5 2. Nf3 Nc6 1-0\n\n[Event \"club\"]\n1. d4 d5 2. c4 0-1\n", "UTF-8"));
        // Refresh lists one download. Tapping it opens the manager with download 1, where the
        // import appears as the fourth repertoire.
        click(in, R.id.refresh_button);
        ListView list = in.findViewById(R.id.download_list_view);
        wait_until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        assertEquals("Club games", row_view_text(list, 0, R.id.download_subject_text).replace("Subject:", "").trim());
        tap_row(list, 0);
        Intent manager_intent = started(in, RepertoireManagerActivity.class);
        assertEquals("1", manager_intent.getStringExtra("download"));
        RepertoireManagerActivity manager = launch(RepertoireManagerActivity.class, manager_intent);
        ListView repertoires = manager.findViewById(R.id.manager_list_view);
        wait_until(() -> repertoires.getAdapter() != null && repertoires.getAdapter().getCount() == 4);
        assertEquals("Club games", text_row(repertoires, 3));
    }

    @Test
    public void just_play_answers_candidate_moves_with_replies_from_the_games() {
        OpeningMenuActivity menu = menu(0);
        tap_text_row(rows(menu), 1);
        OpeningJustPlayActivity play = open(menu, OpeningJustPlayActivity.class);
        // Just play starts with three candidate moves. After f2-f3, the screen replies e5 and
        // offers g4 first.
        wait_until(() -> play.sans != null && play.player_move_count == 3);
        drag(play, play.board_view, sq("f2"), sq("f3"));
        wait_until(() -> play.board_rec.get_move_count() == 2 && play.board_view.get_animation_done_flag() && play.player_move_count > 0);
        assertEquals('p', play.board_rec.board[sq("e5")]);
        assertEquals("g4", play.sans[0]);
        // The show button is clicked and waited out before g2-g4 is dragged. After g2-g4 there are
        // no more replies, and the move text ends with the no-more-moves string.
        click(play, R.id.show_button);
        wait_until(() -> play.board_view.get_animation_done_flag());
        drag(play, play.board_view, sq("g2"), sq("g4"));
        wait_until(() -> play.board_rec.get_move_count() == 4 && play.board_view.get_animation_done_flag());
        wait_until(() -> text(play, R.id.opening_previous_moves).endsWith(play.getString(R.string.opening_just_play_no_more_moves)));
        click(play, R.id.backup_button);
        wait_until(() -> play.board_rec.get_move_count() == 2 && play.board_view.get_animation_done_flag());
        click(play, R.id.rewind_button);
        wait_until(() -> play.board_rec.get_move_count() == 0);
        // After rewind, flip makes the user Black, so the screen plays White's e4 and one move is
        // on the board.
        click(play, R.id.flip_button);
        wait_until(() -> play.board_rec.get_move_count() == 1 && play.board_view.get_animation_done_flag());
        assertEquals('P', play.board_rec.board[sq("e4")]);
    }

    @Test
    public void practice_plays_the_lines_refuses_wrong_moves_and_tells_the_end() throws Exception {
        String id = italian_game_in_edit_slot();
        // The repertoire is marked for practice before the screen opens; its first expected move
        // is e4.
        post("set2_practice_checkbox.php", "repid=" + id + "&is_on=1&cookie=");
        OpeningMenuActivity menu = menu(1);
        tap_text_row(rows(menu), 6);
        OpeningPractice2Activity practice = open(menu, OpeningPractice2Activity.class);
        wait_until(() -> practice.player_sans != null && practice.board_view.get_animation_done_flag());
        assertEquals("e4", practice.player_sans[0]);
        // d2-d4 is not the expected move, so it is refused and the board stays empty.
        drag(practice, practice.board_view, sq("d2"), sq("d4"));
        assertEquals(0, practice.board_rec.get_move_count());
        click(practice, R.id.show_button);
        wait_until(() -> practice.board_view.get_animation_done_flag());
        // Each move waits until player_sans is a new array, compared by reference, or the line has
        // ended.
        for (String[] move : new String[][]{{"e2", "e4"}, {"g1", "f3"}, {"f1", "c4"}, {"c2", "c3"}, {"d2", "d4"}}) {
            String[] candidates = practice.player_sans;
            drag(practice, practice.board_view, sq(move[0]), sq(move[1]));
            wait_until(() -> (practice.player_sans != candidates || practice.end_of_line_reached) && practice.board_view.get_animation_done_flag());
        }
        wait_until(() -> practice.end_of_line_reached);
        assertTrue(text(practice, R.id.practice_status).contains(practice.getString(R.string.opening_practice_end_of_line)));
        // Again restarts with an empty stack. Next sends do_next 1, and reveal asks
        // get2_practice_reveal.php and then plays at least one move.
        click(practice, R.id.again_button);
        wait_until(() -> !practice.end_of_line_reached && practice.fenid_stack_count == 0);
        click(practice, R.id.next_button);
        wait_until(() -> "1".equals(server.received.get("get50_practice_move.php").get("do_next")));
        click(practice, R.id.reveal_button);
        wait_until(() -> server.received.containsKey("get2_practice_reveal.php"));
        wait_until(() -> practice.board_view.get_animation_done_flag() && practice.board_rec.get_move_count() > 0);
    }
}
