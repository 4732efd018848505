/*
 * Runs opening practice against a repertoire kept on a server, reached through Ion POST requests
 * that return JSON. On a fresh start it asks the server to build the practice lines. That reply
 * sets the board orientation and requests the first moves. Each move reply may animate one
 * opponent move and push its fenid onto fenid_stack. It also loads parallel arrays of candidate
 * player moves. A touch gesture (drag, or tap then tap) that matches a candidate goes through
 * process_opening_move, which pushes the chosen fenid and sends the whole comma-joined path back
 * for the next reply. The buttons reset, replay or reveal a line through the same request methods,
 * and onSaveInstanceState/onRestoreInstanceState carry every field and button state across a
 * rotation.
 */
package com.elrotia.chessvis;

import android.content.Intent;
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

import java.util.ArrayList;

public class OpeningPractice2Activity extends HenryActivity {

	/**
	 * Shared-preference file from which the server base URL, the cookie, the "dummy" value and the
	 * coordinate style are read.
	 */
	private final String PREFERENCE_FILE = "chessvispref";

	/**
	 * Standard starting position in FEN. The board model returns to it on every reset, on reveal,
	 * and when a save interrupts an animation.
	 */
	private final String initial_board_fen = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";
	/**
	 * True when the server reports "playing" as "0". It turns the board, and it decides which FEN
	 * letter case counts as the player's own pieces in onTouchEvent.
	 */
	Boolean flip = false;

	int width;
	int height;
	int practice_status_height = 0;
	int width_for_practice_status;
	int height_for_each_practice_status;

	/**
	 * Parallel arrays from the latest move reply. Index i holds the san, fenid, from-square and
	 * to-square of one candidate player move, so the same index must be used across all four.
	 */
	String[] player_sans;
	String[] player_fenids;
	int[] player_from_squares;
	int[] player_to_squares;

	board_support board_rec;
	BoardView board_view;
	int current_index;
	int start_square;
	int end_square;
	/**
	 * Index of the candidate the hint button animates next. It wraps to 0 at player_move_count and
	 * is reset to 0 by every move reply.
	 */
	int show_index = 0;

	/**
	 * Holds TAP_STATE_NONE or TAP_STATE_DID_START. The latter means a piece was chosen by tapping
	 * its square, and the next tap names the target square.
	 */
	int tap_state;
	int tap_start_square;
	/**
	 * Piece letter picked up on touch-down. It is a space when the touch began on a square that
	 * cannot start a listed move, and a space makes the move and up events ignore the gesture.
	 */
	char which_piece_at_square = ' ';
	private final int TAP_STATE_NONE = 0;
	private final int TAP_STATE_DID_START =1;
	
	/**
	 * True while a wrong-piece or wrong-square highlight may be showing, so the button handlers
	 * and the next touch know to clear it.
	 */
	boolean highlighting_wrong_piece;

	String practice_as_white;
	String repertoire_name;

	/**
	 * Path of fenids from the start position, in play order: opponent fenids from replies and the
	 * player's chosen fenids. Its first fenid_stack_count entries are comma-joined into the path
	 * sent with move requests and into the viewer's path.
	 */
	String[] fenid_stack;
	int fenid_stack_count;

	/**
	 * Number of listed candidates, used to wrap the hint index. The used count below marks the
	 * index from which candidates count as lines already finished.
	 */
	int player_move_count = 0;
	int player_used_move_count = 0;

	/**
	 * 1 until a move reply succeeds, and set back to 1 after a repertoire change. It is sent as
	 * do_reset.
	 */
	int first_time = 1;
	/**
	 * Set when a reply lists zero possible lines. While true, onTouchEvent ignores every touch.
	 */
	boolean end_of_line_reached = false;
	String coordinate_style_string;
	
	/**
	 * l_count from the latest move reply. Any value above 1 disables the reveal, again and next
	 * buttons.
	 */
	int possible_line_count;
	/**
	 * Sent as c_linenumber. It only changes from a reply that has at most one possible line and a
	 * non-negative l_number.
	 */
	int current_line_number = 0;

	/**
	 * Set by again_click and sent as force_again "1". next_click and a repertoire change clear it.
	 */
	boolean force_only_current_line = false;
	ArrayList reveal_moves;
	
	//-------------------------------------------------
	
	private final static int VIEWER_ACTIVITY_CODE = 116;
	/**
	 * Request codes for startActivityForResult. onActivityResult acts only on the repertoire code,
	 * so returning from the viewer leaves this screen as it was.
	 */
	private final static int REPERTOIRE_ACTIVITY_CODE = 117;
	
//-------------------------------------------------

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		set_layout_direction();

		setContentView(R.layout.activity_opening_practice2);

		// The stack has a fixed capacity of 100 entries; fenid_stack_count says how many are in
		// use.
		fenid_stack = new String[100];
		fenid_stack_count = 0;
		current_index = 0;
		
		// Read before sizing, because both setup methods pass this style to
		// set_boardview_dimensions.
		coordinate_style_string = getSharedPreferenceString(PREFERENCE_FILE, "coor");

		board_view = findById( R.id.opening_board);
		board_rec = new board_support();
		// The model is loaded with the start position and attached to the view before any layout
		// or server reply touches the board.
		board_rec.fen_to_board_support(initial_board_fen);

		board_view.set_leave_room_for_inventory_pieces(0);
		board_view.set_show_inventory_pieces(0);
		
		board_view.set_coordinate_label_strings(
				get_string_by_name("file_chars"), 
				get_string_by_name("piece_chars"), 
				get_string_by_name("capture_char")
				);
		
		board_view.associate_board_to_view(board_rec);
		board_view.associate_board_with_opening_practice2_activity(this);

        // Sizing runs on every creation, including after a rotation, because it is computed from
        // the current screen size.
        if ( isPortrait() )
        	setup_portrait_screen_elements();
        else
        	setup_landscape_screen_elements();
        // On a recreate, the fields, buttons and texts come back through onRestoreInstanceState
        // instead, so no request is sent. A fresh start asks for the practice lines, and that
        // reply then requests the first moves.
        if ( savedInstanceState == null ) {
            request_build_practice_lines();
        }
	}

