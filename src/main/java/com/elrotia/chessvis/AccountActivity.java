package com.elrotia.chessvis;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;
import java.util.List;

import stanford.androidlib.SimpleDialog;
import stanford.androidlib.SimplePreferences;

//
// onCreate() - activity API
// onActivityResult(int activity, int result, Intent intent) - activity API
// request_account_preferences() - I/O routine
// process_account_preferences_callback(Exception io_error, JsonObject json) - process I/O
//
// request_update_account_preference(String name, String value) - I/O routine
// process_update_account_preference_callback(Exception io_error, JsonObject json) - process I/O



public class AccountActivity extends HenryActivity {

	/**
	 * Shared preferences file that holds the server url, the cookie and the dummy flag.
	 * BlindHistoryActivity reads the same file.
	 */
	private String PREFERENCE_FILE = "chessvispref";

	/**
	 * These values match the index passed to start_next_activity (0 login, 1 register, 2 logoff, 3
	 * coordinates, 4 puzzles).
	 */
	private final int DO_LOGIN = 0;
	private final int DO_REGISTER = 1;
	private final int DO_LOGOFF = 2;
	private final int DO_COORDINATES = 3;
	private final int DO_PUZZLES = 4;

	/**
	 * onActivityResult switches on these request codes to tell which child activity returned.
	 */
	private final int LOGOFF_ACTIVITY_CODE = 105;
	private final int REGISTER_ACTIVITY_CODE = 106;
	private final int LOGIN_ACTIVITY_CODE = 107;
	private final int BOARD_COORDINATE_ACTIVITY_CODE = 109;
	private final int PUZZLE_ACTIVITY_CODE = 110;			// final activity code

	String[] coordinate_value_array;
	String[] coordinate_string_array;
	int coordinate_index;
	String current_coordinate;
	String[] puzzle_value_array;
	String[] puzzle_string_array;
	int puzzle_index;
	String current_puzzle;
	/**
	 * Nonzero means not logged on. setup_list reloads it from preferences, and it decides both
	 * which free entries appear and how clicks are mapped.
	 */
	int dummy;

