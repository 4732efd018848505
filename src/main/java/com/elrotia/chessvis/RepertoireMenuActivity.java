/*
 * Presents the repertoire tools as a fixed seven-item list and opens the matching screen for each
 * tapped position. build_repertoire_menu sets the item order and onItemClick maps positions 0 to 6
 * to screens in that same order, so the two must change together. Child results are ignored, and
 * both the done button and back key close the menu with RESULT_OK.
 */
package com.elrotia.chessvis;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class RepertoireMenuActivity extends HenryActivity {
    private final String PREFERENCE_FILE = "chessvispref";
    private final int REPERTOIRE_WINLOSS_ACTIVITY_CODE = 101;
    private final int REPERTOIRE_WINLOSS_REP_BUILDER_ACTIVITY_CODE = 102;
    private final int REPERTOIRE_ENGINE_ACTIVITY_CODE = 103;
    private final int REPERTOIRE_ENGINE_REP_BUILDER_ACTIVITY_CODE = 104;
    private final int REPERTOIRE_PRACTICE_ACTIVITY_CODE = 105;
    private final int REPERTOIRE_REP_TREE_ACTIVITY_CODE = 106;
    private final int REPERTOIRE_REP_IMPORT_ACTIVITY_CODE = 107;
    private final int REPERTOIRE_REP_MANAGER_ACTIVITY_CODE = 108;
    private final int REPERTOIRE_REP_LIBRARY_ACTIVITY_CODE = 109;
    private final int REPERTOIRE_JUST_PLAY_ACTIVITY_CODE = 109;
    private final int REPERTOIRE_HELP_ACTIVITY_CODE = 120;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // prepare layout
        set_layout_direction();
        setContentView(R.layout.activity_repertoire_menu);
        // preparation activity complete
        setup_strings();
        setup_list();
    }

    private void setup_strings() {
        TextView repertoire_menu_title = findById(R.id.repertoire_menu_title);
        repertoire_menu_title.setText(get_string_by_name("repertoire_menu_title"));
        Button repertoire_menu_done = findButton(R.id.repertoire_menu_done);
        repertoire_menu_done.setText(get_string_by_name("universal_button_done"));
    }

    /**
     * Order here defines the positions handled in onItemClick: builder, viewer, practice, manager,
     * import, library, help.
     */
    public String[] build_repertoire_menu()
    {
        List<String> repertoire_menu_list;
        repertoire_menu_list = new ArrayList<String>();
        repertoire_menu_list.add(get_string_by_name("opening_menu_builder"));
        repertoire_menu_list.add(get_string_by_name("opening_menu_viewer"));
        repertoire_menu_list.add(get_string_by_name("opening_menu_practice"));
        repertoire_menu_list.add(get_string_by_name("repertoire_manager_title"));
        repertoire_menu_list.add(get_string_by_name("opening_menu_import"));
        repertoire_menu_list.add(get_string_by_name("repertoire_library_title"));
        repertoire_menu_list.add(get_string_by_name("universal_help"));
        String[] repertoire_menu = new String[repertoire_menu_list.size()];
        repertoire_menu_list.toArray(repertoire_menu);
        return(repertoire_menu);
    }

    /**
     * The activity itself is the click listener, so taps arrive at onItemClick below with the
     * tapped position.
     */
    private void setup_list() {
        String[] repertoire_menu;
        repertoire_menu = build_repertoire_menu();
        // setup array and map it to list view
        ArrayAdapter<String> adapter_database;
        adapter_database = new ArrayAdapter<String>(this,R.layout.list_element_menu,repertoire_menu);
        ListView repertoire_menu_list = $(R.id.repertoire_menu_view);
        repertoire_menu_list.setAdapter(adapter_database);
        repertoire_menu_list.setOnItemClickListener(this);
    }

    public void repertoire_menu_done(View view)
    {
        Intent return_intent = new Intent();
        setResult(RESULT_OK, return_intent);
        finish();
    }

    @Override
    public void onBackPressed()
    {
        repertoire_menu_done(null);
    }

    /**
     * Each case must match the entry at the same index in build_repertoire_menu.
     */
    @Override
    public void onItemClick(ListView topListView, int position) {
        switch (position) {
            case 0:
                // The builder opens in repertoire mode on the "edit" slot, without the user's own
                // games.
                Intent rep_builder_intent = new Intent(this,OpeningBoardActivity.class);
                rep_builder_intent.putExtra("from","menu");
                rep_builder_intent.putExtra("do_rep", true);
                rep_builder_intent.putExtra("slot_id","edit");
                rep_builder_intent.putExtra("user_games",false);
                startActivityForResult(rep_builder_intent,REPERTOIRE_ENGINE_REP_BUILDER_ACTIVITY_CODE);
                break;
            case 1:
                Intent viewer_intent = new Intent(this,OpeningRepTreeActivity.class);
                viewer_intent.putExtra("from","menu");
                startActivityForResult(viewer_intent,REPERTOIRE_REP_TREE_ACTIVITY_CODE);
                break;
            case 2:
                Intent practice_intent = new Intent(this,OpeningPractice2Activity.class);
                startActivityForResult(practice_intent,REPERTOIRE_PRACTICE_ACTIVITY_CODE);
                break;
            case 3:
                Intent rep_manager_intent = new Intent(this,RepertoireManagerActivity.class);
                rep_manager_intent.putExtra("from","menu");
                startActivityForResult(rep_manager_intent,REPERTOIRE_REP_MANAGER_ACTIVITY_CODE);
                break;
            case 4:
                Intent rep_importer_intent = new Intent(this,OpeningImportActivity.class);
                startActivityForResult(rep_importer_intent,REPERTOIRE_REP_IMPORT_ACTIVITY_CODE);
                break;
            case 5:
                Intent rep_library_intent = new Intent(this,RepertoireLibraryActivity.class);
                startActivityForResult(rep_library_intent,REPERTOIRE_REP_LIBRARY_ACTIVITY_CODE);
                break;
            // Help opens with startActivity, so no result comes back for it.
            case 6: { // help
                Intent help_intent = new Intent(this, HelpActivity.class);
                help_intent.putExtra("page", "chessvis_repertoire");
                startActivity(help_intent);
                break;
            }
        }
    }

    /**
     * All child results are passed to the superclass without further handling.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Closing any alert dialog also closes the menu with RESULT_OK.
     */
    @Override
    public void onAlertDialogClose(AlertDialog dialog) {
        Intent return_intent = new Intent();
        setResult(RESULT_OK, return_intent);
        finish();
    }


}
