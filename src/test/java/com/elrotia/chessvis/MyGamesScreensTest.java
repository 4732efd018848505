/*
 * Drives the own-games screens from the launcher's My games menu. It covers the menu's row routing
 * and the name check and download flow for both game sites. It also covers the explorer of the
 * user's downloaded games, its filter and the top-player list. download_screen and
 * name_and_download use the download screen as a user would, waiting on the status text after each
 * click. download_lichess_games posts the same requests directly, so explorer tests start with
 * games on the server. Results are checked through screen fields, status text and the parameters
 * recorded by the test server.
 */
package com.elrotia.chessvis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The own-games screens from the launcher's My games menu. */
public class MyGamesScreensTest extends ScreenTestSupport {
    private MyGameMenuActivity menu(int is_subscriber) {
        return from_launcher("My games", MyGameMenuActivity.class, is_subscriber);
    }

    private static ListView rows(MyGameMenuActivity menu) {
        return menu.findViewById(R.id.mygame_list_view);
    }

    private MyGamesDownloadActivity download_screen() {
        MyGameMenuActivity menu = menu(1);
        tap_text_row(rows(menu), 3);
        MyGamesDownloadActivity download = open(menu, MyGamesDownloadActivity.class);
        // with no saved name, the reply leaves the download buttons disabled until a name is typed
        wait_until(() -> !download.findViewById(R.id.download_lichess).isEnabled());
        return download;
    }

    /** Checks a name with the site, then downloads and checks the download, as the user would. */
    private void name_and_download(MyGamesDownloadActivity download, int field, int button, int status, String site) {
        ((EditText) download.findViewById(field)).setText("nobody");
        click(download, button);
        // An unknown name gives the site's unknown-user message and leaves the button enabled. For
        // the second site, the message also quotes the name.
        wait_until(() -> text(download, status).startsWith(download.getString(site.equals("lichess") ? R.string.lichess_unknown_user : R.string.chesscom_unknown_user)));
        if (site.equals("chesscom"))
            assertTrue(text(download, status).endsWith("User \"nobody\" not found."));
        assertTrue(download.findViewById(button).isEnabled());
        ((EditText) download.findViewById(field)).setText("annplays");
        // A known name is saved as newname through the metadata endpoint. The next click shows the
        // busy-downloading status, and the one after shows download_through.
        click(download, button);
        wait_until(() -> text(download, status).endsWith(download.getString(R.string.username_set)));
        assertEquals("annplays", server.received.get("set7_user_game_metadata.php").get("newname"));
        click(download, button);
        wait_until(() -> text(download, status).startsWith("*** " + download.getString(R.string.busy_downloading)));
        click(download, button);
        wait_until(() -> text(download, status).contains(download.getString(R.string.download_through)));
    }

    /** The device user's lichess games downloaded, as the download screen would leave them. */
    private void download_lichess_games() throws Exception {
        // Sends a name, then START DOWNLOAD as newname, then two metadata reads, in that order.
        // The explorer test shows nothing can be listed until these have been sent.
        post("set7_user_game_metadata.php", "source=lichess&newname=annplays&cookie=");
        post("set7_user_game_metadata.php", "source=lichess&newname=START+DOWNLOAD&cookie=");
        post("get7_user_game_metadata.php", "cookie=");
        post("get7_user_game_metadata.php", "cookie=");
    }

    @Test
    public void menu_rows_open_their_screens_and_subscriber_rows_ask_to_subscribe() {
        MyGameMenuActivity menu = menu(0);
        tap_text_row(rows(menu), 0);
        started(menu, MyGamesTopPlayerActivity.class);
        tap_text_row(rows(menu), 1);
        assertEquals("mygame", started(menu, HelpActivity.class).getStringExtra("page"));
        for (int row = 3; row <= 4; row++) {
            // The latest dialog is kept before the tap, so alert_after reads the new dialog and
            // not the one left by the previous row.
            AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
            tap_text_row(rows(menu), row);
            assertTrue(alert_after(before).startsWith(menu.getString(R.string.mygame_not_subscriber_message)));
            close_alert();
        }
        // For a subscriber, row 3 opens the download screen. Row 4 opens the opening board with
        // user_games set and top_id 0.
        MyGameMenuActivity subscriber = menu(1);
        tap_text_row(rows(subscriber), 3);
        started(subscriber, MyGamesDownloadActivity.class);
        tap_text_row(rows(subscriber), 4);
        Intent explore = started(subscriber, OpeningBoardActivity.class);
        assertTrue(explore.getBooleanExtra("user_games", false));
        assertEquals("0", explore.getStringExtra("top_id"));
    }

