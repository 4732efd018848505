/*
 * Shows a screen of option groups, each a heading row that may be followed by one row showing the
 * chosen value, built from numbered intent extras and returned to the caller as numbered "current"
 * extras. setup_list turns the extras into an array of item_info_for_list rows, and CustomAdapter
 * draws each row with a layout picked by its entry_type. Tapping a value row starts
 * GenericListActivity with a request code that encodes the row position, and onActivityResult
 * writes the picked value back into that row and marks the screen changed. The items array,
 * item_count and something_changed are shared by these steps and are saved to and restored from
 * the instance Bundle, so a recreated screen keeps the user's picks.
 */
package com.elrotia.chessvis;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

public class GenericOptionsActivity extends HenryActivity {

    /**
     * Rows in display order. A value row must sit directly after its heading, since onItemClick
     * takes the title from the previous slot.
     */
    item_info_for_list items[];
    /**
     * Number of valid entries in items. Saving, restoring and the done click all loop up to this
     * value rather than the array length.
     */
    int item_count;

    private ListView listView;
    String title;

    /**
     * Row kinds, used both as entry_type and as adapter view types, so they must stay 0, 1 and 2
     * to match getViewTypeCount.
     */
    public final static int TYPE_LIST = 0;
    public final static int TYPE_HEADING = 1;
    public final static int TYPE_HEADING_RED = 2;

    /**
     * Base for request codes; each row's code is this base plus its position, and onActivityResult
     * subtracts it again.
     */
    public final int GENERIC_LIST_ACTIVITY_CODE = 120;

    /**
     * Set once any picker reports a change and never cleared; it decides whether the done click
     * returns the values.
     */
    Boolean something_changed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        set_layout_direction();

