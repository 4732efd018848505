/*
 * Lets the user choose which of their games to show, by source site, time period, speed and rated
 * or casual, and stores that choice on the server. onCreate asks the server for the fourteen
 * current flags; the callback copies them into filter_values, and build_list_array turns them into
 * list entries that CustomAdapter draws. A tap on a row goes to list_element_checkbox_click, which
 * updates filter_values under each group's rules and redraws the list from it. Saving or pressing
 * back sends the flags only when one changed, then finishes with a "changed" extra for the caller.
 */
package com.elrotia.chessvis;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("EmptyMethod")
public class MyGamesFilterActivity extends HenryActivity {

    /**
     * Slot numbers into filter_values and filter_name_strings. The time, speed and rated groups
     * sit in consecutive slots so the click handler can test or loop over them by range, for
     * example slots 2 to 6 for time periods.
     */
    private final static int SOURCE_LICHESS = 0;
    private final static int SOURCE_CHESSCOM = 1;

    private final static int TIME_HOUR24 = 2;
    private final static int TIME_DAY7 = 3;
    private final static int TIME_DAY31 = 4;
    private final static int TIME_MONTH6 = 5;
    private final static int TIME_ALL = 6;

    private final static int FIRST_SPEED = 7;
    private final static int IS_BULLET = 7;
    private final static int IS_BLITZ = 8;
    private final static int IS_RAPID = 9;
    private final static int IS_CLASSICAL = 10;
    private final static int IS_CORRESPONDENCE = 11;
    private final static int LAST_SPEED = 11;

    private final static int FIRST_IS_RATED = 12;
    private final static int IS_RATED = 12;
    private final static int IS_CASUAL = 13;
    private final static int LAST_IS_RATED = 13;

    private final static int FIRST_TIME = TIME_HOUR24;
    private final static int LAST_TIME = TIME_ALL;


    /**
     * Row kinds. Each value is also the adapter's view type, so they must stay in 0 to 2 to match
     * getViewTypeCount.
     */
    private final static int FILTER_CHECKBOX = 0;
    private final static int FILTER_SEPARATOR = 1;
    private final static int FILTER_RADIOBUTTON = 2;
    private String PREFERENCE_FILE = "chessvispref";

