/*
 * Fetches a list of past puzzle attempts from the server and shows it in a ListView, one row per
 * attempt, either for the user's chosen filters or, when the launching intent carries a map, for
 * that map. onCreate sizes the screen, then starts a POST request whose JSON reply lands in
 * process_lichess_history_callback, which stores comma-split arrays in shared fields and installs
 * a new list adapter. The filter buttons open radio or check-box dialogs built from those arrays;
 * confirming a changed choice sends a new request, so the same callback refreshes everything.
 * Tapping a row opens MateBoardActivity for that puzzle.
 */
package com.elrotia.chessvis;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

public class MateHistoryActivity extends HenryActivity {

    //------------------------------------------------
    //  declare preference-file
    //------------------------------------------------
    private String PREFERENCE_FILE = "chessvispref";

    //------------------------------------------------
    //  activity code constants
    //------------------------------------------------
    private final int MATE_HISTORY_ACTIVITY_CODE = 101;

    //------------------------------------------------
    //  is_user_a_subscriber
    //------------------------------------------------
    int user_is_a_subscriber;

    //------------------------------------------------
    //  Widths and Heights
    //------------------------------------------------
    int width;
    /**
     * Usable screen height in pixels, the display height minus the status bar, set once in
     * setup_screen_elements and used for both the button row and the list size.
     */
    int height;
    /**
     * Height given to the ListView: whatever remains after the button row and the title are taken
     * from height.
     */
    int history_list_height;
    int height_for_each_success_listview;

    //------------------------------------------------
    //  emoji failure and success
    //------------------------------------------------
    String emoji_failure;
    /**
     * Must be set before any reply is shown, since getView puts one of these two strings in every
     * row's outcome column.
     */
    String emoji_success;

    //------------------------------------------------
    //  history variables
    //------------------------------------------------
    int history_count;
    /**
     * Parallel per-row arrays, all indexed by list position; getView and onItemClick read index
     * position for every row below history_count, so each must hold at least history_count
     * entries.
     */
    String[] date;
    String[] category;
    String[] success;
    /**
     * The rating at a row's index is shown in the row and also handed to MateBoardActivity when
     * that row is tapped.
     */
    String[] rating;
    String[] special;
    String[] puzzleid;

    //------------------------------------------------
    //  rating translated
    //------------------------------------------------
    String rating_translated;

    //------------------------------------------------
    //  list element type
    //------------------------------------------------
    public static final int LIST_ELEMENT_PUZZLE_HISTORY = 0;

    //------------------------------------------------
    //  Time period variables
    //------------------------------------------------
    String time_period_title;
    /**
     * Value currently chosen, as sent by the server; the radio dialog looks it up in
     * time_period_value to preselect a row.
     */
    String time_period_selected;
    /**
     * Labels and values come from the same reply split on commas, so index i of the display array
     * labels index i of the value array.
     */
    String[] time_period_display;
    String[] time_period_value;

    //------------------------------------------------
    //  Type of graph variables
    //------------------------------------------------
    String type_of_graph_title;
    String type_of_graph_selected;
    String[] type_of_graph_display;
    String[] type_of_graph_value;

    //------------------------------------------------
    //  Puzzle type variables
    //------------------------------------------------
    String puzzle_type_title;
    /**
     * A check-box filter can have several chosen values, so its selected entry is an array rather
     * than a single string.
     */
    String[] puzzle_type_selected;
    String[] puzzle_type_display;
    String[] puzzle_type_value;

    //------------------------------------------------
    //  Speeds variables
    //------------------------------------------------
    String speeds_title;
    String[] speeds_selected;
    String[] speeds_display;
    String[] speeds_value;

    //------------------------------------------------
    //  Backup variables
    //------------------------------------------------
    String backup_title;
    /**
     * Options behind the visualize button; visualize_click sends changes under the item name
     * backup.
     */
    String[] backup_selected;
    String[] backup_display;
    String[] backup_value;

    //------------------------------------------------
    //  current/initial check boxes
    //------------------------------------------------
    boolean[] initial_check_boxes;
    /**
     * Check-box state for the dialog currently open, sized 20 in onCreate; the dialog's listener
     * writes into current_check_boxes as the user taps and the Done handler reads it back.
     */
    boolean[] current_check_boxes;

    //------------------------------------------------
    //  Selected values for request
    //------------------------------------------------
    String[] selected_values_for_request;
    /**
     * Scratch buffer filled in order with the checked values, then joined into one comma-separated
     * string for the request.
     */
    String selected_values_for_request_string;

