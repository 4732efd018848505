/*
 * Runs a chess visualization drill against a web server. A random position is fetched and shown
 * (state 1), then cleared so the user rebuilds it from the inventory by dragging or by two taps
 * (state 2). The rebuilt position is posted back with timing figures, and the reply's error count
 * and original position drive the answer display (states 3 to 6). Every request reads the base
 * url, cookie and dummy value from the same preference file and answers through a callback method.
 * Options are fetched from the server, edited in GenericOptionsActivity and saved back when
 * changed, and board, timing, label and tap state survive activity recreation through the
 * instance-state bundle.
 */
package com.elrotia.chessvis;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

// state constants
//   1 - board has been retrieved, displaying for visualization
//   2 - replicating board
//   3 - showing check work answer
//   4 - showing your answer
//   5 - no error report
//   6 - no answer attempted
//   0 - default state, show it isn't done yet

public class StaticBoardActivity extends HenryActivity {


    /**
     * Server id of the current position, taken from the "id" field of the board reply and sent
     * back as "id" when the rebuilt board is checked.
     */
    int fenid;
    /**
     * Drives both onTouchEvent, which only acts in state 2, and checkwork_click, whose switch
     * picks the next step from this value; it is set to 1 by the board callback and to 3, 5 or 6
     * by the check callback.
     */
    int state;

    /**
     * Square under the finger on ACTION_DOWN and ACTION_UP, as returned by which_square; a
     * negative start square means the touch began outside the board.
     */
    int start_square;
    int end_square;
    /**
     * Board the user sees and edits: it holds the server position in state 1, is reset to an empty
     * board on entering state 2, and is serialized to FEN for the check.
     */
    board_support board_rec;
    /**
     * Holds the original position from the check reply's "ofen" field, so the view can show the
     * answer and the differences against the user's board.
     */
    board_support board_difference_rec;
    BoardView board_view;
    /**
     * Coordinate style read from preferences and passed to set_boardview_dimensions, so it must be
     * loaded before either setup method runs.
     */
    String coordinate_style_string;

    /**
     * True only after ACTION_DOWN found a piece (or a first tap is pending); ACTION_MOVE and
     * ACTION_UP do nothing while it is false.
     */
    Boolean isTouch = false;
    /**
     * Piece character under the drag; a space means the square was empty or the touch was off the
     * board.
     */
    char which_piece_at_square = ' ';

    /**
     * Timestamp in milliseconds taken when a new board arrives; both durations below are measured
     * from it.
     */
    long time_at_start;
    /**
     * Milliseconds from board arrival to pressing check-work in state 1, e.g. arrival at 1000 and
     * press at 6000 gives 5000.
     */
    long time_spent_visualizing;
    /**
     * Remaining milliseconds from entering state 2 to submitting, computed as end minus
     * visualizing minus start; with the numbers above and a submit at 20000 this is 20000 - 5000 -
     * 1000 = 14000.
     */
    long time_spent_building_board;

    /**
     * Shared preference file holding the "url", "cookie", "dummy" and "coor" entries read
     * throughout this activity.
     */
    private final String PREFERENCE_FILE = "chessvispref";
    private final int STATIC_OPTIONS_ACTIVITY_CODE = 107;

    /**
     * Parallel arrays of labels and values for the area option, split from tab-separated reply
     * fields; original_area and current_area both start as the server's current choice.
     */
    private String[] area_text_array;
    private String[] area_value_array;
    private String original_area;
    private String current_area;

    /**
     * Same arrangement as the area arrays, for the piece option.
     */
    private String[] piece_text_array;
    private String[] piece_value_array;
    private String original_piece;
    private String current_piece;

    private final int TAP_STATE_NONE = 0;
    private final int TAP_STATE_DID_START = 1;

    /**
     * Tap-to-move state: after a first tap on a square it becomes TAP_STATE_DID_START and
     * tap_start_square keeps that square until the second tap completes the move.
     */
    int tap_state=TAP_STATE_NONE;
    int tap_start_square;
    int tap_end_square;

    /**
     * Status and instruction text are kept apart so either can change alone; every update shows
     * them joined by a blank line in static_information, and both are saved with the instance
     * state.
     */
    String current_status_string = "";
    String current_instruction_string = "";



