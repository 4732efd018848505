/*
 * Drives the visualization menu, which launches the guard, static-board and move-following
 * exercises or the help page. It also holds the round trips for two option sets kept on the
 * server. For each set, an initial POST with zeroed fields returns tab-separated labels, values
 * and the current choice. Those fill parallel arrays, which are handed to GenericOptionsActivity
 * as numbered extras. When that screen reports didchange, onActivityResult posts the returned
 * choices back to the same script. The numbering of the extras ties the launch, the result and the
 * save parameters together, so all three must change together.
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

public class VisualizeMenuActivity extends HenryActivity {
    private final String    PREFERENCE_FILE = "chessvispref";

    /**
     * Only the two options codes are acted on in onActivityResult. The board and guard codes just
     * tag their launches, and those results are ignored.
     */
    private final int   MOVE_OPTIONS_ACTIVITY_CODE = 107;
    private final int   SPECIFIC_PIECE_OPTIONS_ACTIVITY_CODE = 108;
    private final int   MOVE_BOARD_ACTIVITY_CODE = 109;
    private final int   STATIC_OPTIONS_ACTIVITY_CODE = 127;
    private final int   STATIC_BOARD_ACTIVITY_CODE = 129;

    private final int   GUARD_ACTIVITY_CODE = 112;

    /**
     * Each text/value pair is a pair of parallel arrays split from tab-separated server strings.
     * Text i is the label shown for value i when both are passed as displayN and valueN.
     */
    private String[] move_text_array, move_value_array;
    /**
     * The piece arrays and piece choice are filled by both the move and the static reply.
     * Whichever reply arrived last owns them, and they are then sent to its options screen.
     */
    private String[] piece_text_array, piece_value_array;
    private String[] verbal_text_array, verbal_value_array;
    private String[] show_text_array, show_value_array;
    /**
     * original_* hold the setting the server reported when the options were loaded and are passed
     * as currentN. current_* start as the same string.
     */
    private String original_move, original_piece, original_verbal, original_show;
    private String current_move, current_piece, current_verbal, current_show;

    private String[] area_text_array, area_value_array;
    private String original_area;
    private String current_area;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        set_layout_direction();
        setContentView(R.layout.activity_visualize_menu);
        // nothing incoming
        setup_text();
        setup_list();
    } // onCreate

    private void setup_text() {
        Button b = findButton(R.id.visualize_menu_done);
        TextView tv = findTextView(R.id.visualize_menu_title);
        b.setText(get_string_by_name("universal_button_done"));
        tv.setText(get_string_by_name("visualize_menu_title"));
    } // setup_text

    /**
     * Positions 0 to 6 as used by onItemClick: guard, static board, the move-following header (row
     * 2), random, beginning, specific pieces, then help. Inserting a row shifts every case below
     * it.
     */
    public String[] build_visualize_menu_strings() {
        List<String> list = new ArrayList<String>();
        list.add(get_string_by_name("guard_title_landscape"));
        list.add(get_string_by_name("static_menu_visualize"));
        list.add("-- " + get_string_by_name("follow_game_moves") + " --");
        list.add(get_string_by_name("move_menu_random_location"));
        list.add(get_string_by_name("move_menu_game_beginning"));
        list.add(get_string_by_name("move_menu_follow_specific_pieces"));
        list.add(get_string_by_name("universal_help"));
        return list.toArray(new String[list.size()]);
    } // build_visualize_menu_strings

    private void setup_list() {
        String[] menu_strings = build_visualize_menu_strings();
        final ArrayAdapter adapter = new ArrayAdapter(this,
                R.layout.list_element_menu, menu_strings);
        ListView list = $(R.id.visualize_menu_view);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
    }

    public void visualize_menu_done(View view) {
        // Done and the back key both finish with RESULT_OK and an empty intent, so the caller sees
        // no data either way.
        setResult(RESULT_OK, new Intent());
        finish();
    }

    @Override
    public void onBackPressed() {
        visualize_menu_done(null);
    } // onBackPressed

    @Override
    public void onItemClick(ListView parent, int position) {
        // The cases are listed high to low, but only the values matter. The three move rows open
        // the same MoveBoardActivity, differ only in the "type" extra, and share one request code.
        // Row 2, the header, lands in default and does nothing.
        switch (position) {
            case 6:
                Intent intent_help = new Intent(this, HelpActivity.class);
                intent_help.putExtra("page", "visualize");
                startActivity(intent_help);
                return;
            case 5:
                Intent intent_spec_piece = new Intent(this, MoveBoardActivity.class);
                intent_spec_piece.putExtra("type", "pieces");
                startActivityForResult(intent_spec_piece, MOVE_BOARD_ACTIVITY_CODE);
                return;
            case 4:
                Intent intent_move_begin = new Intent(this, MoveBoardActivity.class);
                intent_move_begin.putExtra("type", "begin");
                startActivityForResult(intent_move_begin, MOVE_BOARD_ACTIVITY_CODE);
                return;
            case 3:
                Intent intent_move_random = new Intent(this, MoveBoardActivity.class);
                intent_move_random.putExtra("type", "random");
                startActivityForResult(intent_move_random, MOVE_BOARD_ACTIVITY_CODE);
                return;
            case 1:
                Intent intent_static = new Intent(this, StaticBoardActivity.class);
                startActivityForResult(intent_static, STATIC_BOARD_ACTIVITY_CODE);
                return;
            case 0:
                Intent intent_guard = new Intent(this, GuardActivity.class);
                startActivityForResult(intent_guard, GUARD_ACTIVITY_CODE);
                return;
            default:
                /* the section header does nothing */
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the two options screens are handled. Results from the board and guard screens fall
        // through the switch untouched.
        switch (requestCode) {
        case MOVE_OPTIONS_ACTIVITY_CODE:
            // A missing didchange extra counts as false, so an unchanged result sends nothing to
            // the server.
            boolean is_changed = data.getBooleanExtra("didchange", false);
            if (! is_changed) {
                break;
            }
            // current1 to current4 map to p, m, move_audio and show_move. This matches the heading
            // order in setup_call_to_generic_move_options: pieces, moves, verbal, show.
            request_save_move_options(data.getStringExtra("current1"), data.getStringExtra("current2"),
                    data.getStringExtra("current3"), data.getStringExtra("current4"));
            break;
        case STATIC_OPTIONS_ACTIVITY_CODE:
            boolean is_changed2 = data.getBooleanExtra("didchange", false);
            if (! is_changed2) {
                break;
            }
            request_save_static_options(data.getStringExtra("current1"), data.getStringExtra("current2"));
            break;
        } // switch
    } // onActivityResult

    /**
     * Posts to the same script as the save, with every option field set to "0". The reply is
     * expected to carry mtext/mvalue/m, ptext/pvalue/p, audiodisplay/audiovalue/move_audio and
     * showdisplay/showvalue/show_move.
     */
    private void request_initial_move_options() {
        String url = getSharedPreferenceString(PREFERENCE_FILE, "url");
        url += "get50_set_moveoptions.php";
        String cookie = getSharedPreferenceString(PREFERENCE_FILE, "cookie");
        String dummy = String.valueOf(getSharedPreferenceInt(PREFERENCE_FILE, "dummy", 0));
        Ion.with(this)
                .load(url)
                .setHeader("Connection", "close")
                .setTimeout(30000)
                .setBodyParameter("p", "0")
                .setBodyParameter("m", "0")
                .setBodyParameter("c", "0")
                .setBodyParameter("move_audio", "0")
                .setBodyParameter("show_move", "0")
                .setBodyParameter("cook", "3")
                .setBodyParameter("cookie", cookie)
                .setBodyParameter("dummy", dummy)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        process_initial_move_options_callback(e, result);
                    }
                });
    } // request_initial_move_options

    /**
     * On failure, an error is shown and the options screen never opens. On success, the cookie is
     * updated before the option fields are read.
     */
    private void process_initial_move_options_callback(Exception e, JsonObject result) {
        if (e != null) {
            show_io_error(e, null, "initial move options");
            return;
        }
        if (result.has("error")) {
            show_io_error(null, result, "initial move options");
            return;
        }

        update_cookie(result);

        // Example: mtext "A\tB" splits into {"A","B"}, and mvalue must split into the same count
        // for the labels to match the values.
        move_text_array = result.get("mtext").getAsString().split("\t");
        move_value_array = result.get("mvalue").getAsString().split("\t");
        original_move = result.get("m").getAsString();
        current_move = original_move;

        piece_text_array = result.get("ptext").getAsString().split("\t");
        piece_value_array = result.get("pvalue").getAsString().split("\t");
        original_piece = result.get("p").getAsString();
        current_piece = original_piece;

        verbal_text_array = result.get("audiodisplay").getAsString().split("\t");
        verbal_value_array = result.get("audiovalue").getAsString().split("\t");
        original_verbal = result.get("move_audio").getAsString();
        current_verbal = original_verbal;

        show_text_array = result.get("showdisplay").getAsString().split("\t");
        show_value_array = result.get("showvalue").getAsString().split("\t");
        original_show = result.get("show_move").getAsString();
        current_show = original_show;

        // The options screen opens only after all four groups are filled, so it never receives
        // null arrays from this path.
        setup_call_to_generic_move_options();
    } // process_initial_move_options_callback

    private void setup_call_to_generic_move_options() {
        // count sets how many numbered heading/display/value/current groups follow. Group n here
        // must be the same option that onActivityResult reads back as currentN.
        Intent options_intent = new Intent(this, GenericOptionsActivity.class);
        options_intent.putExtra("count", 4);
        options_intent.putExtra("lines", 8);
        options_intent.putExtra("title", get_string_by_name("move_following_options"));
        options_intent.putExtra("heading1", get_string_by_name("move_following_piece_count"));
        options_intent.putExtra("heading2", get_string_by_name("move_following_moves_in_sequence"));
        options_intent.putExtra("heading3", get_string_by_name("move_following_verbal_announce"));
        options_intent.putExtra("heading4", get_string_by_name("move_following_show_one_move"));
        options_intent.putExtra("display1", piece_text_array);
        options_intent.putExtra("value1", piece_value_array);
        options_intent.putExtra("current1", original_piece);
        options_intent.putExtra("display2", move_text_array);
        options_intent.putExtra("value2", move_value_array);
        options_intent.putExtra("current2", original_move);
        options_intent.putExtra("display3", verbal_text_array);
        options_intent.putExtra("value3", verbal_value_array);
        options_intent.putExtra("current3", original_verbal);
        options_intent.putExtra("display4", show_text_array);
        options_intent.putExtra("value4", show_value_array);
        options_intent.putExtra("current4", original_show);
        startActivityForResult(options_intent, MOVE_OPTIONS_ACTIVITY_CODE);
    } // setup_call_to_generic_move_options

    /**
     * A successful save changes no local fields, so the arrays and original_* values keep what the
     * last load reported. Failures are reported the same way as on load.
     */
    private void process_save_move_options_callback(Exception e, JsonObject result) {
        if (e != null) {
            show_io_error(e, null, "save move options");
            return;
        }
        if (result.has("error")) {
            show_io_error(null, result, "save move options");
            return;
        }
        // nothing to do otherwise
    }

    /**
     * Sends the chosen values as returned by the options screen. The area field c is always "0" in
     * this move-options save.
     */
    private void request_save_move_options(String p, String m, String audio, String show) {
        String url = getSharedPreferenceString(PREFERENCE_FILE, "url");
        url += "get50_set_moveoptions.php";
        String cookie = getSharedPreferenceString(PREFERENCE_FILE, "cookie");
        String dummy = String.valueOf(getSharedPreferenceInt(PREFERENCE_FILE, "dummy", 0));
        Ion.with(this)
                .load(url)
                .setHeader("Connection", "close")
                .setTimeout(30000)
                .setBodyParameter("p", p)
                .setBodyParameter("m", m)
                .setBodyParameter("c", "0")
                .setBodyParameter("move_audio", audio)
                .setBodyParameter("show_move", show)
                .setBodyParameter("cook", "3")
                .setBodyParameter("cookie", cookie)
                .setBodyParameter("dummy", dummy)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        process_save_move_options_callback(e, result);
                    }
                });
    } // request_save_move_options

    /**
     * The static options load posts p and c as "0" to the static script. Its reply must carry
     * ctext/cvalue/c for the area and ptext/pvalue/p for the pieces.
     */
    private void request_initial_static_options() {
        String url = getSharedPreferenceString(PREFERENCE_FILE, "url");
        url += "get50_set_staticoptions.php";
        String cookie = getSharedPreferenceString(PREFERENCE_FILE, "cookie");
        String dummy = String.valueOf(getSharedPreferenceInt(PREFERENCE_FILE, "dummy", 0));
        Ion.with(this)
                .load(url)
                .setHeader("Connection", "close")
                .setTimeout(30000)
                .setBodyParameter("p", "0")
                .setBodyParameter("c", "0")
                .setBodyParameter("cook", "3")
                .setBodyParameter("cookie", cookie)
                .setBodyParameter("dummy", dummy)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        process_initial_static_options_callback(e, result);
                    }
                });
    } // request_initial_static_options

    private void process_initial_static_options_callback(Exception e, JsonObject result) {
        if (e != null) {
            show_io_error(e, null, "initial static options");
            return;
        }
        if (result.has("error")) {
            show_io_error(null, result, "initial static options");
            return;
        }

        // The c fields fill the area group and the p fields refill the shared piece group. Text
        // and value arrays must split into equal counts.
        area_text_array = result.get("ctext").getAsString().split("\t");
        area_value_array = result.get("cvalue").getAsString().split("\t");
        original_area = result.get("c").getAsString();
        current_area = original_area;

        piece_text_array = result.get("ptext").getAsString().split("\t");
        piece_value_array = result.get("pvalue").getAsString().split("\t");
        original_piece = result.get("p").getAsString();
        current_piece = original_piece;

        setup_call_to_generic_static_options();
    } // process_initial_static_options_callback

    /**
     * Two groups: 1 is pieces and 2 is area. onActivityResult sends current1 as p and current2 as
     * c, so these numbers must stay in this order.
     */
    private void setup_call_to_generic_static_options() {
        Intent options_intent = new Intent(this, GenericOptionsActivity.class);
        options_intent.putExtra("count", 2);
        options_intent.putExtra("lines", 4);
        options_intent.putExtra("title", get_string_by_name("static_options_title"));
        options_intent.putExtra("heading1", get_string_by_name("static_options_pieces"));
        options_intent.putExtra("heading2", get_string_by_name("static_options_area"));
        options_intent.putExtra("display1", piece_text_array);
        options_intent.putExtra("value1", piece_value_array);
        options_intent.putExtra("current1", original_piece);
        options_intent.putExtra("display2", area_text_array);
        options_intent.putExtra("value2", area_value_array);
        options_intent.putExtra("current2", original_area);
        startActivityForResult(options_intent, STATIC_OPTIONS_ACTIVITY_CODE);
    } // setup_call_to_generic_static_options

    /**
     * Success needs no local update. Errors use the same display path as the other requests,
     * labelled with this step.
     */
    private void process_save_static_options_callback(Exception e, JsonObject result) {
        if (e != null) {
            show_io_error(e, null, "save static options");
            return;
        }
        if (result.has("error")) {
            show_io_error(null, result, "save static options");
            return;
        }
        // nothing to do otherwise
    }

    /**
     * Posts only the piece and area choices. Unlike the move save, this one sends no move, audio
     * or show fields.
     */
    private void request_save_static_options(String p, String c) {
        String url = getSharedPreferenceString(PREFERENCE_FILE, "url");
        url += "get50_set_staticoptions.php";
        String cookie = getSharedPreferenceString(PREFERENCE_FILE, "cookie");
        String dummy = String.valueOf(getSharedPreferenceInt(PREFERENCE_FILE, "dummy", 0));
        Ion.with(this)
                .load(url)
                .setHeader("Connection", "close")
                .setTimeout(30000)
                .setBodyParameter("p", p)
                .setBodyParameter("c", c)
                .setBodyParameter("cook", "3")
                .setBodyParameter("cookie", cookie)
                .setBodyParameter("dummy", dummy)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        process_save_static_options_callback(e, result);
                    }
                });
    } // request_save_static_options

    @Override
    public void onAlertDialogClose(AlertDialog alert) {
        setResult(RESULT_OK, new Intent());
        finish();
    }

} // VisualizeMenuActivity
