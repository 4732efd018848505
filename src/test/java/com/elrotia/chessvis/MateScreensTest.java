/*
 * Drives the mate-puzzle screens from the launcher's Puzzles menu against the test server. Each
 * test checks what a screen shows and which parameters reach the server endpoints. Most tests tap
 * a menu row, open the screen that row starts, load a puzzle with get_mate, then play by drag or
 * tap. The helpers start_board, play and wait_for_attempt hold the waits that keep those steps in
 * order. Moves, hints, reveals and clocks are judged by the status text, and saved attempts by the
 * recorded request fields. The report tests post attempts straight to the server first, so
 * history, chart, graph and export have rows to show.
 */
package com.elrotia.chessvis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/** Mate puzzles and their reports, from the launcher's Puzzles menu. */
public class MateScreensTest extends ScreenTestSupport {
    /** The first puzzle: Morphy's Opera game before 16. Qb8+. */
    private static final String OPERA = "4kb1r/p2n1ppp/4q3/4p1B1/4P3/1Q6/PPP2PPP/2KR4 w k - 0 16";

    /**
     * Opens the Puzzles menu with the given subscriber flag. With 0, the timed and offline rows
     * answer with a subscribe dialog instead of a screen; with 1, they open.
     */
    private MateMenuActivity menu(int is_subscriber) {
        return from_launcher("Puzzles", MateMenuActivity.class, is_subscriber);
    }

    private static ListView rows(MateMenuActivity menu) {
        return menu.findViewById(R.id.mate_menu_view);
    }

    /** Starts the puzzle board of a menu row and loads its first puzzle. */
    private static MateBoardActivity start_board(MateMenuActivity menu, int row) {
        // The row tap only starts the board, and open builds it. get_mate must be clicked before
        // tree exists. Waiting for okay_to_touch keeps the first drag from arriving before the
        // board takes input.
        tap_text_row(rows(menu), row);
        MateBoardActivity board = open(menu, MateBoardActivity.class);
        click(board, R.id.get_mate);
        wait_until(() -> board.tree != null && board.okay_to_touch);
        return board;
    }

    /** Plays a move by dragging and waits for the opponent's reply, if any, to end. */
    private static void play(MateBoardActivity board, String from, String to) {
        // The animation flag also covers the opponent's reply, so callers can read move counts and
        // status right after this returns.
        drag(board, board.board_view, sq(from), sq(to));
        wait_until(() -> board.board_view.get_animation_done_flag());
    }

    private void wait_for_attempt(String why) {
        // Both the key and the why value are checked because one test saves several attempts in a
        // row (r, then g). After the first save the key alone is already present.
        wait_until(() -> server.received.containsKey("save51_lichess_attempt.php")
                && why.equals(server.received.get("save51_lichess_attempt.php").get("why")));
    }

    @Test
    public void options_load_and_a_changed_pick_is_saved() {
        MateMenuActivity menu = menu(0);
        tap_text_row(rows(menu), 0);
        // The options screen must have been started before pick_option can choose in it.
        wait_until(() -> shadowOf(menu).peekNextStartedActivity() != null);
        // Choice 2 of option 2 is expected to reach the options endpoint as lichess_regular=mate2.
        pick_option(menu, 2, 2);
        wait_until(() -> server.received.containsKey("set51_puzzle_options.php"));
        assertEquals("mate2", server.received.get("set51_puzzle_options.php").get("lichess_regular"));
    }