//-------------------------------------------------

    private void request_build_practice_lines() {
    	// The endpoint name is appended directly to the stored URL, so the stored value must
    	// already end where a file name can follow.
    	String url = getSharedPreferenceString(PREFERENCE_FILE, "url");
    	String cookie = getSharedPreferenceString(PREFERENCE_FILE, "cookie");
    	// Stored as an int preference and sent as decimal text.
    	String dummy = String.valueOf(getSharedPreferenceInt(PREFERENCE_FILE, "dummy", 0));

    	// Asynchronous POST with a 30-second timeout. The callback receives either an exception or
    	// the parsed JSON object.
    	Ion.with(this)
    	.load(url+"build50_practice_lines.php")
    	.setHeader("Connection","close")
    	.setTimeout(30000)
    	.setBodyParameter("cook", "3")
    	.setBodyParameter("cookie", cookie)
    	.setBodyParameter("dummy", dummy)
    	.asJsonObject()
    	.setCallback(new FutureCallback<JsonObject>() {
    		@Override
    		public void onCompleted(Exception e, JsonObject result) {
    			process_build_practice_lines_callback(e, result);
    		}
    	})
    	;
    }

    private void process_build_practice_lines_callback(Exception e, JsonObject result) {
    	// Check for system or I/O error
    	if ( e != null ) {
    		show_io_error(e, null, "build practice lines");
        }
    	else
    	if ( result.has("error") ) {
    		show_io_error(null, result, "build practice lines");
        }
        else {
        	// On every success path, the reply is handed to update_cookie before any of its fields
        	// are read.
        	update_cookie(result);
        	
        	practice_as_white = result.get("playing").getAsString();
        	repertoire_name = result.get("name").getAsString();
        	
        	TextView tv = findById( R.id.opening_previous_moves);
        	// The repertoire name stays in the moves label until moves exist; update_move_list
        	// falls back to the same text.
        	tv.setText(expand_server_string(repertoire_name));
        	
        	// "0" means the player's pieces are the lowercase FEN side, so the board is flipped.
        	flip = practice_as_white.equals("0");
        	
        	// An empty name means no repertoire is selected.
        	if ( !repertoire_name.equals("") ) {      		
        		
        		// Enable buttons
          		Button button;
          		button = findButton(R.id.view_button);
          		button.setEnabled(true);
          		
          		// Setup wanted orientation
        		board_view.set_flip_orientation(flip);
         		
        		// Requests the start of a line with an empty path and do_next "0". Because
        		// first_time is still 1, it also carries do_reset "1". The show, reveal, again and
        		// next buttons are set by that reply, not here.
        		request_get_next_practice_moves("","0");
          	}
        	else {
          		// All five practice buttons are disabled. The repertoire button stays enabled so a
          		// repertoire can still be picked.
          		tv.setText(get_string_by_name("opening_no_repertoire_selected"));
        		// No repertoire selected, so disable the practice buttons
        		Button button;
        		button = findButton(R.id.show_button);
          		button.setEnabled(false);
          		button = findButton(R.id.reveal_button);
          		button.setEnabled(false);
          		button = findButton(R.id.again_button);
          		button.setEnabled(false);
          		button = findButton(R.id.next_button);
          		button.setEnabled(false);
          		button = findButton(R.id.view_button);
          		button.setEnabled(false);
        	}
        }
    }

