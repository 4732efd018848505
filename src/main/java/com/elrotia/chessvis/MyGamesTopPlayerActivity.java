/*
 * Shows a list of top players fetched from the server and opens a player's games on the opening
 * board when one is tapped. The list starts with a single loading row whose id is empty. The
 * server reply replaces the parallel name and id arrays with tab-split strings and rebuilds the
 * adapter. Done and back both finish with RESULT_OK.
 */
package com.elrotia.chessvis;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

@SuppressWarnings("EmptyMethod")
public class MyGamesTopPlayerActivity extends HenryActivity {

    /**
     * Parallel arrays in which index i of each describes the same row. The placeholder's empty id
     * marks it as not a player.
     */
    String[] top_player_names = new String[]{"Loading Names"};
    String[] top_player_ids = new String[]{""};
    private final String PREFERENCE_FILE = "chessvispref";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        set_layout_direction();
        setContentView(R.layout.activity_my_games_top_player);
        setup_text();
        // Swaps the placeholder text for the localized string before the list is first built from
        // it.
        top_player_names[0] = get_string_by_name("top_players_loading_names");
        setup_list();
        request_top_players();
    }

    private void setup_text() {
        Button top_player_done_button = findButton(R.id.top_player_done);
        TextView top_player_title = findTextView(R.id.top_player_title);

        top_player_done_button.setText(get_string_by_name("universal_button_done"));
        top_player_title.setText(get_string_by_name("top_player_title"));
    }


    /**
     * Each call makes a new adapter over the current names array, so it must run again whenever
     * the arrays are replaced.
     */
    private void setup_list() {
        ArrayAdapter arrayAdapter = new ArrayAdapter<String>(this, R.layout.list_element_menu, top_player_names);
        ListView listView = $(R.id.top_player_list_view);
        listView.setAdapter(arrayAdapter);
        listView.setOnItemClickListener(this);
    }

    public void top_player_done(View view) {
        Intent intent = new Intent();

        setResult(RESULT_OK, intent);
        finish();
    }
    @Override
    public void onBackPressed() {
        top_player_done(null);
    }

    /**
     * Taps on the loading row are ignored because its id is empty. Any other row passes its id and
     * name to OpeningBoardActivity to show that player's games.
     */
    @Override
    public void onItemClick(ListView parent, int index) {
        String id = top_player_ids[index];
        String name = top_player_names[index];
        if (id.isEmpty()) {
            return;
        }
        Intent opening_board_intent = new Intent(this, OpeningBoardActivity.class);
        opening_board_intent.putExtra("from", "menu");
        opening_board_intent.putExtra("do_rep", false);
        opening_board_intent.putExtra("user_games", true);
        opening_board_intent.putExtra("top_id", id);
        opening_board_intent.putExtra("top_name", name);
        startActivity(opening_board_intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void request_top_players() {
        String url = getSharedPreferenceString(PREFERENCE_FILE, "url");
        String cookie = getSharedPreferenceString(PREFERENCE_FILE, "cookie");
        int dummy = getSharedPreferenceInt(PREFERENCE_FILE, "dummy", 0);

        // android async Ion
        Ion.with(this)
                .load(url + "get7_top_players.php")
                .setHeader("Connection", "close")
                .setTimeout(30000)
                .setBodyParameter("cook", "3")
                .setBodyParameter("cookie", cookie)
                .setBodyParameter("dummy", String.valueOf(dummy))
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        process_top_players_callback(e, result);
                    }
                });
    }

    /**
     * Both strings are split on tabs, so "A\tB" gives two rows. Each name is paired with the id at
     * the same index, so the server must send the same number of each.
     */
    private void process_top_players_callback(Exception e, JsonObject result) {
        if (e != null) {
            show_io_error(e, null, "top players");
            return;
        }
        if (result.has("error")) {
            show_io_error(null, result, "top players");
            return;
        }
        update_cookie(result);

        top_player_names = result.get("names").getAsString().split("\t");
        top_player_ids = result.get("ids").getAsString().split("\t");
        setup_list();
    }
}