    @Test
    public void solve_it_judges_moves_hints_and_saves_the_solve() {
        MateBoardActivity board = start_board(menu(0), 1);
        // Row 1 loads the first puzzle from White's side, so the board is unflipped and holds
        // OPERA.
        assertEquals(OPERA, board.board_rec.board_to_fen());
        assertFalse(board.board_view.flip_orientation);
        assertEquals("Mate in 2 (1600)", text(board, R.id.mate_title));
        // d1-e1 is not the solving move. The status shows emoji 3, and the hint button is disabled
        // after it.
        play(board, "d1", "e1");
        assertEquals(mylib.get_emoji(3), text(board, R.id.mate_status));
        assertFalse(board.findViewById(R.id.hint_button).isEnabled());
        // After the wrong move, Qb8+ gets no reply, so one move stays on the board for backup to
        // take back.
        play(board, "b3", "b8");
        assertEquals(1, board.board_rec.get_move_count());
        click(board, R.id.backup_button);
        wait_until(() -> board.board_rec.get_move_count() == 0 && board.board_view.get_animation_done_flag());
        // Once backed up to the start, the hint names the first solving move.
        click(board, R.id.hint_button);
        assertEquals("Hint: Qb8+", text(board, R.id.mate_status));
        wait_until(() -> board.board_view.get_animation_done_flag());
        play(board, "b3", "b8");
        // The right move draws the recapture, making two moves. Lowercase n on b8 is a Black
        // knight, and emoji 2 marks a right but unfinished line.
        wait_until(() -> board.board_rec.get_move_count() == 2);
        assertEquals(mylib.get_emoji(2), text(board, R.id.mate_status));
        assertEquals('n', board.board_rec.board[sq("b8")]);
        // Rd8 mates: the status starts with emoji 1 and the attempt is saved with why c. Because a
        // wrong move and a hint came first, that save carries clean 0.
        play(board, "d1", "d8");
        assertTrue(text(board, R.id.mate_status).startsWith(mylib.get_emoji(1)));
        wait_for_attempt("c");
        assertEquals("0", server.received.get("save51_lichess_attempt.php").get("clean"));
    }

    @Test
    public void rewind_reveal_and_give_up() {
        MateBoardActivity board = start_board(menu(0), 1);
        play(board, "b3", "b8");
        wait_until(() -> board.board_rec.get_move_count() == 2);
        // After one move and its reply, a single rewind restores the starting FEN.
        click(board, R.id.rewind_button);
        assertEquals(OPERA, board.board_rec.board_to_fen());
        // Reveal saves why r and then plays the whole solution, which leaves three moves on the
        // board.
        click(board, R.id.reveal_button);
        wait_for_attempt("r");
        assertEquals(board.getString(R.string.mate_solution_revealed), text(board, R.id.mate_status));
        wait_until(() -> board.board_view.get_animation_done_flag() && board.board_rec.get_move_count() == 3);
        // get_mate on the revealed puzzle loads puzzle 202. Clicking it again on that unsolved
        // puzzle saves why g and sets the button text to mate_get_next.
        click(board, R.id.get_mate);
        wait_until(() -> board.fenid == 202);
        click(board, R.id.get_mate);
        wait_for_attempt("g");
        assertEquals(board.getString(R.string.mate_get_next), ((android.widget.Button) board.findViewById(R.id.get_mate)).getText().toString());
    }

    @Test
    public void explore_lets_the_user_play_both_sides_with_the_servers_answers() {
        MateBoardActivity board = start_board(menu(0), 1);
        // Explore saves why e and switches the status to a line starting with Material.
        click(board, R.id.explore_button);
        wait_for_attempt("e");
        wait_until(() -> text(board, R.id.mate_status).startsWith("Material"));
        play(board, "d1", "e1");
        // The user's move reaches the engine endpoint as uci d1e1. Waiting for
        // getting_computer_move to clear ensures the answer is already stored in explore_hints at
        // explore_move_number.
        wait_until(() -> "d1e1".equals(server.received.get("run50_engine_tactic.php").get("uci")) && !board.getting_computer_move);
        String reply = board.explore_hints.get(board.explore_move_number);
        // The reply is four characters, from-square then to-square, so it can be split and played
        // back for Black. The engine request then carries moveblack 1.
        assertEquals(4, reply.length());
        wait_until(() -> board.board_view.get_animation_done_flag());
        play(board, reply.substring(0, 2), reply.substring(2, 4));
        wait_until(() -> reply.equals(server.received.get("run50_engine_tactic.php").get("uci")) && !board.getting_computer_move);
        assertEquals("1", server.received.get("run50_engine_tactic.php").get("moveblack"));
        assertTrue(text(board, R.id.mate_status).startsWith("Material"));
    }

