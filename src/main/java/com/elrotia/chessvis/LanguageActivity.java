/*
 * Lets the user choose a display language and a translation type (production or latest) from a
 * two-section radio list, then saves the choice and fetches translated strings. onCreate reads the
 * saved locale and flag from preferences, sizes the screen and asks the server for the language
 * list. The reply fills the parallel code and label arrays, resizes the bottom button area from
 * the translator counts, and builds the rows that CustomAdapter draws. Row clicks change
 * current_locale_code or current_translation_flag and redraw the list; while the checked language
 * row is drawn, the translator buttons are enabled or disabled, and those buttons post an update
 * request whose reply text is shown in a dialog.
 */
package com.elrotia.chessvis;

import android.content.Context;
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
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;

import java.util.ArrayList;
import java.util.List;

import stanford.androidlib.SimpleDialog;

public class LanguageActivity extends HenryActivity
{

    /**
     * Shared preferences file that holds the server url, cookie, dummy counter, saved locale and
     * translation flag.
     */
    private String PREFERENCE_FILE = "chessvispref";

    private ListView listView;

    CustomAdapter customAdapter;
    /**
     * country_codes and display_lines are parallel: a language row at position tt shows
     * display_lines[tt] and selects country_codes[tt]; language_count, not the split length,
     * bounds the reads.
     */
    int language_count = 0;
    String[] country_codes;
    String[] display_lines;

    /**
     * Both counts stay 0 until the language reply arrives, so the first setup_screen_elements call
     * collapses the translator buttons; they bound the loops over the two language arrays below,
     * because splitting an empty string still yields one empty element.
     */
    int can_update_count = 0;
    int make_production_count = 0;
    String[] can_update_languages;
    String[] make_production_languages;
    String system_locale;

    /**
     * An empty locale code stands for the device locale, which request and button checks replace
     * with system_locale.
     */
    String original_locale_code = "";
    String current_locale_code = "";

    /**
     * Flag values come from translation_codes; "P" is the default when nothing is saved.
     */
    String original_translation_flag = "";
    String current_translation_flag = "";

    int item_count = 0;

    boolean a_value_changed = false;

    /**
     * Screen size minus the status bar, filled by setup_screen_elements.
     */
    int width;
    int height;
    int language_list_height;

    /**
     * Used as view type numbers by CustomAdapter, so they must stay within 0 and
     * getViewTypeCount() - 1.
     */
    public static final int LANGUAGE_RADIOBUTTON = 0;
    public static final int LANGUAGE_SEPARATOR = 1;


    /**
     * Indexed by a translation row's index_into_language_value_array, so the order must match
     * build_translation_values: row 0 (production) is "P", row 1 (latest) is "B".
     */
    public static final String[] translation_codes = {"P", "B"};


    /**
     * Stored as the row view's tag; radio_button stays null for separator rows, and position is
     * rewritten on every getView so click handlers find the right entry in items.
     */
    public class ViewHolder {

        TextView text_view;
        RadioButton radio_button;
        int position;

        public ViewHolder(int position)
        {
            this.position = position;
        }
    }

    /**
     * One list row: entry_type picks the layout, which_collection is 0 for the translation section
     * and 1 for the language section, and index_into_language_value_array indexes
     * translation_codes or country_codes accordingly.
     */
    public class language_info_for_list {
        String name;
        int entry_type;
        int index;
        int index_into_language_value_array;
        int which_collection;

        public language_info_for_list(int entry_type, String name, int index, int index_into_language_value_array, int which_collection)
        {
            this.name = name;
            this.entry_type = entry_type;
            this.index = index;
            this.index_into_language_value_array = index_into_language_value_array;
            this.which_collection = which_collection;
        }
    }



    /**
     * The layout is set before the setup calls that look up its views, and items plus both current
     * values exist before the request, since the reply builds the rows and compares them with
     * these values.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        set_layout_direction();

        setContentView(R.layout.activity_language);
        items = new language_info_for_list[200];

        setup_text();
        setup_screen_elements();

        original_locale_code = getSharedPreferenceString(PREFERENCE_FILE, "locale", "");
        current_locale_code = original_locale_code;

        original_translation_flag = getSharedPreferenceString(PREFERENCE_FILE, "translation_flag", "P");
        current_translation_flag = original_translation_flag;

        system_locale = get_system_locale();

        request_languages();

    }

    /**
     * Button and title labels come from named string lookups, so they follow the stored
     * translation.
     */
    private void setup_text()
    {
        findButton(R.id.language_list_done).setText(get_string_by_name("universal_button_save"));
        findTextView(R.id.language_list_title).setText(get_string_by_name("support_menu_language"));
    }

