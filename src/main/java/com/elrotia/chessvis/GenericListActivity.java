/*
 * A single-choice list screen: the intent supplies a title, display strings and a starting index,
 * and the screen returns the chosen index. On a fresh start, onCreate reads the intent, and after
 * recreation onRestoreInstanceState rebuilds the same state. The save button and the back key both
 * end through generic_list_done, which returns RESULT_OK with the selection and whether it differs
 * from the starting index.
 */
package com.elrotia.chessvis;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

public class GenericListActivity extends HenryActivity
{
	String[] displays;
	/**
	 * Carried through save and restore with displays but not read elsewhere in this class.
	 */
	String[] values;
	String title;
	int current_index;
	/**
	 * The starting index, kept to report whether the user changed the choice.
	 */
	int original_index;

	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		set_layout_direction();
		setContentView(R.layout.activity_generic_list);
		setup_text();
		// After recreation the fields come from onRestoreInstanceState instead, so the intent is
		// not read again.
		if (savedInstanceState == null)
		{
			load_values(getIntent());
			setup_list();
		}
	}

	private void load_values(Intent intent)
	{
		title = intent.getStringExtra("title");
		displays = intent.getStringArrayExtra("display");
		values = intent.getStringArrayExtra("value");
		current_index = intent.getIntExtra("current_index",0);
		original_index = current_index;
		// Expanded in place; the saved state holds the expanded strings, so a restore does not
		// expand them twice.
		for (int loop = 0; loop < displays.length; loop++)
			displays[loop] = expand_server_string(displays[loop]);
	}

	private void setup_list()
	{
		TextView generic_list_title = findById(R.id.generic_list_title);
		generic_list_title.setText(title);
		ListView view = findById(R.id.generic_list_view);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,R.layout.generic_list_radiobutton,displays);
		view.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		view.setAdapter(adapter);
		view.setItemChecked(current_index,true);
		// Scrolls so that one row above the checked item is visible: index 5 puts row 4 at the
		// top.
		view.setSelection(current_index == 0 ? 0 : current_index - 1 );
		view.setOnItemClickListener(this);
	}

	private void setup_text()
	{
		Button generic_list_save = findButton(R.id.generic_list_save);
		generic_list_save.setText(get_string_by_name("universal_button_save"));
	}

	@Override public void onItemClick(ListView view, int position)
	{
		// Only the index is recorded; nothing is returned until generic_list_done runs.
		current_index = position;
	}

	public void generic_list_done(View button)
	{
		Intent intent = new Intent();
		// didchange lets the caller skip work when the user picked the starting item again.
		intent.putExtra("didchange",original_index != current_index);
		intent.putExtra("selected",current_index);
		setResult(RESULT_OK,intent);
		finish();
	}

	/**
	 * Back saves the current choice instead of cancelling.
	 */
	@Override public void onBackPressed() { generic_list_done(null); }

	@Override public void onSaveInstanceState(Bundle outState)
	{
		// These keys differ from the intent's keys; onRestoreInstanceState reads the same ones
		// written here.
		outState.putStringArray("displays",displays);
		outState.putStringArray("values",values);
		outState.putString("title",title);
		outState.putInt("current_index",current_index);
		outState.putInt("original_index",original_index);
		super.onSaveInstanceState(outState);
	}

	@Override public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		displays = savedInstanceState.getStringArray("displays");
		values = savedInstanceState.getStringArray("values");
		title = savedInstanceState.getString("title");
		current_index = savedInstanceState.getInt("current_index");
		original_index = savedInstanceState.getInt("original_index");
		setup_list();
	}
}