    @Test
    public void visualize_then_solve_tells_good_wrong_and_invalid_moves_apart() {
        MateMenuActivity menu = menu(0);
        // Row 2 opens the visualize screen, which lists the moves leading to the puzzle in
        // mate_moves.
        tap_text_row(rows(menu), 2);
        MateBackupActivity backup = open(menu, MateBackupActivity.class);
        click(backup, R.id.get_mate);
        wait_until(() -> backup.tree != null);
        assertTrue(text(backup, R.id.mate_moves).contains("15. Bxd7+ Nxd7"));
        BoardView view = backup.board_view;
        // Moves here are two taps, from-square then to-square. h3 is empty in OPERA, so h3-h4 is
        // reported as invalid.
        tap(backup, view, sq("h3"));
        tap(backup, view, sq("h4"));
        assertTrue(text(backup, R.id.mate_status).startsWith(backup.getString(R.string.mate_move_invalid_string)));
        tap(backup, view, sq("d1"));
        tap(backup, view, sq("e1"));
        assertEquals(mylib.get_emoji(3), text(backup, R.id.mate_status));
        // The same judgements follow as on the board: emoji 3 for the wrong move, the hint after
        // backup, emoji 2 for Qb8+, and emoji 1 for the mate.
        click(backup, R.id.backup_button);
        click(backup, R.id.hint_button);
        assertEquals("Hint: Qb8+", text(backup, R.id.mate_status));
        tap(backup, view, sq("b3"));
        tap(backup, view, sq("b8"));
        assertEquals(mylib.get_emoji(2), text(backup, R.id.mate_status));
        tap(backup, view, sq("d1"));
        tap(backup, view, sq("d8"));
        assertTrue(text(backup, R.id.mate_status).startsWith(mylib.get_emoji(1)));
        wait_for_attempt("c");
        // The save from this screen sends half as 2.
        assertEquals("2", server.received.get("save51_lichess_attempt.php").get("half"));
        click(backup, R.id.get_mate);
        // Loading the next puzzle (202) and revealing it saves another attempt with why r.
        wait_until(() -> backup.fenid == 202);
        click(backup, R.id.reveal_button);
        wait_for_attempt("r");
    }

