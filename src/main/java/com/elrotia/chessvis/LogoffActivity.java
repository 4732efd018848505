/*
 * Shows a logged-off screen, filling its title and done button with strings looked up by name, and
 * finishes the activity when logoff_done_click receives a view click.
 */
package com.elrotia.chessvis;

import android.os.Bundle;
import android.view.View;

public class LogoffActivity extends HenryActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        set_layout_direction();
        setContentView(R.layout.activity_logoff);
        findButton(R.id.logoff_done)
                .setText(get_string_by_name("universal_button_done"));
        findTextView(R.id.logoff_title)
                .setText(get_string_by_name("logged_off"));
    }

    public void logoff_done_click(View view) {

        //------------------------------------------------
        //  Finish this activity
        //------------------------------------------------
        finish();

    }

}
