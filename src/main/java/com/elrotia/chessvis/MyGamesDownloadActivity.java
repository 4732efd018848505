package com.elrotia.chessvis;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;

/**
 * Activity where the user enters their Lichess and Chess.com usernames and
 * starts downloading their games. Uses layout activity_my_games_download.
 */
public class MyGamesDownloadActivity extends HenryActivity {

    /**
     * Name of shared preferences file for the app.
     */
    private final String PREFERENCE_FILE = "chessvispref";

    /**
     * No username saved yet; the download button is disabled.
     */
    private final int STATE_USERNAME_EMPTY = 1;

    /**
     * Database says downloading: user cannot change contents of username text field, and
     * button says Check downloads.
     */
    private final int STATE_BUSY_DOWNLOADING = 2;

    /**
     * The text field has text in it that differs from the saved username.
     * The button checks the new name before it is saved.
     */
    private final int STATE_USERNAME_CHANGED = 3;

    /**
     * Text field not changed from saved username.
     * Okay to initiate a download process.
     */
    private final int STATE_CAN_DOWNLOAD = 4;


    /**
     * Database says Lichess downloading status: time through successful download;
     * 0=none.
     */
    int lichess_last_download_time;

    /**
     * Database says Lichess downloading status: datetime string in UTC through successful download;
     * empty=none.
     */
    String lichess_last_download_string;

    /**
     * Database says Lichess downloading status: user name on Lichess; empty
     * string means none has been set up yet.
     * Not null.
     */
    String lichess_name;

    /**
     * Database says Lichess downloading status: are we in the middle of downloading now?
     * Value greater than 0 means yes.
     */
    int lichess_is_downloading;

    /**
     * Database says Chess.com downloading status: year*12+month through successful download;
     * 0=none.
     */
    int chesscom_last_download_yearmon;

    /**
     * Database says Chess.com downloading status: user name on Chess.com; empty
     * string means none has been set up yet.
     * Not null.
     */
    String chesscom_name;

    /**
     * Database says Chess.com downloading status: are we in the middle of downloading now?
     * Value greater than 0 means yes.
     */
    int chesscom_is_downloading;

    /**
     * Computable state of Lichess's text field vs. database value. See STATE_* constants.
     */
    int lichess_state=0;

    /**
     * Computable state of Chess.com's text field vs. database value. See STATE_* constants.
     */
    int chesscom_state=0;



    /**
     * Create the Activity, putting up the UI and initiate a server call to get the username.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        set_layout_direction();

        setContentView(R.layout.activity_my_games_download);
        // The views must already exist, so this runs after setContentView.
        setup_text();
        // true fills the text fields from the server; this is the only caller that does.
        request_user_game_metadata(true);   // figure out UI from database
    }


    /**
     * Set text in all text fields and button text. Happens once, but run AFTER setContentView().
     */
    private void setup_text() {
        String temp;
        TextView tv;

        tv=findById(R.id.enter_username_title);
        tv.setText(get_string_by_name("enter_usernames")+":");

        tv=findById(R.id.lichess_username_label);
        tv.setText(get_string_by_name("universal_lichess"));

        tv=findById(R.id.chesscom_username_label);
        tv.setText(get_string_by_name("universal_chesscom"));


        Button bt;
        bt = findButton(R.id.download_lichess);
        // The newline puts the site name on a second line of the button.
        temp = get_string_by_name("universal_download")+"\n"+get_string_by_name("universal_lichess");
        bt.setText(temp);

        bt = findButton(R.id.download_chesscom);
        temp = get_string_by_name("universal_download")+"\n"+get_string_by_name("universal_chesscom");
        bt.setText(temp);
    }



