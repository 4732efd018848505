/*
 * Shows the user's opening repertoires in one list, grouped under white, black and import
 * headings, and lets the user pick one, tick repertoires for practice, and open the viewer,
 * builder, or add, edit, copy and delete screens for it. The caller's "from" extra decides the
 * title, which buttons work, how rows are drawn and which server slot is used. onCreate lays out
 * the screen and posts a request to the server. Its JSON reply fills the name, id and practice
 * arrays, after which setup_list builds the entry array and hands it to CustomAdapter. Row clicks
 * update shared selection fields and post the new choice or checkbox state back, a changed edit
 * result triggers a full reload, and done or back returns a "changed" flag to the caller.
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
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * findById, findTextView, get_string_by_name, the shared preference readers, show_io_error and
 * update_cookie are called unqualified but not defined in this class, so they come from
 * HenryActivity.
 */
public class RepertoireManagerActivity extends HenryActivity {

    // from where called
    private static final int CAME_FROM_IMPORT=1;
    /**
     * onCreate maps any "from" extra it does not recognise to this value.
     */
    private static final int CAME_FROM_MENU=2;
    private static final int CAME_FROM_BUILDER=3;
    private static final int CAME_FROM_VIEWER=4;
    private static final int CAME_FROM_PRACTICE=5;

    //list entry types
    public static final int MANAGER_RADIOBUTTON=0;
    /**
     * These values double as adapter view types. They must stay within 0 to 3 to match
     * getViewTypeCount.
     */
    public static final int MANAGER_SEPARATOR=1;
    public static final int MANAGER_CHECKBOX=2;
    /**
     * Text-only rows carry no control, so their selection shows only through the background colour
     * set by the click handlers and getView.
     */
    public static final int MANAGER_TEXT_ONLY=3;


    private ListView listView;

    /**
     * Screen size in pixels, filled by setup_screen_elements; height has the status bar already
     * subtracted.
     */
    int height;
    int width;
    int repertoire_list_height;

    /**
     * Counts come from the server reply and guard the loops in setup_list, because splitting an
     * empty string still yields a one-element array.
     */
    int white_count;
    int black_count;
    int unknown_count;

    /**
     * Parallel arrays split from tab-separated reply fields, where index i of names, ids and
     * practice flags describes one repertoire; a practice flag of "1" means ticked.
     */
    String[] white_names;
    String[] white_ids;
    String[] white_selected_for_practice;

    String[] black_names;
    String[] black_ids;
    String[] black_selected_for_practice;

    /**
     * Import repertoires have names and ids but no practice flags.
     */
    String[] unknown_names;
    String[] unknown_ids;

    /**
     * Id of the repertoire whose radio button is on; done compares it with initial_repertoire_id
     * to report a change.
     */
    String selected_repertoire_id;
    String initial_repertoire_id;  //at start, before any user selection

    /**
     * Shared preference file holding the server base url and the session cookie that each request
     * reads.
     */
    private String PREFERENCE_FILE="chessvispref";

    //activity codes for subactivities
    private final int VIEW_ACTIVITY_CODE=101;
    /**
     * Only the add, edit, copy and delete codes are acted on in onActivityResult; results for the
     * view and builder codes are ignored.
     */
    private final int BUILDER_ACTIVITY_CODE=102;
    private final int ADD_ACTIVITY_CODE=103;
    private final int EDIT_ACTIVITY_CODE=104;
    private final int COPY_ACTIVITY_CODE=105;
    private final int DELETE_ACTIVITY_CODE=106;

    /**
     * Entry whose radio button is checked, set by the repertoire_entry constructor for preselected
     * rows and by update_radiobutton_background_color on taps.
     */
    repertoire_entry selected_repertoire_entry;
    /**
     * Highlighted entry, with its id alongside; the id is "0" when nothing is highlighted.
     */
    repertoire_entry selected_for_tree_view;
    String selected_for_tree_view_id;

    /**
     * Backing array for the adapter; only the first item_count slots are filled and shown, since
     * the array is sized for the largest layout.
     */
    repertoire_entry[] items;
    int item_count=0;

    /**
     * Raw "from" extra; after onCreate only the derived where_called_from is used.
     */
    String intent_source;
    /**
     * Set by any checkbox tap and returned as "changed" when leaving from practice.
     */
    boolean practice_checkbox_changed=false;
    /**
     * Loaded from the server reply and flipped by the colour toggle row; it decides row types and
     * their order in setup_list.
     */
    boolean practice_playing_white=false;

    /**
     * Sent as the download parameter on every manager request; it stays empty unless the caller is
     * import.
     */
    String download_id="";

    /**
     * Holds one of the CAME_FROM values, set once in onCreate and read by most handlers to choose
     * their behaviour.
     */
    int where_called_from=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        set_layout_direction();
        setContentView(R.layout.activity_repertoire_manager);

        final Intent intent = getIntent();

        // The caller must supply a "from" extra; any value not matched below is treated as the
        // main menu.
        intent_source= intent.getStringExtra("from");
        if (intent_source.equals("import")) {
            where_called_from=CAME_FROM_IMPORT;
        }
        else if (intent_source.equals("builder")) {
            where_called_from=CAME_FROM_BUILDER;
        }
        else if (intent_source.equals("viewer")) {
            where_called_from=CAME_FROM_VIEWER;
        }
        else if (intent_source.equals("practice")) {
            where_called_from=CAME_FROM_PRACTICE;
        }
        else {
            where_called_from=CAME_FROM_MENU;
        }

