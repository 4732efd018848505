/*
 * Shows a one-column menu of chart reports and opens the screen for the tapped entry. onCreate
 * reads the subscriber flag from the intent and sizes the list to the space under the title.
 * setup_list then turns the free titles, one heading and the subscriber titles into report_entry
 * objects whose string ids ("1" to "4", then "6" to "10") are what list_element_text_click
 * switches on. CustomAdapter draws each entry and stores its ViewHolder back on the entry, so the
 * click handler can clear the previous highlight. Leaving by the done button or by back returns
 * RESULT_OK.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import stanford.androidlib.SimpleDialog;

public class ReportMenuActivity extends HenryActivity {

    private String PREFERENCE_FILE = "chessvispref";

    // intent codes
    private final int VIEW_ACTIVITY_CODE = 101;
    private final int COPY_ACTIVITY_CODE = 102;

    int width;
    int height;
    int report_list_height;

    int item_count = 0;

    /**
     * Zero is the default when the intent carries no "is_subscriber" extra, and it makes ids 6 and
     * above show a subscribe prompt instead of opening a chart.
     */
    int user_is_a_subscriber = 0;

    report_entry[] items;

    /**
     * Row cache kept as the tag of an inflated row; getView rebinds entry every time, so a
     * recycled row points at the entry it currently shows.
     */
    public class ViewHolder {
        report_entry entry;
        TextView text_view;

        public ViewHolder(report_entry the_entry) {
            entry = the_entry;
        }
    }

    public static final int REPORT_SEPARATOR = 0;
    public static final int REPORT_TEXT_ONLY = 1;
    /**
     * One menu row. index and id both come from the running counter in setup_list, report_select
     * marks the row drawn with the selected background, and entry_type doubles as the adapter view
     * type, so it must stay 0 or 1.
     */
    public class report_entry {
        String name;
        int index;
        boolean selected;
        boolean report_select;
        int entry_type;
        String id;
        ViewHolder view_holder;

        public report_entry(int type, String text, int i, String the_id) {
            name = text;
            entry_type = type;
            index = i;
            id = the_id;
            selected = false;
            view_holder = null;
        }
    }

    report_entry selected_for_report;
    String selected_for_report_id;

    /**
     * setup_list uses only element 0, as the single separator row.
     */
    public String[] build_report_menu_headings() {
        List<String> items = new ArrayList<>();
        items.add("*** " + get_string_by_name("report_menu_subscriber_heading"));

        return items.toArray(new String[items.size()]);
    }

    /**
     * Order matters because position fixes the id: these four become ids 1 to 4 in
     * list_element_text_click, and the last one opens help.
     */
    public String[] build_report_menu_free() {
        List<String> charts = new ArrayList<>();
        charts.add(get_string_by_name("solveit_success_chart"));
        charts.add(get_string_by_name("solveit_comparison_chart"));
        charts.add(get_string_by_name("server_rating"));

        charts.add(get_string_by_name("universal_help"));

        return charts.toArray(new String[charts.size()]);
    }

    /**
     * These five become ids 6 to 10 after the separator; inserting or reordering titles here
     * changes which activity each one opens and which ones the subscriber check blocks.
     */
    public String[] build_report_menu_subscriber() {
        List<String> charts = new ArrayList<>();
        charts.add(get_string_by_name("success_chart_by_category"));
        charts.add(get_string_by_name("success_chart_by_puzzle_type"));
        charts.add(get_string_by_name("compare_chart_by_category"));
        charts.add(get_string_by_name("compare_chart_by_puzzle_type"));
        charts.add(get_string_by_name("report_menu_data_to_excel"));

        return charts.toArray(new String[charts.size()]);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        set_layout_direction();
        setContentView(R.layout.activity_report_menu);

        Intent intent = getIntent();
        user_is_a_subscriber = intent.getIntExtra("is_subscriber", 0);

        setup_screen_elements();
        setup_list();
    }

    /**
     * Example: a 1920-pixel-high display with a 72-pixel status bar and a 120-pixel title leaves
     * 1920 - 72 - 120 = 1728 pixels for the list.
     */
    private void setup_screen_elements() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        width = size.x;
        height = size.y;
        int statusBarHeight = getStatusBarHeight();
        height = height - statusBarHeight;

        ListView report_list_view = findById(R.id.report_list_view);
        TextView report_title = findTextView(R.id.report_title);
        // Measuring with an unspecified spec gives the title's natural height even though layout
        // has not run yet in onCreate.
        report_title.measure(0, 0);
        int title_height = report_title.getMeasuredHeight();
        report_list_height = height - title_height;
        mylib.set_list_width_height(report_list_view, width, report_list_height);
    }

    private void setup_list() {
        String[] report_headings = build_report_menu_headings();
        String[] report_menu_free = build_report_menu_free();
        String[] report_menu_subscriber = build_report_menu_subscriber();

        // Assumes exactly one heading, so 4 free and 5 subscriber titles need 10 slots.
        int count = report_menu_free.length + 1 + report_menu_subscriber.length; // one separator heading

        items = new report_entry[count];
        item_count = 0;

        for (int i = 0; i < report_menu_free.length; ++i) {
            // Java evaluates the index item_count++ before the constructor arguments, so the entry
            // stored in slot 0 already sees item_count 1: slot 0 gets index 1 and id "1", and slot
            // 3 gets id "4".
            items[item_count++] = new report_entry(REPORT_TEXT_ONLY, report_menu_free[i], item_count, Integer.toString(item_count));
        }

        // The heading lands in slot 4 with index 5 and an empty id, so the counter uses up 5 and
        // the subscriber titles in slots 5 to 9 get ids "6" to "10".
        items[item_count++] = new report_entry(REPORT_SEPARATOR, report_headings[0], item_count, "");

        for (int i = 0; i < report_menu_subscriber.length; ++i) {
            items[item_count++] = new report_entry(REPORT_TEXT_ONLY, report_menu_subscriber[i], item_count, Integer.toString(item_count));
        }

        ListView report_menu_view = findById(R.id.report_list_view);
        CustomAdapter adapter = new CustomAdapter(this, R.id.list_element_text, items);
        report_menu_view.setAdapter(adapter);
    }

    public class CustomAdapter extends ArrayAdapter<ReportMenuActivity.report_entry> {

        ReportMenuActivity.report_entry[] reports;

        /**
         * Separator and text-only layouts; their type values 0 and 1 fall within 0 to count-1, as
         * the list's view recycling requires.
         */
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return reports[position].entry_type;
        }

        @Override
        public int getCount() {
            // Reads the activity's counter, which equals the array length once setup_list has
            // finished.
            return item_count;
        }

        public CustomAdapter(Context context, int textViewResourceId,
                             ReportMenuActivity.report_entry[] objects) {
            super(context, textViewResourceId, objects);
            reports = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View mView = convertView;
            ViewHolder holder = null;

            ReportMenuActivity.report_entry report = reports[position];

            // A new row is inflated for the entry's own type, and getItemViewType reports that
            // same type, so any convertView handed back has a matching layout and carries a holder
            // of this class.
            if (convertView == null) {
                holder = new ReportMenuActivity.ViewHolder(report);

                switch (report.entry_type) {
                    case REPORT_SEPARATOR:
                        mView = LayoutInflater.from(getContext()).inflate(R.layout.list_element_separator_red, null);
                        break;
                    case REPORT_TEXT_ONLY:
                        mView = LayoutInflater.from(getContext()).inflate(R.layout.list_element_text_only, null);
                        break;
                }

                TextView text_view = mView.findViewById(R.id.list_element_text);
                holder.text_view = text_view;
                mView.setTag(holder);
            } else {
                holder = (ViewHolder) mView.getTag();
            }

            holder.entry = report;
            holder.text_view.setText(report.name);

            // An unselected separator keeps whatever background its own layout sets.
            if (report.report_select) {
                holder.text_view.setBackgroundResource(R.color.list_element_text_only_selected_background);
            }
            else
            if (report.entry_type != REPORT_SEPARATOR) {
                holder.text_view.setBackgroundResource(R.color.list_element_text_only_background);
            }

            // Lets list_element_text_click reset this row's text background later without
            // searching the list.
            report.view_holder = holder;

            return mView;
        }
    }

    /**
     * The clicked view's parent must be the inflated row root, because that root carries the
     * ViewHolder tag set in getView.
     */
    public void list_element_text_click(View view) {
        LinearLayout v = (LinearLayout) view.getParent();
        ViewHolder vh = (ViewHolder) v.getTag();

        // The previous selection is reset first so that only one row shows the selected color.
        if (selected_for_report != null) {
            // remove formatting from last selected element
            if (selected_for_report.view_holder != null) {
                selected_for_report.view_holder.text_view.setBackgroundResource(R.color.list_element_text_only_background);
                selected_for_report.report_select = false;
            }
        }

        selected_for_report = vh.entry;
        selected_for_report_id = vh.entry.id;
        vh.entry.report_select = true;

        int do_id = Integer.parseInt(selected_for_report_id);

        // Example: without a subscription, tapping the fourth subscriber title (id 9) stops here,
        // while id 4 (help) goes on to the switch.
        if (do_id >= 6 && user_is_a_subscriber == 0) {
            // subscriber-only report: suggest subscribing
            view.setBackgroundResource(R.color.list_element_text_only_selected_background);

            String message = get_string_by_name("graph_not_subscriber_message") +
                    "\n\n" +
                    get_string_by_name("suggest_subscribe_for_month");
            SimpleDialog.with(this).showAlertDialog(message);
            return;
        }

        // The three extras pick the SuccessChartActivity variant: free for ids 1 and 2, compare
        // for ids 2, 8 and 9, category for ids 1, 2, 6 and 8. Id 3 opens a line graph and id 10
        // the Excel export.
        switch (do_id) {
            case 1: {
                Intent report_intent = new Intent(ReportMenuActivity.this, SuccessChartActivity.class);
                report_intent.putExtra("free", true);
                report_intent.putExtra("compare", false);
                report_intent.putExtra("category", true);
                startActivity(report_intent);
            }
            break;

            case 2: {
                Intent report_intent = new Intent(ReportMenuActivity.this, SuccessChartActivity.class);
                report_intent.putExtra("free", true);
                report_intent.putExtra("compare", true);
                report_intent.putExtra("category", true);
                startActivity(report_intent);
            }
            break;

            case 3: {
                Intent report_intent = new Intent(ReportMenuActivity.this, LineGraphActivity.class);
                report_intent.putExtra("graph", "lichess_regular");
                startActivity(report_intent);
            }
            break;

            case 4: {
                Intent report_intent = new Intent(ReportMenuActivity.this, HelpActivity.class);
                report_intent.putExtra("page", "report_60");
                startActivity(report_intent);
            }
            break;

            case 6: {
                Intent report_intent = new Intent(ReportMenuActivity.this, SuccessChartActivity.class);
                report_intent.putExtra("free", false);
                report_intent.putExtra("compare", false);
                report_intent.putExtra("category", true);
                startActivity(report_intent);
            }
            break;

            case 7: {
                Intent report_intent = new Intent(ReportMenuActivity.this, SuccessChartActivity.class);
                report_intent.putExtra("free", false);
                report_intent.putExtra("compare", false);
                report_intent.putExtra("category", false);
                startActivity(report_intent);
            }
            break;

            case 8: {
                Intent report_intent = new Intent(ReportMenuActivity.this, SuccessChartActivity.class);
                report_intent.putExtra("free", false);
                report_intent.putExtra("compare", true);
                report_intent.putExtra("category", true);
                startActivity(report_intent);
            }
            break;

            case 9: {
                Intent report_intent = new Intent(ReportMenuActivity.this, SuccessChartActivity.class);
                report_intent.putExtra("free", false);
                report_intent.putExtra("compare", true);
                report_intent.putExtra("category", false);
                startActivity(report_intent);
            }
            break;

            case 10: {
                Intent export = new Intent(ReportMenuActivity.this, ExcelExportActivity.class);
                export.putExtra("download_type", "excel");
                startActivity(export);
            }
            break;
        }
    }

    /**
     * onBackPressed calls this with null, so back and the done button end the activity the same
     * way, with RESULT_OK and an empty intent.
     */
    public void report_report_done_click(View view) {
        Intent result = new Intent();
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    public void onBackPressed() {
        report_report_done_click(null);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle saved_instance) {
        super.onRestoreInstanceState(saved_instance);
        setup_list();
    }
}
