/*
 * Runs a move-following drill. It fetches a starting position and a sequence of moves from the
 * server, then shows the moves all at once or one tap at a time, optionally spoken. The user drags
 * pieces to the position they think results, and that position is sent back to be scored against
 * the server's answer board. The integer field state drives both the single action button
 * (checkwork_click) and whether touches move pieces; the server callbacks set it, and
 * onSaveInstanceState/onRestoreInstanceState carry it and the sequence across recreation. Option
 * changes are fetched, edited in a generic options screen, and posted back to the server.
 */
package com.elrotia.chessvis;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;

import java.util.Locale;

/**
 * Helpers such as getSharedPreferenceString, get_string_by_name, findById, the $ view lookup,
 * show_io_error and update_cookie are not defined here and come through HenryActivity; this class
 * adds the drill's phases on top of them.
 */
public class MoveBoardActivity extends HenryActivity {


    /**
     * The board widget; onCreate links it to board_rec as the board being drawn and edited and to
     * board_difference_rec as the answer board.
     */
    BoardView board_view;
    /**
     * The user's board: loaded from the server's starting FEN, edited by drags and taps in state
     * 2, and converted back to FEN when work is checked.
     */
    board_support board_rec;
    /**
     * Holds the answer position from the check reply's "ofen", which the view overlays as
     * differences or swaps in for the user's board.
     */
    board_support board_difference_rec;


    String move_text;
    String fen;

    /**
     * These four values come from the sequence reply and are echoed in the check request: fenid as
     * "initfenid", last_fenid as "id", plus "moves" and "gameid".
     */
    int gameid;
    int fenid;
    int last_fenid;
    int move_count;

    /**
     * Position of the next entry of move_strings to reveal in step mode (state 10).
     */
    int current_one_at_time_index;


    /**
     * time_at_start is stamped when a sequence finishes loading; time_spent_visualizing is the gap
     * until the user chooses to update the board.
     */
    long time_at_start;
    long time_spent_visualizing;
    long time_updating;

    long time_stepping_through_moves = 0;

    /**
     * Both flags arrive from the server as integers compared with 0 and 1. Together they pick the
     * presentation: show_all 1 with play_audio 0 shows everything at once, and any other mix uses
     * step mode.
     */
    int play_audio;
    int show_all;

    /**
     * Positive when the reply marks the final sequence of a game; it ends the begin/continue cycle
     * of request_type.
     */
    int last_sequence_number;
    String title_text;
    /**
     * Result message from the last check, repeated under the heading each time the user flips
     * between the two boards in states 3 and 4.
     */
    String error_text;

    String[] move_strings; // each move of the sequence
    /**
     * Indexed with the same position as move_strings, so with audio on it needs at least as many
     * entries as move_strings.
     */
    String[] move_words; // spoken form of each move of the sequence

    /**
     * Both are echoed to the server as "firstmovenum" and "israndom" when work is checked.
     */
    int first_move_number;
    int is_random; // is this a random game/section?
    /**
     * Which kind of sequence to request next, one of the MOVE_FOLLOWING_* constants; it also
     * decides which options screen options_click opens.
     */
    int request_type;

    int square_size;
    /**
     * Boolean left null until one of the setup methods runs; it chooses the long or the short
     * heading above the move list.
     */
    Boolean orientation_is_portrait;
    String coordinate_style_string;
    int screen_width;

    /**
     * Without a "type" extra, the drill requests a game from its beginning.
     */
    public MoveBoardActivity() {
        super();

        request_type = MOVE_FOLLOWING_BEGINNING_GAME;

    }

    /**
     * Shared preference file holding the server URL, the session cookie, the "dummy" value and the
     * coordinate style.
     */
    private final String PREFERENCE_FILE = "chessvispref";
    /**
     * These request codes tell the two option screens apart when results come back.
     */
    private final int MOVE_OPTIONS_ACTIVITY_CODE = 107;
    private final int SPECIFIC_PIECE_OPTIONS_ACTIVITY_CODE = 108;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        set_layout_direction();

        setContentView(R.layout.activity_move_board);

        // Read before the layout setup, because set_boardview_dimensions takes the coordinate
        // style.
        coordinate_style_string = getSharedPreferenceString(PREFERENCE_FILE, "coor");

        Bundle extras = getIntent().getExtras();

        tts_player = null;

        // Recognised "type" values are random, begin and pieces; any other value leaves title_text
        // null and request_type at its constructor default.
        if (extras != null) {
            String type = extras.getString("type");
            if (type.equals("random")) {
                request_type = MOVE_FOLLOWING_RANDOM_GAME_LOCATION;
                title_text = get_string_by_name("move_random_start");

            } else if (type.equals("begin")) {
                title_text = get_string_by_name("move_at_game_start");
                request_type = MOVE_FOLLOWING_BEGINNING_GAME;

            } else if (type.equals("pieces")) {
                title_text = get_string_by_name("move_random_pieces");
                request_type = MOVE_FOLLOWING_RANDOM_PIECES;
            }
        }  // no else to worry about

        // Runs after title_text is chosen, since both setup methods copy it into the title view.
        if (isPortrait()) {
            setup_portrait_screen_elements();
        } else {
            setup_landscape_screen_elements();
        }

        board_view = findById(R.id.move_board);
        board_rec = new board_support();
        board_difference_rec = new board_support();

        // Room for inventory pieces is reserved from the start, but they are shown only when
        // checkwork_click moves the drill into updating (state 2).
        board_view.set_leave_room_for_inventory_pieces(1);
        board_view.set_show_inventory_pieces(0);

