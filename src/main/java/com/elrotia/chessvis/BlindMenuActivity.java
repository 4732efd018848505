/*
 * Shows the blindfold menu as a list of four open entries, a red separator heading and three
 * entries for subscribers, and sends taps on them to other activities. setup_list builds the
 * blindfold_entry array, whose string ids run from 1 to 8 by position. CustomAdapter renders that
 * array, and list_element_text_click parses the tapped id to choose an action. The puzzle options
 * entry starts a round trip: it fetches the options from the server, opens GenericOptionsActivity
 * with them, and, if the result reports a change, posts the chosen values back. The subscriber
 * flag arrives with the launching intent and gates every id of six and up.
 */
package com.elrotia.chessvis;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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
import com.koushikdutta.ion.builder.Builders;

import java.util.ArrayList;
import java.util.List;

import stanford.androidlib.SimpleDialog;

/**
 * Inherits the helpers it calls, such as findButton, get_string_by_name, the shared preference
 * getters, show_io_error and update_cookie.
 */
public class BlindMenuActivity extends HenryActivity {

    private final String PREFERENCE_FILE = "chessvispref";
    /**
     * Request codes passed to startActivityForResult; onActivityResult acts only on the puzzle
     * options code, so results for the other codes are ignored here.
     */
    private final int BLINDFOLD_PUZZLE_OPTIONS_ACTIVITY_CODE = 107;
    private final int BLINDFOLD_HISTORY_ACTIVITY_CODE = 108;
    private final int BLINDFOLD_PLAY_ACTIVITY_CODE = 109;
    private final int BLINDFOLD_PUZZLE_ACTIVITY_CODE = 110;
    private final int BLINDFOLD_EASY_PLAY_ACTIVITY_CODE = 109;
    /**
     * String id of the last tapped entry, parsed to an int to pick which activity or request to
     * start.
     */
    String selected_for_blindfold_id;
    /**
     * The next tap uses this entry's view_holder to clear the old highlight.
     */
    blindfold_entry selected_for_blindfold; // to set color of the visible selection in the menu

    /**
     * Parallel arrays filled from the server response: each text entry is shown to the user and
     * the value at the same index is what gets saved.
     */
    private String[] lichess_text_array;
    private String[] lichess_value_array;
    private String original_lichess;
    private String current_lichess;
    private String[] rating_text_array;
    private String[] rating_value_array;
    private String original_rating;
    private String current_rating;
    private String[] blind_text_array;
    private String[] blind_value_array;
    private String original_blind;
    private String current_blind;

    /**
     * Zero means not a subscriber; it is read from the launching intent and forwarded to the play
     * and puzzle activities.
     */
    int user_is_a_subscriber = 0;
    /**
     * Lets onAlertDialogClose tell the subscriber notice apart from other dialogs, so closing the
     * notice keeps the menu open.
     */
    Boolean showing_subscriber_dialog = false;

    /**
     * These values double as adapter view types, so they must stay within 0 to getViewTypeCount()
     * minus one.
     */
    public static final int BLINDFOLD_SEPARATOR = 0;
    public static final int BLINDFOLD_TEXT_ONLY = 1;

    /**
     * One menu row: index is its 1-based position, id is the same number as a string (empty for
     * the separator), and blindfold_select marks the highlighted row.
     */
    public class blindfold_entry {
        boolean blindfold_select;
        String name;
        int entry_type;
        int index;
        String id;
        boolean selected;
        ViewHolder view_holder;
        public blindfold_entry(int entry_type, String name, int index, String id) {
            this.name = name;
            this.entry_type = entry_type;
            this.index = index;
            this.id = id;
            this.selected = false;
            this.view_holder = null;
        }
    }
    /**
     * item_count is the number of filled slots and is what the adapter reports as its count.
     */
    blindfold_entry []items;
    int item_count = 0;

