/*
 * Shows a server-supplied library of opening repertoires split into white and black groups, and
 * lets the user pick one to view or copy. On first creation it requests the library; the
 * tab-separated names and ids in the response fill parallel arrays, which setup_list turns into
 * separator and text rows for CustomAdapter. Tapping a row marks its entry, enables the viewer and
 * copy buttons and sends its id to the server under the "library" slot, which both actions then
 * depend on. The raw arrays go into the instance state so a recreated screen rebuilds the list
 * without a new request.
 */
package com.elrotia.chessvis;

import android.app.AlertDialog;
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

public class RepertoireLibraryActivity extends HenryActivity {
    /**
     * Number of filled slots in items; the adapter reports this as its count, so slots past it are
     * never shown.
     */
    int item_count;
    /**
     * Rows in display order: white heading, white entries, black heading, black entries.
     */
    repertoire_entry[] items;
    /**
     * Parallel to white_ids by index, both split from the same response; black_names and black_ids
     * pair the same way.
     */
    String[] white_names;
    String[] white_ids;
    String[] black_names;
    String[] black_ids;
    int white_count;
    int black_count;
    private String PREFERENCE_FILE = "chessvispref";
    private final int VIEW_ACTIVITY_CODE = 101;
    private final int COPY_ACTIVITY_CODE = 102;
    /**
     * The entry currently highlighted, kept so the next tap can clear its background before
     * highlighting another.
     */
    repertoire_entry selected_for_tree_view;
    String selected_for_tree_view_id;

    /**
     * Entry types double as adapter view types, so getItemViewType can return them unchanged.
     */
    public static final int LIBRARY_SEPARATOR = 1;
    public static final int LIBRARY_TEXT_ONLY = 2;

    int width;
    int height;

