/*
 * Runs an interactive chess puzzle screen. A puzzle comes either from a server as a JSON reply
 * fetched with Ion, or from the next row of a local SQLite puzzle.db; its trees become a move_tree
 * and its FEN goes onto board_support, which BoardView draws. onTouchEvent turns drags, or two
 * taps, into moves, and process_legal_move scores each one against the tree and animates the
 * opponent's reply. Outside explore mode, write_out_attempt records an outcome at most once per
 * loaded puzzle, either in the local attempt table or by posting it to the server. Explore mode
 * sends each move to an engine endpoint and keeps parallel per-move lists; a countdown Handler,
 * blindfold piece bitmaps and Bundle save/restore share the same fields.
 */
package com.elrotia.chessvis;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Shared fields carry the puzzle session between callbacks. fenid of 0 means no puzzle has been
 * loaded yet, save_attempt_done of 1 means the outcome has already been recorded, and do_explore
 * of 1 switches touch, hint, backup and forward to their engine-driven paths.
 */
public class MateBoardActivity extends HenryActivity {
    /**
     * IS_LICHESS and IS_OFFLINE are the two source values that is_tactic takes in onCreate. A
     * visualized launch copies is_tactic straight from the intent, and its default there is 0. The
     * REQUEST_EXPLORE_* values select what request_explore_move sends in the uci field: "calc",
     * "hint" or the move just played.
     */
    private final int IS_LICHESS = 3, IS_OFFLINE = 4, REQUEST_EXPLORE_CALC = 1, REQUEST_EXPLORE_HINT = 2, REQUEST_EXPLORE_MOVE = 0;
    private final String PREFERENCE_FILE = "chessvispref";
    BoardView board_view;
    board_support board_rec;
    boolean getting_computer_move;
    /**
     * highest_move_number_with_good_move only rises while number_of_hints and number_of_bad_moves
     * are both 0, so it marks how deep the user got with clean play. Both result writers report
     * it. status_line_height is fixed by whichever orientation setup ran.
     */
    int fenid, save_attempt_done = 0, number_of_hints, moves_to_solve, number_of_bad_moves, is_tactic = 1, is_lichess_mate, highest_move_number_with_good_move, status_line_height = 0;
    String coordinate_style_string;
    String status_line_text, original_fen, fen_before_visualized_moves, player_rating, do_over_puzzleid, do_over_rating;
    Boolean is_lichess_timed, from_visualized;
    long start_time_of_mate_attempt;
    /**
     * start_square and end_square come from board_view.which_square; a negative value, tested as
     * -1 on release, means the touch was off the board. explore_done becomes 1 once the engine
     * reports checkmate, or stalemate or a draw with no move, and from then on explore input is
     * refused.
     */
    int start_square, end_square, tap_end_square, do_explore = 0, explore_done = 0;
    int catid, offline_puzzle_rating;
    /**
     * These three lists run in parallel, holding the status key, the calculation id and the hint
     * move. process_explore_move_callback appends one entry to each per engine reply, and
     * explore_backup_a_move removes the last entry from each. Index explore_move_number always
     * reads the reply for the position now on the board.
     */
    ArrayList<String> explore_status_lines, explore_calcids, explore_hints, visualize_moves;
    int explore_move_number;
    /**
     * lichess_time is the starting count of clock ticks, about one per second.
     * process_mate_callback replaces it and puzzle_increment for timed puzzles, and each good move
     * that does not finish the puzzle adds puzzle_increment to the time left.
     */
    int lichess_time = 5, puzzle_increment = 0;
    String explore_fen, starting_explore_fen;
    /**
     * current_visualize_index counts how many of the passed visualize_moves forward_click has
     * replayed so far. Explore input stays blocked until it equals passed_visualized_count.
     */
    int right_side_width, current_visualize_index;
    int passed_visualized_count = 0;
    private Runnable mUpdateTimeTask;
    private Handler puzzle_timer_handler = null;
    /**
     * puzzle_timer_end true means the countdown is stopped. write_out_attempt sets it and a bad
     * move sets it, so the next tick ends the countdown without writing a timeout.
     */
    Boolean puzzle_timer_end;
    int puzzle_time_left;
    int user_is_a_subscriber = 0;
    String timed_color;
    /**
     * do_flip_color true means the user plays Black, and the board is drawn from Black's side.
     * moving_opponent_pieces is true in explore when the next move to enter belongs to the side
     * the user does not play.
     */
    Boolean do_flip_color = false, moving_opponent_pieces = false;
    String out_calc_string;
    final float FRACTION_LAND_MOVES = 0.45f, FRACTION_PORTRAIT_MOVES = 0.19f;
    String universal_time_string = "", mate_out_of_time_string = "";
    /**
     * Tap-to-move works in two steps: a tap on a piece sets TAP_STATE_DID_START and remembers
     * tap_start_square, and a tap on the target completes the move.
     */
    private final int TAP_STATE_NONE = 0, TAP_STATE_DID_START = 1;
    int tap_state = TAP_STATE_NONE, tap_start_square;
    /**
     * 0 means nothing is highlighted, 1 means a wrong move is marked and 2 means a solving move is
     * marked. clear_highlighted_square uses this value to pick which highlight to undo.
     */
    int square_is_highlighted = 0;
    /**
     * Holds the piece under the finger at ACTION_DOWN, as the board reports it. Uppercase letters
     * are White pieces and lowercase are Black, matching the side tests in onTouchEvent, and ' '
     * means no piece is being moved.
     */
    char which_piece_at_square = ' ';
    /**
     * Outside explore mode, moves are accepted only while this is true. A wrong move, a solve or
     * leaving explore clears it; backup sets it again.
     */
    Boolean okay_to_touch = false;
    /**
     * The tree is created when a puzzle is fetched or read, or on restore. A visualized launch
     * never fetches one, which is why onSaveInstanceState checks it for null.
     */
    move_tree tree = null;
    /**
     * blindfold_state starts at 0 and stays 0 for non-blindfold sessions. Blindfold puzzles go
     * WAITING on load, ON after the start tap, and OFF once hint, explore or reveal brings the
     * pieces back.
     */
    private final int BLINDFOLD_WAITING = 1, BLINDFOLD_ON = 2, BLINDFOLD_OFF = 3;
    boolean do_puzzle_blindfold;
    int blindfold_state = 0, blindfold_level = 2;
    boolean do_puzzle_history, get_puzzle_count;
    /**
     * Both counts come from the server only on the first fetch for a subscriber. With a target of
     * 0 no progress is shown, because the congratulation logic requires puzzle_target_count > 0.
     */
    int puzzle_done_count, puzzle_target_count;
    boolean showing_congrats;
    /**
     * Three-character buffer that board_rec.is_possible_passant fills; only the first two
     * characters are turned into the displayed move.
     */
    char[] passant_string;
    /**
     * Keeps the en passant note from the last server load so go_blindfold_click can show it once
     * the pieces are hidden.
     */
    String initial_move_list_string;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        set_layout_direction();
        setContentView(R.layout.activity_mate_board);
        // The en passant buffer must exist before any puzzle load calls is_possible_passant.
        passant_string = new char[3];

        coordinate_style_string = getSharedPreferenceString(PREFERENCE_FILE, "coor");
        Intent callingIntent = getIntent();
        user_is_a_subscriber = callingIntent.getIntExtra("is_subscriber", 0);
        Boolean do_lichess_timed = callingIntent.getBooleanExtra("do_lichess_quick", false);
        Boolean get_offline = callingIntent.getBooleanExtra("do_offline", false);
        do_puzzle_blindfold = callingIntent.getBooleanExtra("do_blindfold", false);
        // A subscriber asks the server for done and target counts on the first fetch only;
        // process_mate_callback clears the flag after reading them.
        if (user_is_a_subscriber == 1) {
            get_puzzle_count = true;
        } else {
            get_puzzle_count = false;
        }
        do_puzzle_history = callingIntent.getBooleanExtra("do_puzzle_history", false);
        // History mode replays one given puzzle id and shows its given rating; other sessions send
        // "0" for both.
        if (do_puzzle_history) {
            do_over_puzzleid = callingIntent.getStringExtra("do_over_puzzleid");
            do_over_rating = callingIntent.getStringExtra("do_over_rating");
        } else {
            do_over_puzzleid = "0";
            do_over_rating = "0";
        }
        timed_color = "pick";
        is_lichess_mate = 0;
        is_lichess_timed = false;
        // Timer values here are only defaults until a timed server puzzle replaces lichess_time,
        // and puzzle_timer_end true keeps the clock idle until setup_timer runs.
        puzzle_time_left = lichess_time;
        puzzle_timer_end = true;

        // Offline puzzles never run the clock; only a server session honours the timed extra.
        if (get_offline) {
            is_tactic = IS_OFFLINE;
        } else {
            is_tactic = IS_LICHESS;
            if (do_lichess_timed) {
                is_lichess_timed = true;
            }
        }
        from_visualized = callingIntent.getBooleanExtra("from_visualized", false);
        // A visualized launch brings its own title, position and move list and hides the Start
        // button. It sets do_explore because the screen opens straight into explore. The caller
        // must pass visualize_moves: without the extra, getStringArrayListExtra returns null and
        // size() would throw.
        if (from_visualized) {
            save_attempt_done = 1;
            final String title_string = callingIntent.getStringExtra("title_string");
            TextView title_text = findById(R.id.mate_title);
            title_text.setText(title_string);
            Button get_button = $(R.id.get_mate);
            get_button.setVisibility(View.GONE);
            fenid = callingIntent.getIntExtra("fenid", 0);
            moves_to_solve = callingIntent.getIntExtra("moves_to_solve", 0);
            original_fen = callingIntent.getStringExtra("fen");
            fen_before_visualized_moves = callingIntent.getStringExtra("fen_for_display");
            do_flip_color = callingIntent.getBooleanExtra("flip_color", false);
            visualize_moves = callingIntent.getStringArrayListExtra("visualize_moves");
            is_tactic = callingIntent.getIntExtra("is_tactic", 0);
            passed_visualized_count = visualize_moves.size();
            // Explore starts from the position before the visualized moves, so forward_click can
            // replay them on the board.
            starting_explore_fen = fen_before_visualized_moves;
            do_explore = 1;
        } else {
            fenid = 0;
            passed_visualized_count = 0;
        }
        board_view = findById(R.id.mate_board);
        board_rec = new board_support();