    /**
     * Stored as the row view's tag, so a recycled row and a click handler can get back to its
     * TextView and current entry.
     */
    public class ViewHolder {
        TextView text_view;
        blindfold_entry entry;
        public ViewHolder(blindfold_entry entry){
            this.entry = entry;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        set_layout_direction();

        setContentView(R.layout.activity_blind_menu);

        Intent in = getIntent();
        // A missing extra defaults to 0, which is treated as a non-subscriber.
        user_is_a_subscriber = in.getIntExtra("is_subscriber",0);

        setup_text();

        setup_list();
    }

    private void setup_text() {
        Button done = findButton(R.id.blind_menu_done);
        TextView title = findTextView(R.id.blind_menu_title);

        done.setText(get_string_by_name("universal_button_done"));
        title.setText(get_string_by_name("universal_blindfold"));
    }

    /**
     * Returns a single heading, prefixed with "*** ", used as the separator text.
     */
    public String[] build_blindfold_menu_headings() {
        List<String> items = new ArrayList<String>();

        StringBuilder sb = new StringBuilder();
        sb.append("*** ");
        sb.append(get_string_by_name("puzzle_menu_subscriber_heading"));
        items.add(sb.toString());

        return(items.toArray(new String[items.size()]));
    }

    public String[] build_blindfold_menu_free() {
        List<String> items = new ArrayList<String>();
        items.add(get_string_by_name("blind_easy_play"));
        items.add(get_string_by_name("blind_history_title"));
        items.add(get_string_by_name("blind_menu_export"));
        items.add(get_string_by_name("universal_help"));
        return(items.toArray(new String[items.size()]));
    }

    public String[] build_blindfold_menu_subscriber() {
        List<String> items = new ArrayList<String>();
        items.add(get_string_by_name("blind_menu_play"));
        items.add(get_string_by_name("universal_puzzle_options"));
        items.add(get_string_by_name("server_graph_title_puzzles"));
        return(items.toArray(new String[items.size()]));
    }

    private void setup_list() {

        String []menu_items_heading = build_blindfold_menu_headings();
        String []menu_items_free = build_blindfold_menu_free();
        String []menu_items_subscriber = build_blindfold_menu_subscriber();
        // Sized 1 + 4 + 3 = 8 slots with the current builders.
        items = new blindfold_entry[menu_items_heading.length + menu_items_free.length + menu_items_subscriber.length];
        item_count = 0;

        // Order matters because ids follow position: free items get 1 to 4, the separator gets 5,
        // and subscriber items get 6 to 8. The switch in list_element_text_click relies on exactly
        // these numbers, so reordering or adding entries changes what each row opens.
        for(int i=0; i<menu_items_free.length;i++){
            items[item_count] = new blindfold_entry(BLINDFOLD_TEXT_ONLY,menu_items_free[i],item_count+1, Integer.toString(item_count+1));
            item_count++;
        }
        // Only the first heading is used; the separator takes the next position but gets an empty
        // id.
        items[item_count] = new blindfold_entry(BLINDFOLD_SEPARATOR,menu_items_heading[0],item_count+1,"");
        item_count++;
        for(int i=0; i<menu_items_subscriber.length;i++){
            items[item_count] = new blindfold_entry(BLINDFOLD_TEXT_ONLY,menu_items_subscriber[i],item_count+1, Integer.toString(item_count+1));
            item_count++;
        }

        ListView list_view = findById(R.id.blindfold_list_view);
        BlindMenuActivity.CustomAdapter custom_adapter = new BlindMenuActivity.CustomAdapter(this, R.id.list_element_text, items);
        list_view.setAdapter(custom_adapter);
    }

