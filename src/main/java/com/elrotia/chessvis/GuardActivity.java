/*
 * An Android screen for a chess guarding quiz: it fetches a position from a server, draws it on a
 * BoardView backed by board_support, and lets the user tick which of twelve piece-pair checkboxes
 * apply. Control runs through a small state machine. get_guard_click sends request state 1, and
 * guarding_check_click sends state 2 (check the answer) or state 3 (next move), depending on
 * problem_state. process_guard_callback then switches on the "state" field of the JSON reply to
 * update the board, status text, checkbox highlights, button labels and problem_state.
 * onSaveInstanceState and onRestoreInstanceState carry that state, the highlights, the displayed
 * texts and the board across activity recreation.
 */
package com.elrotia.chessvis;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

public class GuardActivity extends HenryActivity
{
	/**
	 * Name of the shared preference file that every preference read here uses: the coordinate
	 * style, the server url, the cookie and the dummy value.
	 */
	private final String PREFERENCE_FILE="chessvispref";
	final int magenta_rgb=0xffff00ff;
	final int yellow_rgb=0xffffff00;
	String coordinate_style_string;

	/**
	 * Values for problem_state; STATE_NEXT_MOVE_SHOWING is set only for a moment inside the state
	 * 3 reply handling, before it is replaced by STATE_BOARD_SHOWING.
	 */
	private final int STATE_BEGINNING=0;
	private final int STATE_BOARD_SHOWING=1;
	private final int STATE_ANSWER_SHOWING=2;
	private final int STATE_NEXT_MOVE_SHOWING=3;

	/**
	 * Parallel to names: widgets[i] is the checkbox whose code is names[i], and
	 * get_checked_switches and color_bad_switches rely on both arrays holding the same twelve
	 * entries in the same order. The first letter follows the group label and the second the
	 * checkbox text set in the setup methods; for example guard_bq sits under the bishop group,
	 * shows the queen string and sends "BQ".
	 */
	final int[] widgets=new int[]{R.id.guard_rb,R.id.guard_rn,R.id.guard_rq,R.id.guard_br,R.id.guard_bn,R.id.guard_bq,R.id.guard_nr,
		R.id.guard_nb,R.id.guard_nq,R.id.guard_qr,R.id.guard_qb,R.id.guard_qn};
	final String[] names=new String[]{"RB","RN","RQ","BR","BN","BQ","NR","NB","NQ","QR","QB","QN"};

	BoardView board_view;
	board_support board_rec;


	/**
	 * Holds the state of the last request sent, then is overwritten by the "state" value of each
	 * successful reply.
	 */
	int request_flag=0;
	int problem_state=STATE_BEGINNING;
	int move_number=0;
	/**
	 * True while error highlights from a check reply are on the checkboxes; it decides whether
	 * missed_array and added_array are saved with the instance state.
	 */
	boolean set_color_for_missed=false;
	/**
	 * Checkbox codes from the last check reply, kept so the highlights can be reapplied after
	 * recreation.
	 */
	String[] missed_array;
	String[] added_array;


	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		set_layout_direction();
		setContentView(R.layout.activity_guard);

        // Read before the layout setup because both setup methods pass this style to
        // set_boardview_dimensions.
        coordinate_style_string=getSharedPreferenceString(PREFERENCE_FILE,"coor");
        if (isPortrait())
			setup_portrait_screen_elements();
		else
			setup_landscape_screen_elements();

		// Found again after the layout setup, which already sized this same view through a local
		// reference.
		board_view=findById(R.id.guard_board);
        board_rec=new board_support();

		board_view.set_leave_room_for_inventory_pieces(0);
		board_view.set_show_inventory_pieces(0);
		board_view.set_coordinate_label_strings(get_string_by_name("file_chars"),get_string_by_name("piece_chars"),
			get_string_by_name("capture_char"));