        if (where_called_from==CAME_FROM_IMPORT)
            download_id= intent.getStringExtra("download"); //called from import

        // Start with no selection; rows built after the server replies set these again for
        // preselected entries.
        selected_repertoire_entry=null;
        selected_for_tree_view=null;
        selected_for_tree_view_id="0";

        // Sizing and labels need only where_called_from, so they run before the server data
        // arrives.
        setup_screen_elements();

        // Import callers send action "2" with their download id, and all others send action "1"
        // with an empty id. The asynchronous reply goes to process_repertoire_manager_callback,
        // which builds the list.
        request_get_repertoire_manager(where_called_from==CAME_FROM_IMPORT ? "2" : "1",download_id);
    }

    /**
     * Sizes the list and the six-button row from the display and picks the title for the caller.
     * Where a full label would not fit in a sixth of the width, it swaps in the short label.
     */
    private void setup_screen_elements() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        width= size.x;
        height= size.y;
        // The status bar is removed from the height so that the list and the button row together
        // fit the visible area.
        height= height-getStatusBarHeight();

        TextView tv= findTextView(R.id.repertoire_manager_title);

        switch (where_called_from) {
            case CAME_FROM_IMPORT:
                tv.setText(get_string_by_name("repertoire_manager_import"));
                break;
            case CAME_FROM_MENU:
                tv.setText(get_string_by_name("repertoire_manager_title"));
                break;
            case CAME_FROM_BUILDER:
                tv.setText(get_string_by_name("repertoire_manager_builder"));
                break;
            case CAME_FROM_VIEWER:
                tv.setText(get_string_by_name("repertoire_manager_viewer"));
                break;
            case CAME_FROM_PRACTICE:
                tv.setText(get_string_by_name("repertoire_manager_practice"));
                break;
        }

        // measure(0,0) passes unspecified measure specs, giving the heading its natural height
        // before any layout pass has run.
        tv.measure(0,0);
        int heading_height=tv.getMeasuredHeight();

        // The button row is 7% of the height in portrait and 7% of the width in landscape; for
        // example, a portrait height of 1800 px after the status bar gives a 126 px row.
        int width_or_height= (isPortrait() ? height:width);
        int button_row_height= (int)(width_or_height*.07f);

        // The list gets what remains: with a 126 px row and a 90 px heading out of 1800 px, the
        // list is 1584 px tall.
        repertoire_list_height=height-button_row_height-heading_height;
        mylib.set_list_width_height(findById(R.id.manager_list_view),width,repertoire_list_height);

        Button small_button;
        //need to make viewer button short if needed to equalize button width (for smaller phones)
        small_button=findById(R.id.viewer_button);
        small_button.measure(0,0);
        // Each of the six buttons is later set to width/6, so on a 1080 px screen a label
        // measuring over 180 px is replaced by its short form.
        if (small_button.getMeasuredWidth()>width/6)
            small_button.setText(get_string_by_name("universal_button_viewer_short"));
        else
            small_button.setText(get_string_by_name("universal_button_viewer"));

        //need to make builder button short if needed to equalize button width (for smaller phones)
        small_button=findById(R.id.builder_button);
        small_button.measure(0,0);
        if (small_button.getMeasuredWidth()>width/6)
            small_button.setText(get_string_by_name("universal_button_builder_short"));
        else
            small_button.setText(get_string_by_name("universal_button_builder"));

        Button button;
        // Edit, add and copy always get their full labels; only viewer, builder and delete are
        // measured.
        button=findById(R.id.edit_button);
        button.setText(get_string_by_name("universal_button_edit"));

        button=findById(R.id.add_button);
        button.setText(get_string_by_name("universal_button_add"));

        button=findById(R.id.copy_button);
        button.setText(get_string_by_name("universal_button_copy"));

        button=findById(R.id.delete_button);
        button.measure(0,0);
        if (button.getMeasuredWidth()>width/6)
            button.setText(get_string_by_name("universal_button_delete_short"));
        else
            button.setText(get_string_by_name("universal_button_delete"));

        // All six buttons get the same width and the row height, and the row layout spans the full
        // width.
        mylib.set_button_width_height(findById(R.id.viewer_button),width/6,button_row_height);
        mylib.set_button_width_height(findById(R.id.builder_button),width/6,button_row_height);
        mylib.set_button_width_height(findById(R.id.edit_button),width/6,button_row_height);
        mylib.set_button_width_height(findById(R.id.add_button),width/6,button_row_height);
        mylib.set_button_width_height(findById(R.id.copy_button),width/6,button_row_height);
        mylib.set_button_width_height(findById(R.id.delete_button),width/6,button_row_height);
        mylib.set_linear_layout_width_height(findById(R.id.opening_button_layout),width,button_row_height);

        //disable builder button when called from import, viewer or practice
        switch (where_called_from) {
            case CAME_FROM_IMPORT:
                findById(R.id.builder_button).setEnabled(false);
                break;
            case CAME_FROM_VIEWER:
                findById(R.id.builder_button).setEnabled(false);
                break;
            case CAME_FROM_PRACTICE:
                findById(R.id.builder_button).setEnabled(false);
                break;
        }

    }

    /**
     * Enables or disables together the five buttons that act on a selected repertoire; the add
     * button is left as it is.
     */
    private void set_button_state(boolean enabled) {
        Button viewer_button=findById(R.id.viewer_button);
        Button builder_button=findById(R.id.builder_button);
        Button edit_button=findById(R.id.edit_button);
        Button copy_button=findById(R.id.copy_button);
        Button delete_button=findById(R.id.delete_button);

        viewer_button.setEnabled(enabled);
        builder_button.setEnabled(enabled);
        edit_button.setEnabled(enabled);
        copy_button.setEnabled(enabled);
        delete_button.setEnabled(enabled);
    }

    /**
     * Returns the three headings in the fixed order white, black, import, which setup_list reads
     * as indexes 0, 1 and 2.
     */
    public String[] build_repertoire_manager_headings() {
        String white_heading= get_string_by_name("opening_repertoire_heading_white");
        String black_heading= get_string_by_name("opening_repertoire_heading_black");
        String import_heading= get_string_by_name("opening_repertoire_heading_import");

        List<String> l_list=new ArrayList<>();

        l_list.add("*** "+white_heading+" ***");
        l_list.add("*** "+black_heading+" ***");
        l_list.add("*** "+import_heading+" ***");

        return (l_list.toArray(new String[l_list.size()]));
    }

    /**
     * Appends separator and repertoire rows to items starting at item_count, then attaches a new
     * adapter, so callers reset item_count to 0 first. The row type used for each colour depends
     * on where_called_from and practice_playing_white.
     */
    private void setup_list() {
        int i;

        boolean selected;

        //entry types of the white, black and unknown (import) repertoire rows
        int white_entry_type=MANAGER_RADIOBUTTON;
        int black_entry_type=MANAGER_RADIOBUTTON;
        int import_entry_type=MANAGER_RADIOBUTTON;

        // In practice mode the colour being played gets checkboxes, the other colour and imports
        // become read-only text, and a colour-toggle checkbox row goes first.
        if (where_called_from==CAME_FROM_PRACTICE) {
            //change playing as color ordering based upon whether currently playing as white or black
            if (practice_playing_white) {
                // Playing white: white rows are checkboxes and black rows text only. Playing black
                // is the reverse.
                white_entry_type=MANAGER_CHECKBOX;
                black_entry_type=MANAGER_TEXT_ONLY;
            }
            else  {
                white_entry_type=MANAGER_TEXT_ONLY;
                black_entry_type=MANAGER_CHECKBOX;
            }
            import_entry_type=MANAGER_TEXT_ONLY;
            // The toggle row is marked with playing_white 100 and id "0" so
            // list_element_checkbox_click can tell it apart, and its checked state mirrors
            // practice_playing_white. As in every row added here, the index argument reads
            // item_count after the post-increment, so it is one more than the array slot.
            items[item_count++]=new repertoire_entry(MANAGER_CHECKBOX,get_string_by_name("opening_practice_which_color"),100,item_count,"0",practice_playing_white);
        }
        else if (where_called_from==CAME_FROM_IMPORT) {
            // From import every row is text only, so a repertoire is chosen by tapping its text.
            import_entry_type=MANAGER_TEXT_ONLY;
            white_entry_type=MANAGER_TEXT_ONLY;
            black_entry_type=MANAGER_TEXT_ONLY;
        }

        String[] headings=build_repertoire_manager_headings();

        //when practicing as black, black repertoires are listed first
        if (black_entry_type==MANAGER_CHECKBOX) {
            // When black is the checkbox colour, black rows come first and take their ticks from
            // black_selected_for_practice; the later black block is then skipped by the test
            // before it.
            items[item_count++] = new repertoire_entry(MANAGER_SEPARATOR, headings[1], 0, item_count, "", false);

            if (black_count > 0) {
                for (i = 0; i < black_ids.length; i++) {
                    selected = false;
                    if ((black_selected_for_practice[i]).equals("1"))
                        selected = true;
                    items[item_count++] = new repertoire_entry(MANAGER_CHECKBOX, black_names[i], 0, item_count, black_ids[i], selected);
                }
            }
        }

        // Outside practice, a white row is preselected when its id equals selected_repertoire_id.
        items[item_count++]=new repertoire_entry(MANAGER_SEPARATOR,headings[0],0,item_count,"",false);

        if (white_count>0) {
            for (i = 0; i < white_ids.length; i++) {
                selected=false;
                // In practice, ticks come from the cached flags instead of the selected id.
                if (where_called_from==CAME_FROM_PRACTICE) {
                    if ((white_selected_for_practice[i]).equals("1"))
                        selected=true;
                }
                else
                    if (selected_repertoire_id.equals(white_ids[i]))
                        selected=true;
                // playing_white 1 marks white rows; the checkbox handler reads it to find the
                // right flag array.
                items[item_count++] = new repertoire_entry(white_entry_type, white_names[i], 1,item_count, white_ids[i], selected);
            }
        }

        // This is skipped only when practising as black, because the black rows were already added
        // above.
        if (where_called_from!=CAME_FROM_PRACTICE || practice_playing_white) {
            items[item_count++] = new repertoire_entry(MANAGER_SEPARATOR, headings[1], 0,item_count, "", false);
            if (black_count > 0) {
                for (i = 0; i < black_ids.length; i++) {
                    // Black rows are marked playing_white 0, the same value that headings use.
                    items[item_count++] = new repertoire_entry(black_entry_type, black_names[i], 0, item_count, black_ids[i], selected_repertoire_id.equals(black_ids[i]));
                }
            }
        }
        // The import heading is always added, even when there are no import repertoires.
        items[item_count++]=new repertoire_entry(MANAGER_SEPARATOR,headings[2],0,item_count,"",false);

        if (unknown_count>0) {
            for (i = 0; i < unknown_ids.length; i++) {
                // Import rows are marked playing_white 2, and builder and menu callers use that
                // value to keep the builder button off.
                items[item_count++] = new repertoire_entry(import_entry_type, unknown_names[i], 2, item_count, unknown_ids[i], selected_repertoire_id.equals(unknown_ids[i]));
            }
        }

        listView=findById(R.id.manager_list_view);
        // A new adapter is made each time, so a rebuild after the colour toggle redraws the whole
        // list from the refreshed items.
        CustomAdapter adapter=new CustomAdapter(this,R.id.list_element_text,items);
        listView.setAdapter(adapter);
    }

    /**
     * Describes one list row: a heading, a repertoire or the practice colour toggle. Constructing
     * one with selected true changes the activity's selection fields, so the last selected row
     * built becomes selected_repertoire_entry.
     */
    public class repertoire_entry {
        String name;
        int entry_type;
        boolean selected;
        int index;
        String id;
        int playing_white; //1=white, 0=black or heading, 2=unknown (import), 100=practice color toggle
        /**
         * Holder of the row view that getView last bound to this entry; it is null until the row
         * has been drawn, so handlers check it before repainting.
         */
        ViewHolder view_holder;
        /**
         * True for the highlighted row; getView reads it to choose the background colour.
         */
        boolean tree_view_select;

        public repertoire_entry(int e_type,String obj_name,int p_white,int p_index,String p_id,boolean b_selected) {
            name=obj_name;
            entry_type=e_type;
            index=p_index;
            id=p_id;
            selected=b_selected;
            playing_white=p_white;
            view_holder=null;
            // This runs inside setup_list before the adapter exists, so it only records the
            // selection and getView draws it later.
            if (selected==true) {
                selected_repertoire_entry=this;
                // Import and practice callers get no preselected highlight here, so in those modes
                // the highlight comes only from a tap.
                if (where_called_from==CAME_FROM_BUILDER || where_called_from==CAME_FROM_MENU || where_called_from==CAME_FROM_VIEWER) {
                    tree_view_select = true;
                    selected_for_tree_view = selected_repertoire_entry;
                    set_button_state(true);
                    // An import repertoire chosen earlier still cannot be built on.
                    if (where_called_from==CAME_FROM_BUILDER || where_called_from==CAME_FROM_MENU)
                        findById(R.id.builder_button).setEnabled(playing_white < 2);
                }
            }
            return;
        }

    }

    /**
     * Caches a row's child views together with the entry the row currently shows. getView stores
     * it as the row view's tag, and the click handlers read it back from the clicked view's
     * parent.
     */
    public class ViewHolder {
        TextView text_view;
        RadioButton radio_button;
        CheckBox checkbox;
        repertoire_entry entry;

        public ViewHolder(repertoire_entry r_entry) {
            entry=r_entry;
        }
    }

    /**
     * Moves the single radio selection and the highlight to the tapped row, then saves the choice
     * on the server. The previous entry is unchecked through its stored holder only if it has been
     * drawn, but its selected flag is cleared either way.
     */
    public void update_radiobutton_background_color(ViewHolder holder) {
        if (selected_repertoire_entry!=null) {  //deselect whatever is currently selected
            if (selected_repertoire_entry.view_holder!=null) //don't think view_holder should ever be null on a radiobutton...
                selected_repertoire_entry.view_holder.radio_button.setChecked(false);
            selected_repertoire_entry.selected=false;
        }
        holder.radio_button.setChecked(true);
        holder.entry.selected=true;

        selected_repertoire_entry=holder.entry;
        selected_repertoire_id=holder.entry.id;

        //remove old and update tree view

        if (selected_for_tree_view!=null) {
            // The old highlight is removed only through a drawn row's holder.
            if (selected_for_tree_view.view_holder!=null) {
                selected_for_tree_view.view_holder.text_view.setBackgroundResource(R.color.list_element_text_only_background);
                selected_for_tree_view.tree_view_select = false;
            }
        }

        // The tapped row is painted straight away rather than waiting for getView.
        holder.text_view.setBackgroundResource(R.color.list_element_text_only_selected_background);
        selected_for_tree_view=holder.entry;
        selected_for_tree_view_id=holder.entry.id;
        holder.entry.tree_view_select=true;
        set_button_state(true);
        //if builder or menu, don't allow building on unspecified (import) repertoires
        if (where_called_from==CAME_FROM_BUILDER || where_called_from==CAME_FROM_MENU) {
            // playing_white 2 marks import rows, so the builder stays off for them; a white row
            // (1) or black row (0) turns it on.
            findById(R.id.builder_button).setEnabled(selected_repertoire_entry.playing_white < 2);
        }

        //and update database
        request_update_repertoire_id(selected_repertoire_id);

    }

    /**
     * Handles a tap on a row's text. The clicked view's parent must be the row layout whose tag is
     * the ViewHolder set in getView. Import and practice callers only move the highlight and save
     * it, while builder, menu and viewer callers treat the tap as a radio selection.
     */
    public void list_element_text_click(View view) {

        LinearLayout layout=(LinearLayout)(view.getParent());
        ViewHolder holder=(ViewHolder)layout.getTag();
        switch (where_called_from) {
            case CAME_FROM_IMPORT: {
                //text-only rows from import select the repertoire for the tree view
                if (selected_for_tree_view!=null) {
                    if (selected_for_tree_view.view_holder!=null) {
                        selected_for_tree_view.view_holder.text_view.setBackgroundResource(R.color.list_element_text_only_background);
                        selected_for_tree_view.tree_view_select = false;
                    }
                }
                view.setBackgroundResource(R.color.list_element_text_only_selected_background);
                selected_for_tree_view=holder.entry;
                selected_for_tree_view_id=holder.entry.id;
                holder.entry.tree_view_select=true;
                set_button_state(true);
                // request_update_repertoire_id derives the slot from where_called_from, so this
                // choice is saved under the import slot.
                request_update_repertoire_id(selected_for_tree_view_id);
            }
            break;
            case CAME_FROM_PRACTICE: {
                if (selected_for_tree_view!=null) {
                    if (selected_for_tree_view.view_holder!=null) {
                        selected_for_tree_view.view_holder.text_view.setBackgroundResource(R.color.list_element_text_only_background);
                        selected_for_tree_view.tree_view_select = false;
                    }
                }
                view.setBackgroundResource(R.color.list_element_text_only_selected_background);
                selected_for_tree_view=holder.entry;
                selected_for_tree_view_id=holder.entry.id;
                holder.entry.tree_view_select=true;
                set_button_state(true);
                // Same steps as import, but saved under the practice_viewing slot.
                request_update_repertoire_id(selected_for_tree_view_id);
            }
            break;
            case CAME_FROM_BUILDER:
            case CAME_FROM_MENU:
            case CAME_FROM_VIEWER:
                update_radiobutton_background_color(holder);
                break;
        }
    }

    /**
     * Handles a tap on any checkbox row in practice mode; the holder comes from the parent
     * layout's tag.
     */
    public void list_element_checkbox_click(View view) {
        LinearLayout layout=(LinearLayout)(view.getParent());
        ViewHolder holder=(ViewHolder)layout.getTag();

        practice_checkbox_changed=true;
        // The colour toggle row flips the colour, clears the highlight, disables the action
        // buttons and sends id "0" with the new colour. It then rebuilds the list into the
        // existing items array, which has room for either layout since the counts are unchanged.
        if (holder.entry.playing_white == 100) {
            practice_playing_white=!practice_playing_white;
            item_count=0;
            set_button_state(false);
            selected_for_tree_view=null;
            selected_for_tree_view_id="0";
            request_set_practice_checkbox("0",practice_playing_white);
            setup_list();
        }
        else {
            // Any other checkbox changes only this repertoire's tick.
            holder.entry.selected = !holder.entry.selected;
            view.setSelected(holder.entry.selected);
            // The cached flags follow, so a rebuild after a colour switch shows the new state.
            String[] ids = holder.entry.playing_white == 1 ? white_ids : black_ids;
            (holder.entry.playing_white == 1 ? white_selected_for_practice : black_selected_for_practice)[Arrays.asList(ids).indexOf(holder.entry.id)] = holder.entry.selected ? "1" : "0";
            // The server is told the new state for this one repertoire id.
            request_set_practice_checkbox(holder.entry.id, holder.entry.selected);
        }
    }

    /**
     * Follows the same path as a radio-style text tap; the row holder comes from the parent
     * layout's tag.
     */
    public void list_element_radiobutton_click(View view) {
        LinearLayout layout=(LinearLayout)(view.getParent());
        ViewHolder holder=(ViewHolder)layout.getTag();
        update_radiobutton_background_color(holder);
        return;
    }

    /**
     * Binds items to row views for the ListView. Four view types match the four entry types, so a
     * recycled view always has the controls its type needs.
     */
    public class CustomAdapter extends ArrayAdapter {

        repertoire_entry[] repertoires;
        @Override
        public int getCount() {
            // Returns item_count rather than the array length, so unfilled trailing slots are
            // never requested.
            return item_count;
        }

        @Override
        public int getViewTypeCount() {
            return 4;//entry types 0 to 3
        }

        @Override
        public int getItemViewType(int position) {
            // The entry type doubles as the view type, so it must stay between 0 and 3.
            return(repertoires[position].entry_type);
        }

        public CustomAdapter(Context context,int textViewResourceId,repertoire_entry[] p_items) {
            super(context,textViewResourceId,p_items);
            repertoires=p_items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            repertoire_entry r_entry= repertoires[position];
            View result=convertView;
            // A row is inflated only when no recycled view is given; recycled views come back only
            // for the same type, so a reused holder already has the right controls.
            if (result==null) {
                holder=new ViewHolder(r_entry);
                LayoutInflater inflater;
                switch (r_entry.entry_type) {
                    case MANAGER_RADIOBUTTON:
                        inflater=LayoutInflater.from(getContext());
                        result=inflater.inflate(R.layout.list_element_radiobutton,null);
                        holder.radio_button= result.findViewById(R.id.list_element_radiobutton);
                        break;
                    case MANAGER_SEPARATOR:
                        inflater=LayoutInflater.from(getContext());
                        result=inflater.inflate(R.layout.list_element_separator,null);
                        break;
                    case MANAGER_CHECKBOX:
                        inflater=LayoutInflater.from(getContext());
                        result=inflater.inflate(R.layout.list_element_checkbox,null);
                        holder.checkbox=result.findViewById(R.id.list_element_checkbox);
                        break;
                    case MANAGER_TEXT_ONLY:
                        inflater=LayoutInflater.from(getContext());
                        result=inflater.inflate(R.layout.list_element_text_only,null);
                        break;
                }
                // Every row layout must contain list_element_text, because the holder's text view
                // is used for all types.
                holder.text_view=result.findViewById(R.id.list_element_text);
                result.setTag(holder);
            }
            else {
                holder=(ViewHolder)result.getTag();
            }

            // Rebinding points a reused holder at the current entry, so the click handlers act on
            // the right data.
            holder.entry=r_entry;
            holder.text_view.setText(r_entry.name);

            // Separators keep their layout's own background; other rows are painted selected or
            // normal according to tree_view_select.
            if (r_entry.tree_view_select==true)
                holder.text_view.setBackgroundResource(R.color.list_element_text_only_selected_background);
            else if (r_entry.entry_type!=MANAGER_SEPARATOR)
                holder.text_view.setBackgroundResource(R.color.list_element_text_only_background);

            // This back-link lets later selection changes repaint the row without refreshing the
            // list.
            r_entry.view_holder=holder;
            switch (r_entry.entry_type) {
                case MANAGER_RADIOBUTTON:
                    holder.radio_button.setChecked(r_entry.selected);
                    break;
                case MANAGER_SEPARATOR:
                    break;
                case MANAGER_CHECKBOX:
                    holder.checkbox.setChecked(r_entry.selected);
                    break;
                case MANAGER_TEXT_ONLY:
                    break;
            }

            return(result);
        }

    }

    /**
     * Opens the repertoire tree viewer on the slot that matches the caller. Builder, import and
     * practice pass "justlook" and the menu passes "manager"; from the viewer the screen just
     * closes.
     */
    public void viewer_click(View view) {

        //five possible callers
        //CAME_FROM_BUILDER
        //CAME_FROM_MENU
        //CAME_FROM_VIEWER
        //CAME_FROM_IMPORT
        //CAME_FROM_PRACTICE

        Intent intent;

        switch (where_called_from) {
            case CAME_FROM_BUILDER:
                intent = new Intent(this,OpeningRepTreeActivity.class);
                intent.putExtra("from","justlook");
                intent.putExtra("slot_id","edit");
                startActivityForResult(intent,VIEW_ACTIVITY_CODE);
                break;
            case CAME_FROM_MENU:
                intent = new Intent(this,OpeningRepTreeActivity.class);
                intent.putExtra("from","manager");
                intent.putExtra("slot_id","edit");
                startActivityForResult(intent,VIEW_ACTIVITY_CODE);
                break;
            case CAME_FROM_VIEWER:
                //not allowed if already in here - process almost as a done click (treated the same as "done" from onBackPressed)
                repertoire_manager_done_click(null);
                break;
            case CAME_FROM_IMPORT:
                intent = new Intent(this,OpeningRepTreeActivity.class);
                intent.putExtra("from","justlook");
                // The import caller views the import slot rather than the edit slot.
                intent.putExtra("slot_id","import");
                startActivityForResult(intent,VIEW_ACTIVITY_CODE);
                break;
            case CAME_FROM_PRACTICE:
                intent = new Intent(this,OpeningRepTreeActivity.class);
                intent.putExtra("from","justlook");
                intent.putExtra("slot_id","practice_viewing");
                startActivityForResult(intent,VIEW_ACTIVITY_CODE);
                break;
        }

        return;
    }

    /**
     * From the builder this simply closes the screen, and from the menu it opens the board builder
     * for the selected repertoire; other callers do nothing.
     */
    public void builder_click(View view) {

        Intent intent;

        switch (where_called_from) {
            case CAME_FROM_BUILDER:
                repertoire_manager_done_click(null);
                break;
            case CAME_FROM_MENU:
                intent=new Intent(this,OpeningBoardActivity.class);
                intent.putExtra("from","manager");
                // selected_repertoire_entry must be set here, which holds once a row has been
                // preselected or tapped.
                intent.putExtra("id",selected_repertoire_entry.id);
                intent.putExtra("user_games",false);
                startActivityForResult(intent,BUILDER_ACTIVITY_CODE);
                break;
        }

        return;
    }

    /**
     * Starts RepertoireEditActivity with the action and slot; its result comes back in
     * onActivityResult under the given request code.
     */
    private void run_edit_activity(String action, int requestCode) {

        //need special repertoire slot for building from import link
        String slot_id="edit";
        // Uses the same caller-to-slot mapping as request_update_repertoire_id.
        if (where_called_from==CAME_FROM_IMPORT)
            slot_id="import";
        else if (where_called_from==CAME_FROM_PRACTICE)
            slot_id="practice_viewing";

        //note need to use non-blocking add, edit, copy or delete so getting
        //updated tree_view (and thereby white, black and unknown names)
        //requires more then a simple database update, so need to do a full
        //refresh of RepertoireManager after this return
        Intent intent= new Intent(this,RepertoireEditActivity.class);
        intent.putExtra("action",action);  //action=add, edit, copy or delete
        intent.putExtra("slot_id",slot_id);//see above for explanation
        startActivityForResult(intent,requestCode);
    }

    /**
     * Handles only edit-screen results. When the child reports changed, the whole list is fetched
     * again with the same action and download id as in onCreate. The child must return a data
     * intent, since its extra is read directly.
     */
    protected void onActivityResult(int requestCode,int resultCode,Intent data) {
        super.onActivityResult(requestCode,resultCode,data);

        switch(requestCode) {
            case ADD_ACTIVITY_CODE:
            case EDIT_ACTIVITY_CODE:
            case COPY_ACTIVITY_CODE:
            case DELETE_ACTIVITY_CODE:
                //need to reprocess whole list if anything has changed
                boolean changed=data.getBooleanExtra("changed",false);
                if (changed)
                    request_get_repertoire_manager(where_called_from==CAME_FROM_IMPORT ? "2" : "1",download_id);
                break;
            default:
                break;
        }
    }

    public void add_click(View view) {
        run_edit_activity("add",ADD_ACTIVITY_CODE);
        return;
    }

    public void edit_click(View view) {
        run_edit_activity("edit",EDIT_ACTIVITY_CODE);
        return;
    }

    public void copy_click(View view) {
        run_edit_activity("copy",COPY_ACTIVITY_CODE);
        return;
    }

    public void delete_click(View view) {
        run_edit_activity("delete",DELETE_ACTIVITY_CODE);
        return;
    }

    /**
     * Finishes the screen with RESULT_OK. Import returns no extra. Menu, builder and viewer report
     * changed when the selected id differs from the first one loaded, so loading "12" and leaving
     * on "15" gives true. Practice reports whether any checkbox was tapped.
     */
    public void repertoire_manager_done_click(View view) {

        Intent intent=new Intent();

        switch (where_called_from) {
            case CAME_FROM_IMPORT:
                setResult(RESULT_OK,intent);
                finish();
                break;
            case CAME_FROM_MENU:
            case CAME_FROM_BUILDER:
            case CAME_FROM_VIEWER:
                //if repertoire id has changed need to go back to menu (for possible new repertoire)
                if (initial_repertoire_id!=null && !initial_repertoire_id.equals(selected_repertoire_id)) {
                    intent.putExtra("changed", true);
                    setResult(RESULT_OK,intent);
                    finish();
                }
                else {
                    intent.putExtra("changed", false);
                    setResult(RESULT_OK,intent);
                    finish();
                }
                break;
            case CAME_FROM_PRACTICE:
                intent.putExtra("changed", practice_checkbox_changed);
                setResult(RESULT_OK,intent);
                finish();
                break;
        }

    }

    /**
     * Posts the cookie, download id and action to the manager script under the stored base url,
     * with a 30 second timeout. A successful reply replaces all list data.
     */
    private void request_get_repertoire_manager(String action,String p_download) {
        String remote_url;
        String remote_url_path;
        String cookie;
        String dummy;

        remote_url=getSharedPreferenceString(PREFERENCE_FILE,"url");
        remote_url_path=remote_url+"get2_repertoire_manager.php";

        cookie=getSharedPreferenceString(PREFERENCE_FILE,"cookie");
        dummy=String.valueOf(getSharedPreferenceInt(PREFERENCE_FILE,"dummy",0));

        // Ion builds a form post; the body parameters below are the whole request.
        Builders.Any.U fbuilder = Ion.with(this).load(remote_url_path)
                .setHeader("Connection","close")
                .setTimeout(30000)
                .setBodyParameter("cook","3")
                .setBodyParameter("cookie",cookie)
                .setBodyParameter("download",p_download)
                .setBodyParameter("action",action);

        fbuilder.asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        process_repertoire_manager_callback(e,result);
                    }
                });
    }

    /**
     * On a network error or a reply with an error key, a message is shown and the current list
     * stays as it was.
     */
    private void process_repertoire_manager_callback(Exception e,JsonObject result) {
        if (e != null) {
            show_io_error(e,null,"repertoire manager");
            return;
        }
        if (result.has("error")) {
            show_io_error(null,result,"repertoire manager");
            return;
        }

        // The cookie is refreshed only on a successful reply, before the data is read.
        update_cookie(result);

        white_count=result.get("white_count").getAsInt();
        black_count=result.get("black_count").getAsInt();
        unknown_count=result.get("unknown_count").getAsInt();
        // Each list field is one tab-separated string, and the names, ids and practice flags of
        // one colour line up by position.
        white_names=result.get("white_name").getAsString().split("\t");
        white_ids=result.get("white_id").getAsString().split("\t");
        white_selected_for_practice=result.get("white_practice").getAsString().split("\t");
        black_names=result.get("black_name").getAsString().split("\t");
        black_ids=result.get("black_id").getAsString().split("\t");
        black_selected_for_practice=result.get("black_practice").getAsString().split("\t");
        unknown_names=result.get("unknown_name").getAsString().split("\t");
        unknown_ids=result.get("unknown_id").getAsString().split("\t");
        // A practice_as_white value of 1 means the user practises as white; any other value means
        // black.
        practice_playing_white= result.get("practice_as_white").getAsInt()==1;

        // Import callers start on the first repertoire found, checking white, then black, then
        // import; no white and two black gives black_ids[0], and none at all gives "0". Other
        // callers take the server's selected_id.
        if (where_called_from==CAME_FROM_IMPORT) {
            if (white_count>0)
                initial_repertoire_id= white_ids[0];
            else if (black_count>0)
                initial_repertoire_id=black_ids[0];
            else if (unknown_count>0)
                initial_repertoire_id=unknown_ids[0];
            else
                initial_repertoire_id="0";
        }
        else
            initial_repertoire_id=result.get("selected_id").getAsString();
        selected_repertoire_id=initial_repertoire_id;

        //set up item array and list here
        item_count=0;
        // Empty fields split to a one-element array, so the array can be larger than needed;
        // item_count tracks how much is filled.
        items= new repertoire_entry[white_ids.length+black_ids.length+unknown_ids.length+4]; //last four are the three headings plus practice playing color (if importing then just need 3)

        setup_list();

    }

    /**
     * Saves the chosen repertoire id on the server under the slot for the caller: import,
     * practice_viewing, or edit for menu, builder and viewer.
     */
    private void request_update_repertoire_id(String id) {
        String remote_url;
        String remote_url_path;
        String cookie;
        String dummy;

        remote_url=getSharedPreferenceString(PREFERENCE_FILE,"url");
        remote_url_path=remote_url+"set2_repertoire_id.php";

        cookie=getSharedPreferenceString(PREFERENCE_FILE,"cookie");
        dummy=String.valueOf(getSharedPreferenceInt(PREFERENCE_FILE,"dummy",0));

        // Menu, builder and viewer all fall through to the default edit slot.
        String slot_id="edit";
        switch (where_called_from) {
            case CAME_FROM_IMPORT:
                slot_id="import";
                break;
            case CAME_FROM_PRACTICE:
                slot_id="practice_viewing";
                break;
        }

        Builders.Any.U fbuilder= Ion.with(this).load(remote_url_path)
                .setHeader("Connection","close")
                .setTimeout(30000)
                .setBodyParameter("cook","3")
                .setBodyParameter("cookie",cookie)
                .setBodyParameter("id",id)
                .setBodyParameter("slot_id",slot_id);

        fbuilder.asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        process_update_repertoire_id_callback(e,result);
                    }
                });
    }

    /**
     * Only the cookie is refreshed; this reply does not change the list.
     */
    private void process_update_repertoire_id_callback(Exception e,JsonObject result) {
        if (e != null) {
            show_io_error(e,null,"update rep id");
            return;
        }
        if (result.has("error")) {
            show_io_error(null,result,"update rep id");
            return;
        }

        update_cookie(result);
    }

    /**
     * Saves one practice tick, or, when the toggle row calls it with id "0", the playing colour.
     */
    private void request_set_practice_checkbox(String id,boolean is_on) {
        String remote_url;
        String remote_url_path;
        String cookie;
        String dummy;

        remote_url=getSharedPreferenceString(PREFERENCE_FILE,"url");
        remote_url_path=remote_url+"set2_practice_checkbox.php";

        cookie=getSharedPreferenceString(PREFERENCE_FILE,"cookie");
        dummy=String.valueOf(getSharedPreferenceInt(PREFERENCE_FILE,"dummy",0));

        // The flag is sent as is_on "1" or "0".
        String is_on_string="0";
        if (is_on)
            is_on_string="1";

        Builders.Any.U fbuilder= Ion.with(this).load(remote_url_path)
                .setHeader("Connection","close")
                .setTimeout(30000)
                .setBodyParameter("cook","3")
                .setBodyParameter("cookie",cookie)
                .setBodyParameter("dummy",dummy)
                .setBodyParameter("repid",id)
                .setBodyParameter("is_on",is_on_string);

        fbuilder.asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        process_set_practice_checkbox_callback(e,result);
                    }
                });
    }

    /**
     * As with the other replies, errors show a message and success refreshes only the cookie.
     */
    private void process_set_practice_checkbox_callback(Exception e,JsonObject result) {
        if (e != null) {
            show_io_error(e,null,"set repertoire manager");
            return;
        }
        if (result.has("error")) {
            show_io_error(null,result,"set repertoire manager");
            return;
        }

        update_cookie(result);

    }

    /**
     * Back acts exactly like done, so the caller always gets a result with its changed flag.
     */
    public void onBackPressed() {
        repertoire_manager_done_click(null);
    }
}
