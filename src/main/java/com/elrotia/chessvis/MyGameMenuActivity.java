/*
 * Shows a menu list with two free entries, a red separator heading and two subscriber entries. A
 * mygame_entry array drives CustomAdapter, which inflates one of two row layouts per entry type.
 * The adapter attaches a ViewHolder tag to each row. A tap reaches list_element_text_click, which
 * reads that tag, moves the highlight from the old selection and parses the entry's id. Ids 4 and
 * above show a subscribe dialog for non-subscribers; other ids start their activity.
 * showing_subscriber_dialog lets onAlertDialogClose tell that dialog's close from one that should
 * leave the menu.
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

import java.util.ArrayList;
import java.util.List;

import stanford.androidlib.SimpleDialog;

public class MyGameMenuActivity extends HenryActivity {

    /**
     * View-type codes returned by getItemViewType; they must stay within 0..getViewTypeCount()-1,
     * that is 0 and 1.
     */
    public static final int MYGAME_SEPARATOR = 0;
    public static final int MYGAME_TEXT_ONLY = 1;

    private final String PREFERENCE_FILE = "chessvispref";
    private final int DOWNLOAD_GAMES_ACTIVITY_CODE = 110;
    private final int EXPLORE_GAMES_ACTIVITY_CODE = 111;
    private final int TOP_PLAYER_ACTIVITY_CODE = 112;
    private final int MYGAME_HELP_ACTIVITY_CODE = 120;

    /**
     * Read from the "is_subscriber" extra, default 0; only 0 blocks the subscriber entries.
     */
    int user_is_a_subscriber = 0;
    /**
     * Number of filled slots in items; getCount returns this, not the array length.
     */
    int item_count = 0;

    boolean showing_subscriber_dialog = false;

    /**
     * One menu row. index and id both hold the 1-based position, with id as text; the separator
     * gets an empty id. mygame_select drives highlighting, and view_holder is the holder that last
     * displayed the row.
     */
    public class mygame_entry {
        int index;
        String name;
        String id;
        int entry_type;
        boolean selected;
        ViewHolder view_holder;
        boolean mygame_select;

        public mygame_entry(int entry_type, String name, int index, String id)
        {
            this.name = name;
            this.entry_type = entry_type;
            this.index = index;
            this.id = id;   //id is an indexing, layer on top of index
            selected = false;
            view_holder = null;
        }
    }


    /**
     * Stored as the row view's tag; entry is reassigned whenever a recycled view shows a different
     * row.
     */
    public class ViewHolder {
        TextView text_view;
        mygame_entry entry;

        public ViewHolder(mygame_entry entry)
        {
            this.entry = entry;
        }
    }


    //How the list works, the mygame_entry array items is used to initialize the display
    public class CustomAdapter extends ArrayAdapter {

        mygame_entry[] mygames;

        @Override
        public int getCount() {
            return item_count;
        }

        @Override
        public int getItemViewType(int position) {
            return mygames[position].entry_type;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        public CustomAdapter(Context context, int textViewResourceId, mygame_entry[] objects)
        {
            super(context, textViewResourceId, objects);
            this.mygames = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            mygame_entry my_entry = mygames[position];
            View v = convertView;
            ViewHolder holder;
            int entry_type;

            if (v == null) {
                holder = new ViewHolder(my_entry);
                entry_type = my_entry.entry_type;
                switch (entry_type) {
                    case MYGAME_SEPARATOR:
                        v = LayoutInflater.from(getContext()).inflate(R.layout.list_element_separator_red, null);
                        break;
                    case MYGAME_TEXT_ONLY:
                        v = LayoutInflater.from(getContext()).inflate(R.layout.list_element_text_only, null);
                        break;
                }
                holder.text_view = v.findViewById(R.id.list_element_text);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            // Reassigned because a recycled view may have shown another row before.
            holder.entry = my_entry;
            holder.text_view.setText(my_entry .name);

            //now set background as per the select status
            if (my_entry.mygame_select == true) {
                holder.text_view.setBackgroundResource(R.color.list_element_text_only_selected_background);
            } else {
                if (my_entry.entry_type != MYGAME_SEPARATOR)
                    holder.text_view.setBackgroundResource(R.color.list_element_text_only_background);
            }

            // Lets the click handler clear this row's highlight later when another row is chosen.
            my_entry.view_holder = holder;
            return v;
        }
    }


    mygame_entry[] items;
    mygame_entry selected_for_mygame;
    String selected_for_mygame_id;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Intent intent;

        super.onCreate(savedInstanceState);
        intent = getIntent();
        user_is_a_subscriber = intent.getIntExtra("is_subscriber", 0);
        set_layout_direction();
        setContentView(R.layout.activity_my_game_menu);
        setup_strings();
        setup_list();
    }

    public String[] build_mygame_menu_headings()
    {
        List<String> contents = new ArrayList<String>();

        contents.add("*** " + get_string_by_name("puzzle_menu_subscriber_heading"));
        return contents.toArray(new String[contents.size()]);
    }

    public String[] build_mygame_menu_free()
    {
        List<String> contents = new ArrayList<String>();

        contents.add(get_string_by_name("explore_top_games"));
        contents.add(get_string_by_name("universal_help"));
        return contents.toArray(new String[contents.size()]);
    }

    public String[] build_mygame_menu_subscriber()
    {
        List<String> contents = new ArrayList<String>();

        contents.add(get_string_by_name("download_my_games"));
        contents.add(get_string_by_name("explore_my_games"));
        return contents.toArray(new String[contents.size()]);
    }

    private void setup_list()
    {
        mygame_entry entry;
        String[] free_items;
        String[] subscriber_items;
        String[] headings;

        headings = build_mygame_menu_headings();
        free_items = build_mygame_menu_free();
        subscriber_items = build_mygame_menu_subscriber();

        // 2 free + 1 separator + 2 subscriber = 5 slots, filled in that order.
        items = new mygame_entry[free_items.length + 1 + subscriber_items.length];

        item_count = 0;
        for (int i = 0; i < free_items.length; i++) {
            // Free entries get ids 1 and 2, the separator gets position 3 with an empty id, and
            // subscriber entries get ids 4 and 5.
            entry = new mygame_entry(MYGAME_TEXT_ONLY, free_items[i], item_count+1, Integer.toString(item_count+1));
            items[item_count] = entry;
            item_count++;
        }


        //now do the option tag line
        entry = new mygame_entry(MYGAME_SEPARATOR, headings[0], item_count+1, "");
        items[item_count] = entry;
        item_count++;

        for (int i = 0; i < subscriber_items.length; i++) {
            entry = new mygame_entry(MYGAME_TEXT_ONLY, subscriber_items[i], item_count+1, Integer.toString(item_count+1));
            items[item_count] = entry;
            item_count++;
        }

        CustomAdapter adapter = new CustomAdapter(this, R.id.list_element_text, items);
        ListView listView = findById(R.id.mygame_list_view);
        listView.setAdapter(adapter);
    }

    public void list_element_text_click(View view)
    {
        Intent intent;

        // Expects the tapped text view's parent to be the LinearLayout that getView tagged with
        // the ViewHolder.
        ViewHolder holder = (ViewHolder) ((LinearLayout) view.getParent()).getTag();

        //unselect the old one if there is one
        if (selected_for_mygame != null) {
            if (selected_for_mygame.view_holder != null) {
                selected_for_mygame.view_holder.text_view.setBackgroundResource(R.color.list_element_text_only_background);
                selected_for_mygame.mygame_select = false;
            }
        }

        //now change the new selection
        selected_for_mygame = holder.entry;
        selected_for_mygame_id = holder.entry.id;
        holder.entry.mygame_select = true;

        // Turns the id text back into the 1-based position used by the gate and switch below.
        int what = Integer.parseInt(selected_for_mygame_id);

        // For example, id 5 with is_subscriber 0 keeps the highlight and shows the dialog instead
        // of opening the explorer; ids 1 and 2 are never gated.
        if (what >= 4 && user_is_a_subscriber == 0) { //ids 4 and above are for subscribers
            view.setBackgroundResource(R.color.list_element_text_only_selected_background);
            show_non_subscriber();
            return;
        }

        // Ids without a case here do nothing beyond the selection change.
        switch (what) {
            case 1:
                intent = new Intent(this, MyGamesTopPlayerActivity.class);
                startActivityForResult(intent, TOP_PLAYER_ACTIVITY_CODE);
                break;
            case 2:
                intent = new Intent(this, HelpActivity.class);
                intent.putExtra("page", "mygame");
                startActivity(intent);
                break;
            case 4:
                intent = new Intent(this, MyGamesDownloadActivity.class);
                startActivityForResult(intent, DOWNLOAD_GAMES_ACTIVITY_CODE);
                break;
            case 5:
                intent = new Intent(this, OpeningBoardActivity.class);
                intent.putExtra("from", "menu");
                intent.putExtra("do_rep", false);
                intent.putExtra("user_games", true);
                intent.putExtra("top_id", "0");
                intent.putExtra("top_name", "");
                startActivityForResult(intent, EXPLORE_GAMES_ACTIVITY_CODE);
                break;
        }
    }

    private void setup_strings()
    {
        TextView textview;
        Button button;

        textview = findById(R.id.mygame_menu_title);
        textview.setText(get_string_by_name("mygame_menu_title"));
        button = findButton(R.id.mygame_menu_done);
        button.setText(get_string_by_name("universal_button_done"));
    }

    @Override
    public void onAlertDialogClose(AlertDialog dialog)
    {
        // A subscribe dialog only clears the flag and keeps the menu open; any other alert returns
        // RESULT_OK and finishes.
        if (showing_subscriber_dialog == true) {
            showing_subscriber_dialog = false;
        } else {
            Intent data = new Intent();
            setResult(RESULT_OK, data);
            finish();
        }
    }

    private void show_non_subscriber()
    {
        // Set before showing the dialog so onAlertDialogClose can tell which alert closed.
        showing_subscriber_dialog = true;
        String message = get_string_by_name("mygame_not_subscriber_message") + "\n"
                + "\n"
                + get_string_by_name("suggest_subscribe_for_month");
        SimpleDialog.with(this).showAlertDialog(message);
    }

    public void mygame_menu_done(View view)
    {
        Intent data = new Intent();
        setResult(RESULT_OK,data);
        finish();
    }

    @Override
    public void onBackPressed()
    {
        mygame_menu_done(null);  //go back to main menu
    }

    /**
     * Results from the started screens are passed to super only; no request code is acted on here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
