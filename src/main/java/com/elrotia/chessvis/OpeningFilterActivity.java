/*
 * Lets the user choose which game sources (master games by rating, lichess games by event type and
 * rating bracket) count towards opening statistics. onCreate asks the server for the stored flags,
 * and the callback copies them into filter_values in the order of filter_name_strings.
 * build_list_array then turns them into a flat array of separator and checkbox rows that
 * CustomAdapter draws. Checkbox and label clicks edit filter_values in place, refusing any uncheck
 * that would leave no usable selection. Done or back either finishes at once with changed=false or
 * posts the values to the server and finishes with changed=true once it accepts them.
 */
package com.elrotia.chessvis;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;
import java.util.List;

//
// this is the activity that lets you select which games should be used for opening statistics
//
public class OpeningFilterActivity extends HenryActivity {

    // in the filters group
    public final static int FILTER_CHECKBOX = 0;
    /**
     * These values are both entry_type and the adapter's view type; getViewTypeCount returns 2, so
     * they must stay 0 and 1.
     */
    public final static int FILTER_SEPARATOR = 1;
    /**
     * Number of filled slots in items and the adapter's row count; build_list_array raises it by
     * one per row, and a value above zero is what onSaveInstanceState records as values_loaded.
     */
    int item_count = 0;

    // We now have the two big categories lichess/master
    public final static int BIG_LICHESS = 1;
    /**
     * Both are indexes into filter_values, and they are the only indexes at or below BIG_LICHESS,
     * which is what the redraw test in list_element_checkbox_click relies on.
     */
    public final static int BIG_MASTER = 0;

    // we need to know what values keys to use
    // 0 - include master
    // 1 - include lichess
    // 2-7 - master ratings (only selectable if include master is on)
    public final static int FIRST_MASTER = 2;
    /**
     * Inclusive bounds: 2..7 is six entries, one per label from build_curated_rating_labels.
     */
    public final static int LAST_MASTER = 7;
    // 8-11 lichess event filters, only selectable if include lichess is on
    public final static int FIRST_LICHESS_EVENT = 8;
    /**
     * Inclusive 8..11, four entries matching build_lichess_event_labels.
     */
    public final static int LAST_LICHESS_EVENT = 11;
    // 12-18 lichess rating bucket filters
    public final static int FIRST_LICHESS_RATING = 12;
    /**
     * Inclusive 12..18, seven entries matching build_lichess_rating_labels, which brings the total
     * to 19 values, the length of filter_name_strings.
     */
    public final static int LAST_LICHESS_RATING = 18;


    /**
     * One int per server key, 1 for on and 0 for off; the adapter reads checkbox state from here,
     * not from the row objects.
     */
    int [] filter_values;
    /**
     * Holds 40 slots, but build_list_array fills only 24: five section separators, two
     * sub-headings and 2+6+4+7 checkboxes.
     */
    filter_info_for_list [] items;

    // keys of the filter values in the server reply, in the order of filter_values
    String [] filter_name_strings = { "include_master", "include_lichess", "m_not_rated", "m_below_2000",
            "m_2000_2200", "m_2200_2400", "m_2400_2600", "m_over_2600", "li_bullet", "li_blitz", "li_rapid",
            "li_correspondence", "li_below_20", "li_20_40", "li_40_60", "li_60_80", "li_80_95", "li_95_99",
            "li_over_99" };

    private ListView listView;
    CustomAdapter customAdapter;
    /**
     * Set by every accepted click and decides whether leaving the screen has to save to the
     * server.
     */
    boolean a_value_changed = false;

    /**
     * Shared preference file from which the url, cookie and dummy values are read.
     */
    private String PREFERENCE_FILE = "chessvispref";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        set_layout_direction();

        setContentView(R.layout.activity_opening_filter);

        setup_text();