    //------------------------------------------------
    //  current and initial item selected
    //------------------------------------------------
    int initial_item_selected;
    /**
     * Radio choice when the dialog opened and the one tapped since; if they are equal on Done,
     * nothing is sent.
     */
    int current_item_selected;

    //------------------------------------------------
    //  The puzzle map and its origin, if given
    //------------------------------------------------
    String puzzle_map;
    /**
     * Both come from the intent; a non-null puzzle_map switches the activity into map mode, with
     * no filter buttons and a different server script.
     */
    String puzzle_map_from;

    //------------------------------------------------
    //  onCreate
    //------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        set_layout_direction();
        setContentView(R.layout.activity_mate_history);

        //------------------------------------------------
        //  Get the values passed into this activity
        //------------------------------------------------
        Intent intent = getIntent();
        // Defaults to 0 when the extra is absent; the value is only passed on to MateBoardActivity
        // when a row is tapped.
        user_is_a_subscriber = intent.getIntExtra("is_subscriber", 0);
        // getStringExtra gives null when the extra is missing, and that null is what selects the
        // personal-history mode here, in setup_screen_elements, in set_button_state and in the
        // callback.
        puzzle_map = intent.getStringExtra("map");
        puzzle_map_from = intent.getStringExtra("map_from");

        //------------------------------------------------
        //  rating_translated
        //------------------------------------------------
        rating_translated = get_string_by_name("server_rating");

        //------------------------------------------------
        //  Set up arrays for the check boxes
        //------------------------------------------------
        initial_check_boxes = new boolean[20];
        // Twenty slots cap how many options a check-box dialog can handle; an option list longer
        // than 20 would index past the end in check_box_alert_dialog.
        current_check_boxes = new boolean[20];
        selected_values_for_request = new String[20];

        //------------------------------------------------
        //  Set up screen elements
        //------------------------------------------------
        setup_screen_elements();

        //------------------------------------------------
        //  emoji
        //------------------------------------------------
        emoji_failure = mylib.get_emoji(3);
        emoji_success = mylib.get_emoji(1);

