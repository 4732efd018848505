/*
 * Shows a scrollable list of percentage bars fetched from a server, and lets the user expand
 * grouped rows, pick a row and change chart options. onCreate sizes the screen and posts the chart
 * request. Its callback parses tab- and comma-separated fields into parallel per-bar arrays,
 * rebuilds mapped_to_display from the open flags, and attaches a CustomAdapter that binds one
 * SuccessBarView per visible row. A bar click records the selection, which the graph and list
 * buttons pass on as that bar's map string. The options button runs a chain: fetch the choices,
 * open GenericOptionsActivity, save the returned choices, then reload the chart.
 */
package com.elrotia.chessvis;

import android.content.Context;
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

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

public class SuccessChartActivity extends HenryActivity {
    private String PREFERENCE_FILE = "chessvispref";

    public static final int LINE_GRAPH_ACTIVITY_CODE = 101;
    public static final int MATE_HISTORY_ACTIVITY_CODE = 102;
    public static final int SUCCESS_OPTIONS_ACTIVITY_CODE = 103;
    /**
     * These are the view type ids returned by CustomAdapter; they must stay between 0 and
     * getViewTypeCount() − 1.
     */
    public static final int LIST_ELEMENT_SUCCESS = 0;
    public static final int LIST_ELEMENT_COMPARE = 1;


    int success_list_height, width, height;
    int display_barcount = 0, height_for_each_success_listview;
    /**
     * open_flags holds five states per bar: 0 visible without toggle, 1 visible and collapsed, 2
     * visible and expanded, 3 hidden without toggle, 4 hidden with a toggle.
     */
    int[] open_flags;
    int[] indent_levels, nesting_levels;
    /**
     * Maps a visible list position to its index in the full bar arrays; only the first
     * display_barcount entries are current.
     */
    int[] mapped_to_display;

    /**
     * -1 means no bar is selected; any other value is an index into the full bar arrays, not a
     * list position.
     */
    int clicked_on_bar = -1;
    int total_barcount, initial_item_selected, current_item_selected;
    String longest_label_string;
    String[] map_strings, bar_labels, percent_strings, compare_percent_strings, bar_colors;
    String[] cross_string_array, period_string_array, sort_string_array;
    String[] cross_value_array, period_value_array, sort_value_array;
    boolean is_free, is_category, is_right_to_left, is_compare;

    String[] compare_string_array, compare_value_array;
    String original_cross, original_period, original_compare, original_sort;
    String current_cross, current_period, current_compare, current_sort;
    String[] selected_values_for_request;
    boolean[] initial_check_boxes, current_check_boxes;
    String selected_values_for_request_string;
    CustomAdapter customAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // handle RTL layout
        is_right_to_left = set_layout_direction();
        setContentView(R.layout.activity_success_chart);

        // get parameters
        Intent intent = getIntent();
        // Missing extras default to the free, non-compare, category chart.
        is_free = intent.getBooleanExtra("free", true);
        is_compare = intent.getBooleanExtra("compare", false);
        is_category = intent.getBooleanExtra("category", true);      // category else puzzle
        mapped_to_display = new int[1000];
        initial_check_boxes = new boolean[20];
        current_check_boxes = new boolean[20];
        selected_values_for_request = new String[20];

        // setup screen elements
        setup_screen_elements();

