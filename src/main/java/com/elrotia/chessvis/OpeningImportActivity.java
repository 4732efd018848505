/*
 * Lets the user pick a name for receiving imported repertoires and lists the import history
 * fetched from a server, opening the repertoire manager for a chosen row. Every server exchange
 * goes through request_import_info, which posts an action code and hands the JSON reply to
 * process_import_info_callback. Action "1" loads the name and history, "2" reloads only the
 * history, and "3" submits a new name. The history is held as five parallel string arrays indexed
 * by row position; CustomAdapter reads them to draw rows and onItemClick reads them to pick an id.
 * These arrays, the name and the button state are saved and restored, so the initial request runs
 * only on a fresh start.
 */
package com.elrotia.chessvis;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import stanford.androidlib.SimpleDialog;

public class OpeningImportActivity extends HenryActivity {

    /**
     * Preferences file from which request_import_info reads the server url, the cookie and the
     * stored counter value.
     */
    private String PREFERENCE_FILE = "chessvispref";

    private final int OPENING_REPERTOIRE_MANAGER_ACTIVITY_CODE = 104;

    /**
     * Name last confirmed by the server; the text watcher keeps the set button disabled while the
     * field matches it.
     */
    String download_name;
    /**
     * Name typed when the set button was pressed; it is copied into download_name only when the
     * server answers name_status "1".
     */
    String new_email_name;

    /**
     * Parallel arrays with one entry per history row, each split on tabs from one field of the
     * server reply; index i in every array describes row i.
     */
    String []download_ids;
    String []download_dates;
    String []download_emails;
    String []download_subjects;
    String []download_games;

    String repertoire_translated;
    String repertoires_translated;

    /**
     * Row count reported by the server; CustomAdapter.getCount returns this value rather than an
     * array length.
     */
    int download_history_count = 0;

    String selected_download_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        set_layout_direction();
        setContentView(R.layout.activity_opening_import);

        // The screen width in pixels is used below to choose between long and short button labels.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;

        setup_email();

        repertoire_translated = get_string_by_name("universal_button_repertoire");
        repertoires_translated = get_string_by_name("opening_import_reportoires_string");

        TextView title = findTextView(R.id.opening_import_title);
        title.setText(get_string_by_name("opening_import_title"));

        String instruction_string = get_string_by_name("opening_import_instruction_string");
        TextView instruction = findTextView(R.id.opening_import_instruction);
        instruction.setText(instruction_string + "\n");

        TextView subject = findTextView(R.id.opening_import_subject);
        subject.setText("**** " + get_string_by_name("opening_import_subject_string"));

        TextView below_subject = findTextView(R.id.opening_import_below_subject);
        below_subject.setText(get_string_by_name("opening_import_below_subject_string"));

        TextView history = findTextView(R.id.opening_import_history);
        history.setText("*** " + get_string_by_name("opening_import_history_title") + " ***");

        Button set_user_button = findButton(R.id.set_user_button);
        set_user_button.setTextSize(20);
        // measure(0,0) asks for the natural width with no constraint, using the text the button
        // has before setText. If that width exceeds a third of the screen, the short label is
        // used: on a 1080-pixel screen, a measured 400 exceeds 360.
        set_user_button.measure(0,0);
        int bw = set_user_button.getMeasuredWidth();
        if (bw > width / 3) {
            set_user_button.setText(get_string_by_name("opening_import_button_set_name_short"));
        } else {
            set_user_button.setText(get_string_by_name("opening_import_button_set_name"));
        }


        Button button_refresh = findButton(R.id.refresh_button);
        button_refresh.setTextSize(20);
        button_refresh.measure(0,0);
        bw = button_refresh.getMeasuredWidth();
        if (bw > width / 3) {
            button_refresh.setText(get_string_by_name("opening_import_button_refresh_short"));
        } else {
            button_refresh.setText(get_string_by_name("opening_import_button_refresh_download"));
        }

        Button button_help = findButton(R.id.help_button);
        String string_help = get_string_by_name("universal_help");
        button_help.setText(string_help);
        button_help.setTextSize(20);

