/*
 * Shows the opening menu as a list of free entries, a separator heading and subscriber entries,
 * and starts the matching activity when an entry is tapped. setup_list builds an array of
 * opening_entry records from three localized string lists and hands it to CustomAdapter. The
 * adapter records each entry's current ViewHolder, so a tap can reset the previous selection's
 * background. list_element_text_click maps the entry id to an activity: ids below 5 work for
 * everyone, and the rest only when the launching intent marked the user a subscriber; other users
 * see a dialog. The done button, the back key and the closing of any other dialog all finish with
 * RESULT_OK.
 */
package com.elrotia.chessvis;

import android.app.Activity;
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

public class OpeningMenuActivity extends HenryActivity {

    final private String PREFERENCE_FILE = "chessvispref";

    /**
     * Request codes passed to startActivityForResult; onActivityResult only forwards to super, so
     * the codes are not told apart on return.
     */
    final private int OPENING_ENGINE_ACTIVITY_CODE = 103;
    final private int REPERTOIRE_MENU_ACTIVITY_CODE = 104;
    final private int OPENING_JUST_PLAY_ACTIVITY_CODE = 109;
    final private int DOWNLOAD_GAMES_ACTIVITY_CODE = 110;
    final private int EXPLORE_GAMES_ACTIVITY_CODE = 111;
    final private int TOP_PLAYER_ACTIVITY_CODE = 112;
    final private int REPERTOIRE_ENGINE_REP_BUILDER_ACTIVITY_CODE = 204;
    final private int REPERTOIRE_PRACTICE_ACTIVITY_CODE = 205;
    final private int REPERTOIRE_REP_TREE_ACTIVITY_CODE = 206;
    final private int REPERTOIRE_REP_IMPORT_ACTIVITY_CODE = 207;


    final private int REPERTOIRE_REP_MANAGER_ACTIVITY_CODE = 208;
    /**
     * Entry types double as CustomAdapter view types, so they must stay 0 and 1 to fit within
     * getViewTypeCount's 2.
     */
    public static final int OPENING_SEPARATOR = 0;
    public static final int OPENING_TEXT_ONLY = 1;

    private final int REPERTOIRE_REP_LIBRARY_ACTIVITY_CODE = 209;
    private final int OPENING_HELP_ACTIVITY_CODE = 120;

    /**
     * Non-zero means subscriber entries may be opened; it is read once from the launching intent.
     */
    int user_is_a_subscriber = 0;

    /**
     * Number of filled slots in items, which is also the adapter's row count.
     */
    int item_count = 0;
    /**
     * Set while the non-subscriber dialog is open, so onAlertDialogClose does not finish the
     * activity when that dialog closes.
     */
    boolean showing_subscriber_dialog = false;

    /**
     * One menu row: its label, its type, its 1-based position, the id the click handler parses,
     * and the holder currently showing it.
     */
    public class opening_entry {
        public opening_entry(int entry_type, String name, int index, String id) {
            this.name = name;
            this.entry_type = entry_type;
            this.index = index;
            this.id = id;
            selected = false;
            view_holder = null;
        }
        String name;
        int entry_type;
        int index;
        String id;
        boolean selected;
        /**
         * Marks the tapped entry so getView paints it highlighted even after the row is recycled.
         */
        boolean opening_select;
        ViewHolder view_holder;
    }

    opening_entry []items;
    opening_entry selected_for_opening;
    String selected_for_opening_id;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        user_is_a_subscriber = intent.getIntExtra("is_subscriber",0);

        set_layout_direction();
        setContentView(R.layout.activity_opening_menu);

        setup_strings();