    /**
     * Sizes the controls for the current orientation before the board view is used, then links two
     * fresh board_support objects to the view.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        set_layout_direction();
        setContentView(R.layout.activity_static_board);

        coordinate_style_string = getSharedPreferenceString(PREFERENCE_FILE, "coor");

        TextView temp_text_view = $(R.id.static_information);
        temp_text_view.setText("");
        current_status_string = "";
        current_instruction_string = "";


        if (isPortrait()) {
            setup_portrait_screen_elements();
        } else {
            setup_landscape_screen_elements();
        }
        board_view = findById(R.id.static_board);

        board_rec = new board_support();
        board_difference_rec = new board_support();
        // Room for the inventory pieces is reserved from the start while the pieces stay hidden;
        // checkwork_click turns them on when the user starts rebuilding.
        board_view.set_leave_room_for_inventory_pieces(1);
        board_view.set_show_inventory_pieces(0);
        // Labels for files, pieces and captures come from string resources, so the board's text
        // follows the app's localized strings.
        board_view.set_coordinate_label_strings(get_string_by_name("file_chars"), get_string_by_name("piece_chars"), get_string_by_name("capture_char"));
        board_view.associate_board_to_view(board_rec);
        board_view.associate_board_with_answer(board_difference_rec);

    }

    /**
     * Lays out the portrait screen: a top row of two quarter-width buttons around a half-width
     * title, the board below, an information area and a bottom row of two half-width buttons. With
     * a 1080-pixel width each top button is 270 and the title 540; heights are fractions of the
     * screen height after the status bar is subtracted, e.g. 2000 gives 140-pixel button rows.
     */
    private void setup_portrait_screen_elements() {

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int screen_width = size.x;
        int screen_height = size.y;
        int button_width = screen_width / 4;
        int other_top_button_width = screen_width/2;
        float textsize;

        Resources resources = getResources();

        textsize=resources.getDimensionPixelSize(R.dimen.mate_font_size);
        screen_height -= getStatusBarHeight();

        Button temp_button_view;
        TextView temp_text_view;
        LinearLayout temp_linear_layout;

        temp_button_view = findById(R.id.get_static_board);
        temp_button_view.setText(get_string_by_name("universal_button_start"));

        temp_button_view = findById(R.id.static_board_done);
        temp_button_view.setText(get_string_by_name("universal_button_done"));

        temp_text_view = findById(R.id.static_title);
        temp_text_view.setText(get_string_by_name("static_board_title"));

        int top_button_row_height = (int) (0.07f * screen_height);
        temp_button_view = findById(R.id.get_static_board);
        mylib.set_button_width_height(temp_button_view, button_width, top_button_row_height);

        temp_button_view = findById(R.id.static_board_done);

        mylib.set_button_width_height(temp_button_view, button_width, top_button_row_height);
        int text_view_width = screen_width-2*button_width;
        // temp_text_view still refers to the title found above, so this sizes the title, not the
        // information area.
        mylib.set_textview_width_height_textsize(temp_text_view, text_view_width, top_button_row_height, textsize);

        temp_linear_layout = findById(R.id.static_top_layout);
        mylib.set_linear_layout_width_height(temp_linear_layout, screen_width, top_button_row_height);

        BoardView temp_board_view = findById(R.id.static_board);
        // The board is sized for the full screen and its returned rectangle is used to size the
        // information area below.
        Rect boardview_rect = temp_board_view.set_boardview_dimensions(screen_width, screen_height, true, coordinate_style_string);

        temp_text_view = findById(R.id.static_information);
        // Height is the board's bottom edge minus 14% of the screen height, e.g. bottom 1500 on a
        // 2000-pixel screen gives 1500 - 280 = 1220.
        int information_row_height = (int) (boardview_rect.bottom - 0.14f * screen_height);
        mylib.set_textview_width_height_textsize(temp_text_view, screen_width, information_row_height, textsize);
        temp_text_view.setText("");
        current_status_string = "";
        current_instruction_string = "";


        // now try to change size of static check and static options buttons
        temp_button_view = findById(R.id.static_board_checkwork);
        temp_button_view.setText(get_string_by_name("universal_button_ready_to_update"));

        temp_button_view = findById(R.id.static_board_options);
        temp_button_view.setText(get_string_by_name("universal_options"));


        // The options button is sized first, then the check-work button is looked up again because
        // temp_button_view now points at the options button.
        int bottom_button_row_height = (int) (0.07f * screen_height);
        mylib.set_button_width_height(temp_button_view, other_top_button_width, bottom_button_row_height);

        temp_button_view = findById(R.id.static_board_checkwork);
        mylib.set_button_width_height(temp_button_view, other_top_button_width, bottom_button_row_height);


        temp_linear_layout = findById(R.id.static_bottom_layout);
        mylib.set_linear_layout_width_height(temp_linear_layout, screen_width, bottom_button_row_height);


    }



