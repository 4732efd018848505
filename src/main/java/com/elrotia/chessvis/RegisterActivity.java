/*
 * Collects an email and a password typed twice, checks them on the device, then posts them to the
 * server's registration script and reports the outcome. register_clicked validates the three
 * fields before request_register sends an asynchronous POST. The reply arrives in
 * process_register_callback, which either shows an alert or stores the returned cookie and shows a
 * welcome dialog. okay_to_finish becomes true only on that success path, so onAlertDialogClose
 * finishes with login set to 1 only after the welcome alert. done_clicked and the back key finish
 * with login set to 0.
 */
package com.elrotia.chessvis;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import stanford.androidlib.SimpleDialog;
import stanford.androidlib.SimplePreferences;

public class RegisterActivity extends HenryActivity {
    private static final int LOGIN_ACTIVITY_CODE = 101;
    private String URL;
    private long current_time = 0;
    /**
     * Stays false until a registration succeeds, so closing an error alert does not end the
     * activity.
     */
    private Boolean okay_to_finish;
    /**
     * True while a registration request is in flight; request_register ignores clicks until the
     * callback clears it.
     */
    private Boolean talking_to_server = false;
    private String PREFERENCE_FILE = "chessvispref";
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        okay_to_finish = false;
        set_layout_direction();
        setContentView(R.layout.activity_register);
        // The base address is read once, and the script name is appended to it directly with no
        // separator added.
        URL = getSharedPreferenceString(PREFERENCE_FILE, "url");
        setup_text();
    }

    /**
     * Every caption and label is set from a string looked up by name at runtime.
     */
    private void setup_text() {
        findButton(R.id.register_skip).setText(get_string_by_name("universal_button_skip"));
        findTextView(R.id.register_title).setText(get_string_by_name("register_title"));
        findTextView(R.id.register_email_label).setText(get_string_by_name("universal_email_string"));
        findTextView(R.id.register_password_label).setText(get_string_by_name("universal_password_string"));
        findTextView(R.id.register_password2_label).setText(get_string_by_name("register_retype_pass"));
        findButton(R.id.register_button).setText(get_string_by_name("universal_register"));
    }

    @SuppressWarnings("UnusedParameters")
    public void done_clicked(View v) {
        // A login value of 0 tells the caller that no account was created on this screen.
        Intent data_intent = new Intent();
        data_intent.putExtra("login", 0);
        setResult(RESULT_OK, data_intent);
        this.finish();
    }

    @Override
    public void onBackPressed(){
        // Back behaves exactly like skip, so the caller always receives a result intent.
        done_clicked(null);
    }

    public void register_clicked(View v) {
        EditText email_text = this.$(R.id.register_email);
        EditText password_text = this.$(R.id.register_password);
        EditText ver_password_text = this.$(R.id.register_password2);
        String email = email_text.getText().toString();
        String password = password_text.getText().toString();
        String ver_password = ver_password_text.getText().toString();
        // Checks run in order and the first failure shows its alert and sends nothing; an empty
        // email with mismatched passwords reports only the empty email.
        if(email.isEmpty()){
            showAlertDialog(get_string_by_name("register_email_empty"));
            return;
        }
        if(password.isEmpty()){
            showAlertDialog(get_string_by_name("register_password_empty"));
            return;
        }
        // The comparison is exact, so a trailing space in one field counts as a mismatch.
        if(!password.equals(ver_password)){
            showAlertDialog(get_string_by_name("register_password_different"));
            return;
        }
        request_register(email, password);
    }

    private void request_register(String user_name, String password){
        if(talking_to_server) return;
        talking_to_server = true;
        Toast.makeText(this, get_string_by_name("register_sending_request"), Toast.LENGTH_SHORT).show();
        // The two body fields e and p carry the email and password, and the reply is parsed as
        // JSON with a 30 second timeout.
        Ion.with(this)
                .load(URL + "mobile_register.php")
                .setHeader("Connection", "close")
                .setTimeout(30000)
                .setBodyParameter("e", user_name)
                .setBodyParameter("p", password)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject jsonObject) {
                        process_register_callback(e, jsonObject);
                    }
                });
    }

    private void process_register_callback(Exception e, JsonObject jsonObject){
        // The flag is cleared before any branch, so every outcome, including a failure, allows
        // another attempt.
        talking_to_server = false;
        if(e != null){
            show_io_error(e, null, "register");
            return;
        }

        if(jsonObject.has("error")){
            show_io_error(null, jsonObject, "register");
            return;
        }

        String status = jsonObject.get("stat").getAsString();
        // A stat of "e" shows a three-paragraph alert and leaves okay_to_finish false; any other
        // stat value is handled as success.
        if(status.equals("e")){
            String alert_text = get_string_by_name("register_already_in_line1") + "\n\n"
                    + get_string_by_name("register_already_in_line2") + "\n\n"
                    + get_string_by_name("register_already_in_line3");
            showAlertDialog(alert_text);
        }
        else{
            update_preferences_and_finish(jsonObject);
        }
    }

    public void onAlertDialogClose(AlertDialog dialog){
        if(!okay_to_finish) return;
        Intent data_intent = new Intent();
        data_intent.putExtra("login", 1);
        setResult(RESULT_OK, data_intent);
        this.finish();
    }

    /**
     * The new cookie is stored, the dummy value is reset to 0, and only then is okay_to_finish
     * set, so the welcome alert's close finishes the activity.
     */
    private void update_preferences_and_finish(JsonObject jsonObject){
        String new_cookie = jsonObject.get("cookie").getAsString();
        SimplePreferences.with(this).setShared(PREFERENCE_FILE, "cookie", new_cookie);
        SimplePreferences.with(this).setShared(PREFERENCE_FILE, "dummy", 0);
        okay_to_finish = true;
        SimpleDialog.with(this).showAlertDialog(get_string_by_name("register_welcome"));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }



}