    /**
     * Request whole user object (or as much as currently exists) database. Used several times.
     *
     * @param update_usernames Also take the usernames from the server and put them in the text fields.
     */
    private void request_user_game_metadata(boolean update_usernames) {
        String url = getSharedPreferenceString(PREFERENCE_FILE, "url");
        String cookie = getSharedPreferenceString(PREFERENCE_FILE, "cookie");
        // All three preference values are read on every request rather than kept in fields.
        String dummy = String.valueOf(getSharedPreferenceInt(PREFERENCE_FILE, "dummy", 0));

        Ion.with(this)
                .load(url + "get7_user_game_metadata.php")
                .setHeader("Connection", "close")
                .setTimeout(30000) // ms
                .setBodyParameter("cook", "3")
                .setBodyParameter("cookie", cookie)
                .setBodyParameter("dummy", dummy)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject json_root) {
                        process_user_game_metadata_callback(e, json_root, update_usernames);
                    }
                });
    }



    /**
     * Process JSON response from server. Do everything:
     * <p>
     * Save values from database.
     * Set everything relevant on UI.
     *
     * @param e         Exception object or null if no problem, e.g. when the network is down.
     * @param json_root Root of the JSON document.
     *                  <p>
     *                  Also pick up new cookie from JSON, if any.
     *                  If the JSON contains error or e is not null, then display the error on screen and then exit.
     * @param update_usernames Also take the usernames from the server and put them in the text fields.
     */
    private void process_user_game_metadata_callback(Exception e, JsonObject json_root, boolean update_usernames) {

        // json_root may be null when e is set, so return before touching it.
        if (e != null) {
            show_io_error(e, null, "user game metadata");
            return;
        }

        // Every get() below assumes its key is present. Gson returns null for a missing key, and
        // the getAs* call would then throw, so error replies must be filtered out first.
        if (json_root.has("error")) {
            show_io_error(null, json_root, "user game metadata");
            return;
        }

        // The cookie is taken only from a reply that passed both error checks.
        update_cookie(json_root);

        /*
        Save all server values in their instance variables.
         */
        if (update_usernames) {
            // Names are replaced only when update_usernames is true. A refresh from a button click
            // keeps the in-memory names, which process_save_new_username_callback may have set
            // after a successful rename.
            lichess_name = json_root.get("lichess_name").getAsString();
        }

        lichess_last_download_string = json_root.get("lichess_downstring").getAsString();
        lichess_last_download_time = json_root.get("lichess_downtime").getAsInt();
        lichess_is_downloading = json_root.get("lichess_is_downloading").getAsInt();
        if (update_usernames) {
            chesscom_name = json_root.get("chesscom_name").getAsString();
        }
        chesscom_last_download_yearmon = json_root.get("chesscom_downyearmon").getAsInt();
        chesscom_is_downloading = json_root.get("chesscom_is_downloading").getAsInt();


        /*
        Put saved values in UI. Text field, and TextViews describing values. Decide main state.
         */
        EditText et;
        TextView tv;

        et = $(R.id.lichess_username);
        EditText cc_et = $(R.id.chesscom_username);

        if (update_usernames) {
            et.setText(lichess_name);
            cc_et.setText(chesscom_name);
        }
        // Only onCreate passes update_usernames=true, so on that first call the text fields are
        // filled before any TextWatcher exists. The initial setText therefore does not clear the
        // status or flip the state to STATE_USERNAME_CHANGED. Later replies keep those watchers.
        if (update_usernames) {
            setup_username_listeners();
        }

        // lichess download description
        Button bt = findButton(R.id.download_lichess);
        // lichess_name must be non-null here. It is set from the server on the first call, and
        // later calls reuse the stored value.
        if (lichess_name.isEmpty()) {
            // no username set: user must enter lichess username first
            lichess_state = STATE_USERNAME_EMPTY;
            // With no saved name the button is disabled. Typing a name enables it through the
            // TextWatcher, in STATE_USERNAME_CHANGED.
            bt.setEnabled(false);
        } else {
            String temp;
            // construct text to describe what we know about past and current downloads
            if (lichess_is_downloading>0) {
                // busy downloading downloads
                lichess_state = STATE_BUSY_DOWNLOADING;
                temp = "*** " +
                        get_string_by_name("busy_downloading") +
                        " ***\n";
                // While busy, an empty date string means no range has finished yet, so show
                // "beginning" instead of a "to" date.
                if (lichess_last_download_string.isEmpty()) {
                    temp = temp +
                            get_string_by_name("universal_lichess") +
                            " " +
                            get_string_by_name("download_process_beginning");
                }
                else {
                    temp = temp +
                            get_string_by_name("universal_lichess") + " " +
                            get_string_by_name("download_process_to") +
                            ":\n" +
                            lichess_last_download_string + " (UTC)";
                }
                // The button stays enabled while busy so that a click can re-read the metadata and
                // check progress.
                bt.setEnabled(true);
                bt.setText(get_string_by_name("universal_check") +" "+get_string_by_name("universal_download") +"\n"+get_string_by_name("universal_lichess"));
                // The username field is locked while the server downloads, so the name cannot
                // change mid-download.
                et.setEnabled(false);
            }
            else {
                // not busy
                lichess_state = STATE_CAN_DOWNLOAD;
                // The saved time decides whether downloads exist, but the UTC string is what is
                // shown. The two fields are expected to agree.
                if (lichess_last_download_time>0) {
                    // there have been downloads
                    temp = get_string_by_name("universal_lichess") + " "+
                            get_string_by_name("download_through")+":\n"+
                        lichess_last_download_string+" (UTC)";
                }
                else {
                    // no downloads yet
                    temp = get_string_by_name("server_no")+" "+get_string_by_name("universal_lichess")+" "+get_string_by_name("download_yet")+".\n"+get_string_by_name("click_download");
                }
                bt.setEnabled(true);
                bt.setText(get_string_by_name("universal_download") +"\n"+get_string_by_name("universal_lichess"));
                et.setEnabled(true);
            }
            // The speed note is appended in both the busy and idle branches. Chess.com has no such
            // note.
            temp = temp +
                    "\n(" +
                    get_string_by_name("lichess_download_speed") +
                    ")";
            tv=findById(R.id.lichess_status);
            tv.setText(temp);
        }

        bt = findButton(R.id.download_chesscom);
        // Same decision tree as Lichess, but Chess.com progress is a year-month count, not a time
        // and string pair.
        if (chesscom_name.isEmpty()) {
            chesscom_state = STATE_USERNAME_EMPTY;
            bt.setEnabled(false);
        }
        else {
            String temp;
            // construct text to describe what we know about past and current downloads
            if (chesscom_is_downloading>0) {
                chesscom_state = STATE_BUSY_DOWNLOADING;
                // busy downloading downloads
                temp = "*** " +
                        get_string_by_name("busy_downloading") +
                        " ***\n";
                // While busy, a zero year-month means no month has finished yet.
                if (chesscom_last_download_yearmon == 0) {
                    temp = temp +
                            get_string_by_name("universal_chesscom") + " " +
                            get_string_by_name("download_process_beginning");
                }
                else {
                    // Decode year*12+month (1-12). For example, 24281 gives (24281-1)/12 = 2023 and
                    // (24281-1)%12+1 = 5, and December's 24288 gives year 2023, month 12.
                    int display_year=(chesscom_last_download_yearmon-1)/12;
                    int display_month =(chesscom_last_download_yearmon-1)%12+1;
                    temp = temp +
                            get_string_by_name("universal_chesscom") + " " +
                            get_string_by_name("download_through")+":\n"+
                            get_string_by_name("subscribe_button_year") + ": "+
                            display_year + " "+
                            get_string_by_name("subscribe_button_month")+": "+
                            display_month;
                }
                bt.setEnabled(true);
                bt.setText(get_string_by_name("universal_check") +" "+get_string_by_name("universal_download") +"\n"+get_string_by_name("universal_chesscom"));
                cc_et.setEnabled(false);
            }
            else {
                chesscom_state = STATE_CAN_DOWNLOAD;
                if (chesscom_last_download_yearmon>0) {
                    // there have been downloads
                    int display_year=(chesscom_last_download_yearmon-1)/12;
                    int display_month =(chesscom_last_download_yearmon-1)%12+1;
                    // extract downloaded yearmon
                    temp = get_string_by_name("universal_chesscom") + " "+
                            get_string_by_name("download_through")+":\n"+
                            get_string_by_name("subscribe_button_year") + ": "+
                            display_year + " "+
                            get_string_by_name("subscribe_button_month")+": "+
                            display_month;
                }
                else {
                    // no downloads yet
                    temp = get_string_by_name("server_no")+" "+
                            get_string_by_name("universal_chesscom")+" "+
                            get_string_by_name("download_yet")+".\n"+
                            get_string_by_name("click_download");
                }
                bt.setEnabled(true);
                bt.setText(get_string_by_name("universal_download") +"\n"+get_string_by_name("universal_chesscom"));
                cc_et.setEnabled(true);
            }
            tv=findById(R.id.chesscom_status);
            tv.setText(temp);
        }
    }

    /**
     * Setup listener callbacks for user changing their username. When
     * they have done something (anything), show that.
     */
    void setup_username_listeners() {
        final EditText lichess_username= $(R.id.lichess_username);
        lichess_username.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                TextView tv;
                tv=findById(R.id.lichess_status);
                // Any edit hides the stale status text, since it described the saved name.
                tv.setText("");
            }

            @Override
            public void afterTextChanged(Editable s) {
                String username=lichess_username.getText().toString();
                Button bt = findButton(R.id.download_lichess);
                // Empty text only disables the button; the state keeps its previous value. This is
                // harmless because a disabled button cannot be clicked.
                if (username.isEmpty()) {
                    bt.setEnabled(false);
                }
                else if (username.equals(lichess_name)) {
                    bt.setText(get_string_by_name("universal_download") +"\n"+get_string_by_name("universal_lichess"));
                    bt.setEnabled(true);
                    lichess_state = STATE_CAN_DOWNLOAD;
                }
                else {
                    // Any other text must be verified with the site before it is saved, so the
                    // button becomes a name check.
                    bt.setText(get_string_by_name("universal_check") +"\n"+get_string_by_name("universal_lichess") +" "+get_string_by_name("universal_name"));
                    bt.setEnabled(true);
                    lichess_state = STATE_USERNAME_CHANGED;
                }
            }
        });

        final EditText chesscom_username= $(R.id.chesscom_username);
        chesscom_username.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                TextView tv;
                tv=findById(R.id.chesscom_status);
                tv.setText("");
            }

            @Override
            public void afterTextChanged(Editable s) {
                String username=chesscom_username.getText().toString();
                Button bt = findButton(R.id.download_chesscom);
                // Same rules as the Lichess watcher: empty disables, saved name allows download,
                // anything else requires a check.
                if (username.isEmpty()) {
                    bt.setEnabled(false);
                }
                else if (username.equals(chesscom_name)) {
                    bt.setText(get_string_by_name("universal_download") +"\n"+get_string_by_name("universal_chesscom"));
                    bt.setEnabled(true);
                    chesscom_state = STATE_CAN_DOWNLOAD;
                }
                else {
                    bt.setText(get_string_by_name("universal_check") +"\n"+get_string_by_name("universal_chesscom") +" "+get_string_by_name("universal_name"));
                    bt.setEnabled(true);
                    chesscom_state = STATE_USERNAME_CHANGED;
                }
            }
        });
    }


    /**
     * Handler for user clicks for their Chesscom download button.
     */
    public void download_chesscom_click(View vu) {
        Button bt = findButton(R.id.download_chesscom);
        // Dispatch on the state computed from the last metadata reply or the TextWatcher.
        // STATE_USERNAME_EMPTY and the initial 0 do nothing.
        if (chesscom_state==STATE_USERNAME_CHANGED) {
            // Check user's username
            String username=((EditText)$(R.id.chesscom_username)).getText().toString();
            bt.setText(get_string_by_name("universal_checking")+"\n"+get_string_by_name("universal_name"));
            // Disabled so a second check cannot be sent while one is in flight. The check
            // callbacks re-enable it on an unknown name, and the save callback re-enables it on
            // success.
            bt.setEnabled(false);
            request_chesscom_check_name(username);
        }
        else if (chesscom_state==STATE_CAN_DOWNLOAD) {
            // Start downloading process using the saved chesscom name
            request_save_new_username("chesscom", "START DOWNLOAD");
        }
        else if (chesscom_state==STATE_BUSY_DOWNLOADING) {
            // User wants to see if downloading to this point is finished
            request_user_game_metadata(false); // update metadata from database
        }
    }

    /**
     * Handler for user clicks for their Lichess download button.
     */
    public void download_lichess_click(View vu) {
        Button bt = findButton(R.id.download_lichess);
        // Same dispatch as the Chess.com button.
        if (lichess_state==STATE_USERNAME_CHANGED) {
            // Check user's username
            String username=((EditText)$(R.id.lichess_username)).getText().toString();
            bt.setText(get_string_by_name("universal_checking")+"\n"+get_string_by_name("universal_name"));
            // Disabled while the name check is in flight, as for Chess.com.
            bt.setEnabled(false);
            request_lichess_check_name(username);
        }
        else if (lichess_state==STATE_CAN_DOWNLOAD) {
            // Start downloading process using the saved lichess name
            request_save_new_username("lichess", "START DOWNLOAD");
        }
        else if (lichess_state==STATE_BUSY_DOWNLOADING) {
            // User wants to see if downloading to this point is finished
            request_user_game_metadata(false); // update metadata from database
        }
    }


    /** Chess.com:
     * Check if new username is valid. If so, then save it to the
     * database.
     *
     * @param username  Name to check with chess.com.
     */
    private void request_chesscom_check_name(String username) {
        String url = getSharedPreferenceString(PREFERENCE_FILE, "url");
        String cookie = getSharedPreferenceString(PREFERENCE_FILE, "cookie");
        String dummy = String.valueOf(getSharedPreferenceInt(PREFERENCE_FILE, "dummy", 0));

        // The name is checked directly against the Chess.com public API, not through the app's
        // server.
        String chesscom_full_url=getSharedPreferenceString(PREFERENCE_FILE, "chesscom_url", "https://api.chess.com/pub/player/")+username;

        Ion.with(this)
                .load(chesscom_full_url)
                .setHeader("Connection", "close")
                .setTimeout(30000) // ms
                .setHeader("Accept", "application/json")
                .setHeader("User-Agent", "Chessvis contact@mail.example")
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject json_root) {
                        process_chesscom_check_name_callback(e, json_root);
                    }
                });
    }


    /**
     * Process response from request_chesscom_check_name().
     *
     * @param e             Exception object or null if no problem.
     * @param json_root     JSON data with response code and data.
     */
    private void process_chesscom_check_name_callback(Exception e, JsonObject json_root) {
        if (e != null) {
            show_io_error(e, null, "chesscom verify username");
            return;
        }

        // A reply with player_id means the name exists. A reply with message means it was
        // rejected. If neither key is present, the UI is left unchanged.
        if (json_root.has("player_id")) {
            // chess.com name exists
            String username=((EditText)$(R.id.chesscom_username)).getText().toString();
            // The name is read again from the field here and passed to the save request as the new
            // name.
            request_save_new_username("chesscom", username);
        }
        else if (json_root.has("message")) {
            // chess.com name does not exist
            String message = json_root.get("message").getAsString();
            TextView tv=findById(R.id.chesscom_status);
            // The site's own message is shown under the localized "unknown user" text.
            tv.setText(get_string_by_name("chesscom_unknown_user")+":\n"+message);
            Button bt = findButton(R.id.download_chesscom);
            bt.setText(get_string_by_name("universal_check")+"\n"+
                    get_string_by_name("universal_chesscom") +" "+ get_string_by_name("universal_name"));
            bt.setEnabled(true);
        }
    }


    /**
     * Lichess:
     * Check if new username is valid. If so, then save it to the
     * database.
     *
     * @param username  Name to check with lichess.org.
     */
    private void request_lichess_check_name(String username) {
        String url = getSharedPreferenceString(PREFERENCE_FILE, "url");
        String cookie = getSharedPreferenceString(PREFERENCE_FILE, "cookie");
        String dummy = String.valueOf(getSharedPreferenceInt(PREFERENCE_FILE, "dummy", 0));

        // The name is checked directly against the Lichess API, not through the app's server.
        String lichess_full_url=getSharedPreferenceString(PREFERENCE_FILE, "lichess_url", "https://lichess.org/api/user/")+username;

        Ion.with(this)
                .load(lichess_full_url)
                .setHeader("Connection", "close")
                .setTimeout(30000) // ms
                .setHeader("Accept", "application/json")
                .setHeader("User-Agent", "Chessvis contact@mail.example")
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject json_root) {
                        process_lichess_check_name_callback(e, json_root);
                    }
                });
    }

    /**
     * Process response from request_lichess_check_name().
     *
     * @param e             Exception object or null if no problem.
     * @param json_root     JSON data with response code and data.
     */
    private void process_lichess_check_name_callback(Exception e, JsonObject json_root) {
        Button bt = findButton(R.id.download_lichess);
        TextView tv=findById(R.id.lichess_status);

        // Unlike the Chess.com check, any failure here is reported as an unknown Lichess user
        // rather than as an I/O error.
        if (e != null) {
            // lichess name not found
            tv.setText(get_string_by_name("lichess_unknown_user"));
            bt.setText(get_string_by_name("universal_check")+"\n"+ get_string_by_name("universal_lichess") +" "+ get_string_by_name("universal_name"));
            bt.setEnabled(true);
            return;
        }

        // A JSON reply counts as a valid user only if it has an id.
        if (json_root.has("id")) {
            // lichess name exists
            String username=((EditText)$(R.id.lichess_username)).getText().toString();
            request_save_new_username("lichess", username);
        }
        else {
            // lichess name does not exist
            tv.setText(get_string_by_name("lichess_unknown_user"));
            bt.setText(get_string_by_name("universal_check")+"\n"+ get_string_by_name("universal_lichess") +" "+ get_string_by_name("universal_name"));
            bt.setEnabled(true);
        }
    }


    /**
     * Request change of username in server database. Also used to kick off downloading process.
     * The name has already been checked with the account's site.
     *
     * @param source "lichess" or "chesscom".
     * @param new_username      New user name, already verified, or "START DOWNLOAD" to start downloading.
     */
    private void request_save_new_username(String source, String new_username) {
        String url = getSharedPreferenceString(PREFERENCE_FILE, "url");
        String cookie = getSharedPreferenceString(PREFERENCE_FILE, "cookie");
        String dummy = String.valueOf(getSharedPreferenceInt(PREFERENCE_FILE, "dummy", 0));

        // The newname parameter either carries a verified name or the "START DOWNLOAD" command,
        // which the callback checks for.
        Ion.with(this)
                .load(url + "set7_user_game_metadata.php")
                .setHeader("Connection", "close")
                .setTimeout(30000) // ms
                .setBodyParameter("source", source)
                .setBodyParameter("newname", new_username)
                .setBodyParameter("cook", "3")
                .setBodyParameter("cookie", cookie)
                .setBodyParameter("dummy", dummy)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject json_root) {
                        process_save_new_username_callback(e, json_root, source, new_username);
                    }
                });
    }

    /**
     * Process response from request_save_new_username().
     * In the case where new_username is actually "START DOWNLOAD", then
     * request_user_game_metadata() and never continue.
     *
     *
     * @param e             Exception object or null if no problem.
     * @param json_root     JSON data with response code and data.
     * @param source        "lichess" or "chesscom".
     * @param new_username  Name that was saved, or "START DOWNLOAD".
     */
    private void process_save_new_username_callback(Exception e, JsonObject json_root, String source, String new_username) {
        // json_root may be null when e is set, so return before reading it.
        if (e != null) {
            show_io_error(e, null, "user save new name");
            return;
        }

        if (json_root.has("error")) {
            // got an error from the server
            show_io_error(null, json_root, "user save new name");
            return;
        }

        // The cookie is updated only after the reply passed the error checks.
        update_cookie(json_root);

        // Once a download has started, the server owns the status. Refresh it instead of setting
        // the UI locally, and keep the typed names with false.
        if (new_username.equals("START DOWNLOAD")) {
            // we are starting a download. Put up the correct UI and leave downloading status
            // under control of server.
            request_user_game_metadata(false); // update metadata from database
            return;
        }

        /* We got an OK message from the server. Update UI
        for that username.
         */
        if (source.equals("chesscom")) {
            TextView tv=findById(R.id.chesscom_status);
            // Test the old name before it is overwritten below; that choice decides between the
            // "set" and "changed" messages.
            if (chesscom_name.isEmpty()) {
                // name is now set for first time
                tv.setText(get_string_by_name("universal_chesscom")+" "+get_string_by_name("username_set"));
            }
            else {
                // name is now changed
                tv.setText(get_string_by_name("universal_chesscom")+" "+get_string_by_name("username_changed"));
            }

            // a saved user name may still never have been downloaded
            chesscom_name = new_username;
            Button bt = findButton(R.id.download_chesscom);
            bt.setEnabled(true);
            bt.setText(get_string_by_name("universal_download") +"\n"+get_string_by_name("universal_chesscom"));
            // After a successful save the UI allows downloading under the new name without asking
            // the server again.
            chesscom_is_downloading = 0;
            chesscom_state = STATE_CAN_DOWNLOAD;
        }
        else {
            TextView tv=findById(R.id.lichess_status);
            // As with Chess.com, check the old name first to choose the "set" or "changed"
            // message.
            if (lichess_name.isEmpty()) {
                // name is now set for first time
                tv.setText(get_string_by_name("universal_lichess")+" "+get_string_by_name("username_set"));
            }
            else {
                // name is now changed
                tv.setText(get_string_by_name("universal_lichess")+" "+get_string_by_name("username_changed"));
            }

            // a saved user name may still never have been downloaded
            lichess_name = new_username;
            Button bt = findButton(R.id.download_lichess);
            bt.setEnabled(true);
            bt.setText(get_string_by_name("universal_download") +"\n"+get_string_by_name("universal_lichess"));
            // After a save the state is STATE_CAN_DOWNLOAD, so the next click sends "START
            // DOWNLOAD" for this source.
            lichess_is_downloading = 0;
            lichess_state = STATE_CAN_DOWNLOAD;
        }
    }

}