    /**
     * Lays out the landscape screen: the board is sized first and the width left to its right
     * holds the controls, split into two equal buttons per row. With a 2000-pixel width and a
     * board ending at 1200, different_width is 800 and each button 400. Row heights of 12.5%,
     * 57.5% and 17.5% of the height after the status bar are used for the top buttons, information
     * area and bottom buttons.
     */
    private void setup_landscape_screen_elements() {

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int screen_width = size.x;
        int screen_height = size.y;
        int different_width;
        float textsize;

        Resources resources = getResources();

        textsize=resources.getDimensionPixelSize(R.dimen.mate_font_size);
        screen_height -= getStatusBarHeight();


        // size the board first; the controls share the remaining width
        BoardView temp_board_view = findById(R.id.static_board);
        Rect boardview_rect= temp_board_view.set_boardview_dimensions(screen_width, screen_height, true, coordinate_style_string);

        different_width = screen_width-boardview_rect.right;
        int button_width = different_width/2;

        Button temp_button_view;
        TextView temp_text_view;

        temp_button_view = findById(R.id.get_static_board);
        temp_button_view.setText(get_string_by_name("universal_button_start"));

        temp_button_view = findById(R.id.static_board_done);
        temp_button_view.setText(get_string_by_name("universal_button_done"));

        temp_text_view = findById(R.id.static_title);
        temp_text_view.setText(get_string_by_name("static_board_title"));

        int top_button_row_height = (int) (0.125f * screen_height);
        temp_button_view = findById(R.id.get_static_board);
        mylib.set_button_width_height(temp_button_view, button_width, top_button_row_height);


        temp_button_view = findById(R.id.static_board_done);
        mylib.set_button_width_height(temp_button_view, button_width, top_button_row_height);

        // The title spans the whole control width, the same width as the two top buttons together.
        mylib.set_textview_width_height_textsize(temp_text_view, different_width, top_button_row_height, textsize);

        LinearLayout temp_linear_layout = findById(R.id.static_top_button_layout);
        mylib.set_linear_layout_width_height(temp_linear_layout, different_width, top_button_row_height);

        temp_text_view = findById(R.id.static_information);
        int information_row_height = (int) (0.575f * screen_height);
        mylib.set_textview_width_height_textsize(temp_text_view, different_width, information_row_height, textsize);
        temp_text_view.setText("");
        current_status_string = "";
        current_instruction_string = "";


        // now try to change size of static check and static options buttons
        temp_button_view = findById(R.id.static_board_checkwork);
        temp_button_view.setText(get_string_by_name("universal_button_ready_to_update"));

        temp_button_view = findById(R.id.static_board_options);
        temp_button_view.setText(get_string_by_name("universal_options"));

        int bottom_button_row_height = (int) (0.175f * screen_height);
        mylib.set_button_width_height(temp_button_view, button_width, bottom_button_row_height);

        temp_button_view = findById(R.id.static_board_checkwork);
        mylib.set_button_width_height(temp_button_view, button_width, bottom_button_row_height);

        temp_linear_layout = findById(R.id.static_bottom_layout);
        mylib.set_linear_layout_width_height(temp_linear_layout, screen_width, bottom_button_row_height);


    }