		// Links the view to the board data so that later fen_to_board_support calls show after
		// invalidate.
		board_view.associate_board_to_view(board_rec);
	}

	/***************************************************************************************
	 * sizes and labels the screen widgets for portrait orientation
	 */
	private void setup_portrait_screen_elements()
	{
		Display display=getWindowManager().getDefaultDisplay();
		Point size=new Point();
		display.getSize(size);
		int scr_width=size.x;
		int scr_height=size.y;
		int quarter_width=scr_width/4;
		int half_width=scr_width/2;
		float font_size=getResources().getDimensionPixelSize(R.dimen.mate_font_size);

		// Usable height excludes the status bar, so the rows below are sized from what is actually
		// visible.
		int height=scr_height-getStatusBarHeight();

		Button button=findById(R.id.get_guard);
		button.setText(get_string_by_name("universal_button_start"));
		button=findById(R.id.guard_done);
		button.setText(get_string_by_name("universal_button_done"));
		TextView tview=findById(R.id.guard_title);
		tview.setText(get_string_by_name("guard_title_portrait"));
		// Each control row takes 7% of the usable height; for example, a height of 1800 px gives
		// rows of 126 px.
		float fheight=0.07f*height;
		int iheight=(int)fheight;
		button=findById(R.id.get_guard);
		mylib.set_button_width_height(button,quarter_width,iheight);
		button=findById(R.id.guard_done);
		mylib.set_button_width_height(button,quarter_width,iheight);
		mylib.set_textview_width_height_textsize(tview,half_width,iheight,font_size);

		LinearLayout llayout=findById(R.id.guard_top_layout);
		mylib.set_linear_layout_width_height(llayout,scr_width,iheight);


		BoardView bview=findById(R.id.guard_board);
		Rect rect=bview.set_boardview_dimensions(scr_width,height,false,coordinate_style_string);

		TextView status_view=findById(R.id.guard_status);
		mylib.set_textview_width_height_textsize(status_view,scr_width,iheight,font_size);
		status_view.setText("");

		// The four piece groups get what is left below the board after three control rows. For
		// example, with height 1800, rect.bottom 1100 and fheight 126: 1800-1100-378 = 322 px.
		int llheight=(int)(height-rect.bottom-fheight-fheight-fheight);


		// Each of the four group layouts gets a quarter of the width so they sit side by side.
		quarter_width=scr_width/4;
		llayout=findById(R.id.guard_rook_layout);
		mylib.set_linear_layout_width_height(llayout,quarter_width,llheight);
		llayout=findById(R.id.guard_bishop_layout);
		mylib.set_linear_layout_width_height(llayout,quarter_width,llheight);
		llayout=findById(R.id.guard_knight_layout);
		mylib.set_linear_layout_width_height(llayout,quarter_width,llheight);
		llayout=findById(R.id.guard_queen_layout);
		mylib.set_linear_layout_width_height(llayout,quarter_width,llheight);

		Button abutton=findById(R.id.guarding_check);
		mylib.set_button_width_height(abutton,scr_width,iheight);

		TextView group_label=findById(R.id.guard_rook);
		group_label.setText(get_string_by_name("guard_rook_string"));
		CheckBox cbox=findById(R.id.guard_rb);
		cbox.setText(get_string_by_name("universal_bishop_string"));
		cbox=findById(R.id.guard_rn);
		cbox.setText(get_string_by_name("universal_knight_string"));
		cbox=findById(R.id.guard_rq);
		cbox.setText(get_string_by_name("universal_queen_string"));

		group_label=findById(R.id.guard_bishop);
		group_label.setText(get_string_by_name("guard_bishop_string"));
		cbox=findById(R.id.guard_br);
		cbox.setText(get_string_by_name("universal_rook_string"));
		cbox=findById(R.id.guard_bn);
		cbox.setText(get_string_by_name("universal_knight_string"));
		cbox=findById(R.id.guard_bq);
		cbox.setText(get_string_by_name("universal_queen_string"));

		group_label=findById(R.id.guard_knight);
		group_label.setText(get_string_by_name("guard_knight_string"));
		cbox=findById(R.id.guard_nr);
		cbox.setText(get_string_by_name("universal_rook_string"));
		cbox=findById(R.id.guard_nb);
		cbox.setText(get_string_by_name("universal_bishop_string"));
		cbox=findById(R.id.guard_nq);
		cbox.setText(get_string_by_name("universal_queen_string"));

		group_label=findById(R.id.guard_queen);
		group_label.setText(get_string_by_name("guard_queen_string"));
		cbox=findById(R.id.guard_qr);
		cbox.setText(get_string_by_name("universal_rook_string"));
		cbox=findById(R.id.guard_qb);
		cbox.setText(get_string_by_name("universal_bishop_string"));
		cbox=findById(R.id.guard_qn);
		cbox.setText(get_string_by_name("universal_knight_string"));

		abutton=findById(R.id.guarding_check);
		abutton.setText(get_string_by_name("guard_button_check"));


	}
