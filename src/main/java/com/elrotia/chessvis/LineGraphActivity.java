/*
 * Shows a rating history as a line graph and lets the user choose which ratings are charted. On
 * create it sizes the title, four filter buttons and the chart to the screen. It then posts either
 * a general rating request or, when the launching intent carries a "map" extra, a map rating
 * request; both replies go to one callback. That callback splits the server's comma lists into the
 * fields, enables the buttons and hands the parsed arrays to the LineGraphView. Each filter button
 * opens a single- or multi-choice dialog built from those fields, and confirming it posts a new
 * rating request, so the cycle repeats.
 */
package com.elrotia.chessvis;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

public class LineGraphActivity extends HenryActivity {

    /**
     * Preferences file from which both request methods read the server base url and the session
     * cookie.
     */
    private String PREFERENCE_FILE = "chessvispref";
    /**
     * A non-null value puts the activity in map mode: the buttons are removed, set_button_state
     * does nothing and the callback skips every filter field.
     */
    String puzzle_map;
    String puzzle_map_from;
    String time_period_title;
    /**
     * The time period holds a single value because its dialog is single-choice, while the other
     * selected fields are arrays for multi-choice dialogs.
     */
    String time_period_selected;
    String[] time_period_display;
    String[] time_period_value;

    String[] puzzle_type_display;
    String[] puzzle_type_value;
    String puzzle_type_title;
    String[] puzzle_type_selected;

    String[] speeds_display;
    String[] speeds_selected;
    String speeds_title;
    String[] speeds_value;

    String[] backup_display;
    String[] backup_selected;
    String backup_title;
    String[] backup_value;

    /**
     * Working state shared by every check-box dialog: the initial array records the checks from
     * the last reply and the current array follows the user's taps.
     */
    boolean[] initial_check_boxes;
    boolean[] current_check_boxes;
    /**
     * Working state of the radio dialog; Done posts a request only when these two differ.
     */
    int initial_item_selected;
    int current_item_selected;

    /**
     * Scratch buffer filled from index 0 with the checked values, so only its first entries are
     * meaningful and the implode call is given their count.
     */
    String[] selected_values_for_request;
    String selected_values_for_request_string;

    /**
     * Screen size in pixels, with the status bar taken off the height, set by
     * setup_screen_elements.
     */
    int width;
    int height;

    int rating_count;
    int min_rating;
    int max_rating;
    /**
     * Height left for the chart after the title and the button row.
     */
    int line_graph_height;

    /**
     * Parallel per-point arrays from the last reply with a positive count; the ratings and
     * strengths are parsed from integer strings.
     */
    float ratings[];
    float strengths[];
    String outcomes[];
    String label_indices[];
    String label_values[];

    LineGraphView line_graph_view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        set_layout_direction();
        setContentView(R.layout.activity_line_graph);

        // With 20 slots, a check-box dialog can hold at most 20 options.
        initial_check_boxes = new boolean[20];
        current_check_boxes = new boolean[20];
        selected_values_for_request = new String[20];

        Intent intent = getIntent();
        puzzle_map = intent.getStringExtra("map");
        puzzle_map_from = intent.getStringExtra("map_from");

        // Must run after puzzle_map is read, because the screen layout depends on whether map mode
        // is active.
        setup_screen_elements();