    @Test
    public void lichess_name_is_checked_then_the_games_download() {
        MyGamesDownloadActivity download = download_screen();
        name_and_download(download, R.id.lichess_username, R.id.download_lichess, R.id.lichess_status, "lichess");
    }

    @Test
    public void chesscom_name_is_checked_then_the_games_download() {
        MyGamesDownloadActivity download = download_screen();
        name_and_download(download, R.id.chesscom_username, R.id.download_chesscom, R.id.chesscom_status, "chesscom");
        java.time.LocalDate today = java.time.LocalDate.now(java.time.ZoneOffset.UTC);
        // The status ends with the current UTC year and month, computed here the same way.
        assertTrue(text(download, R.id.chesscom_status).endsWith("year: " + today.getYear() + " month: " + today.getMonthValue()));
    }

    @Test
    public void own_games_explorer_asks_for_a_download_then_lists_the_users_moves() throws Exception {
        MyGameMenuActivity menu = menu(1);
        tap_text_row(rows(menu), 4);
        Intent explore = shadowOf(menu).getNextStartedActivity();
        OpeningBoardActivity before = launch(OpeningBoardActivity.class, explore);
        // Before any download, the explorer shows only the download-first message.
        wait_until(() -> text(before, R.id.opening_previous_moves).equals(before.getString(R.string.user_games_download_first)));

        download_lichess_games();
        // A fresh launch after the posts lists e4, played in two games. After e2-e4 the fenid
        // stack holds one entry and the next list starts with e5.
        OpeningBoardActivity board = launch(OpeningBoardActivity.class, explore);
        wait_until(() -> board.sans != null && !board.retrieving_next_move);
        assertEquals("e4", board.sans[0]);
        assertEquals("2", board.totals[0]);
        drag(board, board.board_view, sq("e2"), sq("e4"));
        wait_until(() -> !board.retrieving_next_move && board.fenid_stack_count == 1 && board.sans[0].equals("e5"));
    }

    @Test
    public void game_filter_loads_the_flags_and_saves_a_change() throws Exception {
        download_lichess_games();
        MyGameMenuActivity menu = menu(1);
        tap_text_row(rows(menu), 4);
        OpeningBoardActivity board = open(menu, OpeningBoardActivity.class);
        wait_until(() -> board.sans != null && !board.retrieving_next_move);
        click(board, R.id.filter_button);
        Intent started = shadowOf(board).getNextStartedActivity();
        MyGamesFilterActivity filter = rotated_while_waiting(MyGamesFilterActivity.class, started);
        ListView list = filter.findViewById(R.id.filter_list_view);
        wait_until(() -> list.getAdapter() != null && list.getAdapter().getCount() > 14);
        int blitz = -1;
        // The blitz row is found by its label, not a fixed index. It starts checked, and one click
        // clears it.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (row_view_text(list, i, R.id.list_element_text).equals(filter.getString(R.string.opening_game_lichess_blitz)))
                blitz = i;
        CheckBox box = list.getAdapter().getView(blitz, null, list).findViewById(R.id.list_element_checkbox);
        assertTrue(box.isChecked());
        box.performClick();
        assertFalse(box.isChecked());
        click(filter, R.id.filter_list_done);
        wait_until(filter::isFinishing);
        // Saving sends all fourteen flags with that one cleared. The result carries changed, and
        // after it returns the board reloads to a list that starts with d4.
        assertEquals("1,1,0,0,0,0,1,1,0,1,1,1,1,1", server.received.get("set7_my_game_filter_flags.php").get("flags"));
        assertTrue(shadowOf(filter).getResultIntent().getBooleanExtra("changed", false));
        return_result(board, started, filter);
        wait_until(() -> !board.retrieving_next_move && "d4".equals(board.sans[0]));
    }

    @Test
    public void top_players_open_the_explorer_on_their_games() {
        MyGameMenuActivity menu = menu(0);
        tap_text_row(rows(menu), 0);
        MyGamesTopPlayerActivity top = open(menu, MyGamesTopPlayerActivity.class);
        ListView list = top.findViewById(R.id.top_player_list_view);
        // The list is ready once row 0 is filled. Row 2 starts the explorer with top_id t3, one
        // more than the row index.
        wait_until(() -> row(list, 0).equals("Paul Morphy"));
        tap_row(list, 2);
        Intent explore = started(top, OpeningBoardActivity.class);
        assertEquals("t3", explore.getStringExtra("top_id"));
        OpeningBoardActivity board = launch(OpeningBoardActivity.class, explore);
        wait_until(() -> board.sans != null && !board.retrieving_next_move);
        // The player's name fills the move text, and that player's games hold only e4 as a first
        // move.
        assertEquals("Richard Reti", text(board, R.id.opening_previous_moves));
        assertEquals(1, board.sans.length);
        assertEquals("e4", board.sans[0]);
    }
}
