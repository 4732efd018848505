/*
 * Shows a menu of move-training choices and starts the screen each list position maps to. Most
 * positions start MoveBoardActivity with a "type" extra, or start the piece-options or help
 * screen. Position 0 needs three steps. First it fetches the choice lists and current settings
 * from get50_set_moveoptions.php. Then it hands them to GenericOptionsActivity for editing. When
 * that screen returns with a change, it posts the chosen values to the same endpoint. The fetch
 * callback fills the text/value arrays and original_* fields, and the intent built for the options
 * screen reads them. Done, back and alert close all finish with RESULT_OK.
 */
package com.elrotia.chessvis;

import android.app.AlertDialog;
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

import java.util.ArrayList;
import java.util.List;

public class MoveMenuActivity extends HenryActivity {

    private final String PREFERENCE_FILE = "chessvispref";
    /**
     * Request codes for startActivityForResult; onActivityResult acts only on
     * MOVE_OPTIONS_ACTIVITY_CODE, so results from the other two screens are ignored.
     */
    private final int MOVE_OPTIONS_ACTIVITY_CODE = 107;
    private final int SPECIFIC_PIECE_OPTIONS_ACTIVITY_CODE = 108;
    private final int MOVE_BOARD_ACTIVITY_CODE = 109;

    /**
     * Parallel arrays filled by splitting tab-separated server strings: a display text and its
     * value share the same index, so each text/value pair must split to the same count.
     */
    private String[] move_text_array, piece_text_array, verbal_text_array, show_text_array;
    private String[] move_value_array, piece_value_array, verbal_value_array, show_value_array;
    /**
     * Each original_* is set to the same server value as its current_* counterpart; the original_*
     * values are what the options screen receives as the checked choice.
     */
    private String original_move, original_piece, original_verbal, original_show;
    private String current_move, current_piece, current_verbal, current_show;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        set_layout_direction();
        setContentView(R.layout.activity_move_menu);
        setup_text();
        setup_list();
    }

    private void setup_text()
    {
        Button button;
        TextView textview;

        button = findButton(R.id.move_menu_done);
        textview = findTextView(R.id.move_menu_title);
        button.setText(get_string_by_name("universal_button_done"));
        textview.setText(get_string_by_name("move_menu_title"));
    }

    public String[] build_move_menu_strings()
    {
        List<String> contents = new ArrayList<String>();

        contents.add(get_string_by_name("universal_options"));
        contents.add(get_string_by_name("move_menu_random_location"));
        contents.add(get_string_by_name("move_menu_game_beginning"));
        contents.add(get_string_by_name("move_menu_specific_piece_options"));
        contents.add(get_string_by_name("move_menu_follow_specific_pieces"));
        contents.add(get_string_by_name("universal_help"));
        // The order of these adds fixes the list positions that onItemClick switches on (0 =
        // options … 5 = help), so reordering them means updating that switch.
        return contents.toArray(new String[contents.size()]);
    }

    private void setup_list()
    {
        String[] text = build_move_menu_strings();
        ArrayAdapter adapter = new ArrayAdapter(this, R.layout.list_element_menu,  text);
        ListView listview = $(R.id.move_menu_view);
        listview.setAdapter(adapter);
        // Row taps are routed to this activity's onItemClick(ListView, int) below.
        listview.setOnItemClickListener(this);
    }


    /**
     * Also called with a null view from back and alert close, so it must not touch the view; it
     * returns an empty result Intent.
     */
    public void move_menu_done(View view)
    {
        Intent data = new Intent();
        setResult(RESULT_OK,data);
        finish();
    }

    @Override
    public void onBackPressed()
    {
        move_menu_done(null);  //go back to main menu
    }

    @Override
    public void onItemClick(ListView parent, int position)
    {
        Intent intent;

        // Positions follow build_move_menu_strings; for example, position 4 opens
        // MoveBoardActivity with type "pieces".
        switch (position) {
            case 0:
                request_initial_move_options();
                break;
            case 1:
                intent = new Intent(this, MoveBoardActivity.class);
                intent.putExtra("type", "random");
                startActivityForResult(intent, MOVE_BOARD_ACTIVITY_CODE);
                break;
            case 2:
                intent = new Intent(this, MoveBoardActivity.class);
                intent.putExtra("type", "begin");
                startActivityForResult(intent, MOVE_BOARD_ACTIVITY_CODE);
                break;
            case 3:
                intent = new Intent(this, SpecificPieceOptionActivity.class);
                startActivityForResult(intent, SPECIFIC_PIECE_OPTIONS_ACTIVITY_CODE);
                break;
            case 4:
                intent = new Intent(this, MoveBoardActivity.class);
                intent.putExtra("type", "pieces");
                startActivityForResult(intent, MOVE_BOARD_ACTIVITY_CODE);
                break;
            case 5:
                intent = new Intent(this, HelpActivity.class);
                intent.putExtra("page", "move");
                // Help is started without a request code, so nothing comes back through
                // onActivityResult.
                startActivity(intent);
                break;
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        boolean didchange;
        String piece_choice, move_choice, verbal_choice, show_choice;

        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case MOVE_OPTIONS_ACTIVITY_CODE:
                // A missing "didchange" extra counts as no change, so no save request is sent.
                didchange = data.getBooleanExtra("didchange", false);
                if (!didchange)
                    break;
                // Extras are numbered as in setup_call_to_generic_options: 1 = piece, 2 = move, 3
                // = verbal, 4 = show; the save call takes them in that order.
                piece_choice = data.getStringExtra("current1");
                move_choice = data.getStringExtra("current2");
                verbal_choice = data.getStringExtra("current3");
                show_choice = data.getStringExtra("current4");
                request_save_move_options(piece_choice, move_choice, verbal_choice, show_choice);
                break;
        }
    }

    @Override
    public void onAlertDialogClose(AlertDialog dialog)
    {
        move_menu_done(null);  //return to the main menu when alert is shown due to error
    }

    private void request_initial_move_options()
    {
        String url, cookie;
        String dummy_text;

        url = getSharedPreferenceString(PREFERENCE_FILE, "url");
        cookie = getSharedPreferenceString(PREFERENCE_FILE, "cookie");
        // Stored integer, default 0, sent as text in the "dummy" body field.
        dummy_text = String.valueOf(getSharedPreferenceInt(PREFERENCE_FILE, "dummy", 0));

        // Asynchronous POST to the same endpoint the save uses, but with every setting field sent
        // as "0"; the callback fires once on success, failure or the 30 s timeout.
        Ion.with(this)
                .load(url + "get50_set_moveoptions.php")
                .setHeader("Connection", "close")
                .setTimeout(30000)  // timeout 30 seconds.
                .setBodyParameter("p", "0")
                .setBodyParameter("m", "0")
                .setBodyParameter("c", "0")
                .setBodyParameter("move_audio", "0")
                .setBodyParameter("show_move", "0")
                .setBodyParameter("cook", "3")
                .setBodyParameter("cookie", cookie)
                .setBodyParameter("dummy", dummy_text)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        process_initial_move_options_callback(e, result);
                    }
                });
    }

    private void process_initial_move_options_callback(Exception e, JsonObject result)
    {
        // A transport failure or an "error" key in the JSON ends processing before any field is
        // read, so the arrays keep their earlier values.
        if (e != null) {
            show_io_error(e, null, "initial move options");
            return;
        }
        if (result.has("error") == true) {
            show_io_error(null, result, "initial move options");
            return;
        }
        update_cookie(result); //update cookie if one was passed in the result

        // Each setting has a display list, a value list and a current value. For example, mtext
        // "a\tb" with mvalue "1\t2" gives the pairs a→1 and b→2.
        move_text_array = result.get("mtext").getAsString().split("\t");
        move_value_array = result.get("mvalue").getAsString().split("\t");
        current_move = result.get("m").getAsString();
        original_move = current_move;

        piece_text_array = result.get("ptext").getAsString().split("\t");
        piece_value_array = result.get("pvalue").getAsString().split("\t");
        current_piece = result.get("p").getAsString();
        original_piece = current_piece;

        verbal_text_array = result.get("audiodisplay").getAsString().split("\t");
        verbal_value_array = result.get("audiovalue").getAsString().split("\t");
        current_verbal = result.get("move_audio").getAsString();
        original_verbal = current_verbal;

        show_text_array = result.get("showdisplay").getAsString().split("\t");
        show_value_array = result.get("showvalue").getAsString().split("\t");
        current_show = result.get("show_move").getAsString();
        original_show = current_show;

        // Must run after all four groups are parsed, because the intent copies the arrays and
        // original_* values as they are now.
        setup_call_to_generic_options();

    }

    private void setup_call_to_generic_options()
    {
        Intent intent;
        // count matches the four numbered heading/display/value/current groups put below.
        int count = 4;
        int lines = 8;

        intent = new Intent(this, GenericOptionsActivity.class);
        intent.putExtra("count", count);
        intent.putExtra("lines", lines);
        intent.putExtra("title", get_string_by_name("move_following_options"));
        intent.putExtra("heading1", get_string_by_name("move_following_piece_count"));
        intent.putExtra("heading2", get_string_by_name("move_following_moves_in_sequence"));
        intent.putExtra("heading3", get_string_by_name("move_following_verbal_announce"));
        intent.putExtra("heading4", get_string_by_name("move_following_show_one_move"));
        // Group 1 is the piece setting and group 2 the move setting, the reverse of the parse
        // order above; the returned current1..current4 follow this numbering.
        intent.putExtra("display1", piece_text_array);  //choice strings
        intent.putExtra("value1", piece_value_array);   //values for the settings
        intent.putExtra("current1", original_piece);    //the one that is checked
        intent.putExtra("display2", move_text_array);
        intent.putExtra("value2", move_value_array);
        intent.putExtra("current2", original_move);
        intent.putExtra("display3", verbal_text_array);
        intent.putExtra("value3", verbal_value_array);
        intent.putExtra("current3", original_verbal);
        intent.putExtra("display4", show_text_array);
        intent.putExtra("value4", show_value_array);
        intent.putExtra("current4", original_show);

        startActivityForResult(intent, MOVE_OPTIONS_ACTIVITY_CODE);
    }

    /**
     * On success nothing else happens; the menu is not refreshed and the stored fields are not
     * updated with the saved choices.
     */
    private void process_save_move_options_callback(Exception e, JsonObject result)
    {
        if (e != null) {
            show_io_error(e, null, "save move options");
            return;
        }
        if (result.has("error") == true) {
            show_io_error(null, result, "save move options");
            return;
        }
    }

    /**
     * Sends the chosen values in the "p", "m", "move_audio" and "show_move" fields; "c" stays "0"
     * and "cook" stays "3", as in the fetch.
     */
    private void request_save_move_options(String piece_choice, String move_choice, String verbal_choice, String show_choice)
    {
        String url, cookie;
        String dummy_text;

        url = getSharedPreferenceString(PREFERENCE_FILE, "url");
        cookie = getSharedPreferenceString(PREFERENCE_FILE, "cookie");
        dummy_text = String.valueOf(getSharedPreferenceInt(PREFERENCE_FILE, "dummy", 0));

        Ion.with(this)
                .load(url + "get50_set_moveoptions.php")
                .setHeader("Connection", "close")
                .setTimeout(30000)  // timeout 30 seconds.
                .setBodyParameter("p", piece_choice)
                .setBodyParameter("m", move_choice)
                .setBodyParameter("c", "0")
                .setBodyParameter("move_audio", verbal_choice)
                .setBodyParameter("show_move", show_choice)
                .setBodyParameter("cook", "3")
                .setBodyParameter("cookie", cookie)
                .setBodyParameter("dummy", dummy_text)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        process_save_move_options_callback(e, result);
                    }
                });
    }
}