    @Test
    public void timed_solve_counts_down_adds_the_increment_and_times_out() {
        MateMenuActivity free = menu(0);
        // Row 7 is the timed solve. The free menu answers with the subscriber dialog and stays
        // open once the dialog is closed.
        tap_text_row(rows(free), 7);
        assertTrue(alert().startsWith(free.getString(R.string.puzzle_subscriber_timed_dialog)));
        close_alert();
        assertFalse(free.isFinishing());

        // A subscriber's timed board starts at 180 seconds. Idling the main looper for one
        // simulated second drops it to 179.
        MateBoardActivity board = start_board(menu(1), 7);
        assertTrue(text(board, R.id.mate_status).endsWith("Time:180"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(text(board, R.id.mate_status).endsWith("Time:179"));
        play(board, "b3", "b8");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // From 179, one more second and the accepted move bring the clock to 188, a net gain of
        // nine, which fits ten seconds added for the move.
        assertTrue(text(board, R.id.mate_status).endsWith("Time:188"));
        // Two hundred more seconds overrun the 188 left, so the status shows the out-of-time
        // string and the attempt is saved with why t.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(200));
        assertEquals(board.getString(R.string.mate_out_of_time_string), text(board, R.id.mate_status));
        wait_for_attempt("t");

        MateMenuActivity menu = menu(1);
        // Row 8 starts the visualize screen with do_lichess_quick set, which makes it timed.
        tap_text_row(rows(menu), 8);
        Intent visualize = started(menu, MateBackupActivity.class);
        assertTrue(visualize.getBooleanExtra("do_lichess_quick", false));
        // the timed visualize clock goes on after a rotation, and only on the new screen
        ActivityController<MateBackupActivity> controller = Robolectric.buildActivity(MateBackupActivity.class, visualize).setup();
        MateBackupActivity before = controller.get();
        click(before, R.id.get_mate);
        wait_until(() -> before.tree != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(text(before, R.id.mate_status).endsWith("Time:179"));
        controller.recreate();
        MateBackupActivity after = controller.get();
        // Two seconds after recreate, the old screen still reads 179, so its clock stopped. The
        // new screen reads 177, so it carried on from 179.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(text(before, R.id.mate_status).endsWith("Time:179"));
        assertTrue(text(after, R.id.mate_status).endsWith("Time:177"));
        click(after, R.id.reveal_button);
        wait_for_attempt("r");
        // The reveal saves quick as 180, the starting time, not the 177 left.
        assertEquals("180", server.received.get("save51_lichess_attempt.php").get("quick"));
    }

    @Test
    public void visualized_moves_go_forward_in_pairs_then_the_odd_last_one() {
        MateMenuActivity menu = menu(0);
        tap_text_row(rows(menu), 0);
        wait_until(() -> shadowOf(menu).peekNextStartedActivity() != null);
        // Choice 1 of option 11 sets backup to 3. getOrDefault avoids a NullPointerException while
        // the options endpoint has not been called yet.
        pick_option(menu, 11, 1);
        wait_until(() -> "3".equals(server.received.getOrDefault("set51_puzzle_options.php", java.util.Map.of()).get("backup")));
        tap_text_row(rows(menu), 2);
        MateBackupActivity backup = open(menu, MateBackupActivity.class);
        click(backup, R.id.get_mate);
        wait_until(() -> backup.tree != null);
        // The lead-in now shows three half-moves: 14... Qe6, 15. Bxd7+ and Nxd7.
        assertTrue(text(backup, R.id.mate_moves).contains("14... Qe6 15. Bxd7+ Nxd7"));
        // A second get_mate on the unsolved puzzle saves why g. Rewind and one forward then play
        // the first pair of the three.
        click(backup, R.id.get_mate);
        wait_for_attempt("g");
        click(backup, R.id.rewind_button);
        click(backup, R.id.forward_button);
        wait_until(() -> backup.board_view.get_animation_done_flag());
        // Kept to compare with the first forward after coming back from exploring.
        String after_pair = backup.board_for_display.board_to_fen();

        click(backup, R.id.explore_button);
        Intent explore = started(backup, MateBoardActivity.class);
        // The explore board is launched from the intent the visualize screen started; its fen
        // extra holds the puzzle position.
        MateBoardActivity board = launch(MateBoardActivity.class, explore);
        // Two forwards play the pair and then the odd last move, which reaches the fen extra. Only
        // the piece-placement field is compared.
        for (int step = 0; step < 2; step++) {
            click(board, R.id.forward_button);
            wait_until(() -> board.board_view.get_animation_done_flag());
        }
        // Reaching the puzzle position is expected to query the engine endpoint with uci calc.
        wait_until(() -> "calc".equals(server.received.get("run50_engine_tactic.php").get("uci")));
        assertEquals(explore.getStringExtra("fen").split(" ")[0], board.board_rec.board_to_fen().split(" ")[0]);
        // a rotation while the first pair slides
        ActivityController<MateBoardActivity> again = Robolectric.buildActivity(MateBoardActivity.class, explore).setup();
        click(again.get(), R.id.forward_button);
        again.recreate();

        // back from exploring, forward starts again from the first pair, then shows the last move
        return_result(backup, explore, board);
        click(backup, R.id.forward_button);
        wait_until(() -> backup.board_view.get_animation_done_flag());
        assertEquals(after_pair, backup.board_for_display.board_to_fen());
        click(backup, R.id.forward_button);
        wait_until(() -> backup.board_view.get_animation_done_flag());
        assertEquals(explore.getStringExtra("fen").split(" ")[0], backup.board_for_display.board_to_fen().split(" ")[0]);
    }

    @Test
    public void offline_puzzles_sync_then_play_and_record_attempts() {
        MateMenuActivity free = menu(0);
        // Row 9 is offline puzzles; the free menu answers with the subscriber dialog.
        tap_text_row(rows(free), 9);
        assertTrue(alert().startsWith(free.getString(R.string.puzzle_subscriber_offline_dialog)));

        MateMenuActivity menu = menu(1);
        // Resetting the dialog shadow makes alert read the dialog from this tap, not the free
        // menu's.
        ShadowAlertDialog.reset();
        tap_text_row(rows(menu), 9);
        // With nothing synced yet, row 9 asks for a sync.
        assertEquals(menu.getString(R.string.puzzle_offline_sync_dialog), alert());
        close_alert();
        tap_text_row(rows(menu), 10);
        // Row 10 syncs, and its label then shows the synced count, 1500.
        wait_until(() -> text_row(rows(menu), 10).startsWith(menu.getString(R.string.puzzle_menu_sync_with_counts) + " (1500)"));
        tap_text_row(rows(menu), 9);
        MateBoardActivity board = open(menu, MateBoardActivity.class);
        click(board, R.id.get_mate);
        wait_until(() -> board.tree != null);
        // Offline, the first puzzle is 201. Solving it writes a row to the attempt table of the
        // device's puzzle.db, which is read back with a raw query.
        assertEquals(201, board.fenid);
        play(board, "b3", "b8");
        wait_until(() -> board.board_rec.get_move_count() == 2);
        play(board, "d1", "d8");
        SQLiteDatabase db = board.openOrCreateDatabase("puzzle.db", 0, null);
        Cursor attempts = db.rawQuery("select puzzleid,outcome from attempt", null);
        assertTrue(attempts.moveToNext());
        assertEquals(201, attempts.getInt(0));
        attempts.close();
        db.close();
    }

    /** Two attempts of the device's user, one solved and one given up. */
    private void two_attempts() throws Exception {
        // Posted straight to the endpoint with an empty cookie, so screens of this device's user
        // read them. Puzzle 201 ends solved and 204 given up.
        post("save51_lichess_attempt.php", "puzzleid=201&half=0&quick=0&why=c&clean=1&cookie=");
        post("save51_lichess_attempt.php", "puzzleid=204&half=0&quick=0&why=g&clean=0&cookie=");
    }

    @Test
    public void history_lists_the_attempts_filters_and_replays() throws Exception {
        two_attempts();
        MateMenuActivity menu = menu(1);
        tap_text_row(rows(menu), 11);
        MateHistoryActivity history = open(menu, MateHistoryActivity.class);
        ListView list = history.findViewById(R.id.puzzle_history_list_view);
        // Both attempts are listed, the later post first. Row 0 is puzzle 204, a mate in 1 with
        // emoji 3; row 1 is puzzle 201, a mate in 2 with emoji 1.
        wait_until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        assertTrue(row_view_text(list, 0, R.id.puzzle_history_text1).contains("Mate in 1  " + mylib.get_emoji(3)));
        assertTrue(row_view_text(list, 1, R.id.puzzle_history_text1).contains("Mate in 2  " + mylib.get_emoji(1)));
        // plain solve-it attempts have no special mark
        assertTrue(row_view_text(list, 1, R.id.puzzle_history_text2).endsWith("=1600  "));
        // Choosing the first when option reloads the list with what=when and value 1, and both
        // rows stay.
        click(history, R.id.when_button);
        choose_in_dialog(0);
        wait_until(() -> "when".equals(server.received.get("get51_lichess_history.php").get("what")));
        assertEquals("1", server.received.get("get51_lichess_history.php").get("value"));
        wait_until(() -> list.getAdapter().getCount() == 2);
        // Tapping row 1 starts the board on puzzle 201 again and passes along the subscriber flag.
        tap_row(list, 1);
        Intent replay = started(history, MateBoardActivity.class);
        assertEquals("201", replay.getStringExtra("do_over_puzzleid"));
        assertEquals(1, replay.getIntExtra("is_subscriber", 0));

        // exploring the replayed mate in 1, a Black pawn promotes to a queen
        tap_row(list, 0);
        MateBoardActivity board = launch(MateBoardActivity.class, started(history, MateBoardActivity.class));
        wait_until(() -> board.tree != null && board.okay_to_touch);
        click(board, R.id.explore_button);
        wait_until(() -> text(board, R.id.mate_status).startsWith("Material"));
        play(board, "a2", "a1");
        wait_until(() -> "a2a1q".equals(server.received.get("run50_engine_tactic.php").get("uci")));
    }

    @Test
    public void success_chart_bars_lead_to_the_graph_and_the_list() throws Exception {
        two_attempts();
        MateMenuActivity menu = menu(1);
        // Menu row 3 opens the reports menu, whose row 0 is the success chart.
        tap_text_row(rows(menu), 3);
        ReportMenuActivity reports = open(menu, ReportMenuActivity.class);
        tap_text_row(reports.findViewById(R.id.report_list_view), 0);
        SuccessChartActivity chart = open(reports, SuccessChartActivity.class);
        ListView bars = chart.findViewById(R.id.success_list_view);
        // These attempts give three bars. The graph button stays disabled until a bar is chosen.
        wait_until(() -> bars.getAdapter() != null && bars.getAdapter().getCount() == 3);
        assertFalse(chart.findViewById(R.id.graph_button).isEnabled());
        // getView builds a fresh row for bar 1. Clicking its bar chooses category mate2, which the
        // graph and list buttons then pass on.
        bars.getAdapter().getView(1, null, bars).findViewById(R.id.success_bar).performClick();
        assertTrue(chart.findViewById(R.id.graph_button).isEnabled());
        click(chart, R.id.graph_button);
        assertEquals("mate2", started(chart, LineGraphActivity.class).getStringExtra("map"));
        click(chart, R.id.list_button);
        Intent list = started(chart, MateHistoryActivity.class);
        assertEquals("category", list.getStringExtra("map_from"));
        MateHistoryActivity history = launch(MateHistoryActivity.class, list);
        ListView rows = history.findViewById(R.id.puzzle_history_list_view);
        // Listed from the chart, the history shows only that category's single attempt.
        wait_until(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1);

        // The old adapter is kept so the wait can tell a reloaded chart, which has a new adapter,
        // from the one already shown.
        android.widget.ListAdapter first_chart = bars.getAdapter();
        click(chart, R.id.options_button);
        wait_until(() -> shadowOf(chart).peekNextStartedActivity() != null);
        // Choice 1 of option 3 saves sort=percent and reloads the chart.
        pick_option(chart, 3, 1);
        wait_until(() -> "percent".equals(server.received.getOrDefault("set51_success_options.php", java.util.Map.of()).get("sort")));
        wait_until(() -> bars.getAdapter() != first_chart && bars.getAdapter().getCount() == 3);
        // the reloaded chart has no bar chosen yet
        assertFalse(chart.findViewById(R.id.graph_button).isEnabled());
    }

    @Test
    public void line_graph_draws_the_rating_and_its_filters_reload_it() throws Exception {
        two_attempts();
        MateMenuActivity menu = menu(1);
        tap_text_row(rows(menu), 3);
        ReportMenuActivity reports = open(menu, ReportMenuActivity.class);
        // Reports row 2 is the rating line graph. With these attempts it has two points: the first
        // above 1500 and the second lower.
        tap_text_row(reports.findViewById(R.id.report_list_view), 2);
        LineGraphActivity graph = open(reports, LineGraphActivity.class);
        LineGraphView view = graph.findViewById(R.id.activity_main_linechart);
        wait_until(() -> view.rating_count == 2);
        assertTrue(view.rating_values[0] > 1500 && view.rating_values[1] < view.rating_values[0]);
        click(graph, R.id.when_button);
        choose_in_dialog(1);
        // Choice 1 of the when dialog queries the rating endpoint again with value 7.
        wait_until(() -> "7".equals(server.received.get("get50_lichess_rating.php").get("value")));
    }

    @Test
    public void export_sends_the_request_and_shows_the_email_and_link() throws Exception {
        // logged_in returns a cookie for an account, and the attempt is saved under it so the
        // export has a row.
        String cookie = logged_in("ex@example.org");
        post("save51_lichess_attempt.php", "puzzleid=201&half=0&quick=0&why=c&clean=1&cookie=" + cookie);
        MateMenuActivity menu = menu(1);
        tap_text_row(rows(menu), 12);
        ExcelExportActivity export = open(menu, ExcelExportActivity.class);
        click(export, R.id.export_yes_button);
        String message = alert();
        // The message ends in a download link under the server's URL. Fetching that path returns
        // PGN with a FEN header of OPERA.
        assertTrue(message.startsWith("A download link was sent to ex@example.org. You can also open it here:" + server.url() + "downloads/"));
        assertTrue(post(message.substring(message.indexOf(server.url()) + server.url().length()), "").contains("[FEN \"" + OPERA));
        close_alert();
        // Closing the message finishes the export screen.
        assertTrue(export.isFinishing());
    }
}