    /**
     * Handles dragging and tap-to-move while the user rebuilds the board (state 2); in any other
     * state the event is reported as unhandled.
     */
    public boolean onTouchEvent(MotionEvent event){
        int[] view_coordinates = new int[2];

        if (state != 2) return(false);

        // Subtracting the board view's screen position turns the event into board-local
        // coordinates, which which_square and the drag methods expect.
        board_view.getLocationOnScreen(view_coordinates);
        {
            int x;
            int y;
            x = (int)event.getX();
            y = (int)event.getY();
            x -= view_coordinates[0];
            y -= view_coordinates[1];

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    // Picks up the piece under the finger and starts drawing it at the touch
                    // point; an empty square yields a space and no drag begins.
                    start_square = board_view.which_square(x, y);
                    if (start_square >= 0) {
                        which_piece_at_square = board_view.piece_at_square(start_square);
                        board_view.set_piece_for_drag(start_square, which_piece_at_square);
                        board_view.set_drag_piece_location(x, y);
                        board_view.invalidate();
                    }
                    else {
                        which_piece_at_square = ' ';
                    }

                    // If this is an actual piece detect
                    if (which_piece_at_square != ' ') {
                        isTouch = true;
                    }
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    if (isTouch && which_piece_at_square != ' ') {
                        board_view.set_drag_piece_location(x, y);
                        board_view.invalidate();
                    }
                    break;
                }

                case MotionEvent.ACTION_UP: {
                    // The up event ends a drag, or is one half of a two-tap move when it lands on
                    // the square where the touch began.
                    if (isTouch) {
                        end_square = board_view.which_square(x, y);
                        if (end_square == start_square) {
                            // implies tap rather than drag
                            if (tap_state==TAP_STATE_NONE) {
                                // The first tap returns before isTouch is cleared, so isTouch
                                // stays true and the second tap's ACTION_UP is handled even if
                                // that tap lands on an empty square.
                                tap_state = TAP_STATE_DID_START;
                                tap_start_square = start_square;
                                // now we won't do anything until the second tap
                                // so get back to the beginning
                                return(true);
                            }
                            else {
                                // move piece to tap marker and continue
                                start_square = tap_start_square;
                                // The piece is taken again from the first tapped square, so
                                // end_drag_at_location below moves it from there to the square of
                                // the second tap.
                                which_piece_at_square = board_view.piece_at_square(start_square);
                                board_view.set_piece_for_drag(start_square, which_piece_at_square);
                                tap_state=TAP_STATE_NONE;
                            }
                        }

                        isTouch = false;
                        // Drops the held piece at the release point; the view decides which square
                        // that is.
                        board_view.end_drag_at_location(x, y);
                        board_view.invalidate();
                    }
                    break;
                }
            }
        }
        return(true);

    }


    /**
     * Asks the server for a random position; the reply goes to process_static_board_callback, and
     * the status line shows a retrieving message meanwhile.
     */
    private void request_static_board(){
        String base_url;
        String cookie;
        String dummy;

        base_url = getSharedPreferenceString(PREFERENCE_FILE, "url");
        cookie = getSharedPreferenceString(PREFERENCE_FILE, "cookie");
        dummy =String.valueOf(getSharedPreferenceInt(PREFERENCE_FILE, "dummy", 0));

        TextView temp_text_view=$(R.id.static_information);
        current_status_string = get_string_by_name("static_retrieving_board") + "...";
        temp_text_view.setText(current_status_string + "\n\n" + current_instruction_string);

        // Posts form parameters with a 30-second timeout; "cook", "cookie" and "dummy" are sent
        // with every request in this activity.
        Ion.with(this)
                .load(base_url + "get_random_fen.php")
                .setHeader("Connection", "close")
                .setTimeout(30000)

                .setBodyParameter("e", "0")
                .setBodyParameter("cook", "3")
                .setBodyParameter("cookie", cookie)
                .setBodyParameter("dummy", dummy)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject process_obj) {
                        process_static_board_callback(e, process_obj);
                    }
                });
    }


    /**
     * Sends the rebuilt position and both durations in milliseconds for the server to compare; the
     * reply is handled by process_static_check_callback.
     */
    private void request_check_fen(int fen_id, String fen, long timemem, long timebuild){
        String base_url;
        String cookie;
        String dummy;

        base_url = getSharedPreferenceString(PREFERENCE_FILE, "url");
        cookie = getSharedPreferenceString(PREFERENCE_FILE, "cookie");

        dummy = String.valueOf(getSharedPreferenceInt(PREFERENCE_FILE, "dummy", 0));

        TextView temp_text_view=$(R.id.static_information);
        current_status_string = get_string_by_name("static_checking_board") + "...";
        temp_text_view.setText(current_status_string + "\n\n" + current_instruction_string);

        Ion.with(this)
                .load(base_url + "check_fen.php")
                .setHeader("Connection", "close")
                .setTimeout(30000)

                .setBodyParameter("id", String.valueOf(fen_id))
                .setBodyParameter("timemem", String.valueOf(timemem))
                .setBodyParameter("timebuild", String.valueOf(timebuild))
                .setBodyParameter("fen", fen)
                .setBodyParameter("ismove", "0")
                .setBodyParameter("eval", "0")
                .setBodyParameter("cook", "3")
                .setBodyParameter("cookie", cookie)
                .setBodyParameter("dummy", dummy)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject process_obj) {
                        process_static_check_callback(e, process_obj);
                    }
                });
    }


    /**
     * On a transport error or an "error" field the state is left as it was, so the user stays in
     * state 2 and can press check-work again.
     */
    private void process_static_check_callback(Exception e, JsonObject process_obj) {
        if (e != null) {
            show_io_error(e, null, "static board check");
            return;
        }

        if (process_obj.has("error")) {
            show_io_error(null, process_obj, "static board check");
            return;
        }
        // The cookie from a good reply is stored before the result is used.
        update_cookie(process_obj);


        TextView temp_text_view=$(R.id.static_information);
        // The "diff" count picks the outcome: 100 means nothing attempted (state 6), 0 means no
        // errors (state 5), any other value shows the answer (state 3), e.g. 3 gives the text "3 "
        // plus the errors string.
        int report_errors= process_obj.get("diff").getAsInt();
        if (report_errors == 100) {
            state = 6;
            current_status_string = get_string_by_name("universal_nothing_attempted");
            current_instruction_string = "";
            temp_text_view.setText(current_status_string + "\n\n" + current_instruction_string);
            Button temp_button_view = $(R.id.static_board_checkwork);
            temp_button_view.setText(get_string_by_name("universal_nothing_attempted"));
        }

        else if (report_errors == 0 ) {
            state = 5;
            current_status_string = mylib.get_emoji(1);
            current_instruction_string = "";
            temp_text_view.setText(current_status_string + "\n\n" + current_instruction_string);
            Button temp_button_view = $(R.id.static_board_checkwork);
            temp_button_view.setText(get_string_by_name("universal_no_error"));
        }
        else {
            state = 3;
            current_status_string = get_string_by_name("universal_shows_actual_answer");
            if (report_errors == 1) {
                current_instruction_string = get_string_by_name("universal_report_1_error_string");
            }
            else {
                current_instruction_string = String.valueOf(report_errors) + " " + get_string_by_name("guard_report_errors");
            }
            temp_text_view.setText(current_status_string + "\n\n" + current_instruction_string);
            Button temp_button_view = $(R.id.static_board_checkwork);
            temp_button_view.setText(get_string_by_name("move_switch_to_your_answer"));
        }
        // Every successful outcome, including no errors and nothing attempted, loads the original
        // position and turns on the answer and difference display.
        String fen=process_obj.get("ofen").getAsString();
        board_difference_rec.fen_to_board_support(fen);
        board_view.set_show_board_differences(1);
        board_view.set_show_board_with_answer(1);
        board_view.set_show_inventory_pieces(0);
        Button get_button=$(R.id.get_static_board);
        // After a check the get-board button offers the next position; getboard_click sends the
        // same request whatever its label.
        get_button.setText(get_string_by_name("mate_get_next"));
        board_view.invalidate();

    }

    /**
     * Starts a new round from the server's position: labels and instructions are reset, overlays
     * turned off and the board loaded before the timer starts.
     */
    private void process_static_board_callback(Exception e, JsonObject process_obj) {
        if (e != null) {
            show_io_error(e, null, "static board");
            return;
        }
        if (process_obj.has("error")) {
            show_io_error(null, process_obj, "static board");
            return;
        }
        update_cookie(process_obj);
        // make get board button say give up
        Button get_button=$(R.id.get_static_board);
        get_button.setText(get_string_by_name("mate_give_up"));
        Button temp_button_view;
        temp_button_view = $(R.id.static_board_checkwork);
        temp_button_view.setText(get_string_by_name("universal_button_ready_to_update"));
        // The check-work button is enabled here once a board exists, and onRestoreInstanceState
        // enables it again for any state from 1 up.
        temp_button_view.setEnabled(true);

        TextView temp_text_view=$(R.id.static_information);
        current_status_string = "";
        current_instruction_string = get_string_by_name("static_visualize_board");
        temp_text_view.setText(current_status_string + "\n\n" + current_instruction_string);

        // Entering state 1 lets checkwork_click move to rebuilding; touches stay ignored until
        // then.
        state=1;
        String fen=process_obj.get("fen").getAsString();
        fenid=process_obj.get("id").getAsInt();
        board_rec.fen_to_board_support(fen);
        board_view.set_show_inventory_pieces(0);
        board_view.set_show_board_differences(0);
        board_view.set_show_board_with_answer(0);
        board_view.invalidate();
        time_at_start=System.currentTimeMillis();

    }








    /**
     * Fetches a new board in any state, replacing the round in progress.
     */
    public void getboard_click(View view) {
        request_static_board();
    }
    /**
     * Advances the drill by state: 1 clears the board for rebuilding, 2 submits the rebuilt board,
     * 3 and 4 switch between the actual answer and the user's board; in states 0, 5 and 6 nothing
     * happens.
     */
    public void checkwork_click(View view) {
        Button checkwork_button;

        switch (state) {
            case 4: // move is now showing your answer
                current_status_string = get_string_by_name("universal_shows_actual_answer");

                TextView temp_text_view=$(R.id.static_information);
                temp_text_view.setText(current_status_string + "\n\n" + current_instruction_string);

                checkwork_button=$(R.id.static_board_checkwork);
                checkwork_button.setText(get_string_by_name("move_switch_to_your_answer"));
                // Turning the answer display back on returns to state 3, the answer view set by
                // the check callback.
                board_view.set_show_board_with_answer(1);
                board_view.invalidate();
                state = 3;
                break;

            case 3:  // move is now showing actual answer
                temp_text_view=$(R.id.static_information);
                current_status_string = get_string_by_name("universal_shows_answer");
                temp_text_view.setText(current_status_string + "\n\n" + current_instruction_string);

                checkwork_button = $(R.id.static_board_checkwork);
                checkwork_button.setText(get_string_by_name("move_switch_actual_answer"));
                // Turning off the answer display shows the user's own board, with the label
                // offering to switch back.
                board_view.set_show_board_with_answer(0);
                board_view.invalidate();
                state = 4;
                break;

            case 1:  // move is now showing board to reconstruct
                state = 2; // now in state where user replicates the board
                temp_text_view = $(R.id.static_information);
                current_instruction_string = get_string_by_name("static_replicate_board");
                temp_text_view.setText(current_status_string + "\n\n" + current_instruction_string);
                checkwork_button = $(R.id.static_board_checkwork);
                checkwork_button.setText(get_string_by_name("universal_check_work"));
                // The FEN of an empty board clears the position so the user must rebuild it from
                // memory using the inventory pieces shown next.
                board_rec.fen_to_board_support("8/8/8/8/8/8/8/8");
                board_view.set_show_inventory_pieces(1);
                board_view.invalidate();
                time_spent_visualizing=System.currentTimeMillis()-time_at_start;


            break;

            // state stays 2 here; only a successful check reply moves it on, so a failed request
            // can be retried by pressing again.
            case 2: // user has built the board, now to check the work
                String fen=board_rec.board_to_fen();
                long time_at_end_check=System.currentTimeMillis();
                time_spent_building_board=time_at_end_check-time_spent_visualizing-time_at_start;
                request_check_fen(fenid, fen, time_spent_visualizing, time_spent_building_board);
                break;
        }
    }


    /**
     * Opens the options flow, which first fetches the current options from the server.
     */
    public void options_click(View view) {
        request_initial_static_options();
    }

    /**
     * Returns RESULT_OK with an empty intent to whatever started this activity.
     */
    public void done_click(View view) {
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        finish();
        return;
    }


    /**
     * Asks the server for the current option choices and their labels; the reply goes to
     * process_initial_static_options_callback.
     */
    private void request_initial_static_options(){
        String base_url;
        String cookie;
        String dummy;
        String initial_static_options;


        base_url=getSharedPreferenceString(PREFERENCE_FILE, "url");
        cookie=getSharedPreferenceString(PREFERENCE_FILE, "cookie");
        dummy=String.valueOf(getSharedPreferenceInt(PREFERENCE_FILE, "dummy", 0));
        // p and c of zero ask for the current options
        initial_static_options=base_url+"get50_set_staticoptions.php";

        Ion.with(this)
                .load(initial_static_options)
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
                    public void onCompleted(Exception e, JsonObject process_obj) {
                        process_initial_static_options_callback(e, process_obj);
                    }
                });
    }



    /**
     * Each text and value field is a tab-separated list, e.g. "a\tb" splits into two entries, and
     * the text and value arrays for a group are read as parallel lists.
     */
    private void process_initial_static_options_callback(Exception e, JsonObject process_obj) {
        if (e != null) {
            show_io_error(e, null, "initial static options");
            return;
        }
        if (process_obj.has("error")) {
            show_io_error(null, process_obj, "initial static options");
            return;
        }


        String temp_string = process_obj.get("ctext").getAsString();
        area_text_array = temp_string.split("\t");
        temp_string = process_obj.get("cvalue").getAsString();
        area_value_array = temp_string.split("\t");
        temp_string = process_obj.get("c").getAsString();
        original_area = temp_string;
        current_area = temp_string;

        temp_string = process_obj.get("ptext").getAsString();
        piece_text_array = temp_string.split("\t");
        temp_string = process_obj.get("pvalue").getAsString();
        piece_value_array = temp_string.split("\t");
        temp_string = process_obj.get("p").getAsString();
        original_piece = temp_string;
        current_piece = temp_string;


        setup_call_to_generic_options();
    }


    /**
     * Passes two option groups to GenericOptionsActivity, pieces as group 1 and area as group 2;
     * each group's extras share the same number suffix, and the server's current choice is
     * preselected.
     */
    private void setup_call_to_generic_options() {

        Intent intent = new Intent(this, GenericOptionsActivity.class);
        intent.putExtra("count", 2);  // needs to know the total number of areas for the dialog
        intent.putExtra("lines", 4);
        intent.putExtra("title", get_string_by_name("static_options_title"));
        intent.putExtra("heading1", get_string_by_name("static_options_pieces"));
        intent.putExtra("heading2", get_string_by_name("static_options_area"));
        intent.putExtra("display1", piece_text_array);
        intent.putExtra("value1", piece_value_array);
        intent.putExtra("current1", original_piece);
        intent.putExtra("display2", area_text_array);
        intent.putExtra("value2", area_value_array);
        intent.putExtra("current2", original_area);
        startActivityForResult(intent, STATIC_OPTIONS_ACTIVITY_CODE);
    }

    /**
     * Only the "didchange" flag decides whether to save; the request code is not checked, and the
     * selections come back in the same "current1" and "current2" extras sent out.
     */
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
         Boolean did_change=intent.getBooleanExtra("didchange", false);
        if (!did_change) return;  // no reason for any more work since no change to options

        // current1 is the piece choice and current2 the area choice, matching the order set in
        // setup_call_to_generic_options.
        String selected_piece_string = intent.getStringExtra("current1");
        String selected_area_string = intent.getStringExtra("current2");
        request_save_static_options(selected_piece_string, selected_area_string);
    }

    /**
     * A good reply needs no further work here; only errors are reported.
     */
    private void process_save_static_options_callback(Exception e, JsonObject process_obj) {
        if (e != null) {
            show_io_error(e, null, "save static options");
            return;
        }
        if (process_obj.has("error")) {
            show_io_error(null, process_obj, "save static options");
            return;
        }
    }



    /**
     * Saves the chosen options using the same endpoint as the fetch, now with real values in "p"
     * and "c" instead of zeros.
     */
    private void request_save_static_options(String pieces, String area){
        String base_url;
        String cookie;
        String dummy;
        String save_static_options;


        base_url=getSharedPreferenceString(PREFERENCE_FILE, "url");
        cookie=getSharedPreferenceString(PREFERENCE_FILE, "cookie");
        dummy=String.valueOf(getSharedPreferenceInt(PREFERENCE_FILE, "dummy", 0));
        save_static_options=base_url+"get50_set_staticoptions.php";

        Ion.with(this)
                .load(save_static_options)
                .setHeader("Connection", "close")
                .setTimeout(30000)
                .setBodyParameter("p", pieces)
                .setBodyParameter("c", area)
                .setBodyParameter("cook", "3")
                .setBodyParameter("cookie", cookie)
                .setBodyParameter("dummy", dummy)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject process_obj) {
                        process_save_static_options_callback(e, process_obj);
                    }
                });

    }



    /**
     * Back behaves exactly like the Done button.
     */
    public void onBackPressed() {
        done_click(null);
    }

    /**
     * Button labels are saved as text because they are set at each state change and are not
     * rebuilt from the state value on restore; the two boards and the view use separate key
     * prefixes so their entries do not collide.
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.

        savedInstanceState.putInt("fenid", fenid);
        savedInstanceState.putInt("state", state);

        savedInstanceState.putLong("time_at_start", time_at_start);
        savedInstanceState.putLong("time_spent_visualizing", time_spent_visualizing);
        savedInstanceState.putLong("time_spent_building_board", time_spent_building_board);
        Button checkwork_button = $(R.id.static_board_checkwork);
        String checkwork_string = checkwork_button.getText().toString();
        savedInstanceState.putString("checkwork", checkwork_string);
        Button getboard_button = $(R.id.get_static_board);
        String getboard_string = getboard_button.getText().toString();
        savedInstanceState.putString("get_static_board", getboard_string);
        savedInstanceState.putString("current_status_string", current_status_string);
        savedInstanceState.putString("current_instruction_string", current_instruction_string);
        board_rec.save_board_support(savedInstanceState, "board_");
        board_difference_rec.save_board_support(savedInstanceState, "diff_board_");
        board_view.save_board_view(savedInstanceState, "bv_");

        // Saving the tap state lets a pending two-tap move finish after recreation.
        savedInstanceState.putInt("tap_state", tap_state);
        savedInstanceState.putInt("tap_start_square", tap_start_square);



        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);
    }


    /**
     * Runs after onCreate has built empty boards and blank text, so every value here overwrites
     * those defaults; missing time entries come back as zero.
     */
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        fenid = savedInstanceState.getInt("fenid");
        state = savedInstanceState.getInt("state");

        time_at_start=savedInstanceState.getLong("time_at_start", 0L);
        time_spent_visualizing=savedInstanceState.getLong("time_spent_visualizing", 0L);
        time_spent_building_board=savedInstanceState.getLong("time_spent_building_board");

        Button checkwork_button = $(R.id.static_board_checkwork);
        checkwork_button.setText(savedInstanceState.getString("checkwork"));
        // States 1 and above all have a board on screen, so check-work is enabled for them.
        if (state >= 1) checkwork_button.setEnabled(true);

        Button getboard_button = $(R.id.get_static_board);
        getboard_button.setText(savedInstanceState.getString("get_static_board"));

        current_status_string = savedInstanceState.getString("current_status_string");
        current_instruction_string = savedInstanceState.getString("current_instruction_string");
        TextView temp_text_view = $(R.id.static_information);
        temp_text_view.setText(current_status_string + "\n\n" + current_instruction_string);


        tap_state = savedInstanceState.getInt("tap_state");
        tap_start_square = savedInstanceState.getInt("tap_start_square");

        board_view.restore_board_view(savedInstanceState, "bv_");
        board_difference_rec.restore_board_support(savedInstanceState, "diff_board_");
        board_rec.restore_board_support(savedInstanceState, "board_");

        board_view.invalidate();
    }





    /**
     * Closing any alert dialog ends the activity with RESULT_OK, the same result done_click
     * returns.
     */
    @Override
    public void onAlertDialogClose(AlertDialog alertDialog){
        // quit the activity
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        finish();
    }

}