        setup_list();
    }



    /**
     * setup_list uses only the first heading.
     */
    public String[] build_opening_menu_headings() {
        List<String> list = new ArrayList<String>();
        list.add( "*** " + get_string_by_name("puzzle_menu_subscriber_heading") );
        return list.toArray(new String[list.size()]);
    }

    public String[] build_opening_menu_free() {
        List<String> list = new ArrayList<String>();
        list.add(get_string_by_name("universal_opening_explorer"));
        list.add(get_string_by_name("opening_menu_play"));
        list.add(get_string_by_name("universal_help"));
        return list.toArray(new String[list.size()]);
    }

    public String[] build_opening_menu_subscriber() {
        List<String> list = new ArrayList<String>();
        list.add(get_string_by_name("opening_menu_builder"));
        list.add(get_string_by_name("opening_menu_viewer"));
        list.add(get_string_by_name("opening_menu_practice"));
        list.add(get_string_by_name("repertoire_manager_title"));
        list.add(get_string_by_name("opening_menu_import"));
        list.add(get_string_by_name("repertoire_library_title"));
        return list.toArray(new String[list.size()]);
    }

    private void setup_list() {

        String []heading_items = build_opening_menu_headings();
        String []free_items = build_opening_menu_free();
        String []subscriber_items = build_opening_menu_subscriber();

        // The array holds all three lists exactly: 1 + 3 + 6 = 10 entries.
        items = new opening_entry[heading_items.length + free_items.length + subscriber_items.length];
        item_count = 0;
        for (int i=0; i<free_items.length; i++) {
            // The index expression is evaluated before ++item_count and the id after it, so the
            // first free entry lands in slot 0 with index 1 and id "1". The free entries get ids
            // "1" to "3".
            items[item_count] = new opening_entry(OPENING_TEXT_ONLY, free_items[i], ++item_count, String.valueOf(item_count));
        }
        // The heading takes slot 3 with index 4 and an empty id, so subscriber entries get ids "5"
        // to "10" and item_count ends at 10.
        items[item_count] = new opening_entry(OPENING_SEPARATOR, heading_items[0], ++item_count, "");
        for (int i=0; i<subscriber_items.length; i++) {
            items[item_count] = new opening_entry(OPENING_TEXT_ONLY, subscriber_items[i], ++item_count, String.valueOf(item_count));
        }

        ListView list_view = findById(R.id.opening_list_view);
        CustomAdapter custom_adapter = new CustomAdapter(this, R.id.list_element_text, items);
        list_view.setAdapter(custom_adapter);
    }

    public void list_element_text_click(View view) {
        // The tapped text view's parent layout carries the holder in its tag, which gives the
        // entry behind the row.
        LinearLayout lay = (LinearLayout)view.getParent();
        ViewHolder hold = (ViewHolder)lay.getTag();
        // The previously tapped entry loses its highlight through the holder that getView last
        // bound to it.
        if (selected_for_opening != null) {
            if (selected_for_opening.view_holder != null) {
                selected_for_opening.view_holder.text_view.setBackgroundResource(R.color.list_element_text_only_background);
                selected_for_opening.opening_select = false;
            }
        }
        selected_for_opening = hold.entry;
        selected_for_opening_id = hold.entry.id;
        hold.entry.opening_select = true;

        // The id decides both access and destination: "1" to "3" are the free items, and "5" to
        // "10" are the subscriber items in build_opening_menu_subscriber order.
        int repertoire_opening_id = Integer.parseInt(selected_for_opening_id);

        // Ids below 5 open for everyone; higher ids need a non-zero subscriber flag.
        if ((repertoire_opening_id < 5) ||  (user_is_a_subscriber != 0)) {

            Intent intent;

            switch (repertoire_opening_id) {
                case 1:
                    intent = new Intent(this, OpeningBoardActivity.class);
                    intent.putExtra("from", "menu");
                    intent.putExtra("do_rep", false);
                    intent.putExtra("user_games", false);
                    startActivityForResult(intent, OPENING_ENGINE_ACTIVITY_CODE);
                    break;
                case 2:
                    intent = new Intent(this, OpeningJustPlayActivity.class);
                    startActivityForResult(intent, OPENING_JUST_PLAY_ACTIVITY_CODE);
                    break;
                case 3:
                    intent = new Intent(this, HelpActivity.class);
                    intent.putExtra("page", "chessvis_opening");
                    startActivity(intent);
                    break;
                case 5:
                    intent = new Intent(this, OpeningBoardActivity.class);
                    intent.putExtra("from", "menu");
                    intent.putExtra("do_rep", true);
                    intent.putExtra("slot_id", "edit");
                    intent.putExtra("user_games", false);
                    startActivityForResult(intent, REPERTOIRE_ENGINE_REP_BUILDER_ACTIVITY_CODE);
                    break;
                case 6:
                    intent = new Intent(this, OpeningRepTreeActivity.class);
                    intent.putExtra("from", "menu");
                    startActivityForResult(intent, REPERTOIRE_REP_TREE_ACTIVITY_CODE);
                    break;
                case 7:
                    intent = new Intent(this, OpeningPractice2Activity.class);
                    startActivityForResult(intent, REPERTOIRE_PRACTICE_ACTIVITY_CODE);
                    break;
                case 8:
                    intent = new Intent(this, RepertoireManagerActivity.class);
                    intent.putExtra("from", "menu");
                    startActivityForResult(intent, REPERTOIRE_REP_MANAGER_ACTIVITY_CODE);
                    break;
                case 9:
                    intent = new Intent(this, OpeningImportActivity.class);
                    startActivityForResult(intent, REPERTOIRE_REP_IMPORT_ACTIVITY_CODE);
                    break;
                case 10:
                    intent = new Intent(this, RepertoireLibraryActivity.class);
                    startActivityForResult(intent, REPERTOIRE_REP_LIBRARY_ACTIVITY_CODE);
                    break;

                default:
                    break;
            }

        } else {

            // Highlights the tapped row directly, because the dialog is shown instead of
            // navigating.
            view.setBackgroundResource(R.color.list_element_text_only_selected_background);

            show_non_subscriber();

        }

    }


    public class ViewHolder {

        TextView text_view;

        opening_entry entry;

        public ViewHolder(opening_entry entry) {
            this.entry = entry;
        }
    }




    public class CustomAdapter extends ArrayAdapter {

        opening_entry []openings;

        public CustomAdapter(Context context, int textViewResourceId, opening_entry []op) {
            super(context, textViewResourceId, op);
            openings = op;
        }

        /**
         * The layout depends on the entry type; since getItemViewType returns that type, a
         * recycled convertView comes from a row of the same layout.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder hold;

            opening_entry e = openings[position];

            if (convertView == null) {
                hold = new ViewHolder(e);

                View row = null;
                switch (e.entry_type) {
                    case OPENING_SEPARATOR:
                        row = LayoutInflater.from(getContext()).inflate(R.layout.list_element_separator_red, null);
                        break;
                    case OPENING_TEXT_ONLY:
                        row = LayoutInflater.from(getContext()).inflate(R.layout.list_element_text_only, null);
                        break;
                }

                hold.text_view = row.findViewById(R.id.list_element_text);

                row.setTag(hold);

                convertView = row;

            } else {
                hold = (ViewHolder)convertView.getTag();
            }


            // The holder is rebound on every call, because a recycled row may have shown another
            // entry.
            hold.entry = e;
            hold.text_view.setText(e.name);

            // Separators keep their layout's own background unless they are selected.
            if (e.opening_select) {
                hold.text_view.setBackgroundResource(R.color.list_element_text_only_selected_background);
            } else if (e.entry_type != OPENING_SEPARATOR) {
                hold.text_view.setBackgroundResource(R.color.list_element_text_only_background);
            }

            // The entry remembers the holder now showing it, so list_element_text_click can remove
            // its highlight later.
            e.view_holder = hold;

            return convertView;
        }


        /**
         * How many items are in the data set represented by this Adapter.
         *
         * @return Count of items.
         */
        @Override
        public int getCount() {
            // Row count is item_count, which setup_list leaves at 10.
            return item_count;
        }

        @Override
        public int getItemViewType(int position) {
            return openings[position].entry_type;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }
    }




    private void setup_strings() {
        String string = get_string_by_name("opening_menu_title");
        TextView tv = findById(R.id.opening_menu_title);
        tv.setText(string);

        string = get_string_by_name("universal_button_done");
        Button but = findButton(R.id.opening_menu_done);
        but.setText(string);
    }

    private void show_non_subscriber() {
        // The flag tells onAlertDialogClose that this message, not some other dialog, is closing.
        showing_subscriber_dialog = true;
        String msg = get_string_by_name("opening_not_subscriber_message");
        msg += "\n\n" + get_string_by_name("suggest_subscribe_for_month");
        SimpleDialog.with(this)
                .showAlertDialog(msg);

    }

    @Override
    public void onAlertDialogClose(AlertDialog dialog) {
        // Closing the non-subscriber message only clears the flag; any other dialog closing ends
        // the activity the same way as the done button.
        if (showing_subscriber_dialog) {
            showing_subscriber_dialog = false;
            return;
        }

        Intent intent = new Intent();
        setResult(Activity.RESULT_OK, intent);
        finish();
    }


    public void opening_menu_done(View v) {
        Intent intent = new Intent();
        // Returns RESULT_OK with an empty intent.
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // The back key takes the same exit as the done button.
        opening_menu_done(null);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results from the started activities are passed to super and not otherwise acted on.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
