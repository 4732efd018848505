/*
 * Lets the user ask a server to build an export file and then shows or emails its download link.
 * onCreate reads the "download_type" intent extra, picks one of four modes and sets the title and
 * description texts. request_excel_send then uses that mode to choose the server script and the
 * "puzzle" parameter, and posts the stored url and cookie asynchronously.
 * process_excel_sent_callback handles the reply and shows either an error or an alert with the
 * link. Closing an alert dialog finishes the activity.
 */
package com.elrotia.chessvis;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import stanford.androidlib.SimpleDialog;

public class ExcelExportActivity extends HenryActivity {
    Boolean okay_to_finish = false;

    private final String PREFERENCE_FILE = "chessvispref";

    private final int DOWNLOAD_EXCEL = 1;
    private final int DOWNLOAD_PUZZLES = 2;
    private final int DOWNLOAD_BLINDFOLD_PUZZLES = 3;
    private final int DOWNLOAD_BLINDFOLD_GAMES = 4;
    /**
     * Starts as the Excel export and stays that way when the intent names no other known mode.
     */
    int download_type = DOWNLOAD_EXCEL;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        set_layout_direction();

        setContentView(R.layout.activity_excel_export);

        TextView title_view = findById(R.id.export_title);
        TextView description_view = findById(R.id.export_description);

        // The intent must carry this extra, because equals is called on it directly; any value
        // other than the three checked below keeps the Excel defaults.
        String requested_type = getIntent().getStringExtra("download_type");

        if (requested_type.equals("puzzles")) {
            download_type = DOWNLOAD_PUZZLES;
            title_view.setText(get_string_by_name("excel_export_puzzle_title_string"));
            description_view.setText(get_string_by_name("excel_export_puzzle_description_string"));
        } else if (requested_type.equals("blindfold_puzzles")) {
            download_type = DOWNLOAD_BLINDFOLD_PUZZLES;
            title_view.setText(get_string_by_name("excel_export_blindfold_puzzles_title_string"));
            description_view.setText(get_string_by_name("excel_export_blindfold_puzzles_descrption_string"));
        } else if (requested_type.equals("blindfold_games")) {
            download_type = DOWNLOAD_BLINDFOLD_GAMES;
            title_view.setText(get_string_by_name("excel_export_blindfold_game_title_string"));
            description_view.setText(get_string_by_name("excel_export_blindfold_game_description_string"));
        } else { // default excel export
            title_view.setText(get_string_by_name("excel_export_title"));
            description_view.setText(get_string_by_name("excel_export_description_string"));
        }

        findButton(R.id.export_yes_button).setText(get_string_by_name("excel_export_button_send"));
        findButton(R.id.export_no_button).setText(get_string_by_name("excel_export_button_skip"));
    }


    private void process_excel_sent_callback(Exception e, JsonObject result) {
        if (e != null) {
            show_io_error(e, null, "export");
            return;
        }

        // A reply from the server can hold an "error" key instead of data, so it goes to
        // show_io_error in place of an exception.
        if (result.has("error")) {
            show_io_error(null, result, "export");
        } else {
            // A successful reply must contain both "download" and "email" strings. An empty email
            // means the link is shown directly rather than reported as sent.
            String download_link = result.get("download").getAsString();
            String email = result.get("email").getAsString();

            okay_to_finish = true;

            if (email.isEmpty())
                SimpleDialog.with(this).showAlertDialog(get_string_by_name("no_email_for_download") + " " + download_link);
            else
                SimpleDialog.with(this).showAlertDialog(get_string_by_name("download_link_sent_to") + " " + email + get_string_by_name("download_can_be_viewed_here") + download_link);
        }
    }

    private void request_excel_send() {
        String url = getSharedPreferenceString(PREFERENCE_FILE, "url");
        String cookie = getSharedPreferenceString(PREFERENCE_FILE, "cookie");
        int dummy = getSharedPreferenceInt(PREFERENCE_FILE,"dummy", 0);

        String which = "";
        String  php = "build51_excel.php";

        // No case exists for DOWNLOAD_EXCEL, so it keeps the defaults set just above. Blindfold
        // puzzles use the same script as puzzles and differ only in passing "blindfold" as the
        // puzzle parameter.
        switch(download_type) {
            case DOWNLOAD_PUZZLES:
                which = "";
                php = "build51_puzzle_pgn.php";
                break;
            case DOWNLOAD_BLINDFOLD_PUZZLES:
                which = "blindfold";
                php = "build51_puzzle_pgn.php";
                break;
            case DOWNLOAD_BLINDFOLD_GAMES:
                which = "";
                php = "build51_game_pgn.php";
        }

        // Whole seconds since the epoch, so 1700000000123 ms becomes "1700000000".
        String time = String.valueOf(System.currentTimeMillis() / 1000);

        // The script name is appended straight onto the stored url, so that url must already end
        // where a file name can follow. The call returns at once, and the reply or any failure,
        // including the 30-second timeout, arrives later in process_excel_sent_callback.
        Ion.with(this)
                .load(url +  php)
                .setHeader("Connection", "close")
                .setTimeout(30_000)
                .setBodyParameter("puzzle", which)
                .setBodyParameter("time", time)
                .setBodyParameter("cook", "3")
                .setBodyParameter("cookie", cookie)
                .setBodyParameter("dummy", String.valueOf(dummy))
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        process_excel_sent_callback(e, result);
                    }
                });
    }

    public void excel_send(View v) {
        request_excel_send();
    }

    public void excel_done(View v) {
        finish();
    }

    /**
     * Runs for every alert dialog, whether it shows an error or the link, so either one closes the
     * screen when dismissed.
     */
    public void onAlertDialogClose(AlertDialog alertDialog) {
        finish();
    }
}
