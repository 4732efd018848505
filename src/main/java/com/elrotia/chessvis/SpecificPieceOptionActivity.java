/*
 * Lets the user pick how many of each of eight pieces (white, then black bishop, knight, rook and
 * queen) to use, from 0 to 4, and sends the choice to the server. onCreate posts "initial" to
 * get_set_randomoptions.php, and the callback parses eight tab-separated counts into
 * mobile_int_array. The adapter draws from that array and specific_piece_click writes to it.
 * do_counts checks both sides' totals after each change and enables saving only when each total
 * lies between 2 and 8. The done button posts the counts as a comma list to the same endpoint and
 * finishes once the server accepts them; when the activity is recreated, the counts come back
 * through the saved-state bundle.
 */
package com.elrotia.chessvis;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

public class SpecificPieceOptionActivity extends HenryActivity {

    private String PREFERENCE_FILE = "chessvispref";

    String piece_names[];

    private MyCustomAdapter mAdapter;

    /**
     * Label and five radio buttons of one row, kept as the row's tag so recycled rows skip the
     * findViewById lookups.
     */
    public static class ViewHolder {
        public TextView textView;
        public RadioButton button0;
        public RadioButton button1;
        public RadioButton button2;
        public RadioButton button3;
        public RadioButton button4;
    }

    // instance variables that should be saved
    Boolean did_retrieve_values = false;

    /**
     * Order sets the row index: 0 to 3 are white and 4 to 7 black, matching the slots of
     * mobile_int_array that do_counts adds up.
     */
    public String[] build_specific_piece_options() {
        List<String> items = new ArrayList<>();
        items.add(get_string_by_name("specific_piece_white_bishop"));
        items.add(get_string_by_name("specific_piece_white_knight"));
        items.add(get_string_by_name("specific_piece_white_rook"));
        items.add(get_string_by_name("specific_piece_white_queen"));
        items.add(get_string_by_name("specific_piece_black_bishop"));
        items.add(get_string_by_name("specific_piece_black_knight"));
        items.add(get_string_by_name("specific_piece_black_rook"));
        items.add(get_string_by_name("specific_piece_black_queen"));

        return items.toArray(new String[items.size()]);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        set_layout_direction();
        setContentView(R.layout.activity_specific_piece_option);

        setup_text();

        piece_names = build_specific_piece_options();

        // On recreation the request is skipped; onRestoreInstanceState supplies the saved counts,
        // or makes the request itself if none were saved.
        if (savedInstanceState == null) {
            request_specific_piece_options("initial");
        }
    }

    private void setup_text() {
        Button done_button = findButton(R.id.specific_piece_done);
        TextView top_text = findTextView(R.id.specific_piece_count);

        done_button.setText(get_string_by_name("universal_button_save"));

        top_text.setText(get_string_by_name("specific_piece_count_line1") + "\n" + get_string_by_name("specific_piece_count_line2"));
    }

