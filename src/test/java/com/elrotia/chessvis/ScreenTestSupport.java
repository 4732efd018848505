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

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

import standin.ChessvisServer;

/** Starts the stand-in server, points the app at it, and drives screens as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTestSupport {
    protected ChessvisServer server;

    @Before
    public void start_server() throws Exception {
        server = new ChessvisServer(0);
        prefs().edit().putString("url", server.url()).commit();
    }

    @After
    public void stop_server() {
        server.stop();
    }

    protected static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("chessvispref", Context.MODE_PRIVATE);
    }

    protected static <T extends Activity> T launch(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    protected static <T extends Activity> T launch(Class<T> screen) {
        return launch(screen, new Intent(RuntimeEnvironment.getApplication(), screen));
    }

    /** Runs the main looper until the condition holds (a server reply has been handled). */
    protected static void wait_until(BooleanSupplier condition) {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
    }

    /** The intent of the screen that from started, which must be of the given class. */
    protected static Intent started(Activity from, Class<?> screen) {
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
        list.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The position of the row showing that text. */
    protected static int row_of(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (row(list, i).equals(text))
                return i;
        fail("no row " + text);
        return -1;
    }

    /** Taps the text of a custom menu row (list_element_text_click). */
    protected static void tap_text_row(ListView list, int position) {
        list.getAdapter().getView(position, null, list).findViewById(R.id.list_element_text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of a custom menu row. */
    protected static String text_row(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.list_element_text)).getText().toString();
    }

    /** Hands the result that child finished with back to parent, which started it with started. */
    protected static void return_result(Activity parent, Intent started, Activity child) {
        shadowOf(parent).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A form POST to the stand-in server, as the app sends it. */
    protected String post(String script, String body) throws Exception {
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(server.url() + script).openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(body.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        return new String(connection.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
    }

    protected static String row(ListView list, int position) {
        return String.valueOf(list.getAdapter().getItem(position));
    }

    /** Waits for a new alert to show and gives its message. */
    protected static String alert_after(AlertDialog before) {
        wait_until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog() != before
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    protected static String alert() {
        return alert_after(null);
    }

    protected static void close_alert() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
