/*
 * Shows a three-entry menu for a static board mode and routes taps. The first entry fetches the
 * user's piece and area options from a server script and hands them to GenericOptionsActivity for
 * picking; changed picks are posted back to the same script. The second entry opens
 * StaticBoardActivity and the third opens HelpActivity. Server URL and cookie are read from the
 * "chessvispref" shared preferences on each request, and replies arrive asynchronously through Ion
 * callbacks that fill the option arrays before the picker is launched. Leaving by Done, back or an
 * alert closing ends the activity with RESULT_OK.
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

import java.util.ArrayList;
import java.util.List;

public class StaticMenuActivity extends HenryActivity{
	
	/**
	 * Original and current values are both set from the server reply; only the original_* values
	 * are sent to the picker as its preselected entries.
	 */
	private String original_area;
	private String current_area;
	private String original_piece;
	private String current_piece;
	
	
	/**
	 * Built by splitting tab-separated server strings; the text arrays go to the picker as display
	 * lists and the value arrays as value lists.
	 */
	private String[] area_text_array;
	private String[] area_value_array;
	
	private String[] piece_text_array;
	private String[] piece_value_array;
			
	private final String PREFERENCE_FILE = "chessvispref";	
	/**
	 * Request codes for startActivityForResult; onActivityResult does not compare against them.
	 */
	private final int STATIC_OPTIONS_ACTIVITY_CODE = 107;
	private final int STATIC_BOARD_ACTIVITY_CODE = 109;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		set_layout_direction();
		setContentView(R.layout.activity_static_menu);
		setup_text();		
		setup_list();			
	}

	private void setup_text() {
		Button button_done = findButton(R.id.static_menu_done);
		TextView title = findTextView(R.id.static_menu_title);
		
		button_done.setText(get_string_by_name("universal_button_done"));		
		title.setText(get_string_by_name("static_board_title"));
	}
	
	/**
	 * The order matters: onItemClick maps positions 0, 1 and 2 to options, board and help, so this
	 * list must stay in step with its switch.
	 */
	public String[] build_static_menu_strings(){
		List<String> strings = new ArrayList<String>();
		strings.add(get_string_by_name("universal_options"));
		strings.add(get_string_by_name("static_menu_visualize"));
		strings.add(get_string_by_name("universal_help"));		
		return strings.toArray(new String[strings.size()]);
	}	
		
	private void setup_list() {
		String[] list_strings = build_static_menu_strings();
		ArrayAdapter<String> menu_list = new ArrayAdapter<String>(
				this, R.layout.list_element_menu, list_strings);
		ListView menu_view = $(R.id.static_menu_view);
		menu_view.setAdapter(menu_list);
		menu_view.setOnItemClickListener(this);		
	}
	
	/**
	 * Also reached from onBackPressed with a null view, so the view argument must not be used. An
	 * empty intent is returned as the result.
	 */
	public void static_menu_done( View view){
		Intent returned_intent = new Intent();
		setResult(RESULT_OK, returned_intent);
		finish();
	}
	
	@Override
	public void onBackPressed(){
		static_menu_done(null);
	}
	
	@Override
	public void onItemClick(ListView l, int position){
		// Positions outside 0 to 2 match no case and do nothing.
		switch(position){
		case 0:
			// The picker is not opened here; it starts only after the server reply is parsed.
			request_initial_static_options();
			break;
			
		case 1:
			Intent board_intent = new Intent(this, StaticBoardActivity.class);
			startActivityForResult(board_intent,STATIC_BOARD_ACTIVITY_CODE);
			break;
			
		case 2:
			Intent help_intent = new Intent(this, HelpActivity.class);
			help_intent.putExtra("page", "static" );
			startActivity(help_intent);
			break;
			
		}
	}
		
	@Override
	protected void onActivityResult( int request_code, int result_code, Intent data){
		super.onActivityResult(request_code, result_code, data);
		// Both child activities return here, and a save is sent only when the returned intent
		// carries "didchange" true. For example, a reply with didchange true, current1 "x" and
		// current2 "y" posts p=x and c=y.
		boolean did_change = false;
		
		did_change = data.getBooleanExtra("didchange", false);		
		if (did_change == false){
			return;
		}
		
		// current1 holds the piece pick and current2 the area pick, matching the groups set up in
		// setup_call_to_generic_options.
		String new_piece = data.getStringExtra("current1");
		String new_area = data.getStringExtra("current2");
		
		request_save_static_options(new_piece, new_area);			
	}
	
	private void request_initial_static_options(){
		String url = getSharedPreferenceString(PREFERENCE_FILE, "url");
		String cookie = getSharedPreferenceString(PREFERENCE_FILE, "cookie");
		int dummy = getSharedPreferenceInt(PREFERENCE_FILE, "dummy", 0);
		
		// Uses the same script as the save but sends p and c as "0". The reply's fields fill the
		// arrays, and the timeout is 30000 ms.
		Ion.with(this)
		.load(url + "get50_set_staticoptions.php")
		.setHeader("Connection", "close")
		.setTimeout(30000)		
		.setBodyParameter("p", "0")
		.setBodyParameter("c", "0")
		.setBodyParameter("cook","3" )
		.setBodyParameter("cookie", cookie)
		.setBodyParameter("dummy", String.valueOf(dummy))
		.asJsonObject()
		.setCallback(new FutureCallback<JsonObject>(){
			@Override
			public void onCompleted(Exception e, JsonObject result) {
				process_initial_static_options_callback(e, result);				
			}
		});
	}
	
	private void process_initial_static_options_callback(Exception e, JsonObject result){
		// A network or parse failure and a server-side "error" field both stop here before any
		// field is read, so the picker is not opened.
		if (e != null){
			show_io_error(e, null, "initial static options");
			return;
		}
		
		if (result.has("error")){
			show_io_error(null, result, "initial static options");
			return;
		}
		
		// Each of ctext, cvalue, c, ptext, pvalue and p must be present. A tab-separated string
		// such as "a\tb\tc" becomes {"a","b","c"}.
		String tabbed_area_text_string = result.get("ctext").getAsString();
		area_text_array = tabbed_area_text_string.split("\t");
		
		String tabbed_area_value_string = result.get("cvalue").getAsString();
		area_value_array = tabbed_area_value_string.split("\t");
		
		String current_area_string = result.get("c").getAsString();
		original_area = current_area_string;
		current_area = current_area_string;
				
		
		String tabbed_piece_text_string = result.get("ptext").getAsString();
		piece_text_array = tabbed_piece_text_string.split("\t");
		
		String tabbed_piece_value_string = result.get("pvalue").getAsString();
		piece_value_array = tabbed_piece_value_string.split("\t");
				
		String current_piece_string = result.get("p").getAsString();
		original_piece = current_piece_string;
		current_piece = current_piece_string;
				
		setup_call_to_generic_options();
	}

	private void setup_call_to_generic_options(){
		Intent pick_intent = new Intent(this, GenericOptionsActivity.class);
		// Group 1 carries pieces and group 2 areas; onActivityResult reads current1 and current2
		// back in that same order.
		pick_intent.putExtra("count", 2);
		pick_intent.putExtra("lines",4);
		pick_intent.putExtra("title", get_string_by_name("static_options_title"));
		pick_intent.putExtra("heading1", get_string_by_name("static_options_pieces"));
		pick_intent.putExtra("heading2", get_string_by_name("static_options_area"));		
		pick_intent.putExtra("display1", piece_text_array);
		pick_intent.putExtra("value1", piece_value_array);
		pick_intent.putExtra("current1", original_piece);			
		pick_intent.putExtra("display2", area_text_array);
		pick_intent.putExtra("value2", area_value_array);
		pick_intent.putExtra("current2", original_area);
		startActivityForResult(pick_intent, STATIC_OPTIONS_ACTIVITY_CODE);	
	}
	
	/**
	 * A successful save shows nothing; only failures are reported.
	 */
	private void process_save_static_options_callback(Exception e, JsonObject result){
		if (e != null){
			show_io_error(e, null, "save static options");
			return;
		}
		
		if (result.has("error")){
			show_io_error(null, result, "save static options");
			return;
		}		
	}
	
	private void request_save_static_options(String new_piece, String new_area){
		String url = getSharedPreferenceString(PREFERENCE_FILE, "url");
		String cookie = getSharedPreferenceString(PREFERENCE_FILE, "cookie");
		int dummy = getSharedPreferenceInt(PREFERENCE_FILE, "dummy", 0);
		
		Ion.with(this)
		.load(url + "get50_set_staticoptions.php")
		.setHeader("Connection", "close")
		.setTimeout(30000)		
		.setBodyParameter("p", new_piece)
		.setBodyParameter("c", new_area)
		.setBodyParameter("cook","3" )
		.setBodyParameter("cookie", cookie)
		.setBodyParameter("dummy", String.valueOf(dummy))
		.asJsonObject()
		.setCallback(new FutureCallback<JsonObject>(){
			@Override
			public void onCompleted(Exception e, JsonObject result) {
				process_save_static_options_callback(e, result);				
			}
		});
	}
	
	@Override
	public void onAlertDialogClose(android.app.AlertDialog alert){
		Intent returned_intent = new Intent();
		setResult(RESULT_OK, returned_intent);
		finish();
	}		
}