    /**
     * Runs once in onCreate and again after the language reply. A fixed 12% strip of the screen's
     * long side (height in portrait, width in landscape) is reserved for either the buttons or the
     * contribute text, so the list height is the same either way; e.g. 1920 high minus a 72 status
     * bar gives 1848, the strip is (int)(1848 * 0.12) = 221, and a 100-pixel title leaves a
     * 1527-pixel list.
     */
    private void setup_screen_elements()
    {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        width = size.x;
        height = size.y;
        // subtract statusbar
        height -= getStatusBarHeight();

        TextView title_view = findTextView(R.id.language_list_title);
        // A measure spec of 0 is UNSPECIFIED with size 0, so the title reports its natural height.
        title_view.measure (0, 0);
        int title_height = title_view.getMeasuredHeight();

        // leave room at bottom for buttons that may show up (contribute button or make production button)
        int minimum_button_area = isPortrait() ? height : width;
        float percentage = 0.12F;
        minimum_button_area = (int) (minimum_button_area * percentage);

        TextView tv = findTextView(R.id.language_contribute);
        Button production_button = findButton(R.id.make_production_button);
        Button update_button = findButton(R.id.update_latest_button);
        LinearLayout ll = findById(R.id.language_button_layout);

        // Buttons show when the user may update or promote any language; the update button is
        // enabled here and later narrowed per language by update_translator_buttons.
        if ( (make_production_count > 0) ||
             (can_update_count > 0) )
        {
            update_button.setEnabled(true);
            // The first call may have collapsed both buttons, so they get their height back.
            production_button.setHeight(minimum_button_area);
            update_button.setHeight(minimum_button_area);

            tv.setHeight(0);        // hide contribute text

            // Without production rights the production button keeps its height but is blank and
            // disabled.
            if (make_production_count > 0) {

                production_button.setText("Make Production");

                production_button.setEnabled(true);
            }
            else {
                production_button.setText("");
                production_button.setEnabled(false);
            }

            mylib.set_linear_layout_width_height(ll, width, minimum_button_area);
        }
        else {
            // make_production_count == 0 and can_update_count == 0
            production_button.setHeight(0);
            update_button.setHeight(0);

            mylib.set_linear_layout_width_height(ll, width, 0);

            tv.setHeight(minimum_button_area);
        }


        language_list_height = height - title_height - minimum_button_area;

        ListView lv = findById(R.id.language_list_view);
        mylib.set_list_width_height(lv, width, language_list_height);
    }