        // Orientation for a visualized launch is known from the intent; server and offline puzzles
        // set it later in setup_initial_board.
        if (from_visualized) board_view.set_flip_orientation(do_flip_color);
        board_view.set_leave_room_for_inventory_pieces(0);
        board_view.set_show_inventory_pieces(0);
        // The view is tied to this activity and to board_rec before the orientation setup sizes it
        // through set_boardview_dimensions.
        board_view.associate_board_with_mate_activity(this);
        board_view.set_coordinate_label_strings(get_string_by_name("file_chars"), get_string_by_name("piece_chars"), get_string_by_name("capture_char"));
        board_view.associate_board_to_view(board_rec);
        if (isPortrait()) {
            setup_portrait_screen_elements();
        } else {
            setup_landscape_screen_elements();
        }
        // For a visualized launch, setup_initial_board loads original_fen and resets the counters,
        // then setup_explore puts fen_before_visualized_moves on the board. History mode fetches
        // at once; other modes wait for the Start button.
        if (from_visualized) {
            setup_initial_board();
            setup_explore();
        } else {
            if (do_puzzle_history) request_mate();
        }
    }

    /**
     * Undoes whichever highlight square_is_highlighted records, then sets it back to 0; with 0 it
     * does nothing.
     */
    public void clear_highlighted_square() {
        if (square_is_highlighted == 1) {
            board_view.set_highlight_wrong_piece(false, 0);
            board_view.invalidate();
            square_is_highlighted = 0;
        } else if (square_is_highlighted == 2) {
            board_view.set_highlight_right_piece(false, 0);
            board_view.invalidate();
            square_is_highlighted = 0;
        }
    }

    public void button_text_size(Button button, String label_of_button) {
        Rect bounds = new Rect();
        Paint textPaint = button.getPaint();
        textPaint.getTextBounds(label_of_button, 0, label_of_button.length(), bounds);
        int text_height = bounds.height();
        int text_width = bounds.width();
    }

    /**
     * Sizes portrait widgets from the display size less the status bar. Example: 1080 by 2000 with
     * an 80-pixel status bar gives an adjusted height of 1920 and a top_height of 134. That makes
     * the Start and Done buttons 270 wide, the title 540 wide, and each of the six toolbar buttons
     * 180 wide.
     */
    private void setup_portrait_screen_elements() {
        int font_pixel_size = getResources().getDimensionPixelSize(R.dimen.mate_font_size);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        int left_small_button_width = width / 4;
        int right_large_button_width = width / 2;
        int adjusted_screen_height = height - getStatusBarHeight();
        Button get_button = findById(R.id.get_mate);
        TextView title_text;
        get_button.setText(get_string_by_name("universal_button_start"));
        Button done_button = findById(R.id.mate_done);
        done_button.setText(get_string_by_name("universal_button_done"));
        title_text = findById(R.id.mate_title);
        int top_height = (int) (adjusted_screen_height * 0.07f);
        mylib.set_button_width_height(get_button, left_small_button_width, top_height);
        mylib.set_button_width_height(done_button, left_small_button_width, top_height);
        mylib.set_textview_width_height_textsize(title_text, right_large_button_width, top_height, font_pixel_size);

        // A visualized launch already set its title from the intent, so the mode title is only
        // chosen for server and offline sessions.
        if (!from_visualized) {
            if (is_tactic == IS_LICHESS) {
                if (do_puzzle_blindfold) {
                    title_text.setText(get_string_by_name("universal_blindfold"));
                } else if (is_lichess_timed) {
                    title_text.setText(get_string_by_name("universal_button_timed"));
                } else {
                    title_text.setText(get_string_by_name("mate_title_solveit"));
                }
            } else if (is_tactic == IS_OFFLINE) {
                title_text.setText(get_string_by_name("mate_title_offline_solveit"));
            }
        }
        LinearLayout top_row_layout = findById(R.id.mate_top_layout);
        mylib.set_linear_layout_width_height(top_row_layout, width, top_height);
        BoardView board_view = findById(R.id.mate_board);
        Rect board = board_view.set_boardview_dimensions(width, adjusted_screen_height, false, coordinate_style_string);
        // The move list takes what remains above 79% of the adjusted height below the board. With
        // 1920 and a board bottom of 1214, that is 1516 minus 1214, or 302 pixels.
        int bottom_space_for_text = (int) (adjusted_screen_height * 0.79f - board.bottom);
        status_line_height = top_height;
        TextView status_text = findById(R.id.mate_status);
        mylib.set_textview_width_height_textsize(status_text, width, status_line_height, font_pixel_size);
        status_text.setText(status_line_text = "");
        TextView move_text = findById(R.id.mate_moves);
        mylib.set_textview_width_height_textsize(move_text, width, bottom_space_for_text, font_pixel_size);
        move_text.setText("");

        Button explore_button = findById(R.id.explore_button);
        explore_button.setText(get_string_by_name("universal_button_explore"));
        Button rewind_button = findById(R.id.rewind_button);
        Button backup_button = findById(R.id.backup_button);
        Button forward_button = findById(R.id.forward_button);
        Button reveal_button = findById(R.id.reveal_button);
        reveal_button.setText(get_string_by_name("universal_button_reveal"));
        Button hint_button = findById(R.id.hint_button);
        hint_button.setText(get_string_by_name("universal_button_hint"));
        int button_width = width / 6;
        mylib.set_button_width_height(explore_button, button_width, top_height);
        mylib.set_button_width_height(rewind_button, button_width, top_height);
        mylib.set_button_width_height(backup_button, button_width, top_height);
        mylib.set_button_width_height(forward_button, button_width, top_height);
        mylib.set_button_width_height(reveal_button, button_width, top_height);
        mylib.set_button_width_height(hint_button, button_width, top_height);
        // measure(0, 0) measures the button with no size limit. If the label needs more than a
        // sixth of the width, the short label is used instead.
        explore_button.measure(0, 0);
        int expected_explore_text_width = explore_button.getMeasuredWidth();
        if (expected_explore_text_width > button_width) {
            explore_button.setText(get_string_by_name("universal_button_explore_short"));
        }
        // Offline sessions cannot explore, since explore depends on the server engine request.
        if (is_tactic == IS_OFFLINE) {
            explore_button.setEnabled(false);
        }
        LinearLayout button_layout = findById(R.id.mate_button_layout);
        mylib.set_linear_layout_width_height(button_layout, width, top_height);
    }

    /**
     * Landscape puts the board on the left and all controls in the strip to its right. Example: a
     * width of 2000 with board.right at 1100 gives right_side_width 900, so Start and Done are 225
     * wide each, the title 450 wide, and each of the six toolbar buttons 300 wide, split over two
     * rows.
     */
    private void setup_landscape_screen_elements() {
        int font_pixel_size = getResources().getDimensionPixelSize(R.dimen.mate_font_size);
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        height = height - getStatusBarHeight();
        BoardView board_view = findById(R.id.mate_board);
        Rect board = board_view.set_boardview_dimensions(width, height, false, coordinate_style_string);
        right_side_width = width - board.right;
        int quarter_width = right_side_width / 4;
        double two_buttons = 2 * (double) right_side_width / 4;
        Button get_button = findById(R.id.get_mate);
        get_button.setText(get_string_by_name("universal_button_start"));
        Button done_button = findById(R.id.mate_done);
        done_button.setText(get_string_by_name("universal_button_done"));
        // Heights are shares of the usable height: 12.5% per button row, 10% for the title, 17.5%
        // for the status line and 45% for the move list.
        int top_height = (int) (height * 0.125f);
        mylib.set_button_width_height(get_button, quarter_width, top_height);
        mylib.set_button_width_height(done_button, quarter_width, top_height);
        TextView title_text = findById(R.id.mate_title);
        mylib.set_textview_width_height_textsize(title_text, (int) two_buttons, (int) (height * 0.10f), font_pixel_size);
        if (!from_visualized) {
            // Unlike the portrait setup, an is_tactic of 0 also gets the server-mode title here.
            if (is_tactic == IS_LICHESS || is_tactic == 0) {
                if (do_puzzle_blindfold) {
                    title_text.setText(get_string_by_name("universal_blindfold"));
                } else if (is_lichess_timed) {
                    title_text.setText(get_string_by_name("universal_button_timed"));
                } else
                    title_text.setText(get_string_by_name("mate_title_solveit"));
            } else if (is_tactic == IS_OFFLINE) {
                title_text.setText(get_string_by_name("mate_title_offline_solveit"));
            }
        }
        LinearLayout top_row_layout = findById(R.id.mate_top_layout);
        mylib.set_linear_layout_width_height(top_row_layout, right_side_width, top_height);
        status_line_height = (int) (height * 0.175f);
        TextView status_text = findById(R.id.mate_status);
        mylib.set_textview_width_height_textsize(status_text, right_side_width, status_line_height, font_pixel_size);
        status_text.setText(status_line_text = "");
        TextView move_text = findById(R.id.mate_moves);
        mylib.set_textview_width_height_textsize(move_text, right_side_width, (int) (height * 0.45f), font_pixel_size);
        move_text.setText("");

        Button explore_button = findById(R.id.explore_button);
        explore_button.setText(get_string_by_name("universal_button_explore"));
        Button rewind_button = findById(R.id.rewind_button);
        Button backup_button = findById(R.id.backup_button);
        Button forward_button = findById(R.id.forward_button);
        Button reveal_button = findById(R.id.reveal_button);
        reveal_button.setText(get_string_by_name("universal_button_reveal"));

        Button hint_button = findById(R.id.hint_button);
        hint_button.setText(get_string_by_name("universal_button_hint"));

        mylib.set_button_width_height(explore_button, (right_side_width / 3), top_height);
        mylib.set_button_width_height(rewind_button, (right_side_width / 3), top_height);
        mylib.set_button_width_height(backup_button, (right_side_width / 3), top_height);
        mylib.set_button_width_height(forward_button, (right_side_width / 3), top_height);
        mylib.set_button_width_height(reveal_button, (right_side_width / 3), top_height);
        mylib.set_button_width_height(hint_button, (right_side_width / 3), top_height);

        LinearLayout button_layout = findById(R.id.mate_button_layout);
        mylib.set_linear_layout_width_height(button_layout, right_side_width, top_height);
        LinearLayout button_layout2 = findById(R.id.mate_button_layout2);
        mylib.set_linear_layout_width_height(button_layout2, right_side_width, top_height);
        if (is_tactic == IS_OFFLINE)
            explore_button.setEnabled(false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch while the congratulation pattern is showing only dismisses the pattern.
        if (board_view.is_congrats_showing()) {
            board_view.stop_congrats_pattern();
            return true;
        }
        // Touches are dropped while a piece animation runs and while an engine request is pending.
        // In a blindfold puzzle outside explore, moves are only taken in BLINDFOLD_ON, so both the
        // waiting state and a board uncovered by hint or reveal refuse them.
        if (!board_view.get_animation_done_flag()) return true;
        if (getting_computer_move) return true;
        if (do_explore == 0 && do_puzzle_blindfold && blindfold_state != BLINDFOLD_ON)
            return true;


        // In explore, input waits until every passed visualized move has been replayed and stops
        // once the engine has ended the game; otherwise okay_to_touch decides.
        if (do_explore == 1) {
            if (current_visualize_index < passed_visualized_count) return true;
            else {
                if (explore_done == 1) return true;
            }
        } else {
            if (!okay_to_touch) return true;
        }
        int[] board_offset = new int[2];
        board_view.getLocationOnScreen(board_offset);
        int x = (int) event.getX();  //in screen coordinates
        int y = (int) event.getY();
        // Subtracting the board view's on-screen offset turns the event position into the
        // view-local coordinates that which_square expects.
        x = x - board_offset[0];  //in board coordinates
        y = y - board_offset[1];

        switch (event.getAction()) {
            // A fresh press may only pick up the side whose move is being entered: the user's own
            // colour normally, and the other colour when moving_opponent_pieces is set. During a
            // pending tap, pressing another own piece resets the tap and picks that piece up
            // instead. Pressing an opposing piece keeps the pending tap, so that square can be the
            // capture target of the second tap.
            case MotionEvent.ACTION_DOWN:   // 0 finger down
                start_square = board_view.which_square(x, y);
                if (start_square < 0) {
                    which_piece_at_square = ' ';
                } else {
                    which_piece_at_square = board_view.piece_at_square(start_square);
                }
                if (tap_state != TAP_STATE_NONE || which_piece_at_square != ' ') {
                    if (which_piece_at_square >= 'A' && which_piece_at_square <= 'Z') {
                        if (do_flip_color) {   // You have Black so only drag Black
                            if (moving_opponent_pieces) {  //but you are recording a Computer/Explore move
                                tap_state = TAP_STATE_NONE;
                            } else {
                                if (tap_state == TAP_STATE_NONE) {
                                    which_piece_at_square = ' ';
                                    return true;
                                }
                            }
                        } else {
                            if (moving_opponent_pieces) {  //You have White recording a computer move
                                if (tap_state == TAP_STATE_NONE) {
                                    which_piece_at_square = ' ';
                                    return true;
                                }
                            } else {  //You have White recording your own move
                                tap_state = TAP_STATE_NONE;
                            }
                        }
                    } else if (which_piece_at_square >= 'a' && which_piece_at_square <= 'z') {
                        if (!do_flip_color) {    // You have White so only drag White
                            if (moving_opponent_pieces) {   //but you are recording a Computer/Explore move
                                tap_state = TAP_STATE_NONE;
                            } else {
                                if (tap_state == TAP_STATE_NONE) {
                                    which_piece_at_square = ' ';
                                    return true;
                                }
                            }
                        } else {
                            if (moving_opponent_pieces) {  //You have Black recording a computer move
                                if (tap_state == TAP_STATE_NONE) {
                                    which_piece_at_square = ' ';
                                    return true;
                                }
                            } else {  //You have Black recording your own move
                                tap_state = TAP_STATE_NONE;
                            }
                        }
                    }
                    // Only a fresh pick-up starts a drag and computes legal targets. A second tap
                    // keeps the targets computed for the first piece, and is_square_legal checks
                    // against those.
                    if (tap_state == TAP_STATE_NONE) {
                        board_view.set_piece_for_drag(start_square, which_piece_at_square);
                        board_view.set_drag_piece_location(x, y);
                        board_view.setup_legal_moves();
                        board_view.invalidate();
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:    // 2 point has moved
                // Motion only moves the dragged image when a piece was picked up at press time.
                if (which_piece_at_square != ' ') {
                    board_view.set_drag_piece_location(x, y);
                    board_view.invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:   // 1 finger raised
                end_square = board_view.which_square(x, y);
                // Release on the press square is a tap rather than a drag. Example: tap e2, then
                // tap e4. The first release sets DID_START with tap_start_square e2. The second
                // press on empty e4 starts no drag, and its release restores start_square to e2,
                // rereads the piece there and tests e4 as the target.
                if (end_square == start_square) {
                    if (tap_state == TAP_STATE_NONE) {
                        if (which_piece_at_square == ' ') {
                            return true;
                        } else {
                            tap_state = TAP_STATE_DID_START;
                            tap_start_square = start_square;
                            return true;
                        }
                    } else if (tap_state == TAP_STATE_DID_START) {
                        start_square = tap_start_square;
                        tap_state = TAP_STATE_NONE;

                        which_piece_at_square = board_view.piece_at_square(start_square);
                    }
                }
                // A legal target commits the move. An off-board or illegal target drops the piece
                // back onto its square.
                if (which_piece_at_square != ' ') {  // if it's blank there's no piece to move
                    if (end_square != -1 && board_rec.is_square_legal(end_square) != 0) {
                        process_legal_move(end_square);
                    } else {
                        board_view.release_drag();
                        board_view.invalidate();
                    }
                }
                break;
        }
        return true;
    }

    /**
     * Applies the move to board_rec, then routes it. In explore the engine answers it. Otherwise
     * the tree scores it, and the result is a wrong mark, a solve, or a partial success followed
     * by the opponent's reply.
     */
    private void process_legal_move(int end_square) {
        board_rec.process_move(start_square, end_square, ' ');
        String expected_move_string = board_rec.to_uci(start_square, end_square);
        board_view.release_drag();
        board_view.invalidate();
// First separate from Explore Mate move, then again for lichess/offline
        if (do_explore == 1) {
            Button backup_button = $(R.id.backup_button);
            backup_button.setEnabled(true);
            Button rewind_button = $(R.id.rewind_button);
            rewind_button.setEnabled(true);
            update_move_list(false);
            request_explore_move(start_square, end_square, REQUEST_EXPLORE_MOVE);
            return;
        }
        Button rewind_button = $(R.id.rewind_button);
        rewind_button.setEnabled(true);
        Button backup_button = $(R.id.backup_button);
        backup_button.setEnabled(true);
        Boolean solved_a_matein1 = false;

        TextView mate_status_text = findById(R.id.mate_status);
        // A result of 0 is treated as a wrong move.
        int expected_status = tree.check_if_good_move(expected_move_string);
        // Only in server mode for a mate puzzle, and only when this move reaches the solving
        // depth, a move the tree rejected is retested. Example: moves_to_solve 2 with a parent
        // tree length of 1 gives 1 + 1 >= 2, so the test runs. If the opposing king then has no
        // legal squares, the move counts as the solution.
        if (expected_status == 0 && is_tactic == IS_LICHESS && is_lichess_mate == 1) {
            // a move the tree scores as wrong may still give checkmate at the end of the tree
            int length_of_parent_tree = tree.length_of_parent_tree();
            if (length_of_parent_tree + 1 >= moves_to_solve) {
                char king_color;
                // With the user playing Black, the king to test is White's 'K'; otherwise it is
                // Black's 'k'.
                if (do_flip_color) king_color = 'K';
                else king_color = 'k';
                int current_king_square = board_rec.king_on_square(king_color);
                int number_of_legal_squares_from_king = board_rec.generate_list_of_legal_squares(current_king_square);
                if (number_of_legal_squares_from_king == 0) {   // the checkmate move was chosen but it wasn't scored that way so fix the score
                    expected_status = 1;
                    solved_a_matein1 = true;
                }
            }
        }

        // A wrong move counts against a clean solve, marks the target square, stops the clock and
        // locks the board and hint. Backup is the way back, since it sets okay_to_touch again.
        if (expected_status == 0) {
            update_move_list(false);
            number_of_bad_moves++;
            status_line_text = mylib.get_emoji(3);
            square_is_highlighted = 1;
            board_view.set_highlight_wrong_piece(true, end_square);
            board_view.invalidate();
            puzzle_timer_end = true;
            mate_status_text.setText(status_line_text);
            okay_to_touch = false;
            Button hint_button = $(R.id.hint_button);
            hint_button.setEnabled(false);
        } else {  // updating good chess move
            // Depth is only recorded while play is still clean. Example: a third correct move with
            // no hints and no errors raises highest_move_number_with_good_move to the tree's
            // current length.
            if (number_of_hints == 0 && number_of_bad_moves == 0) {
                int length_of_parent_tree = tree.length_of_parent_tree();
                if (length_of_parent_tree > highest_move_number_with_good_move) {
                    highest_move_number_with_good_move = length_of_parent_tree;
                }
            }
            if (solved_a_matein1 || tree.is_move_tree_solved() == 1) {
                update_move_list(true);
                status_line_text = mylib.get_emoji(1);
                square_is_highlighted = 2;
                board_view.set_highlight_right_piece(true, end_square);
                board_view.invalidate();
                // Progress counts only a first, clean solve. The congratulation pattern appears on
                // each multiple of the target and receives true only when the target is reached
                // exactly. Example: with a target of 5, the fifth solve passes true and the tenth
                // passes false.
                if (puzzle_target_count > 0) {
                    if (save_attempt_done == 0) {
                        if (number_of_hints == 0 && number_of_bad_moves == 0) {
                            puzzle_done_count++;
                            int puzzle_done_remainder = (puzzle_done_count % puzzle_target_count);
                            if (puzzle_done_remainder == 0) {
                                showing_congrats = true;
                                board_view.show_congrats_pattern(puzzle_done_count == puzzle_target_count);
                            }
                        }
                    }
                    status_line_text = status_line_text + " (" + puzzle_done_count + "/" + puzzle_target_count + ")";
                }
                mate_status_text.setText(status_line_text);
                // Outcome "c" is written after the status shows the solve; write_out_attempt
                // returns at once if this puzzle's attempt was already recorded.
                write_out_attempt("c");
                okay_to_touch = false;
                Button hint_button = $(R.id.hint_button);
                hint_button.setEnabled(false);
            } else {  // updating good chess move
                // Each good move that does not finish the puzzle earns the increment. Example: 3
                // ticks left plus an increment of 2 leaves 5.
                puzzle_time_left = puzzle_time_left + puzzle_increment;
                update_move_list(false);
                status_line_text = mylib.get_emoji(2);
                mate_status_text.setText(status_line_text);
                okay_to_touch = true;
                Button hint_button = $(R.id.hint_button);
                hint_button.setEnabled(true);
            }
            // The reply animation follows both a solve and a partial success;
            // animate_opponent_move returns at once when the tree answers "mate".
            animate_opponent_move();
        }
    }

    /**
     * Reads the tree's reply as a UCI string and splits it into squares and a promotion piece for
     * the board animation. When the tree length equals moves_to_solve, the view is told this is
     * the last move.
     */
    private void animate_opponent_move() {
        String computer_uci_move = tree.get_recommended_opponent_move();
        if (computer_uci_move.equals("mate")) return;
        int computer_from_square = board_rec.get_square_out_of_uci(computer_uci_move, 0);
        int computer_to_square = board_rec.get_square_out_of_uci(computer_uci_move, 1);
        char promote_as_what = board_rec.get_promote_out_of_uci(computer_uci_move);
        if (tree.length_of_parent_tree() == moves_to_solve) {
            board_view.set_animation_showing_last_move();
        }
        board_view.animate_moving_piece(computer_from_square, computer_to_square, promote_as_what, board_view.ANIMATE_ADD_ONE_OPPONENT_MOVE);
    }

    private void request_mate() {
        String server_url = getSharedPreferenceString(PREFERENCE_FILE, "url");
        String cookie = getSharedPreferenceString(PREFERENCE_FILE, "cookie");
        String dummy = String.valueOf(getSharedPreferenceInt(PREFERENCE_FILE, "dummy", 0));
        TextView mate_status_text = findById(R.id.mate_status);
        status_line_text = get_string_by_name("mate_retrieving") + " ...";
        mate_status_text.setText(status_line_text);
        String lichess_timed_char = "0";
        if (is_lichess_timed) lichess_timed_char = "1";
        String blindfold_char = "0";
        if (do_puzzle_blindfold) blindfold_char = "1";
        String get_puzzle_count_char;
        if (get_puzzle_count) get_puzzle_count_char = "1";
        else get_puzzle_count_char = "0";

        // The device time sent is local wall-clock seconds: epoch milliseconds plus the zone and
        // daylight offsets, divided by 1000. Example: two hours east of UTC adds 7,200,000 ms,
        // which is 7200 seconds.
        final Calendar calendar = Calendar.getInstance(Locale.getDefault());
        int timezone = calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET);
        long milliseconds_from_1970 = System.currentTimeMillis() + timezone;
        long device_time_and_day = milliseconds_from_1970 / 1000;  // in seconds from January 1, 1970
        String device_time_and_day_string = Long.toString(device_time_and_day);

        // The request posts to the stored server URL with a 30-second timeout, and Ion runs
        // process_mate_callback when it completes. The "t" field is is_tactic plus 100, which is
        // 103 in server mode.
        Ion.with(this)
                .load(server_url + "get72_lichess_puzzle.php")
                .setHeader("Connection", "close")
                .setTimeout(30000)
                .setBodyParameter("do_count", get_puzzle_count_char)
                .setBodyParameter("device_time", device_time_and_day_string)
                .setBodyParameter("t", String.valueOf(is_tactic + 100))
                .setBodyParameter("do_over_puzzleid", do_over_puzzleid)
                .setBodyParameter("is_timed", lichess_timed_char)
                .setBodyParameter("timed_color", timed_color)
                .setBodyParameter("is_backup", "0")
                .setBodyParameter("is_blindfold", blindfold_char)
                .setBodyParameter("cook", "3")
                .setBodyParameter("cookie", cookie)
                .setBodyParameter("dummy", dummy)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        process_mate_callback(e, result);
                    }
                });
    }

    private void process_mate_callback(Exception e, JsonObject result) {
        // A transport failure or an "error" key in the reply shows the error and leaves the
        // current board as it was.
        if (e != null) {
            show_io_error(e, null, "get mate");
            return;
        }
        if (result.has("error")) {
            show_io_error(null, result, "get mate");
            return;
        }
        update_cookie(result);
        // The counts are read once; get_puzzle_count then stays false for later fetches in this
        // session.
        if (get_puzzle_count) {
            puzzle_done_count = result.get("puzzle_done_count").getAsInt();
            puzzle_target_count = result.get("puzzle_target_count").getAsInt();
            get_puzzle_count = false;
        }

        set_button_state_for_new_puzzle(true);
        String display_key = result.get("display").getAsString();
        TextView top_text = findById(R.id.mate_title);
        if (do_puzzle_history) top_text.setText(get_string_by_name("server_rating") + " " + do_over_rating);
        else
            top_text.setText(expand_server_string(display_key));
        String server_tree_string = result.get("trees").getAsString();
        String server_user_moves_string = result.get("users").getAsString();
        String server_opponent_moves_string = result.get("opponents").getAsString();
        String server_dones_string = result.get("dones").getAsString();
        // The four server strings together build the move tree that scores moves, hints and
        // reveals for this puzzle.
        tree = new move_tree(server_tree_string, server_user_moves_string, server_opponent_moves_string, server_dones_string);

        fenid = result.get("fenid").getAsInt();
        moves_to_solve = result.get("moves_to_solve").getAsInt();
        int do_flip_color_int = result.get("do_as_black").getAsInt();
        do_flip_color = do_flip_color_int == 1;
        original_fen = result.get("fen").getAsString();
        starting_explore_fen = original_fen;

        // Rating, mate flag and timer settings must be read before setup_initial_board, because
        // that method builds the status line from player_rating and starts the clock from
        // lichess_time.
        if (is_tactic == IS_LICHESS) {
            player_rating = result.get("player_rating").getAsString();

            is_lichess_mate = result.get("is_mate").getAsInt();
            if (is_lichess_timed) {
                lichess_time = result.get("lichess_time").getAsInt();
                puzzle_increment = result.get("lichess_increment").getAsInt();
                timed_color = result.get("lichess_time_color").getAsString();
            }
        } else {
            is_lichess_mate = 0;
        }
        setup_initial_board();
        // A possible en passant capture is shown as the first two buffer characters rendered as a
        // move. Blindfold puzzles save it and show it only once the pieces are hidden.
        if (board_rec.is_possible_passant(passant_string) == 1) {
            TextView move_text = findById(R.id.mate_moves);
            String passant_string_with_null = new String(passant_string, 0, 2);
            String move_display_string = get_string_by_name("mate_possible_passant") + " -> " + localize_move_text(passant_string_with_null);
            initial_move_list_string = move_display_string;
            if (!do_puzzle_blindfold)
                move_text.setText(move_display_string);
        } else initial_move_list_string = "";
        // In blindfold mode the pieces stay visible (BITMAP_PIECES_TWO_COLORS) until go_blindfold_click applies the
        // server level. Until then, hint, explore and reveal are disabled, and onTouchEvent
        // refuses moves.
        if (do_puzzle_blindfold) {
            blindfold_level = result.get("blindfold").getAsInt();
            board_view.set_bitmap_piece_type(board_view.BITMAP_PIECES_TWO_COLORS);
            TextView move_text = findById(R.id.mate_moves);
            move_text.setText(get_string_by_name("mate_blindfold_on_string"));
            blindfold_state = BLINDFOLD_WAITING;
            Button hint_button = $(R.id.hint_button);
            hint_button.setEnabled(false);
            Button button = $(R.id.explore_button); //disable explore when blindfold is on
            button.setEnabled(false);
            Button reveal_button = $(R.id.reveal_button); //disable reveal when blindfold is on
            reveal_button.setEnabled(false);
        }
    }

    /**
     * Reads the next offline puzzle by the user's sequence pointer and loads it like a server
     * puzzle, with explore disabled. The pointer always advances afterwards, and the attempt is
     * later written to the local attempt table.
     */
    public void get_offline_puzzle() {
        int next_seqnum = 0, inventory = 0;
        set_button_state_for_new_puzzle(false);
        SQLiteDatabase db = openOrCreateDatabase("puzzle.db", MODE_PRIVATE, null);
        String cookie = getSharedPreferenceString(PREFERENCE_FILE, "cookie");
        String user_query = "select next_seqnum,inventory_count from user where cookie=?";
        Cursor cursor = db.rawQuery(user_query, new String[]{String.valueOf(cookie)});
        // If several user rows match, the last one wins; with no row, both values stay 0.
        while (cursor.moveToNext()) {
            next_seqnum = cursor.getInt(0);
            inventory = cursor.getInt(1);
        }
        cursor.close();
        // The pointer wraps at the inventory size. Example: an inventory of 500 with next_seqnum
        // 500 reads row 0 and stores 1.
        if (next_seqnum == inventory) next_seqnum = 0;
        String puzzle_query = "select puzzleid,rating,trees,user_moves,opponent_moves,dones,moves_to_solve,do_as_black,fen,is_mate,catid from puzzle where seqnum = " + next_seqnum;
        cursor = db.rawQuery(puzzle_query, null);
        // With no puzzle at that sequence number, the board and tree are left untouched while the
        // pointer still advances.
        if (cursor.moveToNext()) {
            int puzzleid = cursor.getInt(0);
            int rating = cursor.getInt(1);
            TextView top_text = findById(R.id.mate_title);
            String display_key = get_string_by_name("server_rating") + " " + rating;
            top_text.setText(display_key);
            String trees = cursor.getString(2);
            String user_moves = cursor.getString(3);
            String opponent_moves = cursor.getString(4);
            String dones = cursor.getString(5);
            moves_to_solve = cursor.getInt(6);
            int do_as_black = cursor.getInt(7);
            original_fen = cursor.getString(8);
            is_lichess_mate = cursor.getInt(9);
            catid = cursor.getInt(10);
            tree = new move_tree(trees, user_moves, opponent_moves, dones);
            fenid = puzzleid;
            offline_puzzle_rating = rating;
            do_flip_color = (do_as_black == 1);
            starting_explore_fen = original_fen;
            setup_initial_board();
            if (board_rec.is_possible_passant(passant_string) == 1) {
                TextView move_text = findById(R.id.mate_moves);
                String passant_string_with_null = new String(passant_string, 0, 2);
                String move_display_string = get_string_by_name("mate_possible_passant") + " -> " + localize_move_text(passant_string_with_null);
                move_text.setText(move_display_string);
            }
        }
        cursor.close();
        int next_seqnum_updated = next_seqnum + 1;
        String user_update = "update user set next_seqnum=? where cookie=?";
        db.execSQL(user_update, new Object[]{next_seqnum_updated, String.valueOf(cookie)});
        db.close();
    }

    /**
     * Puts the controls into the in-progress layout: Start becomes Give Up, reveal and hint are
     * on, and rewind and forward are off until moves exist. Explore follows the argument, so it is
     * off offline.
     */
    private void set_button_state_for_new_puzzle(boolean enable_explore_button) {
        TextView mate_status_text = $(R.id.mate_status);
        status_line_text = "";
        mate_status_text.setText(status_line_text);
        okay_to_touch = true;
        moving_opponent_pieces = false;
        Button button = $(R.id.get_mate);
        button.setText(get_string_by_name("mate_give_up"));

        button = $(R.id.explore_button);
        button.setEnabled(enable_explore_button);

        button = $(R.id.rewind_button);
        button.setEnabled(false);

        button = $(R.id.forward_button);
        button.setEnabled(false);

        button = $(R.id.reveal_button);
        button.setEnabled(true);

        button = $(R.id.hint_button);
        button.setEnabled(true);
    }

    /**
     * Resets the board and every per-attempt counter, including save_attempt_done, so the next
     * outcome can be written. It also rebuilds the status line as the user's rating, in server
     * mode, followed by the side to play, then starts the clock for timed puzzles.
     */
    private void setup_initial_board() {
        board_rec.fen_to_board_support(original_fen);
        board_view.set_flip_orientation(do_flip_color);
        board_view.set_show_inventory_pieces(0);
        board_view.set_show_board_with_answer(0);
        save_attempt_done = 0;
        start_time_of_mate_attempt = System.currentTimeMillis();
        number_of_hints = 0;
        number_of_bad_moves = 0;
        highest_move_number_with_good_move = 0;
        board_rec.move_list_remove_all();
        update_move_list(false);
        clear_highlighted_square();
        board_view.invalidate();
        TextView mate_status_text = $(R.id.mate_status);
        if (is_tactic == IS_LICHESS) {
            status_line_text = get_string_by_name("mate_you_short_string") + " (" + player_rating + ") ";
        } else {
            status_line_text = "";
        }
        if (do_flip_color) {
            status_line_text += get_string_by_name("universal_play_black");
        } else {
            status_line_text += get_string_by_name("universal_play_white");
        }
        mate_status_text.setText(status_line_text);

        Button button = $(R.id.explore_button);
        button.setEnabled(is_tactic != IS_OFFLINE);

        button = $(R.id.rewind_button);
        button.setEnabled(false);
        button = $(R.id.backup_button);
        button.setEnabled(false);
        button = $(R.id.forward_button);
        button.setEnabled(false);
        if (is_lichess_timed)
            setup_timer();
    }

    /**
     * Builds the Handler and its Runnable once and reuses them for later puzzles. Each tick, about
     * one second apart, lowers the time left and shows it. The tick that reaches 0 records outcome
     * "t" and stops. Example: lichess_time 5 shows 5, then 4, 3, 2 and 1, and the fifth tick
     * writes the timeout.
     */
    private void setup_timer() {
        if (puzzle_timer_handler == null) {
            puzzle_timer_handler = new Handler();
            universal_time_string = get_string_by_name("universal_time_string");
            mate_out_of_time_string = get_string_by_name("mate_out_of_time_string");
            mUpdateTimeTask = new Runnable() {
                public void run() {
                    TextView status_text = $(R.id.mate_status);
                    if (!puzzle_timer_end) {
                        puzzle_time_left -= 1;
                        String new_status_text = status_line_text + "  " + universal_time_string + ":" + puzzle_time_left;
                        status_text.setText(new_status_text);
                    }
                    // A clock already stopped by a write or a wrong move ends here without writing
                    // a timeout, and no further tick is posted.
                    if (puzzle_timer_end || puzzle_time_left <= 0) {
                        if (!puzzle_timer_end) {
                            status_text = $(R.id.mate_status);
                            status_text.setText(mate_out_of_time_string);
                            write_out_attempt("t");
                        }
                        puzzle_timer_end = true;
                        puzzle_timer_handler.removeCallbacks(mUpdateTimeTask);
                    } else {
                        puzzle_timer_handler.postDelayed(mUpdateTimeTask, 1000);
                    }
                }
            };
        }
        puzzle_timer_end = false;
        puzzle_time_left = lichess_time;
        TextView status_text = $(R.id.mate_status);
        String new_status_text = status_line_text + "  " + universal_time_string + ":" + puzzle_time_left;
        status_text.setText(new_status_text);
        // Removing any queued tick first keeps only one countdown running when a new puzzle starts
        // while the old clock is live.
        puzzle_timer_handler.removeCallbacks(mUpdateTimeTask);
        puzzle_timer_handler.postDelayed(mUpdateTimeTask, 1000);
    }

    /**
     * Only a waiting blindfold puzzle reacts: the server's blindfold level is applied to the piece
     * drawing, the saved move text appears, and the hint, explore and reveal buttons unlock.
     */
    public void go_blindfold_click(View v) {
        if (board_view.is_congrats_showing()) {
            board_view.stop_congrats_pattern();
        }
        if (do_puzzle_blindfold && blindfold_state == BLINDFOLD_WAITING) {
            board_view.set_bitmap_piece_type(blindfold_level);
            board_view.invalidate();
            blindfold_state = BLINDFOLD_ON;
            TextView move_text = findById(R.id.mate_moves);
            move_text.setText(initial_move_list_string);
            Button button = $(R.id.hint_button);
            button.setEnabled(true);

            button = $(R.id.explore_button);
            button.setEnabled(true);

            button = $(R.id.reveal_button);
            button.setEnabled(true);
        }
    }


    /**
     * One button cycles through Start, Give Up and Get Next. With no puzzle loaded it fetches one;
     * with an unrecorded attempt it writes "g", which relabels the button; after that it fetches
     * the next puzzle. A pending tap and explore mode are cancelled first.
     */
    public void get_mate_click(View v) {
        if (board_view.is_congrats_showing()) {
            board_view.stop_congrats_pattern();
        }
        if (tap_state == TAP_STATE_DID_START) {
            tap_state = TAP_STATE_NONE;
            board_view.release_drag();
            board_view.invalidate();
        }
        if (do_explore == 1) {
            do_explore = 0;
            toggle_toolbar_buttons(do_explore);
        }
        if (fenid != 0) {   // hit Give Up when a puzzle is active
            if (save_attempt_done == 0) {
                write_out_attempt("g");
            } else { // hit Get Next which replaces Give Up after first write out
                if (is_tactic == IS_OFFLINE) {
                    get_offline_puzzle();
                } else {
                    request_mate();
                }
            }
        } else { // no puzzle loaded yet
            if (is_tactic == IS_OFFLINE) {
                get_offline_puzzle();
            } else {
                request_mate();
            }
        }
    }


    /**
     * Closing the screen always reports RESULT_OK with an empty intent; the back key takes the
     * same path.
     */
    public void mate_done_click(View v) {
        if (board_view.is_congrats_showing()) {
            board_view.stop_congrats_pattern();
        }
        Intent new_intent = new Intent();
        setResult(Activity.RESULT_OK, new_intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        mate_done_click(null);
    }

    public void display_tap_start() {
        TextView status_text = findById(R.id.mate_status);
        status_text.setText(get_string_by_name("mate_tap_start"));
    }

    /**
     * Swaps the explore button label and the toolbar enables for entering (1) or leaving (0)
     * explore. A label wider than a sixth of the display width falls back to its short form.
     * Leaving explore turns hint off and reveal and rewind on.
     */
    private void toggle_toolbar_buttons(int do_toggle_type) {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        String text_to_set;
        if (do_toggle_type == 1) {
            Button explore_button = $(R.id.explore_button);
            text_to_set = get_string_by_name("universal_button_review");
            explore_button.setText(text_to_set);
            explore_button.measure(0, 0);
            int estimated_width = explore_button.getMeasuredWidth();
            if (estimated_width > width / 6) {
                explore_button.setText(get_string_by_name("universal_button_review_short"));
            }

            Button button = $(R.id.reveal_button);
            button.setEnabled(false);
            button = $(R.id.forward_button);
            button.setEnabled(false);
            button = $(R.id.rewind_button);
            button.setEnabled(false);
            button = $(R.id.backup_button);
            button.setEnabled(false);
        } else {
            Button explore_button = $(R.id.explore_button);
            explore_button.setText(get_string_by_name("universal_button_explore"));
            explore_button.measure(0, 0);
            int estimated_width = explore_button.getMeasuredWidth();
            if (estimated_width > width / 6) {
                explore_button.setText(get_string_by_name("universal_button_explore_very_short"));
            }

            Button button = $(R.id.reveal_button);
            button.setEnabled(true);
            button = $(R.id.rewind_button);
            button.setEnabled(true);
            button = $(R.id.hint_button);
            button.setEnabled(false);
        }
    }

    /**
     * Resets explore to its start. With passed visualized moves, it waits for forward taps to
     * replay them. Otherwise it asks the engine for an initial score of the starting position, and
     * that reply's entry becomes index 0 of the three lists.
     */
    private void setup_explore() {
        do_explore = 1;
        moving_opponent_pieces = false;
        toggle_toolbar_buttons(do_explore);

        if (passed_visualized_count > 0) {
            starting_explore_fen = fen_before_visualized_moves;
        }
        explore_fen = starting_explore_fen;
        board_rec.move_list_remove_all();
        update_move_list(false);
        board_rec.fen_to_board_support(explore_fen);
        clear_highlighted_square();
        board_view.invalidate();
        explore_status_lines = new ArrayList<String>();
        explore_calcids = new ArrayList<String>();
        explore_hints = new ArrayList<String>();
        explore_done = 0;
        explore_move_number = 0;
        current_visualize_index = 0;
        if (passed_visualized_count > 0) {
            TextView status_text = findById(R.id.mate_status);
            String display_string = get_string_by_name("mate_visualize_right_arrow");
            status_text.setText(display_string);
            Button button = $(R.id.forward_button);
            button.setEnabled(true);
            button = $(R.id.hint_button);
            button.setEnabled(false);
        } else {
            Button button = $(R.id.hint_button);
            button.setEnabled(true);
            request_explore_move(0, 0, REQUEST_EXPLORE_CALC);
        }
    }

    /**
     * From a puzzle, entering explore records outcome "e", copies the puzzle FEN to the clipboard
     * and uncovers a blindfold board. Leaving explore returns to the puzzle start with the tree
     * reset and the board locked, leaving forward to step through the solution. A visualized
     * launch closes instead.
     */
    public void explore_click(View v) {
        if (board_view.is_congrats_showing()) {
            board_view.stop_congrats_pattern();
        }
        if (do_puzzle_blindfold && blindfold_state == BLINDFOLD_ON) {
            board_view.set_bitmap_piece_type(board_view.BITMAP_PIECES_TWO_COLORS);
            blindfold_state = BLINDFOLD_OFF;
        }
        if (tap_state == TAP_STATE_DID_START) {
            tap_state = TAP_STATE_NONE;
            board_view.release_drag();
            board_view.invalidate();
        }
        if (fenid == 0) {
            display_tap_start();
            return;
        }
        if (do_explore == 0) {
            write_out_attempt("e");
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            ClipData copy_data = ClipData.newPlainText("chessvis", original_fen);
            clipboard.setPrimaryClip(copy_data);
            setup_explore();
        } else {   // end do_explore with Done/Review tap
            if (from_visualized) {
                mate_done_click(null);
            } else {
                do_explore = 0;
                toggle_toolbar_buttons(do_explore);
                board_rec.move_list_remove_all();
                update_move_list(false);
                board_rec.fen_to_board_support(original_fen);
                tree.reset_parent_move_tree();
                clear_highlighted_square();
                board_view.invalidate();
                TextView status_text = findById(R.id.mate_status);
                String display_string = "";
                status_text.setText(display_string);
                okay_to_touch = false;
                Button button = $(R.id.rewind_button);
                button.setEnabled(false);
                button = $(R.id.backup_button);
                button.setEnabled(false);
                button = $(R.id.forward_button);
                button.setEnabled(true);
            }
        }
    }

    public void rewind_click(View v) {
        if (board_view.is_congrats_showing()) {
            board_view.stop_congrats_pattern();
        }
        if (tap_state == TAP_STATE_DID_START) {
            tap_state = TAP_STATE_NONE;
            board_view.release_drag();
            board_view.invalidate();
        }
        // In explore, rewind restarts explore, which may send a new initial score request;
        // otherwise the board and tree go back to the puzzle start.
        if (do_explore == 1) {
            setup_explore();
        } else {
            board_rec.fen_to_board_support(original_fen);
            tree.reset_parent_move_tree();
        }
        Button button = $(R.id.rewind_button);
        button.setEnabled(false);
        button = $(R.id.backup_button);
        button.setEnabled(false);

        // After the attempt is recorded, forward steps through the solution, so it is enabled
        // again.
        if (save_attempt_done == 1 && do_explore == 0) {
            button = $(R.id.forward_button);
            button.setEnabled(true);
        }
        board_rec.move_list_remove_all();
        update_move_list(false);
        clear_highlighted_square();
        board_view.invalidate();
        TextView status_text = findById(R.id.mate_status);
        if (do_explore == 1) {
            if (passed_visualized_count > 0) {
                status_text.setText(get_string_by_name("mate_visualize_right_arrow"));
            }
        } else {
            status_text.setText("");
        }
        // A recorded puzzle outside explore becomes view-only; moves are allowed again only in
        // explore or while the attempt is still open.
        okay_to_touch = !(save_attempt_done == 1 && do_explore == 0);
    }

    /**
     * Steps explore back one move. An odd explore_move_number after the decrement means the
     * opponent's move is next, so hint is disabled. The lists hold one more entry than the move
     * number. Example: after the initial score and two moves they hold 3; backing up shows entry 1
     * and trims them to 2.
     */
    private void explore_backup_a_move() {
        explore_done = 0;
        if (explore_move_number == 0) return;
        explore_move_number--;
        if (explore_move_number % 2 == 1) {
            Button button = $(R.id.hint_button);
            button.setEnabled(false);
            moving_opponent_pieces = true;
        } else {
            Button button = $(R.id.hint_button);
            button.setEnabled(true);
            moving_opponent_pieces = false;
        }
        if (explore_move_number == 0) {   // can backup as far as 0 move number
            Button button = $(R.id.backup_button);
            button.setEnabled(false);
            if (from_visualized == false) {
                button = $(R.id.rewind_button);
                button.setEnabled(false);
            }
        }
        TextView status_text = findById(R.id.mate_status);
        status_text.setText(expand_server_string(explore_status_lines.get(explore_move_number)));
        explore_calcids.remove(explore_calcids.size() - 1);
        explore_status_lines.remove(explore_status_lines.size() - 1);
        explore_hints.remove(explore_hints.size() - 1);
        Button hint_button = $(R.id.hint_button);
        hint_button.setEnabled(!moving_opponent_pieces);

        // The list entries are trimmed even when board_rec has no move to undo; only the piece
        // animation is skipped.
        if (board_rec.get_move_count() == 0) return;
        int temp_start_square = board_rec.get_square_for_last_move(false);
        int temp_end_square = board_rec.get_square_for_last_move(true);
        char temp_promote_what = board_rec.get_promotion_for_last_move();
        board_view.animate_moving_piece(temp_end_square, temp_start_square, temp_promote_what, board_view.ANIMATE_REMOVE_ONE_USER_MOVE);
    }


    /**
     * Undoes the last move, or the last move and its reply, by animating the piece back. Nothing
     * happens with an empty move list or during an animation, and it unlocks the board afterwards.
     */
    public void backup_click(View v) {
        if (board_view.is_congrats_showing()) {
            board_view.stop_congrats_pattern();
        }
        if (fenid == 0) {
            display_tap_start();
            return;
        }
        if (tap_state == TAP_STATE_DID_START) {
            tap_state = TAP_STATE_NONE;
            board_view.release_drag();
            board_view.invalidate();
        }
        clear_highlighted_square();
        okay_to_touch = true;
        if (do_explore == 1) {
            explore_backup_a_move();
            return;
        }
        int number_of_moves_so_far = board_rec.get_move_count();
        if (number_of_moves_so_far == 0) return;
        else if (board_view.get_animation_done_flag() == false) return;

        int temp_start_square = board_rec.get_square_for_last_move(false);
        int temp_end_square = board_rec.get_square_for_last_move(true);
        char temp_promote_what = board_rec.get_promotion_for_last_move();
        // An odd move count means the user's move has no reply on the board, as after a wrong move
        // or the final move, so one move is removed. An even count removes the move and its reply.
        // The tree steps back only under the conditions each branch tests.
        if (number_of_moves_so_far % 2 == 1) {
            board_view.animate_moving_piece(temp_end_square, temp_start_square, temp_promote_what, board_view.ANIMATE_REMOVE_ONE_USER_MOVE);
            if (save_attempt_done == 1) {
                tree.backup_parent_move_tree();
            }
        } else {
            board_view.animate_moving_piece(temp_end_square, temp_start_square, temp_promote_what, board_view.ANIMATE_REMOVE_PAIR_OF_MOVES);
            if (from_visualized == false) {
                tree.backup_parent_move_tree();
            }
        }
        TextView status_text = findById(R.id.mate_status);
        String display_string = "";
        status_text.setText(display_string);
        // Two or fewer moves before the undo leaves nothing left to undo. Example: 2 moves removed
        // as a pair leaves 0, so backup and rewind turn off; 3 moves leave 2, and they stay on.
        if (number_of_moves_so_far <= 2) {
            Button button = $(R.id.backup_button);
            button.setEnabled(false);
            button = $(R.id.rewind_button);
            button.setEnabled(false);
        }
        if (save_attempt_done == 1) {
            Button button = $(R.id.forward_button);
            button.setEnabled(true);
        } else {
            Button button = $(R.id.hint_button);
            button.setEnabled(true);
        }
    }


    /**
     * Records outcome "r" first, so a reveal ends an open attempt. Then it returns the board to
     * the puzzle start, uncovers a blindfold board and animates the whole solution from the tree.
     * Rewind is left on to replay the position.
     */
    public void reveal_click(View v) {
        if (board_view.is_congrats_showing()) {
            board_view.stop_congrats_pattern();
        }
        if (tap_state == TAP_STATE_DID_START) {
            tap_state = TAP_STATE_NONE;
            board_view.release_drag();
            board_view.invalidate();
        }
        if (fenid == 0) {
            display_tap_start();
            return;
        }
        write_out_attempt("r");
        TextView status_text = findById(R.id.mate_status);
        String display_string = get_string_by_name("mate_solution_revealed");
        status_text.setText(display_string);
        board_rec.move_list_remove_all();
        board_rec.fen_to_board_support(original_fen);
        if (from_visualized == false) {
            tree.reset_parent_move_tree();
        }
        update_move_list(false);
        clear_highlighted_square();
        if (do_puzzle_blindfold && blindfold_state == BLINDFOLD_ON) {
            board_view.set_bitmap_piece_type(board_view.BITMAP_PIECES_TWO_COLORS);
            blindfold_state = BLINDFOLD_OFF;
        }
        board_view.invalidate();
        ArrayList<String> moves_to_reveal = tree.generate_reveal_move_list();
        board_view.animate_reveal(moves_to_reveal, true, false);
        Button button = $(R.id.backup_button);
        button.setEnabled(false);
        button = $(R.id.hint_button);
        button.setEnabled(false);
        button = $(R.id.forward_button);
        button.setEnabled(false);
        button = $(R.id.rewind_button);
        button.setEnabled(true);
    }

    public void reveal_pair_of_visualized_moves() {
        ArrayList<String> moves_to_reveal = new ArrayList<String>();
        if (current_visualize_index >= passed_visualized_count) return;
        Button button = $(R.id.rewind_button);
        button.setEnabled(true);
        // Passed moves are shown two at a time, a move and its reply, while at least two remain;
        // otherwise one at a time.
        if (passed_visualized_count - current_visualize_index >= 2) {
            String first_move = visualize_moves.get(current_visualize_index);
            String second_move = visualize_moves.get(current_visualize_index + 1);
            current_visualize_index = current_visualize_index + 2;
            moves_to_reveal.add(first_move);
            moves_to_reveal.add(second_move);
        } else {
            String first_move = visualize_moves.get(current_visualize_index);
            current_visualize_index++;
            moves_to_reveal.add(first_move);
        }
        board_view.animate_reveal(moves_to_reveal, false, true);
    }

    /**
     * In explore, forward replays passed moves; the click that replays the last one also switches
     * explore to original_fen and requests the initial engine score. Outside explore, it reveals
     * one move pair from the tree and turns itself off once the tree reports solved.
     */
    public void forward_click(View v) {
        if (board_view.is_congrats_showing()) {
            board_view.stop_congrats_pattern();
        }
        if (!board_view.get_animation_done_flag()) return;
        if (do_explore == 1) {
            if (current_visualize_index < passed_visualized_count)
                reveal_pair_of_visualized_moves();
            if (current_visualize_index == passed_visualized_count) {
                Button button = $(R.id.hint_button);
                button.setEnabled(true);
                button = $(R.id.forward_button);
                button.setEnabled(false);
                starting_explore_fen = original_fen;
                explore_fen = starting_explore_fen;
                request_explore_move(0, 0, REQUEST_EXPLORE_CALC);
            }
            return;
        }

        Button button = $(R.id.rewind_button);
        button.setEnabled(true);
        button = $(R.id.backup_button);
        button.setEnabled(true);

        ArrayList<String> moves_to_reveal = tree.generate_one_pair_of_moves();
        if (moves_to_reveal.size() > 0) {
            Boolean is_complete = false;
            if (tree.is_move_tree_solved() == 1) {
                is_complete = true;
                button = $(R.id.forward_button);
                button.setEnabled(false);
            }
            board_view.animate_reveal(moves_to_reveal, is_complete, false);
        }
    }

    /**
     * An explore hint reads the stored engine move for the current position and does not count
     * against the user. A puzzle hint needs an open attempt and an even move count, so the user is
     * to move. Each tree hint adds to number_of_hints, which makes any later solve not clean.
     */
    public void hint_click(View v) {
        if (board_view.is_congrats_showing()) {
            board_view.stop_congrats_pattern();
        }
        if (do_puzzle_blindfold && blindfold_state == BLINDFOLD_ON) {
            board_view.set_bitmap_piece_type(board_view.BITMAP_PIECES_TWO_COLORS);
            blindfold_state = BLINDFOLD_OFF;
            board_view.invalidate();
        }
        if (tap_state == TAP_STATE_DID_START) {
            tap_state = TAP_STATE_NONE;
            board_view.release_drag();
            board_view.invalidate();
        }
        if (do_explore == 1) {
            if (explore_done == 1) return;
            if (moving_opponent_pieces) return;
            if (passed_visualized_count > 0) {
                if (current_visualize_index < passed_visualized_count) return;
            }
            String hint_move_string = explore_hints.get(explore_move_number);
            int mate_start_square = board_rec.get_square_out_of_uci(hint_move_string, 0);
            int mate_end_square = board_rec.get_square_out_of_uci(hint_move_string, 1);
            char mate_promote_what = board_rec.get_promote_out_of_uci(hint_move_string);
            String san_string = board_rec.from_squares_to_san(mate_start_square, mate_end_square, mate_promote_what);
            TextView status_text = findById(R.id.mate_status);
            String display_string = get_string_by_name("mate_visualize_hint") + " " + san_string;
            status_text.setText(display_string);
            board_view.animate_moving_piece(mate_start_square, mate_end_square, mate_promote_what, board_view.ANIMATE_WHITE_HINT);
            return;
        }
        if (save_attempt_done != 0) return;
        int next_move_is_a_black_move = board_rec.get_move_count() % 2;
        if (next_move_is_a_black_move == 1) return;
        String hint_move_string = tree.user_move_hint();
        if (hint_move_string.equals("")) return;
        int mate_start_square = board_rec.get_square_out_of_uci(hint_move_string, 0);
        int mate_end_square = board_rec.get_square_out_of_uci(hint_move_string, 1);
        char mate_promote_what = board_rec.get_promote_out_of_uci(hint_move_string);
        String san_string = board_rec.from_squares_to_san(mate_start_square, mate_end_square, mate_promote_what);
        TextView status_text = findById(R.id.mate_status);
        String display_string = get_string_by_name("mate_visualize_hint") + " " + san_string;
        status_text.setText(display_string);
        board_view.animate_moving_piece(mate_start_square, mate_end_square, mate_promote_what, board_view.ANIMATE_WHITE_HINT);
        number_of_hints++;
    }

    /**
     * The move list is built by board_rec from the visualized count and the side played. Lists
     * that include passed visualized moves go through expand_ltr_server_string first.
     */
    public void update_move_list(boolean show_correct_white) {
        TextView move_text = findById(R.id.mate_moves);
        String move_string;
        move_string = board_rec.generate_move_list_display_string(show_correct_white, passed_visualized_count, do_flip_color);
        if (passed_visualized_count > 0) move_string = expand_ltr_server_string(move_string);
        move_text.setText(move_string);
    }

    /**
     * Always stops the clock, even when the attempt was already recorded, and records at most once
     * until setup_initial_board clears save_attempt_done. The reason codes from the call sites are
     * "c" solved, "g" gave up, "r" revealed, "e" explored and "t" out of time.
     */
    public void write_out_attempt(String why) {
        puzzle_timer_end = true;
        if (save_attempt_done == 1) return;
        Button get_mate_button = $(R.id.get_mate);
        get_mate_button.setText(get_string_by_name("mate_get_next"));
        Button button;
        button = $(R.id.forward_button);
        button.setEnabled(false);
        button = $(R.id.hint_button);
        button.setEnabled(false);
        save_attempt_done = 1;
        if (why.equals("g")) {
            TextView status_text = findById(R.id.mate_status);
            String display_string = get_string_by_name("mate_problem_abandoned");
            status_text.setText(display_string);
            button = $(R.id.rewind_button);
            button.setEnabled(true);
        }
        if (is_tactic == IS_OFFLINE) {
            save_result_for_offline(why);
        } else {
            write_result_for_lichess(why);
        }
    }

    /**
     * The outcome stored is 20 for a clean solve; any other solve, and every other reason, stores
     * the clean depth plus one. Example: a give-up after two clean moves stores 3. One transaction
     * writes the attempt row and raises attempt_count together.
     */
    private void save_result_for_offline(String why) {
        int best_integer;
        String cookie = getSharedPreferenceString(PREFERENCE_FILE, "cookie");
        long completion_time = System.currentTimeMillis();
        if (why.equals("c")) {
            if (number_of_hints == 0 && number_of_bad_moves == 0) {
                best_integer = 20;
            } else {
                best_integer = highest_move_number_with_good_move + 1;
            }
        } else {
            best_integer = highest_move_number_with_good_move + 1;
        }

        SQLiteDatabase db = openOrCreateDatabase("puzzle.db", MODE_PRIVATE, null);
        String attempt_write_sql = "insert or replace into attempt(when_done,cookie,puzzleid,puzzle_rating,outcome,catid)values(" + completion_time + ",?,"
                + fenid + "," + offline_puzzle_rating + "," + best_integer + "," + catid + ")";
        String user_update_sql = "update user set attempt_count=attempt_count+1 where cookie=?";
        db.beginTransaction();
        db.execSQL(attempt_write_sql, new Object[]{String.valueOf(cookie)});
        db.execSQL(user_update_sql, new Object[]{String.valueOf(cookie)});
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
    }

    /**
     * Posts the outcome to the server. "best" is the clean depth, and "clean" is 1 only with no
     * hints and no wrong moves. Timer fields are the clock start and increment for timed puzzles
     * and 0 otherwise; "blindfold" is the level in blindfold mode. A successful reply needs no
     * further handling.
     */
    private void write_result_for_lichess(String why) {
        String server_url = getSharedPreferenceString(PREFERENCE_FILE, "url");
        String cookie = getSharedPreferenceString(PREFERENCE_FILE, "cookie");
        String dummy = String.valueOf(getSharedPreferenceInt(PREFERENCE_FILE, "dummy", 0));
        String half_solved_char = "0";
        int best_num = highest_move_number_with_good_move;
        String lichess_completed_char;
        if (number_of_hints == 0 && number_of_bad_moves == 0)
            lichess_completed_char = "1";
        else
            lichess_completed_char = "0";
        String quick_timer = "0";
        String increment_timer = "0";
        if (is_lichess_timed) {
            quick_timer = String.valueOf(lichess_time);
            increment_timer = String.valueOf(puzzle_increment);
        }
        String blindfold_char = "0";
        if (do_puzzle_blindfold)
            blindfold_char = String.valueOf(blindfold_level);
        String do_over_char = "0";
        if (do_puzzle_history) do_over_char = "1";
        Ion.with(this)
                .load(server_url + "save51_lichess_attempt.php")
                .setHeader("Connection", "close")
                .setTimeout(30000)
                .setBodyParameter("puzzleid", String.valueOf(fenid))
                .setBodyParameter("half", String.valueOf(half_solved_char))
                .setBodyParameter("best", String.valueOf(best_num))
                .setBodyParameter("quick", quick_timer)
                .setBodyParameter("increment", increment_timer)
                .setBodyParameter("blindfold", blindfold_char)
                .setBodyParameter("do_over", do_over_char)
                .setBodyParameter("do_over_rating", do_over_rating)
                .setBodyParameter("why", why)
                .setBodyParameter("clean", lichess_completed_char)
                .setBodyParameter("cook", "3")
                .setBodyParameter("cookie", cookie)
                .setBodyParameter("dummy", dummy)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        process_write_result_for_lichess_callback(e, result);
                    }
                });
    }


    /**
     * Only failures are acted on: a transport exception or an "error" key shows the error; any
     * other reply is ignored.
     */
    private void process_write_result_for_lichess_callback(Exception e, JsonObject result) {
        if (e != null) {
            show_io_error(e, null, "save mate");
            return;
        }
        if (result.has("error")) {
            show_io_error(null, result, "save mate");
            return;
        }
    }

    /**
     * Sends one engine request. userblack is 1 when the user plays Black, and moveblack is the
     * side to move from the move-number parity. Example: userblack 1 with explore_move_number 1
     * gives moveblack 0, White to move. An initial score request instead sends the puzzle id and
     * the user's own side.
     */
    private void request_explore_move(int mate_start_square, int mate_end_square, int which_request) {
        String server_url = getSharedPreferenceString(PREFERENCE_FILE, "url");
        String cookie = getSharedPreferenceString(PREFERENCE_FILE, "cookie");
        String dummy = String.valueOf(getSharedPreferenceInt(PREFERENCE_FILE, "dummy", 0));
        String uci_move = "calc";
        String calcid = "0";
        TextView mate_status_text = $(R.id.mate_status);
        int fold_fenid = 0;
        int userblack;
        if (do_flip_color) userblack = 1;
        else userblack = 0;
        int moveblack = (userblack + explore_move_number) % 2;

        if (which_request == REQUEST_EXPLORE_CALC) {
            mate_status_text.setText(get_string_by_name("mate_getting_initial_score"));
            fold_fenid = fenid;
            moveblack = userblack;
            uci_move = "calc";
        } else if (which_request == REQUEST_EXPLORE_HINT) {
            mate_status_text.setText(get_string_by_name("mate_getting_hint"));
            uci_move = "hint";
        } else {
            // An even move number means the user has just moved and the engine is asked for a
            // reply; an odd number means the opponent's move was entered and only the score is
            // updated.
            if (explore_move_number % 2 == 0) {
                mate_status_text.setText(get_string_by_name("mate_get_computer_move") + "...");
            } else {
                mate_status_text.setText(get_string_by_name("mate_updating_score") + "...");
            }
            uci_move = board_rec.to_uci(mate_start_square, mate_end_square);
            // Promotion while exploring always goes to a queen, for a White pawn on rank 7 or a
            // Black pawn on rank 0. The piece tested is the one picked up at ACTION_DOWN, not the
            // one now on the target square.
            if ((which_piece_at_square == 'P' && board_rec.get_rank_for_square(mate_end_square) == 7)
                    || (which_piece_at_square == 'p' && board_rec.get_rank_for_square(mate_end_square) == 0)) {
                uci_move = uci_move + "q";   //ignore this and promote to queen
            }
            // The calculation id comes from the reply stored for the position this move was played
            // from.
            calcid = explore_calcids.get(explore_move_number);
        }
        // This flag blocks touches until the reply is processed.
        getting_computer_move = true;
        Ion.with(this)
                .load(server_url + "run50_engine_tactic.php")
                .setHeader("Connection", "close")
                .setTimeout(30000)
                .setBodyParameter("t", String.valueOf(is_tactic))
                .setBodyParameter("c", calcid)
                .setBodyParameter("f", String.valueOf(fold_fenid))
                .setBodyParameter("moveblack", String.valueOf(moveblack))
                .setBodyParameter("userblack", String.valueOf(userblack))
                .setBodyParameter("uci", uci_move)
                .setBodyParameter("cook", "3")
                .setBodyParameter("cookie", cookie)
                .setBodyParameter("dummy", dummy)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        process_explore_move_callback(e, result);
                    }
                });
    }

    private void process_explore_move_callback(Exception e, JsonObject result) {
        if (e != null) {
            show_io_error(e, null, "explore move");
            return;
        }

        String display_key;
        if (result.has("error")) {
            getting_computer_move = false;
            show_io_error(null, result, "explore move");
            return;
        } else {
            String type_string = result.get("type").getAsString();
            String status_of_game = result.get("status").getAsString();
            String move_string;
            if (result.has("hint"))
                move_string = result.get("hint").getAsString();
            else
                move_string = "";
            String calcid;
            // Checkmate always ends exploring. Stalemate and draw end it only when the reply
            // carries no move, and an ended game stores empty hint and id entries.
            if (status_of_game.equals("~server_checkmate~") ||
                    (status_of_game.equals("~server_stalemate~") &&
                            move_string.isEmpty()) ||
                    (status_of_game.equals("~server_draw~") &&
                            move_string.isEmpty())) {
                explore_done = 1;
                move_string = "";
                calcid = "";
            } else {
                if (result.has("id")) {
                    calcid = result.get("id").getAsString();
                } else {
                    calcid = "0";
                }
            }
            display_key = status_of_game;
            TextView status_text = $(R.id.mate_status);
            status_text.setText(expand_server_string(display_key));
            // Every reply, including an initial score and a game end, appends one entry to each of
            // the three lists, which keeps them aligned with explore_move_number.
            explore_status_lines.add(display_key);
            explore_hints.add(move_string);
            explore_calcids.add(calcid);

            int mate_start_square, mate_end_square;
            char mate_promote_what;
            // An initial score reply resets the move number to 0; any other reply counts one more
            // move, and once the game is over nothing else is updated.
            if (type_string.equals("calc")) {
                explore_move_number = 0;
            } else {
                explore_move_number++;
                if (explore_done == 1) {
                    getting_computer_move = false;
                    return;
                }

                // A move string shorter than four characters gives squares 0 and 0, which
                // suppresses the animation and leaves hint disabled.
                if (move_string.length() >= 4) {
                    mate_start_square = board_rec.get_square_out_of_uci(move_string, 0);
                    mate_end_square = board_rec.get_square_out_of_uci(move_string, 1);
                    mate_promote_what = board_rec.get_promote_out_of_uci(move_string);
                } else {
                    mate_start_square = mate_end_square = 0;
                    mate_promote_what = ' ';
                }
                // After the user's move, the move from the reply is animated; then the side to
                // enter flips. Hint is enabled only when the user is next to move and the reply
                // carried a move.
                if (!moving_opponent_pieces) {
                    if (mate_start_square != mate_end_square) {
                        board_view.animate_moving_piece(mate_start_square, mate_end_square, mate_promote_what, board_view.ANIMATE_WHITE_HINT);
                    }
                }
                moving_opponent_pieces = !moving_opponent_pieces;
                Button button;
                button = $(R.id.hint_button);
                button.setEnabled(!moving_opponent_pieces && !(mate_start_square == 0 && mate_end_square == 0));
            }
            getting_computer_move = false;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Finishing a half-run animation on restore is not attempted: the animation is killed and
        // the board and tree go back to the starting position with an empty move list.
        if (!board_view.get_animation_done_flag()) {
            board_view.set_animation_kill(true);
//  clear the move list in case onSaveInstanceState happens while a chess piece is still in motion
            board_rec.move_list_remove_all();
            board_rec.fen_to_board_support(original_fen);
            // A board opened from a visualization has no tree, and original_fen follows every
            // passed move.
            if (tree != null) tree.reset_parent_move_tree();
            // Marking every passed visualized move as replayed keeps explore input open after
            // recreation, since the board no longer holds a partial replay.
            current_visualize_index = passed_visualized_count;
            TextView move_text = findById(R.id.mate_moves);
            move_text.setText("");
        }
        savedInstanceState.putInt("square_is_highlighted", square_is_highlighted);
        savedInstanceState.putInt("fenid", fenid);
        savedInstanceState.putString("original_fen", original_fen);
        savedInstanceState.putInt("save_attempt_done", save_attempt_done);
        savedInstanceState.putLong("start_time_of_mate_attempt", start_time_of_mate_attempt);
        savedInstanceState.putInt("number_of_hints", number_of_hints);
        savedInstanceState.putInt("moves_to_solve", moves_to_solve);
        savedInstanceState.putInt("number_of_bad_moves", number_of_bad_moves);
        savedInstanceState.putInt("is_tactic", is_tactic);
        savedInstanceState.putInt("is_lichess_mate", is_lichess_mate);
        savedInstanceState.putInt("highest_move_number_with_good_move", highest_move_number_with_good_move);
        savedInstanceState.putBoolean("okay_to_touch", okay_to_touch);
        savedInstanceState.putString("fen_before_visualized_moves", fen_before_visualized_moves);
        savedInstanceState.putBoolean("is_lichess_timed", is_lichess_timed);
        savedInstanceState.putBoolean("puzzle_timer_end", puzzle_timer_end);
        savedInstanceState.putInt("is_lichess_mate", is_lichess_mate);
        savedInstanceState.putInt("lichess_time", lichess_time);
        savedInstanceState.putInt("puzzle_increment", puzzle_increment);
        savedInstanceState.putInt("puzzle_time_left", puzzle_time_left);
        savedInstanceState.putString("status_line_text", status_line_text);
        savedInstanceState.putInt("passed_visualized_count", passed_visualized_count);
        savedInstanceState.putString("player_rating", player_rating);
        savedInstanceState.putString("timed_color", timed_color);
        savedInstanceState.putInt("offline_puzzle_rating", offline_puzzle_rating);

        Button explore_button = findById(R.id.explore_button);
        Button rewind_button = findById(R.id.rewind_button);
        Button backup_button = findById(R.id.backup_button);
        Button forward_button = findById(R.id.forward_button);
        Button reveal_button = findById(R.id.reveal_button);
        Button hint_button = findById(R.id.hint_button);
        savedInstanceState.putBoolean("explore_button_state", explore_button.isEnabled());
        savedInstanceState.putBoolean("rewind_button_state", rewind_button.isEnabled());
        savedInstanceState.putBoolean("backup_button_state", backup_button.isEnabled());
        savedInstanceState.putBoolean("forward_button_state", forward_button.isEnabled());
        savedInstanceState.putBoolean("reveal_button_state", reveal_button.isEnabled());
        savedInstanceState.putBoolean("hint_button_state", hint_button.isEnabled());

        TextView status_text = findById(R.id.mate_status);
        savedInstanceState.putString("status_text", status_text.getText().toString());
        TextView move_text = findById(R.id.mate_moves);
        savedInstanceState.putString("move_text", move_text.getText().toString());
        Button get_mate = $(R.id.get_mate);
        savedInstanceState.putString("get_mate_text", get_mate.getText().toString());
        savedInstanceState.putInt("do_explore", do_explore);
        savedInstanceState.putInt("explore_done", explore_done);
        savedInstanceState.putString("explore_fen", explore_fen);
        savedInstanceState.putString("starting_explore_fen", starting_explore_fen);
        savedInstanceState.putString("out_calc_string", out_calc_string);
        // The three explore lists are stored as indexed keys with a shared count, and only while
        // exploring; onRestoreInstanceState rebuilds them in the same order.
        if (do_explore == 1) {
            savedInstanceState.putInt("explore_move_number", explore_move_number);
            int explore_size = explore_calcids.size();
            savedInstanceState.putInt("explore_calcids_size", explore_size);
            for (int i = 0; i < explore_calcids.size(); i++) {
                savedInstanceState.putString("explore_calcids" + i, explore_calcids.get(i));
                savedInstanceState.putString("explore_status_lines" + i, explore_status_lines.get(i));
                savedInstanceState.putString("explore_hints" + i, explore_hints.get(i));
            }
        }
        savedInstanceState.putBoolean("do_flip_color", do_flip_color);
        savedInstanceState.putBoolean("moving_opponent_pieces", moving_opponent_pieces);
        savedInstanceState.putInt("current_visualize_index", current_visualize_index);
        savedInstanceState.putInt("passed_visualized_count", passed_visualized_count);
        savedInstanceState.putInt("blindfold_state", blindfold_state);
        savedInstanceState.putInt("blindfold_level", blindfold_level);
        if (tree != null) tree.save_move_tree(savedInstanceState, "tree_");
        board_rec.save_board_support(savedInstanceState, "board_");
        board_view.save_board_view(savedInstanceState, "bv_");
        savedInstanceState.putInt("tap_state", tap_state);
        savedInstanceState.putInt("tap_start_square", tap_start_square);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Scalar state is read back first. Then toggle_toolbar_buttons runs before the saved
        // enable flags, since the toggle changes enables that the saved flags must override.
        super.onRestoreInstanceState(savedInstanceState);
        square_is_highlighted = savedInstanceState.getInt("square_is_highlighted");
        fenid = savedInstanceState.getInt("fenid");
        original_fen = savedInstanceState.getString("original_fen");
        save_attempt_done = savedInstanceState.getInt("save_attempt_done");
        start_time_of_mate_attempt = savedInstanceState.getLong("start_time_of_mate_attempt");
        number_of_hints = savedInstanceState.getInt("number_of_hints");
        moves_to_solve = savedInstanceState.getInt("moves_to_solve");
        number_of_bad_moves = savedInstanceState.getInt("number_of_bad_moves");
        is_tactic = savedInstanceState.getInt("is_tactic");
        is_lichess_mate = savedInstanceState.getInt("is_lichess_mate");
        highest_move_number_with_good_move = savedInstanceState.getInt("highest_move_number_with_good_move");
        okay_to_touch = savedInstanceState.getBoolean("okay_to_touch");
        fen_before_visualized_moves = savedInstanceState.getString("fen_before_visualized_moves");
        TextView status_text = findById(R.id.mate_status);
        status_text.setText(savedInstanceState.getString("status_text"));
        TextView move_text = findById(R.id.mate_moves);
        move_text.setText(savedInstanceState.getString("move_text"));
        Button get_mate = $(R.id.get_mate);
        get_mate.setText(savedInstanceState.getString("get_mate_text"));

        do_explore = savedInstanceState.getInt("do_explore");
        toggle_toolbar_buttons(do_explore);
        Button explore_button = findById(R.id.explore_button);
        Button rewind_button = findById(R.id.rewind_button);
        Button backup_button = findById(R.id.backup_button);
        Button forward_button = findById(R.id.forward_button);
        Button reveal_button = findById(R.id.reveal_button);
        Button hint_button = findById(R.id.hint_button);
        explore_button.setEnabled(savedInstanceState.getBoolean("explore_button_state"));
        rewind_button.setEnabled(savedInstanceState.getBoolean("rewind_button_state"));
        backup_button.setEnabled(savedInstanceState.getBoolean("backup_button_state"));
        forward_button.setEnabled(savedInstanceState.getBoolean("forward_button_state"));
        reveal_button.setEnabled(savedInstanceState.getBoolean("reveal_button_state"));
        hint_button.setEnabled(savedInstanceState.getBoolean("hint_button_state"));

        explore_done = savedInstanceState.getInt("explore_done");
        explore_fen = savedInstanceState.getString("explore_fen");
        starting_explore_fen = savedInstanceState.getString("starting_explore_fen");
        out_calc_string = savedInstanceState.getString("out_calc_string");
        // The label is set to the Review text again after the toggle, since the toggle may have
        // picked the short form.
        if (do_explore == 1) {
            explore_move_number = savedInstanceState.getInt("explore_move_number");
            int explore_size = savedInstanceState.getInt("explore_calcids_size");
            explore_calcids = new ArrayList<String>();
            explore_status_lines = new ArrayList<String>();
            explore_hints = new ArrayList<String>();
            for (int i = 0; i < explore_size; i++) {
                explore_calcids.add(savedInstanceState.getString("explore_calcids" + i));
                explore_status_lines.add(savedInstanceState.getString("explore_status_lines" + i));
                explore_hints.add(savedInstanceState.getString("explore_hints" + i));
            }
            Button b = findById(R.id.explore_button);
            b.setText(get_string_by_name("universal_button_review"));
        }
        board_view.restore_board_view(savedInstanceState, "bv_");
        tap_state = savedInstanceState.getInt("tap_state");
        tap_start_square = savedInstanceState.getInt("tap_start_square");
        board_rec.restore_board_support(savedInstanceState, "board_");
        // A move_tree is always created here, even when none was saved, and restore_move_tree
        // fills it from the "tree_" keys.
        tree = new move_tree();
        tree.restore_move_tree(savedInstanceState, "tree_");
        do_flip_color = savedInstanceState.getBoolean("do_flip_color");
        moving_opponent_pieces = savedInstanceState.getBoolean("moving_opponent_pieces");
        current_visualize_index = savedInstanceState.getInt("current_visualize_index");
        passed_visualized_count = savedInstanceState.getInt("passed_visualized_count");
        is_lichess_timed = savedInstanceState.getBoolean("is_lichess_timed");
        puzzle_timer_end = savedInstanceState.getBoolean("puzzle_timer_end");
        is_lichess_mate = savedInstanceState.getInt("is_lichess_mate");
        lichess_time = savedInstanceState.getInt("lichess_time");
        puzzle_increment = savedInstanceState.getInt("puzzle_increment");
        puzzle_time_left = savedInstanceState.getInt("puzzle_time_left");
        // A clock that was running goes on from the time it had left.
        if (is_lichess_timed && !puzzle_timer_end) {
            status_line_text = savedInstanceState.getString("status_line_text");
            setup_timer();
            puzzle_time_left = savedInstanceState.getInt("puzzle_time_left");
            status_text.setText(status_line_text + "  " + universal_time_string + ":" + puzzle_time_left);
        }
        passed_visualized_count = savedInstanceState.getInt("passed_visualized_count");
        player_rating = savedInstanceState.getString("player_rating");
        timed_color = savedInstanceState.getString("timed_color");
        offline_puzzle_rating = savedInstanceState.getInt("offline_puzzle_rating");
        blindfold_state = savedInstanceState.getInt("blindfold_state");
        blindfold_level = savedInstanceState.getInt("blindfold_level");
        board_view.invalidate();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /** The clock's pending tick goes with the screen; a recreated screen starts its own. */
    @Override
    protected void onDestroy() {
        if (puzzle_timer_handler != null) {
            puzzle_timer_handler.removeCallbacks(mUpdateTimeTask);
        }
        super.onDestroy();
    }

    /**
     * When the dialog closes, the screen finishes with RESULT_OK and an empty intent.
     */
    @Override
    public void onAlertDialogClose(AlertDialog dialog) {
        Intent new_intent = new Intent();
        setResult(Activity.RESULT_OK, new_intent);
        finish();
    }
}
