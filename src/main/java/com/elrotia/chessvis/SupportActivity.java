/*
 * Shows the support menu of five localized topics and sends each choice to another screen. The
 * language and contact entries open their own activities. All other entries open HelpActivity with
 * a page key picked by list position. The labels are looked up by string name, so after the
 * language screen returns, onActivityResult resets the translation state and rebuilds both the
 * title texts and the list. That rebuild makes them show the newly chosen language.
 */
package com.elrotia.chessvis;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class SupportActivity extends HenryActivity {
    /**
     * Tags the language screen's launch so that onActivityResult can tell its result apart and
     * rebuild the localized labels.
     */
    private final int LANGUAGE_ACTIVITY_CODE = 114;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        set_layout_direction();
        setContentView(R.layout.activity_support);
        setup_text();
        setup_list();
    } // onCreate

    private void setup_text() {
        TextView title = findById(R.id.about_title);
        title.setText(get_string_by_name("support_lang_menu_title"));
        Button done = findButton(R.id.support_menu_done);
        done.setText(get_string_by_name("universal_button_done"));
    }

    /**
     * The order of this list fixes positions 0 to 4 as seen by onItemClick, so it must stay in
     * step with the help_pages array and the switch there.
     */
    public String[] build_support_menu() {
        List<String> list = new ArrayList<String>();
        list.add(get_string_by_name("support_menu_introduction"));
        list.add(get_string_by_name("support_menu_language"));
        list.add(get_string_by_name("support_menu_contact"));
        list.add(get_string_by_name("support_menu_whatsnew"));
        list.add(get_string_by_name("support_menu_terms"));
        return list.toArray(new String[list.size()]);
    } // build help topic menu

    private void setup_list() {
        String[] menu_strings = build_support_menu();
        final ArrayAdapter adapter = new ArrayAdapter(this,
                R.layout.list_element_menu, menu_strings);
        ListView list = $(R.id.support_menu_view);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
    }

    public void support_menu_done(View view) {
        finish();
    }

    @Override
    public void onItemClick(ListView parent, int position) {
        // Indexed by list position, so index i must name the page for menu entry i. Entries 1 and
        // 2 are never opened here, because those positions return in the switch first, but they
        // keep the later indexes aligned.
        String[] help_pages = {
                "support_intro",
                "support_language",
                "support_contact",
                "support_whatsnew",
                "support_tos"
        };
        switch (position) {
            case 1:
                Intent intent = new Intent(this, LanguageActivity.class);
                startActivityForResult(intent, LANGUAGE_ACTIVITY_CODE);
                return;
            case 2:
                Intent intent2 = new Intent(this, ContactActivity.class);
                intent2.putExtra("is_repertoire", false);
                startActivity(intent2);
                return;
            default:
                /* all other items open a help page */
        }
        Intent intent = new Intent(this, HelpActivity.class);
        intent.putExtra("page", help_pages[position]);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs for any resultCode, including a cancelled language screen. The translation state is
        // reset first, then every label is fetched again by name so the menu shows the current
        // language.
        if (requestCode == LANGUAGE_ACTIVITY_CODE) {
            reset_translation_state();
            setup_text();
            setup_list();
        }
    }

} // SupportActivity