//	private void setup_portrait_screen_elements()

	private void setup_landscape_screen_elements()
	{
		// In landscape the board keeps the left side and all controls share the width to the right
		// of rect.right.
		Display display=getWindowManager().getDefaultDisplay();
		Point size=new Point();
		display.getSize(size);
		int scr_width=size.x;
		int scr_height=size.y;

		float font_size=getResources().getDimensionPixelSize(R.dimen.mate_font_size);

		int height=scr_height-getStatusBarHeight();

		BoardView bview=findById(R.id.guard_board);
		Rect rect=bview.set_boardview_dimensions(scr_width,height,false,coordinate_style_string);
//	the width left over beside the board
		int left_width=scr_width-rect.right;

		int half_width=left_width/2;
		Button button;

		button=findById(R.id.get_guard);
		button.setText(get_string_by_name("universal_button_start"));
		button=findById(R.id.guard_done);
		button.setText(get_string_by_name("universal_button_done"));


		// Control rows take 10% of the height here, since the controls stack in the narrow side
		// column.
		float fheight=0.10f*height;
		int iheight=(int)fheight;
		button=findById(R.id.get_guard);
		mylib.set_button_width_height(button,half_width,iheight);
		button=findById(R.id.guard_done);
		mylib.set_button_width_height(button,half_width,iheight);

		TextView tview=findById(R.id.guard_title);
		mylib.set_textview_width_height_textsize(tview,left_width,iheight,font_size);
		tview.setText(get_string_by_name("guard_title_landscape"));

		TextView status_view=findById(R.id.guard_status);
		mylib.set_textview_width_height_textsize(status_view,left_width,iheight,font_size);
		status_view.setText("");

		LinearLayout llayout;

		// The groups form two rows of two, each half the side width. Their total height is 55% of
		// the screen; for example, a height of 1000 gives llheight 550, so each group is 275 px
		// tall.
		int llwidth=(int)(0.50*left_width);
		float llheight=0.55f*height;
		iheight=(int)(llheight/2.0f);
		llayout=findById(R.id.guard_rook_layout);
		mylib.set_linear_layout_width_height(llayout,llwidth,iheight);
		llayout=findById(R.id.guard_bishop_layout);
		mylib.set_linear_layout_width_height(llayout,llwidth,iheight);
		llayout=findById(R.id.guard_knight_layout);
		mylib.set_linear_layout_width_height(llayout,llwidth,iheight);
		llayout=findById(R.id.guard_queen_layout);
		mylib.set_linear_layout_width_height(llayout,llwidth,iheight);
		// Each group holds a label and three checkboxes; with llheight 550, each of these is 550/8
		// = 68 px, so the four take 272 px of the 275 px group.
		iheight=(int)(llheight/8.0f);


		CheckBox cbox;
		TextView group_label;

		group_label=findById(R.id.guard_rook);
		group_label.setText(get_string_by_name("guard_rook_string"));
		mylib.set_textview_width_height_textsize(group_label,half_width,iheight,font_size);
		cbox=findById(R.id.guard_rb);
		cbox.setText(get_string_by_name("universal_bishop_string"));
		mylib.set_checkbox_width_height(cbox,half_width,iheight);
		cbox=findById(R.id.guard_rn);
		cbox.setText(get_string_by_name("universal_knight_string"));
		mylib.set_checkbox_width_height(cbox,half_width,iheight);
		cbox=findById(R.id.guard_rq);
		cbox.setText(get_string_by_name("universal_queen_string"));
		mylib.set_checkbox_width_height(cbox,half_width,iheight);

		group_label=findById(R.id.guard_bishop);
		group_label.setText(get_string_by_name("guard_bishop_string"));
		mylib.set_textview_width_height_textsize(group_label,half_width,iheight,font_size);
		cbox=findById(R.id.guard_br);
		cbox.setText(get_string_by_name("universal_rook_string"));
		mylib.set_checkbox_width_height(cbox,half_width,iheight);
		cbox=findById(R.id.guard_bn);
		cbox.setText(get_string_by_name("universal_knight_string"));
		mylib.set_checkbox_width_height(cbox,half_width,iheight);
		cbox=findById(R.id.guard_bq);
		cbox.setText(get_string_by_name("universal_queen_string"));
		mylib.set_checkbox_width_height(cbox,half_width,iheight);

		group_label=findById(R.id.guard_knight);
		group_label.setText(get_string_by_name("guard_knight_string"));
		mylib.set_textview_width_height_textsize(group_label,half_width,iheight,font_size);
		cbox=findById(R.id.guard_nr);
		cbox.setText(get_string_by_name("universal_rook_string"));
		mylib.set_checkbox_width_height(cbox,half_width,iheight);
		cbox=findById(R.id.guard_nb);
		cbox.setText(get_string_by_name("universal_bishop_string"));
		mylib.set_checkbox_width_height(cbox,half_width,iheight);
		cbox=findById(R.id.guard_nq);
		cbox.setText(get_string_by_name("universal_queen_string"));
		mylib.set_checkbox_width_height(cbox,half_width,iheight);

		group_label=findById(R.id.guard_queen);
		group_label.setText(get_string_by_name("guard_queen_string"));
		mylib.set_textview_width_height_textsize(group_label,half_width,iheight,font_size);
		cbox=findById(R.id.guard_qr);
		cbox.setText(get_string_by_name("universal_rook_string"));
		mylib.set_checkbox_width_height(cbox,half_width,iheight);
		cbox=findById(R.id.guard_qb);
		cbox.setText(get_string_by_name("universal_bishop_string"));
		mylib.set_checkbox_width_height(cbox,half_width,iheight);
		cbox=findById(R.id.guard_qn);
		cbox.setText(get_string_by_name("universal_knight_string"));
		mylib.set_checkbox_width_height(cbox,half_width,iheight);

		tview=findById(R.id.guard_space);
		// A spacer of 5% of the height separates the groups from the check button.
		mylib.set_textview_width_height_textsize(tview,left_width,(int)(0.05f*height),font_size);


		Button abutton=findById(R.id.guarding_check);
		abutton.setText(get_string_by_name("guard_button_check"));
		mylib.set_button_width_height(abutton,left_width,(int)fheight);

	}