        // With no map extra, the first request sends the filter name "initial" with an empty
        // value.
        if (puzzle_map==null) {
            request_lichess_rating("initial", "");
        } else {
            request_puzzle_map_rating(puzzle_map, puzzle_map_from);
        }
    }

    /**
     * Lays out the screen by hand from the display size: the title's natural height, a row of four
     * equal buttons (left out in map mode) and the chart filling whatever height remains.
     */
    private void setup_screen_elements() {

        int effectiveHeight;

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        width = size.x;
        height = size.y;

        // Taking off the status bar keeps the title, chart and button row within the visible area.
        height -= getStatusBarHeight();

        // The minimum button height is based on the height in portrait and on the width in
        // landscape.
        if (isPortrait()) {
            effectiveHeight = height;
        } else {
            effectiveHeight = width;
        }

        TextView linegraph_title = findTextView(R.id.linegraph_title);
        linegraph_title.setText(get_string_by_name("line_graph_title"));
        // Measuring with a zero spec (unspecified) yields the title's natural height before layout
        // has run.
        linegraph_title.measure(0,0);
        int title_measured_height = linegraph_title.getMeasuredHeight();

        Button when_button = findById(R.id.when_button);
        Button puzzle_button = findById(R.id.puzzle_button);
        Button speed_button = findById(R.id.speed_button);
        Button visualize_button = findById(R.id.visualize_button);

        int button_height = 0;

        // In map mode all four buttons are removed, so button_height stays 0 and the chart
        // receives that space.
        if(puzzle_map != null) {
            ViewGroup parent = (ViewGroup) when_button.getParent();
            parent.removeView(when_button);
            parent.removeView(puzzle_button);
            parent.removeView(speed_button);
            parent.removeView(visualize_button);
        } else {
            // Example: an effective height of 2000 px gives a 140 px minimum.
            int minimum_button_height = (int) (0.07f * effectiveHeight);

            when_button.setText(get_string_by_name("universal_time_string") + '\n' + get_string_by_name("universal_button_time_period_line2"));
            puzzle_button.setText(get_string_by_name("universal_button_puzzle_type_line1") + '\n' + get_string_by_name("universal_button_puzzle_type_line2"));
            speed_button.setText(get_string_by_name("universal_button_timed") + '\n' + get_string_by_name("universal_button_speed"));
            visualize_button.setText(get_string_by_name("universal_visualize") + '\n' + get_string_by_name("server_moves"));
            visualize_button.measure(0, 0);
            // If the two-line label is wider than a quarter of the screen, a shorter first line is
            // used and the button is measured again.
            if (visualize_button.getMeasuredWidth() > width / 4) {
                visualize_button.setText(get_string_by_name("universal_visualize_portrait_line1") + '\n' + get_string_by_name("server_moves"));
                visualize_button.measure(0, 0);
            }
            // The row height is taken from the visualize button's measured width, which makes the
            // buttons roughly square, and it never drops below the minimum; for example, on a 1080
            // px wide screen each button is 270 px wide, and a measured width of 200 with a
            // minimum of 140 gives a 200 px row.
            button_height = visualize_button.getMeasuredWidth();
            if (button_height <= minimum_button_height) {
                button_height = minimum_button_height;
            }

            mylib.set_button_width_height(when_button, width / 4, button_height);
            mylib.set_button_width_height(puzzle_button, width / 4, button_height);
            mylib.set_button_width_height(speed_button, width / 4, button_height);
            mylib.set_button_width_height(visualize_button, width / 4, button_height);

            LinearLayout linegraph_button_layout = findById(R.id.linegraph_button_layout);
            mylib.set_linear_layout_width_height(linegraph_button_layout, width, button_height);
        }

        // Example: a height of 2000 minus a 200 px button row minus an 80 px title leaves 1720 px
        // for the chart.
        line_graph_height = height - button_height - title_measured_height;

        LineGraphView linechart = findById(R.id.activity_main_linechart);
        linechart.set_linegraph_width_height(width, line_graph_height);
    }

    /**
     * Posts a filter change to the server: "what" names the filter ("initial", "when", "puzzle",
     * "speed" or "backup") and "value" holds the chosen value or a comma-joined list. The reply is
     * handled asynchronously by process_lichess_rating_callback.
     */
    private void request_lichess_rating(String what, String value){
        String url = getSharedPreferenceString(PREFERENCE_FILE, "url");
        String cookie = getSharedPreferenceString(PREFERENCE_FILE, "cookie");

        String dummy = String.valueOf(getSharedPreferenceInt(PREFERENCE_FILE, "dummy", 0));

        // Asks the server for 3 labels in portrait and 5 in landscape.
        String labels_needed = "3";
        if (!isPortrait()) {
            labels_needed = "5";
        }

        String timenow = Long.toString(System.currentTimeMillis());

        // Form-encoded POST with a 30 second timeout; the session cookie is sent as a body
        // parameter rather than as a header.
        Ion.with(this)
                .load(url + "get50_lichess_rating.php")
                .setHeader("Connection", "close")
                .setTimeout(30000)
                .setBodyParameter("what", what)
                .setBodyParameter("labels", labels_needed)
                .setBodyParameter("timenow", timenow)
                .setBodyParameter("value", value)
                .setBodyParameter("cook", "3")
                .setBodyParameter("cookie", cookie)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        process_lichess_rating_callback(e, result);
                    }
                });
    }

    /**
     * Same request shape as request_lichess_rating, but it names a map and its owner instead of a
     * filter. Its reply goes to the same callback, which checks puzzle_map to tell the two apart.
     */
    private void request_puzzle_map_rating(String map_id, String map_owner_id){
        String url = getSharedPreferenceString(PREFERENCE_FILE, "url");
        String cookie = getSharedPreferenceString(PREFERENCE_FILE, "cookie");

        String dummy = String.valueOf(getSharedPreferenceInt(PREFERENCE_FILE, "dummy", 0));

        String labels_needed = "3";
        if (!isPortrait()) {
            labels_needed = "5";
        }

        String timenow = Long.toString(System.currentTimeMillis());

        Ion.with(this)
                .load(url + "get51_map_rating.php")
                .setHeader("Connection", "close")
                .setTimeout(30000)
                .setBodyParameter("map", map_id)
                .setBodyParameter("map_from", map_owner_id)
                .setBodyParameter("labels", labels_needed)
                .setBodyParameter("timenow", timenow)
                .setBodyParameter("cook", "3")
                .setBodyParameter("cookie", cookie)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        process_lichess_rating_callback(e, result);
                    }
                });
    }

    /**
     * Acts only when puzzle_map is null, the only mode in which the buttons remain in the layout.
     */
    private void set_button_state(boolean time_enable, boolean puzzle_enable, boolean timed_enable, boolean visualize_enable) {
        if(puzzle_map == null) {
            Button when_button = findById(R.id.when_button);
            Button puzzle_button = findById(R.id.puzzle_button);
            Button speed_button = findById(R.id.speed_button);
            Button visualize_button = findById(R.id.visualize_button);
            when_button.setEnabled(time_enable);
            puzzle_button.setEnabled(puzzle_enable);
            speed_button.setEnabled(timed_enable);
            visualize_button.setEnabled(visualize_enable);
        }
    }

    /**
     * Applies a server reply. On a transport error or a reply with an "error" key, it disables all
     * buttons, shows the error and returns, leaving the chart as it was. Otherwise it stores the
     * cookie and labels, fills the filter fields in general mode and redraws the chart when the
     * reply has points.
     */
    private void process_lichess_rating_callback(Exception e, JsonObject result) {
        if (e != null) {
            set_button_state(false, false, false, false);
            show_io_error(e, null, "lichess rating");
            return;
        }
        if (result.has("error")) {
            set_button_state(false, false, false, false);
            show_io_error(null, result, "lichess rating");
            return;
        }

        String callback_label_indices;
        String callback_label_values;

        // The cookie is stored before any field is read, so later requests use the value from this
        // reply.
        update_cookie(result);

        // label_index and label_strings are parallel comma lists: the view places label i at the
        // point index given by index entry i.
        callback_label_indices = result.get("label_index").getAsString();

        label_indices = callback_label_indices.split(",");

        callback_label_values = result.get("label_strings").getAsString();

        label_values = callback_label_values.split(",");

        // Title and filter fields exist only in general-mode replies, so map replies do not need
        // to contain them.
        if(puzzle_map == null) {
            String callback_title = result.get("title").getAsString();
            TextView linegraph_title = findById(R.id.linegraph_title);
            linegraph_title.setText(expand_server_string(callback_title));

            time_period_title = result.get("time_period_title").getAsString();
            time_period_selected = result.get("time_period_selected").getAsString();
            String time_period_display_string = result.get("time_period_display").getAsString();
            time_period_display = time_period_display_string.split(",");
            String time_period_value_string = result.get("time_period_value").getAsString();
            time_period_value = time_period_value_string.split(",");

            puzzle_type_title = result.get("puzzle_type_title").getAsString();

            String puzzle_type_selected_string = result.get("puzzle_type_selected").getAsString();
            puzzle_type_selected = puzzle_type_selected_string.split(",");

            puzzle_type_display = result.get("puzzle_type_display").getAsString().split(",");
            puzzle_type_value = result.get("puzzle_type_value").getAsString().split(",");

            speeds_title = result.get("speeds_title").getAsString();
            speeds_selected = result.get("speeds_selected").getAsString().split(",");
            speeds_display = result.get("speeds_display").getAsString().split(",");
            speeds_value = result.get("speeds_value").getAsString().split(",");

            backup_title = result.get("backup_title").getAsString();
            backup_selected = result.get("backup_selected").getAsString().split(",");
            backup_display = result.get("backup_display").getAsString().split(",");
            backup_value = result.get("backup_value").getAsString().split(",");

            boolean time_enable = (time_period_display != null) && (time_period_value != null);
            boolean puzzle_enable = (puzzle_type_display != null) && (puzzle_type_value != null);
            // The speed and visualize buttons also need at least two values, so a one-entry list
            // leaves them disabled even when the reply contains it.
            boolean timed_enable = (speeds_display != null) && (speeds_value != null) && (speeds_value.length > 1);
            boolean visualize_enable = (backup_display != null) && (backup_value != null) && (backup_value.length > 1);

            set_button_state(time_enable, puzzle_enable, timed_enable, visualize_enable);
        }

        rating_count = result.get("count").getAsInt();
        min_rating = result.get("min").getAsInt();
        max_rating = result.get("max").getAsInt();

        LineGraphView linechart = findById(R.id.activity_main_linechart);
        // When the count is zero the view is not updated, so it keeps the previous data, or draws
        // nothing if it has never received any.
        if (rating_count > 0) {

            String strengths_string = result.get("strengths").getAsString();
            String[] strengths_array = strengths_string.split(",");

            String ratings_string = result.get("ratings").getAsString();
            String[] ratings_array = ratings_string.split(",");

            String outcomes_string = result.get("outcomes").getAsString();
            outcomes = outcomes_string.split(",");

            ratings = new float[ratings_array.length];

            for (int iii = 0; iii < ratings_array.length; iii++) {
                // Each entry must be an integer string, because Integer.parseInt throws on
                // anything else, including a decimal.
                ratings[iii] = Integer.parseInt(ratings_array[iii]);
            }

            strengths = new float[strengths_array.length];

            for (int iii = 0; iii < strengths_array.length; iii++) {
                strengths[iii] = Integer.parseInt(strengths_array[iii]);
            }

            // The view keeps these array references, and invalidate schedules an onDraw with the
            // new data.
            linechart.set_data_values(min_rating, max_rating, rating_count, ratings, strengths, outcomes, label_indices, label_values);
            linechart.invalidate();
        }
    }

    /**
     * Single-choice dialog for a filter. It preselects the entry whose value equals
     * item_selected_value, or index 0 if none matches, and Done posts a request only when the
     * choice changed. Example: values "7,30,90" with "30" selected preselect index 1, and tapping
     * the third entry then Done calls request_lichess_rating(request_item_name, "90").
     */
    private void radio_button_alert_dialog(final String request_item_name, String title, String[] display_array, final String[] value_array, String item_selected_value) {
        int iii;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(expand_server_string(title));

        // Cloned so that expanding the display strings leaves the stored field arrays unchanged.
        String[] translated_display_array = display_array.clone();
        for (iii = 0; iii < translated_display_array.length; iii++) {
            translated_display_array[iii] = expand_server_string(display_array[iii]);
        }

        initial_item_selected = 0;
        for (iii = 0; iii < value_array.length; iii++) {
            if (value_array[iii].equals(item_selected_value)) {
                initial_item_selected = iii;
                break;
            }
        }
        current_item_selected = initial_item_selected;

        builder.setSingleChoiceItems(translated_display_array, initial_item_selected, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, final int which) {
                current_item_selected = which;
            }
        });

        builder.setPositiveButton(get_string_by_name("universal_button_done"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (current_item_selected != initial_item_selected) {
                            request_lichess_rating(request_item_name, value_array[current_item_selected]);
                        }
                        dialog.dismiss();
                    }
                }
        );
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Multi-choice dialog for a filter. A box starts checked when its value appears in
     * item_selected_values, and the last entry is exclusive with all the others. value_array must
     * have at most 20 entries because the shared check-box arrays have that size.
     */
    private void check_box_alert_dialog(final String request_item_name, String title, String[] display_array, final String[] value_array, String[] item_selected_values) {
        int iii;
        int jjj;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(expand_server_string(title));

        String[] translated_display_array = display_array.clone();
        for (iii = 0; iii < translated_display_array.length; iii++) {
            translated_display_array[iii] = expand_server_string(display_array[iii]);
        }

        for (iii = 0; iii < value_array.length; iii++) {
            initial_check_boxes[iii] = false;
            for (jjj = 0; jjj < item_selected_values.length; jjj++) {
                if (value_array[iii].equals(item_selected_values[jjj])) {
                    initial_check_boxes[iii] = true;
                    break;
                }
            }
            current_check_boxes[iii] = initial_check_boxes[iii];
        }

        // The builder receives current_check_boxes itself, and the listener writes each tap back
        // into that array, so it always matches the list on screen.
        builder.setMultiChoiceItems(translated_display_array, current_check_boxes, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, final int which, boolean isChecked) {

                current_check_boxes[which] = isChecked;

                // Only a check has side effects. Example with 4 entries: checking index 3 clears
                // indices 0 to 2, and checking index 0 clears index 3; unchecking changes nothing
                // else.
                if(isChecked) {

                    // the last item excludes all the others
                    if(which != value_array.length - 1) {
                        current_check_boxes[value_array.length - 1] = false;
                        ((AlertDialog)dialog).getListView().setItemChecked(value_array.length - 1, false);
                    } else {
                        for(int x = 0; x < value_array.length - 1; x++) {
                            current_check_boxes[x] = false;
                            ((AlertDialog)dialog).getListView().setItemChecked(x, false);
                        }
                    }
                }
            }
        });

        builder.setPositiveButton(get_string_by_name("universal_button_done"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Collects the checked values in list order into the scratch buffer.
                        int jjj = 0;
                        boolean changed_values = false;
                        for (int iii = 0; iii < value_array.length; iii++) {
                            if (current_check_boxes[iii]) {
                                selected_values_for_request[jjj++] = value_array[iii];
                            }
                            if (current_check_boxes[iii] != initial_check_boxes[iii]) {
                                changed_values = true;
                            }
                        }

                        // When nothing is checked, no request is sent. Otherwise a request is sent
                        // whether or not the checks differ from their initial state.
                        if(jjj == 0) {
                            return;
                        }

                        // Example: with the first and third of four boxes checked, jjj is 2 and
                        // the value becomes "a,c" for values a, b, c, d.
                        selected_values_for_request_string = mylib.implode_string_array_with_count(",", jjj, selected_values_for_request);
                        request_lichess_rating(request_item_name, selected_values_for_request_string);
                        dialog.dismiss();
                    }
                }
        );
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Each button handler opens a dialog from the fields filled by the last successful reply; its
     * first argument is sent as the request's "what" value.
     */
    public void when_click(View view) {
        radio_button_alert_dialog("when", time_period_title, time_period_display, time_period_value, time_period_selected);
    }

    public void puzzle_click(View view) {
        check_box_alert_dialog("puzzle",puzzle_type_title, puzzle_type_display, puzzle_type_value, puzzle_type_selected);
    }

    /**
     * The visualize button edits the backup fields and sends "backup" as the filter name.
     */
    public void visualize_click(View view) {
        check_box_alert_dialog("backup",backup_title, backup_display, backup_value, backup_selected);
    }

    public void speed_click(View view) {
        check_box_alert_dialog("speed",speeds_title, speeds_display, speeds_value, speeds_selected);
    }
}