        // if no saved data, construct
        items = new filter_info_for_list[40];
        // A recreated activity skips the fetch here and gets its values from
        // onRestoreInstanceState instead.
        if (savedInstanceState == null) {

            filter_values = new int[filter_name_strings.length];
            // The list stays empty, with no adapter attached, until the server reply arrives.
            request_rating_event_flags(); // result will be stored when processed by the callback
        }

    }

    public void onSaveInstanceState(Bundle savedInstance) {

        savedInstance.putIntArray("filter_values", filter_values);
        savedInstance.putBoolean("a_value_changed", a_value_changed);
        // If the fetch was still pending, filter_values are only the initial zeros, so this flag
        // tells the restore path to fetch again rather than build from them.
        savedInstance.putBoolean("values_loaded", item_count > 0);
        super.onSaveInstanceState(savedInstance); // Let the parent also do the core operation
    }
    public void onRestoreInstanceState(Bundle savedInstance) {
        super.onRestoreInstanceState(savedInstance);

        // Restoring runs only for a recreated activity, whose onCreate skipped the server fetch.
        // The list is rebuilt from the saved values, or fetched again if they had not arrived.
        filter_values = savedInstance.getIntArray("filter_values");
        a_value_changed = savedInstance.getBoolean("a_value_changed");
        if (savedInstance.getBoolean("values_loaded"))
            build_list_array();
        else
            request_rating_event_flags();
    }

    private void setup_text()
    {
        // Both texts come from named string lookups rather than being fixed in the layout.
        this.findButton(R.id.filter_list_done).setText(get_string_by_name("universal_button_save"));

        this.findTextView(R.id.filter_list_title).setText(get_string_by_name("game_filter_heading"));
    }

    /**
     * The order matters: build_list_array uses entry 0 above the collection boxes, 1 above the
     * master ratings and 2 above the lichess filters.
     */
    public String [] build_filter_group_headings()
    {
        List<String> items = new ArrayList<String>();
        items.add("*** " + get_string_by_name("opening_game_group_collections") + " ***");
        items.add("*** " + get_string_by_name("opening_game_group_master")      + " ***");
        items.add("*** " + get_string_by_name("opening_game_group_lichess")     + " *** (" +
                          get_string_by_name("opening_game_group_lichess2") + ")");
        return items.toArray(new String[items.size()]);
    }

    /**
     * Entry j becomes the checkbox for filter_values[j], so master must come first (BIG_MASTER is
     * 0) and lichess second.
     */
    public String [] build_filter_collection_headings()
    {
        List<String> items = new ArrayList<String>();
        items.add(get_string_by_name("opening_game_master_filters"));
        items.add(get_string_by_name("opening_game_lichess_filters"));
        return items.toArray(new String[items.size()]);
    }

    /**
     * In order these map to filter_values 2..7, m_not_rated through m_over_2600.
     */
    public String [] build_curated_rating_labels()
    {
        List<String> items = new ArrayList<String>();
        items.add(get_string_by_name("opening_game_master_no_rating"));
        items.add(get_string_by_name("opening_game_master_below_2000"));
        items.add(get_string_by_name("opening_game_master_to_2200"));
        items.add(get_string_by_name("opening_game_master_to_2400"));
        items.add(get_string_by_name("opening_game_master_to_2600"));
        items.add(get_string_by_name("opening_game_master_over_2600"));
        return items.toArray(new String[items.size()]);
    }

    /**
     * Entry 0 is the heading over the event boxes and entry 1 the heading over the rating boxes.
     */
    public String [] build_lichess_group_headings()
    {
        List<String> items = new ArrayList<String>();
        items.add(get_string_by_name("opening_game_lichess_group_game_type"));
        items.add(get_string_by_name("opening_game_lichess_group_rating_bracket"));
        return items.toArray(new String[items.size()]);
    }

    /**
     * Map in order to filter_values 8..11, li_bullet through li_correspondence.
     */
    public String [] build_lichess_event_labels()
    {
        List<String> items = new ArrayList<String>();
        items.add(get_string_by_name("opening_game_lichess_bullet"));
        items.add(get_string_by_name("opening_game_lichess_blitz"));
        items.add(get_string_by_name("opening_game_lichess_rapid"));
        items.add(get_string_by_name("opening_game_lichess_correspondence"));
        return items.toArray(new String[items.size()]);
    }
    /**
     * Map in order to filter_values 12..18, li_below_20 through li_over_99.
     */
    public String [] build_lichess_rating_labels()
    {
        List<String> items = new ArrayList<String>();
        items.add(get_string_by_name("opening_game_lichess_below_20"));
        items.add(get_string_by_name("opening_game_lichess_to_40"));
        items.add(get_string_by_name("opening_game_lichess_to_60"));
        items.add(get_string_by_name("opening_game_lichess_to_80"));
        items.add(get_string_by_name("opening_game_lichess_to_95"));
        items.add(get_string_by_name("opening_game_lichess_to_99"));
        items.add(get_string_by_name("opening_game_lichess_top_1"));
        return items.toArray(new String[items.size()]);
    }


    private void build_list_array()
    {
        int j, k;
        String[] group_headings = build_filter_group_headings();
        // In each assignment the slot index is taken before the constructor argument is read, so
        // the row stored at items[0] gets index 1; every row's index is one more than its slot.
        items[item_count++] = new filter_info_for_list(FILTER_SEPARATOR, group_headings[0], item_count, 0, 0,1);

        String[] group_strings = build_filter_collection_headings();
        k=0; // index into filter_values, keeps counting across all checkbox sections
        for(j=0;j<group_strings.length;j++, k++)
        {
            // Collection 3 marks rows that are always enabled.
            items[item_count++] = new filter_info_for_list(FILTER_CHECKBOX, group_strings[j], item_count, k, 3, filter_values[k]);
        }

        items[item_count++] = new filter_info_for_list(FILTER_SEPARATOR, group_headings[1], item_count, 0, 0,1);

        group_strings = build_curated_rating_labels();
        for(j=0;j<group_strings.length;j++, k++)
        {
            // Collection 1 rows are enabled only while filter_values[BIG_MASTER] is 1; k runs from
            // 2 to 7 here.
            items[item_count++] = new filter_info_for_list(FILTER_CHECKBOX, group_strings[j], item_count, k, 1, filter_values[k]);
        }

        items[item_count++] = new filter_info_for_list(FILTER_SEPARATOR, group_headings[2], item_count, 0, 0,1 );

        String[] lichess_headings = build_lichess_group_headings();
        // This sub-heading is a separator, so its collection value of 2 is never consulted by the
        // adapter.
        items[item_count++] = new filter_info_for_list(FILTER_SEPARATOR, lichess_headings[0], item_count, 0, 2,1);

        group_strings = build_lichess_event_labels();
        for(j=0;j<group_strings.length;j++, k++)
        {
            // Collection 2 rows are enabled only while filter_values[BIG_LICHESS] is 1; k runs
            // from 8 to 11 here.
            items[item_count++] = new filter_info_for_list(FILTER_CHECKBOX, group_strings[j], item_count, k, 2, filter_values[k]);
        }
        items[item_count++] = new filter_info_for_list(FILTER_SEPARATOR, lichess_headings[1], item_count, 0, 0, 1);
        group_strings = build_lichess_rating_labels();
        for(j=0;j<group_strings.length;j++, k++)
        {
            // k runs from 12 to 18 here and ends at 19, which equals filter_values.length.
            items[item_count++] = new filter_info_for_list(FILTER_CHECKBOX, group_strings[j], item_count, k, 2, filter_values[k]);
        }

        // Copy the stuffs into listView
        listView = findById(R.id.filter_list_view);
        // The adapter gets the whole 40-slot array, but getCount limits it to item_count, so the
        // empty slots are never drawn.
        customAdapter = new CustomAdapter(this, R.id.list_element_text, items);
        listView.setAdapter(customAdapter);
    }

    //  the onclick for this comes from xml
    public void list_element_checkbox_click(View v)
    {
        // The clicked view's parent is taken to be the row root on which getView stored the
        // ViewHolder tag.
        LinearLayout layout = (LinearLayout)v.getParent();
        ViewHolder ref = (ViewHolder) layout.getTag();

        CheckBox cb = ref.check_box;

        // By the time this handler runs the box has already toggled, so this is the new state.
        boolean checked_value = cb.isChecked();

        // The holder's position is refreshed on every getView call, so it points at the right item
        // even when the row view has been recycled.
        filter_info_for_list fi = items[ref.position];

        // handle going from checked to unchecked
        if (checked_value==false)
        {

            // unchecking is only allowed if some master filter stays on,
            // or both some lichess event and some lichess rating filter stay on

            boolean master_something_is_ok = false; // any other master fine?
            // Example: unchecking m_below_2000 (index 3) with include_master on and m_2000_2200 on
            // sets this true, so the uncheck is allowed. Unchecking include_master itself never
            // sets it.
            if (fi.index_into_filter_value_array != BIG_MASTER && filter_values[BIG_MASTER] == 1)
            {
                for (int i = FIRST_MASTER; i <= LAST_MASTER; i++) {
                    if (i != fi.index_into_filter_value_array && filter_values[i] == 1) {
                        master_something_is_ok = true;
                    }
                }
            }
            boolean event_something_is_ok = false; // any other bullet, etc fine?
            boolean rating_something_is_ok = false; // any other rating bucket fine?

            // Example: with master off, unchecking li_blitz (9) is allowed only if another event
            // such as li_bullet and some rating bracket are still on. If li_blitz is the last
            // event left, the box is checked again.
            if (fi.index_into_filter_value_array != BIG_LICHESS && filter_values[BIG_LICHESS] == 1) {
                for (int i = FIRST_LICHESS_EVENT; i <= LAST_LICHESS_EVENT; i++) {
                    if (i != fi.index_into_filter_value_array && filter_values[i] == 1) {
                        event_something_is_ok = true;
                    }
                }

                for (int i = FIRST_LICHESS_RATING; i <= LAST_LICHESS_RATING; i++) {
                    if (i != fi.index_into_filter_value_array && filter_values[i] == 1) {
                        rating_something_is_ok = true;
                    }
                }
            }

            if (master_something_is_ok || (event_something_is_ok && rating_something_is_ok))
                ;
            else {
                cb.setChecked(true); // we aren't going to allow it, so check the box again
                return;
            }
        }


        // The row object, the value array and the change flag are updated only after the uncheck
        // rule has passed.
        fi.group_selected = checked_value;
        filter_values[fi.index_into_filter_value_array] = checked_value?1:0;
        a_value_changed = true;

        if(fi.index_into_filter_value_array<=BIG_LICHESS) // if you have selected lichess or / and master, redraw to reflect
            // whatever changes should flow from this
        {
            // Redrawing reruns getView, which recomputes the enabled state of every dependent row
            // from the new collection values.
            customAdapter.notifyDataSetChanged();
        }

    }
    public void list_element_text_click(View v)
    {
        // A tap on the label toggles its row's box, as a tap on the box does.
        ((ViewHolder) ((LinearLayout) v.getParent()).getTag()).check_box.toggle();
        // The label shares the row parent with the box, so the same holder lookup works, and a
        // refused uncheck simply checks the box again.
        list_element_checkbox_click(v);
    }
    /**
     * The view argument is not read, which lets onBackPressed pass null.
     */
    public void filter_list_done_click(View v)
    {
        // Handle no changes on the way out
        if(a_value_changed == false)
        {
            Intent data = new Intent();
            // Tells the calling activity that nothing was saved.
            data.putExtra("changed", false);
            setResult(RESULT_OK, data);
            finish();
            return;
        }

        // Finishing is left to the save callback, so the screen stays open until the server
        // confirms.
        request_done_filter_list();
    }

    //
    // fetch the stored filter values for this user from the server
    //
    private void request_rating_event_flags() {
        // Get the cookie we need?
        String url = getSharedPreferenceString(PREFERENCE_FILE, "url");
        String cookie = getSharedPreferenceString(PREFERENCE_FILE, "cookie");
        // Read as an int, defaulting to 0, and sent as text alongside the cookie.
        final String dummy = String.valueOf(getSharedPreferenceInt(PREFERENCE_FILE, "dummy", 0));

        // POSTs the form fields and parses the reply as JSON with a 30 second timeout; any
        // outcome, including failure, is handed to process_rating_event_flags_callback.
        Ion.with(this)
                .load(url + "get2_filter_flags.php")
                .setTimeout(30 * 1000).setHeader("Connection", "close") // 30 second timeout
                .setBodyParameter("cook", "3")
                .setBodyParameter("cookie", cookie)
                .setBodyParameter("dummy", dummy)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        process_rating_event_flags_callback(e, result);
                    }
                });
    }

    private void process_rating_event_flags_callback(Exception e, JsonObject result)
    {
        // A network or parse failure arrives as a non-null exception; the list then stays unbuilt.
        if (e != null)
        {
            show_io_error(e, null,"rating event flags");
            return;
        }

        // A reply carrying an error key is reported and the values are not applied.
        if(result.has("error"))
        {
            show_io_error(null, result,"rating event flags");
            return;
        }

        // The reply is passed to update_cookie before the values are read.
        update_cookie(result);

        // Transfer the values over
        for(int q=0;q<filter_name_strings.length;q++)
        {
            // Every key must be in the reply, since a missing one makes get return null before
            // getAsInt is called.
            filter_values[q] = result.get(filter_name_strings[q]).getAsInt();
        }

        build_list_array();
    }


    private void request_done_filter_list() {

        // Get the cookie we need?
        String url = getSharedPreferenceString(PREFERENCE_FILE, "url");
        String cookie = getSharedPreferenceString(PREFERENCE_FILE, "cookie");
        // Sent with the same cookie and dummy fields as the fetch.
        final String dummy = String.valueOf(getSharedPreferenceInt(PREFERENCE_FILE, "dummy", 0));

        // the filter values go to the server as a comma separated list
        String converted = mylib.implode_int_array(",", filter_values);


        // Same request shape as the fetch, plus the joined flags.
        Ion.with(this)
                .load(url + "save2_rating_event_filter.php")
                .setTimeout(30 * 1000).setHeader("Connection", "close") // 30 second timeout
                .setBodyParameter("cook", "3")
                .setBodyParameter("cookie", cookie)
                .setBodyParameter("dummy", dummy)
                .setBodyParameter("flags", converted)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        process_done_filter_flag_callback(e, result);
                    }
                });
    }

    private void process_done_filter_flag_callback(Exception e, JsonObject result)
    {
        if (e != null)
        {
            // On failure the activity stays open with a_value_changed still true, so pressing done
            // again retries the save.
            show_io_error(e, null,"done filter filag");
            return;
        }

        if(result.has("error"))
        {
            show_io_error(null, result,"done filter filag");
            return;
        }
        update_cookie(result);

        Intent data = new Intent();
        // Tells the calling activity that the stored filters were changed.
        data.putExtra("changed", true);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Back goes through the same save path instead of the default, so the screen closes only where
     * that path calls finish.
     */
    @Override
    public void onBackPressed() { filter_list_done_click(null); }

    //
    // This is the custom structure that's the data source for the list
    //
    public class filter_info_for_list
    {
        String name;
        int index;
        /**
         * Holds FILTER_CHECKBOX or FILTER_SEPARATOR and doubles as the adapter view type.
         */
        int entry_type; // 0 checkbox, 1 separator
        /**
         * Set from the server value when the row is built and updated by accepted clicks; drawing
         * uses filter_values instead.
         */
        boolean group_selected;
        /**
         * Only meaningful for checkbox rows; separators carry 0.
         */
        int index_into_filter_value_array;

        // which section a checkbox belongs to -- 1 master ratings, 2 lichess, 3 master/lichess collections
        int which_collection;

        /**
         * Each key joins the row index with the field name, so rows don't collide; row 3's type
         * goes under "item3entry_type".
         */
        public void save_one_item(Bundle bundle, int index)
        {
            bundle.putInt("item"+index+"entry_type", entry_type );
            bundle.putString("item"+index+"name", name);
            bundle.putInt("item"+index+"index", this.index);
            bundle.putInt("item"+index+"index_into", index_into_filter_value_array);
            bundle.putBoolean("item"+index+"group_selected", group_selected);
        }

        /**
         * Reads back the same keys save_one_item writes for that index.
         */
        public void restore_one_item(Bundle bundle, int index)
        {
            entry_type = bundle.getInt("item"+index+"entry_type");
            name = bundle.getString("item"+index+"name");
            this.index = bundle.getInt("item"+index+"index");
            index_into_filter_value_array = bundle.getInt("item"+index+"index_into");
            group_selected = bundle.getBoolean("item"+index+"group_selected");
        }

        public filter_info_for_list(int entry_type, String name, int index, int index_into_filter_value_array, int which_collection, int group_selected)
        {
            this.name = name;
            this.entry_type = entry_type;
            this.index = index;
            this.index_into_filter_value_array = index_into_filter_value_array;
            // Only the value 1 counts as selected; any other value gives false.
            this.group_selected = group_selected==1;
            this.which_collection = which_collection;
        }
    }

    //
    // Holds the views of one row
    //
    public class ViewHolder {
        /**
         * Rewritten on each getView call, so a recycled row always refers to the item it currently
         * shows.
         */
        int position;
        TextView text_view;
        CheckBox check_box;
        public ViewHolder(int in_position)
        {
            this.position = in_position;
        }
    }


    //
    // Adapter with two row types, using a view holder so rows can be re-used
    //
    public class CustomAdapter extends ArrayAdapter {

        /**
         * The same array the activity fills, so rows added later are seen without copying.
         */
        private filter_info_for_list [] objects;

        public CustomAdapter(Context context, int textViewResourceId, filter_info_for_list [] objects)
        {
            super(context, textViewResourceId, objects);
            this.objects = objects;
        }

        @Override
        public int getViewTypeCount()
        {
            return 2; // checkbox and separator rows
        }

        public int getItemViewType(int position)
        {
            // Returns the row's entry_type, which lies in 0..1 as the view type count requires.
            return objects[position].entry_type;
        }

        @Override
        public int getCount() {
            // Uses the filled count rather than the array length of 40.
            return item_count;
        }

        // create a view if we have to, if not the old one is used
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            filter_info_for_list i = objects[position];

            View v = convertView;
            int type = getItemViewType(position);
            ViewHolder vh = null;
            // The list hands back only views of the same type for reuse, so a recycled view's
            // holder matches this row type.
            if (v == null) {

                vh = new ViewHolder(position);
                switch(type)
                {
                    case FILTER_SEPARATOR:
                        // Separator holders get no check box, and only checkbox rows read one
                        // below.
                        v = LayoutInflater.from(getContext()).inflate(R.layout.list_element_separator, null );

                        break;

                    case FILTER_CHECKBOX:
                        v = LayoutInflater.from(getContext()).inflate(R.layout.list_element_checkbox, null );
                        vh.check_box = v.findViewById(R.id.list_element_checkbox);
                        break;
                }

                // Both row layouts must contain list_element_text, since every holder looks it up.
                vh.text_view = v.findViewById(R.id.list_element_text);
                v.setTag(vh);
            }
            else {
                vh = (ViewHolder) v.getTag();
            }


            vh.position = position;

            // Update / set all values
            vh.text_view.setText(i.name);

            switch(type)
            {
                case FILTER_CHECKBOX:
                    // The checked state is drawn from filter_values, so a redraw reflects clicks
                    // and refused unchecks alike.
                    vh.check_box.setChecked(filter_values[i.index_into_filter_value_array] == 1);

                    // master and lichess sections are only enabled while their collection is included
                    switch(i.which_collection)
                    {
                        case 3:
                            vh.check_box.setEnabled(true);
                            vh.text_view.setEnabled(true);
                        break;

                        case 1:
                            // Master rating rows, together with their labels, grey out while the
                            // master collection is excluded.
                            vh.check_box.setEnabled(filter_values[BIG_MASTER]==1);
                            vh.text_view.setEnabled(filter_values[BIG_MASTER]==1);
                            break;

                        case 2:
                            // Lichess event and rating rows follow the lichess collection in the
                            // same way.
                            vh.check_box.setEnabled(filter_values[BIG_LICHESS]==1);
                            vh.text_view.setEnabled(filter_values[BIG_LICHESS]==1);
                    }

                    break;
            }

            return v;
        }
    }
}