//-------------------------------------------------

    private void request_get_next_practice_moves( String fenid_path, String do_next) {
    	String url = getSharedPreferenceString(PREFERENCE_FILE, "url");
    	String cookie = getSharedPreferenceString(PREFERENCE_FILE, "cookie");
    	String dummy = String.valueOf(getSharedPreferenceInt(PREFERENCE_FILE, "dummy", 0));
    	// ply equals the number of fenids on the stack when sending. For example, after one
    	// opponent fenid and one player fenid are pushed, it is "2"; after a reset it is "0".
    	String ply = Integer.toString(fenid_stack_count);
    	String do_reset = Integer.toString(first_time);
    	String line_number = Integer.toString(current_line_number);
    	// Defaults to "0" and becomes "1" only while again_click's replay of the current line is
    	// in force.
    	String force_again = "0";
    	if ( force_only_current_line ) {force_again = "1"; }

    	Ion.with(this)
    	.load(url+"get50_practice_move.php")
    	.setHeader("Connection","close")
    	.setTimeout(30000)
    	.setBodyParameter("cook", "3")
    	.setBodyParameter("cookie", cookie)
    	.setBodyParameter("dummy", dummy)
    	.setBodyParameter("fenid_path", fenid_path)
    	.setBodyParameter("white", practice_as_white)
    	.setBodyParameter("ply", ply)
    	.setBodyParameter("do_reset", do_reset)
    	.setBodyParameter("do_next", do_next)
    	.setBodyParameter("force_again", force_again)
    	.setBodyParameter("c_linenumber", line_number)
    	.asJsonObject()
    	.setCallback(new FutureCallback<JsonObject>() {
    		@Override
    		public void onCompleted(Exception e, JsonObject result) {
    			process_get_next_practice_callback(e, result);
    		}
    	})
    	;
       }

    private void process_get_next_practice_callback(Exception e, JsonObject result) {
    	String[] froms;
    	String[] tos;
    	int i;
    	// Check for system or I/O error
    	if ( e != null ) {
    		show_io_error(e, null, "get next practice2 moves");
        }
    	else
    	if ( result.has("error") ) {
    		show_io_error(null, result, "get next practice2 moves");
        }
        else {
        	update_cookie(result);
        	
        	// Cleared only on a successful reply, so after a failed first request the next request
        	// still carries do_reset "1".
        	first_time = 0;
        	
        	possible_line_count = result.get("l_count").getAsInt();
        	
        	Button button;
        	// Reveal, again and next are enabled only when the reply offers at most one line
        	// (l_count 0 or 1).
        	button = findButton(R.id.reveal_button);
          	button.setEnabled( possible_line_count <= 1 );
          	button = findButton(R.id.again_button);
          	button.setEnabled( possible_line_count <=1 );
          	button = findButton(R.id.next_button);
          	button.setEnabled( possible_line_count <= 1);
          	
          	if ( possible_line_count <= 1 ) {
          		int c_line_number = result.get("l_number").getAsInt();
          		// A negative l_number leaves the previous line number in place.
          		if ( c_line_number >= 0 ) {
          			current_line_number = c_line_number;
          		}	
          	}
         	
          	// Zero lines ends the line. The early return skips reading the move fields, so the
          	// previous candidate arrays stay as they were. The hint button is disabled and touches
          	// are ignored from here on.
          	if ( possible_line_count == 0 ) {
          		// No moves available means end of this line
          		button = findButton(R.id.show_button);
          		button.setEnabled(false);
          		update_status( 
          				"********************\n" 
          				+  get_string_by_name("opening_practice_end_of_line") + "!!\n"  
          				+ "********************"
          				);
          		end_of_line_reached = true;
          		return;
          	}
               	
          	button = findButton(R.id.show_button);
          	button.setEnabled(true);

          	end_of_line_reached = false;
          	
          	// The server's display string is shown only at the start of a line, when the stack is
          	// empty.
          	if ( fenid_stack_count == 0 ) {
          		update_status(expand_server_string(result.get("display_string").getAsString()));
          	}
        	
        	// Refresh position
        	String new_fenid = result.get("o_fenid").getAsString();
        	// The value "1" resets the board, emptying the stack. Any other fenid is pushed and
        	// its move animated; for example, with fenid_stack_count 2 it lands at index 2 and the
        	// count becomes 3.
        	if ( !new_fenid.equals("1") ) {
        		// If fenid is not 1 then is new, so animate last opponent move
        		fenid_stack[fenid_stack_count++] = new_fenid;
        		
        		int from_square = result.get("o_from").getAsInt();
        		int to_square = result.get("o_to").getAsInt();
        		board_view.animate_moving_piece(from_square, to_square, ' ', board_view.ANIMATE_ADD_ONE_OPPONENT_MOVE);
        	}
        	else {
        		// Reset the board because this will be a first new line in an opening
        		reset_board();
        	}
        	
        	// The p_ lists are comma-separated, and their entries line up by index with each
        	// other.
        	player_move_count = result.get("p_count").getAsInt();
        	player_used_move_count = result.get("u_count").getAsInt();
        	player_sans = result.get("p_sans").getAsString().split(",");
        	player_fenids = result.get("p_fenids").getAsString().split(",");
        	froms = result.get("p_froms").getAsString().split(",");
        	tos = result.get("p_tos").getAsString().split(",");
        	
        	// Sized from p_froms, so p_tos must have at least as many entries. Every entry must
        	// parse as an int, or parseInt throws NumberFormatException inside this callback.
        	player_from_squares = new int[froms.length];
        	player_to_squares = new int[tos.length];
        	
        	for( i=0; i< player_from_squares.length; i++ ) {
        		player_from_squares[i] = Integer.parseInt(froms[i]);
        		player_to_squares[i] = Integer.parseInt(tos[i]);
        	}
        	
        	// Set this so that first 'show' click will start at beginning of list.
           	show_index = 0;
       	}
    }

//-------------------------------------------------

    private void request_get_reveal_moves() {
    	String url = getSharedPreferenceString(PREFERENCE_FILE, "url");
    	String cookie = getSharedPreferenceString(PREFERENCE_FILE, "cookie");
    	String dummy = String.valueOf(getSharedPreferenceInt(PREFERENCE_FILE, "dummy", 0));
    	// Only the current line number is sent; the fenid path is not.
    	String line_number = String.valueOf(current_line_number);

     	Ion.with(this)
     	.load(url+"get2_practice_reveal.php")
     	.setHeader("Connection","close")
     	.setTimeout(30000)
     	.setBodyParameter("cook", "3")
     	.setBodyParameter("cookie", cookie)
     	.setBodyParameter("dummy", dummy)
     	.setBodyParameter("c_linenumber", line_number)
     	.asJsonObject()
     	.setCallback(new FutureCallback<JsonObject>() {
     		@Override
     		public void onCompleted(Exception e, JsonObject result) {
     			process_get_practice_reveal_callback(e, result);
     		}
     	})
     	;
    }

    private void process_get_practice_reveal_callback(Exception e, JsonObject result) {
    	int i;
     	// Check for system or I/O error
    	if ( e != null ) {
    		show_io_error(e, null, "get practice reveal");
         }
    	else
    	if ( result.has("error") ) {
    		show_io_error(null, result, "get practice reveal");
         }
         else {
        	 update_cookie(result);
      	
        	 // "".split(",") yields one empty string, hence the isEmpty test. An empty "uci" list
        	 // animates nothing.
        	 String[] ucis = result.get("uci").getAsString().split(",");
        	 if ( ucis.length < 1 || ucis[0].isEmpty() ) {
        		 return;
        	 }
        	 else {
        		 // Each uci is copied into a raw ArrayList for animate_reveal. reveal_click has
        		 // already put the model back to the start position for this replay.
        		 ArrayList al = new ArrayList();
        		 for( i=0; i<ucis.length; i++ ) {
        			 al.add(ucis[i]);
        		 }
        		 board_view.animate_reveal(al, true/*practice*/, false);
        	 }		
         }
     }