    /**
     * Posts the stored cookie and dummy value to the language endpoint with a 30-second timeout;
     * the result is handled in process_languages_callback.
     */
    private void request_languages()
    {
        String url = getSharedPreferenceString(PREFERENCE_FILE, "url");
        String cookie = getSharedPreferenceString(PREFERENCE_FILE, "cookie");
        String dummy = String.valueOf(getSharedPreferenceInt(PREFERENCE_FILE, "dummy", 0));

        Ion.with(this)
                .load(url + "get501_languages.php")
                .setHeader("Connection", "close")
                .setTimeout(30000)
                .setBodyParameter("cook", "3")
                .setBodyParameter("cookie", cookie)
                .setBodyParameter("dummy", dummy)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>()
                {
                    @Override
                    public void onCompleted(Exception e, JsonObject json)
                    {
                        process_languages_callback(e, json);
                    }
                });
    }
    /**
     * A transport exception or an "error" key in the reply shows an error and returns, leaving the
     * list empty. Otherwise the reply must carry lang_count, lang_values, lang_strings,
     * update_count, production_count, update_langs and production_langs, the list fields as
     * tab-separated strings.
     */
    private void process_languages_callback(Exception e, JsonObject json)
    {
        if (e != null)
        {
            show_io_error(e, null, "language info");
            return;
        }

        if (json.has("error"))
        {
            show_io_error(null, json, "language info");
            return;
        }

        update_cookie(json);

        language_count = json.get("lang_count").getAsInt();

        country_codes = json.get("lang_values").getAsString().split("\t");

        display_lines = json.get("lang_strings").getAsString().split("\t");

        can_update_count = json.get("update_count").getAsInt();

        make_production_count = json.get("production_count").getAsInt();

        can_update_languages = json.get("update_langs").getAsString().split("\t");

        make_production_languages = json.get("production_langs").getAsString().split("\t");


        // now that 'can_update_count' and 'make_production_count' have been retrieved we can
        // enable or disable the translator buttons
        setup_screen_elements();

        // Called after the counts and arrays are set, since rows read display_lines and drawing
        // reads country_codes and the translator lists.
        build_list_array();

        // when this returns from backend, repaint the list
        ListView lv = findById(R.id.language_list_view);
        lv.invalidate();
    }

    /**
     * Enables each shown translator button only if the language appears among the first count
     * entries of its list; e.g. update_langs "de\tfr" with count 2 and "fr" selected enables the
     * update button. A button whose count is 0 is left as setup_screen_elements set it.
     */
    private void update_translator_buttons(String lang_code)
    {
        if (lang_code.equals("")) {
            lang_code = system_locale;
        }

        boolean flag;

        if (can_update_count > 0) {
            flag = false;
            for (int i=0; i < can_update_count; i++) {
                if (can_update_languages[i].equals(lang_code)) {
                    flag = true;
                    break;
                }
            }
            Button update_button = findButton(R.id.update_latest_button);
            update_button.setEnabled(flag);
        }

        if (make_production_count > 0) {
            flag = false;
            for (int i=0; i < make_production_count; i++) {
                if (make_production_languages[i].equals(lang_code)) {
                    flag = true;
                    break;
                }
            }
            Button production_button = findButton(R.id.make_production_button);
            production_button.setEnabled(flag);
        }
    }

    /**
     * Stores both selections, then finishes at once if the language in use reads "en"; otherwise
     * request_translation fetches strings and finishes only when its reply succeeds, so on an
     * error the screen stays open.
     */
    public void language_list_done_click(View v)
    {

        // update our activity copy to what user selected
        set_language_to_use(current_locale_code);
        set_translation_type_to_use(current_translation_flag);

        // if done and english locale then done here
        if (get_language_to_use().equals("en")) {
            finish();
            return;
        }

        // fetch and save the translation
        request_translation();
    }

    // get back button clicked - make it the same as okay
    @Override
    public void onBackPressed()
    {
        // Back acts like the save button, so leaving the screen always keeps the current
        // selection.
        language_list_done_click(null);
    }


    /**
     * Sends the resolved locale, the translation type in use, a fixed lastnew value and the time
     * of the newest stored translation for the selected code and flag.
     */
    private void request_translation()
    {
        String url = getSharedPreferenceString(PREFERENCE_FILE, "url");
        String cookie = getSharedPreferenceString(PREFERENCE_FILE, "cookie");
        String dummy = String.valueOf(getSharedPreferenceInt(PREFERENCE_FILE, "dummy", 0));


        String initial_translation = "2000000000";

        String translation_type = get_type_of_translation_to_use();

        String lang_code = current_locale_code;
        if (lang_code.equals("")) {
            lang_code = system_locale;
        }

        String locale_recent_time = String.valueOf(get_time_of_recent_string_translation(current_locale_code, current_translation_flag));

        Ion.with(this)
                .load(url + "get50_startup_info.php")

                .setHeader("Connection", "close")
                .setTimeout(30000)
                .setBodyParameter("cook", "3")
                .setBodyParameter("cookie", cookie)
                .setBodyParameter("dummy", dummy)
                .setBodyParameter("locale", lang_code)
                .setBodyParameter("transtype", translation_type)
                .setBodyParameter("lastnew", initial_translation)

                .setBodyParameter("lasttrans", locale_recent_time)

                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>()
                {
                    @Override
                    public void onCompleted(Exception e, JsonObject json)
                    {
                        process_translation_callback(e, json);
                    }
                });
    }

    /**
     * An empty trans string stores nothing; on any reply without an error the activity finishes,
     * while a failed request only shows the error.
     */
    private void process_translation_callback(Exception e, JsonObject json)
    {
        if (e != null)
        {
            show_io_error(e, null, "translation info");
            return;
        }

        if (json.has("error"))
        {
            show_io_error(null, json, "translation info");
            return;
        }

        String translated_strings = json.get("trans").getAsString();

        String translation_time = json.get("transtime").getAsString();

        if (!translated_strings.equals("")) {
            insert_translation_strings(translated_strings, translation_time);
        }

        // all done no matter what happens here
        finish();
    }



    /**
     * Two headings wrapped in asterisks: index 0 is the translation section and index 1 the
     * language section, the order build_list_array relies on.
     */
    public String[] build_language_headings()
    {
        List<String> temp_array = new ArrayList<String>();

        String the_line = "*** " + get_string_by_name("language_heading_translation") + " ***";        // Translation section
        temp_array.add(the_line);

        the_line = "*** " + get_string_by_name("support_menu_language") + " ***";
        temp_array.add(the_line);

        String[] final_array = new String[temp_array.size()];
        final_array = temp_array.toArray(final_array);

        return final_array;
    }
    /**
     * Production comes first and latest second, matching translation_codes.
     */
    public String[] build_translation_values()
    {
        List<String> temp_array = new ArrayList<String>();

        String the_line = get_string_by_name("translation_production");
        temp_array.add(the_line);

        the_line = get_string_by_name("translation_latest");
        temp_array.add(the_line);

        String[] final_array = new String[temp_array.size()];
        final_array = temp_array.toArray(final_array);

        return final_array;
    }

    /**
     * Reads the first language_count labels, so the count must not exceed the number of
     * tab-separated labels the server sent.
     */
    public String[] build_available_languages()
    {
        List<String> temp_array = new ArrayList<String>();

        String the_line = "";

        for (int i=0; i < language_count; i++) {
            the_line = display_lines[i];
            temp_array.add(the_line);
        }

        String[] final_array = new String[temp_array.size()];
        final_array = temp_array.toArray(final_array);

        return final_array;
    }



    /**
     * Fixed at 200 slots, so the two headings plus two translation rows leave room for at most 196
     * languages.
     */
    language_info_for_list[] items;

    /**
     * Appends rows in order: heading, two translation rows, heading, one row per language; with 3
     * languages the rows fill slots 0 to 6 and item_count becomes 7. Java evaluates the left index
     * expression first, so each row's index field receives the already incremented count.
     */
    private void build_list_array()
    {
        String[] the_headings = build_language_headings();

        String[] the_lines;

        items[item_count++] = new language_info_for_list(LANGUAGE_SEPARATOR, the_headings[0], item_count, 0, 0);

        the_lines = build_translation_values();

        for (int tt=0; tt < the_lines.length; tt++)
        {
            items[item_count++] = new language_info_for_list(LANGUAGE_RADIOBUTTON, the_lines[tt], item_count, tt, 0);
        }

        items[item_count++] = new language_info_for_list(LANGUAGE_SEPARATOR, the_headings[1], item_count, 1, 0);

        the_lines = build_available_languages();

        for (int tt=0; tt < the_lines.length; tt++)
        {
            items[item_count++] = new language_info_for_list(LANGUAGE_RADIOBUTTON, the_lines[tt], item_count, tt, 1);
        }

        listView = findById(R.id.language_list_view);
        // The adapter gets the whole 200-slot array, but getCount returns item_count, so empty
        // slots are never drawn.
        customAdapter = new CustomAdapter(this, R.id.list_element_text, items);
        listView.setAdapter(customAdapter);
    }

    /**
     * Draws two row types from the shared items array and reads the activity's current selections
     * to decide each radio button's checked state.
     */
    public class CustomAdapter extends ArrayAdapter {

        private language_info_for_list[] objects;

        @Override
        public int getCount()
        {
            return item_count;
        }

        @Override
        public int getItemViewType(int position)
        {
            return objects[position].entry_type;
        }

        @Override
        public int getViewTypeCount()
        {

            // radio button or separator
            return 2;
        }

        public CustomAdapter(Context context, int textViewResId, language_info_for_list[] objects)
        {
            super(context, textViewResId, objects);
            this.objects = objects;
        }

        /**
         * Recycled views arrive only for rows of the same view type, so a reused holder's
         * radio_button matches the row. The checked state is recomputed from the current selection
         * on each call, so a recycled row never keeps a stale check.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            View v = convertView;

            ViewHolder viewHolder = null;

            language_info_for_list the_object = objects[position];
            int list_element_view_type = getItemViewType(position);

            if (convertView == null)
            {
                // Separator rows inflate a layout without a radio button, leaving that holder
                // field null; it is read only for radio rows.
                viewHolder = new ViewHolder(position);


                switch (list_element_view_type)
                {
                    case LANGUAGE_RADIOBUTTON:
                        v = LayoutInflater.from(getContext()).inflate(R.layout.list_element_radiobutton, null);

                        viewHolder.radio_button = v.findViewById(R.id.list_element_radiobutton);
                        break;

                    case LANGUAGE_SEPARATOR:
                        v = LayoutInflater.from(getContext()).inflate(R.layout.list_element_separator, null);
                        break;

                }

                viewHolder.text_view = v.findViewById(R.id.list_element_text);

                v.setTag(viewHolder);
            }
            else
            {
                viewHolder = (ViewHolder) v.getTag();
            }

            // Recycled views may have belonged to another row, so the position is refreshed before
            // the click handler can read it.
            viewHolder.position = position;

            viewHolder.text_view.setText(the_object.name);

            if (list_element_view_type == LANGUAGE_RADIOBUTTON)
            {

                boolean is_clicked = false;
                switch  (the_object.which_collection) {

                    case 0:
                        // translation_flag

                        is_clicked = current_translation_flag.equals(translation_codes[the_object.index_into_language_value_array]);

                        break;

                    case 1:
                        is_clicked = current_locale_code.equals(country_codes[the_object.index_into_language_value_array]);

                        // Drawing the checked language row is what refreshes the translator
                        // buttons after each selection change.
                        if (is_clicked) {
                            // if this button is checked then check translator buttons
                            update_translator_buttons(country_codes[the_object.index_into_language_value_array]);
                        }

                        break;
                }

                // set clicked
                viewHolder.radio_button.setChecked(is_clicked);
            }

            return v;
        }

    }


    /**
     * The clicked view's parent must be the row's LinearLayout carrying the ViewHolder tag.
     * Choosing the value already selected does nothing; otherwise the section's current value
     * changes and notifyDataSetChanged redraws every row, so only one row per section stays
     * checked.
     */
    public void list_element_radiobutton_click(View v)
    {
        LinearLayout ll = (LinearLayout) v.getParent();

        ViewHolder viewHolder = (ViewHolder) ll.getTag();

        boolean is_checked_now = viewHolder.radio_button.isChecked();

        language_info_for_list li = items[viewHolder.position];

        switch (li.which_collection) {

            case 0:
                // translation_flag
                if (!translation_codes[li.index_into_language_value_array].equals(current_translation_flag)) {
                    // translation_flag
                    current_translation_flag = translation_codes[li.index_into_language_value_array];
                    customAdapter.notifyDataSetChanged();
                }
                break;
            // Any collection other than 0 is treated as the language section.
            default:
                if (!country_codes[li.index_into_language_value_array].equals(current_locale_code)) {
                    // locale
                    current_locale_code = country_codes[li.index_into_language_value_array];

                    customAdapter.notifyDataSetChanged();
                }
                break;
        }
    }
    /**
     * Tapping the label behaves like tapping the radio button.
     */
    public void list_element_text_click(View v)
    {
        list_element_radiobutton_click(v);
    }


    /**
     * Posts the resolved language and flag ("1" from the update button, "2" from the production
     * button) to the translation update endpoint; the selection and the screen are left unchanged.
     */
    private void request_update_translations(String flag)
    {
        String url = getSharedPreferenceString(PREFERENCE_FILE, "url");
        String cookie = getSharedPreferenceString(PREFERENCE_FILE, "cookie");
        String dummy = String.valueOf(getSharedPreferenceInt(PREFERENCE_FILE, "dummy", 0));


        String initial_translation = "2000000000";

        String lang_code = current_locale_code;
        if (lang_code.equals("")) {
            lang_code = system_locale;
        }

        Ion.with(this)
                .load(url + "build501_translation_update.php")

                .setHeader("Connection", "close")
                .setTimeout(30000)
                .setBodyParameter("cook", "3")
                .setBodyParameter("cookie", cookie)
                .setBodyParameter("dummy", dummy)
                .setBodyParameter("lang", lang_code)
                .setBodyParameter("flag", flag)

                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>()
                {
                    @Override
                    public void onCompleted(Exception e, JsonObject json)
                    {
                        process_translation_update_callback(e, json);
                    }
                });
    }

    /**
     * On success the reply's done text is shown in an alert; errors are reported the same way as
     * the other requests.
     */
    private void process_translation_update_callback(Exception e, JsonObject json)
    {
        if (e != null)
        {
            show_io_error(e, null, "language translation update");
            return;
        }

        if (json.has("error"))
        {
            show_io_error(null, json, "language translation update");
            return;
        }

        String done = json.get("done").getAsString();

        SimpleDialog.with (this).showAlertDialog(done);
    }

    public void update_latest_click(View v)
    {
        request_update_translations("1");
    }

    public void make_production_click(View v)
    {
        request_update_translations("2");
    }

}