        setContentView(R.layout.activity_generic_options);
        setup_text();
        // On a recreated activity the rows come from the Bundle in onRestoreInstanceState, which
        // the platform calls after onCreate, so the intent is read only on a fresh start.
        if (savedInstanceState == null) {
            setup_list(getIntent());
        }
    }

    private void setup_text() {
        findButton(R.id.generic_options_done).setText(get_string_by_name("universal_button_save"));
    }

    private void setup_list(Intent intent) {
        title = intent.getStringExtra("title");
        ((TextView)findById(R.id.generic_title)).setText(title);

        // count is the number of headings; lines, when given, is the row capacity, otherwise two
        // slots per heading are reserved, e.g. 3 headings give 6 slots.
        int headers = intent.getIntExtra("count",0);
        item_count = intent.getIntExtra("lines",0);
        if (item_count == 0) {
            item_count = headers * 2;
        }

        items = new item_info_for_list[item_count];

        int item = 0;
        // Headings are numbered from 1, and heading h reads its arrays from keys ending in h, for
        // example heading2, display2, value2 and current2.
        for (int h = 1; h <= headers; h++) {
            String h_str = intent.getStringExtra("heading" + h);
            String[] disp = intent.getStringArrayExtra("display" + h);
            String[] disp_counts = intent.getStringArrayExtra("count" + h);
            String[] values = intent.getStringArrayExtra("value" + h);
            String current = intent.getStringExtra("current" + h);

            items[item++] = new item_info_for_list(h_str);

            // A heading with no current extra gets no value row, so it shows as a bare heading.
            if (current != null) {
                items[item++] = new item_info_for_list(disp, disp_counts, values, current);
            }

        }
        // Only the rows built count, so slots left over by a heading without a row are dropped.
        item_count = item;
        items = Arrays.copyOf(items, item_count);

        listView = findViewById(R.id.generic_options_view);
        // The adapter holds this same array, so later edits to items appear once the views are
        // redrawn.
        CustomAdapter adapter = new CustomAdapter(this, R.id.generic_text, items);
        listView.setAdapter (adapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(ListView view, int position) {
        // Heading rows open nothing.
        if (items[position].entry_type != TYPE_LIST) return;
        Intent intent = new Intent(this, GenericListActivity.class);
        intent.putExtra("title", items[position -1].heading);        // previous line is the heading
        String[] my_display;
        // The picker gets the with-counts labels only while this row still shows counts and
        // actually has them.
        if (items[position].show_counts && items[position].display_with_counts != null) {
            my_display = items[position].display_with_counts;
        }
        else {
            my_display = items[position].displays;
        }
        intent.putExtra("display", my_display);
        intent.putExtra("value", items[position].values);
        intent.putExtra("current", items[position].current);
        intent.putExtra("current_index", items[position].current_selected_index);
        // Example: tapping position 3 sends request code 123.
        startActivityForResult(intent, position + GENERIC_LIST_ACTIVITY_CODE);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        int position, index;

        // Recovers the row position from the request code, e.g. 123 - 120 = 3.
        index = requestCode - GENERIC_LIST_ACTIVITY_CODE;

        // When the picker reports no change the row is left exactly as it was.
        Boolean did_change = data.getBooleanExtra("didchange", false);
        if (!did_change) {
            return;
        }
        something_changed = true;

        // selected is an index into the row's parallel arrays; values, displays and
        // display_with_counts share the same indexing.
        position = data.getIntExtra("selected",0);
        items[index].current = items[index].values[position];
        items[index].current_selected_index = position;

        items[index].display_string = items[index].displays[position];
        // With counts off, the with-counts text is set to the plain label, so whichever string
        // getView reads is current.
        if (items[index].show_counts) {
            items[index].display_string_with_counts = items[index].display_with_counts[position];
        }
        else {
            items[index].display_string_with_counts = items[index].displays[position];
        }

        // reset the line after if needed
        if (index < item_count - 2) {
            // With heading and value rows in pairs, two slots down is the next heading's value
            // row; it switches to plain labels here and in its next picker. Example: item_count 6
            // and index 1 give 1 < 4, so item 3 changes; index 5 changes nothing.
            items[index + 2].show_counts = false;
        }

        // Redraws the visible rows so they read the updated strings from the shared array.
        listView.invalidateViews();                 // refresh

    }


    /**
     * Kept in the recycled view's tag so getView can reuse the text view without looking it up
     * again.
     */
    public class ViewHolder {
        int position;
        TextView text_view;

        public ViewHolder(int position) {
            this.position = position;
        }
    }


    public class CustomAdapter extends ArrayAdapter {

        private item_info_for_list[] objects;

        @Override
        public int getItemViewType(int position) {
            // entry_type doubles as the view type, so a recycled view is only handed back for a
            // row of the same kind.
            return objects[position].entry_type;
        }

        @Override
        public int getViewTypeCount() {
            return 3;
        }

        public CustomAdapter(Context context, int textViewResourceId, item_info_for_list[] item_object) {
            super(context, textViewResourceId, item_object);
            this.objects = item_object;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            item_info_for_list item = objects[position];
            int type = getItemViewType(position);
            ViewHolder holder;

            // Each of the three layouts must contain generic_text, since the holder looks it up
            // whatever the row kind.
            if (convertView == null) {
                holder = new ViewHolder(position);              // for each element

                switch (type) {
                    case TYPE_LIST:
                        convertView = LayoutInflater.from(getContext()).inflate(R.layout.generic_element_text, null);
                        break;

                    case TYPE_HEADING:
                        convertView = LayoutInflater.from(getContext()).inflate(R.layout.generic_element_heading, null);
                        break;

                    case TYPE_HEADING_RED:
                        convertView = LayoutInflater.from(getContext()).inflate(R.layout.generic_element_heading_red, null);
                        break;

                }

                holder.text_view = convertView.findViewById(R.id.generic_text);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // A reused view may have belonged to another row, so the stored position is updated.
            holder.position = position;

            String display_string;

            switch (type) {
                case TYPE_HEADING:
                case TYPE_HEADING_RED:
                    holder.text_view.setText(item.heading);
                    break;

                case TYPE_LIST:
                    // A value row shows the with-counts label while counts are on, else the plain
                    // label.
                    if (item.show_counts) {
                        display_string = item.display_string_with_counts;
                    } else {
                        display_string = item.display_string;
                    }
                    display_string = expand_server_string(display_string);
                    holder.text_view.setText(display_string);
                    break;
            }

            return convertView;
        }
    }


    /**
     * One screen row; headings use only entry_type and heading, while value rows use the remaining
     * fields.
     */
    public class item_info_for_list {
        int entry_type;
        String heading;
        String[] displays;
        String[] display_with_counts;
        String[] values;
        String current;
        Boolean show_counts;
        int current_selected_index;
        String display_string;
        String display_string_with_counts;

        public item_info_for_list () {}     // used when restoring saved state

        public item_info_for_list (String text_lines) {
            heading = text_lines;
            entry_type = TYPE_HEADING;
            // A heading starting with * uses the red heading layout; the star stays part of the
            // stored text.
            if (heading.substring(0,1).equals("*")) {
                entry_type = TYPE_HEADING_RED;
            }
        }

        public item_info_for_list(String[] disp, String[] disp_counts, String[] vals, String cur) {
            Boolean found = false;

            displays = disp;
            display_with_counts = disp_counts;
            // Counts are shown only when a with-counts array was sent for this heading.
            show_counts = (disp_counts != null);
            values = vals;
            current = cur;
            entry_type = TYPE_LIST;

            // Matches current against values with equals and takes the labels at the same index.
            // Example: values {a, b} and current b give index 1 and displays[1].
            for (int x = 0; x < values.length; x++) {
                if (current.equals(values[x])) {
                    display_string = displays[x];
                    if (show_counts) {
                        display_string_with_counts = display_with_counts[x];
                    }
                    else {
                        display_string_with_counts = display_string;
                    }
                    current_selected_index = x;
                    found = true;
                    break;
                }
            }

            // did not find the current setting in the list.
            // set it to the first display and value item instead
            if (!found) {
                // Example: current z with values {a, b} becomes a at index 0.
                display_string = displays[0];
                if (show_counts) {
                    display_string_with_counts = display_with_counts[0];
                }
                else {
                    display_string_with_counts = display_string;
                }
                current = values[0];
                current_selected_index = 0;
            }
        }

        /**
         * Keys are the row index plus a field name, e.g. row 2 writes item2entry_type, so one
         * Bundle holds every row; restore_one_item must read the same keys.
         */
        public void save_one_item( Bundle outState, int index) {
            outState.putInt("item" + index + "entry_type", entry_type);
            switch (entry_type) {
                case TYPE_HEADING:
                    outState.putString("item" + index + "heading", heading);
                    break;

                case TYPE_HEADING_RED:
                    // Red headings use their own key, read back by the TYPE_HEADING_RED case in
                    // restore_one_item.
                    outState.putString("item" + index + "headingred", heading);
                    break;

                case TYPE_LIST:
                    outState.putStringArray("item" + index + "displays", displays);
                    outState.putStringArray("item" + index + "display_with_counts", display_with_counts);
                    outState.putStringArray("item" + index + "values", values);
                    outState.putString("item" + index + "current",current);
                    outState.putBoolean("item" + index + "show", show_counts);
                    outState.putString("item" + index + "display_string", display_string);
                    outState.putString("item" + index + "display_string_with_counts", display_string_with_counts);
                    outState.putInt("item" + index + "current_selected", current_selected_index);
                    break;
            }
        }

        public void restore_one_item( Bundle savedInstanceState, int index) {
            // entry_type is read first because it decides which other keys exist for this row.
            entry_type = savedInstanceState.getInt("item" + index + "entry_type");
            switch (entry_type) {
                case TYPE_HEADING:
                    heading = savedInstanceState.getString("item" + index + "heading");
                    break;

                case TYPE_HEADING_RED:
                    heading = savedInstanceState.getString("item" + index + "headingred");
                    break;

                case TYPE_LIST:
                    displays = savedInstanceState.getStringArray("item" + index + "displays");
                    display_with_counts = savedInstanceState.getStringArray("item" + index + "display_with_counts");
                    values = savedInstanceState.getStringArray("item" + index + "values");
                    current = savedInstanceState.getString("item" + index + "current");
                    show_counts = savedInstanceState.getBoolean("item" + index + "show");
                    display_string = savedInstanceState.getString("item" + index + "display_string");
                    display_string_with_counts = savedInstanceState.getString("item" + index + "display_string_with_counts");
                    current_selected_index = savedInstanceState.getInt("item" + index + "current_selected");
                    break;
            }
        }
    }

    /**
     * Called to save the state of the activity. Save all the sub-objects and variables
     */

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // item_count is saved so restoring knows how many rows of keys to read.
        savedInstanceState.putInt("item_count", item_count);
        savedInstanceState.putBoolean("changed", something_changed);
        savedInstanceState.putString("title", title);

        for (int x = 0; x < item_count; x++) {
            items[x].save_one_item(savedInstanceState, x);
        }

        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        item_count = savedInstanceState.getInt("item_count");
        something_changed = savedInstanceState.getBoolean("changed");
        title = savedInstanceState.getString("title");
        // Rows are rebuilt through the empty constructor and filled from the Bundle, and a new
        // adapter is attached because onCreate skipped setup_list.
        items = new item_info_for_list[item_count];
        for (int x = 0; x < item_count; x++) {
            items[x] = new item_info_for_list();
            items[x].restore_one_item(savedInstanceState, x);
        }
        listView = findViewById(R.id.generic_options_view);
        CustomAdapter adapter = new CustomAdapter(this, R.id.generic_text, items);
        listView.setAdapter (adapter);
        listView.setOnItemClickListener(this);

        ((TextView)findById(R.id.generic_title)).setText(title);

    }


    //  CLICK METHODS
    public void generic_options_done_click( View v ) {
        Intent intent = new Intent();
        intent.putExtra("didchange", something_changed);
        // Values are returned only after a change; otherwise the caller gets only didchange set to
        // false.
        if (something_changed) {
            // Result keys are numbered from 1 in row order: a red heading takes a number with an
            // empty value, a value row takes the next number with its current value, and plain
            // headings take none. Example: rows heading, value a, red heading give current1 = a
            // and current2 empty.
            int line = 1;
            for (int x = 0; x < item_count; x++) {
                if (items[x].entry_type == TYPE_HEADING_RED) {
                    intent.putExtra("current" + line++, "");
                }
                else
                if (items[x].entry_type == TYPE_LIST) {
                    intent.putExtra("current" + line++, items[x].current);
                }
            }
        }
        // RESULT_OK is sent even without a change; didchange tells the caller whether to read the
        // values.
        setResult(RESULT_OK, intent);
        finish();
    }

    // called when the back button is pressed; saves and closes like the done button
    @Override
    public void onBackPressed() {
        // The click method never uses its view argument, so null is passed.
        generic_options_done_click(null);
    }

}