	/**
	 * 1 for a subscriber, taken from the intent extra. Logoff sets it back to 0.
	 */
	int user_is_a_subscriber = 0;
	/**
	 * Set while the non-subscriber alert is up, so that closing that alert does not finish the
	 * activity.
	 */
	Boolean showing_subscriber_dialog = false;

	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);


		setContentView(R.layout.activity_account);

		// a subscriber's preferences are requested from the server first; the list is then
		// built in the callback. Everyone else gets the list right away.


		user_is_a_subscriber = getIntent ().getIntExtra("is_subscriber", 0);
		if (user_is_a_subscriber == 1)
		{
			request_account_preferences ();

			// list is entered on process_account_preferences_callback
		}
		else setup_list ();


	} // onCreate(Bundle savedInstanceState) - Activity API




	/**
	 * One row of the account menu. index is the 1-based position given by setup_list, and the
	 * click handler maps it to an action.
	 */
	public class menu_entry
	{
		String name;
		int entry_type;

		int index;
		boolean selected;

		/**
		 * Once set, this entry is drawn with the selected background whenever getView runs for it.
		 */
		boolean menu_select;				// highlight this one
		/**
		 * The holder that last drew this entry. It is null until the entry is first drawn, and the
		 * click handler uses it to reset the old highlight.
		 */
		ViewHolder view_holder;

		public menu_entry (int entry_type, String name, int index)
		{
			super ();

			this.name = name;
			this.entry_type = entry_type;

			this.index = index;
			selected = false;

			view_holder = null;
		}

	} // menu_entry class






	/**
	 * These double as adapter view types. getViewTypeCount returns 2, so entry types must stay 0
	 * or 1.
	 */
	public static final int MENU_SEPARATOR = 0;
	public static final int MENU_TEXT_ONLY = 1;




	public String[] build_menu_headings ()
	{
		List<String> string_list = new ArrayList<String>();

		String menu_preferences_subscriber_heading = get_string_by_name ("puzzle_menu_subscriber_heading");
		string_list.add ("*** " + menu_preferences_subscriber_heading);


		return string_list.toArray(new String [string_list.size()]);

	} // build_menu_headings()



	public String[] build_menu_free ()
	{
		List<String> string_list = new ArrayList<String>();



		// these menu items don't require a subscription


		if (dummy != 0)
		{
			// not logged on: offer login and register

			string_list.add (get_string_by_name ("universal_login"));
			string_list.add (get_string_by_name ("universal_register"));
		}
		else
		{
			// logged on user

			string_list.add (get_string_by_name ("main_menu_logoff"));
		}




		return string_list.toArray(new String [string_list.size()]);

	} // build_menu_free()


	public String[] build_menu_subscriber ()
	{

		List<String> string_list = new ArrayList<String>();



		String coordinate_string = get_string_by_name ("board_coordinates") + " (";
		// Only subscribers have the arrays, which the preferences callback fills. Everyone else
		// gets a fixed label, so the arrays are never indexed while null.
		coordinate_string += (user_is_a_subscriber == 1) ? expand_server_string (coordinate_string_array[coordinate_index]) : get_string_by_name ("server_inside");
		coordinate_string += ")";
		string_list.add (coordinate_string);


		String puzzle_string = get_string_by_name ("puzzle_count_target") + " (";
		puzzle_string += (user_is_a_subscriber == 1) ? expand_server_string (puzzle_string_array[puzzle_index]) : get_string_by_name ("server_none");
		puzzle_string += ")";
		string_list.add (puzzle_string);



		return string_list.toArray(new String [string_list.size()]);

	} // build_menu_subscriber()




	private void setup_list ()											// setup_list()
	{
		// This must be read before build_menu_free, which picks its entries from dummy. The click
		// handler relies on the same value.
		dummy = getSharedPreferenceInt (PREFERENCE_FILE, "dummy", 0);

		String[] menu_heading_strings = build_menu_headings ();
		String[] menu_free_strings = build_menu_free ();
		String[] menu_subscriber_strings = build_menu_subscriber ();

		findButton (R.id.account_menu_done).setText (get_string_by_name ("universal_button_done"));

		((TextView) $(R.id.account_title)).setText (get_string_by_name ("myaccount_heading"));

		// size the menu to just fill this string array; entries are numbered from 1

		items = new menu_entry [menu_free_strings.length + 1 + menu_subscriber_strings.length];
		item_count = 0;


		// MENU FREE

		for (int free_i = 0; free_i < menu_free_strings.length; free_i++)
		{
			// Java evaluates the index item_count++ before the right side, so each entry gets the
			// incremented count. Logged on gives logoff=1, heading=2, coordinates=3, puzzles=4.
			// Logged off gives login=1, register=2, heading=3, coordinates=4, puzzles=5.
			items[item_count++] = new menu_entry (MENU_TEXT_ONLY, menu_free_strings[free_i], item_count);
		}

		// MENU HEADING - subscriber

		items[item_count++] = new menu_entry (MENU_SEPARATOR, menu_heading_strings[0], item_count);

		// MENU SUBSCRIBER

		for (int subscriber_i = 0; subscriber_i < menu_subscriber_strings.length; subscriber_i++) {
			items[item_count++] = new menu_entry (MENU_TEXT_ONLY, menu_subscriber_strings[subscriber_i], item_count);
		}


		ListView items_in_menu = $(R.id.account_menu);
		// The adapter keeps this array, and its getCount reads item_count.
		items_in_menu.setAdapter(new CustomAdapter(this, R.id.list_element_text, items));


	} // setup_list()


	menu_entry selected_menu_item;			// currently selected menu item
	String selected_menu_item_index;



	public void list_element_text_click (View v)
	{
		// this is getting the LinearLayout for the clicked item first, and then it gets the ViewHolder for the item:

		LinearLayout ll = (LinearLayout) v.getParent ();
		// This assumes the clicked view's parent is the row layout that getView tagged with its
		// ViewHolder.
		ViewHolder vh = (ViewHolder) ll.getTag ();


		if (selected_menu_item != null && selected_menu_item.view_holder != null)
		{
			selected_menu_item.view_holder.text_view.setBackgroundResource(R.color.list_element_text_only_background);
			selected_menu_item.menu_select = false;
		}

		selected_menu_item = vh.entry;

		vh.entry.menu_select = true;					// set this flag, quick setting of this text row


		// These indices follow the numbering in setup_list. The heading (2 or 3) has no action.
		if (dummy == 0)
		{
			// logged on: logoff, heading, coordinates, puzzles
			if (vh.entry.index == 1) start_next_activity (DO_LOGOFF);
			else if (vh.entry.index == 3) start_next_activity (DO_COORDINATES);
			else if (vh.entry.index == 4) start_next_activity (DO_PUZZLES);
		}
		else
		{
			if (vh.entry.index == 1) start_next_activity (DO_LOGIN);
			else if (vh.entry.index == 2) start_next_activity (DO_REGISTER);
			else if (vh.entry.index == 4) start_next_activity (DO_COORDINATES);
			else if (vh.entry.index == 5) start_next_activity (DO_PUZZLES);
		}

	} // list_element_text_click

	// //////////////////////////////////////////////////////////////////////////////
	// 									CUSTOM ADAPTER
	// //////////////////////////////////////////////////////////////////////////////


	// the ViewHolder class holds the information that will be used by widget event routines

	// //////////////////////////////////////////////////////////////////////////////

	menu_entry[] items;
	int item_count;


	public class CustomAdapter extends ArrayAdapter													// CustomAdapter
	{
		menu_entry[] menu_entries;

		@Override
		public int getCount ()										// getCount()
		{
			// This equals items.length once setup_list has finished.
			return item_count;
		}

		@Override
		public int getItemViewType (int position)					// getItemViewType()
		{
			// The result must stay below getViewTypeCount. ListView hands back a convertView only
			// for the same type, so a recycled row always has the matching layout.
			return menu_entries[position].entry_type;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}


		public CustomAdapter (Context context, int textViewResourceId, menu_entry[] entries)
		{
			super(context, textViewResourceId, entries);
			menu_entries = entries;
		}

		@Override
		public View getView (int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			View rowView = convertView;

			menu_entry entry = menu_entries[position];



			if (rowView == null) {


				// need a new holder

				holder = new ViewHolder(entry);

				switch (entry.entry_type)
				{
					case MENU_TEXT_ONLY:
						rowView = LayoutInflater.from(getContext()).inflate(R.layout.list_element_text_only, null);
						break;
					case MENU_SEPARATOR:
						rowView = LayoutInflater.from(getContext()).inflate (R.layout.list_element_separator_red, null);
						break;
				}

				holder.text_view = rowView.findViewById(R.id.list_element_text);
				rowView.setTag (holder);
			}
			else {

				// holder from previous
				holder = (ViewHolder) rowView.getTag ();

			}


			// A recycled holder must be pointed at the entry now shown.
			holder.entry = entry;

			holder.text_view.setText(entry.name);



			// highlight the selected entry; separators keep their own background

			if (entry.menu_select) holder.text_view.setBackgroundResource(R.color.list_element_text_only_selected_background);
			else
			{
				// Separators keep their layout background. Text rows are reset because a recycled
				// row may still carry the selected colour.
				if (entry.entry_type != MENU_SEPARATOR) holder.text_view.setBackgroundResource(R.color.list_element_text_only_background);
			}

			// copy the view_holder into the entry

			entry.view_holder = holder;

			return (rowView);

		} // getView()


	} // CustomAdapter class




	public class ViewHolder
	{
		TextView text_view;
		menu_entry entry;

		public ViewHolder (menu_entry entry)
		{
			super ();
			this.entry = entry;
		}
	}



	private void show_non_subscriber ()
	{
		// Set before showing, so onAlertDialogClose can tell this dialog apart.
		showing_subscriber_dialog = true;
		SimpleDialog.with(this).showAlertDialog(get_string_by_name ("preference_not_subscriber_message") + "\n\n" + get_string_by_name ("suggest_subscribe_for_month"));
	}


	private void start_next_activity (int index)
	{
		// coordinates and puzzles are only available to subscribers


		if (index == DO_COORDINATES || index == DO_PUZZLES)
		{
			// Non-subscribers get a message instead of a list, since their value arrays were never
			// filled.
			if (user_is_a_subscriber == 0)
			{
				show_non_subscriber ();				// message that the option needs a subscription
				return;
			}
		}


		switch (index)
		{
			case DO_LOGIN:
				startActivityForResult (new Intent(this, LoginActivity.class), LOGIN_ACTIVITY_CODE);
				break;
			case DO_REGISTER:
				startActivityForResult (new Intent(this, RegisterActivity.class), REGISTER_ACTIVITY_CODE);
				break;
			case DO_LOGOFF:
				// clear the cookie and fall back to the dummy user

				SimplePreferences.with(this).setShared(PREFERENCE_FILE, "cookie", "");					// this is the cookie from this server
				// The cookie is cleared and dummy set to 1 before LogoffActivity starts, so the
				// menu rebuilt on return offers login and register again.
				SimplePreferences.with(this).setShared(PREFERENCE_FILE, "dummy", 1);

				// Resetting this makes the rebuilt subscriber rows show fixed labels and blocks
				// the coordinate and puzzle options.
				user_is_a_subscriber = 0;

				startActivityForResult (new Intent(this, LogoffActivity.class), LOGOFF_ACTIVITY_CODE);
				break;
			case DO_COORDINATES:
				coordinate_list ();
				break;
			case DO_PUZZLES:
				puzzle_list ();
				break;

		} // index


	} // start_next_activity()






	/**
	 * Closing any other alert dialog ends this activity with RESULT_OK.
	 */
	@Override
	public void onAlertDialogClose (AlertDialog dialog)
	{
		// dismiss the activity, unless this was the non-subscriber dialog

		if (showing_subscriber_dialog)
		{
			showing_subscriber_dialog = false;
		}
		else
		{
			// tell the parent that I'm done

			setResult (RESULT_OK, new Intent ());
			finish ();
		}

	} // onAlertDialogClose()


	public void account_menu_done (View view)
	{
		// tell the parent that I'm done

		setResult (RESULT_OK, new Intent ());
		finish ();
	}



	@Override											// Activity API
													public void onBackPressed()
																								{
																									// Back returns the same RESULT_OK as the Done
																									// button.
																									account_menu_done (null);		// should close this out also
																								}


	// onActivityResult() - when a started activity has completed
	//
	// REGISTER/LOGIN - if the user logged on, this activity is closed as well.
	// LOGOFF - the menu is rebuilt for the logged off user.
	// COORDINATES/PUZZLES - a changed selection is sent to the server.


	@Override
	protected void onActivityResult (int activity, int result, Intent intent)
	{
		super.onActivityResult (activity, result, intent);					// invite Base to look at this one


		int login;

		switch (activity)
		{
			case REGISTER_ACTIVITY_CODE:								// REGISTER_ACTIVITY_CODE
			case LOGIN_ACTIVITY_CODE:									// LOGIN_ACTIVITY_CODE

				// "login" equal to 1 means the child logged the user in. This activity then closes
				// too.
				login = intent.getIntExtra ("login", 0);

				if (login == 1)
				{
					onBackPressed ();			// emulate user pressing back button - end this activity
				}

				break;

			case LOGOFF_ACTIVITY_CODE:

				// by the time I get here the cookie is empty and the user is logged off

				setup_list ();				// dummy is set again, so the login/register options come back

				break;

			case BOARD_COORDINATE_ACTIVITY_CODE:

				// activity result bundle

				Boolean did_change = intent.getBooleanExtra ("didchange", false);
				// An unchanged selection sends nothing to the server.
				if (!did_change) return;

				int selected = intent.getIntExtra ("selected", 0);
				// "selected" indexes the value array, which runs parallel to the display array
				// shown in the list.
				request_update_account_preference ("coordinate", this.coordinate_value_array[selected]);
				// The boards read the coordinate style from the "coor" preference.
				setSharedPreference (PREFERENCE_FILE, "coor", this.coordinate_value_array[selected]);

				break;

			case PUZZLE_ACTIVITY_CODE:

				// activity result bundle

				did_change = intent.getBooleanExtra ("didchange", false);
				if (!did_change) return;

				selected = intent.getIntExtra ("selected", 0);
				request_update_account_preference ("puzzle_count", this.puzzle_value_array[selected]);

				break;

			default:
				break;

		} // activity


	} // onActivityResult()



	// request - account preferences from server



	private void request_account_preferences ()											// request_account_preferences()
	{
		// The stored url is a prefix, and the script name is appended to it directly.
		String url = getSharedPreferenceString (PREFERENCE_FILE, "url");
		String cookie = getSharedPreferenceString (PREFERENCE_FILE, "cookie");
		String dummy_string = String.valueOf (getSharedPreferenceInt (PREFERENCE_FILE, "dummy", 0));


		// The timeout is 30,000 ms. The reply or the error arrives in
		// process_account_preferences_callback.
		Ion.with (this)
				.load (url + "get72_account_preferences.php")
				.setHeader ("Connection", "close")
				.setTimeout (30 * 1000)
				.setBodyParameter("cook", "3")
				.setBodyParameter("cookie", cookie)
				.setBodyParameter("dummy", dummy_string)
				.asJsonObject()
				.setCallback(new FutureCallback<JsonObject> () {
					@Override
					public void onCompleted (Exception e, JsonObject result) {
						// do stuff with the result or error

						process_account_preferences_callback (e, result);
					}
				});



	} // request_account_preferences()




	private void process_account_preferences_callback (Exception io_error, JsonObject json)		// process_account_preferences_callback()
	{
		// io_error is checked first because json is null when the request fails.
		if (io_error != null) { show_io_error (io_error, null, "get account preferences"); return; } 		// json will be null
		if (json.has("error")) { show_io_error (null, json, "get account preferences"); return; }



		update_cookie (json);


		// Strings and values are parallel tab-separated lists: value_array[i] is what the server
		// stores for label string_array[i]. String.split drops trailing empty entries, so "a\tb\t"
		// gives two.
		coordinate_string_array = json.get("coordinate_strings").getAsString().split("\t");
		coordinate_value_array = json.get("coordinate_values").getAsString().split("\t");


		current_coordinate = json.get("coordinate_initial").getAsString();
		// This is the index of the server's current value. It drives the menu label and the list's
		// starting selection.
		coordinate_index = match_value_index (current_coordinate, coordinate_value_array);


		puzzle_string_array = json.get("puzzle_strings").getAsString().split("\t");
		puzzle_value_array = json.get("puzzle_values").getAsString().split("\t");


		current_puzzle = json.get("puzzle_initial").getAsString();
		puzzle_index = match_value_index (current_puzzle, puzzle_value_array);


		// setup_list must run only after all four arrays and both indexes are set.
		setup_list ();							// builds the menu from the arrays returned by this "get" operation


	} // process_account_preferences_callback()





	// BOARD COORDINATES SELECTION

	public void coordinate_list ()
	{
		Intent i = new Intent (AccountActivity.this, GenericListActivity.class);
		// put two arrays into this intent and then get them back out

		i.putExtra("title", get_string_by_name ("board_coordinates"));
		i.putExtra("display", coordinate_string_array);
		i.putExtra("value", coordinate_value_array);
		// GenericListActivity returns "didchange" and "selected", which onActivityResult reads.
		i.putExtra("current_index", coordinate_index);

		startActivityForResult (i, BOARD_COORDINATE_ACTIVITY_CODE);


	} // coordinate_list()



	// DO_PUZZLES

	public void puzzle_list ()
	{
		Intent i = new Intent (AccountActivity.this, GenericListActivity.class);
		// put two arrays into this intent and then get them back out

		i.putExtra ("title", get_string_by_name ("puzzle_count_target"));
		i.putExtra ("display", puzzle_string_array);
		i.putExtra ("value", puzzle_value_array);
		i.putExtra ("current_index", puzzle_index);

		startActivityForResult (i, PUZZLE_ACTIVITY_CODE);


	} // puzzle_list()




	private void request_update_account_preference (String name, String value)											// request_update_account_preference()
	{
		String url = getSharedPreferenceString (PREFERENCE_FILE, "url");
		String cookie = getSharedPreferenceString (PREFERENCE_FILE, "cookie");
		String dummy_string = String.valueOf (getSharedPreferenceInt (PREFERENCE_FILE, "dummy", 0));

		Ion.with(this)
				.load(url + "set72_options_individually.php")
				.setHeader("Connection", "close")
				.setTimeout(30 * 1000)
				.setBodyParameter("name", name)									// options_variable
				.setBodyParameter("value", value)
				.setBodyParameter("cook", "3")
				.setBodyParameter("cookie", cookie)
				.setBodyParameter("dummy", dummy_string)
				.asJsonObject()
				.setCallback(new FutureCallback<JsonObject> () {
					@Override
					public void onCompleted (Exception e, JsonObject result) {
						// do stuff with the result or error

						process_update_account_preference_callback (e, result);
					}
				});



	} // request_update_account_preference()


	private void process_update_account_preference_callback (Exception io_error, JsonObject json)		// process_update_account_preference_callback()
	{
		if (io_error != null) { show_io_error (io_error, null, "update account preferences"); return; } 		// json will be null
		if (json.has("error")) { show_io_error (null, json, "update account preferences"); return; }


		update_cookie (json);


		// Preferences are fetched again, so the rebuilt menu shows the value just saved.
		request_account_preferences ();


	} // process_update_account_preference_callback()



} // class AccountActivity