        // send request
        request_lichess_success();
    }

    /**
     * Posts the chart request to an endpoint chosen by is_category, sending the free and compare
     * flags as "1" or "0". Its callback replaces all chart arrays, so the same request also
     * reloads the chart after options are saved.
     */
    private void request_lichess_success() {
        String base_url = getSharedPreferenceString(PREFERENCE_FILE, "url");
        String cookie = getSharedPreferenceString(PREFERENCE_FILE, "cookie");
        String dummy_value = String.valueOf(getSharedPreferenceInt(PREFERENCE_FILE, "dummy", 0));

        String target_node = is_category ? "get51_barchart.php" : "get51_puzzle_type_barchart.php";
        String bool_string_is_free = is_free? "1" : "0";
        String bool_string_is_compare = is_compare? "1" : "0";

        Ion.with(this).load(base_url + target_node)
                .setHeader("Connection", "close")
                .setTimeout(30000)
                .setBodyParameter("solveit", bool_string_is_free)
                .setBodyParameter("compare", bool_string_is_compare)
                .setBodyParameter("cook", "3")
                .setBodyParameter("cookie", cookie)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        process_lichess_success_callback(e, result);
                    }
                });
    }

    /**
     * A transport error or an "error" key stops processing and leaves the current chart untouched.
     * The "opens", "nestings" and "indents" lists must each hold at least "count" entries, or the
     * parsing loop throws.
     */
    private void process_lichess_success_callback(Exception e, JsonObject result) {
        if (e != null) {
            show_io_error(e, null, "lichess success");
            return;
        }
        if (result.has("error")) {
            show_io_error(null, result, "lichess success");
            return;
        }

        // store and load returned cookie, load JSON parameters
        update_cookie(result);

        total_barcount = result.get("count").getAsInt();
        bar_labels = result.get("labels").getAsString().split("\t");
        percent_strings = result.get("percents").getAsString().split(",");
        map_strings = result.get("map").getAsString().split("\t");
        bar_colors = result.get("colors").getAsString().split(",");
        String[] nesting_array_strings = result.get("nestings").getAsString().split(",");
        String[] indent_array_strings = result.get("indents").getAsString().split(",");
        String[] open_array_strings = result.get("opens").getAsString().split(",");
        open_flags = new int[total_barcount];
        nesting_levels = new int[total_barcount];
        indent_levels = new int[total_barcount];
        for (int i = 0; i < total_barcount; i++) {
            open_flags[i] = Integer.valueOf(open_array_strings[i]);
            nesting_levels[i] = Integer.valueOf(nesting_array_strings[i]);
            indent_levels[i] = Integer.valueOf(indent_array_strings[i]);
        }

        // "compares" is read only in compare mode; a null compare_percent_strings makes getView
        // pass -1, which draws single bars.
        if (is_compare)
            compare_percent_strings = result.get("compares").getAsString().split(",");
        else
            compare_percent_strings = null;

        // expand labels and find the longest one
        longest_label_string = "";
        // The longest label is chosen by character count, and the first wins on ties.
        // SuccessBarView measures this one string to place every bar, so all rows share the same
        // bar start.
        int longest = 0;
        for (int i = 0; i < bar_labels.length; i++) {
            bar_labels[i] = expand_server_string(bar_labels[i]);
            if (bar_labels[i].length() > longest) {
                longest = bar_labels[i].length();
                longest_label_string = bar_labels[i];
            }
        }

        // A reloaded chart may have other bars, so no bar stays selected.
        clicked_on_bar = -1;
        findButton(R.id.graph_button).setEnabled(false);
        findButton(R.id.list_button).setEnabled(false);

        // print to activity
        setup_list();
        ListView resultList = findById(R.id.success_list_view);
        // A new adapter is made on each load; it reads the activity's arrays directly instead of
        // holding items, and setSelection(0) scrolls back to the top.
        customAdapter = new CustomAdapter(this, R.id.success_bar);
        resultList.setAdapter(customAdapter);
        resultList.setSelection(0);
    }

    /**
     * Buttons take 7% of the usable height in portrait, or of the width otherwise, and the list
     * gets what remains below the title. Example: a 2000 px portrait height with an 80 px title
     * gives 140 px buttons and a 1780 px list.
     */
    private void setup_screen_elements() {
        // get screen height and width
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        width = size.x;
        height = size.y - getStatusBarHeight();

        // get heights of text labels
        TextView tview = findTextView(R.id.success_title);
        tview.setText("Success Graph");
        // measure(0, 0) passes unspecified constraints, so the title reports its natural height
        // before any layout pass.
        tview.measure(0, 0);
        int title_height = tview.getMeasuredHeight();

        // setup portions of window
        float percentage_for_buttons = 0.07f;
        int combined_button_height = (int) ((isPortrait() ? height : width) * percentage_for_buttons);

        // setup buttons - they're all the same height, they each take up a third of the width
        Button options_button = findButton(R.id.options_button);
        Button graph_button = findButton(R.id.graph_button);
        Button list_button = findButton(R.id.list_button);

        options_button.setText(get_string_by_name("universal_options"));
        graph_button.setText(get_string_by_name("success_graph_button"));
        list_button.setText(get_string_by_name("success_list_button"));

        mylib.set_button_width_height(options_button, width / 3, combined_button_height);
        mylib.set_button_width_height(graph_button, width / 3, combined_button_height);
        mylib.set_button_width_height(list_button, width / 3, combined_button_height);
        LinearLayout button_layout = findById(R.id.success_button_layout);
        mylib.set_linear_layout_width_height(button_layout, width, combined_button_height);

        success_list_height = height - combined_button_height - title_height;
        ListView success_list = findById(R.id.success_list_view);
        mylib.set_list_width_height(success_list, width, success_list_height);
    }

    /**
     * clicked_on_bar must be a real index here. That holds when called from graph_button, which is
     * enabled only after a bar click and disabled again on each reload.
     */
    public void graph_click(View v) {
        Intent intent = new Intent(this, LineGraphActivity.class);
        intent.putExtra("map", map_strings[clicked_on_bar]);
        intent.putExtra("map_from", is_category ? "category" : "puzzle");
        startActivityForResult(intent, LINE_GRAPH_ACTIVITY_CODE);
    }

    /**
     * Same contract as graph_click, opening the mate history for the selected bar's map string.
     */
    public void list_click(View v) {
        Intent intent = new Intent(this, MateHistoryActivity.class);
        intent.putExtra("map", map_strings[clicked_on_bar]);
        intent.putExtra("map_from", is_category ? "category" : "puzzle");
        startActivityForResult(intent, MATE_HISTORY_ACTIVITY_CODE);
    }

    public void options_click(View v) {
        request_success_chart_options();
    }

    /**
     * First step of the options chain; its reply goes to process_initial_success_options_callback,
     * which opens the options screen.
     */
    private void request_success_chart_options() {
        String base_url = getSharedPreferenceString(PREFERENCE_FILE, "url");
        String cookie = getSharedPreferenceString(PREFERENCE_FILE, "cookie");
        String dummy_value = String.valueOf(getSharedPreferenceInt(PREFERENCE_FILE, "dummy", 0));

        Ion.with(this).load(base_url + "get51_success_options.php")
                .setHeader("Connection", "close")
                .setTimeout(30000)
                .setBodyParameter("cook", "3")
                .setBodyParameter("cookie", cookie)
                .setBodyParameter("dummy", dummy_value)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        process_initial_success_options_callback(e, result);
                    }
                });
    }

    /**
     * Each option group arrives as parallel tab-separated display and value lists plus an initial
     * value. That value is stored as both the original_ and current_ copy.
     */
    private void process_initial_success_options_callback(Exception e, JsonObject result) {
        if (e != null) {
            show_io_error(e, null, "success options");
            return;
        }
        if (result.has("error")) {
            show_io_error(null, result, "success options");
            return;
        }

        // store and load returned cookie, load JSON arrays
        update_cookie(result);

        // store all four strings and arrays
        period_string_array = result.get("period_strings").getAsString().split("\t");
        period_value_array = result.get("period_values").getAsString().split("\t");
        original_period = current_period = result.get("period_initial").getAsString();

        sort_string_array = result.get("sort_strings").getAsString().split("\t");
        sort_value_array = result.get("sort_values").getAsString().split("\t");
        original_sort = current_sort = result.get("sort_initial").getAsString();

        compare_string_array = result.get("compare_strings").getAsString().split("\t");
        compare_value_array = result.get("compare_values").getAsString().split("\t");
        original_compare = current_compare = result.get("compare_initial").getAsString();

        cross_string_array = result.get("cross_strings").getAsString().split("\t");
        cross_value_array = result.get("cross_values").getAsString().split("\t");
        original_cross = current_cross = result.get("cross_initial").getAsString();

        setup_call_to_generic_options();
    }

    private void setup_call_to_generic_options() {
        Intent options_intent = new Intent(this, GenericOptionsActivity.class);
        options_intent.putExtra("count", is_compare ? 4 : 3);
        options_intent.putExtra("lines", is_compare ? 8 : 6);

        String title = get_string_by_name("success_options_title");
        String heading1 = get_string_by_name("server_graph_time_title");
        String heading2 = get_string_by_name("success_options_sort_string");
        String heading3 = get_string_by_name("success_options_cross_reference_string");
        String heading4 = get_string_by_name("success_options_compare_string");
        options_intent.putExtra("title", title);
        options_intent.putExtra("heading1", heading1);
        options_intent.putExtra("heading2", heading2);
        options_intent.putExtra("heading3", heading3);
        options_intent.putExtra("heading4", heading4);

        options_intent.putExtra("display1", period_string_array);
        options_intent.putExtra("value1", period_value_array);
        options_intent.putExtra("current1", original_period);

        options_intent.putExtra("display2", sort_string_array);
        options_intent.putExtra("value2", sort_value_array);
        options_intent.putExtra("current2", original_sort);

        options_intent.putExtra("display3", cross_string_array);
        options_intent.putExtra("value3", cross_value_array);
        options_intent.putExtra("current3", original_cross);

        options_intent.putExtra("display4", compare_string_array);
        options_intent.putExtra("value4", compare_value_array);
        options_intent.putExtra("current4", original_compare);

        startActivityForResult(options_intent, SUCCESS_OPTIONS_ACTIVITY_CODE);
    }

    /**
     * Only the options screen's result is handled, and nothing is sent if no option changed.
     * Outside compare mode the compare choice falls back to original_compare, since only three
     * groups were requested.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == SUCCESS_OPTIONS_ACTIVITY_CODE) {
            Boolean did_change = data.getBooleanExtra("didchange", false);
            if (!did_change)
                return;

            // save the new options, then request the success chart again
            String selected_period = data.getStringExtra("current1");
            String selected_sort = data.getStringExtra("current2");
            String selected_compare = is_compare ? data.getStringExtra("current4") : original_compare;
            String selected_cross = data.getStringExtra("current3");
            request_save_success_options(selected_period, selected_sort, selected_compare, selected_cross);
        }
    }

    /**
     * Saves all four choices on the server; only a successful reply reloads the chart, so the new
     * options apply to the next fetch.
     */
    private void request_save_success_options(String selected_period, String selected_sort, String selected_compare, String selected_cross) {
        String base_url = getSharedPreferenceString(PREFERENCE_FILE, "url");
        String cookie = getSharedPreferenceString(PREFERENCE_FILE, "cookie");
        String dummy_value = String.valueOf(getSharedPreferenceInt(PREFERENCE_FILE, "dummy", 0));

        Ion.with(this).load(base_url + "set51_success_options.php")
                .setHeader("Connection", "close")
                .setTimeout(30000)
                .setBodyParameter("period", selected_period)
                .setBodyParameter("sort", selected_sort)
                .setBodyParameter("compare", selected_compare)
                .setBodyParameter("cross", selected_cross)
                .setBodyParameter("cook", "3")
                .setBodyParameter("cookie", cookie)
                .setBodyParameter("dummy", dummy_value)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        process_save_success_options_callback(e, result);
                    }
                });
    }

    /**
     * On any error the chart is not reloaded and keeps the data from the previous options.
     */
    private void process_save_success_options_callback(Exception e, JsonObject result) {
        if (e != null) {
            show_io_error(e, null, "save success options");
            return;
        }
        if (result.has("error")) {
            show_io_error(null, result, "save success options");
            return;
        }

        request_lichess_success();
    }

    /**
     * Selects the tapped row and toggles it if it has children; the row's ViewHolder is the tag of
     * the bar's parent, the inflated row root. Expanding a flag-1 row reveals only its direct
     * children, turning 3 into 0 and 4 into 1, so nested groups reappear collapsed. Collapsing a
     * flag-2 row hides every deeper row, turning 0 into 3 and 1 or 2 into 4. Each scan stops at
     * the first row whose nesting is not deeper than the tapped one.
     */
    public void success_bar_click(View v) {
        LinearLayout border_layout = (LinearLayout) v.getParent();
        ViewHolder vh = (ViewHolder) border_layout.getTag();
        // The buttons are enabled only on the first selection after a load, while clicked_on_bar
        // is still -1.
        if (clicked_on_bar == -1) {
            findButton(R.id.graph_button).setEnabled(true);
            findButton(R.id.list_button).setEnabled(true);
        }
        clicked_on_bar = vh.position;

        if (open_flags[vh.position] == 1) {
            int level = nesting_levels[vh.position];
            int row = vh.position + 1;
            // Example: nestings 0,1,2,1 with flags 1,4,3,3. Tapping row 0 sets row 1 to 1, skips
            // row 2 at nesting 2 and sets row 3 to 0, giving flags 2,1,3,0.
            while (row < total_barcount && nesting_levels[row] > level) {
                if (nesting_levels[row] <= level + 1) {
                    open_flags[row] = open_flags[row] == 3 ? 0 : 1;
                }
                row += 1;
            }
            open_flags[vh.position] = 2;
            setup_list();
        }
        else {
            if (open_flags[vh.position] == 2) {
                int level = nesting_levels[vh.position];
                int row = vh.position + 1;
                while (row < total_barcount && nesting_levels[row] > level) {
                    open_flags[row] = open_flags[row] == 0 ? 3 : open_flags[row] == 1 || open_flags[row] == 2 ? 4 : open_flags[row];
                    row += 1;
                }
                open_flags[vh.position] = 1;
                setup_list();
            }
        }
        // Makes the list rebind every row, so markers, the bold selection and the new visible
        // count all refresh.
        customAdapter.notifyDataSetInvalidated();
    }

    /**
     * Rebuilds the map in bar order from every row whose flag is 0, 1 or 2; flags 2,1,3,0 give the
     * map 0,1,3 and a display_barcount of 3.
     */
    private void setup_list() {
        display_barcount = 0;
        for (int i = 0; i < total_barcount; i++) {
            if (open_flags[i] != 3 && open_flags[i] != 4) {
                mapped_to_display[display_barcount] = i;
                display_barcount += 1;
            }
        }
    }

    /**
     * Holds the full-array index of the bar a row view currently shows; getView overwrites it on
     * each bind because recycled rows move between bars.
     */
    public class ViewHolder {
        int position;

        public ViewHolder(int pos) {
            super();
            position = pos;
        }
    }

    public class CustomAdapter extends ArrayAdapter {
        public CustomAdapter(Context context, int resource) {
            super(context, resource);
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        /**
         * Both layouts are declared, but the type depends only on is_compare, so every row in one
         * chart uses the same layout.
         */
        @Override
        public int getItemViewType(int position) {
            return is_compare ? LIST_ELEMENT_COMPARE : LIST_ELEMENT_SUCCESS;
        }

        @Override
        public int getCount() {
            return display_barcount;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Maps the visible position to a bar index, inflating the compare or plain row layout on
         * first use and reusing convertView otherwise. The row's SuccessBarView gets the bar's
         * values, the shared longest label and a bold flag for the selected bar, and is then
         * invalidated to redraw.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int mapped_position = mapped_to_display[position];
            int element_type = getItemViewType(mapped_position);

            ViewHolder vh;

            if (convertView == null) {
                vh = new ViewHolder(mapped_position);
                switch (element_type) {
                    case LIST_ELEMENT_SUCCESS:
                        convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_element_success, null);
                        break;

                    case LIST_ELEMENT_COMPARE:
                        convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_element_compare_success, null);
                }
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }
            vh.position = mapped_position;

            // bind the canvas to the drawing view
            SuccessBarView success_bar_view = convertView.findViewById(R.id.success_bar);

            // -1 makes SuccessBarView draw one bar; compare values are parsed row by row as they
            // are bound.
            int everyone_percent_number = compare_percent_strings == null ? -1 : Integer.valueOf(compare_percent_strings[mapped_position]);
            String label;
            // Free charts show bare labels. Otherwise each label gets two spaces per indent level,
            // with none for levels other than 1 or 2, plus a "+", "-" or blank marker from the
            // open flag. Example: indent 1 and flag 2 turn "Forks" into "  - Forks".
            if (is_free)
                label = bar_labels[mapped_position];
            else {
                String leading_spaces= "";
                switch (indent_levels[mapped_position]) {
                    case 1: leading_spaces = "  "; break;
                    case 2: leading_spaces = "    "; break;
                }
                switch (open_flags[mapped_position]) {
                    case 1:
                        label = leading_spaces + "+ " + bar_labels[mapped_position];
                        break;

                    case 2:
                        label = leading_spaces + "- " + bar_labels[mapped_position];
                        break;

                    default:
                        label = leading_spaces + "  " + bar_labels[mapped_position];
                }
            }

            // set up parameters
            success_bar_view.set_success_values(
                    width, height_for_each_success_listview,
                    Integer.valueOf(percent_strings[mapped_position]), bar_colors[mapped_position],
                    label, longest_label_string, everyone_percent_number, is_right_to_left, mapped_position == clicked_on_bar? true : false);

            // notify the view to update itself
            success_bar_view.invalidate();

            return convertView;
        }
    }
}
