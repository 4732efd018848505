/*
 * Base for the Robolectric screen tests: before each test it starts a new ChessvisServer and
 * points the app's preferences at it, and it stops the server afterwards. Helpers launch
 * activities, follow the intent one screen starts into the next, hand results back, and send taps
 * and drags in screen coordinates. Almost every action helper idles the main looper afterwards, so
 * the work it posted has run before the caller asserts. Asynchronous replies are awaited with
 * wait_until. post talks to the server directly over HTTP, to seed or inspect its data without
 * going through the screens.
 */
package com.elrotia.chessvis;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

import standin.ChessvisServer;

/** Starts the stand-in server, points the app at it, and drives screens as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTestSupport {
    /**
     * Set anew before every test; subclasses read server.received to see what the app sent.
     */
    protected ChessvisServer server;

    @Before
    public void start_server() throws Exception {
        server = new ChessvisServer(0);
        // Three base URLs are derived from server.url(), and commit writes them synchronously
        // before any screen is launched.
        prefs().edit().putString("url", server.url()).putString("lichess_url", server.url() + "lichess/user/")
                .putString("chesscom_url", server.url() + "chesscom/player/").commit();
    }

    @After
    public void stop_server() {
        // Stopped after every test, so the next test's server begins with its own data.
        server.stop();
    }

    protected static SharedPreferences prefs() {
        // The helpers and the tests all use this "chessvispref" file.
        return RuntimeEnvironment.getApplication().getSharedPreferences("chessvispref", Context.MODE_PRIVATE);
    }

    protected static <T extends Activity> T launch(Class<T> screen, Intent intent) {
        // setup drives the activity through create, start, postCreate, resume and visible, so the
        // screen is ready when it is returned.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    protected static <T extends Activity> T launch(Class<T> screen) {
        return launch(screen, new Intent(RuntimeEnvironment.getApplication(), screen));
    }

    /**
     * Runs the main looper until the condition holds (a server reply has been handled), for up to
     * 30 s of real time (board animations run on their own thread in real time). Ion's network
     * loop can miss a wake-up posted from another thread and then sleep until its next timer, which
     * under the paused clock is a request's whole 30 s timeout; each round posts it a no-op.
     */
    protected static void wait_until(BooleanSupplier condition) {
        // The deadline uses wall-clock time, because board animations run on their own thread in
        // real time.
        long deadline = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < deadline) {
            // idle runs every task queued on the main looper before the condition is tested.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            Ion.getDefault(RuntimeEnvironment.getApplication()).getServer().post(() -> { });
            try {
                // A 20 ms pause between rounds gives about 1500 rounds before the 30 s limit.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
    }

    /**
     * Launches the screen and recreates it, as a rotation does, while the server holds back its
     * replies (it answers under its own lock); gives the recreated screen.
     */
    protected <T extends Activity> T rotated_while_waiting(Class<T> screen, Intent intent) {
        ActivityController<T> controller;
        // The server answers under this same lock, so no reply can go out until both setup and
        // recreate have finished.
        synchronized (server) {
            controller = Robolectric.buildActivity(screen, intent).setup();
            controller.recreate();
        }
        // After recreate the controller holds the new instance, and this is the one returned.
        return controller.get();
    }

    /** The intent of the screen that from started, which must be of the given class. */
    protected static Intent started(Activity from, Class<?> screen) {
        // getNextStartedActivity removes the intent from the queue, so a second call sees the next
        // screen started, or null.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started", intent);
        if (!intent.getComponent().getClassName().equals(screen.getName()))
            fail("started " + intent.getComponent().getClassName() + ", not " + screen.getName());
        return intent;
    }

    /** Launches the screen that from started. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T open(Activity from, Class<T> screen) {
        return launch(screen, started(from, screen));
    }

    protected static void tap_row(ListView list, int position) {
        // The item click carries a null view and uses the position as the id as well.
        list.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The position of the row showing that text. */
    protected static int row_of(ListView list, String text) {
        // Rows are compared by String.valueOf of their items; the first match wins.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (row(list, i).equals(text))
                return i;
        fail("no row " + text);
        // Unreachable, since fail throws; it is there only to satisfy the compiler.
        return -1;
    }

    /** Taps the text of a custom menu row (list_element_text_click). */
    protected static void tap_text_row(ListView list, int position) {
        // The click goes to the text view of a row built afresh by getView, which works when the
        // row's listener is set up in getView.
        list.getAdapter().getView(position, null, list).findViewById(R.id.list_element_text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of a custom menu row. */
    protected static String text_row(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.list_element_text)).getText().toString();
    }

    /** Hands the result that child finished with back to parent, which started it with started. */
    protected static void return_result(Activity parent, Intent started, Activity child) {
        // The child's result code and intent are delivered to the parent; started must be the
        // intent the parent actually started so the request is matched.
        shadowOf(parent).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens the GenericOptions screen that parent started, picks entry choice for its list row
     * row in GenericList, and closes both with Done, handing the results back.
     */
    protected static void pick_option(Activity parent, int row, int choice) {
        // The order matters: open the options screen, open the list from its row, choose and save,
        // return the list's result to options, then press Done and return the options' result to
        // the parent.
        Intent started = shadowOf(parent).getNextStartedActivity();
        GenericOptionsActivity options = launch(GenericOptionsActivity.class, started);
        tap_row(options.findViewById(R.id.generic_options_view), row);
        Intent list_intent = shadowOf(options).getNextStartedActivity();
        GenericListActivity list = launch(GenericListActivity.class, list_intent);
        tap_row(list.findViewById(R.id.generic_list_view), choice);
        list.findViewById(R.id.generic_list_save).performClick();
        return_result(options, list_intent, list);
        options.findViewById(R.id.generic_options_done).performClick();
        return_result(parent, started, options);
    }

    /** The text of the view with that id in a list's row. */
    protected static String row_view_text(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    /** Drags with the finger, on the screen's touch handler, from one board square (or inventory slot) to another. */
    protected static void drag(Activity screen, BoardView board, int from, int to) {
        // Down at the first point, then a move and an up at the second, with event times 0, 50 and
        // 100 ms after now.
        int[] down = square_point(board, from), up = square_point(board, to);
        long now = android.os.SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, down[0], down[1], 0));
        screen.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_MOVE, up[0], up[1], 0));
        screen.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 100, android.view.MotionEvent.ACTION_UP, up[0], up[1], 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps one square: the finger goes down and up on it. */
    protected static void tap(Activity screen, BoardView board, int square) {
        int[] point = square_point(board, square);
        touch(screen, point[0], point[1]);
    }

    /** The finger goes down and up at one point of the screen. */
    protected static void touch(Activity screen, float x, float y) {
        long now = android.os.SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        screen.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks an entry of the latest (appcompat) list dialog and presses its positive button. */
    protected static void choose_in_dialog(int entry) {
        // The cast assumes the latest dialog is an appcompat AlertDialog, and throws otherwise.
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, entry, entry);
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Copies the library's Italian Game into the device user's repertoires and puts it in the edit slot; gives its id. */
    protected String italian_game_in_edit_slot() throws Exception {
        // action=3 lists the library, and its White id is put in the library slot for
        // copy_library_rep.php to copy.
        com.google.gson.JsonObject library = com.google.gson.JsonParser.parseString(post("get2_repertoire_manager.php", "action=3&download=&cookie=")).getAsJsonObject();
        post("set2_repertoire_id.php", "slot_id=library&id=" + library.get("white_id").getAsString() + "&cookie=");
        post("copy_library_rep.php", "cookie=");
        com.google.gson.JsonObject own = com.google.gson.JsonParser.parseString(post("get2_repertoire_manager.php", "action=1&download=&cookie=")).getAsJsonObject();
        // The user owns only the copy at this point, so white_id holds a single id.
        String id = own.get("white_id").getAsString();
        post("set2_repertoire_id.php", "slot_id=edit&id=" + id + "&cookie=");
        return id;
    }

    protected static int sq(String algebraic) {
        return board_support.algebraic_to_square(algebraic);
    }

    /** Opens a screen of the launcher's menu, the launcher passing is_subscriber. */
    protected static <T extends Activity> T from_launcher(String row, Class<T> screen, int is_subscriber) {
        // A fresh launcher is built on each call; the subscriber flag is set after launch but
        // before the row is tapped.
        MainMenuActivity launcher = launch(MainMenuActivity.class);
        launcher.user_is_a_subscriber = is_subscriber;
        ListView list = launcher.findViewById(R.id.main_menu_view);
        // The row is found by its text, so reordering the launcher's menu does not break callers.
        tap_row(list, row_of(list, row));
        return open(launcher, screen);
    }

    protected static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    protected static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Screen coordinates of the middle of a square: 0-63 on the board, 70-75 and 80-85 in the inventory rows. */
    protected static int[] square_point(BoardView board, int square) {
        int[] origin = new int[2];
        board.getLocationOnScreen(origin);
        int size = board.square_size, row, column;
        // With inventory pieces there is an extra row above and below the board, so board rows
        // shift down by one.
        boolean inventory = board.do_inventory_pieces == 1;
        // 80-85 sit on row 9 and 70-75 on row 0, with columns from 1, so 80 is row 9, column 1;
        // these rows are not flipped.
        if (square >= 80) {
            row = 9;
            column = square - 80 + 1;
        } else if (square >= 70) {
            row = 0;
            column = square - 70 + 1;
        } else {
            // For example, square 12 without inventory and without flipping gives row 1, column 4;
            // flipped, it gives row 6, column 3. With size 60 and no indents, the unflipped point
            // is 270, 90 past the origin.
            row = square / 8 + (inventory ? 1 : 0);
            column = square % 8;
            if (board.flip_orientation) {
                row = (inventory ? 9 : 7) - row;
                column = 7 - column;
            }
        }
        return new int[]{origin[0] + board.indent_x + column * size + size / 2, origin[1] + board.indent_y + row * size + size / 2};
    }

    /** Registers a user with the stand-in and lets the app act as that user; gives the user's cookie. */
    protected String logged_in(String email) throws Exception {
        // The @ is percent-encoded for the form body.
        post("mobile_register.php", "e=" + email.replace("@", "%40") + "&p=x");
        String cookie = server.user(email).cookie;
        prefs().edit().putString("cookie", cookie).putInt("dummy", 0).commit();
        return cookie;
    }

    /** A form POST to the stand-in server, as the app sends it. */
    protected String post(String script, String body) throws Exception {
        // setDoOutput makes the request a POST, and getInputStream throws an IOException if the
        // server answers with an error status.
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(server.url() + script).openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(body.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        return new String(connection.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
    }

    protected static String row(ListView list, int position) {
        // String.valueOf turns a null item into "null" instead of throwing.
        return String.valueOf(list.getAdapter().getItem(position));
    }

    /** Waits for a new alert to show and gives its message. */
    protected static String alert_after(AlertDialog before) {
        // Only a dialog other than before that is showing counts; with null, any showing dialog
        // counts.
        wait_until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog() != before
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    protected static String alert() {
        return alert_after(null);
    }

    protected static void close_alert() {
        // Pressing the positive button dismisses the latest alert, so a later alert() call waits
        // for a new one.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
