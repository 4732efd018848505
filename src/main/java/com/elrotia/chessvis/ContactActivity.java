/*
 * Collects a name, email and message on a form and posts them to the server's contact script. The
 * send button requires all three fields before posting; the done button posts whatever was typed
 * unless every field is empty, then closes the screen at once. A reply without a network error or
 * an "error" key sets okay_to_finish, so closing the acknowledgement dialog ends the activity.
 */
package com.elrotia.chessvis;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import stanford.androidlib.SimpleDialog;

// Now for the Java code for ContactActivity.  This is code associated with the contact layout.

public class ContactActivity extends HenryActivity
{   private final String PREFERENCE_FILE = "chessvispref";
    /**
     * Set true only after a successful server reply; onAlertDialogClose reads it so that closing
     * an error dialog leaves the form open.
     */
    Boolean okay_to_finish = false;

// lifecycle events

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        set_layout_direction();
        setContentView(R.layout.activity_contact);
        setup_text();
    }

    /**
     * Every label and button caption is looked up by resource name at runtime, not fixed in the
     * layout.
     */
    private void setup_text() {
        findButton(R.id.contact_done).setText(get_string_by_name("universal_button_done"));
        findTextView(R.id.contact_title).setText(get_string_by_name("contact_title_line1") + "\n"
                + get_string_by_name("contact_title_line2"));
        findTextView(R.id.contact_name_label).setText(get_string_by_name("universal_name_string"));
        findTextView(R.id.contact_email_label).setText(get_string_by_name("universal_email_string"));
        findTextView(R.id.contact_message_label).setText(get_string_by_name("contact_message_string"));
        findButton(R.id.contact_send).setText(get_string_by_name("contact_button_send"));
    }

    /**
     * Returns whether the caller may close the screen. With execute_net_call false the result is
     * always true: either nothing was typed, or the typed fields are sent as they are. With true
     * it is false only when a field is empty.
     */
    private Boolean send_contact(Boolean execute_net_call) {
        EditText selected_name_textview = $(R.id.contact_name);
        EditText selected_email_textview = $(R.id.contact_email);
        EditText selected_message_textview = $(R.id.contact_message);
        String name = selected_name_textview.getText().toString();
        String email = selected_email_textview.getText().toString();
        String message = selected_message_textview.getText().toString();

        // without validation, nothing is sent only if all fields are empty

        if (! execute_net_call) {
            if (name.isEmpty() && email.isEmpty() && message.isEmpty()) return true;
        }
        else {
            // Fields are checked in order name, email, message, and only the first empty one is
            // reported; for example, a blank name and a blank email show just the name alert.
            if (name.isEmpty()) {
                showAlertDialog(get_string_by_name("contact_name_is_empty"));
                return false;
            }
            if (email.isEmpty()) {
                showAlertDialog(get_string_by_name("contact_email_is_empty"));
                return false;
            }
            if (message.isEmpty()) {
                showAlertDialog(get_string_by_name("contact_message_is_empty"));
                return false;
            }
        }
        // Reached in both modes, so the done path also sends partly filled forms.
        request_contact_send(name, email, message);
        return true;
    }

// network calls

    private void request_contact_send(String name, String email, String message) {
        // The base URL and session cookie come from the shared preference file; the request closes
        // the connection and gives up after 30 seconds.
        String base_url = getSharedPreferenceString(PREFERENCE_FILE, "url");
        String my_cookie = getSharedPreferenceString(PREFERENCE_FILE, "cookie");
        String dummy = String.valueOf(getSharedPreferenceInt(PREFERENCE_FILE, "dummy", 0));
        Ion.with(this).load(base_url + "mobile_contact.php")
                .setHeader("Connection", "close").setTimeout(30000)
                .setBodyParameter("name", name)
                .setBodyParameter("email", email)
                .setBodyParameter("message", message)
                .setBodyParameter("cook", "3")
                .setBodyParameter("cookie", my_cookie)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override                               // return here when the request completes
                    public void onCompleted(Exception e, JsonObject result) {
                        // The reply is handled asynchronously, after send_contact has already
                        // returned true.
                        process_contact_sent_callback(e, result);   // continue async processing with this JSON result
                    }
                });
    }

// this gets executed after the alert box is closed

    @Override
    public void onAlertDialogClose(AlertDialog dialog)
    {
        // Runs for every alert dialog this activity closes, so the flag decides whether the close
        // means success.
        if (okay_to_finish) finish();
    }

// process the callback from the server

    private void process_contact_sent_callback(Exception e, JsonObject result) {
        if (e != null) {                                                    // check for network error
            show_io_error(e, null, "contact");
            return;
        }
        // A reply that parsed but carries an "error" key counts as a server failure and leaves
        // okay_to_finish false.
        if (result.has("error")) {                                          // check for server error
            show_io_error(null, result, "contact");
            return;
        }
        okay_to_finish = true;                                          // after the alert box is closed, finish this activity
        SimpleDialog.with(this).showAlertDialog(get_string_by_name("contact_acknowledge_information_sent"));
    }

    // invoked by onClick property of the "done" button

    public void contact_done(View v) {
        // Because send_contact(false) always returns true, this finishes immediately, before any
        // reply to a send it started arrives.
        if (send_contact(false)) {
            finish();
        }
    }

    // invoked by onClick property of the "send" button

    public void contact_send(View v) {
        // The return value is ignored; the activity stays open until the acknowledgement dialog is
        // closed.
        send_contact(true);
    }

}