    /**
     * Returns RESULT_OK with an empty intent; the view argument is never read, so onBackPressed
     * can pass null.
     */
    public void blind_menu_done(View view){
        Intent data = new Intent();
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * The flag is set before the dialog opens, so onAlertDialogClose sees it when the notice is
     * dismissed.
     */
    private void show_non_subscriber_blindfold() {
        showing_subscriber_dialog = true;
        SimpleDialog.with(this).showAlertDialog(get_string_by_name("blindfold_not_subscriber_message") + "\n\n" +
                get_string_by_name("suggest_subscribe_for_month"));
    }

    // dismiss the menu if they hit the back button
    @Override
    public void onBackPressed() {
        // Back behaves like Done and reports RESULT_OK instead of the default cancelled result.
        blind_menu_done(null);
    }

    public class CustomAdapter extends ArrayAdapter {

        blindfold_entry [] blindfolds;

        public CustomAdapter(Context context, int custom_view, blindfold_entry [] blindfolds) {
            super(context, custom_view, blindfolds);
            this.blindfolds = blindfolds;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder view_holder;
            blindfold_entry blindfold = blindfolds[position];

            // A new row is inflated from the layout matching its entry type. Because
            // getItemViewType returns entry_type, a recycled convertView always has the same
            // layout as the entry it is reused for.
            if (convertView == null){
                view_holder = new ViewHolder(blindfold);
                switch(blindfold.entry_type){
                    case BLINDFOLD_TEXT_ONLY: {
                        convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_element_text_only, null);
                        break;
                    }
                    case BLINDFOLD_SEPARATOR: {
                        convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_element_separator_red, null);
                        break;
                    }
                }
                view_holder.text_view = convertView.findViewById(R.id.list_element_text);
                convertView.setTag(view_holder);
            } else{
                view_holder = (ViewHolder) convertView.getTag();
            }

            // The entry is rebound on every call, because a recycled holder may still point at the
            // entry it showed before.
            view_holder.entry = blindfold;
            view_holder.text_view.setText(blindfold.name);
            // Separators that are not selected keep whatever background their own layout gives
            // them.
            if(blindfold.blindfold_select){
                // this is the selected entry so highlight background
                view_holder.text_view.setBackgroundResource(R.color.list_element_text_only_selected_background);
            } else if(blindfold.entry_type != BLINDFOLD_SEPARATOR) {
                view_holder.text_view.setBackgroundResource(R.color.list_element_text_only_background);
            }

            // This back link lets the click handler reset the row's background when another entry
            // is chosen.
            blindfold.view_holder = view_holder;

            return(convertView);
        }

        @Override
        public int getViewTypeCount() {
            return(2);
        }

        @Override
        public int getItemViewType(int position) {
            return(blindfolds[position].entry_type);
        }

        @Override
        public int getCount() {
            return(item_count);
        }
    }

    public void list_element_text_click(View view) {

        // Expects the clicked view's parent to be the LinearLayout row root that carries the
        // ViewHolder tag set in getView.
        ViewHolder view_holder = (ViewHolder)((LinearLayout)view.getParent()).getTag();

        // Clears the previous highlight before marking the new one.
        if(selected_for_blindfold != null && selected_for_blindfold.view_holder != null) {
            selected_for_blindfold.view_holder.text_view.setBackgroundResource(R.color.list_element_text_only_background);
            selected_for_blindfold.blindfold_select = false;
        }

        selected_for_blindfold = view_holder.entry;
        selected_for_blindfold_id = view_holder.entry.id;
        view_holder.entry.blindfold_select = true;

        Intent intent;
        // Example: tapping Help, the fourth row, gives id "4" and runs case 4, which opens
        // HelpActivity on its blindfold page.
        int code = Integer.parseInt(selected_for_blindfold_id);

        //  entries with codes of six and higher require subscribers
        if((code >= 6) && (user_is_a_subscriber == 0)){
            // The tapped row is highlighted even though nothing is launched; the subscriber notice
            // is shown instead.
            view.setBackgroundResource(R.color.list_element_text_only_selected_background);
            show_non_subscriber_blindfold();
        } else {

            // No case 5, because position 5 is the separator heading.
            switch (code) {
            case 1: {
                intent = new Intent(this, BlindPlayActivity.class);
                // do easy play
                intent.putExtra("do_easy", true);
                intent.putExtra("is_subscriber", user_is_a_subscriber);
                // The easy variant differs from case 6 only in the do_easy extra and the request
                // code used.
                startActivityForResult(intent, BLINDFOLD_EASY_PLAY_ACTIVITY_CODE);
                break;
            }
            case 2: {
                intent = new Intent(this, BlindHistoryActivity.class);
                startActivityForResult(intent, BLINDFOLD_HISTORY_ACTIVITY_CODE);
                break;
            }
            case 3: {
                intent = new Intent(this, ExcelExportActivity.class);
                intent.putExtra("download_type", "blindfold_games");
                // Started without a request code, since no result is expected from the export.
                startActivity(intent);

                break;
            }
            case 4: {
                intent = new Intent(this, HelpActivity.class);
                intent.putExtra("page", "blindfold");
                startActivity(intent);
                break;
            }
            case 6: {
                intent = new Intent(this, BlindPlayActivity.class);
                // no easy play
                intent.putExtra("do_easy", false);
                intent.putExtra("is_subscriber", user_is_a_subscriber);
                startActivityForResult(intent, BLINDFOLD_PLAY_ACTIVITY_CODE);
                break;
            }
            case 7: {
                request_blind_puzzle_options();
                break;
            }
            case 8: {
                intent = new Intent(this, MateBoardActivity.class);
                intent.putExtra("do_blindfold", true);
                // "0" is sent as the do-over puzzle string, alongside the blindfold flag.
                intent.putExtra("do_over_puzzle_string", "0");
                intent.putExtra("is_subscriber", user_is_a_subscriber);
                startActivityForResult(intent, BLINDFOLD_PUZZLE_ACTIVITY_CODE);
                break;
            }
            }
        }
    }