//	private void setup_landscape_screen_elements()

	public void done_click(View view)
	{
		// Ends the screen with RESULT_OK and an empty intent, whether it is reached by the done
		// button, the back button or a closed dialog.
		Intent intent=new Intent();
		setResult(Activity.RESULT_OK,intent);
		finish();
	}

	@Override public void onBackPressed()
	{
//		executes when the system back button is pressed
		done_click(null);
	}
//	@Override public void onBackPressed()


	public void guarding_check_click(View view)
	{

		// Only the board-showing and answer-showing states act; in any other state, including
		// before a position is loaded, a click does nothing.
		Button button=$(R.id.guarding_check);
		switch (problem_state)
		{
			case STATE_BOARD_SHOWING:
				// Disabled until process_guard_callback re-enables it on a successful reply, so a
				// second click cannot send a duplicate request.
				button.setEnabled(false);
				// The ticked codes are joined with "|", for example "RB|NQ", or an empty string
				// when nothing is ticked.
				String desc_string=get_checked_switches();
				request_flag=2;//check answer
				request_guard_board(request_flag,desc_string);
				break;

			case STATE_ANSWER_SHOWING:
				button.setEnabled(false);
				// Clears the ticks and highlights of the answer just shown before asking for the
				// next move.
				reset_switches();
				request_flag=3;//Show next move
				request_guard_board(request_flag,"");
				break;
		}
	}
//	public void guarding_check_click(View view)

	public void get_guard_click(View view)
	{
		// Starting a new problem is allowed in any state and does not disable the check button.
		request_flag=1;//start new guard
		request_guard_board(request_flag,"");
	}

	private void request_guard_board(int state,String check)
	{
		// The stored base url has the script name appended directly, so the base must already end
		// with a path separator.
		String url=getSharedPreferenceString(PREFERENCE_FILE,"url");
		url+="build_guard.php";

		String cookie_string=getSharedPreferenceString(PREFERENCE_FILE,"cookie");
		// The stored integer defaults to 0 and is sent as text.
		String dummy_string=String.valueOf(getSharedPreferenceInt(PREFERENCE_FILE,"dummy",0));

		TextView tview=$(R.id.guard_status);
		tview.setText(get_string_by_name("guard_extracting_message") + "...");

		// Sends the form parameters with a 30 second timeout and parses the reply as JSON. Ion
		// delivers onCompleted with either an exception or a result, and both are handed to
		// process_guard_callback.
		Ion.with(GuardActivity.this).load(url).setHeader("Connection","close").setTimeout(30000).setBodyParameter("state",String.valueOf(state))
		.setBodyParameter("check",check).
			setBodyParameter("cook","3").
			setBodyParameter("cookie",cookie_string).setBodyParameter("dummy",dummy_string).
			asJsonObject().setCallback(new FutureCallback<JsonObject>()
			{
				@Override public void onCompleted(Exception e,JsonObject result)
				{
					process_guard_callback(e,result);
				}
			});
	}
