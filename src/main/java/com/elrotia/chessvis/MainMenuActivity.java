/*
 * Sets the app up at launch and routes to its main screens. onCreate stores the built-in server
 * address when none is stored, sets the "dummy" flag once, and fills the list with translated
 * titles. A tap starts the screen at the tapped row's index and passes it the subscriber flag and
 * the public key string. Any result that comes back can raise the flag, and it always rebuilds the
 * list so that a changed language shows at once.
 */
package com.elrotia.chessvis;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import stanford.androidlib.SimplePreferences;

/**
 * The launcher: points the app at its server when no address is stored yet, marks a fresh install
 * as an anonymous device, and lists the screens that no other screen starts.
 */
public class MainMenuActivity extends HenryActivity {
    /**
     * The preferences file shared with the other screens; VideoShowActivity reads the "url" stored
     * here under the same file name.
     */
    private final String PREFERENCE_FILE = "chessvispref";
    private final int MENU_ACTIVITY_CODE = 130;
    /**
     * menu_keys and menu_screens are parallel arrays, because the tapped row's position indexes
     * both; an entry added to one needs its partner at the same index in the other.
     */
    String[] menu_keys = {"visualize_menu_title", "static_board_title", "move_menu_title", "server_graph_title_puzzles",
            "universal_blindfold", "opening_menu_title", "repertoire_menu_title", "mygame_menu_title", "main_menu_videos",
            "myaccount_heading", "main_menu_support", "main_menu_subscribe"};
    Class<?>[] menu_screens = {VisualizeMenuActivity.class, StaticMenuActivity.class, MoveMenuActivity.class, MateMenuActivity.class,
            BlindMenuActivity.class, OpeningMenuActivity.class, RepertoireMenuActivity.class, MyGameMenuActivity.class, VideoMenuActivity.class,
            AccountActivity.class, SupportActivity.class, SubscriberBlurbActivity.class};
    /** 1 once the Subscribe screen reports a purchase. */
    int user_is_a_subscriber = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        set_layout_direction();
        // Only an empty stored address is replaced with the built-in one, so an address saved
        // earlier is kept.
        if (getSharedPreferenceString(PREFERENCE_FILE, "url").isEmpty())
            setSharedPreference(PREFERENCE_FILE, "url", getString(R.string.server_url));
        // A fresh install is an anonymous device until the server says otherwise.
        if (!getSharedPreferences(PREFERENCE_FILE, MODE_PRIVATE).contains("dummy"))
            SimplePreferences.with(this).setShared(PREFERENCE_FILE, "dummy", 1);
        setContentView(R.layout.activity_main_menu);
        setup_list();
    }

    private void setup_list() {
        // Titles are looked up by resource name on every call, which is why calling this again
        // after a language change relabels the rows.
        String[] menu_strings = new String[menu_keys.length];
        for (int i = 0; i < menu_keys.length; i++)
            menu_strings[i] = get_string_by_name(menu_keys[i]);
        ListView list = $(R.id.main_menu_view);
        list.setAdapter(new ArrayAdapter<>(this, R.layout.list_element_menu, menu_strings));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(ListView parent, int position) {
        Intent intent = new Intent(this, menu_screens[position]);
        intent.putExtra("is_subscriber", user_is_a_subscriber);
        intent.putExtra("k", getString(R.string.play_public_key));
        // Every screen shares one request code and onActivityResult ignores it, so a purchase
        // reported by any screen is seen.
        startActivityForResult(intent, MENU_ACTIVITY_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The flag only goes from 0 to 1; a result without the extra leaves it unchanged.
        if (data != null && data.getIntExtra("subscriber", 0) == 1)
            user_is_a_subscriber = 1;
        // A language chosen under Support relabels the menu.
        reset_translation_state();
        setup_list();
    }
}