    /**
     * One 0 or 1 per slot, in filter_name_strings order, where 1 means that choice is on. getView
     * reads it whenever it draws a row, so it decides what the widgets show.
     */
    int[] filter_values;
    /**
     * Keys of the server's response, in slot order: the value under the name at index i is read
     * into filter_values[i].
     */
    String[] filter_name_strings = {"lichess", "chesscom", "hour_24", "day_7", "day_31",
        "month_6", "all", "bullet", "blitz", "rapid", "classical", "correspond", "rated", "casual"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        set_layout_direction();
        setContentView(R.layout.activity_my_games_filter);
        setup_text();

        // Room for forty rows, of which build_list_array fills eighteen: four headings and
        // fourteen choices.
        items = new filter_info_for_list[40];

        // On recreation the flags come from the saved bundle once they had arrived.
        if (savedInstanceState == null) {
            // These stay zeros until the server replies, and no list is built before then.
            filter_values = new int[filter_name_strings.length];
            request_my_game_filter_flags();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putIntArray("filter_values", filter_values);
        savedInstanceState.putBoolean("a_value_changed", a_value_changed);
        // item_count only rises in build_list_array, which runs only once flags are in hand. A
        // count above zero therefore means the flags had loaded.
        savedInstanceState.putBoolean("flags_loaded", item_count > 0);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState (Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        filter_values = savedInstanceState.getIntArray("filter_values");
        a_value_changed = savedInstanceState.getBoolean("a_value_changed");
        // The list is rebuilt from the restored flags. A screen saved before the flags arrived
        // asks the server again instead.
        if (savedInstanceState.getBoolean("flags_loaded"))
            build_list_array();
        else
            request_my_game_filter_flags();
    }

    private void setup_text() {
        Button list_done_button = findButton(R.id.filter_list_done);
        TextView heading = findTextView(R.id.filter_list_title);

        list_done_button.setText(get_string_by_name("universal_button_save"));
        heading.setText(get_string_by_name("my_games_filter_heading"));
    }
    /**
     * Headings come in the order build_list_array places its separators: source, time period,
     * speed, then rated.
     */
    public String[] build_filter_group_headings() {
        List<String> headings= new ArrayList<>();

        headings.add("*** " +get_string_by_name("my_games_source") + " ***");
        headings.add("*** " +get_string_by_name("my_games_time_period") + " ***");
        headings.add("*** " +get_string_by_name("universal_button_speed") + " ***");
        headings.add("*** " +get_string_by_name("my_games_rated") + " ***");

        return headings.toArray(new String[headings.size()]);
    }
    public String[] build_filter_source_headings() {
        List<String> headings= new ArrayList<>();

        headings.add(get_string_by_name("universal_lichess"));
        headings.add(get_string_by_name("universal_chesscom"));

        return headings.toArray(new String[headings.size()]);
    }
    /**
     * Label order must follow slot order, because build_list_array pairs the k-th label with the
     * next slot. Here 24 hours goes to slot 2 and all goes to slot 6.
     */
    public String[] build_time_period_labels() {
        List<String> labels = new ArrayList<>();

        labels.add(get_string_by_name("my_games_24_hours"));
        labels.add(get_string_by_name("my_games_7_days"));
        labels.add(get_string_by_name("my_games_31_days"));
        labels.add(get_string_by_name("my_games_6_months"));
        labels.add(get_string_by_name("puzzle_cat_all"));
        return labels.toArray(new String[labels.size()]);
    }
    /**
     * Paired in order with slots 7 to 11, bullet through correspondence.
     */
    public String[] build_speed_labels() {
        List<String> labels = new ArrayList<>();

        labels.add(get_string_by_name("opening_game_lichess_bullet"));
        labels.add(get_string_by_name("opening_game_lichess_blitz"));
        labels.add(get_string_by_name("opening_game_lichess_rapid"));
        labels.add(get_string_by_name("my_games_classical"));
        labels.add(get_string_by_name("opening_game_lichess_correspondence"));
        return labels.toArray(new String[labels.size()]);
    }
    /**
     * Paired with slots 12 and 13.
     */
    public String[] build_is_rated_labels() {
        List<String> labels = new ArrayList<>();

        labels.add(get_string_by_name("universal_rated"));
        labels.add(get_string_by_name("universal_casual"));
        return labels.toArray(new String[labels.size()]);
    }

    private final static int FILTER_SEPARATOR_WHICH_COLLECTION = 0;
    private final static int FILTER_SOURCE_WHICH_COLLECTION = 3;
    private final static int FILTER_TIME_WHICH_COLLECTION = 1;
    private final static int FILTER_SPEED_WHICH_COLLECTION = 2;
    private final static int FILTER_IS_RATED_WHICH_COLLECTION = 2;
    /**
     * Appends one separator row per group, then a row for each of that group's choices, reading
     * each choice's current state from filter_values. It then attaches a new adapter over items.
     * It needs filter_values filled and item_count at zero when it starts.
     */
    private void build_list_array() {
        String[] filter_group_headings = build_filter_group_headings();
        String[] filter_source_headings = build_filter_source_headings();
        String[] time_period_labels = build_time_period_labels();
        String[] speed_labels = build_speed_labels();
        String[] is_rated_labels = build_is_rated_labels();

        // this has to match listings for constants at top of class
        // the index of each entry is its 1-based position in the list
        items[item_count++] = new filter_info_for_list(FILTER_SEPARATOR,
                filter_group_headings[0],
                item_count,
                0,
                FILTER_SEPARATOR_WHICH_COLLECTION,
                1);

        // m counts slots across all groups and is never reset. m++ passes the slot, then
        // filter_values[m-1] reads that same slot, so sources take 0 and 1, times 2 to 6, speeds 7
        // to 11 and rated 12 and 13.
        int m = 0;
        for (int k=0; k<filter_source_headings.length; k++) {
            items[item_count++] = new filter_info_for_list(FILTER_CHECKBOX,
                    filter_source_headings[k],
                    item_count,
                    m++,
                    FILTER_SOURCE_WHICH_COLLECTION,
                    filter_values[m-1]);
        }

        items[item_count++] = new filter_info_for_list(FILTER_SEPARATOR,
                filter_group_headings[1],
                item_count,
                0,
                FILTER_SEPARATOR_WHICH_COLLECTION,
                1);
        for (int k=0; k<time_period_labels.length; k++) {
            items[item_count++] = new filter_info_for_list(FILTER_RADIOBUTTON,
                    time_period_labels[k],
                    item_count,
                    m++,
                    FILTER_TIME_WHICH_COLLECTION,
                    filter_values[m-1]);
        }

        items[item_count++] = new filter_info_for_list(FILTER_SEPARATOR,
                filter_group_headings[2],
                item_count,
                0,
                FILTER_SEPARATOR_WHICH_COLLECTION,
                1);
        for (int k=0; k<speed_labels.length; k++) {
            items[item_count++] = new filter_info_for_list(FILTER_CHECKBOX,
                    speed_labels[k],
                    item_count,
                    m++,
                    FILTER_SPEED_WHICH_COLLECTION,
                    filter_values[m-1]);
        }

        items[item_count++] = new filter_info_for_list(FILTER_SEPARATOR,
                filter_group_headings[3],
                item_count,
                0,
                FILTER_SEPARATOR_WHICH_COLLECTION,
                1);
        for (int k=0; k<is_rated_labels.length; k++) {
            items[item_count++] = new filter_info_for_list(FILTER_CHECKBOX,
                    is_rated_labels[k],
                    item_count,
                    m++,
                    FILTER_IS_RATED_WHICH_COLLECTION,
                    filter_values[m-1]);
        }


        // The adapter's count is item_count, so the unfilled slots of items are never shown.
        listView = findById(R.id.filter_list_view);
        customAdapter = new CustomAdapter(this, R.id.list_element_text, items);
        listView.setAdapter(customAdapter);
    }

    /**
     * Handles a tap on any choice row. The position stored in the row's ViewHolder picks the entry
     * and its slot. The widget has already changed state by now, so its new state tells whether
     * the user turned the choice on or off.
     */
    public void list_element_checkbox_click(View v) {
        LinearLayout row = (LinearLayout) v.getParent();
        ViewHolder viewHolder = (ViewHolder) row.getTag();
        int position = viewHolder.position;
        filter_info_for_list list_info = items[position];
        int index_into = list_info.index_into_filter_value_array;
        int i;

        // Separators carry slot 0, so without this return a heading would be handled as the
        // lichess choice.
        if (list_info.entry_type == FILTER_SEPARATOR) {
            return;
        }
        boolean is_time = (index_into >= TIME_HOUR24) && (index_into <= TIME_ALL);
        boolean checked = is_time ? viewHolder.radio_button.isChecked() : viewHolder.check_box.isChecked();

        if (checked) { // turned on - a time period excludes all the others
            if (is_time) {
                // Clears slots 2 to 6 before setting the chosen one, so exactly one time period is
                // on.
                i = TIME_HOUR24;
                while (i <= LAST_TIME) {
                    filter_values[i] = 0;
                    i++;
                }
            }
            filter_values[index_into] = 1;
            a_value_changed = true;
        } else { // turned off - only allowed while another one of its group stays on
            int sum;

            // A refused change leaves filter_values as it was, and notifyDataSetChanged below
            // redraws the widget from it, which puts its check back. Time periods have no case
            // here, so turning one off changes nothing.
            switch (index_into) {
                case SOURCE_LICHESS:
                    if (filter_values[SOURCE_CHESSCOM] == 1) {
                        filter_values[SOURCE_LICHESS] = 0;
                        a_value_changed = true;
                    }
                    break;
                case SOURCE_CHESSCOM:
                    if (filter_values[SOURCE_LICHESS] == 1) {
                        filter_values[SOURCE_CHESSCOM] = 0;
                        a_value_changed = true;
                    }
                    break;
                case IS_RATED:
                    if (filter_values[IS_CASUAL] == 1) {
                        filter_values[IS_RATED] = 0;
                        a_value_changed = true;
                    }
                    break;
                case IS_CASUAL:
                    if (filter_values[IS_RATED] == 1) {
                        filter_values[IS_CASUAL] = 0;
                        a_value_changed = true;
                    }
                    break;
                case IS_BULLET:
                case IS_BLITZ:
                case IS_RAPID:
                case IS_CLASSICAL:
                case IS_CORRESPONDENCE:
                    // Counts the speeds that are on. The tapped one is still 1 here, so a sum of 2
                    // means one other stays on after clearing it, while a sum of 1 means it is the
                    // last one and is kept.
                    sum = 0;
                    i = IS_BULLET;
                    while (i <= IS_CORRESPONDENCE) {
                        if (filter_values[i] == 1) {
                            sum++;
                        }
                        i++;
                    }
                    if (sum >= 2) {
                        filter_values[index_into] = 0;
                        a_value_changed = true;
                    }
                    break;
            }
        }
        // Redraws every row from filter_values, which also undoes any widget state the rules above
        // refused.
        customAdapter.notifyDataSetChanged();
    }
    /**
     * Routed through the same handler, which reads the state of the widget in the same row. The
     * label first toggles that widget, as a tap on it does.
     */
    public void list_element_text_click(View v) {
        ViewHolder holder = (ViewHolder) ((LinearLayout) v.getParent()).getTag();
        (holder.radio_button != null ? holder.radio_button : holder.check_box).toggle();
        list_element_checkbox_click(v);
    }
    /**
     * Radio rows share the checkbox handler, which reads radio_button for slots 2 to 6.
     */
    public void list_element_radiobutton_click(View v) {
        list_element_checkbox_click(v);
    }

    /**
     * Set by any accepted change and kept across recreation, it decides whether saving needs a
     * request.
     */
    boolean a_value_changed = false;
    /**
     * With no change it finishes at once with changed set to false. Otherwise the activity stays
     * open until the server confirms the new flags.
     */
    public void filter_list_done_click(View v) {
        if (!a_value_changed) {
            Intent intent = new Intent();

            intent.putExtra("changed", false);
            setResult(RESULT_OK, intent);
            finish();
            return;
        }
        request_done_filter_list();
    }

    /**
     * Posts the stored cookie and dummy value from the preference file to the server, and hands
     * the JSON reply or the failure to the callback.
     */
    private void request_my_game_filter_flags() {
        String url = getSharedPreferenceString(PREFERENCE_FILE, "url");
        String cookie = getSharedPreferenceString(PREFERENCE_FILE, "cookie");
        int dummy = getSharedPreferenceInt(PREFERENCE_FILE, "dummy", 0);

        // android async Ion
        Ion.with(this)
                .load(url + "get7_my_game_filter_flags.php")
                .setTimeout(30000)
                .setHeader("Connection", "close")
                .setBodyParameter("cook", "3")
                .setBodyParameter("cookie", cookie)
                .setBodyParameter("dummy", String.valueOf(dummy))
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        process_my_game_filter_flags_callback(e, result);
                    }
                });
    }

    /**
     * An exception or an error key ends in show_io_error and no list is built. On success the
     * response must hold every name in filter_name_strings as an integer. The cookie is updated
     * first, then the slots are filled and the list is built.
     */
    private void process_my_game_filter_flags_callback(Exception e, JsonObject result) {
        int i;
        if (e != null) {
            show_io_error(e, null, "my game filter flags");
            return;
        }
        if (result.has("error")) {
            show_io_error(null, result, "my game filter flags");
            return;
        }
        update_cookie(result);

        for (i=0; i < filter_name_strings.length; i++) {
            filter_values[i] = result.get(filter_name_strings[i]).getAsInt();
        }
        build_list_array();
    }


    /**
     * Sends the same credentials plus all fourteen values joined with commas in slot order, so the
     * position of each value identifies its choice.
     */
    private void request_done_filter_list() {
        String url = getSharedPreferenceString(PREFERENCE_FILE, "url");
        String cookie = getSharedPreferenceString(PREFERENCE_FILE, "cookie");
        int dummy = getSharedPreferenceInt(PREFERENCE_FILE, "dummy", 0);
        String flags = mylib.implode_int_array(",", filter_values);

        // android async Ion
        Ion.with(this)
                .load(url + "set7_my_game_filter_flags.php")
                .setTimeout(30000)
                .setHeader("Connection", "close")
                .setBodyParameter("cook", "3")
                .setBodyParameter("cookie", cookie)
                .setBodyParameter("dummy", String.valueOf(dummy))
                .setBodyParameter("flags", flags)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        process_done_filter_flag_callback(e, result);
                    }
                });
    }
    /**
     * The activity finishes only on success. After an error it stays open with the choices as they
     * were.
     */
    private void process_done_filter_flag_callback(Exception e, JsonObject result) {
        if (e != null) {
            show_io_error(e, null, "done filter filag");
            return;
        }
        if (result.has("error")) {
            show_io_error(null, result, "done filter filag");
            return;
        }
        update_cookie(result);

        Intent intent = new Intent();

        intent.putExtra("changed", true);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Back goes through the save path, so a changed filter is sent before leaving.
     */
    @Override
    public void onBackPressed() {
        filter_list_done_click(null);
    }

    /**
     * One row of the list: its kind, label, 1-based index, the slot it shows and a group tag.
     * Separators are built with slot 0 and group_select 1.
     */
    public class filter_info_for_list {
        int index_into_filter_value_array;
        String name;
        int entry_type;
        int index;
        boolean group_selected;
        int which_collection;

        public filter_info_for_list(int the_type,
                             String the_name,
                             int the_index,
                             int index_into,
                             int the_which_collection,
                             int group_select) {
            name = the_name;
            entry_type = the_type;
            index = the_index;
            index_into_filter_value_array = index_into;
            group_selected = group_select == 1;
            which_collection = the_which_collection;
        }

        /**
         * Writes the fields under keys made of "item", k and the field name, for example item3name
         * when k is 3. restore_one_item reads the same keys back.
         */
        public void save_one_item(Bundle b, int k) {
            b.putInt("item" + k + "entry_type", entry_type);
            b.putString("item" + k + "name", name);
            b.putInt("item" + k + "index", index);
            b.putInt("item" + k + "index_into", index_into_filter_value_array);
            b.putBoolean("item" + k + "group_selected", group_selected);
        }

        public void restore_one_item(Bundle b, int k) {
            entry_type = b.getInt("item" + k + "entry_type");
            name = b.getString("item" + k + "name");
            index = b.getInt("item" + k + "index");
            index_into_filter_value_array = b.getInt("item" + k + "index_into");
            group_selected = b.getBoolean("item" + k + "group_selected");
        }
    }

    filter_info_for_list[] items;
    CustomAdapter customAdapter;
    int item_count = 0;

    /**
     * Draws items up to item_count. It inflates a layout for each row kind and keeps each row's
     * widgets in a ViewHolder tag that the click handlers read back.
     */
    @SuppressWarnings("EmptyMethod")
    public class CustomAdapter extends ArrayAdapter {
        private filter_info_for_list[] objects;

        /**
         * There are three kinds of row. ListView only hands back a recycled row of the same kind,
         * so a reused view always has the widget its holder expects.
         */
        @Override
        public int getViewTypeCount() {
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            return objects[position].entry_type;
        }

        public CustomAdapter(Context context, int textViewResourceId, filter_info_for_list[] objects) {
            super(context, textViewResourceId, objects);
            this.objects = objects;
        }
        /**
         * Limits the list to the filled entries, although the array has forty slots.
         */
        @Override
        public int getCount() {
            return item_count;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            filter_info_for_list list_object = objects[position];


            int entry_type = getItemViewType(position);

            ViewHolder viewHolder;

            // For a new row, this inflates the layout for its kind and records its widgets in a
            // holder attached as the view's tag.
            if (convertView == null) {
                viewHolder = new ViewHolder(position);

                switch (entry_type) {
                    case FILTER_SEPARATOR:
                        convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_element_separator, null);
                        break;
                    case FILTER_CHECKBOX:
                        convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_element_checkbox, null);
                        viewHolder.check_box = convertView.findViewById(R.id.list_element_checkbox);
                        break;
                    case FILTER_RADIOBUTTON:
                        convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_element_radiobutton, null);
                        viewHolder.radio_button = convertView.findViewById(R.id.list_element_radiobutton);
                        break;
                }
                viewHolder.text_view = convertView.findViewById(R.id.list_element_text);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // A recycled row may have shown another position, so the position is rewritten on
            // every bind for the click handler to use.
            viewHolder.position = position;
            viewHolder.text_view.setText(list_object.name);

            switch (entry_type) {
                case FILTER_SEPARATOR:
                    break;
                case FILTER_CHECKBOX:
                    // The checked state always comes from filter_values rather than from the
                    // widget, so every redraw shows the accepted values.
                    boolean state = filter_values[list_object.index_into_filter_value_array] == 1;
                    viewHolder.check_box.setChecked(state);
                    break;
                case FILTER_RADIOBUTTON:
                    boolean state2 = filter_values[list_object.index_into_filter_value_array] == 1;
                    viewHolder.radio_button.setChecked(state2);
                    break;
            }

            return convertView;
        }
    }

    private ListView listView;
    /**
     * Row widgets. Only the one matching the row's kind is set, and the other stays null.
     */
    public class ViewHolder {
        TextView text_view;
        CheckBox check_box;
        RadioButton radio_button;
        int position;

        public ViewHolder(int pos) {
            position = pos;
        }
    }

}