//	private void request_guard_board(int state,String check)

	private  String get_checked_switches()
	{
		StringBuilder sb=new StringBuilder();
		boolean first=true;

		// Walks all twelve checkboxes in array order, so the codes always appear in the order of
		// the names array, whatever order they were ticked in.
		for (int i=0;i<12;i++)
		{
			CheckBox cbox=findById(widgets[i]);
			if (cbox.isChecked())
			{
				if (!first)
					sb.append("|");
				else
					first=false;
				sb.append(names[i]);
			}
		}
		return sb.toString();
	}

	private void set_status_string(String message)
	{
		TextView tview=findById(R.id.guard_status);
		tview.setText(message);
	}

	/**
	 * Clears every checkbox and its highlight and drops the flag, so a later save does not store
	 * stale arrays.
	 */
	private void reset_switches()
	{
		CheckBox cbox;
		for (int i=0;i<12;i++)
		{
			cbox=findById(widgets[i]);
			// A transparent color removes the error highlight set by color_bad_switches.
			cbox.setBackgroundColor(Color.TRANSPARENT);
			cbox.setChecked(false);
		}
		set_color_for_missed=false;
	}
	//	private void reset_switches()

	private void color_bad_switches(String[] bads)
	{
		CheckBox cbox;
		// For each code, finds its index in names and highlights the checkbox at the same index in
		// widgets. Codes not in the list match nothing and are ignored.
		for (int i=0;i<bads.length;i++)
		{
			String name=bads[i];
			for (int j=0;j<12;j++)
			{
				if (name.equals(names[j]))
				{
					cbox=findById(widgets[j]);
					cbox.setBackgroundResource(R.color.guarding_error_background);
					break;
				}
			}
		}
	}
//	private  void color_bad_switches(String[] bads)

	private void set_checkbox_title()
	{
		String check_string="";
		String move_string="";
		boolean change_move_text=false;
		// Only the board-showing state also relabels the start button. In the answer-showing state
		// only the check button text changes, and any other state leaves the check button with
		// empty text.
		switch (problem_state)
		{
			case STATE_BEGINNING:
				break;
			case STATE_BOARD_SHOWING:
				check_string=get_string_by_name("guard_check");
				move_string=get_string_by_name("guard_new_start");
				change_move_text=true;
				break;
			case STATE_ANSWER_SHOWING:
				check_string=get_string_by_name("guard_show_next_move");
				break;
		}
		Button button=$(R.id.guarding_check);
		button.setText(check_string);
		if (change_move_text)
		{
			button=$(R.id.get_guard);
			button.setText(move_string);
		}

	}
	/***************************************************************************
		handles the server reply for each request state
	*/
	private  void process_guard_callback(Exception e,JsonObject result)
	{
		// On a transport failure or a server "error" field, the error is shown and nothing else
		// changes; the check button is re-enabled only after both tests pass.
		if (e!=null)
		{
			show_io_error(e,null,"guarding");
			return;
		}
		if (result.has("error"))
		{
			show_io_error(null,result,"guarding");
			return;
		}

		update_cookie(result);
		// The switch is driven by the state the server reports, not by the state that was sent.
		request_flag=result.get("state").getAsInt();

		Button button=$(R.id.guarding_check);
		button.setEnabled(true);
		switch (request_flag)
		{
			case 1:
				// For state 1, field "c" holds the position in FEN text, which replaces the board
				// contents.
				String fen=result.get("c").getAsString();
				board_rec.fen_to_board_support(fen);
				board_view.invalidate();

				// A new position restarts the move count and clears any ticks and highlights left
				// from the previous problem.
				move_number=0;
				reset_switches();
				TextView tview=findById(R.id.guard_status);
				tview.setText(get_string_by_name("guard_find_initial"));

				problem_state=STATE_BOARD_SHOWING;
				set_checkbox_title();
				break;

			case 2:
				// For state 2, "c" is the error count: 0 shows an emoji, 1 a singular message, and
				// any other count, such as 3, shows "3 " followed by the plural text.
				int count=result.get("c").getAsInt();
				String status_string;
				if (count==0)
					status_string=mylib.get_emoji(1);
				else if (count==1)
					status_string=get_string_by_name("universal_report_1_error_string");
				else
					status_string=String.valueOf(count) + " " + get_string_by_name("guard_report_errors");
				set_status_string(status_string);

				String missed=result.get("m").getAsString();
				String added=result.get("a").getAsString();
				// The separator is escaped because split takes a regular expression, in which a
				// bare "|" would mean alternation.
				missed_array=missed.split("\\|");
				added_array=added.split("\\|");
				// Ticks the server says were missed and ticks wrongly added get the same error
				// background.
				color_bad_switches(missed_array);
				color_bad_switches(added_array);
				set_color_for_missed=true;

				problem_state=STATE_ANSWER_SHOWING;
				set_checkbox_title();
				break;

			case 3:
				// The next-move state is set and then replaced by STATE_BOARD_SHOWING below, so
				// the next check click sends a new check request for the updated position.
				problem_state=STATE_NEXT_MOVE_SHOWING;
				move_number++;
				String this_move=result.get("m").getAsString();
				// With move_number 2, this reads "#2 - " followed by the localized move text.
				status_string=String.format("#%d - %s",move_number,localize_move_text(this_move));
				set_status_string(status_string);

				problem_state=STATE_BOARD_SHOWING;
				set_checkbox_title();
				break;
		}
	}
