package com.elrotia.chessvis;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

//
// onCreate() - activity API
// request_game_history() - I/O routine
// process_game_history_callback(Exception io_error, JsonObject json) - process I/O
//
// onItemClick(ListView listView, int pos) - opens the review of the clicked game



public class BlindHistoryActivity extends HenryActivity
{

	private String PREFERENCE_FILE = "chessvispref";

	private final int REVIEW_ACTIVITY_CODE = 108;		// final activity code

	/**
	 * Parallel arrays with one entry per game, split from tab-separated server fields. Index i in
	 * every array describes the same game.
	 */
	String[] id;						// id to retrieve game
	String[] blindness;					// blindfold setting
	String[] moves;						// moves count

	String[] engine;					// engine name
	String[] skill;						// engine skill
	String[] date;						// displayed date

	String[] color;						// color the user played
	String[] score;						// game result

	String[] reveal;					// reveal count, "0" when nothing was revealed


	/**
	 * Row count for the adapter. Every array must hold at least this many entries.
	 */
	int game_count = 0;					// number of entries that I have in history



	// these are the strings that I support here

	String result_word_string;
	String moves_word_string;
	String reveal_word_string;



	@Override											// Activity API
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);

		set_layout_direction ();

		setContentView (R.layout.activity_blind_history);


		setup_text ();


		request_game_history ();


	} // onCreate(Bundle savedInstanceState) - Activity API


	 private void setup_text ()
	 {
		 result_word_string = get_string_by_name ("blindfold_result_string");
		 moves_word_string = get_string_by_name ("server_moves");
		 reveal_word_string = get_string_by_name ("universal_button_reveal");


		 findTextView(R.id.blind_history_title).setText(get_string_by_name("blind_history_title"));

	 } // setup_text


	// request - blindfold game history from server

	private void request_game_history ()											// request_game_history()
	{
		String url = getSharedPreferenceString (PREFERENCE_FILE, "url");
		String cookie = getSharedPreferenceString (PREFERENCE_FILE, "cookie");
		String dummy_string = String.valueOf (getSharedPreferenceInt (PREFERENCE_FILE, "dummy", 0));
		// Whole seconds since the epoch, e.g. 1234567 ms becomes "1234".
		String time_string = String.valueOf (System.currentTimeMillis () / 1000);			// seconds


		Ion.with (this)
				.load (url + "get51_blind_history.php")
				.setHeader ("Connection", "close")
				.setTimeout (30 * 1000)
				.setBodyParameter("cook", "3")
				.setBodyParameter("cookie", cookie)
				.setBodyParameter("dummy", dummy_string)
				.setBodyParameter("time", time_string)
				.asJsonObject()
				.setCallback(new FutureCallback<JsonObject> () {
					@Override
					public void onCompleted (Exception e, JsonObject result) {
						// do stuff with the result or error

						process_game_history_callback (e, result);
					}
				});

	} // request_game_history()



	private void process_game_history_callback (Exception io_error, JsonObject json)		// process_game_history_callback()
	{
		// io_error is checked first because json is null when the request fails.
		if (io_error != null) { show_io_error (io_error, null, "import info"); return; } 		// json will be null
		if (json.has("error")) { show_io_error (null, json, "import info"); return; }



		update_cookie (json);


		// game_count arrives separately from the arrays and bounds the loop below and the row
		// count. A value of 0 gives an empty list.
		game_count = json.get ("game_count").getAsInt ();


		id = json.get ("id").getAsString().split("\t");
		blindness = json.get ("blindness").getAsString().split("\t");
		moves = json.get ("moves").getAsString().split("\t");

		engine = json.get ("engine").getAsString().split("\t");
		skill = json.get ("skills").getAsString().split("\t");
		date = json.get ("date").getAsString().split("\t");

		color = json.get ("color").getAsString().split("\t");
		score = json.get ("score").getAsString().split("\t");

		reveal = json.get ("reveal").getAsString().split("\t");


		// lookup local code

		for (int i=0; i < game_count; i++)
		{
			// Only color and blindness arrive as server codes needing local expansion. This is
			// done once per response, before any row is built.
			color[i] = expand_server_string (color[i]);
			blindness[i] = expand_server_string (blindness[i]);

		} // for i


		ListView games = findById(R.id.game_list_view);
		// The arrays are all set by now. The new adapter reads them through getCount and getView.
		setup_list ();

		games.invalidate();


	} // process_game_history_callback()



	private void setup_list ()											// setup_list()
	{
		// define a custom adapter to fill in the listview

		ListView games = findById(R.id.game_list_view);
		// No backing list is passed, because getCount and getView read the activity's arrays
		// instead.
		games.setAdapter(new CustomAdapter(this, R.id.download_date_text));
		games.setOnItemClickListener(this);
		games.setChoiceMode (ListView.CHOICE_MODE_SINGLE);



	} // setup_list()


	// onItemClick() - event handler for an item clicked in the list view; opens the review of that game

	@Override
	public void onItemClick (ListView listView, int pos)
	{


		// pos is the row position, the same index used for all the arrays.
		String gameid = id[pos];


		Intent i = new Intent (BlindHistoryActivity.this, BlindReviewActivity.class);
		i.putExtra ("id", gameid);


		startActivityForResult (i, REVIEW_ACTIVITY_CODE);



	} // onItemClick()



	// //////////////////////////////////////////////////////////////////////////////
	// 									CUSTOM ADAPTER
	// //////////////////////////////////////////////////////////////////////////////


	// the ViewHolder is cached in its row widget


	public class CustomAdapter extends ArrayAdapter													// CustomAdapter
	{

		@Override
		public int getCount ()										// getCount()
		{
			return game_count;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public int getItemViewType (int position) {
			return 0;
		}

		@Override
		public long getItemId (int position) {
			return position;
		}


		public CustomAdapter (Context context, int textViewResourceId)
		{
			super(context, textViewResourceId);
		}


		@Override
		public View getView (int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			View rowView = convertView;

			if (rowView == null) {

				// need a new holder

				holder = new ViewHolder(position);

				rowView = LayoutInflater.from(getContext()).inflate(R.layout.list_element_blind_game, null);

				holder.textview1 = rowView.findViewById(R.id.blind_game_text1);
				holder.textview2 = rowView.findViewById(R.id.blind_game_text2);
				holder.textview3 = rowView.findViewById(R.id.blind_game_text3);



				rowView.setTag (holder);
			}
			else
			{
				// holder from previous
				holder = (ViewHolder) rowView.getTag ();
			}


			// A recycled holder takes the position of the row it now shows.
			holder.position = position;



			// update this row

			String reveal_string = (reveal[position].equals ("0")) ? "   " : (" " + reveal_word_string + "=" + reveal[position] + " ");
			// A reveal count of "0" leaves just three spaces. Otherwise, e.g. "2", the text "
			// <reveal word>=2 " goes between the engine and the result.
			holder.textview1.setText(date[position]);
			holder.textview2.setText (color[position] + "/" + blindness[position] + "  " + moves[position] + " " + BlindHistoryActivity.this.moves_word_string);
			holder.textview3.setText (engine[position] + "(" + skill[position] + ")" + reveal_string + result_word_string + "=" + score[position]);

			return (rowView);

		} // getView()


	} // CustomAdapter class




	public class ViewHolder
	{
		int position;


		TextView textview1;
		TextView textview2;
		TextView textview3;



		public ViewHolder (int pos)
		{
			super ();
			position = pos;
		}

	} // ViewHolder class



} // BlindHistoryActivity
