/*
 * Runs a chess visualization puzzle against a server. request_mate fetches a puzzle, and
 * process_mate_callback loads it into two boards and a move tree. board_for_mate takes the user's
 * tapped moves, starting from fen_for_mate. board_for_display is the board given to the view, and
 * reveal and review replay moves on it from fen_for_display. Each tapped move is checked against
 * the tree and the expected reply is played. The attempt is sent to the server at most once, gated
 * by save_attempt_done. After that, backup, forward and rewind work on the display board in review
 * mode. In timed mode a Handler ticks once per second until the puzzle ends.
 */
package com.elrotia.chessvis;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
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
import com.koushikdutta.ion.builder.Builders;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Visualization puzzle on a given board, using lichess puzzles supplied by the
 * server.
 * 
 */
public class MateBackupActivity extends HenryActivity {

	/** The board view. */
	BoardView board_view;

	/** The fenid for this puzzle. */
	int fenid = 0;

	/** The specific tactic for display. */
	int is_tactic = 1;

	/** The keyboard showing. */
	Boolean showing_keyboard = true;

	/** The fen for mate answer. */
	String fen_for_mate;

	/** The fen for display of puzzle */
	String fen_for_display;

	/** The fen number of moves. */
	int moves_to_solve;

	/** The title( tactic name ) */
	String title_string;

	/** The search tree. */
	move_tree tree;

	/** Number of moves to visualize */
	int half_moves_visualize;

	/** The string for status display. */
	String status_string;

	/** The universal time string. */
	String universal_time_string = "";

	/** The mate out of time string. */
	String mate_out_of_time_string = "";

	/** The number of bad moves. */
	int number_of_bad_moves;

	/** The number of hints. */
	int number_of_hints;

	/** The highest move number with good move. */
	int highest_move_number_with_good_move;

	/** The time of mate attempt start. */
	long start_time_of_mate_attempt;

	/** The save attempt done. */
	int save_attempt_done = 0;

	/** The puzzle timer handler. */
	private Handler puzzle_timer_handler = null;

	/** The puzzle time left. */
	int puzzle_time_left;

	/** The is timed. */
	Boolean is_timed;

	/** The lichess time. */
	int lichess_time;

	/** The puzzle increment. */
	int puzzle_increment;

	/** The status line height. */
	int status_line_height;

	/** The right side width. */
	int right_side_width;

	/** The puzzle timer end. */
	Boolean puzzle_timer_end;

	/** The Constant MATE_ACTIVITY_CODE. */
	private final int MATE_ACTIVITY_CODE = 109;

	/** The time update runnable */
	private Runnable mUpdateTimeTask = new Runnable() {
		// Each tick takes one second off, reprints the status with the time left, and reschedules
		// itself. It stops rescheduling once puzzle_timer_end is set or the count reaches zero.
		// Only a tick that finds the count at zero while the flag is still clear shows the
		// out-of-time text and records the attempt. For example, with 30 seconds the 30th tick
		// brings the count to 0 and records the timeout at once.
		public void run() {
			TextView status_view = $( R.id.mate_status );

			if( !puzzle_timer_end ) {
				puzzle_time_left--;
				status_view.setText( status_string + "  " + universal_time_string + ":" + puzzle_time_left );
			}

			if( puzzle_timer_end || puzzle_time_left <= 0 ) {
				if( !puzzle_timer_end ) {
					status_view.setText( mate_out_of_time_string );
					// The reason code "t" goes to the server. write_out_attempt also sets
					// puzzle_timer_end, so no later tick can record a second timeout.
					write_out_attempt( "t" );
				}

				puzzle_timer_end = true;
				// Also drops any tick still queued, so at most one tick chain stays alive after
				// the clock ends.
				puzzle_timer_handler.removeCallbacks( mUpdateTimeTask );
			}
			else {
				puzzle_timer_handler.postDelayed( mUpdateTimeTask, 1000 );
			}
		}
	};

	/** The type of lichess. */
	private final int IS_LICHESS = 3;
	
	/** The Constant PREFERENCE_FILE. */
	private final String PREFERENCE_FILE = "chessvispref";

	/**
	 * Board square indices from two-tap move entry. down_square and up_square are the squares
	 * under the finger on press and release. from_square and to_square are the accepted squares of
	 * the move; a negative value from which_square means the touch was off the board.
	 */
	int from_square;
	int to_square;
	int down_square;
	int up_square;

	/**
	 * Values of square_status: 0 while waiting for the square a move starts on, 1 while waiting
	 * for its destination.
	 */
	private final int TOUCH_STATUS_GET_FROM = 0;

	private final int TOUCH_STATUS_GET_TO = 1;


	/** The coordinate style string. */
	String coordinate_style_string;

	/** The number of lines to print. */
	final int MOVE_LINES = 3;

	/** The width of move text as fraction of screen. */
	final float FRACTION_LAND_MOVES = 0.45f;
	final float FRACTION_PORTRAIT_MOVES = 0.19f;
	
	/** The touch status: 0 waiting for from square, 1 waiting for to square. */
	int square_status = TOUCH_STATUS_GET_FROM;
	
	/** The algebraic from square. */
	String algebraic_from_square;
	/**
	 * Destination square in algebraic form. Joined with algebraic_from_square it makes the UCI
	 * string given to process_valid_uci, so "g1" and "f3" give "g1f3".
	 */
	String algebraic_to_square;
	/**
	 * Taken from the same touched square as the plain algebraic pair; these copies are only used
	 * in status messages.
	 */
	String display_algebraic_from_square;
	String display_algebraic_to_square;
	
	/** The okay to touch. */
	Boolean okay_to_touch = false;
	
	/** The do flip color. */
	Boolean do_flip_color = false;
	
	/**
	 * Text shown above the user's move list. It is built in process_mate_callback from the
	 * server's begin text and the localized visualize text, with a heading line put in front.
	 */
	String visualize_move_text;

	/**
	 * Index into visualize_moves of the next half move to reveal in review. It steps by two, or by
	 * one for a final single move, from 0 up to half_moves_visualize.
	 */
	int current_visualize_index;

	/**
	 * UCI forms of the visualized moves, built by generate_reveal_move_list and passed to the
	 * explore screen. It is also kept in the saved instance state.
	 */
	ArrayList<String> visualize_moves;
	/**
	 * True only for subscribers, and only until the first puzzle arrives. After that the done and
	 * target counts are kept locally.
	 */
	boolean get_puzzle_count = false;
	int user_is_a_subscriber = 0;
	/**
	 * Space-separated SAN moves from the server; generate_reveal_move_list splits them and
	 * converts them to UCI.
	 */
	String san_moves_to_visualize;
	/**
	 * Clean solves counted against a target. A congratulations pattern is shown each time the
	 * count is a multiple of the target.
	 */
	int puzzle_done_count = 0;
	int puzzle_target_count = 0;
	/**
	 * The two boards move independently: play goes to board_for_mate and reveal or review goes to
	 * board_for_display. Either can be reset from its own FEN without touching the other.
	 */
	board_support board_for_mate;
	board_support board_for_display;
	boolean showing_congrats = false;

	/** The onCreate method. */
	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		set_layout_direction();

		setContentView( R.layout.activity_mate_backup );

		// The coordinate style preference is handed to set_boardview_dimensions by both layout
		// methods, so it must be read before they run.
		coordinate_style_string = getSharedPreferenceString( PREFERENCE_FILE, "coor" );

		Intent intent = getIntent();
		// Only 1 marks a subscriber, which turns on fetching of the puzzle counts.
		user_is_a_subscriber = intent.getIntExtra( "is_subscriber", 0 );
		// The extra name is the one the calling screen uses; here it just switches timed mode on.
		is_timed = intent.getBooleanExtra( "do_lichess_quick", false );
		get_puzzle_count = user_is_a_subscriber == 1;

		// The puzzle type is fixed at 3; request_mate sends it to the server as 103.
		is_tactic = IS_LICHESS;
		// fenid 0 means no puzzle is loaded; most click handlers check it and show the tap-start
		// prompt instead of acting.
		fenid = 0;

		board_view = findById( R.id.mate_board );
		
		board_for_mate = new board_support();
		board_for_display = new board_support();

		board_view.set_leave_room_for_inventory_pieces( 0 );
		board_view.set_show_inventory_pieces( 0 );
		board_view.set_coordinate_label_strings( get_string_by_name( "file_chars" ),
				get_string_by_name( "piece_chars" ), get_string_by_name( "capture_char" ) );

		// The view gets board_for_display. Moves the user enters go to board_for_mate, which is
		// not the board given to the view here.
		board_view.associate_board_to_view( board_for_display );
		board_view.associate_board_with_mate_keyboard_activity( this );