//	private  void process_guard_callback(Exception e,JsonObject result)

	@Override public void onSaveInstanceState(Bundle savedInstanceState)
	{
		savedInstanceState.putInt("request_flag",request_flag);
		savedInstanceState.putInt("problem_state",problem_state);
		savedInstanceState.putInt("move_number",move_number);
		savedInstanceState.putBoolean("set_color_for_missed",set_color_for_missed);
		// The arrays are stored only while highlights are shown, matching the condition that
		// restores them.
		if (set_color_for_missed)
		{
			savedInstanceState.putStringArray("missed_array",missed_array);
			savedInstanceState.putStringArray("added_array",added_array);
		}
		// Button labels and the status text are saved exactly as displayed, since the status can
		// include a count or move text that is not stored in any field.
		savedInstanceState.putString("checkwork",((Button)$(R.id.guarding_check)).getText().toString());
		savedInstanceState.putString("get_guard",((Button)$(R.id.get_guard)).getText().toString());
		savedInstanceState.putString("status",((TextView)$(R.id.guard_status)).getText().toString());
		board_rec.save_board_support(savedInstanceState,"board_");
		board_view.save_board_view(savedInstanceState,"bv_" );

		super.onSaveInstanceState(savedInstanceState);
	}
//	@Override public void onSaveInstanceState(Bundle savedInstanceState)

	@Override public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);

		request_flag=savedInstanceState.getInt("request_flag");
		problem_state=savedInstanceState.getInt("problem_state");
		move_number=savedInstanceState.getInt("move_number");
		// The assignment inside the condition restores the flag and, when it is true, reloads the
		// arrays and reapplies their highlights.
		if (set_color_for_missed=savedInstanceState.getBoolean("set_color_for_missed"))
		{
			missed_array=savedInstanceState.getStringArray("missed_array");
			added_array=savedInstanceState.getStringArray("added_array");
			color_bad_switches(missed_array);
			color_bad_switches(added_array);
		}
		Button button=$(R.id.guarding_check);
		button.setText(savedInstanceState.getString("checkwork"));
		// The check button is re-enabled in every state except the beginning one, where there is
		// no position to check.
		if (problem_state!=STATE_BEGINNING)
			button.setEnabled(true);
		button=$(R.id.get_guard);
		button.setText(savedInstanceState.getString("get_guard"));
		TextView tview=$(R.id.guard_status);
		tview.setText(savedInstanceState.getString("status"));

		// Both parts are restored under the same prefixes used in onSaveInstanceState, and the
		// view is then redrawn.
		board_view.restore_board_view(savedInstanceState,"bv_" );
		board_rec.restore_board_support(savedInstanceState,"board_");
		board_view.invalidate();
	}
//	@Override public void onRestoreInstanceState(Bundle savedInstanceState)

	@Override public void onAlertDialogClose(AlertDialog alert_dialog)
	{
		// Closing any alert dialog, including the ones for request errors, ends this screen with
		// RESULT_OK.
		Intent intent=new Intent();
		setResult(Activity.RESULT_OK,intent);
		finish();
	}
//	@Override public void onAlertDialogClose(AlertDialog alert_dialog)

}
//public class GuardActivity extends HenryActivity