        //------------------------------------------------
        //  Request history to get started
        //------------------------------------------------
        if(puzzle_map==null) {
            // The first request sends what = initial with an empty value instead of a filter name
            // and value.
            request_lichess_history("initial","");
        }
        else{
            // Map mode uses its own script but shares process_lichess_history_callback, which
            // skips the filter fields when puzzle_map is set.
            request_puzzle_map_history(puzzle_map, puzzle_map_from);
        }

    }

    //------------------------------------------------
    //  request_lichess_history
    //------------------------------------------------
    private void request_lichess_history(String what, String value){

        //------------------------------------------------
        //  Get the url from our preferences
        //------------------------------------------------
        String url = getSharedPreferenceString(PREFERENCE_FILE,"url");

        //------------------------------------------------
        //  Get the cookie and dummy
        //------------------------------------------------
        String cookie = getSharedPreferenceString(PREFERENCE_FILE,"cookie");
        int dummy = getSharedPreferenceInt(PREFERENCE_FILE,"dummy",0);

        //------------------------------------------------
        //  Request history from the server
        //------------------------------------------------
        Ion.with(this)
                .load(url + "get51_lichess_history.php")
                .setHeader("Connection", "close")
                .setTimeout(30000)
                .setBodyParameter("what",what)
                .setBodyParameter("value",value)
                .setBodyParameter("cook", "3")
                .setBodyParameter("cookie", cookie)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception exception, JsonObject result) {
                        // Every outcome, including a failure after the 30 second timeout, arrives
                        // here as either an exception or a JSON object.
                        process_lichess_history_callback(exception, result);
                    }
                });

    }

    /**
     * Asks get51_map_history.php for the history of the given map, sending the stored cookie
     * along; the reply goes through the same callback as the filtered history.
     */
    private void request_puzzle_map_history(String map, String map_from){

        //------------------------------------------------
        //  Get the url from our preferences
        //------------------------------------------------
        String url = getSharedPreferenceString(PREFERENCE_FILE,"url");

        //------------------------------------------------
        //  Get the cookie and dummy
        //------------------------------------------------
        String cookie = getSharedPreferenceString(PREFERENCE_FILE,"cookie");
        int dummy = getSharedPreferenceInt(PREFERENCE_FILE,"dummy",0);

        //------------------------------------------------
        //  Request history from the server
        //------------------------------------------------
        Ion.with(this)
                .load(url + "get51_map_history.php")
                .setHeader("Connection", "close")
                .setTimeout(30000)
                .setBodyParameter("map",map)
                .setBodyParameter("map_from",map_from)
                .setBodyParameter("cook", "3")
                .setBodyParameter("cookie", cookie)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception exception, JsonObject result) {
                        // Reusing the history callback means both modes fill the same row arrays
                        // and build the list the same way.
                        process_lichess_history_callback(exception, result);
                    }
                });

    }

    //------------------------------------------------
    //  set_button_state
    //------------------------------------------------
    private void set_button_state(boolean time_enable, boolean puzzle_enable, boolean graph_enable, boolean speed_enable, boolean visualize_enable){

        // In map mode setup_screen_elements already removed these buttons from the layout, so the
        // whole update is skipped.
        if(puzzle_map==null) {
            Button when_button = findById(R.id.when_button);
            Button puzzle_button = findById(R.id.puzzle_button);
            Button speed_button = findById(R.id.speed_button);
            Button visualize_button = findById(R.id.visualize_button);

            // graph_enable has no button here.
            when_button.setEnabled(time_enable);
            puzzle_button.setEnabled(puzzle_enable);
            speed_button.setEnabled(speed_enable);
            visualize_button.setEnabled(visualize_enable);
        }
    }

    //------------------------------------------------
    //  process_lichess_history_callback
    //------------------------------------------------
    private void process_lichess_history_callback(Exception exception, JsonObject result){

        //------------------------------------------------
        //  Any exception was an IO error
        //------------------------------------------------
        if(exception != null){
            // Disabling every button keeps the user from opening a filter dialog whose arrays may
            // still be null after a failed first load.
            set_button_state(false, false, false, false, false);
            show_io_error(exception, null, "lichess history");
            return;
        }

        //------------------------------------------------
        //  Tag errors are server errors
        //------------------------------------------------
        if(result.has("error")){
            set_button_state(false, false, false, false, false);
            show_io_error(null, result, "lichess history");
            return;
        }

        //------------------------------------------------
        //  Update the cookie
        //------------------------------------------------
        update_cookie(result);

        //------------------------------------------------
        //  If this is not a puzzle map history
        //  populate the buttons title and button variables
        //------------------------------------------------
        if(puzzle_map==null) {

            //------------------------------------------------
            //  Set the title
            //------------------------------------------------
            String result_title = result.get("title").getAsString();
            // The server's title replaces the placeholder title set in setup_screen_elements,
            // after going through expand_server_string.
            TextView puzzle_history_title = findById(R.id.puzzle_history_title);
            puzzle_history_title.setText(expand_server_string(result_title));

            //------------------------------------------------
            //  time period variables
            //------------------------------------------------
            time_period_title = result.get("time_period_title").getAsString();
            time_period_selected = result.get("time_period_selected").getAsString();

            String time_period_display_string = result.get("time_period_display").getAsString();
            // Splitting on commas gives one option per element, so a display string of three
            // comma-separated labels gives three radio rows; the value string must split into the
            // same number of elements because the dialog pairs them by index.
            time_period_display = time_period_display_string.split(",");

            String time_period_value_string = result.get("time_period_value").getAsString();
            time_period_value = time_period_value_string.split(",");

            //------------------------------------------------
            //  Type of graph
            //------------------------------------------------
            type_of_graph_value = null;

            //------------------------------------------------
            //  Puzzle types
            //------------------------------------------------
            puzzle_type_title = result.get("puzzle_type_title").getAsString();

            String puzzle_type_selected_string = result.get("puzzle_type_selected").getAsString();
            // The selected string may name several values, so two values joined by a comma become
            // a two-element array and the check-box dialog ticks both.
            puzzle_type_selected = puzzle_type_selected_string.split(",");

            String puzzle_type_display_string = result.get("puzzle_type_display").getAsString();
            puzzle_type_display = puzzle_type_display_string.split(",");

            String puzzle_type_value_string = result.get("puzzle_type_value").getAsString();
            puzzle_type_value = puzzle_type_value_string.split(",");

            //------------------------------------------------
            //  Speeds
            //------------------------------------------------
            speeds_title = result.get("speeds_title").getAsString();

            String speeds_selected_string = result.get("speeds_selected").getAsString();
            speeds_selected = speeds_selected_string.split(",");

            String speeds_display_string = result.get("speeds_display").getAsString();
            speeds_display = speeds_display_string.split(",");

            String speeds_value_string = result.get("speeds_value").getAsString();
            speeds_value = speeds_value_string.split(",");

            //------------------------------------------------
            //  backup
            //------------------------------------------------
            backup_title = result.get("backup_title").getAsString();

            String backup_selected_string = result.get("backup_selected").getAsString();
            backup_selected = backup_selected_string.split(",");

            String backup_display_string = result.get("backup_display").getAsString();
            backup_display = backup_display_string.split(",");

            String backup_value_string = result.get("backup_value").getAsString();
            // The lengths decide the buttons below: speed and visualize are enabled only when
            // their value lists hold more than one entry, so an empty value string, which split
            // turns into one empty element, leaves the button disabled; time and puzzle are passed
            // a non-null test instead.
            backup_value = backup_value_string.split(",");

            //------------------------------------------------
            //  Set any button states
            //------------------------------------------------
            set_button_state(
                    time_period_value!=null,
                    puzzle_type_value!=null,
                    false,
                    speeds_value.length > 1,
                    backup_value.length > 1);

        }

        //------------------------------------------------
        //  Read the tags
        //------------------------------------------------
        history_count = result.get("count").getAsInt();

        // These row fields are read in both modes; history_count drives getCount, so the adapter
        // shows that many rows however many elements each split produced.
        String date_string = result.get("date").getAsString();
        date = date_string.split(",");

        String category_string = result.get("cat").getAsString();
        // Categories are separated by tabs rather than commas, and each element is later used as a
        // string-resource name in getView.
        category = category_string.split("\t");

        String success_string = result.get("outcome").getAsString();
        // Each outcome element is compared to y in getView: y shows the success emoji, anything
        // else the failure emoji.
        success = success_string.split(",");

        String rating_string = result.get("rating").getAsString();
        rating = rating_string.split(",");

        String special_string = result.get("special").getAsString();
        // The -1 limit keeps empty specials at the end too, so the array reaches count.
        special = special_string.split(",", -1);

        // The puzzle id and rating at a row's index are what onItemClick hands to
        // MateBoardActivity.
        String puzzleid_string = result.get("id").getAsString();
        puzzleid = puzzleid_string.split(",");

        //------------------------------------------------
        //  Now setup the list of previous puzzles
        //------------------------------------------------
        setup_list();

    }

    //------------------------------------------------
    //  setup_screen_elements
    //------------------------------------------------
    private void setup_screen_elements(){

        //------------------------------------------------
        //  Get the screen size
        //------------------------------------------------
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        width = size.x;
        height = size.y;
        // Subtracting the status bar leaves the height the layout can use; a 1920 pixel display
        // with a 120 pixel status bar gives 1800.
        height = height - getStatusBarHeight();

        //------------------------------------------------
        //  Now set the main title
        //------------------------------------------------
        TextView puzzle_history_title = findTextView(R.id.puzzle_history_title);
        puzzle_history_title.setText(get_string_by_name("mate_history_title"));
        // measure(0,0) passes unspecified size specs, so getMeasuredHeight returns the title's
        // natural height, which is subtracted when the list height is computed.
        puzzle_history_title.measure(0,0);
        int puzzle_history_title_size = puzzle_history_title.getMeasuredHeight();

        //------------------------------------------------
        //  Now set up the buttons
        //------------------------------------------------
        Button when_button = findById(R.id.when_button);
        Button puzzle_button = findById(R.id.puzzle_button);
        Button speed_button = findById(R.id.speed_button);
        Button visualize_button = findById(R.id.visualize_button);

        //------------------------------------------------
        //  Default value for button_height
        //------------------------------------------------
        int button_height = 0;

        //------------------------
        //  Remove buttons if current activity is for
        //  puzzle history rather than for personal
        //  history
        //------------------------
        if(puzzle_map!=null){
            // In map mode the four buttons are detached from their common parent, so button_height
            // stays 0 and the list gets that space.
            ViewGroup viewgroup = (ViewGroup) when_button.getParent();
            viewgroup.removeView(when_button);
            viewgroup.removeView(puzzle_button);
            viewgroup.removeView(speed_button);
            viewgroup.removeView(visualize_button);
        }

        //------------------------
        //  Not puzzle history
        //------------------------
        else{

            //------------------------
            //  Set minimum buton height to 7% of screen height or
            //  width, depending on direction
            //------------------------
            int target_button_height = 0;
            // The minimum is 7% of one screen side: in portrait with height 1800 that is
            // (int)(0.07 * 1800) = 126 pixels; in landscape the width is used instead.
            if (isPortrait()) {
                target_button_height = (int) (0.07F * height);
            } else {
                target_button_height = (int) (0.07F * width);
            }

            when_button.setText(get_string_by_name("universal_time_string") + "\n" + get_string_by_name("universal_button_time_period_line2"));

            puzzle_button.setText(get_string_by_name("universal_button_puzzle_type_line1") + "\n" + get_string_by_name("universal_button_puzzle_type_line2"));

            speed_button.setText(get_string_by_name("universal_button_timed") + "\n" + get_string_by_name("universal_button_speed"));

            visualize_button.setText(get_string_by_name("universal_visualize") + "\n" + get_string_by_name("server_moves"));
            visualize_button.measure(0, 0);
            // If the two-line text is wider than a quarter of the screen, a shorter first line is
            // used and the button remeasured; with width 1080 the limit is 270 pixels.
            if (visualize_button.getMeasuredWidth() > width / 4) {
                visualize_button.setText(get_string_by_name("universal_visualize_portrait_line1") + "\n" + get_string_by_name("server_moves"));
                visualize_button.measure(0, 0);
            }

            // The visualize button's measured width becomes the row height, raised to the minimum
            // when smaller: a measured 250 with minimum 126 stays 250, a measured 100 becomes 126.
            button_height = visualize_button.getMeasuredWidth();
            if (button_height <= target_button_height) {
                button_height = target_button_height;
            }

            // All four buttons get a quarter of the screen width and the same height, so together
            // they fill one row.
            mylib.set_button_width_height(when_button, width / 4, button_height);
            mylib.set_button_width_height(puzzle_button, width / 4, button_height);
            mylib.set_button_width_height(speed_button, width / 4, button_height);
            mylib.set_button_width_height(visualize_button, width / 4, button_height);

            LinearLayout puzzle_history_button_layout = findById(R.id.puzzle_history_button_layout);
            // The row's layout gets the full width and the same height as its buttons.
            mylib.set_linear_layout_width_height(puzzle_history_button_layout, width, button_height);

        }

        //------------------------------------------------
        //  history_list_height
        //------------------------------------------------
        history_list_height =
                (height -
                        button_height -
                        puzzle_history_title_size);

        //------------------------------------------------
        //  set the size of the activity_puzzle_history_list view
        //------------------------------------------------
        ListView puzzle_history_list_view = findById(R.id.puzzle_history_list_view);
        // The list takes what remains: with height 1800, buttons 250 and title 80 it gets 1470
        // pixels; in map mode button_height is 0, giving 1720.
        mylib.set_list_width_height(puzzle_history_list_view,
                width,
                history_list_height);


    }

    //------------------------------------------------
    //  setup_list
    //------------------------------------------------
    private void setup_list(){

        //------------------------------------------------
        //  Get list_view and set adapter and listener
        //------------------------------------------------
        ListView list_view = findById(R.id.puzzle_history_list_view);
        // The adapter's own item list stays empty; CustomAdapter overrides getCount and getView to
        // read the activity's arrays, and a fresh adapter on each reply makes the list show the
        // latest data.
        list_view.setAdapter(new MateHistoryActivity.CustomAdapter(this, R.id.download_date_text));
        // The activity itself is the listener, so taps arrive in onItemClick with the row
        // position.
        list_view.setOnItemClickListener(this);
        list_view.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

    }

    //------------------------------------------------
    //  onItemClick
    //------------------------------------------------
    @Override
    public void onItemClick(ListView view, int position) {

        //------------------------------------------------
        //  Store the values from the position
        //------------------------------------------------
        String puzzleid_clicked = puzzleid[position];
        // position indexes the same parallel arrays as getView, so the tapped row's id and rating
        // are taken from that index.
        String rating_clicked = rating[position];

        //------------------------------------------------
        //  create new MateBoardActivity
        //------------------------------------------------
        Intent intent = new Intent(this, MateBoardActivity.class);
        // The extras carry the chosen puzzle id and rating plus the subscriber flag received in
        // onCreate, unchanged.
        intent.putExtra("do_puzzle_history", true);
        intent.putExtra("do_over_puzzleid", puzzleid_clicked);
        intent.putExtra("do_over_rating", rating_clicked);
        intent.putExtra("is_subscriber", user_is_a_subscriber);
        startActivityForResult(intent, MATE_HISTORY_ACTIVITY_CODE);

    }

    //------------------------------------------------
    //  radio_button_alert_dialog
    //------------------------------------------------
    private void radio_button_alert_dialog(final String item_name,
                                           String title,
                                           String[] display_strings,
                                           final String[] value_strings,
                                           String selected_string){

        //------------------------------------------------
        //  Create the alert dialog
        //------------------------------------------------
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        //------------------------------------------------
        //  Set the title
        //------------------------------------------------
        alertDialog.setTitle(expand_server_string(title));

        //------------------------------------------------
        //  Get the array and expand
        //------------------------------------------------
        String[] display_strings_copy = display_strings.clone();
        // Labels are expanded into a clone so the field array keeps the raw server strings for the
        // next time the dialog opens.
        for(int i=0; i < display_strings_copy.length; i++){
            display_strings_copy[i] = expand_server_string(display_strings[i]);
        }

        //------------------------------------------------
        //  Now set the initial index
        //------------------------------------------------
        initial_item_selected = 0;
        // The preselected row is the first value equal to selected_string; with no match it stays
        // 0, so the first option is shown as chosen.
        for(int i=0; i < value_strings.length; i++) {
            if (value_strings[i].equals(selected_string)) {
                initial_item_selected = i;
                break;
            }
        }
        // current starts equal to initial, so pressing Done without tapping sends nothing.
        current_item_selected = initial_item_selected;

        //------------------------------------------------
        //  Now create the radio group
        //------------------------------------------------
        alertDialog.setSingleChoiceItems(
                display_strings_copy,
                current_item_selected,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which_clicked) {
                        // Taps only record the index; nothing is sent until Done is pressed.
                        current_item_selected = which_clicked;
                    }

                }

        );

        //------------------------------------------------
        //  Now handle the done button
        //------------------------------------------------
        alertDialog.setPositiveButton(get_string_by_name("universal_button_done"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                //------------------------------------------------
                //  If nothing changed, close
                //------------------------------------------------
                if(current_item_selected == initial_item_selected){
                    dialog.dismiss();
                    return;
                }

                //------------------------------------------------
                //  Request the history for the new selection
                //------------------------------------------------
                request_lichess_history(item_name,value_strings[current_item_selected]);
                // The dialog closes right after the request starts; the reply arrives later
                // through process_lichess_history_callback, which replaces the field arrays and
                // the list.
                dialog.dismiss();

            }
        });

        //------------------------------------------------
        //  Create the dialog, keep it open on outside
        //  touches, and show it
        //------------------------------------------------
        AlertDialog alert = alertDialog.create();
        // Back still cancels the dialog, which discards the taps because no request is made.
        alert.setCanceledOnTouchOutside(false);
        alert.show();

    }

    //------------------------------------------------
    //  check_box_alert_dialog
    //------------------------------------------------
    private void check_box_alert_dialog(final String item_name,
                                        String title,
                                        String[] display_strings,
                                        final String[] value_strings,
                                        String[] selected_strings){

        //------------------------------------------------
        //  Create the alert dialog
        //------------------------------------------------
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        //------------------------------------------------
        //  Set the title
        //------------------------------------------------
        alertDialog.setTitle(expand_server_string(title));

        //------------------------------------------------
        //  Get the array and expand
        //------------------------------------------------
        String[] display_strings_copy = display_strings.clone();
        // As in the radio dialog, expanded labels go into a copy and the field keeps the raw
        // strings.
        for(int i=0; i < display_strings_copy.length; i++){
            display_strings_copy[i] = expand_server_string(display_strings[i]);
        }

        //------------------------------------------------
        //  Now set the initial check boxes
        //------------------------------------------------
        for(int i=0; i < value_strings.length; i++) {

            // A box starts ticked when its value appears anywhere in selected_strings; for values
            // a, b, c with selected b, c the first three entries become false, true, true.
            initial_check_boxes[i] = false;
            for(int j=0; j < selected_strings.length; j++) {
                if (value_strings[i].equals(selected_strings[j])) {
                    initial_check_boxes[i] = true;
                    break;
                }
            }
            // current starts as a copy of initial; the dialog is given current_check_boxes itself,
            // and the listener below keeps it in step with taps.
            current_check_boxes[i] = initial_check_boxes[i];

        }

        //------------------------------------------------
        //  Now create the check box list
        //------------------------------------------------
        alertDialog.setMultiChoiceItems(
                display_strings_copy,
                current_check_boxes,
                new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {

                        //------------------------------------------------
                        //  Set the current check box to true or false as appropriate
                        //------------------------------------------------
                        current_check_boxes[which] = isChecked;

                        //------------------------------------------------
                        //  If a box is being checked and it's not the last one
                        //  we need to render the last one unchecked
                        //------------------------------------------------
                        if(isChecked) {
                            // The last option is exclusive: with four options, ticking index 1
                            // clears index 3, while ticking index 3 clears indexes 0 to 2. Both
                            // the array and the ListView's check state are updated so the screen
                            // matches. Unticking a box changes only that box.
                            if (which != value_strings.length - 1) {
                                current_check_boxes[value_strings.length - 1] = false;
                                ((AlertDialog) dialog).getListView().setItemChecked(value_strings.length - 1, false);
                            }

                            //------------------------------------------------
                            //  If the last one is being checked, uncheck all
                            //  of the other ones
                            //------------------------------------------------
                            else{
                                for(int i=0; i < value_strings.length - 1; i++) {
                                    current_check_boxes[i] = false;
                                    ((AlertDialog) dialog).getListView().setItemChecked(i, false);
                                }
                            }
                        }


                    }
                }
        );

        //------------------------------------------------
        //  Now handle the done button
        //------------------------------------------------
        alertDialog.setPositiveButton(get_string_by_name("universal_button_done"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                //------------------------------------------------
                //  Collect the checked values
                //------------------------------------------------
                int checked_count = 0;
                // Checked values are packed into the front of selected_values_for_request in list
                // order; with boxes true, false, true over a, b, c the buffer starts a, c and
                // checked_count is 2.
                for(int i=0; i < value_strings.length; i++) {
                    if (current_check_boxes[i]) {
                        selected_values_for_request[checked_count] = value_strings[i];
                        checked_count = checked_count + 1;
                    }
                }

                //------------------------------------------------
                //  If the user checked zero values, don't send
                //------------------------------------------------
                if(checked_count==0){
                    // With nothing ticked no request is made, so the list and the chosen filters
                    // stay as they were.
                    return;
                }

                //------------------------------------------------
                //  Now request the history for these settings
                //------------------------------------------------
                selected_values_for_request_string = mylib.implode_string_array_with_count(",",
                        checked_count,
                        selected_values_for_request);
                // Only the first checked_count entries are joined, so older entries left further
                // in the buffer are ignored; the example above sends a,c as the value under the
                // item name.
                request_lichess_history(item_name,selected_values_for_request_string);
                dialog.dismiss();

            }
        });

        //------------------------------------------------
        //  Create the dialog, keep it open on outside
        //  touches, and show it
        //------------------------------------------------
        AlertDialog alert = alertDialog.create();
        alert.setCanceledOnTouchOutside(false);
        alert.show();

    }

    //------------------------------------------------
    //  when_click
    //------------------------------------------------
    public void when_click(View view) {

        //------------------------------------------------
        //  Execute the dialog
        //------------------------------------------------
        radio_button_alert_dialog(
                "when",
                time_period_title,
                time_period_display,
                time_period_value,
                time_period_selected);

    }

    //------------------------------------------------
    //  what_click
    //------------------------------------------------
    public void what_click(View view) {

        //------------------------------------------------
        //  Execute the dialog
        //------------------------------------------------
        radio_button_alert_dialog(
                "what",
                type_of_graph_title,
                type_of_graph_display,
                type_of_graph_value,
                type_of_graph_selected);

    }

    //------------------------------------------------
    //  puzzle_click
    //------------------------------------------------
    public void puzzle_click(View view) {

        //------------------------------------------------
        //  Execute the dialog
        //------------------------------------------------
        check_box_alert_dialog(
                "puzzle",
                puzzle_type_title,
                puzzle_type_display,
                puzzle_type_value,
                puzzle_type_selected);

    }

    //------------------------------------------------
    //  visualize_click
    //------------------------------------------------
    public void visualize_click(View view) {

        //------------------------------------------------
        //  Execute the dialog
        //------------------------------------------------
        check_box_alert_dialog(
                "backup",
                backup_title,
                backup_display,
                backup_value,
                backup_selected);

    }

    //------------------------------------------------
    //  speed_click
    //------------------------------------------------
    public void speed_click(View view) {

        //------------------------------------------------
        //  Execute the dialog
        //------------------------------------------------
        check_box_alert_dialog(
                "speed",
                speeds_title,
                speeds_display,
                speeds_value,
                speeds_selected);

    }

    /*
    Custom_Adapter for the lists
    */

    //------------------------------------------------
    //  Custom Adapter
    //------------------------------------------------
    public class CustomAdapter extends ArrayAdapter {

        //------------------------------------------------
        //  constructor
        //------------------------------------------------
        public CustomAdapter(Context context, int textviewResourceId) {
            // The resource id is only handed to ArrayAdapter; rows are inflated in getView, and no
            // items are added to the adapter's own list.
            super(context, textviewResourceId);
        }

        //------------------------------------------------
        //  getCount
        //------------------------------------------------
        @Override
        public int getCount() {
            // Row count comes from the server's count field, not from the arrays, so the arrays
            // must be at least that long.
            return history_count;
        }

        //------------------------------------------------
        //  getViewType
        //------------------------------------------------
        @Override
        public int getItemViewType(int position) {
            // Every row uses the same layout, so a single view type lets the ListView recycle any
            // row for any position.
            return 0;
        }

        //------------------------------------------------
        //  getViewType
        //------------------------------------------------
        @Override
        public int getViewTypeCount() {
            return 1;
        }

        //------------------------------------------------
        //  getItemId
        //------------------------------------------------
        @Override
        public long getItemId(int position) {
            // The position doubles as the id; nothing else identifies a row.
            return position;
        }

        //------------------------------------------------
        //  getView (line items in a view)
        //------------------------------------------------
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MateHistoryActivity.ViewHolder holder = null;

            //------------------------------------------------
            //  create and store viewholder if convertView is null
            //------------------------------------------------
            if (convertView == null) {

                //------------------------------------------------
                //  Create the view holder
                //------------------------------------------------
                holder = new MateHistoryActivity.ViewHolder(position);

                // Inflating with a null parent gives a row without parent layout parameters; the
                // holder caches its two TextViews so recycled rows skip the lookups.
                LayoutInflater mInflater = LayoutInflater.from(super.getContext());
                convertView = mInflater.inflate(R.layout.list_element_puzzle_history, null);

                holder.textview1 = convertView.findViewById(R.id.puzzle_history_text1);
                holder.textview2 = convertView.findViewById(R.id.puzzle_history_text2);

                //------------------------------------------------
                //  Set the tag for this item in the listview so we
                //  can get it later when the user clicks on this
                //  item
                //------------------------------------------------
                convertView.setTag(holder);

            } else {
                // A recycled row brings its holder back from the tag, and the holder's position is
                // then overwritten for the new row.
                holder = (MateHistoryActivity.ViewHolder) convertView.getTag();
            }

            //------------------------------------------------
            //  Store the position of the view
            //------------------------------------------------
            holder.position = position;

            //------------------------------------------------
            //  Ok fill in this line item
            //------------------------------------------------
            String display_cat = get_string_by_name(category[position]);
            String display_special;
            // Blank specials show nothing; others are expanded like other server strings.
            if(special[position].isEmpty()){
                display_special = "";
            }
            else{
                display_special = expand_server_string(special[position]);
            }
            String display_success;
            if(success[position].equals("y")){
                display_success = emoji_success;
            }
            else{
                display_success = emoji_failure;
            }

            //------------------------------------------------
            //  Now set and first and second part of the text
            //------------------------------------------------
            String text1 = date[position] + "  " + display_cat + "  " + display_success;
            // The first line joins date, category label and outcome emoji with two spaces between
            // each.
            holder.textview1.setText(text1);
            // The second line is the translated rating word, an equals sign, the rating and any
            // special text; a rating of 1500 gives the translated word followed by =1500.
            String text2 = rating_translated + "=" + rating[position] + "  " + display_special;
            holder.textview2.setText(text2);

            // Returning the same convertView, new or recycled, lets the ListView reuse it for
            // later positions.
            return convertView;

        }

    }

    /**
     * Caches a row's two TextViews and the position it currently shows; getView stores it as the
     * row view's tag.
     */
    public class ViewHolder {
        int position;
        TextView textview1;
        TextView textview2;

        /**
         * The position given here is replaced by getView on every bind, so only the latest one
         * matters.
         */
        public ViewHolder(int pos){
            this.position = pos;
        }

    }

}
