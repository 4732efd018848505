/*
 * Shows a getting-started entry, a section header and a list of video titles loaded from the
 * server, then opens either the chosen video or a help page. onCreate sets the fixed labels and
 * posts the request. The list itself is built only in the reply callback, from tab-separated
 * titles and ids kept in two parallel fields. Clicks are turned into an index into ids by
 * subtracting the number of fixed rows ahead of the titles. Leaving through Done, the back key or
 * the closing of an alert dialog always returns RESULT_OK.
 */
package com.elrotia.chessvis;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;
import java.util.List;

public class VideoMenuActivity extends HenryActivity {
    private final String    PREFERENCE_FILE = "chessvispref";
    private final int       HELP_ACTIVITY_CODE = 113;
    private final int       VIDEO_ACTIVITY_CODE = 114;

    /**
     * Filled together from one server reply: title i belongs to id i. Both stay null until the
     * reply arrives, which is also when the list and its click listener are first set up.
     */
    String[] titles;
    String[] ids;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        set_layout_direction();
        setContentView(R.layout.activity_video);
        setup_text();
        request_video_library();
    }

    private void setup_text() {
        TextView title = findTextView(R.id.video_menu_title);
        title.setText(get_string_by_name("video_menu_title"));
        Button done = findButton(R.id.video_menu_done);
        done.setText(get_string_by_name("universal_button_done"));
    }

    private void request_video_library() {
        // The script name is appended directly to the stored url, so that preference must already
        // end where a path can follow. The cookie and dummy value are also read from the shared
        // preference file and posted as form fields.
        String url = getSharedPreferenceString(PREFERENCE_FILE, "url");
        url += "get50_video_library.php";
        String cookie = getSharedPreferenceString(PREFERENCE_FILE, "cookie");
        String dummy = String.valueOf(getSharedPreferenceInt(PREFERENCE_FILE, "dummy", 0));
        Ion.with(this)
                .load(url)
                .setHeader("Connection", "close")
                .setTimeout(30000)
                .setBodyParameter("cook", "3")
                .setBodyParameter("cookie", cookie)
                .setBodyParameter("dummy", dummy)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        process_video_library_callback(e, result);
                    }
                });
    }

    private void process_video_library_callback(Exception e, JsonObject result) {
        // A transport failure and an error reported by the server both end here. The error is
        // shown and the list is never built, so the screen keeps only its title and Done button.
        if (e != null) {
            show_io_error(e, null, "video library");
            return;
        }
        if (result.has("error")) {
            show_io_error(null, result, "video library");
            return;
        }

        // Titles pass through expand_server_string before display, while the ids below are used
        // exactly as split. Both lists must split into the same count for the click lookup to line
        // up.
        titles = result.get("titles").getAsString().split("\t");
        for (int i = 0; i < titles.length; i++) {
            titles[i] = expand_server_string(titles[i]);
        }
        ids = result.get("ids").getAsString().split("\t");
        update_cookie(result);

        setup_list();
    }

    public String[] concat(String[] A, String[] B) {
        int aLen = A.length;
        int bLen = B.length;
        String[] C= new String[aLen+bLen];
        System.arraycopy(A, 0, C, 0, aLen);
        System.arraycopy(B, 0, C, aLen, bLen);
        return C;
    }

    /**
     * The starting value is replaced in setup_list by the real number of fixed rows, 2. Because
     * the click listener is registered in that same method, no click can ever see the initial 3.
     */
    int index_to_first_video_title = 3;
    public String[] build_video_first_strings() {
        List<String> list = new ArrayList<>();
        list.add(get_string_by_name("video_menu_getting_started"));
        list.add("*** " + get_string_by_name("video_menu_videos") + " ***");
        return list.toArray(new String[list.size()]);
    } // build_video_first_strings

    private void setup_list() {
        String[] first = build_video_first_strings();
        // Taken from the fixed-row array itself, so adding another fixed entry moves every video
        // row and the click offset together.
        index_to_first_video_title = first.length;

        String[] menu_strings = concat(first, titles);
        final ArrayAdapter adapter = new ArrayAdapter(this,
                R.layout.list_element_menu, menu_strings);
        ListView list = $(R.id.video_menu_view);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
    }

    public void video_menu_done(View view) {
        setResult(RESULT_OK, new Intent());
        finish();
    }

    @Override
    public void onBackPressed() {
        video_menu_done(null);
    } // onBackPressed

    @Override
    public void onItemClick(ListView parent, int raw_position) {
        // Example: with 2 fixed rows, raw row 4 gives effective_position 2 and position 2, so
        // ids[2] is played. Row 1 is the header and does nothing. Row 0 skips the switch and opens
        // the getting-started help page.
        int effective_position = 0;
        int position = raw_position;
        if (raw_position >= index_to_first_video_title) {
            effective_position = raw_position - index_to_first_video_title;
            position = 2;
        }
        switch (position) {
            case 2:
                Intent intent = new Intent(this, VideoShowActivity.class);
                intent.putExtra("video", ids[effective_position]);
                startActivityForResult(intent, VIDEO_ACTIVITY_CODE);
                return;
            case 1:
                // the section header does nothing
                return;
        }
        Intent intent = new Intent(this, HelpActivity.class);
        intent.putExtra("page", "support_intro");
        startActivity(intent);
    } // onItemClick

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The video screen's result needs no handling here beyond what the base class does.
        super.onActivityResult(requestCode, resultCode, data);
    } // onActivityResult

    @Override
    public void onAlertDialogClose(AlertDialog alert) {
        setResult(RESULT_OK, new Intent());
        finish();
    }

} // class VideoMenuActivity