        board_view.set_coordinate_label_strings(get_string_by_name("file_chars"), get_string_by_name("piece_chars"), get_string_by_name("capture_char"));

        // Both records are linked once here; later code only reloads their contents and
        // invalidates the view.
        board_view.associate_board_to_view(board_rec);
        board_view.associate_board_with_answer(board_difference_rec);

    }

    /**
     * Created only when a sequence or a restored state asks for audio; it stays null otherwise,
     * which the speak call in step mode checks for.
     */
    TextToSpeech tts_player;

    private void startup_tts() {
        tts_player = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                // The US English language is set only when initialization did not report an error.
                if (status != TextToSpeech.ERROR) {
                    tts_player.setLanguage(Locale.US);

                    for (Voice tmpVoice : tts_player.getVoices()) {
                        tmpVoice.getName();
                    }
                }
            }
        });
    }


    /** The speech engine's service connection goes with the screen; a recreated one starts its own. */
    @Override
    protected void onDestroy() {
        if (tts_player != null) {
            tts_player.shutdown();
        }
        super.onDestroy();
    }

    /**
     * Portrait layout: a top row (start button, title, done button), the board sized to the
     * screen, the move list in the leftover height, and a bottom row with the update and options
     * buttons.
     */
    private void setup_portrait_screen_elements() {

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        int width = size.x;
        screen_width = width;

        int height = size.y;

        float mate_font_size = getResources().getDimensionPixelSize(R.dimen.mate_font_size);

        orientation_is_portrait = true;

        // The status bar height is removed so the rows are sized to the visible area.
        height = height - getStatusBarHeight();

        // A quarter of the width goes to each top button, leaving half for the title: width 1080
        // gives buttons of 270 and a title of 1080 - 540 = 540.
        int new_width = width / 4;

        Button mv_start = findById(R.id.get_move_board);
        mv_start.setText(get_string_by_name("universal_button_start"));

        Button mv_done = findById(R.id.move_board_done);
        mv_done.setText(get_string_by_name("universal_button_done"));

        TextView mv_tv = findById(R.id.move_title);
        mv_tv.setText(title_text);

        // Each button row takes 7% of the usable height, e.g. 140 px out of 2000.
        int top_height = (int)(height * 0.07F);

        mylib.set_button_width_height(mv_start, new_width, top_height);
        mylib.set_button_width_height(mv_done, new_width, top_height);
        mylib.set_textview_width_height_textsize(mv_tv, width - (2 * new_width), top_height, mate_font_size);

        LinearLayout mv_layout = findById(R.id.move_top_layout);
        mylib.set_linear_layout_width_height(mv_layout, width, top_height);

        BoardView board_view = findById(R.id.move_board);

        // Returns the board's drawn bounds, which the rest of the layout is measured from.
        Rect bounds = board_view.set_boardview_dimensions(width, height, true, coordinate_style_string);

        square_size = board_view.get_square_size();

        // Height left under the board after reserving the bottom row: with height 2000,
        // bounds.bottom 1400 and a 140 px row, the move list gets 460 px.
        int remainder_after_bottom = (int) (height - bounds.bottom - (height * 0.07F));

        TextView mv_tv_in_list = findById(R.id.move_moves);
        mylib.set_textview_width_height_textsize(mv_tv_in_list, width, remainder_after_bottom, mate_font_size);
        mv_tv_in_list.setText("");


        Button mv_update = findById(R.id.move_board_checkwork);
        mv_update.setText(get_string_by_name("universal_button_ready_to_update"));

        Button mv_options =  findById(R.id.move_board_options);
        mv_options.setText(get_string_by_name("universal_options"));

        // The bottom row splits the width into two halves for the update and options buttons.
        new_width = width / 2;

        mylib.set_button_width_height(mv_update, new_width, top_height);
        mylib.set_button_width_height(mv_options, new_width, top_height);

        LinearLayout mv_bottom_layout = findById(R.id.move_bottom_layout);
        mylib.set_linear_layout_width_height(mv_bottom_layout, width, top_height);


    }


    /**
     * Landscape layout: the board sits at the left, and a side column to its right holds the top
     * buttons and title, the move list, and the bottom buttons.
     */
    private void setup_landscape_screen_elements() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        int width = size.x;
        int height = size.y;

        float mate_font_size = getResources().getDimensionPixelSize(R.dimen.mate_font_size);

        orientation_is_portrait = false;

        height = height - getStatusBarHeight();

        BoardView board_view = findById(R.id.move_board);
        Rect brect = board_view.set_boardview_dimensions(width, height, true, coordinate_style_string);

        square_size = board_view.get_square_size();

        // The side column width is whatever the board leaves: width 2000 with brect.right 1100
        // gives 900, so each paired button gets 450.
        int side_width = width - brect.right;

        int side_half = side_width / 2;

        Button mv_start = findById(R.id.get_move_board);
        mv_start.setText(get_string_by_name("universal_button_start"));

        Button mv_done = findById(R.id.move_board_done);
        mv_done.setText(get_string_by_name("universal_button_done"));

        TextView mv_tv = findById(R.id.move_title);
        mv_tv.setText(title_text);

        // The heights set in this method are fractions of the usable height: 12.5% for the top
        // buttons and again for the title, 57.5% for the move list and 17.5% for the bottom
        // buttons, which add up to the whole. With height 1000 that is 125 + 125 + 575 + 175.
        int small_button_height = (int)(height * 0.125F);

        mylib.set_button_width_height(mv_start, side_half, small_button_height);
        mylib.set_button_width_height(mv_done, side_half, small_button_height);
        mylib.set_textview_width_height_textsize(mv_tv, side_width, small_button_height, mate_font_size);

        LinearLayout mv_layout = findById(R.id.move_top_button_layout);
        mylib.set_linear_layout_width_height(mv_layout, side_width, small_button_height);

        TextView mv_tv_in_list = findById(R.id.move_moves);
        mv_tv_in_list.setText("");
        mylib.set_textview_width_height_textsize(mv_tv_in_list, side_width, (int)(height * 0.575F), mate_font_size);
        mv_tv_in_list.setText("");

        Button mv_update = findById(R.id.move_board_checkwork);
        mv_update.setText(get_string_by_name("universal_button_ready_to_update"));

        Button mv_options =  findById(R.id.move_board_options);
        mv_options.setText(get_string_by_name("universal_options"));

        int bottom_height = (int)(height * 0.175F);

        mylib.set_button_width_height(mv_update, side_half, bottom_height);
        mylib.set_button_width_height(mv_options, side_half, bottom_height);

        LinearLayout mv_bottom_layout = findById(R.id.move_bottom_layout);
        mylib.set_linear_layout_width_height(mv_bottom_layout, side_width, bottom_height);

    }



    /**
     * Request kinds, sent to the server as "what"; CONTINUATION is used after a from-the-beginning
     * sequence until the server flags the last one.
     */
    private final int MOVE_FOLLOWING_BEGINNING_GAME = 1;
    private final int MOVE_FOLLOWING_BEGINNING_CONTINUATION = 2;
    private final int MOVE_FOLLOWING_RANDOM_GAME_LOCATION = 3;
    private final int MOVE_FOLLOWING_RANDOM_PIECES = 4;

        /**
         * Shows a waiting message in the move list, then posts the request kind to
         * get41_random_move.php with a 30000 ms timeout; the reply goes to
         * process_move_board_callback.
         */
        private void request_move_board(int type) {

        String url_of_site = getSharedPreferenceString(PREFERENCE_FILE, "url");
        String user_cookie = getSharedPreferenceString(PREFERENCE_FILE, "cookie");
        String dummy_text = String.valueOf(getSharedPreferenceInt(PREFERENCE_FILE, "dummy", 0));

        // The parameter is sent rather than the field, though the only caller passes request_type.
        String type_string = String.valueOf(type);

        TextView mv_tv_in_list = $(R.id.move_moves);

        // Random-piece sequences get a building message with an emoji; the other kinds get a
        // retrieving message.
        if (request_type == MOVE_FOLLOWING_RANDOM_PIECES) { // this is random
            mv_tv_in_list.setText(
                    mylib.get_emoji(4) +
                            get_string_by_name("move_building_sequence") + "...");
        } else {
            mv_tv_in_list.setText(
                    get_string_by_name("move_retrieving_sequence") + "...");
        }

        Ion.with(this)
                .load(url_of_site + "get41_random_move.php")
                .setHeader("Connection", "close")
                .setTimeout(30000) //selection of random move
                .setBodyParameter("what", type_string)
                .setBodyParameter("cook", "3")
                .setBodyParameter("cookie", user_cookie)
                .setBodyParameter("dummy", dummy_text)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {

                        process_move_board_callback(e, result);

                    }
                });
    }

    /**
     * Loads a new sequence from the reply. It stores the flags, moves and IDs, advances
     * request_type and enables the action button. It then picks state 1 (show all) or 10 (step
     * mode) and loads the starting board into board_rec.
     */
    private void process_move_board_callback(Exception e, JsonObject result) {
        // Network or parse failures and server error replies both stop here, leaving state, board
        // and buttons as they were.
        if (e != null) {
            show_io_error(e, null, "move board");
            return;
        }

        if (result.has("error")) {
            show_io_error(null, result, "move board");
            return;
        }
        // *************************************************************

        update_cookie(result);

        // Step mode restarts from the first move of every new sequence.
        current_one_at_time_index = 0;

        show_all = result.get("showall").getAsInt();

        play_audio = result.get("playaudio").getAsInt();

        // Speech is started only on the first sequence that wants audio; the player is reused
        // after that.
        if ((play_audio == 1) && (tts_player == null)) {
            startup_tts();
        }

        String this_move_text = result.get("movetext").getAsString();

        // "!" separates the moves for step mode: "a!b!c" gives three entries, and the same text
        // with the separators removed becomes the all-at-once display.
        String[] move_texts = this_move_text.split("!");

        // The spoken forms are tab-separated and read with the same index as move_strings in step
        // mode.
        String[] this_move_words = result.get("sans_words").getAsString().split("\t");

        move_strings = move_texts;
        move_words = this_move_words;

        this_move_text = result.get("movetext").getAsString();
        this_move_text = this_move_text.replace("!", "");

        move_text = this_move_text;

        String tempfen = result.get("fenboard").getAsString();

        fenid = result.get("fenid").getAsInt();
        last_fenid = result.get("lastfenid").getAsInt();

        move_count = result.get("movecount").getAsInt();
        gameid = result.get("gameid").getAsInt();

        last_sequence_number = result.get("is_last_sequence").getAsInt();

        // a game from the beginning continues with the next sequence until the last one

        if (request_type == MOVE_FOLLOWING_BEGINNING_GAME) {
            // A from-the-beginning request turns into a continuation after each sequence. When
            // is_last_sequence is positive, it turns back within this same call, so the next Start
            // begins a fresh game. Random kinds pass through both checks unchanged.
            request_type = MOVE_FOLLOWING_BEGINNING_CONTINUATION;
        }
        if ((request_type == MOVE_FOLLOWING_BEGINNING_CONTINUATION)
                && (last_sequence_number > 0)) {
            request_type = MOVE_FOLLOWING_BEGINNING_GAME;
        }

        first_move_number = result.get("firstmovenum").getAsInt();
        is_random = result.get("is_random").getAsInt(); // is this a random game/section?

        Button mv_start = $(R.id.get_move_board);
        // The start button now reads as give-up, but pressing it still calls request_move_board
        // with the current request_type and so fetches the next sequence.
        mv_start.setText(get_string_by_name("mate_give_up"));

        Button mv_checkwork = $(R.id.move_board_checkwork);
        mv_checkwork.setEnabled(true);

        String move_text_display = localize_move_text(this_move_text);

        TextView mv_tv_in_list = $(R.id.move_moves);

        // Only show_all 1 together with play_audio 0 skips step mode; show_all 1 with play_audio 1
        // steps through speech while the full list stays visible.
        if ((show_all == 1) && (play_audio == 0)) {
            // show the whole sequence at once
            mv_checkwork.setText(get_string_by_name("universal_button_ready_to_update"));
            state = 1;
            if (orientation_is_portrait) {
                mv_tv_in_list.setText(get_string_by_name("move_visualize_following_moves") + ":\n" + move_text_display);
            } else {
                mv_tv_in_list.setText(get_string_by_name("universal_visualize") + ":\n" + move_text_display);
            }

        } else {
            // step through each move, which might be just playing the audio with no screen display
            // or showing each move of the sequence one at a time
            state = 10;
            current_one_at_time_index = 0;
            mv_tv_in_list.setText(get_string_by_name("move_tap_for_first_move_string"));

            // Button label: show_all 0 with audio gives show-and-say, audio alone gives say, and
            // show_all 0 without audio gives show.
            if ((show_all == 0) && (play_audio == 1)) {
                mv_checkwork.setText(get_string_by_name("move_button_show_say_move"));
            } else if (play_audio == 1) {
                mv_checkwork.setText(get_string_by_name("move_button_say_move"));
            } else {
                mv_checkwork.setText(get_string_by_name("move_button_show_move"));
            }


            if (show_all == 1) {
                // show all, and play_audio being 1 so all moves displayed
                if (orientation_is_portrait) {
                    mv_tv_in_list.setText(get_string_by_name("move_visualize_following_moves") + ":\n" + move_text_display);
                } else {
                    mv_tv_in_list.setText(get_string_by_name("universal_visualize") + ":\n" + move_text_display);
                }
            }
        }

        // The starting FEN goes into the user's board, and both overlays are switched off so no
        // earlier answer is drawn over it.
        board_rec.fen_to_board_support(tempfen);

        board_view.set_show_inventory_pieces(0);
        board_view.set_coordinate_label_strings(get_string_by_name("file_chars"), get_string_by_name("piece_chars"), get_string_by_name("capture_char"));
        board_view.set_show_board_differences(0);
        board_view.set_show_board_with_answer(0);

        board_view.invalidate();

        // Visualization timing starts once the starting board is in place.
        time_at_start = System.currentTimeMillis();

    }

    /**
     * Drill phase: 0 before any sequence, 10 stepping through moves, 1 ready to update, 2 updating
     * the board, 3 and 4 flipping between answer and own board after errors, 5 no errors, 6
     * nothing attempted. States 0, 5 and 6 fall to the default case in checkwork_click.
     */
    int state;

    /**
     * Start, give-up and next all share this handler, which always requests a sequence of the
     * current request_type.
     */
    public void get_move_board_click(View view) {

        request_move_board(request_type);

    }


    /**
     * isTouch marks a touch that began on a piece or a pending first tap; which_piece_at_square
     * holds ' ' for an empty square.
     */
    Boolean isTouch = false;
    char which_piece_at_square = ' ';

    /**
     * The single action button; what each press does depends on state, and each case sets the
     * state for the next press.
     */
    public void checkwork_click(View view) {

        switch (state) {
            // Leaving visualization shows the inventory pieces for editing and enters state 2, the
            // only state in which onTouchEvent moves pieces; it also records how long visualizing
            // took.
            case 1: {
                // they are ready to update

                state = 2;
                TextView mv_tv = $(R.id.move_moves);
                mv_tv.setText(get_string_by_name("move_update_board"));

                Button mv_checkwork = $(R.id.move_board_checkwork);
                mv_checkwork.setText(get_string_by_name("universal_check_work"));

                board_view.set_show_inventory_pieces(1);
                board_view.set_coordinate_label_strings(get_string_by_name("file_chars"), get_string_by_name("piece_chars"), get_string_by_name("capture_char"));

                board_view.invalidate();

                // Elapsed milliseconds since process_move_board_callback stamped time_at_start.
                time_spent_visualizing = System.currentTimeMillis() - time_at_start;
                break;
            }

            // The edited board is sent as FEN; state stays 2 until the reply arrives, so the board
            // can still be edited and checked again.
            case 2: {
                // here they're checking their work
                String tempfen = board_rec.board_to_fen();
                request_check_fen(fenid, tempfen);
                break;
            }

            // States 3 and 4 flip between the user's board and the server's answer, with
            // error_text kept under the heading; this case turns the answer overlay off and moves
            // to 4.
            case 3: {

                TextView mv_tv = $(R.id.move_moves);
                mv_tv.setText(get_string_by_name("universal_shows_answer") + "\n\n" + error_text);

                Button mv_checkwork = $(R.id.move_board_checkwork);
                mv_checkwork.setText(get_string_by_name("move_switch_actual_answer"));

                board_view.set_show_board_with_answer(0);
                board_view.invalidate();


                state = 4;

                break;
            }

            // Puts the answer overlay back on and returns to 3, so presses keep alternating.
            case 4: {
                TextView mv_tv = $(R.id.move_moves);
                mv_tv.setText(get_string_by_name("universal_shows_actual_answer") + "\n\n" + error_text);

                Button mv_checkwork = $(R.id.move_board_checkwork);
                mv_checkwork.setText(get_string_by_name("move_switch_to_your_answer"));

                board_view.set_show_board_with_answer(1);
                board_view.invalidate();

                state = 3;
                break;
            }

            // Each press reveals the next move. With three moves, presses one to three show or say
            // them, and the fourth switches to state 1 and re-enters this method, so case 1 runs
            // at once and the user lands in update mode.
            case 10: {
                TextView mv_tv = $(R.id.move_moves);

                if (current_one_at_time_index < move_strings.length) {
                    if (play_audio == 1) {
                        // speak the current move
                        if (tts_player != null) {
                            // QUEUE_FLUSH drops any speech still playing, so only the current move
                            // is heard.
                            tts_player.speak(move_words[current_one_at_time_index], TextToSpeech.QUEUE_FLUSH, null);
                        }
                    }
                    // With show_all 1 the full list stays on screen and only the audio advances.
                    if (show_all == 0) {
                        // only show one at a time
                        mv_tv.setText(move_strings[current_one_at_time_index]);
                    }
                    current_one_at_time_index++;
                } else {
                    // time to move on if this was at the end
                    state = 1;
                    // Passing null is harmless because case 1 does not read its view argument.
                    checkwork_click(null);
                }
            }

            break;

            default:
                break;


        }
    }

    /**
     * Random-piece drills open their own options screen; the other kinds first fetch the current
     * option lists from the server.
     */
    public void options_click(View view) {

        if (request_type == MOVE_FOLLOWING_RANDOM_PIECES) {
            Intent intent = new Intent(this, SpecificPieceOptionActivity.class);
            startActivityForResult(intent, SPECIFIC_PIECE_OPTIONS_ACTIVITY_CODE);
        } else {
            request_initial_move_options();
        }
    }

    /**
     * start_square and end_square are the squares under the finger at down and up;
     * tap_start_square remembers the source square of a two-tap move.
     */
    int start_square;
    int end_square;
    int tap_start_square;
    int tap_end_square;

    /**
     * TAP_STATE_DID_START means one tap on a square has been made and the next tap picks the
     * destination.
     */
    int tap_state;
    private final int TAP_STATE_NONE = 0;
    private final int TAP_STATE_DID_START = 1;

    /**
     * Handles piece dragging and tap-to-move on the board only in state 2; returning false in
     * other states leaves the event unconsumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (state != 2) {
            return false;
        }

        // The event position is shifted by the board's on-screen position before square lookup.
        int[] location = new int[2];
        board_view.getLocationOnScreen(location);

        int rawX = (int)(event.getX());
        int rawY = (int)(event.getY());

        // translate to board view coordinates

        int translatedX = rawX - location[0];
        int translatedY = rawY - location[1];

        int what = event.getAction();

        switch (what) {
            case MotionEvent.ACTION_DOWN: {

                // A negative square means the touch fell outside the board, and no piece is picked
                // up.
                start_square = board_view.which_square(translatedX, translatedY);

                if (start_square >= 0) {
                    which_piece_at_square = board_view.piece_at_square(start_square);
                    board_view.set_piece_for_drag(start_square, which_piece_at_square);
                    board_view.set_drag_piece_location(translatedX, translatedY);
                    board_view.invalidate();
                } else {
                    which_piece_at_square = ' ';
                }

                // isTouch is raised only when a piece is under the finger; it is not cleared here,
                // so a pending first tap keeps it set.
                if (which_piece_at_square != ' ') {
                    isTouch = true;
                }

                break;
            }

            case MotionEvent.ACTION_MOVE: {

                // The drag image follows the finger only while a piece is held.
                if (isTouch && (which_piece_at_square != ' ')) {

                    board_view.set_drag_piece_location(translatedX, translatedY);
                    board_view.invalidate();
                }

                break;
            }

            case MotionEvent.ACTION_UP: {

                if (isTouch) {

                    end_square = board_view.which_square(translatedX, translatedY);

                    // Down and up on the same square is a tap. Tapping square A then square B
                    // works like this: the first tap stores A and returns without ending the drag,
                    // and the second tap restores A as the dragged piece and ends the drag over B,
                    // moving the piece there.
                    if (end_square == start_square) {
                        if (tap_state == TAP_STATE_NONE) {
                            tap_state = TAP_STATE_DID_START;
                            tap_start_square = start_square;
                            return (true);
                        } else {
                            // The first tap's square replaces this one as the source, and its
                            // piece becomes the dragged piece before the drop below.
                            start_square = tap_start_square;
                            which_piece_at_square = board_view.piece_at_square(start_square);
                            board_view.set_piece_for_drag(start_square, which_piece_at_square);
                            tap_state = TAP_STATE_NONE;
                        }
                    }

                    // Drags and completed two-tap moves end here, with the piece dropped at the
                    // lift point.
                    isTouch = false;

                    board_view.end_drag_at_location(translatedX, translatedY);
                    board_view.invalidate();
                }

                break;
            }

        }

        return true;
    }




    /**
     * Posts the edited board as FEN, with the sequence IDs and timings, to check_fen.php; the
     * reply goes to process_move_check_callback.
     */
    private void request_check_fen(int initfenid, String tempfen) {

        String url_of_site = getSharedPreferenceString(PREFERENCE_FILE, "url");
        String user_cookie = getSharedPreferenceString(PREFERENCE_FILE, "cookie");
        String dummy_text = String.valueOf(getSharedPreferenceInt(PREFERENCE_FILE, "dummy", 0));

        TextView mv_tv = $(R.id.move_moves);

        mv_tv.setText(get_string_by_name("move_checking_move_following") + "...");

        // "id" carries last_fenid while "initfenid" carries the fenid passed in; the timeout is
        // 30000 ms.
        Ion.with(this)
                .load(url_of_site + "check_fen.php")
                .setHeader("Connection", "close")
                .setTimeout(30000) //check fen
                .setBodyParameter("id", String.valueOf(last_fenid))
                .setBodyParameter("timestepping", String.valueOf(time_stepping_through_moves))
                .setBodyParameter("timeupdate", String.valueOf(time_updating))
                .setBodyParameter("fen", tempfen)
                .setBodyParameter("ismove", "1")
                .setBodyParameter("eval", "0")
                .setBodyParameter("initfenid", String.valueOf(initfenid))
                .setBodyParameter("moves", String.valueOf(move_count))
                .setBodyParameter("gameid", String.valueOf(gameid))
                .setBodyParameter("blackfirst", "0")
                .setBodyParameter("firstmovenum", String.valueOf(first_move_number))
                .setBodyParameter("israndom", String.valueOf(is_random))
                .setBodyParameter("cook", "3")
                .setBodyParameter("cookie", user_cookie)
                .setBodyParameter("dummy", dummy_text)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {

                        process_move_check_callback(e, result);

                    }
                });
    }

    /**
     * Scores the check reply: "diff" picks the message and the next state, then "ofen" is loaded
     * as the answer board and the differences overlay is switched on.
     */
    private void process_move_check_callback(Exception e, JsonObject result) {
        if (e != null) {
            show_io_error(e, null, "move check");
            return;
        }

        if (result.has("error")) {
            show_io_error(null, result, "move check");
            return;
        }
        // *************************************************************

        update_cookie(result);

        TextView mv_tv = $(R.id.move_moves);

        // diff 0 leads to state 5, diff 100 to state 6, and any other value to state 3 with an
        // error count. States 5 and 6 leave the action button inert until a new sequence is
        // fetched.
        int this_difference = result.get("diff").getAsInt();

        if (this_difference == 100) { // nothing attempted

            error_text = get_string_by_name("universal_nothing_attempted");
            state = 6;

            mv_tv.setText(error_text);

            Button mv_checkwork = $(R.id.move_board_checkwork);
            mv_checkwork.setText(error_text);

        } else if (this_difference == 0) {

            error_text = get_string_by_name("universal_no_error");
            state = 5;

            mv_tv.setText(mylib.get_emoji(1));

            Button mv_checkwork = $(R.id.move_board_checkwork);
            mv_checkwork.setText(error_text);

        } else {

            state = 3;

            // For example, 1 gives the single-error string, while 3 gives "3 " followed by the
            // plural text.
            if (this_difference == 1) {
                error_text = get_string_by_name("universal_report_1_error_string");
            } else {
                error_text = String.valueOf(this_difference) + " " + get_string_by_name("guard_report_errors");
            }

            mv_tv.setText(get_string_by_name("universal_shows_actual_answer") + "\n\n" + error_text);

            Button mv_checkwork = $(R.id.move_board_checkwork);

            mv_checkwork.setText(get_string_by_name("move_switch_to_your_answer"));

        }

        // The answer board is loaded for every outcome, including no errors and nothing attempted.
        String tempfen = result.get("ofen").getAsString();

        board_difference_rec.fen_to_board_support(tempfen);

        board_view.set_show_board_differences(1);
        // The overlay starts on the answer board, which is why the next press in state 3 switches
        // to the user's board.
        board_view.set_show_board_with_answer(1);


        board_view.set_show_inventory_pieces(0);
        board_view.set_coordinate_label_strings(get_string_by_name("file_chars"), get_string_by_name("piece_chars"), get_string_by_name("capture_char"));


        // The start button now offers the next sequence.
        Button mv_go = $(R.id.get_move_board);
        mv_go.setText(get_string_by_name("mate_get_next"));

        board_view.invalidate();

    }

    /**
     * Ends the screen with RESULT_OK and an empty intent; the back button and onAlertDialogClose
     * take the same path.
     */
    public void done_click(View view) {

        Intent it = new Intent();
        setResult(RESULT_OK, it);
        finish();

    }



    @Override
    public void onBackPressed() {
        this.done_click(null);
    }


    // ********************************************************************************************

    private String move_text_array[];
    /**
     * Each option group has a display array, a parallel value array, the value the server reported
     * (original_*) and a working copy (current_*); the groups are moves in sequence, audio, show
     * one move and piece count.
     */
    private String move_value_array[];
    private String original_move;
    private String current_move;

    private String verbal_text_array[];
    private String verbal_value_array[];
    private String original_verbal;
    private String current_verbal;

    private String show_text_array[];
    private String show_value_array[];
    private String original_show;
    private String current_show;

    private String piece_text_array[];
    private String piece_value_array[];
    private String original_piece;
    private String current_piece;

    /**
     * Posts zeros for every option to get50_set_moveoptions.php and reads the option lists from
     * the reply; process_initial_move_options_callback then opens the options screen.
     */
    private void request_initial_move_options() {

        String url_of_site = getSharedPreferenceString(PREFERENCE_FILE, "url");
        String user_cookie = getSharedPreferenceString(PREFERENCE_FILE, "cookie");
        String dummy_text = String.valueOf(getSharedPreferenceInt(PREFERENCE_FILE, "dummy", 0));

        Ion.with(this)
                .load(url_of_site + "get50_set_moveoptions.php")
                .setHeader("Connection", "close")
                .setTimeout(30000) // options structure
                .setBodyParameter("p", "0")
                .setBodyParameter("m", "0")
                .setBodyParameter("c", "0")
                .setBodyParameter("move_audio", "0")
                .setBodyParameter("show_move", "0")
                .setBodyParameter("cook", "3")
                .setBodyParameter("cookie", user_cookie)
                .setBodyParameter("dummy", dummy_text)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {

                        process_initial_move_options_callback(e, result);

                    }
                });
    }

    /**
     * Each group comes as tab-separated text and value lists plus a current value; "a\tb" becomes
     * two entries, and the text and value lists line up by index.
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
        // *************************************************************

        update_cookie(result);

        String these_moves_text = result.get("mtext").getAsString();
        move_text_array = these_moves_text.split("\t");

        String these_moves_value = result.get("mvalue").getAsString();
        move_value_array = these_moves_value.split("\t");

        // The original values are what the options screen starts on.
        current_move = result.get("m").getAsString();
        original_move = current_move;

        // *************************************************************

        String these_piece_text = result.get("ptext").getAsString();

        piece_text_array = these_piece_text.split("\t");

        String these_piece_value = result.get("pvalue").getAsString();
        piece_value_array = these_piece_value.split("\t");

        current_piece = result.get("p").getAsString();
        original_piece = current_piece;

        // *************************************************************

        String these_verbals_text = result.get("audiodisplay").getAsString();

        verbal_text_array = these_verbals_text.split("\t");

        String these_verbals_value = result.get("audiovalue").getAsString();
        verbal_value_array = these_verbals_value.split("\t");

        current_verbal = result.get("move_audio").getAsString();
        original_verbal = current_verbal;

        // *************************************************************

        String these_shows_text = result.get("showdisplay").getAsString();

        show_text_array = these_shows_text.split("\t");

        String these_shows_value = result.get("showvalue").getAsString();
        show_value_array = these_shows_value.split("\t");

        current_show = result.get("show_move").getAsString();
        original_show = current_show;

        setup_call_to_generic_options();
    }

    /**
     * Four groups go to GenericOptionsActivity, numbered 1 to 4 as piece count, moves in sequence,
     * audio and show one move. onActivityResult reads current1 to current4 back in that same
     * order.
     */
    private void setup_call_to_generic_options() {

        Intent intent = new Intent(this, GenericOptionsActivity.class);

        int number_of_options = 4;

        intent.putExtra("count", number_of_options);
        intent.putExtra("lines", 8);
        intent.putExtra("title", get_string_by_name("move_following_options"));
        intent.putExtra("heading1", get_string_by_name("move_following_piece_count"));
        intent.putExtra("heading2", get_string_by_name("move_following_moves_in_sequence"));
        intent.putExtra("heading3", get_string_by_name("move_following_verbal_announce"));
        intent.putExtra("heading4", get_string_by_name("move_following_show_one_move"));

        intent.putExtra("display1", piece_text_array);
        intent.putExtra("value1", piece_value_array);
        intent.putExtra("current1", original_piece);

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
     * Only failures are acted on; on success nothing local changes, so the sequence in progress
     * keeps its flags.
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

        // *************************************************************
        // nothing to return... options have been saved "server side" for future getting

    }

    /**
     * Posts the four chosen values to the same script the initial fetch uses; "c" is sent as "0"
     * in both.
     */
    private void request_save_move_options(String piece_choice,
                                           String move_choice,
                                           String verbal_choice,
                                           String show_choice) {

        String url_of_site = getSharedPreferenceString(PREFERENCE_FILE, "url");
        String user_cookie = getSharedPreferenceString(PREFERENCE_FILE, "cookie");
        String dummy_text = String.valueOf(getSharedPreferenceInt(PREFERENCE_FILE, "dummy", 0));

        Ion.with(this)
                .load(url_of_site + "get50_set_moveoptions.php")
                .setHeader("Connection", "close")
                .setTimeout(30000)
                .setBodyParameter("p", piece_choice) // piece count
                .setBodyParameter("m", move_choice) // moves in sequence
                .setBodyParameter("c", "0")
                .setBodyParameter("move_audio", verbal_choice) // verbal feedback
                .setBodyParameter("show_move", show_choice) // show one at a time
                .setBodyParameter("cook", "3")
                .setBodyParameter("cookie", user_cookie)
                .setBodyParameter("dummy", dummy_text)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {

                        process_save_move_options_callback(e, result);

                    }
                });
    }

    /**
     * Saves the drill fields, the visible button and text labels, both board records and the
     * view's own state, so a recreated screen resumes in the same phase; the speech player is not
     * saved.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        savedInstanceState.putInt("current_one_at_time_index", current_one_at_time_index);

        savedInstanceState.putInt("play_audio", play_audio);
        savedInstanceState.putInt("show_all", show_all);

        savedInstanceState.putStringArray("move_strings", move_strings);
        savedInstanceState.putStringArray("move_words", move_words);

        savedInstanceState.putInt("fenid", fenid);
        savedInstanceState.putInt("last_fenid", last_fenid);

        savedInstanceState.putInt("state", state);
        savedInstanceState.putLong("time_at_start", time_at_start);
        savedInstanceState.putLong("time_spent_visualizing", time_spent_visualizing);
        // The key "time_spent_updating" holds time_updating, and restore reads that same key.
        savedInstanceState.putLong("time_spent_updating", time_updating);
        savedInstanceState.putLong("time_stepping_through_moves", time_stepping_through_moves);

        savedInstanceState.putString("move_text", move_text);
        savedInstanceState.putString("fen", fen);

        savedInstanceState.putInt("gameid", gameid);
        savedInstanceState.putInt("move_count", move_count);
        savedInstanceState.putInt("last_sequence_number", last_sequence_number);
        savedInstanceState.putInt("is_random", is_random);
        savedInstanceState.putInt("first_move_number", first_move_number);
        savedInstanceState.putInt("request_type", request_type);

        savedInstanceState.putString("error_text", error_text);

        // Button and text labels are stored as shown and put back verbatim on restore rather than
        // rebuilt from state.
        Button checkwork = $(R.id.move_board_checkwork);
        String checkwork_text = checkwork.getText().toString();
        savedInstanceState.putString("checkwork", checkwork_text);


        Button get_move_board = $(R.id.get_move_board);
        String get_move_board_text = get_move_board.getText().toString();
        savedInstanceState.putString("get_move_board", get_move_board_text);

        TextView move_moves = $(R.id.move_moves);
        String move_moves_display = move_moves.getText().toString();

        savedInstanceState.putString("move_list", move_moves_display);

        TextView top_text_view = findById(R.id.move_title);
        String title_text = top_text_view.getText().toString();

        savedInstanceState.putString("title_text", title_text);

        // The prefixes keep the two board records' keys apart within the one bundle.
        board_rec.save_board_support(savedInstanceState, "board_");
        board_difference_rec.save_board_support(savedInstanceState, "diff_board_");

        board_view.save_board_view(savedInstanceState, "bv_");

        savedInstanceState.putInt("tap_state", tap_state);
        savedInstanceState.putInt("tap_start_square", tap_start_square);

        super.onSaveInstanceState(savedInstanceState);

    }


    /**
     * Runs after onCreate has rebuilt the layout for the current orientation, so the saved labels
     * and title replace the defaults set there.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        current_one_at_time_index = savedInstanceState.getInt("current_one_at_time_index");

        play_audio = savedInstanceState.getInt("play_audio");

        // The player was not saved, so speech is restarted here when the saved drill uses audio.
        if (play_audio == 1) {
            startup_tts();
        }

        show_all = savedInstanceState.getInt("show_all");

        move_strings = savedInstanceState.getStringArray("move_strings");
        move_words = savedInstanceState.getStringArray("move_words");

        fenid = savedInstanceState.getInt("fenid");
        last_fenid = savedInstanceState.getInt("last_fenid");

        state = savedInstanceState.getInt("state");
        time_at_start = savedInstanceState.getLong("time_at_start", 0);
        time_spent_visualizing = savedInstanceState.getLong("time_spent_visualizing", 0);
        time_updating = savedInstanceState.getLong("time_spent_updating");
        time_stepping_through_moves = savedInstanceState.getLong("time_stepping_through_moves");

        move_text = savedInstanceState.getString("move_text");
        fen = savedInstanceState.getString("fen");

        gameid = savedInstanceState.getInt("gameid");
        move_count = savedInstanceState.getInt("move_count");
        last_sequence_number = savedInstanceState.getInt("last_sequence_number");
        is_random = savedInstanceState.getInt("is_random");
        first_move_number = savedInstanceState.getInt("first_move_number");
        request_type = savedInstanceState.getInt("request_type");

        error_text = savedInstanceState.getString("error_text");

        Button checkwork_button = $(R.id.move_board_checkwork);
        String checkwork_string = savedInstanceState.getString("checkwork");
        checkwork_button.setText(checkwork_string);
        // Only a drill in progress (state 1 or above) re-enables the action button.
        if (state >= 1) {
            checkwork_button.setEnabled(true);
        }

        Button get_move_board_button = $(R.id.get_move_board);
        String get_move_board_string = savedInstanceState.getString("get_move_board");
        get_move_board_button.setText(get_move_board_string);

        TextView move_tv_in_list = $(R.id.move_moves);
        String move_moves_display = savedInstanceState.getString("move_list");
        move_tv_in_list.setText(move_moves_display);

        //*****************************************************************************************

        TextView top_text_view = findById(R.id.move_title);
        String title_text = savedInstanceState.getString("title_text");
        top_text_view.setText(title_text);

        board_view.restore_board_view(savedInstanceState, "bv_");

        tap_state = savedInstanceState.getInt("tap_state");
        tap_start_square = savedInstanceState.getInt("tap_start_square");

        board_difference_rec.restore_board_support(savedInstanceState, "diff_board_");
        board_rec.restore_board_support(savedInstanceState, "board_");

        board_view.invalidate();
    }

    /**
     * Only the move options screen's result is acted on here, and nothing is sent when its
     * "didchange" extra is false.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == MOVE_OPTIONS_ACTIVITY_CODE) {

            Boolean options_changed = false;

            options_changed = data.getBooleanExtra("didchange", false);

            if (!options_changed) {
                // nothing needs to change
                return;
            }

            // current1 to current4 follow the order set in setup_call_to_generic_options: piece
            // count, moves, audio, show one move.
            String piece_choice = data.getStringExtra("current1");
            String move_choice = data.getStringExtra("current2");
            String verbal_choice = data.getStringExtra("current3");
            String show_choice = data.getStringExtra("current4");

            request_save_move_options(piece_choice, move_choice, verbal_choice, show_choice);

        }

    }

    /**
     * Closing an alert dialog ends the screen with RESULT_OK, the same as done_click.
     */
    @Override
    public void onAlertDialogClose(AlertDialog dialog) {

        Intent it = new Intent();
        setResult(RESULT_OK, it);
        finish();

    }

}
