package com.elrotia.chessvis;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import stanford.androidlib.SimpleDialog;
import stanford.androidlib.SimplePreferences;

/**
 * Login screen. It always returns RESULT_OK, with the Intent extra "login" set to 1 after a
 * successful server login and to 0 after skip or back, so the caller must read the extra to tell
 * the two apart.
 */
public class LoginActivity extends HenryActivity {
	
	//------------------------------------------------
    //  constants including the activity code
    //------------------------------------------------
    private static final int LOGIN_ACTIVITY_CODE = 101;

    //------------------------------------------------
    //  declare preference-file
    //------------------------------------------------
    private String PREFERENCE_FILE = "chessvispref";

    //------------------------------------------------
    //  current_time
    //------------------------------------------------
    private long current_time = 0;

    //------------------------------------------------
    //  onCreate
    //------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        set_layout_direction();
        setContentView(R.layout.activity_login);

        //------------------------------------------------
        //  Setup the text-fields
        //------------------------------------------------
        setup_text();

        //------------------------------------------------
        //  set the email value if available
        //------------------------------------------------
        if(SimplePreferences.with(this).hasShared(PREFERENCE_FILE,"email")) {
            // Only prefill when the key exists, so a first launch leaves the field empty. The
            // value is whatever request_login last saved before contacting the server, so it can
            // be an address whose login failed.
            String shared_email = SimplePreferences.with(this).getSharedString(PREFERENCE_FILE,"email");
            TextView login_email = findById(R.id.login_email);
            login_email.setText(shared_email);
        }

    }

    //------------------------------------------------
    //  setup_text
    //------------------------------------------------
    private void setup_text(){

        //------------------------------------------------
        //  Skip button
        //------------------------------------------------
        findButton(R.id.login_skip)
                .setText(get_string_by_name("universal_button_skip"));

        //------------------------------------------------
        //  Title
        //------------------------------------------------
        findTextView(R.id.login_title)
                .setText(get_string_by_name("login_title"));

        //------------------------------------------------
        //  Email field
        //------------------------------------------------
        findTextView(R.id.login_email_label)
                .setText(get_string_by_name("universal_email_string"));

        //------------------------------------------------
        //  Password field
        //------------------------------------------------
        findTextView(R.id.login_password_label)
                .setText(get_string_by_name("universal_password_string"));

        //------------------------------------------------
        //  Login button
        //------------------------------------------------
        findButton(R.id.login_button)
                .setText(get_string_by_name("universal_login"));

        //------------------------------------------------
        //  Password reset button
        //------------------------------------------------
        findButton(R.id.login_request_password_reset)
                .setText(get_string_by_name("login_button_request_password_reset"));

        //------------------------------------------------
        //  no facebook text
        //------------------------------------------------
        findTextView(R.id.login_no_facebook)
                .setText("");

    }

    //------------------------------------------------
    //  request_password_reset
    //------------------------------------------------
    private void request_password_reset(String email){

        //------------------------------------------------
        //  Get the url for requesting the password reset
        //------------------------------------------------
        String url = getSharedPreferenceString(PREFERENCE_FILE,"url");

        //------------------------------------------------
        //  Request that a password reset email be sent to
        //  this e-mail-address
        //------------------------------------------------
        Ion.with(this)
                .load(url + "send_password_reset.php")
                .setHeader("Connection", "close")
                .setTimeout(30000)
                .setBodyParameter("e", email)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception exception, JsonObject result) {
                        // Ion sets either exception or result. All checks are handed to one method
                        // so they run in a fixed order.
                        process_password_reset_callback(exception, result);
                    }
                });

    }

    //------------------------------------------------
    //  process_password_reset_callback
    //------------------------------------------------
    private void process_password_reset_callback(Exception exception, JsonObject result){

        //------------------------------------------------
        //  If there was a communication problem, let
        //  the user know
        //------------------------------------------------
        if(exception != null){
            // The exception is checked first because result is null after a failed request, and
            // reading it would throw.
            show_io_error(exception, null, "done tag");
            return;
        }

        //------------------------------------------------
        //  If there was a server-side error, let the user
        //  know
        //------------------------------------------------
        if(result.has("error")){
            // The server reports its own failures through an "error" key, so this is tested before
            // stat. Any reply without "error" must carry "stat", since get returns null for a
            // missing key.
            show_io_error(null, result, "done tag");
            return;
        }

        //------------------------------------------------
        //  If stat is g, send password reset good
        //------------------------------------------------
        String stat = result.get("stat").getAsString();
        // Only "g" and "e" produce a dialog. Any other stat value leaves the screen as it is, with
        // no message.
        if(stat.equals("g")){
            SimpleDialog.with(this).showAlertDialog(get_string_by_name("login_password_reset_email_sent_line1") +
                    "\n\n" + get_string_by_name("login_password_reset_email_sent_line2") +
                    "\n\n" + get_string_by_name("login_password_reset_email_sent_line3"));
        }

        //------------------------------------------------
        //  If stat is e, the e-mail-address is unknown
        //------------------------------------------------
        else if(stat.equals("e")){
            SimpleDialog.with(this).showAlertDialog(get_string_by_name("login_unknown_email_address_line1") +
                    "\n\n" + get_string_by_name("login_unknown_email_address_line2") +
                    "\n\n" + get_string_by_name("login_unknown_email_address_line3"));
        }

    }

    //------------------------------------------------
    //  password_reset_clicked
    //------------------------------------------------
    public void password_reset_clicked(View view) {

        //------------------------------------------------
        //  Get the email-address
        //------------------------------------------------
        EditText login_email = $(R.id.login_email);
        String email_string = login_email.getText().toString();

        //------------------------------------------------
        //  If the email address is empty, tell the user
        //------------------------------------------------
        if(email_string.isEmpty()){
            // This only tests for empty text. Whitespace or a malformed address goes to the server
            // as typed, and the server's "e" answer covers unknown addresses.
            showAlertDialog(get_string_by_name("login_no_email_address_given"));
            return;
        }

        //------------------------------------------------
        //  Send the value to our server
        //------------------------------------------------
        request_password_reset(email_string);

    }

    //------------------------------------------------
    //  login_clicked
    //------------------------------------------------
    public void login_clicked(View view) {

        //------------------------------------------------
        //  Get the e-mail address and password
        //------------------------------------------------
        EditText login_email = $(R.id.login_email);
        EditText login_password = $(R.id.login_password);

        // Both values are taken exactly as typed, without trimming, so surrounding spaces are sent
        // and the email is also saved with them.
        String email_string = login_email.getText().toString();
        String password_string = login_password.getText().toString();

        //------------------------------------------------
        //  If the e-mail-address is missing, tell the user
        //------------------------------------------------
        if(email_string.isEmpty()){
            // Email is checked before password, so one tap shows at most one dialog.
            showAlertDialog(get_string_by_name("login_no_email_address_given"));
            return;
        }

        //------------------------------------------------
        //  Password cannot be blank
        //------------------------------------------------
        if(password_string.isEmpty()){
            // A password made of spaces passes this check and is sent.
            showAlertDialog(get_string_by_name("login_no_password_given"));
            return;
        }

        //------------------------------------------------
        //  Send a request to the server to authenticate those
        //------------------------------------------------
        request_login(email_string, password_string);

    }

    //------------------------------------------------
    //  update_preferences_and_finish
    //------------------------------------------------
    private void update_preferences_and_finish(JsonObject result){

        //------------------------------------------------
        //  Get the cookie from the result
        //------------------------------------------------
        String result_cookie = result.get("cookie").getAsString();

        //------------------------------------------------
        //  Set the cookie in our saved preferences so that
        //  subsequent communications can be authenticated.
        //------------------------------------------------
        SimplePreferences.with(this).setShared(PREFERENCE_FILE, "cookie", result_cookie);

        //------------------------------------------------
        //  Reset the dummy value in our preferences
        //------------------------------------------------
        SimplePreferences.with(this).setShared(PREFERENCE_FILE,"dummy",0);

        //------------------------------------------------
        //  Create an Intent to pass information back to the
        //  launching activity.
        //------------------------------------------------
        Intent intent = new Intent();
        // 1 tells the launching activity that a login happened and a fresh cookie is saved.
        // skip_clicked sends 0 with the same RESULT_OK.
        intent.putExtra("login", 1);

        //------------------------------------------------
        //  Set the result to "ok" and finish.
        //------------------------------------------------
        setResult(RESULT_OK, intent);
        // setResult has to come before finish for the extra to reach the caller.
        finish();

    }

    //------------------------------------------------
    //  process_login_callback
    //------------------------------------------------
    private void process_login_callback(Exception exception, JsonObject result){

        //------------------------------------------------
        //  If there was a communication problem, let
        //  the user know
        //------------------------------------------------
        if(exception != null){
            // The tag "login" is passed through to show_io_error together with either the
            // exception or the error reply.
            show_io_error(exception, null, "login");
            return;
        }

        //------------------------------------------------
        //  If there was a server-side error, let the user
        //  know
        //------------------------------------------------
        if(result.has("error")){
            show_io_error(null, result, "login");
            return;
        }

        //------------------------------------------------
        //  This is a successful communication, process
        //  the data on the server stat field.
        //------------------------------------------------
        String stat = result.get("stat").getAsString();

        //------------------------------------------------
        //  If status is "e", email not found.
        //------------------------------------------------
        if(stat.equals("e")){
            // Only "e" and "p" are failures. Every other stat falls through to
            // update_preferences_and_finish, which then requires a "cookie" key in the reply.
            showAlertDialog(get_string_by_name("login_email_not_in_chessvis"));
            return;
        }

        //------------------------------------------------
        //  If status is "p", password is wrong
        //------------------------------------------------
        if(stat.equals("p")){
            showAlertDialog(get_string_by_name("login_password_wrong"));
            return;
        }

        //------------------------------------------------
        //  Otherwise, update the appropriate field in our
        //  preferences and finish this activity.
        //------------------------------------------------
        update_preferences_and_finish(result);

    }

    //------------------------------------------------
    //  request_login
    //------------------------------------------------
    private void request_login(final String email_string, String password_string){

        //------------------------------------------------
        //  Get the url from our preferences
        //------------------------------------------------
        String url = getSharedPreferenceString(PREFERENCE_FILE,"url");

        //------------------------------------------------
        //  Set the email field in our preferences so it
        //  shows up next time
        //------------------------------------------------
        SimplePreferences.with(this).setShared(PREFERENCE_FILE,"email",email_string);

        //------------------------------------------------
        //  Request a login from the server
        //------------------------------------------------
        Ion.with(this)
                .load(url + "mobile_login.php")
                .setHeader("Connection", "close")
                .setTimeout(30000)
                .setBodyParameter("e", email_string)
                .setBodyParameter("p", password_string)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception exception, JsonObject result) {
                        // The email was saved before this request went out, so it is remembered
                        // even when the login fails.
                        process_login_callback(exception, result);
                    }
                });

    }

    //------------------------------------------------
    //  skip_clicked
    //------------------------------------------------
    public void skip_clicked(View view) {

        //------------------------------------------------
        //  Create an Intent to pass information back to the
        //  launching activity.
        //------------------------------------------------
        Intent intent = new Intent();
        // 0 marks a skipped login. The result code is still RESULT_OK, so only this extra
        // distinguishes it from a real login.
        intent.putExtra("login", 0);

        //------------------------------------------------
        //  Set the result to "ok" and finish.
        //------------------------------------------------
        setResult(RESULT_OK, intent);
        // setResult precedes finish so the caller receives the extra.
        finish();

    }

    //------------------------------------------------
    //  onBackPressed
    //------------------------------------------------
    @Override
    public void onBackPressed() {

        //------------------------------------------------
        //  When the user hits the back button, just
        //  act like they hit the 'skip' button.
        //------------------------------------------------
        skip_clicked(null);

    }

    /**
     * Empty override: closing an alert on this screen triggers nothing further.
     */
    @Override
    public void onAlertDialogClose(AlertDialog alert_dialog) {

    }
}