    /**
     * Loading and saving post to the same endpoint with the same cookie, "cook" and "dummy"
     * fields, and differ only in the "v" value.
     */
    private void request_specific_piece_options(String data) {
        String url = getSharedPreferenceString(PREFERENCE_FILE, "url");
        String cookie = getSharedPreferenceString(PREFERENCE_FILE, "cookie");
        int dummy = getSharedPreferenceInt(PREFERENCE_FILE, "dummy", 0);

        // Times out after 30000 ms; success or failure goes to
        // process_specific_piece_options_callback.
        Ion.with(this)
                .load(url + "get_set_randomoptions.php")
                .setHeader("Connection", "close")
                .setTimeout(30000)
                .setBodyParameter("v", data)
                .setBodyParameter("cook", "3")
                .setBodyParameter("cookie", cookie)
                .setBodyParameter("dummy", Integer.toString(dummy))
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        process_specific_piece_options_callback(e, result);
                    }
                });
    }

    /**
     * Eight counts indexed like piece_names; null until the first response arrives or saved counts
     * are restored.
     */
    int mobile_int_array[];
    int white_count;
    int black_count;

    /**
     * Example: white 1,1,0,0 and black 2,0,0,0 give totals 2 and 2, which enables the button;
     * setting the white bishop to 0 drops white to 1 and disables it. At up to 4 per piece a side
     * can reach 16, so the upper bound of 8 can disable it too.
     */
    private void do_counts() {
        white_count = mobile_int_array[0] + mobile_int_array[1] + mobile_int_array[2] + mobile_int_array[3];
        black_count = mobile_int_array[4] + mobile_int_array[5] + mobile_int_array[6] + mobile_int_array[7];

        Button done_button = findButton(R.id.specific_piece_done);

        if (white_count >= 2 && white_count <= 8 && black_count >= 2 && black_count <= 8) {
            done_button.setEnabled(true);
        } else {
            done_button.setEnabled(false);
        }
    }

    /**
     * A non-null e means the request itself failed; otherwise the JSON can still carry a server
     * "error" key. Both cases go to show_io_error with the same label.
     */
    private void process_specific_piece_options_callback(Exception e, JsonObject result) {

        if (e == null) {
            if (result.has("error")) { // This checks for errors reported by the server
                show_io_error(null, result, "get specific piece options");
            }
            else { // process the result here
                update_cookie(result);

                String mobile;
                mobile = result.get("mobile").getAsString();

                // The "mobile" value must hold at least eight tab-separated integers, and fields
                // after the eighth are ignored. Example: "1\t1\t0\t0\t2\t0\t0\t0" gives white 2
                // and black 2.
                String[] mobile_array = mobile.split("\t");
                mobile_int_array = new int[8];

                ListView specific_piece_view = $(R.id.specific_piece_view);

                mAdapter = new MyCustomAdapter();
                // The adapter's strings only set its row count, while rows are drawn from
                // mobile_int_array and piece_names, so both must be filled before setAdapter.
                for (int i = 0; i < 8; i++) {
                    mobile_int_array[i] = Integer.parseInt(mobile_array[i]);
                    mAdapter.addItem(mobile_array[i]);
                }

                // From now on the done button sends these counts instead of just closing.
                did_retrieve_values = true;

                do_counts();

                specific_piece_view.setAdapter(mAdapter);
            }
        }
        else {
            show_io_error(e, null, "get specific piece options");
        }
    }

    public void specific_piece_save_options(View view) {

    }

    /**
     * With no counts loaded there is nothing to send, so the activity closes with RESULT_OK and
     * the server is not contacted.
     */
    public void specific_piece_done_click(View view) {
        if (! did_retrieve_values) {
            Intent result = new Intent();
            setResult(RESULT_OK, result);
            finish();
            return;
        }

        // send piece values to server, in Latin digits whatever the device's locale
        String counts_string = String.format(Locale.ROOT, "%d,%d,%d,%d,%d,%d,%d,%d",
                mobile_int_array[0],
                mobile_int_array[1],
                mobile_int_array[2],
                mobile_int_array[3],
                mobile_int_array[4],
                mobile_int_array[5],
                mobile_int_array[6],
                mobile_int_array[7]
        );

        // Example: counts 1,1,0,0,2,0,0,0 are sent as "1,1,0,0,2,0,0,0".
        request_done_specific_piece_options(counts_string);
    }

    private void request_done_specific_piece_options(String data) {
        String url = getSharedPreferenceString(PREFERENCE_FILE, "url");
        String cookie = getSharedPreferenceString(PREFERENCE_FILE, "cookie");
        int dummy = getSharedPreferenceInt(PREFERENCE_FILE, "dummy", 0);

        Ion.with(this)
                .load(url + "get_set_randomoptions.php")
                .setHeader("Connection", "close")
                .setTimeout(30000)
                .setBodyParameter("v", data)
                .setBodyParameter("cook", "3")
                .setBodyParameter("cookie", cookie)
                .setBodyParameter("dummy", Integer.toString(dummy))
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        process_done_specific_piece_options_callback(e, result);
                    }
                });
    }

    /**
     * The activity closes here only after the server accepts the counts; otherwise the error is
     * shown, and closing an alert dialog finishes it through onAlertDialogClose.
     */
    private void process_done_specific_piece_options_callback(Exception e, JsonObject result) {

        if (e == null) {
            if (result.has("error")) { // This checks for errors reported by the server
                show_io_error(null, result, "done specific piece options");
            }
            else { // process the result here
                Intent result_intent = new Intent();
                setResult(RESULT_OK, result_intent);
                finish();
            }
        }
        else {
            show_io_error(e, null, "done specific piece options");
        }

    }

    /**
     * Radio buttons segment_0 to segment_4 set the piece count to 0 to 4; any other view id stores
     * 6.
     */
    public void specific_piece_click(View v) {
        int counter;

        switch (v.getId()) {
            case R.id.segment_0:
                counter = 0;
                break;
            case R.id.segment_1:
                counter = 1;
                break;
            case R.id.segment_2:
                counter = 2;
                break;
            case R.id.segment_3:
                counter = 3;
                break;
            case R.id.segment_4:
                counter = 4;
                break;
            default:
                counter = 6;
                break;
        }

        // Walks up from the button through its group to the row, whose first child must be the
        // label that getView tagged with its position. Example: segment_3 in the row tagged "5"
        // sets mobile_int_array[5] (black knight) to 3.
        ViewParent radio_group = v.getParent();
        LinearLayout row = (LinearLayout) radio_group.getParent();
        TextView piece_text = (TextView) row.getChildAt(0);
        int piece_index = Integer.parseInt(piece_text.getTag().toString());

        mobile_int_array[piece_index] = counter;

        do_counts();
    }

    @Override
    public void onAlertDialogClose(AlertDialog alert) {
        // close this activity
        Intent result = new Intent();
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // counts is null if the first response had not arrived; restore treats null as a reason to
        // request again.
        savedInstanceState.putBoolean("did_retrieve_values", did_retrieve_values);
        savedInstanceState.putIntArray("counts", mobile_int_array);

        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle saved_instance) {
        super.onRestoreInstanceState(saved_instance);

        did_retrieve_values = saved_instance.getBoolean("did_retrieve_values", false);
        mobile_int_array = saved_instance.getIntArray("counts");

        // values were not loaded before the state was saved
        if (mobile_int_array == null) {
            request_specific_piece_options("initial");
            return;
        }

        // Rebuilt from the saved counts alone with no server round trip, using the same eight-row
        // setup as the network callback.
        mAdapter = new MyCustomAdapter();
        for (int i = 0; i < 8; i++) {
            mAdapter.addItem(Integer.toString(mobile_int_array[i]));
        }

        do_counts();

        ListView specific_piece_view = $(R.id.specific_piece_view);
        specific_piece_view.setAdapter(mAdapter);
    }

    /**
     * Holds one string per row and the positions of separator rows; getView uses only the
     * position, taking the label from piece_names and the checked button from mobile_int_array.
     */
    private class MyCustomAdapter extends BaseAdapter {
        private ArrayList<String> mData = new ArrayList<>();
        private TreeSet<Integer> mSeparatorsSet = new TreeSet<>();

        private LayoutInflater mInflater;

        private static final int TYPE_ITEM = 0;
        private static final int TYPE_SEPARATOR = 1;
        private static final int TYPE_MAX_COUNT = TYPE_SEPARATOR + 1;

        public MyCustomAdapter() {
            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void addItem(final String item) {
            mData.add(item);
            notifyDataSetChanged();
        }

        /**
         * Records the new item's index so that getItemViewType reports TYPE_SEPARATOR for it.
         */
        public void addSeparatorItem(final String item) {
            mData.add(item);
            // save separator position
            mSeparatorsSet.add(mData.size() - 1);
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            return mSeparatorsSet.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM;
        }

        /**
         * Two types, so the list recycles item rows only into item rows and separator rows only
         * into separator rows.
         */
        @Override
        public int getViewTypeCount() {
            return TYPE_MAX_COUNT;
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public String getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.list_element_specific_pieces, null);
                holder.textView = convertView.findViewById(R.id.specific_piece_text);
                holder.button0 = convertView.findViewById(R.id.segment_0);
                holder.button1 = convertView.findViewById(R.id.segment_1);
                holder.button2 = convertView.findViewById(R.id.segment_2);
                holder.button3 = convertView.findViewById(R.id.segment_3);
                holder.button4 = convertView.findViewById(R.id.segment_4);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // specific_piece_click reads this position tag to find which count to change.
            holder.textView.setText(piece_names[position]);
            holder.textView.setTag(Integer.toString(position));
            // Only counts 0 to 4 have a matching button.
            switch (mobile_int_array[position]) {
                case 0:
                    holder.button0.setChecked(true);
                    break;

                case 1:
                    holder.button1.setChecked(true);
                    break;

                case 2:
                    holder.button2.setChecked(true);
                    break;

                case 3:
                    holder.button3.setChecked(true);
                    break;

                case 4:
                    holder.button4.setChecked(true);
                    break;
            }


            return convertView;
        }
    }
}
