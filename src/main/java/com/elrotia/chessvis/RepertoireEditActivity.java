/*
 * Lets the user add, edit, copy or delete a repertoire slot, with the mode chosen by the intent's
 * "action" extra. For any mode but add, onCreate asks the server for the slot's name, description
 * and colour and fills the form with them; add starts with an empty form and white selected. The
 * save button reads the form, validates it for every mode except delete, and posts it with the raw
 * action string. A reply with an empty code finishes with changed set to true, while cancel and
 * back finish with changed set to false. The fields are saved and restored across recreation, and
 * onCreate skips the server fetch when a saved state exists.
 */
package com.elrotia.chessvis;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import stanford.androidlib.SimpleDialog;

public class RepertoireEditActivity extends HenryActivity {

    private String PREFERENCE_FILE = "chessvispref";
    /**
     * The raw action string, sent back unchanged to the server as the action parameter.
     */
    String intent_action;
    String slot_id, repname, repdescription;
    /**
     * playing_white is 1 for white and 0 for black; save refuses values of 2 or more.
     */
    int action_number, playing_white;
    private static final int ACTION_ADD = 1;
    private static final int ACTION_EDIT = 2;
    private static final int ACTION_COPY = 3;
    private static final int ACTION_DELETE = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        set_layout_direction();
        setContentView(R.layout.activity_repertoire_edit);
        Intent intent = getIntent();
        intent_action = intent.getStringExtra("action");
        slot_id = intent.getStringExtra("slot_id");
        // The action extra must be present; any string other than add, delete or copy, including
        // edit, selects ACTION_EDIT.
        if(intent_action.equals("add")){
            action_number = ACTION_ADD;
            playing_white = 1;
            RadioButton white_button = findRadioButton(R.id.repertoire_edit_white);
            white_button.setChecked(true);
        }
        else if(intent_action.equals("delete")) action_number = ACTION_DELETE;
        else if(intent_action.equals("copy")) action_number = ACTION_COPY;
        else action_number = ACTION_EDIT;
        setup_text();
        // The empty branch skips the fetch when adding, which has nothing to load, or when
        // recreating, where onRestoreInstanceState refills the form instead.
        if(savedInstanceState != null || action_number == ACTION_ADD){}
        else request_get_repertoire_info();
    }

    private void setup_text(){
        findButton(R.id.repertoire_edit_save).setText(get_string_by_name("universal_button_save"));
        findButton(R.id.repertoire_edit_cancel).setText(get_string_by_name("universal_button_cancel"));
        findTextView(R.id.repertoire_edit_title).setText(get_string_by_name("repertoire_edit_title"));
        findTextView(R.id.repertoire_name_label).setText(get_string_by_name("universal_name_string"));
        findTextView(R.id.repertoire_description_label).setText(get_string_by_name("repertoire_edit_description_label"));
        findTextView(R.id.repertoire_edit_play_as).setText(get_string_by_name("repertoire_edit_play_as_string") + ":");
        findTextView(R.id.repertoire_edit_white).setText(get_string_by_name("universal_white_string"));
        findTextView(R.id.repertoire_edit_black).setText(get_string_by_name("universal_black_string"));
    }

    /**
     * Posts the cookie and the slot id; the reply is handled by process_repertoire_info_callback.
     */
    private void request_get_repertoire_info(){
        String URL = getSharedPreferenceString(PREFERENCE_FILE, "url");
        String cookie = getSharedPreferenceString(PREFERENCE_FILE, "cookie");
        int dummy = getSharedPreferenceInt(PREFERENCE_FILE, "dummy", 0);
        Ion.with(this)
                .load(URL + "get2_rep_info.php")
                .setHeader("Connection", "close")
                .setTimeout(30000)
                .setBodyParameter("cook", "3")
                .setBodyParameter("cookie", cookie)
                .setBodyParameter("slot_id", slot_id)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject jsonObject) {
                        process_repertoire_info_callback(e, jsonObject);
                    }
                });

    }

    private void process_repertoire_info_callback(Exception e, JsonObject jsonObject){
        if(e != null){
            show_io_error(e, null, "get repertoire info");
            return;
        }

        if(jsonObject.has("error")){
            show_io_error(null, jsonObject, "get repertoire info");
            return;
        }

        // The reply goes to update_cookie before the repertoire fields are read from it.
        update_cookie(jsonObject);
        playing_white = jsonObject.get("playing").getAsInt();
        repname = jsonObject.get("repname").getAsString();
        repdescription = jsonObject.get("repdesc").getAsString();

        RadioButton white_button = findRadioButton(R.id.repertoire_edit_white);
        RadioButton black_button = findRadioButton(R.id.repertoire_edit_black);
        // Both buttons are set explicitly, so a playing value other than 0 or 1 leaves neither one
        // checked.
        white_button.setChecked(playing_white == 1);
        black_button.setChecked(playing_white == 0);

        EditText name_text = findEditText(R.id.repertoire_name);
        EditText description_text = findEditText(R.id.repertoire_description);

        name_text.setText(repname);
        description_text.setText(repdescription);

        // In delete mode the loaded name and description stay visible, and the save button is
        // relabelled as delete and enabled.
        if(action_number == ACTION_DELETE){
            Button save_button = findButton(R.id.repertoire_edit_save);
            save_button.setText(get_string_by_name("universal_button_delete"));
            save_button.setEnabled(true);
        }

    }


    private void request_set_repertoire_info(){
        String URL = getSharedPreferenceString(PREFERENCE_FILE, "url");
        String cookie = getSharedPreferenceString(PREFERENCE_FILE, "cookie");
        int dummy = getSharedPreferenceInt(PREFERENCE_FILE, "dummy", 0);
        // Only 1 maps to "1"; any other value, including an out-of-range one, is sent as "0".
        String is_white = playing_white == 1 ? "1" : "0";
        Ion.with(this)
                .load(URL + "set2_rep_info.php")
                .setHeader("Connection", "close")
                .setTimeout(30000)
                .setBodyParameter("cook", "3")
                .setBodyParameter("cookie", cookie)
                .setBodyParameter("repname", repname)
                .setBodyParameter("repdesc", repdescription)
                .setBodyParameter("white", is_white)
                .setBodyParameter("slot_id", slot_id)
                .setBodyParameter("action", intent_action)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject jsonObject) {
                        process_set_repertoire_info_callback(e, jsonObject);
                    }
                });

    }

    private void process_set_repertoire_info_callback(Exception e, JsonObject jsonObject){
        if(e != null){
            show_io_error(e, null, "set repertoire info");
            return;
        }

        if(jsonObject.has("error")){
            show_io_error(null, jsonObject, "set repertoire info");
            return;
        }

        update_cookie(jsonObject);
        // An empty code means the change was accepted; any other code is appended to the error
        // message, and the activity stays open so the user can retry.
        String error_code = jsonObject.get("code").getAsString();
        if(error_code.equals("")){
            Intent data_intent = new Intent();
            data_intent.putExtra("changed", true);
            setResult(RESULT_OK, data_intent);
            this.finish();
        }
        else {
            SimpleDialog.with(this).showAlertDialog(
                    get_string_by_name("opening_repertoire_change_error") + " " + error_code);
        }
    }


    /**
     * Both buttons are toggled by hand and the choice is recorded in playing_white for the next
     * save.
     */
    @SuppressWarnings("UnusedParameters")
    public void play_as_black_click(View v){
        RadioButton black_button = findRadioButton(R.id.repertoire_edit_black);
        RadioButton white_button = findRadioButton(R.id.repertoire_edit_white);
        black_button.setChecked(true);
        white_button.setChecked(false);
        playing_white = 0;
    }

    public void play_as_white_click(View v){
        RadioButton black_button = findRadioButton(R.id.repertoire_edit_black);
        RadioButton white_button = findRadioButton(R.id.repertoire_edit_white);
        black_button.setChecked(false);
        white_button.setChecked(true);
        playing_white = 1;
    }

    /**
     * A changed value of false tells the caller there is nothing to reload.
     */
    public void repertoire_cancel_click(View v){
        Intent data_intent = new Intent();
        data_intent.putExtra("changed", false);
        setResult(RESULT_OK, data_intent);
        this.finish();
    }

    @Override
    public void onBackPressed(){
        repertoire_cancel_click(null);
    }

    /**
     * The text fields are read at save time, so edits typed since loading are what get sent.
     */
    public void repertoire_save_click(View v){
        EditText name_text = findEditText(R.id.repertoire_name);
        EditText description_text = findEditText(R.id.repertoire_description);
        repname = name_text.getText().toString();
        repdescription = description_text.getText().toString();

        // Delete skips both checks and sends whatever the form currently holds.
        if(action_number != ACTION_DELETE) {
            if(repname.equals("")) {
                SimpleDialog.with(this).showAlertDialog(
                        get_string_by_name("opening_repertoire_name_blank"));
                return;
            }

            // Only values of 2 or more are refused; a server-sent 2, for example, leaves neither
            // button checked and blocks saving until a colour is clicked.
            if(playing_white >= 2) {
                SimpleDialog.with(this).showAlertDialog(
                        get_string_by_name("opening_repertoire_pick_color"));
                return;
            }
        }

        request_set_repertoire_info();
    }

    /**
     * Stores every field that onRestoreInstanceState reads back, because onCreate does not refetch
     * from the server when recreated.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState){
        savedInstanceState.putString("intent_action", intent_action);
        savedInstanceState.putString("slot_id", slot_id);
        savedInstanceState.putString("repname", repname);
        savedInstanceState.putString("repdescription", repdescription);
        savedInstanceState.putInt("action_number", action_number);
        savedInstanceState.putInt("playing_white", playing_white);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState){
        super.onRestoreInstanceState(savedInstanceState);
        intent_action = savedInstanceState.getString("intent_action");
        slot_id = savedInstanceState.getString("slot_id");
        repname = savedInstanceState.getString("repname");
        repdescription = savedInstanceState.getString("repdescription");
        action_number = savedInstanceState.getInt("action_number");
        playing_white = savedInstanceState.getInt("playing_white");

        RadioButton white_button = findRadioButton(R.id.repertoire_edit_white);
        RadioButton black_button = findRadioButton(R.id.repertoire_edit_black);
        white_button.setChecked(playing_white == 1);
        black_button.setChecked(playing_white == 0);

        EditText name_text = findEditText(R.id.repertoire_name);
        EditText description_text = findEditText(R.id.repertoire_description);

        name_text.setText(repname);
        description_text.setText(repdescription);

    }
}
