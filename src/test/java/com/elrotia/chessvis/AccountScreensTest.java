/*
 * Drives the account screens from the launcher under Robolectric: the account menu, login with its
 * field and server checks, registration, log off, and the subscriber-only board options. The tests
 * share state through the preferences, chiefly the stored cookie and the dummy integer, and
 * through the server object, whose users and received requests are checked. Each flow opens the
 * menu, taps a row, takes the Intent the account screen started, launches the target screen with
 * it, and hands that screen's result back with return_result.
 */
package com.elrotia.chessvis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Account, Login, Register, Log off and the account options, from the launcher. */
public class AccountScreensTest extends ScreenTestSupport {
    /**
     * The int is passed on as the subscriber flag, and 0 opens the menu as a non-subscriber.
     */
    private AccountActivity open_account(int is_subscriber) {
        return from_launcher("My account", AccountActivity.class, is_subscriber);
    }

    private static ListView menu(AccountActivity account) {
        return account.findViewById(R.id.account_menu);
    }

    private static void type(android.app.Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    @Test
    public void account_menu_offers_login_and_register_or_log_off() {
        // With dummy unset, the menu starts with separate Login and Register rows, and row 3 holds
        // the coordinates option.
        ListView list = menu(open_account(0));
        assertEquals("Login", text_row(list, 0));
        assertEquals("Register", text_row(list, 1));
        assertEquals("Board coordinates (Inside)", text_row(list, 3));
        // A dummy value of 0 collapses the two login rows into one Log off row, leaving four rows
        // in all. A fresh screen is opened so that the new value is read.
        prefs().edit().putInt("dummy", 0).commit();
        list = menu(open_account(0));
        assertEquals("Log off", text_row(list, 0));
        assertEquals(4, list.getAdapter().getCount());
    }

    @Test
    public void login_checks_its_fields_and_the_server_answer() throws Exception {
        // Registers one user first, so the later attempts can reach both the unknown-email answer
        // and the wrong-password answer.
        post("mobile_register.php", "e=ann%40example.org&p=secret");
        // A dummy value of 1 gives the logged-off menu, so row 0 is Login.
        prefs().edit().putInt("dummy", 1).commit();
        AccountActivity account = open_account(0);
        tap_text_row(menu(account), 0);
        Intent started = shadowOf(account).getNextStartedActivity();
        LoginActivity login = launch(LoginActivity.class, started);
        // With both fields empty the email check comes first. The password check is reached only
        // once an email is typed.
        login.findViewById(R.id.login_button).performClick();
        assertEquals(login.getString(R.string.login_no_email_address_given), alert());
        close_alert();
        type(login, R.id.login_email, "bob@example.org");
        // The dialog already showing is captured before each click so that alert_after can tell
        // the one this click raises apart from it.
        android.app.AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        login.findViewById(R.id.login_button).performClick();
        assertEquals(login.getString(R.string.login_no_password_given), alert_after(before));
        close_alert();
        type(login, R.id.login_password, "secret");
        before = ShadowAlertDialog.getLatestAlertDialog();
        login.findViewById(R.id.login_button).performClick();
        assertEquals(login.getString(R.string.login_email_not_in_chessvis), alert_after(before));
        close_alert();
        type(login, R.id.login_email, "ann@example.org");
        type(login, R.id.login_password, "wrong");
        before = ShadowAlertDialog.getLatestAlertDialog();
        login.findViewById(R.id.login_button).performClick();
        assertEquals(login.getString(R.string.login_password_wrong), alert_after(before));
        close_alert();

        // The reset request uses the registered email still in the field from the wrong-password
        // attempt. An unknown email gets a different first line.
        before = ShadowAlertDialog.getLatestAlertDialog();
        login.findViewById(R.id.login_request_password_reset).performClick();
        assertTrue(alert_after(before).startsWith(login.getString(R.string.login_password_reset_email_sent_line1)));
        close_alert();
        type(login, R.id.login_email, "nobody@example.org");
        before = ShadowAlertDialog.getLatestAlertDialog();
        login.findViewById(R.id.login_request_password_reset).performClick();
        assertTrue(alert_after(before).startsWith(login.getString(R.string.login_unknown_email_address_line1)));
        close_alert();

        // A correct pair finishes the screen, saves the cookie the server issued for that user,
        // and sets dummy to 0.
        type(login, R.id.login_email, "ann@example.org");
        type(login, R.id.login_password, "secret");
        login.findViewById(R.id.login_button).performClick();
        wait_until(login::isFinishing);
        assertEquals(server.user("ann@example.org").cookie, prefs().getString("cookie", ""));
        assertEquals(0, prefs().getInt("dummy", -1));
        // Passing the login result back finishes the account screen, and a newly opened one offers
        // Log off.
        return_result(account, started, login);
        assertTrue(account.isFinishing());
        assertEquals("Log off", text_row(menu(open_account(0)), 0));
    }

    @Test
    public void register_checks_its_fields_then_logs_in() throws Exception {
        // Registration also starts from the logged-off menu, where row 1 is Register.
        prefs().edit().putInt("dummy", 1).commit();
        AccountActivity account = open_account(0);
        tap_text_row(menu(account), 1);
        Intent started = shadowOf(account).getNextStartedActivity();
        RegisterActivity register = launch(RegisterActivity.class, started);
        type(register, R.id.register_email, "cy@example.org");
        type(register, R.id.register_password, "one");
        type(register, R.id.register_password2, "two");
        // The two password fields must match. The welcome appears only after the second field is
        // corrected to agree.
        register.findViewById(R.id.register_button).performClick();
        assertEquals(register.getString(R.string.register_password_different), alert());
        close_alert();
        type(register, R.id.register_password2, "one");
        android.app.AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        register.findViewById(R.id.register_button).performClick();
        assertEquals(register.getString(R.string.register_welcome), alert_after(before));
        close_alert();
        // After the welcome the screen finishes with login=1 in its result and the server's cookie
        // already saved, so registering also logs the user in.
        assertTrue(register.isFinishing());
        assertEquals(1, shadowOf(register).getResultIntent().getIntExtra("login", 0));
        assertEquals(server.user("cy@example.org").cookie, prefs().getString("cookie", ""));

        // Registering the same email again from a fresh screen gives the already-registered
        // message instead.
        RegisterActivity again = launch(RegisterActivity.class);
        type(again, R.id.register_email, "cy@example.org");
        type(again, R.id.register_password, "one");
        type(again, R.id.register_password2, "one");
        before = ShadowAlertDialog.getLatestAlertDialog();
        again.findViewById(R.id.register_button).performClick();
        assertTrue(alert_after(before).startsWith(again.getString(R.string.register_already_in_line1)));
    }

    @Test
    public void log_off_clears_the_cookie_and_offers_login_again() {
        // The test starts logged in with a known cookie. Tapping Log off empties the cookie and
        // sets dummy to 1 before the log off screen is even launched.
        prefs().edit().putInt("dummy", 0).putString("cookie", "c99").commit();
        AccountActivity account = open_account(0);
        tap_text_row(menu(account), 0);
        assertEquals("", prefs().getString("cookie", "x"));
        assertEquals(1, prefs().getInt("dummy", 0));
        Intent started = shadowOf(account).getNextStartedActivity();
        LogoffActivity logoff = launch(LogoffActivity.class, started);
        assertEquals("You are logged off.", ((android.widget.TextView) logoff.findViewById(R.id.logoff_title)).getText().toString());
        logoff.findViewById(R.id.logoff_done).performClick();
        // The result goes back to the same account screen, which updates in place to show Login
        // and Register.
        return_result(account, started, logoff);
        assertEquals("Login", text_row(menu(account), 0));
        assertEquals("Register", text_row(menu(account), 1));
    }

    @Test
    public void subscriber_options_are_saved_and_the_coordinates_reach_the_boards() throws Exception {
        // For a logged-in subscriber the single Log off row puts the options at rows 2 and 3. The
        // adapter can arrive late, hence the wait.
        logged_in("sub@example.org");
        AccountActivity account = open_account(1);
        ListView list = menu(account);
        wait_until(() -> list.getAdapter() != null);
        assertEquals("Board coordinates (Inside)", text_row(list, 2));
        tap_text_row(list, 2);
        Intent started = shadowOf(account).getNextStartedActivity();
        GenericListActivity pick = launch(GenericListActivity.class, started);
        ListView choices = pick.findViewById(R.id.generic_list_view);
        assertEquals("Outside", row(choices, 1));
        tap_row(choices, 1);
        // Saving Outside stores "out" under coor and sends the coordinate option to the server.
        // The row label changes asynchronously, so the test waits for it.
        pick.findViewById(R.id.generic_list_save).performClick();
        return_result(account, started, pick);
        assertEquals("out", prefs().getString("coor", ""));
        wait_until(() -> text_row(menu(account), 2).equals("Board coordinates (Outside)"));
        assertEquals("coordinate", server.received.get("set72_options_individually.php").get("name"));

        // Row 3 is the daily puzzle target, and choice index 2 yields a target of 25.
        tap_text_row(menu(account), 3);
        started = shadowOf(account).getNextStartedActivity();
        pick = launch(GenericListActivity.class, started);
        tap_row(pick.findViewById(R.id.generic_list_view), 2);
        pick.findViewById(R.id.generic_list_save).performClick();
        return_result(account, started, pick);
        wait_until(() -> text_row(menu(account), 3).equals("Daily puzzle target (25)"));

        // A board screen opened afterwards uses the outside coordinate style, which shows the
        // saved option reaches the boards.
        StaticBoardActivity board = launch(StaticBoardActivity.class);
        BoardView view = board.findViewById(R.id.static_board);
        assertEquals(view.COORDINATES_OUTSIDE, view.coordinate_style);
    }

    @Test
    public void options_tell_a_non_subscriber_to_subscribe() {
        // A non-subscriber tapping an option row gets the subscribe message, and the account
        // screen stays open.
        prefs().edit().putInt("dummy", 0).commit();
        AccountActivity account = open_account(0);
        tap_text_row(menu(account), 2);
        assertTrue(alert().startsWith(RuntimeEnvironment.getApplication().getString(R.string.preference_not_subscriber_message)));
        close_alert();
        assertTrue(!account.isFinishing());
    }
}