        // recreating the activity
        if (savedInstanceState != null) {
            // don't download again
        } else {
            // Only a fresh start triggers the initial load; on recreation, onRestoreInstanceState
            // refills the list from the bundle instead.
            request_import_info("1", "");
        }
    }


    /**
     * True only when the whole sequence matches Android's email address pattern, not merely a part
     * of it.
     */
    boolean isEmailValid(CharSequence email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public void setup_email() {
        final EditText email_edit_text = $(R.id.email_name);
        email_edit_text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void afterTextChanged(Editable editable) {
                // Re-evaluated on every edit: the set button is enabled only for a non-empty name
                // that differs from download_name. Before the first reply download_name is null,
                // so any non-empty text enables the button.
                String s = email_edit_text.getText().toString();
                Button but = findButton(R.id.set_user_button);
                if (s.equals(download_name) || s.isEmpty()) {
                    but.setEnabled(false);
                } else {
                    but.setEnabled(true);
                }
            }
        });
    }

    public void update_name_click(View v) {
        EditText et = $(R.id.email_name);
        new_email_name = et.getText().toString();
        if (!isEmailValid(new_email_name + "@import.example")) {
            String string_invalid_email = get_string_by_name("opening_import_email_invalid");
            SimpleDialog.with(this).showAlertDialog(string_invalid_email);
        } else {
            request_import_info("3", new_email_name);
        }
    }

    public void refresh_click(View v) {
        // Action "2" reloads only the history and leaves the name field untouched.
        request_import_info("2", "");
    }

    public void help_click(View v) {
        Intent intent = new Intent(this, HelpActivity.class);
        intent.putExtra("page", "opening_import");
        startActivity(intent);
    }


    /**
     * Draws history rows from the activity's parallel arrays rather than from the ArrayAdapter's
     * own storage, so the adapter holds no row data itself.
     */
    public class CustomAdapter extends ArrayAdapter {

        private String []fenids_inside_adapter;


        public CustomAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }



        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder hold;
            View row;

            // A recycled row keeps its holder in the tag, so findViewById runs only once per
            // inflated row.
            if (convertView == null) {

                hold = new ViewHolder(position);
                row = LayoutInflater.from(getContext()).inflate(R.layout.list_element_import_download, null);

                hold.date_textview = row.findViewById(R.id.download_date_text);
                hold.email_textview = row.findViewById(R.id.download_email_text);
                hold.subject_textview = row.findViewById(R.id.download_subject_text);

                row.setTag(hold);

            } else {

                row = convertView;
                hold = (ViewHolder)row.getTag();
            }

            hold.position = position;

            // The game count and a singular or plural label follow the date; only a count of
            // exactly "1" selects the singular word.
            String rep_text = (download_games[position].equals("1") ? " " + repertoire_translated : " " + repertoires_translated);
            String date_text = download_dates[position] + "  " +  download_games[position] + rep_text ;
            hold.date_textview.setText(date_text);
            // String.split drops trailing empty strings, so "a\tb\t\t" yields two entries; these
            // length checks show empty text for rows whose email or subject was blank at the end.
            String st = (download_emails.length > position ? download_emails[position] : "");
            hold.email_textview.setText(st);
            st = (download_subjects.length > position ? download_subjects[position] : "");
            hold.subject_textview.setText(st);

            return row;
        }





        @Override
        public String getItem(int position) {
            return fenids_inside_adapter[position];
        }
        @Override
        public int getCount() {
            // The row count comes from the server's download_count field.
            return download_history_count;
        }
        @Override
        public long getItemId(int position) {
            return position;
        }
        @Override
        public int getItemViewType(int position) {
            // Every row uses the same layout, so there is a single view type.
            return 0;
        }
        @Override
        public int getViewTypeCount() {
            return 1;
        }
    }


    public class ViewHolder {

        TextView date_textview;
        TextView email_textview;
        TextView subject_textview;

        int position;

        public ViewHolder(int pos) {
            position = pos;
        }
    }


    private  void setup_list() {
        ListView list_view = findById(R.id.download_list_view);
        // A new adapter is built on each call and reads the current arrays on every getView, so
        // calling this after the arrays change redraws the list.
        CustomAdapter custom_adapter = new CustomAdapter(this, R.id.download_date_text);
        list_view.setAdapter(custom_adapter);
        // Row taps are delivered to this activity's onItemClick.
        list_view.setOnItemClickListener(this);
        list_view.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    }

    @Override
    public void onItemClick(ListView l, int position) {
        // The position indexes download_ids directly, matching the row order that CustomAdapter
        // draws.
        selected_download_id = download_ids[position];
        Intent intent = new Intent(this, RepertoireManagerActivity.class);
        intent.putExtra("from", "import");
        intent.putExtra("download", selected_download_id);
        startActivityForResult(intent, OPENING_REPERTOIRE_MANAGER_ACTIVITY_CODE);
    }

    private void request_import_info(String action, String name) {

        // The server address, session cookie and stored counter come from preferences; the time is
        // sent as Unix seconds.
        String url = getSharedPreferenceString(PREFERENCE_FILE, "url");
        String cookie = getSharedPreferenceString(PREFERENCE_FILE, "cookie");
        String dummy_string = String.valueOf(getSharedPreferenceInt(PREFERENCE_FILE, "dummy", 0));
        String time_string = String.valueOf(System.currentTimeMillis() / 1000);

        // Posts the parameters as a form body with a 30-second timeout and parses the reply as
        // JSON; the callback receives either an exception or the object.
        Ion.with(this)
                .load(url + "get2_import_info.php")
                .setHeader("Connection", "close")
                .setTimeout(30000)
                .setBodyParameter("cook", "3")
                .setBodyParameter("cookie", cookie)
                .setBodyParameter("dummy", dummy_string)
                .setBodyParameter("time", time_string)
                .setBodyParameter("action", action)
                .setBodyParameter("name", name)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        process_import_info_callback(e, result);
                    }
                });
    }


    private void process_import_info_callback(Exception e, JsonObject result) {

        // A transport failure, or a reply carrying an "error" key, stops processing before the
        // cookie is updated or any field is read.
        if (e != null) {
            show_io_error(e, null, "import info");
            return;
        }

        if (result.has("error")) {
            show_io_error(null, result, "import info");
            return;
        }

        update_cookie(result);

        // The reply echoes the action, which selects the fields read below; each branch expects
        // its fields to be present.
        String action = result.get("action").getAsString();

        final EditText email_edit_text = $(R.id.email_name);
        // Only the initial load sets download_name; an empty name leaves the field's text as it
        // is.
        if (action.equals("1")) {
            download_name = result.get("name").getAsString();
            if (!download_name.isEmpty()) {
                email_edit_text.setText(download_name);
            }
        }

        if (action.equals("1") || action.equals("2")) {
            String ids_string = result.get("id").getAsString();
            // Each field is one tab-separated string whose pieces line up by row position with the
            // other fields.
            download_ids = ids_string.split("\t");
            String dates_string = result.get("date").getAsString();
            download_dates = dates_string.split("\t");
            String emails_string = result.get("from").getAsString();
            download_emails = emails_string.split("\t");
            String subject_string = result.get("subject").getAsString();
            download_subjects = subject_string.split("\t");
            String games_string = result.get("game_count").getAsString();
            download_games = games_string.split("\t");
            download_history_count = result.get("download_count").getAsInt();

            ListView list_view = findById(R.id.download_list_view);
            // Rebuilds the adapter so the list shows the new arrays.
            setup_list();
            list_view.invalidate();
        }
        if (action.equals("3")) {
            String name_status = result.get("name_status").getAsString();
            Button button = findButton(R.id.set_user_button);
            // The button is disabled after every name reply; the watcher re-enables it on the next
            // edit that differs from download_name.
            button.setEnabled(false);
            if (name_status.equals("1")) {
                // Status "1" accepts the name, so it becomes the value the watcher compares
                // against; "2" and "3" only show messages and keep the old name.
                download_name = new_email_name;
                String msg = get_string_by_name( "opening_import_download_email");
                SimpleDialog.with(this).showAlertDialog(msg);
                return;
            }
            if (name_status.equals("2")) {
                String msg = get_string_by_name( "opening_import_name_taken");
                SimpleDialog.with(this).showAlertDialog(msg);
                return;
            }
            if (name_status.equals("3")) {
                String msg = get_string_by_name( "opening_import_name_didnt_change");
                SimpleDialog.with(this).showAlertDialog(msg);
                return;
            }
        }


    }



    @Override
    public void onSaveInstanceState(Bundle outstate){
        outstate.putString("download_name", download_name);
        outstate.putString("new_email_name", new_email_name);
        outstate.putInt("download_history_count", download_history_count);
        outstate.putStringArray("download_ids", download_ids);
        outstate.putStringArray("download_dates", download_dates);
        outstate.putStringArray("download_emails", download_emails);
        outstate.putStringArray("download_subjects", download_subjects);
        outstate.putStringArray("download_games", download_games);
        EditText email_edit_text = $(R.id.email_name);
        String email_name = email_edit_text.getText().toString();
        Button set_button = findButton(R.id.set_user_button);
        boolean set_button_enabled = set_button.isEnabled();
        // The typed text and the button state are saved apart from download_name, so a half-edited
        // name survives recreation.
        outstate.putString("edit_text", email_name );
        outstate.putBoolean( "button_state", set_button_enabled );

        super.onSaveInstanceState(outstate);
    }



    @Override
    public void onRestoreInstanceState(Bundle instate){
        super.onRestoreInstanceState(instate);
        download_name = instate.getString("download_name");
        new_email_name = instate.getString("new_email_name");
        download_history_count = instate.getInt("download_history_count");
        download_ids = instate.getStringArray("download_ids");
        download_dates = instate.getStringArray("download_dates");
        download_emails = instate.getStringArray("download_emails");
        download_subjects = instate.getStringArray("download_subjects");
        download_games = instate.getStringArray("download_games");

        // Rebuilds the list from the restored arrays, because onCreate skipped the request on
        // recreation.
        setup_list();

        EditText email_edit_text = $(R.id.email_name);
        Button set_button = findButton(R.id.set_user_button);
        String email_name = instate.getString("edit_text");
        boolean set_button_enabled = instate.getBoolean( "button_state" );
        // The setText below fires the text watcher, which recomputes the button state from the
        // restored text and download_name after this setEnabled.
        set_button.setEnabled( set_button_enabled );
        email_edit_text.setText( email_name );
    }


}
