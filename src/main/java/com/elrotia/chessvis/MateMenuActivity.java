/*
 * Shows the puzzle menu as a list of free entries, a red separator heading and subscriber-only
 * entries, and sends each tap by its entry id to a board, backup, report, help, history or export
 * screen. An options entry first fetches option lists and starting values from the server, opens
 * GenericOptionsActivity with them, and posts all twelve settings back if the result reports a
 * change. The offline sync entry uploads attempts recorded in the SQLite file puzzle.db, replaces
 * the local puzzle and user rows with the server's batch, and rebuilds the list. Fields carry
 * state between these asynchronous steps, so the fetch callback must fill the option arrays and
 * values before the options screen or the save can use them.
 */
package com.elrotia.chessvis;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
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

import java.util.ArrayList;
import java.util.List;

import stanford.androidlib.SimpleDialog;
import stanford.androidlib.SimpleProgressDialog;
import stanford.androidlib.data.SimpleDatabase;

/**
 * Menu screen for puzzles; expects the int extra "is_subscriber" in its launching Intent and
 * always finishes with RESULT_OK and an empty Intent.
 */
public class MateMenuActivity extends HenryActivity {
	private final String PREFERENCE_FILE = "chessvispref";
	/**
	 * Values 107 to 113 are request codes that onActivityResult switches on;
	 * OFFLINE_PUZZLE_MENU_INDEX is not a request code but the position of the sync entry inside
	 * build_puzzle_menu_subscriber's array (options 0, timed solve 1, timed visualize 2, offline
	 * solve 3, sync 4).
	 */
	private final int FREE_OPTIONS_ACTIVITY_CODE = 107, SUBSCRIBER_OPTIONS_ACTIVITY_CODE = 108, MATE_ACTIVITY_CODE = 109, MATE_KEYBOARD_ACTIVITY_CODE = 110, OFFLINE_PUZZLE_ACTIVTY_CODE = 111, OFFLINE_PUZZLE_SYNC_CODE = 112, PUZZLE_HISTORY_ACTIVTY_CODE = 113, OFFLINE_PUZZLE_MENU_INDEX = 4;
	/**
	 * Display, value and count arrays, each split from a tab-separated string in the options fetch
	 * response and handed to GenericOptionsActivity as the displayN, valueN and countN extras of
	 * one slot; they stay null until a fetch succeeds.
	 */
	private String[] rating_text_array, lichess_text_array, lichess_value_array, rating_value_array, rating_timed_text_array, rating_timed_value_array, backup_text_array, backup_value_array, time_text_array, time_value_array, rating_text_count_array, rating_timed_text_count_array, rating_visualize_text_array, rating_visualize_value_array, rating_visualize_text_count_array;
	String[] rating_timed_visualize_text_array, rating_timed_visualize_value_array, rating_timed_visualize_text_count_array;
	/**
	 * The original_* values are the server's starting selections, passed to the options screen as
	 * currentN; the current_* values are what gets sent back in a save for the settings the
	 * options screen did not return.
	 */
	private String original_lichess_regular, original_lichess_timed, original_rating, original_rating_timed, original_backup, original_time;
	private String current_lichess_regular, current_lichess_timed, current_rating, current_rating_timed, current_backup, current_time;
    private String original_lichess_visualize, original_rating_visualize;
    String original_lichess_timed_visualize, original_rating_timed_visualize, original_time_visualize, original_backup_timed;
    private String current_lichess_visualize, current_rating_visualize;
    String current_lichess_timed_visualize, current_rating_timed_visualize, current_time_visualize, current_backup_timed;
    /**
     * Entry last tapped, whose puzzle_select flag keeps it highlighted when its row is bound
     * again.
     */
    puzzle_entry selected_for_puzzle;
    /**
     * Backing array for CustomAdapter, rebuilt by every setup_list call; item_count is how many
     * slots are filled and is what getCount reports.
     */
    puzzle_entry[] items;
    int item_count;
    String selected_for_puzzle_id;
    SimpleProgressDialog progress_dialog;
    /**
     * 0 means free user; any non-zero value unlocks the subscriber entries in the click handler,
     * but only the exact value 1 makes setup_list look up the offline sync label.
     */
    int user_is_a_subscriber;
    /**
     * Set by the subscriber and sync-first dialogs so that onAlertDialogClose dismisses only that
     * dialog instead of finishing the activity.
     */
    Boolean showing_subscriber_dialog;
    /**
     * Comma- or tab-joined attempt columns built by build_offline_server_strings and read right
     * after as body parameters of the batch request.
     */
    String when_dones_string, attempt_cookies_string, puzzleids_string, puzzle_ratings_string, outcomes_string, catids_string;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	// The subscriber flag is read from the Intent before setup_list runs, because setup_list
    	// decides from it whether to query puzzle.db for the sync label.
    	super.onCreate(savedInstanceState);
   		set_layout_direction();
    	setContentView(R.layout.activity_mate_menu);
    	set_layout_direction();
    	item_count = 0;
    	user_is_a_subscriber = 0;
    	showing_subscriber_dialog = false;
    	Intent intent = getIntent();
    	user_is_a_subscriber = intent.getIntExtra("is_subscriber", 0);
        setup_text();
    	setup_list();
    }

    /**
     * Used by the Done button and by onBackPressed (which passes null), so the view argument is
     * never read.
     */
    public void mate_menu_done(View v)
    {
    	setResult(RESULT_OK,new Intent());
    	finish();
    }

    /**
     * Handles a tap on a row's text view: clears the highlight of the previously selected entry,
     * marks the new one, and dispatches on its numeric id (1-5 free items, 7-13 subscriber items
     * as set up in setup_list). For a free user every subscriber branch only highlights the tapped
     * view and shows a subscription dialog; the options entries (ids 1 and 7) start an
     * asynchronous fetch, and the options screen opens only when it answers.
     */
    public void list_element_text_click(View v)
    {
        // The ViewHolder is stored as the tag of the row's root view, so this lookup relies on the
        // tapped text view being a direct child of that root LinearLayout in both row layouts.
        ViewHolder viewHolder = (ViewHolder) ((LinearLayout) v.getParent()).getTag();
        if (selected_for_puzzle != null && selected_for_puzzle.view_holder != null)
        {
            // Resets the background through the entry's last bound holder; getView also reapplies
            // the right color from puzzle_select whenever a row is bound again.
            selected_for_puzzle.view_holder.text_view.setBackgroundResource(R.color.list_element_text_only_background);
            selected_for_puzzle.puzzle_select = false;
        }
        selected_for_puzzle = viewHolder.entry;
        selected_for_puzzle_id = viewHolder.entry.id;
        viewHolder.entry.puzzle_select = true;
        switch (Integer.parseInt(selected_for_puzzle_id))
        {
            case 1:
                // true selects the free options screen after the fetch; id 7 passes false for the
                // timed/subscriber options screen.
                request_initial_puzzle_options(true);
                break;
            case 2:
                // Non-timed board session in lichess mode; the result comes back under
                // MATE_ACTIVITY_CODE, which onActivityResult ignores.
                Intent intent_s = new Intent(this,MateBoardActivity.class);
                intent_s.putExtra("do_lichess",true);
                intent_s.putExtra("do_lichess_quick",false);
                intent_s.putExtra("from_keyboard",false);
                intent_s.putExtra("is_subscriber",user_is_a_subscriber);
                startActivityForResult(intent_s, MATE_ACTIVITY_CODE);
                break;
            case 3:
                Intent intent_s2 = new Intent(this,MateBackupActivity.class);
                intent_s2.putExtra("is_timed",false);
                intent_s2.putExtra("is_subscriber",user_is_a_subscriber);
                startActivityForResult(intent_s2, MATE_KEYBOARD_ACTIVITY_CODE);
                break;
            case 4:
                Intent intent_s_challenge_graph = new Intent(this, ReportMenuActivity.class);
                intent_s_challenge_graph.putExtra("is_subscriber",user_is_a_subscriber);
                startActivity(intent_s_challenge_graph);
                break;
            case 5:
                Intent intent_s_mate_help = new Intent(this,HelpActivity.class);
                intent_s_mate_help.putExtra("page","puzzle_31");
                startActivity(intent_s_mate_help);
                break;
            case 7:
                request_initial_puzzle_options(false);
                break;
            case 8:
                // Non-subscribers get the selected color on the tapped view and a dialog, and the
                // break inside the if skips starting the timed board.
                if (user_is_a_subscriber == 0)
                {
                    v.setBackgroundResource(R.color.list_element_text_only_selected_background);
                    show_non_subscriber_lichess_time();
                    break;
                }
                Intent intent_ts = new Intent(this,MateBoardActivity.class);
                intent_ts.putExtra("do_lichess",true);
                intent_ts.putExtra("do_lichess_quick",true);
                intent_ts.putExtra("from_keyboard",false);
                intent_ts.putExtra("is_subscriber",user_is_a_subscriber);
                startActivityForResult(intent_ts, MATE_ACTIVITY_CODE);
                break;
            case 9:
                if (user_is_a_subscriber == 0)
                {
                    v.setBackgroundResource(R.color.list_element_text_only_selected_background);
                    show_non_subscriber_lichess_time();
                    break;
                }
                Intent intent_s3 = new Intent(this, MateBackupActivity.class);
                intent_s3.putExtra("do_lichess_quick",true);
                intent_s3.putExtra("is_subscriber",user_is_a_subscriber);
                startActivityForResult(intent_s3, MATE_KEYBOARD_ACTIVITY_CODE);
                break;
            case 10:
                if (user_is_a_subscriber == 0)
                {
                    v.setBackgroundResource(R.color.list_element_text_only_selected_background);
                    show_non_subscriber_offline();
                }
                else
                {
                    // Offline solving needs at least one table in puzzle.db; if the file has none,
                    // the user is asked to sync first rather than opening the board.
                    if (!offline_puzzles_exist())
                    {
                        v.setBackgroundResource(R.color.list_element_text_only_selected_background);
                        show_subscriber_sync_first();
                    }
                    else
                    {
                        Intent intent_s_offlinepuzzle = new Intent(this,MateBoardActivity.class);
                        intent_s_offlinepuzzle.putExtra("do_offline",true);
                        intent_s_offlinepuzzle.putExtra("is_subscriber",user_is_a_subscriber);
                        startActivityForResult(intent_s_offlinepuzzle, OFFLINE_PUZZLE_ACTIVTY_CODE);
                    }
                }
                break;
            case 11:
                if (user_is_a_subscriber == 0)
                {
                    v.setBackgroundResource(R.color.list_element_text_only_selected_background);
                    show_non_subscriber_offline();
                }
                else
                {
                    // The progress dialog is shown before the request so process_batch_callback
                    // can move it forward; that callback assumes progress_dialog is set.
                    show_offline_sync_progress_dialog();
                    request_puzzle_inventory();
                }
                break;
            case 12:
                if (user_is_a_subscriber == 0)
                {
                    v.setBackgroundResource(R.color.list_element_text_only_selected_background);
                    show_non_subscriber_puzzle_history();
                }
                else
                {
                    Intent intent_s_history_chart = new Intent(this,MateHistoryActivity.class);
                    intent_s_history_chart.putExtra("is_subscriber",user_is_a_subscriber);
                    startActivityForResult(intent_s_history_chart, PUZZLE_HISTORY_ACTIVTY_CODE);
                }
                break;
            case 13:
                if (user_is_a_subscriber == 0)
                {
                    v.setBackgroundResource(R.color.list_element_text_only_selected_background);
                    show_non_subscriber_puzzle_history();
                }
                else
                {
                    Intent intent_get_puzzle_report = new Intent(this,ExcelExportActivity.class);
                    intent_get_puzzle_report.putExtra("download_type","puzzles");
                    startActivity(intent_get_puzzle_report);
                }
                break;
        }
    }

    /**
     * Returns a one-element array; setup_list reads only index 0 as the separator label.
     */
    public String[] build_puzzle_menu_headings()
    {
        List<String> headings = new ArrayList<String>();
        headings.add("*** " + get_string_by_name("puzzle_menu_subscriber_heading"));
        return headings.toArray(new String[headings.size()]);
    }

    /**
     * Order matters: positions here become ids 1 to 5, which the click handler's switch cases
     * depend on.
     */
    public String[] build_puzzle_menu_free()
    {
        List<String> free_menu_items = new ArrayList<String>();
        free_menu_items.add(get_string_by_name("universal_options"));
        free_menu_items.add(get_string_by_name("puzzle_menu_solveit"));
        free_menu_items.add(get_string_by_name("universal_visualize"));
        free_menu_items.add(get_string_by_name("universal_menu_graphs"));
        free_menu_items.add(get_string_by_name("universal_help"));
        return free_menu_items.toArray(new String[free_menu_items.size()]);
    }

    /**
     * Positions here become ids 7 to 13; inserting or reordering items shifts both the click cases
     * and OFFLINE_PUZZLE_MENU_INDEX.
     */
    public String[] build_puzzle_menu_subscriber()
    {
        List<String> subscriber_menu_items = new ArrayList<String>();
        subscriber_menu_items.add(get_string_by_name("puzzle_timed_options"));
        subscriber_menu_items.add(get_string_by_name("puzzle_timed_solveit"));
        subscriber_menu_items.add(get_string_by_name("puzzle_timed_visualize"));
        subscriber_menu_items.add(get_string_by_name("puzzle_menu_offline_solveit"));
        subscriber_menu_items.add(get_string_by_name("puzzle_menu_offline_sync"));
        subscriber_menu_items.add(get_string_by_name("puzzle_menu_history"));
        subscriber_menu_items.add(get_string_by_name("puzzle_menu_export"));

        return subscriber_menu_items.toArray(new String[subscriber_menu_items.size()]);
    }

    /**
     * Builds the sync entry label with the local rating and attempt count, for example rating 1500
     * and 12 attempts gives the "puzzle_menu_sync_with_counts" text followed by " (1500)-(12)".
     * Returns null when puzzle.db has no tables or no user row for the stored cookie, and
     * setup_list then keeps the default sync label.
     */
    private String build_offline_puzzle_sync_label()
    {
        String offline_puzzle_sync_string = null;
        // openOrCreateDatabase creates an empty file if none exists, which is why an empty table
        // list is treated as nothing synced yet.
        SQLiteDatabase db = openOrCreateDatabase("puzzle.db",MODE_PRIVATE,null);
        String[] puzzle_tables = SimpleDatabase.with(this).getTableNames(db);
        if (puzzle_tables.length == 0)
        {
            db.close();
            return offline_puzzle_sync_string;
        }

        String cookie = getSharedPreferenceString(PREFERENCE_FILE,"cookie");

        String batch_query = "select rating,attempt_count from user where cookie=?";
        Cursor cursor = db.rawQuery(batch_query,new String[]{String.valueOf(cookie)});
        int result_count = cursor.getCount();
        if (result_count == 0)
        {
            cursor.close();
            db.close();
            return offline_puzzle_sync_string;
        }
        // cookie is the user table's primary key, so at most one row matches and the loop stops
        // after the first.
        while (cursor.moveToNext())
        {

            int original_user_rating = cursor.getInt(0);
            int original_attempt_count = cursor.getInt(1);
            offline_puzzle_sync_string = get_string_by_name("puzzle_menu_sync_with_counts") + " (" + original_user_rating + ")-(" + original_attempt_count + ")";
            break;
        }
        cursor.close();
        db.close();
        return offline_puzzle_sync_string;
    }


    /**
     * Rebuilds the whole list from scratch; it runs at start, after an offline board or sync
     * result, and after a batch download, so the sync label picks up the new rating and attempt
     * count.
     */
    private void setup_list() {
        String[] free_text_array = build_puzzle_menu_free();
        String[] subscriber_text_array = build_puzzle_menu_subscriber();
        String[] heading_array = build_puzzle_menu_headings();
        // Sized for free items, one separator and subscriber items, 5 + 1 + 7 = 13 slots.
        items = new puzzle_entry[free_text_array.length + 1 + subscriber_text_array.length];
        String offline_puzzle_sync_string = null;

        if (user_is_a_subscriber == 1)
        {
            offline_puzzle_sync_string = build_offline_puzzle_sync_label();
        }
        // Entry index and id are the 1-based list position: free items 1-5, heading 6, subscriber items 7-13
        item_count = 0;
        for (int i = 0; i < free_text_array.length; ++i)
        {
            items[item_count] = new puzzle_entry(PUZZLE_TEXT_ONLY, free_text_array[i], item_count + 1, Integer.toString(item_count + 1));
            item_count++;
        }
        // The separator gets an empty id; it occupies position 6, which is why no click case uses
        // id 6.
        items[item_count] = new puzzle_entry(PUZZLE_SEPARATOR, heading_array[0], item_count + 1, "");
        item_count++;
        for (int i = 0; i < subscriber_text_array.length; ++i)
        {
            String subscriber_menu_item_label = subscriber_text_array[i];
            // With index 4 the replaced entry gets id 5 + 1 + 4 + 1 = 11, the id the click handler
            // treats as sync.
            if ((i == OFFLINE_PUZZLE_MENU_INDEX) && (offline_puzzle_sync_string != null))
            {
                subscriber_menu_item_label = offline_puzzle_sync_string;
            }
            items[item_count] = new puzzle_entry(PUZZLE_TEXT_ONLY, subscriber_menu_item_label, item_count + 1, Integer.toString(item_count + 1));
            item_count++;
        }
        // A fresh adapter is set each time, so rows show the newly built items array and
        // item_count.
        CustomAdapter customAdapter = new CustomAdapter(this,R.id.list_element_text,items);
        ListView my_list_view = findById(R.id.mate_menu_view);
        my_list_view.setAdapter(customAdapter);
    }

    private void setup_text()
    {
        // findById and findButton come from the base activity; labels are loaded by resource name
        // through get_string_by_name.
        TextView mate_title = findById(R.id.mate_title);
        mate_title.setText(get_string_by_name("server_graph_title_puzzles"));
        Button b = findButton(R.id.mate_menu_done);
        b.setText(get_string_by_name("universal_button_done"));
    }

    /**
     * Back behaves exactly like Done, so the caller always receives RESULT_OK.
     */
    @Override
    public void onBackPressed()
    {
        mate_menu_done(null);
    }

    /**
     * Only the twelve current_* settings are kept across recreation; the option arrays, original_*
     * values and the list selection are not saved and are refetched or rebuilt.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        savedInstanceState.putString("current_lichess_regular",current_lichess_regular);
        savedInstanceState.putString("current_lichess_visualize",current_lichess_visualize);
        savedInstanceState.putString("current_lichess_timed",current_lichess_timed);
        savedInstanceState.putString("current_lichess_timed_visualize",current_lichess_timed_visualize);
        savedInstanceState.putString("current_rating",current_rating);
        savedInstanceState.putString("current_rating_visualize",current_rating_visualize);
        savedInstanceState.putString("current_rating_timed",current_rating_timed);
        savedInstanceState.putString("current_rating_timed_visualize",current_rating_timed_visualize);
        savedInstanceState.putString("current_backup",current_backup);
        savedInstanceState.putString("current_backup_timed",current_backup_timed);
        savedInstanceState.putString("current_time",current_time);
        savedInstanceState.putString("current_time_visualize",current_time_visualize);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Android calls this after onCreate, so these values overwrite nothing set there; onCreate
        // does not read the current_* fields.
        super.onRestoreInstanceState(savedInstanceState);
        current_lichess_regular = savedInstanceState.getString("current_lichess_regular");
        current_lichess_visualize = savedInstanceState.getString("current_lichess_visualize");
        current_lichess_timed = savedInstanceState.getString("current_lichess_timed");
        current_lichess_timed_visualize = savedInstanceState.getString("current_lichess_timed_visualize");
        current_rating = savedInstanceState.getString("current_rating");
        current_rating_visualize = savedInstanceState.getString("current_rating_visualize");
        current_rating_timed = savedInstanceState.getString("current_rating_timed");
        current_rating_timed_visualize = savedInstanceState.getString("current_rating_timed_visualize");
        current_backup = savedInstanceState.getString("current_backup");
        current_backup_timed = savedInstanceState.getString("current_backup_timed");
        current_time = savedInstanceState.getString("current_time");
        current_time_visualize = savedInstanceState.getString("current_time_visualize");
    }

    /**
     * One list row: its display text, row type (PUZZLE_SEPARATOR or PUZZLE_TEXT_ONLY), 1-based
     * position and string id used by the click handler.
     */
    public class puzzle_entry
    {
        public puzzle_entry(int type_in,String name_in,int index_in,String id_in)
        {
            name = name_in;
            entry_type = type_in;
            index = index_in;
            id = id_in;
            selected = false;
            view_holder = null;
        }

        boolean selected;
        String id;
        /**
         * True only for the entry last tapped; getView uses it to choose the selected background.
         */
        boolean puzzle_select;
        int index;
        int entry_type;
        String name;
        /**
         * Holder the entry was last bound to; rows are recycled, so this link is refreshed on
         * every getView call.
         */
        ViewHolder view_holder;
    }

    /**
     * Per-row cache set as the root view's tag; entry is rebound on every getView so that a tap on
     * a recycled row resolves to the entry it currently shows.
     */
    public class ViewHolder
    {
        puzzle_entry entry;
        TextView text_view;

        public ViewHolder(puzzle_entry the_entry)
        {
            entry = the_entry;
        }
    }

    /**
     * Adapter with two row layouts; it reads the shared puzzle_entry array directly instead of the
     * ArrayAdapter item list.
     */
    public class CustomAdapter extends ArrayAdapter
    {
        puzzle_entry[] puzzles;

        @Override
        public int getItemViewType(int position)
        {
            // Must return 0 or 1, below getViewTypeCount; the PUZZLE_SEPARATOR and
            // PUZZLE_TEXT_ONLY constants are 0 and 1 for this reason.
            return puzzles[position].entry_type;
        }

        @Override
        public int getViewTypeCount()
        {
            return 2;
        }

        @Override
        public int getCount()
        {
            // Uses the activity's item_count, which setup_list sets to the number of filled slots,
            // 13 after a full build.
            return item_count;
        }

        public CustomAdapter(Context context, int textViewResourceID, puzzle_entry[] objects)
        {
            super(context, textViewResourceID, objects);
            puzzles = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            puzzle_entry entry = puzzles[position];
            ViewHolder holder = null;
            // A new row is inflated only when nothing can be recycled; the view type ensures a
            // recycled row already has the layout that matches this entry's type.
            if (convertView == null)
            {
                holder = new ViewHolder(entry);
                switch (entry.entry_type)
                {
                    case PUZZLE_SEPARATOR:
                        convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_element_separator_red, null);
                        break;
                    case PUZZLE_TEXT_ONLY:
                        convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_element_text_only, null);
                        break;
                }
                holder.text_view = convertView.findViewById(R.id.list_element_text);
                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }

            // The holder and text are refreshed on every call because a recycled view may have
            // shown a different entry before.
            holder.entry = entry;
            holder.text_view.setText(entry.name);

            if (entry.puzzle_select)
            {
                holder.text_view.setBackgroundResource(R.color.list_element_text_only_selected_background);
            }
            else
            {
                // Separator rows keep their layout's own background unless selected; text rows are
                // reset to the normal color so a recycled, previously highlighted row does not
                // stay highlighted.
                if (entry.entry_type != PUZZLE_SEPARATOR)
                {
                    holder.text_view.setBackgroundResource(R.color.list_element_text_only_background);
                }
            }

            entry.view_holder = holder;
            return convertView;
        }
    }

    /**
     * Row type constants, also the range of values getItemViewType can return.
     */
    public static final int PUZZLE_SEPARATOR = 0, PUZZLE_TEXT_ONLY = 1;
   @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Board and backup results need no action; offline board and sync results rebuild the list
        // so the sync label shows fresh counts.
        switch (requestCode)
        {
            case MATE_ACTIVITY_CODE:
            case MATE_KEYBOARD_ACTIVITY_CODE:
                break;
            case OFFLINE_PUZZLE_ACTIVTY_CODE:
            case OFFLINE_PUZZLE_SYNC_CODE:
                setup_list();
                break;
            // The subscriber options screen returns slots 2, 3, 4, 6, 7, 8 and 9; slots 1 and 5
            // are headings. Only the timed settings come from it, while the non-timed ones are
            // resent from the current_* fields filled by the last fetch.
            case SUBSCRIBER_OPTIONS_ACTIVITY_CODE:
                Boolean didchange_puzzle_options_s = data.getBooleanExtra("didchange",false);
                if (!didchange_puzzle_options_s)
                {
                    // No save is sent when the user changed nothing.
                    return;
                }
                String current_lichess_timed_s = data.getStringExtra("current2");
                String current_rating_timed_s = data.getStringExtra("current3");
                String current_time_s = data.getStringExtra("current4");
                String current_lichess_timed_visualize_s = data.getStringExtra("current6");
                String current_rating_timed_visualize_s = data.getStringExtra("current7");
                String current_backup_timed_s = data.getStringExtra("current8");
                String current_time_visualize_s = data.getStringExtra("current9");
                request_save_puzzle_options(current_lichess_regular,current_lichess_visualize,current_lichess_timed_s,current_lichess_timed_visualize_s,current_rating,current_rating_visualize,current_rating_timed_s,current_rating_timed_visualize_s,current_backup,current_backup_timed_s,current_time_s,current_time_visualize_s);
                break;
            // The free options screen returns slots 2, 3, 5, 6 and 7 (slots 1 and 4 are headings);
            // the timed settings are filled in from the current_* fields so the save still carries
            // all twelve values.
            case FREE_OPTIONS_ACTIVITY_CODE:
                Boolean didchange_puzzle_options = data.getBooleanExtra("didchange",false);
                if (!didchange_puzzle_options)
                {
                    return;
                }
                String current_lichess_regular_f = data.getStringExtra("current2");
                String current_rating_f = data.getStringExtra("current3");
                String current_lichess_visualize_f = data.getStringExtra("current5");
                String current_rating_visualize_f = data.getStringExtra("current6");
                String current_backup_f = data.getStringExtra("current7");
                request_save_puzzle_options(current_lichess_regular_f,current_lichess_visualize_f,current_lichess_timed,current_lichess_timed_visualize,current_rating_f,current_rating_visualize_f,current_rating_timed,current_rating_timed_visualize,current_backup_f,current_backup_timed,current_time,current_time_visualize);
                break;
        }
    }

    /**
     * Posts the stored cookie to the server's get51_puzzle_options.php with a 30 second timeout
     * and hands the JSON answer on to process_initial_puzzle_options_callback; free_options is
     * captured so that callback knows which options screen to open.
     */
    private void request_initial_puzzle_options(final boolean free_options)
    {
        String server_base = getSharedPreferenceString(PREFERENCE_FILE, "url");
        String cookie = getSharedPreferenceString(PREFERENCE_FILE,"cookie");
        int dummy_int = getSharedPreferenceInt(PREFERENCE_FILE,"dummy",0);
        String current_dummy = String.valueOf(dummy_int);
        Ion.with(this).load(server_base + "get51_puzzle_options.php").setHeader("Connection","close").setTimeout(30000).setBodyParameter("cook", "3").setBodyParameter("cookie", cookie).setBodyParameter("dummy",current_dummy).asJsonObject().setCallback(new FutureCallback<JsonObject>()
        {
            @Override
            public void onCompleted(Exception e, JsonObject result)
            {
                process_initial_puzzle_options_callback(e, result, free_options);
            }
        });
    }

    /**
     * Opens GenericOptionsActivity with 7 slots over 12 lines. Slots 1 and 4 carry null arrays and
     * only a heading, and slots 2-3 and 5-7 carry the non-timed category, rating and backup
     * choices starting at the original_* values; the slot numbers must match the currentN keys
     * read under FREE_OPTIONS_ACTIVITY_CODE.
     */
    private void setup_call_to_generic_options_free()
    {
        Intent myIntent = new Intent(this, GenericOptionsActivity.class);
        myIntent.putExtra("count", 7);
        myIntent.putExtra("lines", 12);
        myIntent.putExtra("title", get_string_by_name("universal_puzzle_options"));

        myIntent.putExtra("heading1", "**** " + get_string_by_name("puzzle_menu_solveit") + " ****");
        myIntent.putExtra("heading2", get_string_by_name("universal_category_string"));
        myIntent.putExtra("heading3", get_string_by_name("server_rating"));

        myIntent.putExtra("heading4", "**** " + get_string_by_name("universal_visualize") + " ****");
        myIntent.putExtra("heading5", get_string_by_name("universal_category_string"));
        myIntent.putExtra("heading6", get_string_by_name("server_rating"));
        myIntent.putExtra("heading7", get_string_by_name("puzzle_options_visualize"));

        // Null arrays with a heading mark this slot as a section title rather than a choice.
        myIntent.putExtra("display1", (String[]) null);
        myIntent.putExtra("value1", (String[]) null);
        myIntent.putExtra("current1", (String) null);

        myIntent.putExtra("display2", lichess_text_array);
        myIntent.putExtra("value2", lichess_value_array);
        myIntent.putExtra("current2", original_lichess_regular);

        myIntent.putExtra("display3", rating_text_array);
        myIntent.putExtra("count3", rating_text_count_array);
        myIntent.putExtra("value3", rating_value_array);
        myIntent.putExtra("current3", original_rating);

        myIntent.putExtra("display4", (String[]) null);
        myIntent.putExtra("value4", (String[]) null);
        myIntent.putExtra("current4", (String) null);

        myIntent.putExtra("display5", lichess_text_array);
        myIntent.putExtra("value5", lichess_value_array);
        myIntent.putExtra("current5", original_lichess_visualize);

        myIntent.putExtra("display6", rating_visualize_text_array);
        myIntent.putExtra("count6", rating_visualize_text_count_array);
        myIntent.putExtra("value6", rating_visualize_value_array);
        myIntent.putExtra("current6", original_rating_visualize);

        myIntent.putExtra("display7", backup_text_array);
        myIntent.putExtra("value7", backup_value_array);
        myIntent.putExtra("current7", original_backup);
        startActivityForResult(myIntent,FREE_OPTIONS_ACTIVITY_CODE);
    }

    /**
     * Same pattern with 9 slots over 16 lines for timed solving and timed visualizing, adding
     * speed choices in slots 4 and 9; slots 1 and 5 are titles, and the numbering must match the
     * keys read under SUBSCRIBER_OPTIONS_ACTIVITY_CODE.
     */
    private void setup_call_to_generic_options_subscriber()
    {
        Intent myIntent = new Intent(this, GenericOptionsActivity.class);
        myIntent.putExtra("count", 9);
        myIntent.putExtra("lines", 16);
        myIntent.putExtra("title", get_string_by_name("universal_puzzle_options"));

        myIntent.putExtra("heading1", "**** " + get_string_by_name("puzzle_timed_solveit") + " ****");
        myIntent.putExtra("heading2", get_string_by_name("universal_category_string"));
        myIntent.putExtra("heading3", get_string_by_name("server_rating"));
        myIntent.putExtra("heading4", get_string_by_name("universal_button_speed"));

        myIntent.putExtra("heading5", "**** " + get_string_by_name("puzzle_timed_visualize") + " ****");
        myIntent.putExtra("heading6", get_string_by_name("universal_category_string"));
        myIntent.putExtra("heading7", get_string_by_name("server_rating"));
        myIntent.putExtra("heading8", get_string_by_name("puzzle_options_visualize"));
        myIntent.putExtra("heading9", get_string_by_name("universal_button_speed"));


        myIntent.putExtra("display1", (String[]) null);
        myIntent.putExtra("value1", (String[]) null);
        myIntent.putExtra("current1", (String) null);

        myIntent.putExtra("display2", lichess_text_array);
        myIntent.putExtra("value2", lichess_value_array);
        myIntent.putExtra("current2", original_lichess_timed);

        myIntent.putExtra("display3", rating_timed_text_array);
        myIntent.putExtra("count3", rating_timed_text_count_array);
        myIntent.putExtra("value3", rating_timed_value_array);
        myIntent.putExtra("current3", original_rating_timed);

        myIntent.putExtra("display4", time_text_array);
        myIntent.putExtra("value4", time_value_array);
        myIntent.putExtra("current4", original_time);

        myIntent.putExtra("display5", (String[]) null);
        myIntent.putExtra("value5", (String[]) null);
        myIntent.putExtra("current5", (String) null);

        myIntent.putExtra("display6", lichess_text_array);
        myIntent.putExtra("value6", lichess_value_array);
        myIntent.putExtra("current6", original_lichess_timed_visualize);

        myIntent.putExtra("display7", rating_timed_visualize_text_array);
        myIntent.putExtra("count7", rating_timed_visualize_text_count_array);
        myIntent.putExtra("value7", rating_timed_visualize_value_array);
        myIntent.putExtra("current7", original_rating_timed_visualize);

        myIntent.putExtra("display8", backup_text_array);
        myIntent.putExtra("value8", backup_value_array);
        myIntent.putExtra("current8", original_backup_timed);

        myIntent.putExtra("display9", time_text_array);
        myIntent.putExtra("value9", time_value_array);
        myIntent.putExtra("current9", original_time_visualize);
        startActivityForResult(myIntent,SUBSCRIBER_OPTIONS_ACTIVITY_CODE);
    }

    /**
     * On a transport exception or an "error" key it reports the problem and stops, leaving the
     * options screen unopened. Otherwise it splits each tab-separated list, so "a\tb\tc" becomes
     * three entries, and sets every current_* and original_* pair to the same starting value. All
     * fields must be filled before the chosen options screen is started, since both screens and a
     * later save read them.
     */
    private void process_initial_puzzle_options_callback(Exception e, JsonObject result, final boolean free_options)
    {
        if (e != null)
        {
            show_io_error(e,null,"initial puzzle options");
            return;
        }
        if (result.has("error"))
        {
            show_io_error(null,result,"initial puzzle options");
            return;
        }
        // update_cookie runs before any field is read, on every successful response.
        update_cookie(result);
        // Both options screens share the lichess text and value arrays for every category slot.
        lichess_text_array = result.get("lichess_text").getAsString().split("\t");
        lichess_value_array = result.get("lichess_value").getAsString().split("\t");
        current_lichess_regular = result.get("lichess_regular_initial").getAsString();
        original_lichess_regular = current_lichess_regular;
        current_lichess_visualize = result.get("lichess_visualize_initial").getAsString();
        original_lichess_visualize = current_lichess_visualize;
        current_lichess_timed = result.get("lichess_timed_initial").getAsString();
        original_lichess_timed = current_lichess_timed;
        current_lichess_timed_visualize = result.get("lichess_timed_visualize_initial").getAsString();
        original_lichess_timed_visualize = current_lichess_timed_visualize;


        rating_text_array = result.get("rating_text").getAsString().split("\t");
        rating_text_count_array = result.get("rating_text_count").getAsString().split("\t");
        rating_value_array = result.get("rating_value").getAsString().split("\t");
        current_rating = result.get("rating_initial").getAsString();
        original_rating = current_rating;
        rating_visualize_text_array = result.get("visualized_rating_text").getAsString().split("\t");
        rating_visualize_text_count_array = result.get("visualized_rating_text_count").getAsString().split("\t");
        rating_visualize_value_array = result.get("visualized_rating_value").getAsString().split("\t");
        current_rating_visualize = result.get("visualized_rating_initial").getAsString();
        original_rating_visualize = current_rating_visualize;

        rating_timed_text_array = result.get("timed_rating_text").getAsString().split("\t");
        rating_timed_text_count_array = result.get("timed_rating_text_count").getAsString().split("\t");
        rating_timed_value_array = result.get("timed_rating_value").getAsString().split("\t");
        current_rating_timed = result.get("timed_rating_initial").getAsString();
        original_rating_timed = current_rating_timed;
        rating_timed_visualize_text_array = result.get("timed_visualize_rating_text").getAsString().split("\t");
        rating_timed_visualize_text_count_array = result.get("timed_visualize_rating_text_count").getAsString().split("\t");
        rating_timed_visualize_value_array = result.get("timed_visualize_rating_value").getAsString().split("\t");
        current_rating_timed_visualize = result.get("timed_visualize_rating_initial").getAsString();
        original_rating_timed_visualize = current_rating_timed_visualize;

        time_text_array = result.get("time_text").getAsString().split("\t");
        time_value_array = result.get("time_value").getAsString().split("\t");
        current_time = result.get("time_initial").getAsString();
        original_time = current_time;

        backup_text_array = result.get("backup_text").getAsString().split("\t");
        backup_value_array = result.get("backup_value").getAsString().split("\t");
        current_backup = result.get("backup_initial").getAsString();
        original_backup = current_backup;

        current_time_visualize = result.get("visualize_seconds_initial").getAsString();
        original_time_visualize = current_time_visualize;

        current_backup_timed = result.get("backup_timed_initial").getAsString();
        original_backup_timed = current_backup_timed;
        if (free_options)
        {
            setup_call_to_generic_options_free();
        }
        else
        {
            setup_call_to_generic_options_subscriber();
        }
    }

    /**
     * A successful save needs no local change; only failures are reported.
     */
    private void process_save_puzzle_options_callback(Exception e, JsonObject result)
    {
        if (e != null)
        {
            show_io_error(e,null,"save puzzle options");
            return;
        }
        if (result.has("error"))
        {
            show_io_error(null,result,"save puzzle options");
            return;
        }
    }

    /**
     * Closing the subscriber or sync-first dialog only clears the flag; any other alert dialog
     * closing ends the activity with RESULT_OK.
     */
    @Override
    public void onAlertDialogClose(AlertDialog dialog)
    {
        if (showing_subscriber_dialog)
        {
            showing_subscriber_dialog = false;
            return;
        }
        setResult(RESULT_OK,new Intent());
        finish();
    }
    /**
     * Parameters shadow the fields of the same names, so the request body always uses the argument
     * values passed by onActivityResult; the answer goes to process_save_puzzle_options_callback.
     */
    private void request_save_puzzle_options(String current_lichess_regular, String current_lichess_visualize, String current_lichess_timed, String current_lichess_timed_visualize, String current_rating, String current_rating_visualize, String current_rating_timed, String current_rating_timed_visualize,String current_backup, String current_backup_timed, String current_time, String current_time_visualize)
    {
        String server_base = getSharedPreferenceString(PREFERENCE_FILE, "url");
        String cookie = getSharedPreferenceString(PREFERENCE_FILE,"cookie");
        int dummy_int = getSharedPreferenceInt(PREFERENCE_FILE,"dummy",0);
        String current_dummy = String.valueOf(dummy_int);
        Ion.with(this).load(server_base + "set51_puzzle_options.php").setHeader("Connection","close").setTimeout(30000).setBodyParameter("lichess_regular",current_lichess_regular).setBodyParameter("lichess_visualize", current_lichess_visualize).setBodyParameter("lichess_timed", current_lichess_timed).setBodyParameter("lichess_timed_visualize", current_lichess_timed_visualize).setBodyParameter("rating_regular", current_rating).setBodyParameter("rating_visualize", current_rating_visualize).setBodyParameter("rating_timed", current_rating_timed).setBodyParameter("rating_timed_visualize",current_rating_timed_visualize).setBodyParameter("time", current_time).setBodyParameter("visualize_seconds",current_time_visualize).setBodyParameter("backup", current_backup).setBodyParameter("backup_timed", current_backup_timed).setBodyParameter("cook", "3").setBodyParameter("cookie", cookie).setBodyParameter("dummy",current_dummy).asJsonObject().setCallback(new FutureCallback<JsonObject>()
        {
            @Override
            public void onCompleted(Exception e, JsonObject result)
            {
                process_save_puzzle_options_callback(e, result);
            }
        });
    }

    /**
     * Applies a downloaded puzzle batch to puzzle.db after errors have been ruled out, creating
     * the tables first on an empty file. The progress bar goes to 5 of 10 once the answer arrives
     * and to 10 after the write.
     */
    private void process_batch_callback(Exception e, JsonObject result)
    {
        if (e != null)
        {
            show_io_error(e,null,"get batch of puzzles");
            return;
        }
        if (result.has("error"))
        {
            show_io_error(null, result, "get batch of puzzles");
            return;
        }
        progress_dialog.setProgress(5);
        update_cookie(result);
        SQLiteDatabase db = openOrCreateDatabase("puzzle.db",MODE_PRIVATE,null);
        String[] puzzle_tables = SimpleDatabase.with(this).getTableNames(db);
        if (puzzle_tables.length == 0)
        {
            create_puzzle_tables(db);
        }
        int user_rating = result.get("rating").getAsInt();
        int inventory_count = result.get("count").getAsInt();
        String delete_attempt_string = result.get("delete_attempt").getAsString();
        String insert_string = result.get("insert").getAsString();
        String cookie = getSharedPreferenceString(PREFERENCE_FILE,"cookie");
        // The rating and count come from the JSON as ints and are concatenated into the SQL, while
        // the cookie is bound as a parameter; attempt_count and next_seqnum restart at 0 for the
        // new batch.
        String insert_query = "insert or replace into user(cookie,rating,attempt_count,next_seqnum,inventory_count) values(?," + user_rating + ",0,0," + inventory_count + ")";
        // The user row, the attempt deletion and the puzzle replacement all commit together at
        // endTransaction because setTransactionSuccessful is reached only after every statement
        // has run.
        db.beginTransaction();
        db.execSQL(insert_query, new Object[]{String.valueOf(cookie)});
        // The server may send an empty delete statement; executing an empty string is skipped.
        if (!delete_attempt_string.isEmpty())
        {
            db.execSQL(delete_attempt_string);
        }
        db.execSQL("delete from puzzle");
        db.execSQL(insert_string);
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
        progress_dialog.setProgress(10,true);
        // Rebuilding the list refreshes the sync label from the user row just written.
        setup_list();
    }

    /**
     * Each of these helpers sets showing_subscriber_dialog before showing the alert so that
     * closing it does not finish the activity.
     */
    private void show_non_subscriber_puzzle_history()
    {
        showing_subscriber_dialog = true;
        String dialog_message = get_string_by_name("puzzle_subscriber_history_dialog") + "\n\n" + get_string_by_name("suggest_subscribe_for_month");
        SimpleDialog.with(MateMenuActivity.this).showAlertDialog(dialog_message);
    }

    private void show_non_subscriber_lichess_time()
    {
        showing_subscriber_dialog = true;
        String dialog_message = get_string_by_name("puzzle_subscriber_timed_dialog") + "\n\n" + get_string_by_name("suggest_subscribe_for_month");
        SimpleDialog.with(MateMenuActivity.this).showAlertDialog(dialog_message);
    }

    private void show_non_subscriber_offline()
    {
        showing_subscriber_dialog = true;
        String dialog_message = get_string_by_name("puzzle_subscriber_offline_dialog") + "\n\n" + get_string_by_name("suggest_subscribe_for_month");
        SimpleDialog.with(MateMenuActivity.this).showAlertDialog(dialog_message);
    }

    /**
     * Counts any table as proof of offline data; it does not check whether the puzzle table has
     * rows.
     */
    private boolean offline_puzzles_exist()
    {
         SQLiteDatabase db = openOrCreateDatabase("puzzle.db",MODE_PRIVATE,null);
        String[] puzzle_tables = SimpleDatabase.with(this).getTableNames(db);
        db.close();
        if (puzzle_tables.length == 0)
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    private void show_subscriber_sync_first()
    {
        showing_subscriber_dialog = true;
        String dialog_message = get_string_by_name("puzzle_offline_sync_dialog");
        SimpleDialog.with(MateMenuActivity.this).showAlertDialog(dialog_message);
    }

    private void show_offline_sync_progress_dialog()
    {
        String dialog_message = get_string_by_name("puzzle_offline_sync_progress_dialog");
        progress_dialog = SimpleDialog.with(MateMenuActivity.this).showProgressDialog(dialog_message,10);
    }

    /**
     * Drops and recreates the puzzle, attempt and user tables; attempt is keyed by when_done, and
     * user is keyed by cookie, which is what makes the insert-or-replace in process_batch_callback
     * replace the existing row.
     */
    private void create_puzzle_tables(SQLiteDatabase db)
    {
        db.execSQL("drop table if exists puzzle");
        db.execSQL("create table puzzle(seqnum smallint PRIMARY key,puzzleid int, catid tinyint,rating smallint, trees text,user_moves text, opponent_moves text, dones text,moves_to_solve tinyint, do_as_black tinyint, fen text,is_mate tinyint)");
        db.execSQL("drop table if exists attempt");
        db.execSQL("create table attempt(when_done bigint PRIMARY KEY,cookie text,puzzleid int,puzzle_rating smallint, catid tinyint,outcome tinyint)");
        db.execSQL("drop table if exists user");
        db.execSQL("create table user(cookie text PRIMARY KEY,rating smallint,attempt_count int,next_seqnum smallint,inventory_count smallint)");
    }

    /**
     * Reads every stored attempt, ordered by cookie and then time, into six parallel arrays, and
     * joins them into the *_string fields. Cookies are joined with tabs and the other columns with
     * commas, and the same count i is passed for every column, so entries at one position in each
     * string describe one attempt.
     */
    private void build_offline_server_strings()
    {
         SQLiteDatabase db = openOrCreateDatabase("puzzle.db",MODE_PRIVATE,null);
        String[] puzzle_tables = SimpleDatabase.with(this).getTableNames(db);
        // Creating the tables on an empty file lets the attempt query run and return zero rows
        // instead of failing.
        if (puzzle_tables.length == 0)
        {
            create_puzzle_tables(db);
        }
        String batch_query = "select when_done,cookie,puzzleid,puzzle_rating,outcome,catid from attempt order by cookie,when_done";
        Cursor cursor = db.rawQuery(batch_query,null);
        int result_count = cursor.getCount();
        String[] when_dones_array = new String[result_count];
        String[] cookies_array = new String[result_count];
        String[] puzzleids_array = new String[result_count];
        String[] puzzle_ratings_array = new String[result_count];
        String[] outcomes_array = new String[result_count];
        String[] catids_array = new String[result_count];
        int i = 0;
        while (cursor.moveToNext())
        {
            long when_done = cursor.getLong(0);
            String cookie = cursor.getString(1);
            int puzzleid = cursor.getInt(2);
            int puzzle_rating = cursor.getInt(3);
            int outcome = cursor.getInt(4);
            int catid = cursor.getInt(5);
            when_dones_array[i] = Long.toString(when_done);
            cookies_array[i] = cookie;
            puzzleids_array[i] = Integer.toString(puzzleid);
            puzzle_ratings_array[i] = Integer.toString(puzzle_rating);
            outcomes_array[i] = Integer.toString(outcome);
            catids_array[i] = Integer.toString(catid);
            ++i;
        }
        cursor.close();
        db.close();
        when_dones_string = mylib.implode_string_array_with_count(",",i,when_dones_array);
        attempt_cookies_string = mylib.implode_string_array_with_count("\t",i,cookies_array);
        puzzleids_string = mylib.implode_string_array_with_count(",",i,puzzleids_array);
        puzzle_ratings_string = mylib.implode_string_array_with_count(",",i,puzzle_ratings_array);
        outcomes_string = mylib.implode_string_array_with_count(",",i,outcomes_array);
        catids_string = mylib.implode_string_array_with_count(",",i,catids_array);
    }

    /**
     * The attempt strings are built before the request so the upload carries all local attempts;
     * the local wall-clock time in milliseconds is sent as timenow, and the answer is handled by
     * process_batch_callback.
     */
    private void request_puzzle_inventory()
    {
        String server_base = getSharedPreferenceString(PREFERENCE_FILE, "url");
        String cookie = getSharedPreferenceString(PREFERENCE_FILE,"cookie");
        int dummy_int = getSharedPreferenceInt(PREFERENCE_FILE,"dummy",0);
        String current_dummy = String.valueOf(dummy_int);
        String timenow = Long.toString(System.currentTimeMillis());
        build_offline_server_strings();
        Ion.with(this).load(server_base + "get_batch_of_puzzles.php").setHeader("Connection","close").setTimeout(30000).setBodyParameter("dones", when_dones_string).setBodyParameter("cookies", attempt_cookies_string).setBodyParameter("puzzleids", puzzleids_string).setBodyParameter("ratings", puzzle_ratings_string).setBodyParameter("outcomes", outcomes_string).setBodyParameter("catids", catids_string).setBodyParameter("timenow", timenow).setBodyParameter("cook", "3").setBodyParameter("cookie", cookie).setBodyParameter("dummy",current_dummy).asJsonObject().setCallback(new FutureCallback<JsonObject>()
        {
            @Override
            public void onCompleted(Exception e, JsonObject result)
            {
                process_batch_callback(e, result);
            }
        });
    }
}