//-------------------------------------------------

    private void reset_board() {
    	// Empties the path first, so the next request's ply and fenid_path start from zero.
    	fenid_stack_count = 0;
    	
    	// The model's move list is cleared before update_move_list, so that method works from an
    	// empty list.
    	board_rec.move_list_remove_all();
    	update_move_list(false);
    	board_rec.move_list_remove_all();
    	board_rec.fen_to_board_support(initial_board_fen);
    	// Orientation is reapplied because flip may have changed after the repertoire was
    	// reloaded.
    	board_view.set_flip_orientation(flip);
    	board_view.invalidate();
    }

  //-------------------------------------------------

    private void setup_portrait_screen_elements() {

    	float font_size = getResources().getDimensionPixelSize(R.dimen.opening_board_font_size);

    	// Full display size minus the status bar gives the height that every proportion below is
    	// taken from.
    	Display display = getWindowManager().getDefaultDisplay();
    	Point size = new Point();
    	display.getSize(size);
    	width = size.x;
    	height = size.y;

    	height -= getStatusBarHeight();
    	// 2.4% of the height. For example, a height of 2000 gives 48.
    	height_for_each_practice_status = (int)(height * 0.024);

    	BoardView board_view = findById( R.id.opening_board);
    	Rect rect = board_view.set_boardview_dimensions(width, height, false, coordinate_style_string);

    	// The moves label gets what is left under the board after 16.6% is held back: 9.6% for the
    	// status text plus 7% for the button row. For example, with height 2000 and board bottom
    	// 1100: 2000 - 1100 - 332 = 568.
    	int second_height = (int) (height - rect.bottom - height * 0.16600001F);

    	TextView tv;

    	tv = findById( R.id.opening_previous_moves);
    	mylib.set_textview_width_height_textsize(tv, width, second_height, font_size);
    	tv.setText("");

    	practice_status_height = (int)(height * 0.096F);
    	tv = findById( R.id.practice_status);
    	mylib.set_textview_width_height_textsize(tv, width, practice_status_height, font_size);
    	tv.setText("");

    	//Button layout:
    	Button button;
    	// measure(0,0) measures the label's natural width. If it exceeds one sixth of the screen
    	// (180 px at width 1080), the short label is used.
    	button = findById( R.id.view_button);
    	button.measure(0,0);
    	if ( button.getMeasuredWidth() > width/6 )
    		button.setText(get_string_by_name("universal_button_viewer_short"));
    	else
    		button.setText(get_string_by_name("universal_button_viewer"));
       	
       	button = findById( R.id.reveal_button);
    	button.setText(get_string_by_name("universal_button_reveal"));
    	
       	button = findById( R.id.again_button);
    	button.setText(get_string_by_name("opening_practice_button_again"));
    	
       	button = findById( R.id.repertoire_button);
    	button.measure(0,0);
    	if ( button.getMeasuredWidth() > width/6 )
    		button.setText(get_string_by_name("opening_button_repertoire_short"));
    	else
    		button.setText(get_string_by_name("universal_button_repertoire"));
      	
       	button = findById( R.id.next_button);
    	button.setText(get_string_by_name("opening_practice_button_next"));
     	
       	button = findById( R.id.show_button);
    	button.setText(get_string_by_name("universal_button_hint"));
 
    	// Six buttons share one row, each width/6 wide and 7% of the height tall. For example,
    	// width 1080 and height 2000 give 180 by 140.
    	mylib.set_button_width_height(findById(R.id.view_button),width/6, (int)(height*0.07F));
    	mylib.set_button_width_height(findById(R.id.reveal_button),width/6, (int)(height*0.07F));
    	mylib.set_button_width_height(findById(R.id.again_button),width/6, (int)(height*0.07F));

    	mylib.set_button_width_height(findById(R.id.repertoire_button),width/6, (int)(height*0.07F));
    	mylib.set_button_width_height(findById(R.id.next_button),width/6, (int)(height*0.07F));
    	mylib.set_button_width_height(findById(R.id.show_button),width/6, (int)(height*0.07F));

    	LinearLayout ll;
    	ll = findById( R.id.opening_button_layout);   	
    	mylib.set_linear_layout_width_height(ll, width, (int)(height*0.07F));
    	
    }
    
    //-------------------------------------------------

    private void setup_landscape_screen_elements() {
    	// Landscape puts the board in a left column and everything else in a right column.
    	float font_size = getResources().getDimensionPixelSize(R.dimen.opening_board_font_size);

    	Display display = getWindowManager().getDefaultDisplay();
    	Point size = new Point();
    	display.getSize(size);
    	width = size.x;
    	height = size.y;

    	height -= getStatusBarHeight();
    	// Unlike portrait, this is 2.4% of the width. For example, width 2000 gives 48.
    	height_for_each_practice_status = (int)(width * 0.024);

    	BoardView board_view = findById( R.id.opening_board);
    	Rect rect = board_view.set_boardview_dimensions(width, height, false, coordinate_style_string);

    	LinearLayout ll;
    	ll = findById( R.id.left_side);
    	// The left column is exactly as wide as the board's right edge.
    	mylib.set_linear_layout_width_height(ll, rect.right, height);

    	// The right column is the remaining width. For example, width 2000 and board right edge
    	// 1100 leave 900.
    	width_for_practice_status = width - rect.right;
    	
    	TextView tv;

    	tv = findById( R.id.opening_previous_moves);
    	// Heights in the right column add to the full height: 50% moves label, 25% status, and two
    	// button rows of 12.5% each.
    	mylib.set_textview_width_height_textsize(tv, width_for_practice_status, (int)(height*0.5F), font_size);
    	tv.setText("");
    	
    	tv = findById( R.id.practice_status );
    	mylib.set_textview_width_height_textsize(tv, width_for_practice_status, (int)(height*0.25F), font_size);
    	tv.setText("");
    	
    	//Button layout:
    	Button view_button;
    	view_button = findById( R.id.view_button);
    	view_button.setText(get_string_by_name("universal_button_viewer"));

    	Button reveal_button;
    	reveal_button = findById( R.id.reveal_button);
    	reveal_button.setText(get_string_by_name("universal_button_reveal"));

    	Button again_button;
    	again_button = findById( R.id.again_button);
    	again_button.setText(get_string_by_name("opening_practice_button_again"));

    	Button repertoire_button;
    	repertoire_button = findById( R.id.repertoire_button);
    	repertoire_button.setText(get_string_by_name("universal_button_repertoire"));

    	Button next_button;
    	next_button = findById( R.id.next_button);
    	next_button.setText(get_string_by_name("opening_practice_button_next"));

    	Button show_button;
    	show_button = findById( R.id.show_button);
    	show_button.setText(get_string_by_name("universal_button_hint"));
  	
    	// Three buttons per row, each a third of the right column. For example, 900 gives 300
    	// each.
    	mylib.set_button_width_height(view_button,width_for_practice_status/3,(int)(height*0.125F));
    	mylib.set_button_width_height(again_button,width_for_practice_status/3,(int)(height*0.125F));
    	mylib.set_button_width_height(reveal_button,width_for_practice_status/3,(int)(height*0.125F));

    	mylib.set_button_width_height(show_button,width_for_practice_status/3,(int)(height*0.125F));
    	mylib.set_button_width_height(repertoire_button,width_for_practice_status/3,(int)(height*0.125F));
    	mylib.set_button_width_height(next_button,width_for_practice_status/3,(int)(height*0.125F));

    	ll = findById( R.id.opening_button_layout);
    	mylib.set_linear_layout_width_height(ll, width_for_practice_status, (int)(height*0.125F));
    	
    	// The second row's layout gets the same size as the first.
    	ll = findById( R.id.opening_button_layout2);
    	mylib.set_linear_layout_width_height(ll, width_for_practice_status, (int)(height*0.125F));
    }
    
    //-------------------------------------------------

    public void next_click( View view ) {
    	// Every button handler ignores clicks while an animation runs, so no request or reset
    	// happens mid-animation.
    	if ( !board_view.get_animation_done_flag() ) { return; } // Do not interrupt animation
    	
    	// A piece chosen by a first tap is released, so the pending tap selection cannot complete
    	// after the board changes.
    	if ( tap_state == TAP_STATE_DID_START ) {
    		tap_state = TAP_STATE_NONE;
    		board_view.release_drag();  // release piece back to its home square
			board_view.invalidate();  
    	}
    	
    	// Leaves replay mode, then clears the path and the board and sends do_next "1";
    	// again_click sends "0".
    	force_only_current_line = false;
    	
    	fenid_stack_count = 0;
    	reset_board();
    	
    	request_get_next_practice_moves("","1");
    }

    public void reveal_click( View view ) {
    	if ( !board_view.get_animation_done_flag() ) { return; } // Do not interrupt animation
    	if ( tap_state == TAP_STATE_DID_START ) {
    		tap_state = TAP_STATE_NONE;
    		board_view.release_drag();  // release piece back to its home square
			board_view.invalidate();  
    	}
    	// Only the model is returned to the start position; fenid_stack and its count stay as they
    	// were. The reveal reply then animates from the start.
    	board_rec.move_list_remove_all();
    	board_rec.fen_to_board_support(initial_board_fen);
    	request_get_reveal_moves();
    }

    public void again_click( View view ) {
    	if ( !board_view.get_animation_done_flag() ) { return; } // Do not interrupt animation
    	if ( tap_state == TAP_STATE_DID_START ) {
    		tap_state = TAP_STATE_NONE;
    		board_view.release_drag();  // release piece back to its home square
			board_view.invalidate();  
    	}
    	// Replays with force_again "1". current_line_number is unchanged, so the request names the
    	// same line.
    	force_only_current_line = true;
    	reset_board();
    	request_get_next_practice_moves("","0");
    }

    public void repertoire_click( View view ) {
    	if ( !board_view.get_animation_done_flag() ) { return; } // Do not interrupt animation
    	if ( tap_state == TAP_STATE_DID_START ) {
    		tap_state = TAP_STATE_NONE;
    		board_view.release_drag();  // release piece back to its home square
			board_view.invalidate();  
    	}
    	// Clears any wrong-piece highlight before leaving for the repertoire screen.
    	if ( highlighting_wrong_piece ) {
    		// This stops highlighting
       		board_view.set_highlight_wrong_piece(false,0 );
       		highlighting_wrong_piece = false;
    	}
    	// The result comes back through onActivityResult with REPERTOIRE_ACTIVITY_CODE.
    	Intent intent = new Intent(this, RepertoireManagerActivity.class);
    	intent.putExtra("from","practice");
    	startActivityForResult( intent, REPERTOIRE_ACTIVITY_CODE );
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	super.onActivityResult(requestCode, resultCode, intent);

    	switch( requestCode ) {
    	case REPERTOIRE_ACTIVITY_CODE:
    		// Acts only when the "changed" extra is true. It then resets the flags and the board
    		// and rebuilds the lines; first_time 1 makes the next move request carry do_reset "1".
    		boolean data_changed = intent.getBooleanExtra("changed", false);
    		if ( data_changed ) {
    			end_of_line_reached = false;
    			force_only_current_line = false;
    			first_time = 1;
    			update_status("");
    			reset_board();
    			request_build_practice_lines();
    		}
    		break;
    	}
        
    }

    public void viewer_click( View view ) {
    	if ( !board_view.get_animation_done_flag() ) { return; } // Do not interrupt animation
    	
    	if ( tap_state == TAP_STATE_DID_START ) {
    		tap_state = TAP_STATE_NONE;
    		board_view.release_drag();  // release piece back to its home square
			board_view.invalidate();  
    	}
    	
    	// The path holds the first fenid_stack_count entries joined by commas, for example
    	// "f1,f2,f3" for count 3. It is an empty string when nothing has been played.
    	String path = "";
      	if ( fenid_stack_count > 0 ) {
    		path = mylib.implode_string_array_with_count(",", fenid_stack_count, fenid_stack );
    	}
 	
    	Intent intent = new Intent(this, OpeningRepTreeActivity.class);
    	intent.putExtra("from","practice");
    	intent.putExtra("slot_id","practice");

    	intent.putExtra("path",path);

    	startActivityForResult( intent, VIEWER_ACTIVITY_CODE );
    }

    //-------------------------------------------------

    private void update_status( String text ) {

    	TextView tv = findById( R.id.practice_status );
    	
    	tv.setText(text);

    }

    //-------------------------------------------------

    	private void animate_opponent_move(int from_square, int to_square) {
          	// A from and to of 0 together mean there is no opponent move to animate.
          	if ( from_square == 0 && to_square == 0 ) return;

          	board_view.animate_moving_piece(from_square, to_square, ' ', board_view.ANIMATE_ADD_ONE_OPPONENT_MOVE);
    	}
    	
    	public void update_move_list( boolean is_reset ) {
    		
    		// The moves label shows the model's move list, or the repertoire name when that list
    		// text is empty.
    		String display = board_rec.generate_move_list_display_string(false, 0, false);

    		TextView tv = findById( R.id.opening_previous_moves);
    		if ( display.equals("") ) {
    			// Use the Repertoire name
    			tv.setText(expand_server_string(repertoire_name));
    		}
    		else {
    			// Use what we have;
    			tv.setText( localize_move_text( display ));
    		}

    	}

    //-------------------------------------------------

    public void show_click( View view ) {
    	if ( !board_view.get_animation_done_flag() ) { return; } // Do not interrupt animation
      
    	if ( tap_state == TAP_STATE_DID_START ) {
    		tap_state = TAP_STATE_NONE;
    		board_view.release_drag();  // release piece back to its home square
			board_view.invalidate();  
    	}
    	
    	if ( highlighting_wrong_piece ) {
    		// This stops highlighting
    		board_view.set_highlight_wrong_piece(false,0 );
    		highlighting_wrong_piece = false;
    	}
    	
    	// Animates the candidate at show_index as a hint without changing the model's position. It
    	// needs the candidate arrays from a move reply.
    	int from_square = player_from_squares[show_index];
    	int to_square = player_to_squares[show_index];
      	board_view.animate_moving_piece(from_square, to_square, ' ', board_view.ANIMATE_WHITE_HINT);
    	
    	// Cycles through the candidates. For example, with player_move_count 3 the order is 0, 1,
    	// 2, 0.
    	show_index++;
    	if ( show_index >= player_move_count ) {
    		show_index = 0;
    	}
    }

    //-------------------------------------------------
    
    private void process_opening_move() {
    	int i;
    	String new_fenid = "";
    	
    	// Candidates from index player_used_move_count onward are lines already finished. For
    	// example, with a used count of 2 and 3 candidates, index 2 is refused. A count of 0 skips
    	// the check, since every index would otherwise fall in that range.
    	if ( player_used_move_count > 0 ) {
    		for( i = player_used_move_count; i< player_from_squares.length; i++ ) {
     			if ( start_square == player_from_squares[i] &&
    					end_square == player_to_squares[i] ) {
    				update_status(
    						"***** " 
    						+ get_string_by_name("opening_practice_that_line_done") 
    						+ " -- "
    						+ player_sans[i]
    						+ " " 
    						+ get_string_by_name("opening_practice_that_line_done_select_another")
    						);
    		    	// Mark the move whose line is already done
    		    	board_view.set_highlight_wrong_piece(true,end_square );
            		// The piece goes back and the method returns, so the model, the path and the
            		// server are left untouched.
            		highlighting_wrong_piece = true;
    		    	board_view.release_drag();
    		    	board_view.invalidate();
    				return;
    			}
    		}
    	}
    	
    	// The move is applied to the model before the moves label is refreshed from it.
    	board_rec.process_move(start_square, end_square, ' ');

    	board_view.release_drag();  // release piece back to its home square
		board_view.invalidate();  

 		update_move_list(false);
 		
		// The first candidate with the same from and to squares supplies the fenid. If none match,
		// new_fenid stays the empty string.
		for( i=0; i< player_from_squares.length; i++ ) {
			if ( start_square == player_from_squares[i] &&
					end_square == player_to_squares[i] ) {
				new_fenid = player_fenids[i];
				break;
			}
		}
		
		// Pushes the player's fenid. For example, with count 1 it lands at index 1 and the count
		// becomes 2, so the request sends ply "2".
		fenid_stack[fenid_stack_count++] = new_fenid;
		
		String csv_string = mylib.implode_string_array_with_count(",", fenid_stack_count, fenid_stack);

		request_get_next_practice_moves(csv_string, "0");
    }
    
    //-------------------------------------------------

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
    	// Returns true on every path, so the activity consumes the event. Touches are ignored
    	// during an animation and after the end of a line.
    	if ( !board_view.get_animation_done_flag() ) { return true; } // Do not interrupt animation
    	
    	if ( end_of_line_reached ) { return true; }
    	
    	int[] xy_vals = new int[2];

    	int x = (int)ev.getX();
    	int y = (int)ev.getY();
 
    	//---- FYI:   need board relative coordinate for following calculations
 	    
    	board_view.getLocationOnScreen( xy_vals );
       	
    	// Subtracts the board's on-screen position, so which_square and the drag location work in
    	// board-relative pixels.
    	x -= xy_vals[0];
    	y -= xy_vals[1];
    	
  		switch(ev.getAction()) {

   		case MotionEvent.ACTION_DOWN:

   			// Any touch-down clears the status text and resets the highlight flag.
   			update_status("");
   			highlighting_wrong_piece = false;

   			start_square = board_view.which_square(x, y);
   		   	// Before the first move reply, or on a touch outside the board, the gesture is marked
   		   	// with a space and ignored.
   		   	if ( player_from_squares == null || start_square < 0 ) {
   		   		which_piece_at_square = ' ';
   		   		return true;
   		   	}
   		   	
  			// In tap mode, a touch-down on a square that cannot start a listed move returns early,
  			// but start_square already holds that square; the up handler relies on this to finish
  			// a tap then tap move.
  			if(tap_state == TAP_STATE_DID_START) {
     			if ( !board_view.from_square_is_on_list(start_square, player_from_squares))
    				return true;  // do not allow double tap on square that is not an opening move
    			else {
    				// Valid because this square can start a move and user has tapped on that
    				// piece twice; so move is canceled.
    				tap_state = TAP_STATE_NONE;
    				// And fall through to double tap handler
    			}
    		}

   		   	// Squares that cannot start a listed move only highlight the player's own piece. That
   		   	// is an uppercase letter when not flipped and a lowercase one when flipped, following
   		   	// the FEN convention.
   		   	if ( tap_state == TAP_STATE_NONE ) {

   				which_piece_at_square = board_view.piece_at_square(start_square);
   				
   				if ( !board_view.from_square_is_on_list(start_square, player_from_squares)) {
   					// Not on the list - either empty or not a used opening move
   					
       				// Highlight the player's own piece that cannot start an opening move
   		    		if ( (!flip && (which_piece_at_square >= 'A' && which_piece_at_square <= 'Z')) ||
   		    			 (flip && (which_piece_at_square >= 'a' && which_piece_at_square <= 'z')) 
   		    		   ) {
   			    		highlighting_wrong_piece = true;
   			    		board_view.set_highlight_wrong_piece(true, start_square );
   			    		board_view.invalidate();
   		    		}   			
   					which_piece_at_square = ' ';
   				}
   				else {
       				// This stops highlighting
       		   		board_view.set_highlight_wrong_piece(false,0 );

       		   		// This is a valid opening move - show drag piece
  					board_view.set_piece_for_drag(start_square, which_piece_at_square);
   					// The drag piece starts under the finger.
   					board_view.set_drag_piece_location(x, y);
   					
   					// This tints the ok move to/from squares (but they are on the list)
   					board_view.setup_opening_used_moves( start_square, player_from_squares, player_to_squares, 0);

   					board_view.invalidate();
   				}
   			}

   		break;
  		case MotionEvent.ACTION_MOVE:
     		// A gesture that began on an invalid square never moves a drag piece.
     		if ( which_piece_at_square == ' ' ) { break; } // Invalid square
     		// In tap mode the chosen piece stays on its square until the second tap.
     		if (tap_state == TAP_STATE_DID_START) {
     			// do nothing, the drag piece cannot move while in 'tap' selection mode
     		}
     		else {
     			board_view.set_drag_piece_location(x, y); 
       			board_view.invalidate();
     		}
   		break;
   		case MotionEvent.ACTION_UP:
   			// Lifting on the square where the touch began is a tap, not a drag.
   			end_square = board_view.which_square(x, y);
   			
   			if ( end_square == start_square ) {
    			// A first tap on a valid piece enters tap mode and remembers its square.
    			if ( tap_state== TAP_STATE_NONE ) {
       				// do nothing for now on first tap except validate highlight piece
       				// and based on tap_state, go to next phase of tap logic
    				if ( which_piece_at_square == ' ' ) {
            			return true; // invalid first tap
            		}
    				else {
      	 				tap_state = TAP_STATE_DID_START;
        				tap_start_square = start_square;
            	   		return true;
    				}
     			}
   				// Second tap, for example e2 then e4. The down on e4 left start_square at e4 and
   				// the up matches it, so start_square goes back to e2 and the move e2 to e4 is
   				// checked below.
   				if ( tap_state== TAP_STATE_DID_START ) {
   					// put the piece back on the start square
   					start_square = tap_start_square; // special for tap taps
   					tap_state = TAP_STATE_NONE;
   					which_piece_at_square = board_view.piece_at_square(start_square);
   				}		
   			}

   			// A space means the gesture did not start from a listed piece.
   			if ( which_piece_at_square == ' ' ) {
   				break;
   			}
   			else if ( end_square != -1 && board_rec.is_square_legal(end_square)!= 0 ) {
 	    		process_opening_move();
   			}
   			else {
   				// A drop on any other square highlights it as wrong unless it was the start
   				// square, and the piece returns home.
   				if ( end_square != start_square ) {
       				// Highlight the wrong target square
       		   		board_view.set_highlight_wrong_piece(true, end_square);
       		   		highlighting_wrong_piece = true;
   				}
   				board_view.release_drag();  // release piece back to its home square
	   			board_view.invalidate();
   			}
   		}

		return true;
    }
    //--------------------------------------------------

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		
		// If an animation is running, it is stopped and the model and moves label are returned to
		// the start position, so that is what gets saved instead of a part-animated position.
		if ( !board_view.get_animation_done_flag() ) {
			// Stop any animation that may be going on
			board_view.set_animation_kill(true);

        	// remove any moves in the list
        	board_rec.move_list_remove_all();
        	board_rec.fen_to_board_support(initial_board_fen);
        	TextView tv = findById( R.id.opening_previous_moves);
        	tv.setText("");

        }

		// The key prefixes keep the model's and the view's keys apart in the shared bundle.
		board_rec.save_board_support(savedInstanceState, "board_");
		board_view.save_board_view(savedInstanceState, "bv_");

		savedInstanceState.putInt("tap_state", tap_state);
		savedInstanceState.putInt("tap_start_square", tap_start_square);

		savedInstanceState.putBoolean("flip", flip);
		savedInstanceState.putString("practice_as_white", practice_as_white);

		savedInstanceState.putString("repertoire_name", repertoire_name);
		savedInstanceState.putStringArray("player_sans",player_sans);
		savedInstanceState.putStringArray("player_fenids",player_fenids);
		savedInstanceState.putIntArray("player_from_squares",player_from_squares);
		savedInstanceState.putIntArray("player_to_squares",player_to_squares);
		
		savedInstanceState.putInt("width_for_practice_status", width_for_practice_status);
		savedInstanceState.putInt("height_for_each_practice_status", height_for_each_practice_status);
		savedInstanceState.putInt("practice_status_height", practice_status_height);

		savedInstanceState.putInt("current_index", current_index);
		savedInstanceState.putInt("show_index", show_index);
		savedInstanceState.putInt("start_square", start_square);
		savedInstanceState.putInt("end_square", end_square);
		savedInstanceState.putChar("which_piece_at_square", which_piece_at_square);
		savedInstanceState.putBoolean("highlighting_wrong_piece", highlighting_wrong_piece);
		savedInstanceState.putInt("fenid_stack_count",fenid_stack_count);
		// The whole stack array is saved. Its count is saved separately and tells how many entries
		// are valid.
		savedInstanceState.putStringArray("fenid_stack",fenid_stack);
		savedInstanceState.putInt("player_move_count", player_move_count);
		savedInstanceState.putInt("player_used_move_count", player_used_move_count);
		savedInstanceState.putInt("first_time",first_time);
		savedInstanceState.putBoolean("end_of_line_reached", end_of_line_reached);
		
		savedInstanceState.putInt("possible_line_count", possible_line_count);
		savedInstanceState.putInt("current_line_number", current_line_number);
		savedInstanceState.putBoolean("force_only_current_line", force_only_current_line);
		savedInstanceState.putStringArrayList("reveal_moves", reveal_moves);
		
		// Certain buttons need to be explicitly enabled/disabled on a rotate
		Button button;
		// Button enabled states are saved because code, not the layout, sets them after server
		// replies.
		button = findById( R.id.view_button);
		savedInstanceState.putBoolean("view_button", button.isEnabled());
		
		button = findById( R.id.reveal_button);
		savedInstanceState.putBoolean("reveal_button", button.isEnabled());
		
		button = findById( R.id.again_button);
		savedInstanceState.putBoolean("again_button", button.isEnabled());
		
		button = findById( R.id.repertoire_button);
		savedInstanceState.putBoolean("repertoire_button", button.isEnabled());
		
		button = findById( R.id.next_button);
		savedInstanceState.putBoolean("next_button", button.isEnabled());
		
		button = findById( R.id.show_button);
		savedInstanceState.putBoolean("show_button", button.isEnabled());
		
		// Label texts are saved as shown, so no request is needed to redraw them after a rotation.
		TextView tv = findById( R.id.opening_previous_moves);
		savedInstanceState.putString("previous_move_text",tv.getText().toString());
		
		tv = findById( R.id.practice_status );
		savedInstanceState.putString("practice_status", tv.getText().toString());
		
		// The superclass call comes after all keys are written into the bundle.
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		// The superclass restores the view hierarchy first, so the texts and enabled states set
		// below take precedence.
		super.onRestoreInstanceState(savedInstanceState);

		Button button;
	
		flip = savedInstanceState.getBoolean("flip");
		
		practice_as_white = savedInstanceState.getString("practice_as_white");
		repertoire_name = savedInstanceState.getString("repertoire_name");
		player_sans = savedInstanceState.getStringArray("player_sans");
		player_fenids = savedInstanceState.getStringArray("player_fenids");
		player_from_squares = savedInstanceState.getIntArray("player_from_squares");
		player_to_squares = savedInstanceState.getIntArray("player_to_squares");
		
		width_for_practice_status = savedInstanceState.getInt("width_for_practice_status");
		height_for_each_practice_status = savedInstanceState.getInt("height_for_each_practice_status");
		practice_status_height = savedInstanceState.getInt("practice_status_height");

		current_index = savedInstanceState.getInt("current_index");
		show_index = savedInstanceState.getInt("show_index");
		start_square = savedInstanceState.getInt("start_square");
		end_square = savedInstanceState.getInt("end_square");
		which_piece_at_square = savedInstanceState.getChar("which_piece_at_square");
		highlighting_wrong_piece = savedInstanceState.getBoolean("highlighting_wrong_piece");
		fenid_stack_count = savedInstanceState.getInt("fenid_stack_count");
		fenid_stack = savedInstanceState.getStringArray("fenid_stack");
		player_move_count = savedInstanceState.getInt("player_move_count");
		player_used_move_count = savedInstanceState.getInt("player_used_move_count");
		first_time = savedInstanceState.getInt("first_time");
		end_of_line_reached = savedInstanceState.getBoolean("end_of_line_reached");
		
		possible_line_count = savedInstanceState.getInt("possible_line_count");
		current_line_number = savedInstanceState.getInt("current_line_number");
		force_only_current_line = savedInstanceState.getBoolean("force_only_current_line");
		reveal_moves = savedInstanceState.getStringArrayList("reveal_moves");
		
		// Certain buttons need to explicitly enable/disable due to rotate issues

		button = findById( R.id.view_button);
		// A missing key reads as false, which would leave the button disabled.
		button.setEnabled(savedInstanceState.getBoolean("view_button")); 
		
		button = findById( R.id.reveal_button);
		button.setEnabled(savedInstanceState.getBoolean("reveal_button")); 
		
		button = findById( R.id.again_button);
		button.setEnabled(savedInstanceState.getBoolean("again_button")); 
		
		button = findById( R.id.repertoire_button);
		button.setEnabled(savedInstanceState.getBoolean("repertoire_button")); 
		
		button = findById( R.id.next_button);
		button.setEnabled(savedInstanceState.getBoolean("next_button")); 
		
		button = findById( R.id.show_button);
		button.setEnabled(savedInstanceState.getBoolean("show_button"));

		TextView tv = findById( R.id.opening_previous_moves);
		tv.setText(savedInstanceState.getString("previous_move_text"));
		
		tv = findById( R.id.practice_status );
		tv.setText(savedInstanceState.getString("practice_status"));
		
		// The board view and the model are restored from the same prefixes used when saving. The
		// tap state is restored too, so a pending tap selection survives the rotation.
		board_view.restore_board_view(savedInstanceState, "bv_");

		tap_state = savedInstanceState.getInt("tap_state");
		tap_start_square = savedInstanceState.getInt("tap_start_square");

		board_rec.restore_board_support(savedInstanceState, "board_");
	}

	//-------------------------------------------------
    
}