    int repertoire_list_height;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // prepare layout
        set_layout_direction();
        setContentView(R.layout.activity_repertoire_library);
        // preparation activity complete
        setup_screen_elements();
        // When state is being restored, onRestoreInstanceState rebuilds the list from the bundle
        // instead of asking the server again.
        if (savedInstanceState == null) {
            request_get_repertoire_library();
        }
    }


    /**
     * Sizes the list, the button row and the two bottom buttons from the screen size, since the
     * layout does not size them itself.
     */
    private void setup_screen_elements()
    {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        width = size.x;
        height = size.y;
        height -= getStatusBarHeight();
        TextView repertoire_library_title = findTextView(R.id.repertoire_library_title);
        repertoire_library_title.setText(get_string_by_name("repertoire_library_title"));
        // Measuring with zero specs asks for the title's natural height before layout has run, so
        // it can be subtracted below.
        repertoire_library_title.measure(0,0);
        int repertoire_library_title_height = repertoire_library_title.getMeasuredHeight();
        int view_element_height;
        boolean portrait = isPortrait();
        if (portrait) {
            view_element_height = (int)(height * 0.07f);
        } else {
            view_element_height = (int)(width * 0.07f);
        }
        // The list gets what is left after the title and three element heights; for a 1860-pixel
        // portrait height, elements of 130 and a title of 80, that is 1860 - 390 - 80 = 1390.
        repertoire_list_height = height - view_element_height - repertoire_library_title_height - (2 * view_element_height);
        int repertoire_list_width = width;
        // repertoire list view
        mylib.set_list_width_height(findById(R.id.library_list_view), repertoire_list_width, repertoire_list_height);
        // contribute text view
        TextView repertoire_library_contribute = findTextView(R.id.repertoire_library_contribute);
        repertoire_library_contribute.setText(get_string_by_name("repertoire_library_contribute"));
        // buttons at bottom
        Button viewer_button = findById(R.id.viewer_button);
        viewer_button.setText(get_string_by_name("universal_button_viewer"));
        Button copy_button = findById(R.id.copy_button);
        copy_button.setText(get_string_by_name("universal_button_copy"));
        // The two buttons split the width evenly and share the element height with their row.
        mylib.set_button_width_height(viewer_button,width / 2, view_element_height);
        mylib.set_button_width_height(copy_button,width / 2, view_element_height);
        LinearLayout button_layout = findById(R.id.opening_button_layout);
        mylib.set_linear_layout_width_height(button_layout, width, view_element_height);
    }

    /**
     * Returns the white heading at index 0 and the black heading at index 1; setup_list relies on
     * that order.
     */
    public String[] build_repertoire_library_headings()
    {
        List<String> repertoire_library_list;
        repertoire_library_list = new ArrayList<String>();
        repertoire_library_list.add("--- " + get_string_by_name("opening_repertoire_library_white") + " ---");
        repertoire_library_list.add("--- " + get_string_by_name("opening_repertoire_library_black") + " ---");
        String[] all_headings = new String[repertoire_library_list.size()];
        repertoire_library_list.toArray(all_headings);
        return(all_headings);
    }

    /**
     * Fills items from the parsed arrays starting at item_count and attaches a new adapter;
     * callers must have sized items and set item_count first.
     */
    private void setup_list()
    {
        String[] headings;
        headings = build_repertoire_library_headings();
        // The slot index is taken before the increment, so the index passed to the entry is one
        // more than its slot: the first heading lands in slot 0 with index 1.
        items[item_count++] = new repertoire_entry(LIBRARY_SEPARATOR,headings[0], item_count, "");
        // Splitting an empty string yields one empty element, so the count, not the array length,
        // decides whether the group has entries; the unused slot left in items stays beyond
        // item_count.
        if (white_count > 0) {
            for (int i = 0; i < white_ids.length; i++) {
                items[item_count++] = new repertoire_entry(LIBRARY_TEXT_ONLY, white_names[i], item_count, white_ids[i]);
            }
        }
        items[item_count++] = new repertoire_entry(LIBRARY_SEPARATOR,headings[1], item_count, "");
        if (black_count > 0) {
            for (int i = 0; i < black_ids.length; i++) {
                items[item_count++] = new repertoire_entry(LIBRARY_TEXT_ONLY, black_names[i], item_count, black_ids[i]);
            }
        }
        ListView repertoire_library_list = findById(R.id.library_list_view);
        CustomAdapter adapter = new CustomAdapter(this, R.id.list_element_text, items);
        repertoire_library_list.setAdapter(adapter);
    }

    /**
     * Handles a tap on a row's text view, which expects its parent to be the row whose tag getView
     * set to a ViewHolder.
     */
    public void list_element_text_click(View view)
    {
        LinearLayout tapped = (LinearLayout)view.getParent();
        ViewHolder holder = (ViewHolder)tapped.getTag();
        // The old entry is cleared only if it has been drawn, because its view_holder stays null
        // until getView runs for it.
        if (selected_for_tree_view != null) {
            // deselect
            if (selected_for_tree_view.view_holder != null) {
                selected_for_tree_view.view_holder.text_view.setBackgroundResource(R.color.list_element_text_only_background);
                selected_for_tree_view.tree_view_select = false;
            }
        }
        // select
        view.setBackgroundResource(R.color.list_element_text_only_selected_background);
        // Selection lives on the entry as well as the view, so getView can repaint it correctly
        // when rows are recycled.
        selected_for_tree_view = holder.entry;
        selected_for_tree_view_id = holder.entry.id;
        holder.entry.tree_view_select = true;
        // turn on lower buttons
        Button viewer_button = findById(R.id.viewer_button);
        viewer_button.setEnabled(true);
        Button copy_button = findById(R.id.copy_button);
        copy_button.setEnabled(true);
        // tell server selected opening
        request_update_repertoire_id(selected_for_tree_view_id);
    }

    /**
     * Opens the tree viewer on the "library" slot, so it shows whatever id the last tap sent to
     * the server.
     */
    public void viewer_click(View view)
    {
        Intent viewer_tree_view_intent = new Intent(this,OpeningRepTreeActivity.class);
        viewer_tree_view_intent.putExtra("from","justlook");
        viewer_tree_view_intent.putExtra("slot_id","library");
        startActivityForResult(viewer_tree_view_intent,VIEW_ACTIVITY_CODE);

    }

    /**
     * The copy request carries no id; the server copies the entry last sent by
     * request_update_repertoire_id.
     */
    public void copy_click(View view)
    {
        request_copy_library_repertoire();
    }


    /**
     * Returns RESULT_OK with an empty intent; the back key ends up here too.
     */
    public void repertoire_library_done_click(View view)
    {
        Intent return_intent = new Intent();
        setResult(RESULT_OK, return_intent);
        finish();
    }

    /**
     * Posts to the library endpoint with the stored cookie; the reply is handled by
     * process_repertoire_library_callback.
     */
    private void request_get_repertoire_library()
    {
        String url = getSharedPreferenceString(PREFERENCE_FILE, "url");
        String cookie = getSharedPreferenceString(PREFERENCE_FILE, "cookie");
        int dummy = getSharedPreferenceInt(PREFERENCE_FILE, "dummy", 0);
        Ion.with(this)
                .load(url + "get2_repertoire_manager.php")
                .setHeader("Connection", "close")
                .setTimeout(30000)
                .setBodyParameter("cook", "3")
                .setBodyParameter("cookie", cookie)
                .setBodyParameter("download", "")
                .setBodyParameter("action", "3")
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        process_repertoire_library_callback(e, result);
                    }
                });
    }

    /**
     * Reports a transport error or an "error" field and stops; otherwise parses the counts and
     * tab-joined name and id strings and builds the list.
     */
    private void process_repertoire_library_callback(Exception e, JsonObject result)
    {
        if (e != null) {
            show_io_error(e,null,"repertoire library");
            return;
        }
        if (result.has("error")) {
            show_io_error(null, result, "repertoire library");
            return;
        }
        update_cookie(result);
        white_count = result.get("white_count").getAsInt();
        black_count = result.get("black_count").getAsInt();
        // Each field is one string joined by tabs; names and ids must split into the same number
        // of parts to stay aligned.
        white_names = result.get("white_name").getAsString().split("\t");
        white_ids = result.get("white_id").getAsString().split("\t");
        black_names = result.get("black_name").getAsString().split("\t");
        black_ids = result.get("black_id").getAsString().split("\t");
        item_count = 0;
        // Two extra slots hold the white and black headings.
        items = new repertoire_entry[2 + white_ids.length + black_ids.length];
        setup_list();
    }

    /**
     * Records the chosen library entry on the server under the "library" slot; the response only
     * refreshes the cookie.
     */
    private void request_update_repertoire_id(String id)
    {
        String url = getSharedPreferenceString(PREFERENCE_FILE, "url");
        String cookie = getSharedPreferenceString(PREFERENCE_FILE, "cookie");
        int dummy = getSharedPreferenceInt(PREFERENCE_FILE, "dummy", 0);
        Ion.with(this)
                .load(url + "set2_repertoire_id.php")
                .setHeader("Connection", "close")
                .setTimeout(30000)
                .setBodyParameter("cook", "3")
                .setBodyParameter("cookie", cookie)
                .setBodyParameter("id", id)
                .setBodyParameter("slot_id", "library")
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        process_update_repertoire_id_callback(e, result);
                    }
                });
    }
    private void process_update_repertoire_id_callback(Exception e, JsonObject result)
    {
        if (e != null) {
            show_io_error(e,null,"update library rep id");
            return;
        }
        if (result.has("error")) {
            show_io_error(null, result, "update library rep id");
            return;
        }
        update_cookie(result);
    }

    /**
     * Asks the server to copy the selected library repertoire into the user's own set.
     */
    private void request_copy_library_repertoire()
    {
        String url = getSharedPreferenceString(PREFERENCE_FILE, "url");
        String cookie = getSharedPreferenceString(PREFERENCE_FILE, "cookie");
        int dummy = getSharedPreferenceInt(PREFERENCE_FILE, "dummy", 0);
        Ion.with(this)
                .load(url + "copy_library_rep.php")
                .setHeader("Connection", "close")
                .setTimeout(30000)
                .setBodyParameter("cook", "3")
                .setBodyParameter("cookie", cookie)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        process_copy_library_repertoire_callback(e, result);
                    }
                });
    }

    /**
     * After the usual error checks, the "newname" field names the created copy, and the user is
     * told the outcome in an alert.
     */
    private void process_copy_library_repertoire_callback(Exception e, JsonObject result)
    {
        if (e != null) {
            show_io_error(e,null,"copy library rep");
            return;
        }
        if (result.has("error")) {
            show_io_error(null, result, "copy library rep");
            return;
        }
        update_cookie(result);
        String new_name = result.get("newname").getAsString();
        String alert_message;
        // An empty name means nothing was copied, so the copy-error text is shown instead.
        if (new_name.equals("")) {
            alert_message = get_string_by_name("opening_repertoire_library_copy_error");
        } else {
            alert_message = get_string_by_name("opening_repertoire_copied") + " " + new_name;
        }
        SimpleDialog.with(this).showAlertDialog(alert_message);

    }


    /**
     * Tagged on each row view so taps and recycled views can find both the text view and the entry
     * currently shown.
     */
    public class ViewHolder {
        TextView text_view;
        repertoire_entry entry;
        public ViewHolder(repertoire_entry e)
        { entry = e; }
    }

    /**
     * One list row: a heading or a named repertoire with its server id; headings carry an empty
     * id.
     */
    public class repertoire_entry {
        String name;
        int entry_type;
        boolean selected;
        int index;
        ViewHolder view_holder;
        /**
         * True while this entry is the highlighted one; getView reads it to choose the background.
         */
        boolean tree_view_select;
        String id;

        public repertoire_entry(int entry_type, String name, int index, String id)
        {
            this.name = name;
            this.entry_type = entry_type;
            this.index = index;
            this.id = id;
            selected = false;
            view_holder = null;
        }
    }

    /**
     * Serves items to the list, using a separate layout for headings and for entries.
     */
    public class CustomAdapter extends ArrayAdapter {

        repertoire_entry[] repertoires;

        /**
         * Uses item_count rather than the array length, so unfilled slots are never requested.
         */
        public int getCount() { return(item_count); }

        // getItemViewType returns the entry type itself, up to LIBRARY_TEXT_ONLY (2).
        public int getViewTypeCount() { return(3); }

        public int getItemViewType(int position) {
            return (repertoires[position].entry_type);
        }

        public CustomAdapter(Context context, int textViewResourceId,
                             repertoire_entry[] objects) {
            super(context, textViewResourceId, objects);
            repertoires = objects;
        }

        /**
         * Inflates a layout by entry type only when no recycled view exists; a recycled view
         * always has the same type because the view type equals entry_type.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            repertoire_entry r = repertoires[position];
            // New rows get a ViewHolder stored as the view's tag; recycled ones reuse it.
            if (convertView == null) {
                holder = new ViewHolder(r);
                if (r.entry_type == LIBRARY_SEPARATOR) {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_element_separator_red, null);
                } else if (r.entry_type == LIBRARY_TEXT_ONLY) {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_element_text_only, null);
                }
                holder.text_view = convertView.findViewById(R.id.list_element_text);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // clicking external needs r
            holder.entry = r;
            // The holder is rebound to the current entry before drawing, since a recycled view may
            // have shown a different entry.
            holder.text_view.setText(r.name);
            // Headings keep their layout's own background; only text rows are reset when not
            // selected.
            if (r.tree_view_select) {
                holder.text_view.setBackgroundResource(R.color.list_element_text_only_selected_background);
            } else if (r.entry_type != LIBRARY_SEPARATOR) {
                holder.text_view.setBackgroundResource(R.color.list_element_text_only_background);
            }
            // Links the entry back to its holder so a later tap elsewhere can clear its highlight.
            r.view_holder = holder;
            return convertView;
        }
    }

    /**
     * Back leaves the screen the same way the done button does.
     */
    @Override
    public void onBackPressed()
    {
        repertoire_library_done_click(null);
    }

    /**
     * Saves the raw server arrays and selected id rather than items, because entries and holders
     * cannot go into a Bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        outState.putString("selected_for_tree_view_id", selected_for_tree_view_id);
        outState.putInt("white_count",white_count);
        outState.putInt("black_count",black_count);
        outState.putStringArray("white_names", white_names);
        outState.putStringArray("white_ids", white_ids);
        outState.putStringArray("black_names", black_names);
        outState.putStringArray("black_ids", black_ids);
        super.onSaveInstanceState(outState);
    }

    /**
     * Restores the arrays saved by onSaveInstanceState and rebuilds the rows from them.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        selected_for_tree_view_id = savedInstanceState.getString("selected_for_tree_view_id");
        white_count = savedInstanceState.getInt("white_count");
        black_count = savedInstanceState.getInt("black_count");
        white_names = savedInstanceState.getStringArray("white_names");
        white_ids = savedInstanceState.getStringArray("white_ids");
        black_names = savedInstanceState.getStringArray("black_names");
        black_ids = savedInstanceState.getStringArray("black_ids");
        // A screen saved before the library arrived, or after its request failed, asks again.
        if (white_ids == null) {
            request_get_repertoire_library();
            return;
        }
        // item_count starts at zero on a new instance, so setup_list fills from the first slot;
        // the highlight itself is not restored.
        items = new repertoire_entry[2 + white_ids.length + black_ids.length];
        setup_list();
    }

    // nothing to do when a dialog closes
    @Override
    public void onAlertDialogClose(AlertDialog dialog) {}


}