		// Layout is chosen from the orientation at creation time; both branches size the same
		// widgets in different arrangements.
		if( isPortrait() ) {
			setup_portrait_screen_elements();
		}
		else {
			setup_landscape_screen_elements();
		}
	}

	/**
	 * Setup_landscape_screen_elements. Layout elements relative to display size
	 * and resources.
	 */
	private void setup_landscape_screen_elements() {

		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();

		/*
		 * Set all relative widths and heights from display size.
		 */
		float font_size = getResources().getDimensionPixelSize( R.dimen.mate_font_size );
		display.getSize( size );
		int full_width = size.x;
		int full_height = size.y;

		// Heights are fractions of the screen height minus the status bar.
		int useable_height = full_height - getStatusBarHeight();

		/*
		 * put board on left side of screen. 
		 */

		BoardView board_view = findById( R.id.mate_board );
		Rect board_rect = board_view.set_boardview_dimensions( full_width, useable_height, false, coordinate_style_string );
		/* Remaining width to the right of the board. */
		right_side_width = full_width - board_rect.right;

		/* Define right side buttons */
		int one_fourth_width = right_side_width / 4;
		double one_third_width = right_side_width / 3.0;

		Button get_mate_button = findById( R.id.get_mate );
		get_mate_button.setText( get_string_by_name( "universal_button_start" ) );

		Button done_button = findById( R.id.mate_done );
		done_button.setText( get_string_by_name( "universal_button_done" ) );

		float fraction_of_height;
		fraction_of_height = 0.125f;
		// The vertical fractions add up to the usable height: 0.125 top row, 0.175 status, 0.45
		// moves and two bottom rows of 0.125 each give 1.0. The 0.1 title sits inside the 0.125
		// top row.
		int top_button_height = (int) ( fraction_of_height * useable_height );
		mylib.set_button_width_height( get_mate_button, one_fourth_width, top_button_height );
		mylib.set_button_width_height( done_button, one_fourth_width, top_button_height );

		TextView title_view = findById( R.id.mate_title );
		// With 840 pixels, the two quarter-width buttons of 210 and the 420-pixel title fill the
		// top row exactly.
		int title_width = (int) ( ( right_side_width * 2.0 ) / 4.0 );
		fraction_of_height = 0.1f;
		int title_height = (int) ( fraction_of_height * useable_height );
		mylib.set_textview_width_height_textsize( title_view, title_width, title_height, font_size );
		title_view.setText( get_string_by_name( "universal_visualize" ) );

		/* Layout top buttons */
		LinearLayout top_button_layout = findById( R.id.mate_top_layout );
		mylib.set_linear_layout_width_height( top_button_layout, right_side_width, top_button_height );

		/* Layout status line */
		TextView status_view = findById( R.id.mate_status );
		fraction_of_height = 0.175f;
		status_line_height = (int) ( fraction_of_height * useable_height );

		mylib.set_textview_width_height_textsize( status_view, right_side_width, status_line_height, font_size );
		status_view.setText( "" );
		status_string = "";

		/* Layout moves panel */
		TextView moves_view = findById( R.id.mate_moves );
		fraction_of_height = FRACTION_LAND_MOVES;
		int moves_height = (int) ( fraction_of_height * useable_height );
		mylib.set_textview_width_height_textsize( moves_view, right_side_width, moves_height, font_size );
		moves_view.setText( "" );

		/* Layout bottom buttons */
		Button explore_button = findById( R.id.explore_button );
		explore_button.setText( get_string_by_name( "universal_button_explore" ) );
		Button rewind_button = findById( R.id.rewind_button );
		Button back_button = findById( R.id.backup_button );
		Button forward_button = findById( R.id.forward_button );
		Button reveal_button = findById( R.id.reveal_button );
		reveal_button.setText( get_string_by_name( "universal_button_reveal" ) );
		Button hint_button = findById( R.id.hint_button );
		hint_button.setText( get_string_by_name( "universal_button_hint" ) );

		/*
		 * Three bottom buttons per row.
		 */
		int bottom_button_width;
		// Six buttons are split across two row layouts of three; with 840 pixels each is 280 wide.
		bottom_button_width = (int) ( one_third_width );

		fraction_of_height = 0.125f;
		int bottom_button_height = (int) ( fraction_of_height * useable_height );
		mylib.set_button_width_height( explore_button, bottom_button_width, bottom_button_height );
		mylib.set_button_width_height( rewind_button, bottom_button_width, bottom_button_height );
		mylib.set_button_width_height( back_button, bottom_button_width, bottom_button_height );
		mylib.set_button_width_height( forward_button, bottom_button_width, bottom_button_height );
		mylib.set_button_width_height( reveal_button, bottom_button_width, bottom_button_height );
		mylib.set_button_width_height( hint_button, bottom_button_width, bottom_button_height );

		/* Relocate bottom button layouts */
		LinearLayout bottom_button_layout = findById( R.id.mate_button_layout );
		LinearLayout bottom_button_layout2 = findById( R.id.mate_button_layout2 );
		mylib.set_linear_layout_width_height( bottom_button_layout, right_side_width, bottom_button_height );
		mylib.set_linear_layout_width_height( bottom_button_layout2, right_side_width, bottom_button_height );
	}

	/**
	 * Setup_portrait_screen_elements. Layout elements relative to display size
	 * and resources.
	 */
	private void setup_portrait_screen_elements() {

		/*
		 * Set all relative widths and heights from display size.
		 */
		// We use fixed size font for this activity.
		float font_size = getResources().getDimensionPixelSize( R.dimen.mate_font_size );
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize( size );
		int full_width = size.x;
		int full_height = size.y;

		// In portrait the panels span the full width and stack above and below the board.
		int useable_width = full_width;

		int half_width = (int) ( 0.5 * useable_width );
		int useable_height = full_height - getStatusBarHeight();
		/*
		 * Define top row: start button, done button and title.
		 */
		int one_fourth_width;
		// Example: on a 1080-pixel width each top button is 270 and the title gets the other 540.
		one_fourth_width = useable_width / 4;
		Button get_mate_button = findById( R.id.get_mate );
		get_mate_button.setText( get_string_by_name( "universal_button_start" ) );

		Button done_button = findById( R.id.mate_done );
		done_button.setText( get_string_by_name( "universal_button_done" ) );

		TextView title_view = findById( R.id.mate_title );
		// Title takes half of the screen width.
		float fraction_of_height = 0.07f;
		// This 7% height is reused for the status line and the bottom buttons, so every portrait
		// row but the board and moves panel is the same height.
		int title_height = (int) ( fraction_of_height * useable_height );
		mylib.set_button_width_height( get_mate_button, one_fourth_width, title_height );
		mylib.set_button_width_height( done_button, one_fourth_width, title_height );
		mylib.set_textview_width_height_textsize( title_view, half_width, title_height, font_size );
		title_view.setText( get_string_by_name( "universal_visualize" ) );

		// Layout Top Buttons and title
		LinearLayout top_button_layout = findById( R.id.mate_top_layout );
		mylib.set_linear_layout_width_height( top_button_layout, useable_width, title_height );

		/* Layout board as large as possible */

		BoardView board_view = findById( R.id.mate_board );
		// The board gets the whole usable area to size itself in; its returned rectangle then
		// bounds the moves panel.
		Rect board_rect = board_view.set_boardview_dimensions( useable_width, useable_height, false, coordinate_style_string );

		/* Layout status line */
		TextView status_view = findById( R.id.mate_status );
		status_line_height = title_height;

		mylib.set_textview_width_height_textsize( status_view, useable_width, status_line_height, font_size );
		status_view.setText( "" );
		status_string = "";

		/* Layout moves panel */
		TextView moves_view = findById( R.id.mate_moves );
		// The moves panel runs from the board's bottom edge to 79% of the usable height. With a
		// usable height of 1800 and the board ending at 1200 it is 1422 - 1200 = 222 pixels.
		int moves_height = (int) ( useable_height * 0.79f - board_rect.bottom );

		mylib.set_textview_width_height_textsize( moves_view, useable_width, moves_height, font_size );
		moves_view.setText( "" );

		/* Layout bottom buttons */
		Button explore_button = findById( R.id.explore_button );
		explore_button.setText( get_string_by_name( "universal_button_explore" ) );
		Button rewind_button = findById( R.id.rewind_button );
		Button back_button = findById( R.id.backup_button );
		Button forward_button = findById( R.id.forward_button );
		Button reveal_button = findById( R.id.reveal_button );
		reveal_button.setText( get_string_by_name( "universal_button_reveal" ) );
		Button hint_button = findById( R.id.hint_button );
		hint_button.setText( get_string_by_name( "universal_button_hint" ) );

		/*
		 * Six bottom buttons in one row.
		 */
		int bottom_button_width;
		// All six buttons share one row; 1080 / 6 gives 180 each.
		bottom_button_width = useable_width / 6;
		int bottom_button_height = title_height;
		mylib.set_button_width_height( explore_button, bottom_button_width, bottom_button_height );
		mylib.set_button_width_height( rewind_button, bottom_button_width, bottom_button_height );
		mylib.set_button_width_height( back_button, bottom_button_width, bottom_button_height );
		mylib.set_button_width_height( forward_button, bottom_button_width, bottom_button_height );
		mylib.set_button_width_height( reveal_button, bottom_button_width, bottom_button_height );
		mylib.set_button_width_height( hint_button, bottom_button_width, bottom_button_height );

		// Use the short label if the explore text does not fit.
		explore_button.measure( 0, 0 );
		if( explore_button.getMeasuredWidth() > bottom_button_width ) {
			explore_button.setText( get_string_by_name( "universal_button_explore_short" ) );
		}

	}

	/**
	 * Start_request_or_write.
	 * 
	 * 
	 * @param view
	 *            State_view
	 */
	public void get_mate_click( View view ) {
		// A press first dismisses a running congratulations pattern, then carries on with its own
		// action.
		if( board_view.is_congrats_showing() ) {
			board_view.stop_congrats_pattern();
		}
		// The button has two roles. With no puzzle, or with the attempt already recorded, it
		// fetches a new one. During an open attempt, when it is labelled as give-up, it records an
		// abandonment with reason "g".
		if( fenid == 0 || save_attempt_done != 0 ) {
			request_mate();
		}
		else {
			write_out_attempt( "g" );
		}
	}

	/**
	 * Done click.
	 * 
	 * @param view
	 *            the view
	 */
	public void mate_done_click( View view ) {
		if( board_view.is_congrats_showing() ) {
			board_view.stop_congrats_pattern();
		}
		Intent intent = new Intent();
		// The result is always OK with an empty intent; nothing about the puzzles is passed back.
		setResult( RESULT_OK, intent );
		finish();
	}

	/** On back pressed */
	@Override
	public void onBackPressed() {
		// Back behaves exactly like the done button.
		mate_done_click( null );
	}

	/**
	 * Display_tap_start.
	 */
	public void display_tap_start() {
		TextView status_view = findById( R.id.mate_status );
		// Storing the prompt in status_string lets later status rebuilds, such as the timer text,
		// start from it.
		status_view.setText( status_string = get_string_by_name( "mate_tap_start" ) );
	}

	/**
	 * Explore click. Set up for mate visualize.
	 * 
	 * @param view
	 *            the view
	 */
	public void explore_click( View view ) {
		if( board_view.is_congrats_showing() ) {
			board_view.stop_congrats_pattern();
		}
		if( fenid == 0 ) {
			display_tap_start();
			return;
		}
		// Exploring ends the attempt and records reason "e"; this does nothing if the attempt was
		// already recorded.
		write_out_attempt( "e" );

		/*
		 * Copy FEN to clipboard
		 */
		ClipboardManager clip = (ClipboardManager) getSystemService( Context.CLIPBOARD_SERVICE );
		// The display FEN goes on the clipboard under the label "chessvis".
		ClipData clipper = ClipData.newPlainText( "chessvis", fen_for_display );
		clip.setPrimaryClip( clipper );

		Intent mate_intent = new Intent( this, MateBoardActivity.class );

		mate_intent.putExtra( "do_tactic", is_tactic );
		mate_intent.putExtra( "from_visualized", true );
		mate_intent.putExtra( "fenid", fenid );
		mate_intent.putExtra( "moves_to_solve", moves_to_solve );
		mate_intent.putExtra( "fen", fen_for_mate );
		mate_intent.putExtra( "fen_for_display", fen_for_display );
		mate_intent.putExtra( "title_string", expand_server_string( title_string ) );
		mate_intent.putExtra( "flip_color", do_flip_color );
		mate_intent.putExtra( "is_tactic", is_tactic );
		mate_intent.putExtra( "is_subscriber", user_is_a_subscriber );
		// With build_tree false the list holds only the visualized moves. As a side effect
		// board_for_display is left after those moves; onActivityResult resets it on return.
		visualize_moves = generate_reveal_move_list( false );
		mate_intent.putStringArrayListExtra( "visualize_moves", visualize_moves );

		// The return is handled in onActivityResult under request code 109.
		this.startActivityForResult( mate_intent, this.MATE_ACTIVITY_CODE );
	}

	/**
	 * Write out attempt record to server.
	 * 
	 * @param why_string
	 *            the why string
	 */
	public void write_out_attempt( String why_string ) {
		// An attempt is recorded at most once per puzzle; process_mate_callback sets
		// save_attempt_done back to 0 when a new puzzle arrives.
		if( save_attempt_done == 1 ) {
			return;
		}

		// Once recorded, hints are off and the start button offers the next puzzle, which
		// get_mate_click then fetches because save_attempt_done is 1.
		Button hint_button = $( R.id.hint_button );
		hint_button.setEnabled( false );

		Button get_mate_button = $( R.id.get_mate );
		get_mate_button.setText( get_string_by_name( "mate_get_next" ) );

		save_attempt_done = 1;
		// The attempt is over, so a running clock stops at its next tick without a timeout.
		puzzle_timer_end = true;

		// Only an abandonment sets its own message and enables rewind here; the other reasons
		// ("t", "c", "e", "r") have their status set by their callers.
		if( why_string.equals( "g" ) ) {
			TextView status_view = findById( R.id.mate_status );
			status_view.setText( status_string = get_string_by_name( "mate_problem_abandoned" ) );

			Button rewind_button = $( R.id.rewind_button );
			rewind_button.setEnabled( true );
		}

		// The save is asynchronous. save_attempt_done is already 1, so a failed write is reported
		// by the callback but not retried.
		write_result_for_lichess( why_string );

	}



	/**
	 * Write attempted mate result to server.
	 * 
	 * @param reason
	 *            the reason string
	 */
	private void write_result_for_lichess( String reason ) {
		// The stored url is a base prefix with the script name appended to it.
		String urlstring = getSharedPreferenceString( PREFERENCE_FILE, "url" );
		String cookie = getSharedPreferenceString( PREFERENCE_FILE, "cookie" );
		String dummy_string = String.valueOf( getSharedPreferenceInt( PREFERENCE_FILE, "dummy", 0 ) );

		// The best value sent is the deepest tree level reached with a good move, kept up by
		// process_valid_uci.
		String best_rating = String.valueOf( highest_move_number_with_good_move );
		String reason_based_on_time;
		// The clean flag is 1 only when the attempt used no hints and made no bad moves; time
		// plays no part in it.
		if( number_of_hints != 0 || number_of_bad_moves != 0 ) {
			reason_based_on_time = "0";
		}
		else {
			reason_based_on_time = "1";
		}

		String mate_quick;
		String mate_increment;

		// Timed attempts send the puzzle's time and increment; untimed ones send zeros for both.
		if( is_timed ) {
			mate_quick = String.valueOf( lichess_time );
			mate_increment = String.valueOf( puzzle_increment );
		}
		else {
			mate_quick = "0";
			mate_increment = "0";
		}
		String mate_blindfold = "0";
		String mate_do_over = "0";
		String mate_do_over_rating = "0";

		// Posts the attempt as form fields with a 30-second timeout, and hands the JSON reply or
		// exception to the callback below.
		Ion.with( this ).load( urlstring + "save51_lichess_attempt.php" ).setHeader( "Connection", "close" )
				.setTimeout( 30000 ).setBodyParameter( "puzzleid", String.valueOf( fenid ) )
				.setBodyParameter( "half", String.valueOf( half_moves_visualize ) )
				.setBodyParameter( "best", best_rating ).setBodyParameter( "quick", mate_quick )
				.setBodyParameter( "increment", mate_increment ).setBodyParameter( "blindfold", mate_blindfold )
				.setBodyParameter( "do_over", mate_do_over ).setBodyParameter( "do_over_rating", mate_do_over_rating )
				.setBodyParameter( "why", reason ).setBodyParameter( "clean", reason_based_on_time )
				.setBodyParameter( "cook", "3" ).setBodyParameter( "cookie", cookie )
				.setBodyParameter( "dummy", dummy_string ).asJsonObject()
				.setCallback( new FutureCallback<JsonObject>() {
					@Override
					public void onCompleted( Exception e, JsonObject result ) {
						process_write_result_for_lichess_callback( e, result );
					}
				} );

	}

	/**
	 * Process callback for write result for Lichess puzzle
	 * 
	 * @param e
	 *            the e
	 * @param result
	 *            the result
	 */
	private void process_write_result_for_lichess_callback( final Exception e, final JsonObject result ) {
		// Only failures are acted on, first a network exception and then an "error" key in the
		// reply; a successful reply's content is not used.
		if( e != null ) {
			show_io_error( e, null, "save mate" );
			return;
		}
		if( result.has( "error" ) ) {
			show_io_error( null, result, "save mate" );
			return;
		}

	}

	/**
	 * Request a new puzzle from the server.
	 */
	private void request_mate() {
		String urlstring = getSharedPreferenceString( PREFERENCE_FILE, "url" );
		String cookie = getSharedPreferenceString( PREFERENCE_FILE, "cookie" );
		String dummy_string = String.valueOf( getSharedPreferenceInt( PREFERENCE_FILE, "dummy", 0 ) );

		final TextView status_view = $( R.id.mate_status );
		// Shows a retrieving message until the callback replaces it.
		status_view.setText( status_string = get_string_by_name( "mate_retrieving" ) );

		// The fetch sends a 1/0 timed flag, while the save sends the actual time value.
		String mate_quick = is_timed ? "1" : "0";
		// With is_tactic fixed at 3 this sends 103.
		int which_mate = this.is_tactic + 100;
		String mate_blindfold = "0";
		String mate_do_over = "0";

		String do_count_string = "0";
		// Counts are requested only while get_puzzle_count is true, so at most once per screen for
		// subscribers.
		if( get_puzzle_count ) {
			do_count_string = "1";
		}

		/*
		 * Calculate and send time zone adjusted universal time
		 */
		Calendar c = Calendar.getInstance( Locale.getDefault() );

		// Milliseconds from UTC including daylight saving. For example, a zone one hour ahead
		// during summer time gives 3600000 + 3600000 = 7200000.
		int gmtOffset = c.get( Calendar.ZONE_OFFSET ) + c.get( Calendar.DST_OFFSET );

		// Local wall-clock time in seconds: the offset is added before dividing by 1000, so the
		// example above adds 7200 seconds to the UTC value.
		String device_time_string = Long.toString( ( System.currentTimeMillis() + gmtOffset ) / 1000 );

		// Same Ion pattern as the save: form fields, 30-second timeout and a JSON callback, here
		// always flagged as a backup request.
		Ion.with( this ).load( urlstring + "get72_lichess_puzzle.php" ).setHeader( "Connection", "close" )
				.setTimeout( 30000 )
				.setBodyParameter( "do_count", do_count_string )
				.setBodyParameter( "device_time", device_time_string )
				.setBodyParameter( "t", String.valueOf( which_mate ) )
				.setBodyParameter( "is_backup", "1" )
				.setBodyParameter( "is_timed", mate_quick )
				.setBodyParameter( "is_blindfold", mate_blindfold )
				.setBodyParameter( "do_over_puzzleid", mate_do_over )
				.setBodyParameter( "cook", "3" )
				.setBodyParameter( "cookie", cookie )
				.setBodyParameter( "dummy", dummy_string )
				.asJsonObject()
				.setCallback( new FutureCallback<JsonObject>() {
					@Override
					public void onCompleted( Exception e, JsonObject result ) {
						process_mate_callback( e, result );
					}
				} );

	}

	/**
	 * Process_mate_callback
	 * 
	 * @param e
	 *            the e
	 * @param result
	 *            the result
	 */
	private void process_mate_callback( Exception e, JsonObject result ) {
		// On failure nothing is reset, so the previous puzzle and its state stay as they were.
		if( e != null ) {
			show_io_error( e, null, "get backup mate" );
			return;
		}
		if( result.has( "error" ) ) {
			show_io_error( null, result, "get backup mate" );
			return;
		}

		// The reply is passed to update_cookie after the error checks and before any puzzle fields
		// are read.
		update_cookie( result );

		// Counts are taken only from the first reply. Turning the flag off leaves later counting
		// to process_valid_uci.
		if( get_puzzle_count ) {
			puzzle_done_count = result.get( "puzzle_done_count" ).getAsInt();
			puzzle_target_count = result.get( "puzzle_target_count" ).getAsInt();
			get_puzzle_count = false;
		}

		// Touches are ignored until this point; onTouchEvent checks okay_to_touch.
		okay_to_touch = true;
		// A value of 1 means the user plays black. The board is flipped and only lowercase pieces
		// are accepted as the user's.
		do_flip_color = result.get( "do_as_black" ).getAsInt() == 1 ? true : false;
		this.title_string = result.get( "display" ).getAsString();

		TextView title_view = findById( R.id.mate_title );
		title_view.setText( expand_server_string( this.title_string ) );

		// These four strings feed the move_tree constructor below.
		String string_trees = result.get( "trees" ).getAsString();
		String string_users = result.get( "users" ).getAsString();
		String string_opponents = result.get( "opponents" ).getAsString();
		String string_dones = result.get( "dones" ).getAsString();
		san_moves_to_visualize = result.get( "moves" ).getAsString();
		visualize_move_text = expand_server_string( result.get( "visualize_begin_text" ).getAsString() );

		// Server begin text plus the localized move text; a heading is added later in this method.
		visualize_move_text = visualize_move_text + localize_move_text( result.get( "visualize_move_text" ).getAsString() ) ;
		
		tree = new move_tree( string_trees, string_users, string_opponents, string_dones );

		fen_for_display = result.get( "fen_for_display" ).getAsString();
		fenid = result.get( "fenid" ).getAsInt();
		moves_to_solve = result.get( "moves_to_solve" ).getAsInt();
		fen_for_mate = result.get( "fen_for_mate" ).getAsString();
		half_moves_visualize = result.get( "half_moves_visualize" ).getAsInt();
		current_visualize_index = 0;
		// For example, "White: " followed by the tap prompt. It is kept without time so the timer
		// can append the seconds left.
		status_string = ( do_flip_color ? get_string_by_name( "universal_black_string" )
				: get_string_by_name( "universal_white_string" ) )
				+ ": " + get_string_by_name( "mate_tap_from_square_string" );
		TextView status_view = $( R.id.mate_status );
		status_view.setText( status_string );

		Button get_mate_button = $( R.id.get_mate );
		// From here the start button is a give-up button, as get_mate_click records "g" while an
		// attempt is open.
		get_mate_button.setText( get_string_by_name( "mate_give_up" ) );

		// Button states for a fresh attempt: explore, reveal and hint on; rewind, backup and
		// forward off until a move exists.
		Button explore_button = $( R.id.explore_button );
		explore_button.setEnabled( true );
		Button rewind_button = $( R.id.rewind_button );
		rewind_button.setEnabled( false );
		Button backup_button = $( R.id.backup_button );
		backup_button.setEnabled( false );
		Button forward_button = $( R.id.forward_button );
		forward_button.setEnabled( false );
		Button reveal_button = $( R.id.reveal_button );
		reveal_button.setEnabled( true );
		Button hint_button = $( R.id.hint_button );
		hint_button.setEnabled( true );

		board_for_mate.fen_to_board_support( this.fen_for_mate );
		// Puts the heading line in front of the move text built above, then expands it for
		// left-to-right display.
		visualize_move_text = get_ltr_string_by_name( "mate_visualize_your_moves" ) + "\n " + 
				expand_ltr_server_string( visualize_move_text );

		board_for_display.fen_to_board_support( fen_for_display );

		board_view.set_flip_orientation( do_flip_color );
		board_view.set_show_inventory_pieces( 0 );
		board_view.set_show_board_with_answer( 0 );

		// Opens the attempt, so the next write_out_attempt will send a record.
		save_attempt_done = 0;

		start_time_of_mate_attempt = System.currentTimeMillis();
		number_of_hints = 0;
		number_of_bad_moves = 0;
		highest_move_number_with_good_move = 0;
		// Both move lists are cleared before update_move_list, so the panel shows only the
		// visualize text with an empty play list.
		board_for_display.move_list_remove_all();
		board_for_mate.move_list_remove_all();
		update_move_list(false);
		board_view.release_drag();
		board_view.invalidate();

		// Only timed puzzles read time fields from the reply; the clock counts down once per
		// second from lichess_time.
		if( is_timed ) {
			lichess_time = result.get( "lichess_time" ).getAsInt();
			puzzle_increment = result.get( "lichess_increment" ).getAsInt();
			setup_timer();
		}
	}

	/**
	 * Setup timer.
	 */
	private void setup_timer() {
		// The handler and the two clock strings are created on the first timed puzzle and reused
		// afterwards.
		if( puzzle_timer_handler == null ) {
			puzzle_timer_handler = new Handler();
			universal_time_string = get_string_by_name( "universal_time_string" );
			mate_out_of_time_string = get_string_by_name( "mate_out_of_time_string" );
		}
		// Removing any queued tick before posting keeps a single chain. Without it, a tick left
		// from an earlier puzzle would make the clock drop two seconds per second.
		puzzle_timer_end = false;
		puzzle_time_left = lichess_time;
		TextView status_view = $( R.id.mate_status );
		status_view.setText( status_string + "  " + universal_time_string + ":" + puzzle_time_left );
		puzzle_timer_handler.removeCallbacks( mUpdateTimeTask );
		puzzle_timer_handler.postDelayed( mUpdateTimeTask, 1000 );
	}


	/**
	 * Update_move_list.
	 */
	public void update_move_list( boolean do_analyse_string ) {
		// Passing 0 half moves shows only the user's play, while update_reveal_move_list passes
		// half_moves_visualize.
		int show_half_moves = 0;

		String string_for_display = board_for_mate.generate_move_list_display_string( do_analyse_string, show_half_moves,
				do_flip_color );

		TextView move_view = findById( R.id.mate_moves );
		
		// The char ' ' joins as a space between the visualize text and the localized move list.
		move_view.setText( visualize_move_text  + ' ' + localize_move_text( string_for_display ) );
	}

	/**
	 * Update_reveal_move_list.
	 */
	public void update_reveal_move_list( boolean do_analyse_string ) {
		int show_half_moves = this.half_moves_visualize;

		String string_for_display = board_for_display.generate_move_list_display_string( do_analyse_string, show_half_moves,
				do_flip_color );

		if( show_half_moves > 0 ) {
			// Expansion for left-to-right text is applied only when there are visualized half
			// moves in the list.
			string_for_display = expand_ltr_server_string( string_for_display );
		}

		TextView move_view = findById( R.id.mate_moves );
		move_view.setText( string_for_display );
	}

	/**
	 * Process valid uci. Play the user move, check it against the move tree,
	 * play the expected response and update the display.
	 * 
	 * @param uci_string
	 *            the user move in uci representation
	 */
	private void process_valid_uci( String uci_string ) {
		// Set only when the puzzle is solved, to keep the backup button off after the final move.
		Boolean is_last_move = false;
		TextView status_view = findById( R.id.mate_status );

		int source_square = board_for_mate.get_square_out_of_uci( uci_string, 0 );
		int target_square = board_for_mate.get_square_out_of_uci( uci_string, 1 );
		char promote_char = board_for_mate.get_promote_out_of_uci( uci_string );
		// The user's move is played before it is judged, so a wrong move stays on board_for_mate
		// until backup or rewind removes it.
		board_for_mate.process_move( source_square, target_square, promote_char );

		// A status of 1 is a good move according to the tree; any other value is handled as a
		// wrong move.
		int move_status = tree.check_if_good_move( uci_string );

		if( 1 == move_status ) {

			// Get expected response move
			String expected_move = tree.get_recommended_opponent_move();

			// "mate" means the user's move ends the line with no reply; otherwise the reply, in
			// UCI, is played for the opponent.
			if( !expected_move.equals( "mate" ) ) {
				int response_source_square = board_for_mate.get_square_out_of_uci( expected_move, 0 );
				int response_target_square = board_for_mate.get_square_out_of_uci( expected_move, 1 );
				char response_promote_char = board_for_mate.get_promote_out_of_uci( expected_move );
				board_for_mate.process_move( response_source_square, response_target_square,
						response_promote_char );
			}

			// Keeps the deepest tree level reached with a good move, which
			// write_result_for_lichess sends as the best value.
			int current_tree_parent_depth = tree.length_of_parent_tree();
			if( current_tree_parent_depth > highest_move_number_with_good_move ) {
				highest_move_number_with_good_move = current_tree_parent_depth;
			}
			// Solved: the clock stops, the move list is drawn with analysis, and the success emoji
			// replaces the status.
			if( 1 == tree.is_move_tree_solved() ) {
				puzzle_timer_end = true;
				update_move_list( true );
				status_string = mylib.get_emoji( 1 );
				// Counts are tracked only when a target came from the server; the check also keeps
				// the modulo below from dividing by zero.
				if (puzzle_target_count > 0 ) {

					// Only a clean solve in an unrecorded attempt counts. With a target of 5, the
					// 5th, 10th and later multiples trigger the pattern, and the argument is true
					// only at exactly 5.
					if( save_attempt_done == 0 && number_of_hints == 0 && number_of_bad_moves == 0 ) {
						puzzle_done_count ++;

						if( ( puzzle_done_count % puzzle_target_count) == 0) {
							showing_congrats = true;
							
							board_view.show_congrats_pattern( puzzle_done_count == puzzle_target_count ? true : false);
						}
					}
					// Shows progress such as " (3/5)" after the emoji.
					status_string += " (" + puzzle_done_count + "/" + puzzle_target_count + ")";
				}
				status_view.setText( status_string );
				is_last_move = true;
				// Reason "c" records the completed attempt.
				write_out_attempt( "c" );
			}
			else {
				update_move_list( false );
				// Each good move that does not finish the puzzle adds the increment: 20 seconds
				// left with an increment of 5 becomes 25.
				puzzle_time_left += puzzle_increment;
				status_view.setText( status_string = mylib.get_emoji( 2 ) );
			}
		}
		else {
			// A wrong move stops the clock and counts a bad move but does not record the attempt.
			// The user can back up and try again, without hints.
			puzzle_timer_end = true;
			number_of_bad_moves++;
			status_view.setText( status_string = mylib.get_emoji( 3 ) );
			update_move_list( false );
			Button hint_button = $( R.id.hint_button );
			hint_button.setEnabled( false );
		}

		Button backup_button = $( R.id.backup_button );
		// Backup is enabled after every move except the solving one.
		backup_button.setEnabled( !is_last_move );
		Button rewind_button = $( R.id.rewind_button );
		rewind_button.setEnabled( true );
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean onTouchEvent( MotionEvent event ) {
		int[] board_view_coor = new int[2];
		int touched_square;
		int x_touch;
		int y_touch;

		// While the congratulations pattern runs, a touch only dismisses it.
		if( board_view.is_congrats_showing() ) {
			board_view.stop_congrats_pattern();
			return true;
		}

		// Touches during a board animation are ignored.
		if( !board_view.get_animation_done_flag() ) {
			return true;
		}

		/*
		 * Ignore touches until a puzzle has been loaded.
		 */
		if( okay_to_touch == false ) {
			return true;
		}

		TextView status_view = findById( R.id.mate_status );

		// Converts the touch into board-view coordinates by subtracting the view's position on
		// screen, since which_square works in the view's space.
		board_view.getLocationOnScreen( board_view_coor );
		x_touch = (int) event.getX();
		y_touch = (int) event.getY();
		x_touch -= board_view_coor[0];
		y_touch -= board_view_coor[1];

		switch( event.getAction() ) {
			// A press remembers the square under the finger; a press off the board cancels the
			// move and asks for the from square again.
			case MotionEvent.ACTION_DOWN:
				touched_square = board_view.which_square( x_touch, y_touch );
				down_square = touched_square;
				if( down_square < 0 ) {
					square_status = TOUCH_STATUS_GET_FROM;
					status_view.setText( get_string_by_name( "mate_tap_from_square_string" ) );
				}
				else {
					String algebraic_square = board_for_mate.square_to_algebraic( touched_square );
					// Both strings come from the same square, so the display copy equals the plain
					// one.
					String display_algebraic_square = board_for_mate.square_to_algebraic( down_square );
					if( square_status == TOUCH_STATUS_GET_FROM ) {
						algebraic_from_square = algebraic_square;
						display_algebraic_from_square = display_algebraic_square;
						status_view.setText( get_string_by_name( "mate_move_from_string" ) + " "
								+ display_algebraic_from_square );
						board_view.highlight_one_square( down_square );
						board_view.invalidate();
					}
					else if( square_status == TOUCH_STATUS_GET_TO ) {
						algebraic_to_square = algebraic_square;
						display_algebraic_to_square = display_algebraic_square;
						status_view.setText( get_string_by_name( "mate_move_from_string" ) + " "
								+ display_algebraic_from_square + " , " + get_string_by_name( "mate_move_to_string" ) + " "
								+ display_algebraic_to_square );
					}
				}
				return true;
			// A tap counts only if release happens on the same square as the press; any other
			// release restarts entry at the from square.
			case MotionEvent.ACTION_UP:

				touched_square = board_view.which_square( x_touch, y_touch );
				up_square = touched_square;
				if( up_square < 0 || ( down_square != up_square ) /*
																 * or drag
																 * outside of
																 * click target
																 */) {
					square_status = TOUCH_STATUS_GET_FROM;
					status_view.setText( get_string_by_name( "mate_tap_from_square_string" ) );
					// Start over at TOUCH_STATUS_GET_FROM
					board_view.release_drag();
					board_view.invalidate();
					return true;
				}

				// First tap done: the from square is stored and the next tap supplies the
				// destination.
				if( square_status == TOUCH_STATUS_GET_FROM ) {
					from_square = down_square;
					square_status = TOUCH_STATUS_GET_TO;
					return true;
				}

				// Here down_square equals up_square, because the check above rejected any release
				// elsewhere.
				to_square = down_square;

				// Only the user's own pieces can move: lowercase when playing black (flipped),
				// uppercase when playing white.
				char piece_at_square = board_for_mate.get_piece_at_square( from_square );
				if( ( do_flip_color == true && piece_at_square >= 'a' && piece_at_square <= 'z' )
						|| ( do_flip_color == false && piece_at_square >= 'A' && piece_at_square <= 'Z' ) ) {
					// Legality comes from the legal-square list that board_for_mate builds for the
					// from square.
					board_for_mate.generate_list_of_legal_squares( from_square );
					if( board_for_mate.is_square_legal( to_square ) == 1 ) {
						// The status first shows the move as returned by from_squares_to_san; the
						// UCI string is then rebuilt from the algebraic square names.
						String uci_string = board_for_mate.from_squares_to_san( from_square, to_square, ' ' );
						status_view.setText( uci_string );
						uci_string = algebraic_from_square + algebraic_to_square;
						process_valid_uci( uci_string );
					}
					else {
						status_view.setText( get_string_by_name( "mate_move_invalid_string" ) + " "
								+ display_algebraic_from_square + " " + get_string_by_name( "mate_move_to_string" ) + " "
								+ display_algebraic_to_square );
					}
				}
				else {
					status_view.setText( get_string_by_name( "mate_move_invalid_string" ) + " "
							+ display_algebraic_from_square + " " + get_string_by_name( "mate_move_to_string" ) + " "
							+ display_algebraic_to_square );
				}
				// Every completed second tap, legal or not, returns entry to the from square.
				square_status = TOUCH_STATUS_GET_FROM;
				board_view.release_drag();
				board_view.invalidate();
				return true;

			case MotionEvent.ACTION_MOVE:
				return true;
		}
		return true;
	}

	/**
	 * Hint click. Show a suggested user move from the move tree; the hint is
	 * counted against the attempt.
	 * 
	 * @param view
	 *            the view
	 */
	public void hint_click( View view ) {
		if( board_view.is_congrats_showing() ) {
			board_view.stop_congrats_pattern();
		}
		if( fenid == 0 ) {
			display_tap_start();
			return;
		}

		// No hints once the attempt is recorded.
		if( save_attempt_done != 0 ) {
			return;
		}

		int move_count = board_for_mate.get_move_count();

		// No hint while the user's move is still waiting for a response.
		if( move_count % 2 == 1 ) {
			return;
		}

		// An empty string means the tree has no hint for this position.
		String uci_move = tree.user_move_hint();
		if( uci_move.equals( "" ) ) {
			return;
		}
		int source_square = board_for_mate.get_square_out_of_uci( uci_move, 0 );
		int target_square = board_for_mate.get_square_out_of_uci( uci_move, 1 );
		char promote_char = board_for_mate.get_promote_out_of_uci( uci_move );
		// The hint is shown in SAN, converted on board_for_mate's current position.
		String san_move = board_for_mate.from_squares_to_san( source_square, target_square, promote_char );

		status_string = get_string_by_name( "mate_visualize_hint" );

		TextView status_view = findById( R.id.mate_status );
		status_view.setText( status_string += ( " " + san_move ) );

		// A hint makes the record unclean and keeps the solve out of the progress count.
		number_of_hints++;

	}

	/**
	 * Move last visualized move back. in forward button mode
	 */
	private void backup_review() {
		// Review-mode backup works on board_for_display and the visualize index, not on
		// board_for_mate.
		int move_count = board_for_display.get_move_count();

		if( move_count == 0 ) {
			return;
		}

		int last_move_source = board_for_display.get_square_for_last_move( false );
		int last_move_dest = board_for_display.get_square_for_last_move( true );
		char last_move_promote = board_for_display.get_promotion_for_last_move( );
		// Decides whether the last step was one half move or a pair. With one visualized half
		// move, a count of 1 or an even count gives 1. Otherwise an odd count gives 1. For
		// example, with three visualized half moves and five moves on board the count is odd, so
		// one move is undone.
		int move_cycle_local = ( ( half_moves_visualize == 1 ) ? ( ( move_count == 1 || ( move_count % 2 ) == 0 ) ? 1 : 0 )
				: ( ( move_count % 2 ) != 0 ) ? 1 : 0 );
		// The cycle is 2 for a single-move step and 3 for a pair; it picks which animation
		// constant is passed.
		int move_cycle = 3 - move_cycle_local;

		if( move_cycle == 2 ) {
			board_view.animate_moving_piece( last_move_dest, last_move_source, last_move_promote, board_view.ANIMATE_REMOVE_ONE_USER_MOVE );
		}
		else {
			board_view.animate_moving_piece( last_move_dest, last_move_source, last_move_promote, board_view.ANIMATE_REMOVE_PAIR_OF_MOVES );
		}

		// Moves past the visualized prefix came from the tree, so the tree steps back. Inside the
		// prefix the visualize index goes back by the two it advanced, or to 0 for a one-move
		// prefix.
		if( move_count > half_moves_visualize ) {
			tree.backup_parent_move_tree();
		}
		else {
			if( half_moves_visualize == 1 ) {
				current_visualize_index = 0;
			}
			else {
				current_visualize_index -= 2;
			}
		}
		TextView status_view = findById( R.id.mate_status );
		update_move_list( false );

		// A count of two or fewer before backing up means the board is back at its start, so
		// further backup and rewind are disabled.
		if( move_count <= 2 ) {
			$( R.id.backup_button ).setEnabled( false );
			$( R.id.rewind_button ).setEnabled( false );
		}

		$( R.id.forward_button ).setEnabled( true );
	}

	/**
	 * Backup click.
	 * 
	 * @param view
	 *            the state view
	 */
	public void backup_click( View view ) {
		if( board_view.is_congrats_showing() ) {
			board_view.stop_congrats_pattern();
		}

		if( fenid == 0 ) {
			display_tap_start();
			return;
		}

		// After the attempt is recorded, backup steps back through the review instead of the
		// user's play.
		if( save_attempt_done == 1 ) {
			backup_review();
			return;
		}

		int move_count = board_for_mate.get_move_count();
		if( move_count == 0 ) {
			return;
		}

		int last_move_source = board_for_mate.get_square_for_last_move( false );
		int last_move_dest = board_for_mate.get_square_for_last_move( true );

		// The last move is always removed. An even count means it was the opponent's reply, so the
		// user's move before it also goes and the tree steps back one level.
		board_for_mate.remove_move();

		// Example: with 4 moves, two are removed and the tree backs up; with 3, the last being a
		// wrong move with no reply, only that move is removed.
		if( move_count % 2 == 0 ) {
			board_for_mate.remove_move();
			tree.backup_parent_move_tree();
		}

		TextView status_view = findById( R.id.mate_status );
		status_view.setText( status_string = get_string_by_name( "mate_enter_move" ) );

		update_move_list( false );

		// Two or fewer moves before backing up leaves an empty play list, so backup and rewind
		// turn off.
		if( move_count <= 2 ) {
			$( R.id.backup_button ).setEnabled( false );
			$( R.id.rewind_button ).setEnabled( false );
		}
		if( save_attempt_done == 1 ) {
			$( R.id.forward_button ).setEnabled( true );
		}
		else {
			$( R.id.hint_button ).setEnabled( true );
		}

	}

	/**
	 * Return to start of REVEAL moves. In forward mode.
	 * 
	 * @param view
	 *            the state view
	 */
	public void rewind_click( View view ) {
		if( board_view.is_congrats_showing() ) {
			board_view.stop_congrats_pattern();
		}

		if( fenid == 0 ) {
			display_tap_start();
			return;
		}
		// During an attempt rewind restarts the user's play from fen_for_mate. After recording it
		// restarts the review from fen_for_display with the visualize index at 0.
		if( save_attempt_done == 0) {
			TextView status_view = findById( R.id.mate_status );
			status_view.setText( status_string = get_string_by_name( "mate_enter_move" ) );
			$( R.id.hint_button ).setEnabled( true );
			board_for_mate.move_list_remove_all();
			board_for_mate.fen_to_board_support( this.fen_for_mate );
		} else {
			$( R.id.forward_button ).setEnabled( true );
			TextView status_view = findById( R.id.mate_status );
			status_view.setText( status_string = get_string_by_name( "mate_visualize_right_arrow" ) );
			visualize_moves = generate_reveal_move_list(false);
			current_visualize_index = 0;
			board_for_display.fen_to_board_support( fen_for_display );
			board_for_display.move_list_remove_all();
			board_view.invalidate();
			( (TextView) findById( R.id.mate_moves ) ).setText( get_ltr_string_by_name( "universal_visualize" ) + " ");
			tree.reset_parent_move_tree();
		}
		// The tree returns to its root in both modes, matching the empty move list on either
		// board.
		tree.reset_parent_move_tree();
		update_move_list( false );
		$( R.id.backup_button ).setEnabled( false );
		$( R.id.rewind_button ).setEnabled( false );
	}

	/** Generate list of moves. */
	private ArrayList generate_reveal_move_list(Boolean build_tree) {
		String user_move;
		ArrayList move_arraylist;
		// side starts at 1 when the user plays white and 0 when black, and flips after each token.
		// It tells from_san_to_uci which side's move a token is.
		int side = do_flip_color ? 0 : 1;
		
		// The display board is reset first so each SAN token is resolved from the starting display
		// position.
		board_for_display.move_list_remove_all();
		board_for_display.fen_to_board_support( fen_for_display );

		// With build_tree, the tree is reset and its reveal list is taken first; the visualized
		// moves are then inserted in front of it.
		if(build_tree) {
		tree.reset_parent_move_tree();
		move_arraylist = tree.generate_reveal_move_list();
		} else {
			move_arraylist = new ArrayList();
		}
		
		// Tokens are split on single spaces, so a one-move sequence gives one token.
		String[] move_tokens = san_moves_to_visualize.split( " " );

		String correct_opponent_move;
		
		if( move_tokens.length == 1) {
			// A single move is played by the user's own side.
			side = do_flip_color ? 1 : 0;
		}
		for( int mt = 0; mt < move_tokens.length; mt++ ) {
			user_move = move_tokens[mt];
			correct_opponent_move = board_for_display.from_san_to_uci( user_move, side );
			// add(mt, ...) inserts at position mt. With a tree list [t1, t2] and tokens [a, b] the
			// result is [a, b, t1, t2].
			move_arraylist.add( mt, correct_opponent_move );
			int source_square = board_for_display.get_square_out_of_uci( correct_opponent_move, 0 );
			int target_square = board_for_display.get_square_out_of_uci( correct_opponent_move, 1 );
			char promote_char = board_for_display.get_promote_out_of_uci( correct_opponent_move );
			// Each move is played so the next SAN token is converted in the resulting position;
			// the board ends after the last visualized move.
			board_for_display.process_move( source_square, target_square, promote_char );
			side = 1 - side;
		}
		return move_arraylist;
	}

	/**
	 * Forward one pair of visualized moves (one move if only one half move is
	 * left) and animate them.
	 */
	public void reveal_pair_of_visualized_moves() {
		String correct_opponent_move;
		ArrayList<String> reveal_moves = new ArrayList<String>();

		// Nothing happens once all visualized half moves are shown. With three: the first step
		// reveals two (index 2), the second reveals one (index 3), and further calls return.
		if( current_visualize_index >= half_moves_visualize ) {
			return;
		}
		Button rewind_button = $( R.id.rewind_button );
		rewind_button.setEnabled( true );

		// While two or more visualized half moves remain, the index advances by two per step, a
		// move and its reply.
		if( half_moves_visualize - current_visualize_index >= 2 ) {
			correct_opponent_move = visualize_moves.get( current_visualize_index );
			String next_correct_opponent_move = visualize_moves.get( current_visualize_index + 1 );
			current_visualize_index = current_visualize_index + 2;
			reveal_moves.add( correct_opponent_move );
			reveal_moves.add( next_correct_opponent_move );
		}
		else {
			correct_opponent_move = visualize_moves.get( current_visualize_index );
			current_visualize_index++;
			reveal_moves.add( correct_opponent_move );
		}
		board_view.animate_reveal( reveal_moves, false , true);
	}

	/**
	 * Forward click, if we have a move list in this tree.
	 * 
	 * @param view
	 *            the state view.
	 */
	public void forward_click( View view ) {
		if( board_view.is_congrats_showing() ) {
			board_view.stop_congrats_pattern();
		}

		// Give up if we are not done animating.
		if( !board_view.get_animation_done_flag() ) {
			return;
		}

		if( current_visualize_index < half_moves_visualize ) {
			reveal_pair_of_visualized_moves();
			// The index has already advanced here. With four visualized half moves the status is
			// cleared after the first step, as 2 + 2 >= 4.
			if( half_moves_visualize == 1 || current_visualize_index + 2 >= half_moves_visualize ) {
				TextView status_view = findById( R.id.mate_status );
				status_view.setText( status_string = "" );
			}
		}
		else {
			TextView status_view = findById( R.id.mate_status );
			status_view.setText( status_string = "" );
			// Past the visualized prefix, each forward step takes the next pair from the tree; an
			// empty list means there is nothing more to show.
			ArrayList reveal_moves = tree.generate_one_pair_of_moves();
			if( reveal_moves.size() > 0 ) {
				// When the tree reports solved, forward is disabled because no further pairs
				// remain.
				Boolean solved = ( 1 == tree.is_move_tree_solved() ) ? true : false;
				if( solved ) {
					Button forward_button = $( R.id.forward_button );
					forward_button.setEnabled( false );
				}
				board_view.animate_reveal( reveal_moves, solved , false);
			}

		}
		Button rewind_button = $( R.id.rewind_button );
		rewind_button.setEnabled( true );
		Button backup_button = $( R.id.backup_button );
		backup_button.setEnabled( true );
	}

	/**
	 * Reveal click. Generate list of moves from tree and animate the solution.
	 * 
	 * @param view
	 *            the state view
	 */
	public void reveal_click( View view ) {
		if( board_view.is_congrats_showing() ) {
			board_view.stop_congrats_pattern();
		}

		if( fenid == 0 ) {
			display_tap_start();
			return;
		}

		// Revealing ends the attempt with reason "r"; this does nothing if it was already
		// recorded.
		write_out_attempt( "r" );

		TextView status_view = findById( R.id.mate_status );
		status_view.setText( status_string = get_string_by_name( "mate_solution_revealed" ) );

		// Building the list plays the visualized moves on the display board, so the board is reset
		// afterwards and the animation starts from fen_for_display.
		ArrayList move_arraylist = generate_reveal_move_list(true);
		
		board_for_display.fen_to_board_support( fen_for_display );
		board_for_display.move_list_remove_all();
		TextView move_view = findById( R.id.mate_moves );
		move_view.setText( "" );
		board_view.invalidate();
		board_view.animate_reveal( move_arraylist , true, false);
		// During the full reveal animation only rewind stays usable.
		Button backup_button = $( R.id.backup_button );
		backup_button.setEnabled( false );
		Button hint_button = $( R.id.hint_button );
		hint_button.setEnabled( false );
		Button forward_button = $( R.id.forward_button );
		forward_button.setEnabled( false );
		Button rewind_button = $( R.id.rewind_button );
		rewind_button.setEnabled( true );

	}

	@Override
	public void onSaveInstanceState( Bundle savedInstanceState ) {

		// A running animation is stopped, and both boards, the tree and the move text return to
		// their start. The saved state then never holds a half-played animation.
		if( !board_view.get_animation_done_flag() ) {
			board_view.set_animation_kill( true );
			board_for_display.move_list_remove_all();
			board_for_mate.move_list_remove_all();
			board_for_display.fen_to_board_support( fen_for_display );
			board_for_mate.fen_to_board_support( fen_for_mate );
			tree.reset_parent_move_tree();
			TextView move_view = findById( R.id.mate_moves );
			move_view.setText( "" );
		}

		savedInstanceState.putInt( "fenid", fenid );
		savedInstanceState.putString( "fen_for_display", fen_for_display );
		savedInstanceState.putString( "fen_for_mate", fen_for_mate );
		savedInstanceState.putInt( "half_moves_visualize", half_moves_visualize );
		savedInstanceState.putString( "visualize_move_text", visualize_move_text );
		savedInstanceState.putString( "san_moves_to_visualize", san_moves_to_visualize );
		savedInstanceState.putInt( "save_attempt_done", save_attempt_done );
		savedInstanceState.putBoolean( "showing_keyboard", showing_keyboard );
		savedInstanceState.putLong( "start_time_of_mate_attempt", start_time_of_mate_attempt );
		savedInstanceState.putInt( "number_of_hints", number_of_hints );
		savedInstanceState.putInt( "moves_to_solve", moves_to_solve );
		savedInstanceState.putInt( "number_of_bad_moves", number_of_bad_moves );
		savedInstanceState.putInt( "is_tactic", is_tactic );
		savedInstanceState.putInt( "highest_move_number_with_good_move", highest_move_number_with_good_move );
		// Displayed texts are saved as shown, so restoring brings them back without rebuilding
		// them.
		savedInstanceState.putString( "status_text", ( (TextView) findById( R.id.mate_status ) ).getText().toString() );
		savedInstanceState.putString( "move_text", ( (TextView) findById( R.id.mate_moves ) ).getText().toString() );
		savedInstanceState.putString( "get_mate_text", ( (Button) $( R.id.get_mate ) ).getText().toString() );
		savedInstanceState.putString( "status_string", status_string );
		// Boolean.FALSE.equals is false for null, so before any timed puzzle, when
		// puzzle_timer_end is still null, the clock counts as stopped.
		savedInstanceState.putBoolean( "clock_running", Boolean.FALSE.equals( puzzle_timer_end ) );
		savedInstanceState.putInt( "puzzle_time_left", puzzle_time_left );
		savedInstanceState.putInt( "lichess_time", lichess_time );
		savedInstanceState.putInt( "puzzle_increment", puzzle_increment );
		savedInstanceState.putString( "title_string", title_string );

		Button explore_button = findById( R.id.explore_button );
		Button rewind_button = findById( R.id.rewind_button );
		Button backup_button = findById( R.id.backup_button );
		Button forward_button = findById( R.id.forward_button );
		Button reveal_button = findById( R.id.reveal_button );
		Button hint_button = findById( R.id.hint_button );

		savedInstanceState.putBoolean( "explore_button_state", explore_button.isEnabled() );
		savedInstanceState.putBoolean( "rewind_button_state", rewind_button.isEnabled() );
		savedInstanceState.putBoolean( "backup_button_state", backup_button.isEnabled() );
		savedInstanceState.putBoolean( "forward_button_state", forward_button.isEnabled() );
		savedInstanceState.putBoolean( "reveal_button_state", reveal_button.isEnabled() );
		savedInstanceState.putBoolean( "hint_button_state", hint_button.isEnabled() );

		savedInstanceState.putInt( "square_status", square_status );
		savedInstanceState.putInt( "down_square", down_square );
		savedInstanceState.putInt( "up_square", up_square );
		savedInstanceState.putInt( "from_square", from_square );
		savedInstanceState.putInt( "to_square", to_square );
		savedInstanceState.putString( "algebraic_from_square", algebraic_from_square );
		savedInstanceState.putString( "algebraic_to_square", algebraic_to_square );
		
		savedInstanceState.putBoolean( "okay_to_touch", okay_to_touch );
		// Key prefixes keep the view and the two boards from overwriting each other's entries in
		// the same bundle.
		board_view.save_board_view( savedInstanceState, "bv_" );
		
		board_for_mate.save_board_support( savedInstanceState, "board_mate_" );
		board_for_display.save_board_support( savedInstanceState, "board_display_" );


		savedInstanceState.putBoolean( "do_flip_color", do_flip_color );
		savedInstanceState.putString( "display_algebraic_from_square", display_algebraic_from_square );
		savedInstanceState.putString( "display_algebraic_to_square", display_algebraic_to_square );
		savedInstanceState.putInt( "current_visualize_index", current_visualize_index );
		savedInstanceState.putStringArrayList( "visualize_moves", visualize_moves );

		// The tree exists only after a puzzle has loaded, so it is saved only when fenid is set.
		if( fenid != 0 ) {
			tree.save_move_tree( savedInstanceState, "tree_" );
		}

		super.onSaveInstanceState( savedInstanceState );
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onRestoreInstanceState(android.os.Bundle)
	 */
	@Override
	public void onRestoreInstanceState( Bundle savedInstanceState ) {

		super.onRestoreInstanceState( savedInstanceState );

		fenid = savedInstanceState.getInt( "fenid" );
		fen_for_display = savedInstanceState.getString( "fen_for_display" );
		fen_for_mate = savedInstanceState.getString( "fen_for_mate" );
		half_moves_visualize = savedInstanceState.getInt( "half_moves_visualize" );
		visualize_move_text = savedInstanceState.getString( "visualize_move_text" );
		san_moves_to_visualize = savedInstanceState.getString( "san_moves_to_visualize" );
		save_attempt_done = savedInstanceState.getInt( "save_attempt_done" );
		showing_keyboard = savedInstanceState.getBoolean( "showing_keyboard" );
		start_time_of_mate_attempt = savedInstanceState.getLong( "start_time_of_mate_attempt" );
		number_of_hints = savedInstanceState.getInt( "number_of_hints" );
		moves_to_solve = savedInstanceState.getInt( "moves_to_solve" );
		number_of_bad_moves = savedInstanceState.getInt( "number_of_bad_moves" );
		is_tactic = savedInstanceState.getInt( "is_tactic" );
		highest_move_number_with_good_move = savedInstanceState.getInt( "highest_move_number_with_good_move" );

		Button explore_button = findById( R.id.explore_button );
		Button rewind_button = findById( R.id.rewind_button );
		Button backup_button = findById( R.id.backup_button );
		Button forward_button = findById( R.id.forward_button );
		Button reveal_button = findById( R.id.reveal_button );
		Button hint_button = findById( R.id.hint_button );
		explore_button.setEnabled( savedInstanceState.getBoolean( "explore_button_state" ) );
		rewind_button.setEnabled( savedInstanceState.getBoolean( "rewind_button_state" ) );
		backup_button.setEnabled( savedInstanceState.getBoolean( "backup_button_state" ) );
		forward_button.setEnabled( savedInstanceState.getBoolean( "forward_button_state" ) );
		reveal_button.setEnabled( savedInstanceState.getBoolean( "reveal_button_state" ) );
		hint_button.setEnabled( savedInstanceState.getBoolean( "hint_button_state" ) );

		TextView status_view = findById( R.id.mate_status );
		// This status may include the clock text; it is replaced below when the clock was running.
		status_view.setText( status_string = savedInstanceState.getString( "status_text" ) );
		TextView move_view = findById( R.id.mate_moves );
		move_view.setText( savedInstanceState.getString( "move_text" ) );
		Button get_mate_button = $( R.id.get_mate );
		get_mate_button.setText( savedInstanceState.getString( "get_mate_text" ) );
		// These must be restored before setup_timer runs, since it copies lichess_time into
		// puzzle_time_left.
		lichess_time = savedInstanceState.getInt( "lichess_time" );
		puzzle_increment = savedInstanceState.getInt( "puzzle_increment" );
		title_string = savedInstanceState.getString( "title_string" );
		if( fenid != 0 ) {
			( (TextView) findById( R.id.mate_title ) ).setText( expand_server_string( title_string ) );
		}
		// A clock that was running goes on from the time it had left; status_string holds the
		// status without the time.
		if( savedInstanceState.getBoolean( "clock_running" ) ) {
			// setup_timer resets the time left to the full time, so the saved time left is
			// restored after it and the status reprinted with it.
			status_string = savedInstanceState.getString( "status_string" );
			setup_timer();
			puzzle_time_left = savedInstanceState.getInt( "puzzle_time_left" );
			status_view.setText( status_string + "  " + universal_time_string + ":" + puzzle_time_left );
		}

		square_status = savedInstanceState.getInt( "square_status" );
		down_square = savedInstanceState.getInt( "down_square" );
		up_square = savedInstanceState.getInt( "up_square" );
		from_square = savedInstanceState.getInt( "from_square" );
		to_square = savedInstanceState.getInt( "to_square" );
		algebraic_from_square = savedInstanceState.getString( "algebraic_from_square" );
		algebraic_to_square = savedInstanceState.getString( "algebraic_to_square" );

		okay_to_touch = savedInstanceState.getBoolean( "okay_to_touch" );
		board_view.restore_board_view( savedInstanceState, "bv_" );
		board_for_mate.restore_board_support( savedInstanceState, "board_mate_" );
		board_for_display.restore_board_support( savedInstanceState, "board_display_" );

		do_flip_color = savedInstanceState.getBoolean( "do_flip_color" );
		display_algebraic_from_square = savedInstanceState.getString( "display_algebraic_from_square" );
		display_algebraic_to_square = savedInstanceState.getString( "display_algebraic_to_square" );
		current_visualize_index = savedInstanceState.getInt( "current_visualize_index" );
		visualize_moves = savedInstanceState.getStringArrayList( "visualize_moves" );

		if( fenid != 0 ) {
			// A fresh tree is filled from the bundle, mirroring the fenid check in
			// onSaveInstanceState.
			tree = new move_tree();
			tree.restore_move_tree( savedInstanceState, "tree_" );
		}

		board_view.invalidate();
	}

	/** (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult( int request_code, int result_code, Intent data ) {
		super.onActivityResult( request_code, result_code, data );
		switch( request_code ) {
			// The result code is not checked; any return from the explore screen puts this screen
			// into review.
			case MATE_ACTIVITY_CODE:
				// Returning from explore puts this screen into review mode. The display board, the
				// visualized moves and the tree are back at their start, forward is enabled, and
				// play-mode buttons are disabled.
				board_for_display.fen_to_board_support( fen_for_display );
				board_for_display.move_list_remove_all();
				current_visualize_index = 0;
				tree.reset_parent_move_tree();
				board_for_mate.move_list_remove_all();
				update_move_list(false);
				board_view.invalidate();
				Button backup_button = $( R.id.backup_button );
				backup_button.setEnabled( false );
				Button hint_button = $( R.id.hint_button );
				hint_button.setEnabled( false );
				Button forward_button = $( R.id.forward_button );
				forward_button.setEnabled( true );
				Button rewind_button = $( R.id.rewind_button );
				rewind_button.setEnabled( false );
				TextView status_view = $( R.id.mate_status );
				status_view.setText( status_string = "" );

		}

	}

	/** The clock's pending tick goes with the screen; a recreated screen starts its own. */
	@Override
	protected void onDestroy() {
		// The handler exists only after a timed puzzle has started, hence the null check.
		if( puzzle_timer_handler != null ) {
			puzzle_timer_handler.removeCallbacks( mUpdateTimeTask );
		}
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see com.elrotia.chessvis.HenryActivity#onAlertDialogClose(android.app.AlertDialog)
	 */
	@Override
	public void onAlertDialogClose(AlertDialog dialog) {
		// Closing any alert dialog ends this screen with an OK result, the same as the done
		// button.
		Intent intent = new Intent();
		setResult( RESULT_OK, intent );
		finish();
		
	}
}