    private void request_blind_puzzle_options() {

        // Reads the server base URL, the session cookie and the integer dummy value (default 0,
        // sent as a string) from the shared preference file.
        String url = getSharedPreferenceString(PREFERENCE_FILE,"url");
        String cookie = getSharedPreferenceString(PREFERENCE_FILE,"cookie");
        String dummy = String.valueOf(getSharedPreferenceInt(PREFERENCE_FILE,"dummy", 0));

        // Builds a POST with form body parameters, a "Connection: close" header and a 30 second
        // timeout; Ion delivers the callback on the UI thread by default.
        Builders.Any.U builder = Ion.with(this)
                .load(url + "get50_blind_puzzle_options.php")
                .setHeader("Connection","close")
                .setTimeout(30000)
                .setBodyParameter("cook", "3")
                .setBodyParameter("cookie", cookie).setBodyParameter("dummy", dummy);
        builder.asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(final Exception error, final JsonObject response) {
                        process_blind_puzzle_options_callback(error, response);
                    }
                });
    }

    private void process_blind_puzzle_options_callback(final Exception error, final JsonObject response) {
        // Transport errors are checked first, then a server-side "error" key; either case shows
        // the error and returns before any array is touched.
        if (error != null) {
            show_io_error(error, null, "blind puzzle options");
            return;
        }
        if (response.has("error")) {
            show_io_error(null, response, "blind puzzle options");
            return;
        }

        // valid inbound response
        update_cookie(response);

        // categories for the list of puzzles
        lichess_text_array = response.get("lichess_text").getAsString().split("\t");
        // Example: a value string "x\ty" splits into two entries, and each value pairs with the
        // text at the same index.
        lichess_value_array = response.get("lichess_value").getAsString().split("\t");
        // The initial value is the server's current choice, later handed to the options screen as
        // the preselected option.
        original_lichess = response.get("lichess_initial").getAsString();
        current_lichess = original_lichess;

        // ratings for the list of puzzles
        rating_text_array = response.get("rating_text").getAsString().split("\t");
        rating_value_array = response.get("rating_value").getAsString().split("\t");
        original_rating = response.get("rating_initial").getAsString();
        current_rating = original_rating;

        // difficulties for the list of puzzles
        blind_text_array = response.get("blind_text").getAsString().split("\t");
        blind_value_array = response.get("blind_value").getAsString().split("\t");
        original_blind = response.get("blind_initial").getAsString();
        current_blind = original_blind;

        // Runs only after all three groups are filled, because the intent copies every array.
        setup_call_to_generic_options();
    }

    private void setup_call_to_generic_options() {
        Intent intent = new Intent(this, GenericOptionsActivity.class);
        // Three option groups, numbered 1 to 3 in the extra keys; the result reads the choices
        // back under current1 to current3.
        intent.putExtra("count", 3);
        intent.putExtra("lines", 6);

        // A literal title rather than a localized string looked up by name.
        intent.putExtra("title", "Blindfold Puzzle Options");
        intent.putExtra("heading1", get_string_by_name("blind_play_options_difficulty_string"));
        intent.putExtra("heading2", get_string_by_name("universal_category_string"));
        intent.putExtra("heading3", get_string_by_name("server_rating"));

        intent.putExtra("display1", blind_text_array);
        intent.putExtra("value1", blind_value_array);
        // The preselection is the server's initial value for each group.
        intent.putExtra("current1", original_blind);

        intent.putExtra("display2", lichess_text_array);
        intent.putExtra("value2", lichess_value_array);
        intent.putExtra("current2", original_lichess);

        intent.putExtra("display3", rating_text_array);
        intent.putExtra("value3", rating_value_array);
        intent.putExtra("current3", original_rating);

        startActivityForResult(intent, BLINDFOLD_PUZZLE_OPTIONS_ACTIVITY_CODE);
    }

    @Override
    public void onAlertDialogClose(AlertDialog dialog) {
        // Closing the subscriber notice only resets the flag; closing any other alert dialog
        // finishes the menu with RESULT_OK.
        if(showing_subscriber_dialog){
            showing_subscriber_dialog=false;
        } else {
            Intent data = new Intent();
            setResult(RESULT_OK, data);
            finish();
        }
    }

    // handle the result from the generic options dialog
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Other request codes fall through after the super call with no action.
        if (requestCode == BLINDFOLD_PUZZLE_OPTIONS_ACTIVITY_CODE) {
            // A missing extra counts as unchanged, so nothing is saved.
            Boolean didchange = data.getBooleanExtra("didchange", false);
            if (!didchange)
                return;  // nothing to do

            // fetch the results from the dialog response
            String blind_initial = data.getStringExtra("current1");  // selected option
            // Group 2 is the category and group 3 the rating, matching the order used when the
            // intent was built.
            String lichess_initial = data.getStringExtra("current2");
            String rating_initial = data.getStringExtra("current3");

            // Maps the groups back to server fields: current1 goes to blindfold, current2 to
            // category and current3 to rating.
            request_save_blindfold_puzzle_options(blind_initial, lichess_initial, rating_initial);
        }
    }

    private void request_save_blindfold_puzzle_options(String blind_initial, String lichess_initial, String rating_initial) {

        String url = getSharedPreferenceString(PREFERENCE_FILE,"url");
        String cookie = getSharedPreferenceString(PREFERENCE_FILE,"cookie");
        String dummy = String.valueOf(getSharedPreferenceInt(PREFERENCE_FILE,"dummy", 0));

        // Same transport settings as the fetch, plus the three chosen values as body parameters.
        Builders.Any.U builder = Ion.with(this)
                .load(url + "set39_blind_puzzle_options.php")
                .setHeader("Connection","close")
                .setTimeout(30000)
                .setBodyParameter("blindfold", blind_initial)
                .setBodyParameter("category", lichess_initial)
                .setBodyParameter("rating", rating_initial)
                .setBodyParameter("cook", "3")
                .setBodyParameter("cookie", cookie).setBodyParameter("dummy", dummy);
        builder.asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(final Exception error, final JsonObject response) {
                        process_save_blindfold_puzzle_options_callback(error, response);
                    }
                });
    }

    /**
     * A successful save needs no further action; only errors are reported, and unlike the fetch,
     * the cookie is not updated from this response.
     */
    private void process_save_blindfold_puzzle_options_callback(final Exception error, final JsonObject response) {
        if (error != null) {
            show_io_error(error, null, "save blindfold puzzle options");
            return;
        }
        if (response.has("error")) {
            show_io_error(null, response, "save blindfold puzzle options");
        }
    }
}
