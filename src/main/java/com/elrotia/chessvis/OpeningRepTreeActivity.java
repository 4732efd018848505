/*
 * Shows an opening repertoire as a scrollable move tree beside a chess board, loaded from a
 * server. onCreate turns the "from" extra into a caller mode, sizes the board, tree, comment and
 * buttons for the current orientation, and posts a request whose JSON reply
 * process_get_reptree_callback splits into parallel arrays indexed by move number. Those arrays go
 * to rep_tree. Every later tree tap or back/forward press yields a move number, which picks the
 * FEN drawn on the board and the comment shown under it. onSaveInstanceState and
 * onRestoreInstanceState carry all of this across recreation, so a screen that already holds a
 * tree is not fetched again.
 */
package com.elrotia.chessvis;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

public class OpeningRepTreeActivity extends HenryActivity
{
    /**
     * Shared preference file that supplies the coordinate style ("coor"), the server base url, the
     * session cookie and the "dummy" value.
     */
    private final String PREFERENCE_FILE = "chessvispref";
    /**
     * Request codes for the two child screens. onActivityResult acts only on
     * REPERTOIRE_ACTIVITY_CODE; a result from the builder screen is not handled here.
     */
    private static final int REPERTOIRE_ACTIVITY_CODE = 115;
    private static final int BUILDER_ACTIVITY_CODE = 116;

    // values for where_called_from
    private static final int CAME_FROM_JUSTLOOK = 1;
    /**
     * CAME_FROM_MENU is also the fallback for any "from" value that onCreate does not recognise.
     */
    private static final int CAME_FROM_MENU = 2;
    private static final int CAME_FROM_BUILDER = 3;
    private static final int CAME_FROM_MANAGER = 4;
    private static final int CAME_FROM_PRACTICE = 5;

    /**
     * Standard starting position. The board shows it before the server reply arrives and goes back
     * to it when the repertoire is reported changed.
     */
    private final String initial_board_fen = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";
    BoardView board_view;
    board_support board_rec;
    RepertoireTreeView rep_tree;
    /**
     * True when playing_white_flag is 0. Set from the server reply and passed to the board view as
     * its flip orientation.
     */
    Boolean flip=false;

    int width;
    int height;
    int board_height;
    int square_size;

    /**
     * Set on ACTION_DOWN only when the touch falls within the tree's vertical band. Later MOVE and
     * UP events act on the tree only while it is true.
     */
    boolean click_in_reptree = false;
    boolean has_repertoire = false;
    float click_down_y;
    String intent_source;
    String repertoire_name;
    /**
     * Sent to the server as "fenid_path". Only builder and practice callers fill it from the
     * "path" extra, so it stays empty for other callers.
     */
    String intent_move_path="";
    int where_called_from = CAME_FROM_MENU;
    boolean highlighting_wrong_piece = false;
    int width_for_available_rep_treeview;
    int height_for_each_move_listview;
    String coordinate_style_string;
    /**
     * From the server's "playing" field. 0 flips the board. Values above 1 stop loading: 2 shows
     * the repertoire name with a no-colour message, and any larger value shows a
     * no-working-repertoire message.
     */
    int playing_white_flag;
    /**
     * Height given to the tree view. onTouchEvent also uses it as the lower bound when deciding
     * whether a touch landed in the tree.
     */
    int rep_tree_height;

    // gets id string
    String slot_id;

    // retrieved from the server
    String[] move_fens;
    /**
     * Server ids for each move, matched by index with move_fens and move_comments. builder_click
     * copies them into the fenid stack it passes on.
     */
    String[] move_fenids;
    /**
     * True for each id whose numeric value is below 1000000000. For example "512" gives true and
     * "1000000007" gives false.
     */
    boolean is_user_fenids[];
    String[] move_comments;
    /**
     * One flag per move. Only moves flagged "1" get an entry in lines_to_open.
     */
    String [] flags;

    /**
     * Number of tree lines. Each line i has its move numbers in lines[i], localized SAN text in
     * sans[i], square pairs in square_pairs[i] and its first ply in starting_ply[i].
     */
    int line_count;
    int [][] lines;
    String[] [] sans;
    int [] starting_ply;
    String[] [] square_pairs;
    /**
     * Indexed by move number. The entry holds the line numbers read from "open"+m for moves
     * flagged "1" and stays null for every other move.
     */
    int [][] lines_to_open;
    /**
     * Move the tree should open on for builder and practice callers. It is -1 when there is none.
     */
    int explorer_display_move_number;
    int [] explorer_move_numbers;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Called before setContentView, so the direction setting is in place when the layout is
        // inflated.
        set_layout_direction();
        setContentView(R.layout.activity_opening_rep_tree);

        coordinate_style_string = getSharedPreferenceString(PREFERENCE_FILE, "coor");


        Intent intent = getIntent();
        // Every caller must supply a "from" extra, because equals is called on it directly.
        intent_source = intent.getStringExtra("from");
        if(intent_source.equals("justlook")) { where_called_from = CAME_FROM_JUSTLOOK; }
        else if(intent_source.equals("builder")) { where_called_from = CAME_FROM_BUILDER; }
        else if(intent_source.equals("practice")) { where_called_from = CAME_FROM_PRACTICE; }
        else if(intent_source.equals("manager")) { where_called_from = CAME_FROM_MANAGER; }

        else where_called_from = CAME_FROM_MENU;

       // Picks the slot to request. Builder and practice callers also pass the move path that the
       // server uses to position the tree.
       switch (where_called_from)
       {
           case CAME_FROM_JUSTLOOK:
           {
               slot_id = intent.getStringExtra("slot_id");
               break;
           }

           case CAME_FROM_MENU:
           {
               slot_id = "edit";
               break;
           }

           case CAME_FROM_BUILDER:
           {
               slot_id = "edit";
               intent_move_path = intent.getStringExtra("path");
               break;
           }
           case CAME_FROM_MANAGER:
           {
               slot_id = intent.getStringExtra("slot_id");
               break;
           }
           case CAME_FROM_PRACTICE:
           {
               slot_id = "practice";
               intent_move_path = intent.getStringExtra("path");
               break;
           }
       }

        board_view = findById(R.id.reptree_board);
        // The board model starts at the initial position so the view has something to draw before
        // the tree arrives.
        board_rec = new board_support();
        board_rec.fen_to_board_support(initial_board_fen);
        board_view.set_leave_room_for_inventory_pieces(0);
        board_view.set_show_inventory_pieces(0);

        // Localized piece, file and capture characters that the board view uses for its coordinate
        // labels.
        String piecec = get_string_by_name("piece_chars");
        String filec = get_string_by_name("file_chars");
        String capturec = get_string_by_name("capture_char");

        board_view.set_coordinate_label_strings(filec, piecec, capturec);
        board_view.associate_board_to_view(board_rec);
        board_view.associate_board_with_opening_reptree_activity(this);

        // Both branches size the same views and end with set_buttons, so the button states match
        // the caller mode before any data loads.
        if(isPortrait())
        { setup_portrait_screen_elements(); }
        else
        { setup_landscape_screen_elements(); }

        // Fetch on a fresh start, or again when the screen was saved before the tree arrived. On
        // recreation the tree, board and buttons are otherwise refilled by onRestoreInstanceState.
        if(savedInstanceState==null || savedInstanceState.getStringArray("move_fens")==null) { request_get_reptree(); }

    }

    /**
     * Only menu and manager callers can use the repertoire and builder buttons. The three other
     * modes disable both. process_get_reptree_callback may later disable the builder again when
     * there is nothing to edit.
     */
    private  void set_buttons(Button rep_button, Button builder_button)
    {
        switch(where_called_from)
        {
            case CAME_FROM_MENU:
            case CAME_FROM_MANAGER:
            {
                rep_button.setEnabled(true);
                builder_button.setEnabled(true);
                break;
            }
            case CAME_FROM_JUSTLOOK:
            {
                rep_button.setEnabled(false);
                builder_button.setEnabled(false);
                break;
            }
            case CAME_FROM_BUILDER:
            {
                rep_button.setEnabled(false);
                builder_button.setEnabled(false);
                break;
            }
            case CAME_FROM_PRACTICE:
            {
                rep_button.setEnabled(false);
                builder_button.setEnabled(false);
                break;
            }

        }
    }
    /**
     * Stacks the board, comment, tree and button row vertically. The board takes at most .3 of the
     * screen, the comment 9.6% of the height and the button row 7%. The tree gets whatever height
     * is left.
     */
    private void setup_portrait_screen_elements()
    {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        Resources resources = getResources();
        width = size.x;
        height = size.y;

        float board_view_textsize = resources.getDimensionPixelSize(R.dimen.opening_board_font_size);

        width_for_available_rep_treeview = width;

        float textview_proportion = 0.096f;
        float button_row_proportion = 0.07f;


        board_view = findById(R.id.reptree_board);
        // The status bar is removed before any proportion is applied, so every height below is a
        // fraction of the usable area.
        height = height - getStatusBarHeight();

        height_for_each_move_listview = (int) (height * .024);

        board_view.set_max_fraction_of_screen(.3);
        Rect bounds = board_view.set_boardview_dimensions(width, height,
                false, coordinate_style_string);

        int textview_height = (int) (height*textview_proportion);
        int button_row_height = (int) (height*button_row_proportion);

        // Example: a usable height of 2000 with the board bottom at 700 gives a comment of 192, a
        // button row of 140 and a tree height of 2000-700-192-140 = 968.
        rep_tree_height = height - bounds.bottom - textview_height- button_row_height;

        TextView reptree_comment = findById(R.id.reptree_comment);

       mylib.set_textview_width_height_textsize(reptree_comment,
                width, textview_height, board_view_textsize);
        reptree_comment.setMovementMethod(new ScrollingMovementMethod());

        rep_tree = findById(R.id.rep_tree);
        rep_tree.set_reptree_width_height(width, rep_tree_height);



        Button new_builder_button = findById(R.id.builder_button);

        // Measuring with UNSPECIFIED gives the width the button's current text needs. A text wider
        // than the quarter width it will get is replaced by the short label.
        new_builder_button.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED );
        if(new_builder_button.getMeasuredWidth() > width/4)
        { new_builder_button.setText(get_string_by_name("universal_button_builder_short")); }
        else
        { new_builder_button.setText(get_string_by_name("universal_button_builder")); }


        final Button backup_button = findById(R.id.backup_button);
        final Button forward_button = findById(R.id.forward_button);
        Button rep_button = findById(R.id.repertoire_button);

        rep_button.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED );
        // The repertoire label switches to its short form at a fifth of the screen width, although
        // this button is also given a quarter of the width below.
        if(rep_button.getMeasuredWidth() > width/5)
        { rep_button.setText(get_string_by_name("opening_button_repertoire_short")); }
        else
        { rep_button.setText(get_string_by_name("universal_button_repertoire")); }

        // The four buttons share the row equally, each a quarter of the screen width.
        mylib.set_button_width_height(new_builder_button,width/4, button_row_height);
        mylib.set_button_width_height(backup_button,width/4,button_row_height);
        mylib.set_button_width_height(forward_button,width/4, button_row_height);
        mylib.set_button_width_height(rep_button,width/4,button_row_height);

        LinearLayout opening_layout = findById(R.id.reptree_button_layout);
        mylib.set_linear_layout_width_height(opening_layout, width, button_row_height);

        set_buttons(rep_button, new_builder_button);


    }

    /**
     * Puts the board and tree side by side in 70% of the usable height, with the comment (20%) and
     * button row (10%) below, which adds up to the full height.
     */
    private void setup_landscape_screen_elements()
    {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        Resources res = getResources();

        float board_view_textsize  = res.getDimensionPixelSize(R.dimen.opening_board_font_size);

        width = size.x;
        height= size.y;
        height = height - getStatusBarHeight();
        int board_area_height = (int) (height*.7f);


        board_view = findById(R.id.reptree_board);
        board_view.set_max_fraction_of_screen(.3);
        Rect bounds = board_view.set_boardview_dimensions(width, board_area_height,
                false, coordinate_style_string);

        // The tree starts 4 pixels to the right of the board. For example, a width of 2000 with
        // bounds.right at 600 gives a tree that starts at 604 and is 1396 wide.
        int tree_x_start = bounds.right+4;
        width_for_available_rep_treeview = width-tree_x_start;

        height_for_each_move_listview = (int)(width*.024);

        TextView textview_with_scrolling_text = findById(R.id.reptree_comment);
        mylib.set_textview_width_height_textsize(textview_with_scrolling_text,
                width,(int) (height*.20f), board_view_textsize);
        textview_with_scrolling_text.setMovementMethod(new ScrollingMovementMethod());


        rep_tree = findById(R.id.rep_tree);
        rep_tree_height = board_area_height;
        rep_tree.set_reptree_width_height(width_for_available_rep_treeview,
                rep_tree_height);

        LinearLayout linear_layout = findById(R.id.board_and_tree);
        mylib.set_linear_layout_width_height(linear_layout, width, board_area_height);

        Button new_builder_button = findById(R.id.builder_button);
        // Landscape always uses the full labels; no measurement is done here.
        new_builder_button.setText(get_string_by_name("universal_button_builder"));

        final Button backup_button = findById(R.id.backup_button);
        final Button forward_button = findById(R.id.forward_button);
        Button rep_button = findById(R.id.repertoire_button);
        rep_button.setText(get_string_by_name("universal_button_repertoire"));

        mylib.set_button_width_height(new_builder_button, width / 4, (int) (height * .1f));
        mylib.set_button_width_height(backup_button, width / 4, (int) (height * .1f));
        mylib.set_button_width_height(forward_button, width / 4, (int) (height*.1f));
        mylib.set_button_width_height(rep_button, width/4, (int) (height*.1f));

        LinearLayout opening_layout = findById(R.id.reptree_viewer_button_layout);
        mylib.set_linear_layout_width_height(opening_layout, width,(int) (height*.1f));

        set_buttons(rep_button, new_builder_button);


    }


    /**
     * Menu callers open the repertoire manager for a result, so onActivityResult can reload the
     * tree if the repertoire changed. Manager callers instead return RESULT_OK and close, which
     * leads back to the manager that opened this screen.
     */
    public void repertoire_click(View v)
    {
        switch(where_called_from)
        {
            case CAME_FROM_MENU:
            {
                Intent intent = new Intent(this, RepertoireManagerActivity.class);
                intent.putExtra("from", "viewer");
                startActivityForResult(intent, REPERTOIRE_ACTIVITY_CODE);
                break;
            }

            case CAME_FROM_JUSTLOOK:
            {
                break;
            }
            case CAME_FROM_BUILDER:
            {
                break;
            }
            case CAME_FROM_MANAGER:
            {
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                finish();
            }

            case CAME_FROM_PRACTICE:
            {
                break;
            }
        }

    }

    /**
     * Menu and manager callers open the board screen on the tree's current path. Builder and
     * practice callers return RESULT_OK and close, which leads back to the screen that opened this
     * one.
     */
    public void builder_click(View v)
    {
        switch(where_called_from)
        {
            case CAME_FROM_MENU:
            case CAME_FROM_MANAGER:
            {
                // The stacks describe the path to the selected move. When the move-number stack is
                // null, nothing is launched.
                int[] move_number_stack = rep_tree.get_move_number_stack();
                String[] square_pair_stack = rep_tree.get_square_pair_stack();

                if(move_number_stack != null) {
                    String[] fenid_stack = new String[move_number_stack.length];
                    String[] comment_stack = new String[move_number_stack.length];

                    // Each move number on the stack is turned into its server id and comment. For
                    // example, the stack {0,3,7} gives move_fenids[0], [3] and [7], with the
                    // matching comments.
                    for (int i = 0; i < move_number_stack.length; ++i) {
                        fenid_stack[i] = move_fenids[move_number_stack[i]];
                        comment_stack[i] = move_comments[move_number_stack[i]];
                    }

                    Intent intent = new Intent(this, OpeningBoardActivity.class);
                    intent.putExtra("from", "viewer");
                    intent.putExtra("for_what", "viewer");
                    intent.putExtra("playing_white", playing_white_flag);

                    intent.putExtra("fenid_stack", fenid_stack);
                    intent.putExtra("comment_stack", comment_stack);
                    intent.putExtra("square_pair_stack", square_pair_stack);
                    intent.putExtra("user_games", false);


                    startActivityForResult(intent, BUILDER_ACTIVITY_CODE);
                }
            }

            case CAME_FROM_JUSTLOOK:
            {
                break;
            }

            case CAME_FROM_BUILDER:
            case CAME_FROM_PRACTICE:
            {
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                finish();
            }

        }
    }


    /**
     * move_backward returns the newly selected move number, or a negative value when no step was
     * taken. Only a real step redraws the board and comment, and it also clears the arrows.
     */
    public void backup_click(View v)
    {
        int retval = rep_tree.move_backward();
        if(retval>=0)
        {
            TextView comment_textview = findTextView(R.id.reptree_comment);
            comment_textview.setText(move_comments[retval]);

            board_rec.fen_to_board_support(move_fens[retval]);
            board_view.set_arrow_pairs(null);
            board_view.invalidate();
            rep_tree.reset_highlights();
        }
        // Back is disabled once the tree reports nothing behind it. Forward is re-enabled after
        // every press, whatever the result.
        if(!rep_tree.can_backward())
        {
            Button button = findById(R.id.backup_button);
            button.setEnabled(false);
        }
        {
            Button button = findById(R.id.forward_button);
            button.setEnabled(true);
        }

        rep_tree.invalidate();
    }

    /**
     * Mirror of backup_click. The tree's new move number picks the FEN and comment, forward is
     * disabled at the end of the line, and back is always re-enabled.
     */
    public void forward_click(View v)
    {
        int retval = rep_tree.move_forward();
        if(retval>=0)
        {
            TextView comment_textview = findTextView(R.id.reptree_comment);
            comment_textview.setText(move_comments[retval]);
            board_rec.fen_to_board_support(move_fens[retval]);
            board_view.set_arrow_pairs(null);
            board_view.invalidate();
            rep_tree.reset_highlights();
        }
        if(!rep_tree.can_forward())
        {
            Button button = findById(R.id.forward_button);
            button.setEnabled(false);
        }
        {
            Button button = findById(R.id.backup_button);
            button.setEnabled(true);
        }

        rep_tree.invalidate();
    }

    /**
     * Posts the session cookie, slot and move path to the server's tree script with a 30 second
     * timeout. The JSON reply, or the failure, goes to process_get_reptree_callback.
     */
    private void request_get_reptree()
    {
        String url = getSharedPreferenceString(PREFERENCE_FILE, "url");
        String cookie_string = getSharedPreferenceString(PREFERENCE_FILE, "cookie");
        // Integer preference read with a default of 0 and sent as its decimal text.
        String dummy_string = String.valueOf(getSharedPreferenceInt(PREFERENCE_FILE, "dummy", 0));


        url = url + "get2_repertoire_tree.php";

        Ion.with(this).load(url).setHeader("Connection", "close").setTimeout(30000)
                .setBodyParameter("cook", "3").setBodyParameter("cookie", cookie_string)
                .setBodyParameter("dummy", dummy_string)
                .setBodyParameter("slot_id", slot_id)
                .setBodyParameter("fenid_path", intent_move_path)
                .asJsonObject().setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {
                // do stuff with the result or error
                process_get_reptree_callback(e, result);
            }
        });

    }

    /**
     * Validation runs in order: transport error, server "error" field, cookie update, empty
     * repertoire, colour flag. Each early return leaves the move arrays and the tree as they were.
     * Only after all checks pass are the comma lists parsed and handed to the tree.
     */
    private void process_get_reptree_callback(Exception e, JsonObject result)
    {
        if(e!=null)
        { show_io_error(e, null, "get repertoire tree");
            return;
        }

        if(result.has("error")) {
            show_io_error(null, result, "get repertoire tree");
            return;
        }

        // The cookie is updated from the reply before any content check, so even an empty
        // repertoire refreshes it.
        update_cookie(result);

        int empty_flag = result.get("empty").getAsInt();
        if(empty_flag==1)
        {
            has_repertoire = false;
            TextView temp = findTextView(R.id.reptree_comment);
            temp.setText(get_string_by_name("opening_practice_no_moves_in_repertoire"));
            Button button = findById(R.id.builder_button);
            button.setEnabled(false);
            return;
        }


        playing_white_flag = result.get("playing").getAsInt();
        repertoire_name = result.get("repname").getAsString();
        // has_repertoire decides whether lines_to_open and the tree's own state are saved and
        // restored. An empty name, or a colour flag above 1, leaves it false.
        if(repertoire_name.equals("")) {has_repertoire = false;}
        else { has_repertoire = true; }

        Button button = findById(R.id.builder_button);
        if(playing_white_flag>1)
        {
            has_repertoire=false;
            TextView temp = findTextView(R.id.reptree_comment);
            if(playing_white_flag==2)
            { temp.setText(repertoire_name + " " + get_string_by_name("opening_reptree_no_color_assigned")); }
            else
            { temp.setText(get_string_by_name("opening_reptree_no_working_repertoire")); }
            button.setEnabled(false);
            return;
        }
        else
        {
            // Only menu and manager callers get the builder back, matching the rule in
            // set_buttons.
            if(where_called_from==CAME_FROM_MENU || where_called_from==CAME_FROM_MANAGER)
            {  button.setEnabled(true); }
        }

        String temp;


        temp = result.get("fens").getAsString();
        // FEN strings contain no commas, so a plain comma split yields one FEN per move number.
        move_fens = temp.split(",");

        temp=result.get("fenids").getAsString();
        move_fenids = temp.split(",");
        is_user_fenids = new boolean[move_fenids.length];
        for(int i=0; i<move_fenids.length;++i) { is_user_fenids[i]=(Long.parseLong(move_fenids[i])<1000000000); }
        temp=result.get("comments").getAsString();
        // Comments are tab-separated, so commas inside a comment do not split it. The -1 limit
        // keeps empty comments at the end, one per move.
        move_comments = temp.split("\t", -1);
        temp = result.get("flags").getAsString();
        flags = temp.split(",");
        // Sized by the flag count, so it has one slot per move.
        lines_to_open = new int[flags.length][];

        line_count = result.get("linecount").getAsInt();

        lines = new int[line_count][];
        sans = new String[line_count][];
        square_pairs = new String[line_count][];
        String[] temp_start_ply;
        starting_ply = new int[line_count];
        // Comma list with one starting ply per line. Entry i is parsed inside the line loop below.
        temp = result.get("starting_ply").getAsString();
        temp_start_ply = temp.split(",");

        // Only builder and practice callers with a non-empty path read the "explore" move numbers
        // and a display move. All other cases open the tree with no explorer move (-1, null).
        switch(where_called_from)
        {
            case CAME_FROM_PRACTICE:
            case CAME_FROM_BUILDER:
            {
                if(intent_move_path.length()==0) {
                    explorer_display_move_number = -1;
                    explorer_move_numbers = null;
                }
                else
                {
                    temp=result.get("explore").getAsString();
                    String[] explore_array = temp.split(",");
                    explorer_move_numbers = new int[explore_array.length];
                    for(int i=0; i<explorer_move_numbers.length; ++i)
                    { explorer_move_numbers[i] = Integer.parseInt((explore_array[i])); }
                    explorer_display_move_number = result.get("display_move_number").getAsInt();
                }
                break;
            }
            case CAME_FROM_MANAGER:
            case CAME_FROM_MENU:
            case CAME_FROM_JUSTLOOK:
            {
                explorer_display_move_number = -1;
                explorer_move_numbers = null;
                break;
            }
        }

        // Each line i comes from the keys "line"+i, "san"+i and "pair"+i. For example, "0,3,7"
        // becomes {0,3,7}. Every SAN token is passed through localize_move_text before it is
        // stored.
        for(int i=0; i<line_count; ++i)
        {
            temp = result.get("line"+i).getAsString();

            String[] intermediate = temp.split(",");
            lines[i] = new int[intermediate.length];
            for (int j = 0; j < intermediate.length; ++j) {
                lines[i][j] = Integer.parseInt(intermediate[j]);
            }
            starting_ply[i] = Integer.parseInt(temp_start_ply[i]);

            temp=result.get("san"+i).getAsString();
            String[] san_with_move_numbers = temp.split(",");
            for(int k=0; k<san_with_move_numbers.length; ++k)
            { san_with_move_numbers[k]=localize_move_text(san_with_move_numbers[k]);}
            sans[i]=san_with_move_numbers;

            temp=result.get("pair"+i).getAsString();
            String[] pairs_array = temp.split(",");
            square_pairs[i]=pairs_array;

        }

        // Only moves flagged exactly "1" have an "open"+m key to read.
        for(int m=0; m<flags.length;++m)
        {
            if(flags[m].equals("1"))
            {
                temp = result.get("open"+m).getAsString();
                String[] array = temp.split(",");
                lines_to_open[m] = new int[array.length];
                for(int k=0; k<array.length; ++k)
                { lines_to_open[m][k] = Integer.parseInt(array[k]); }
            }
        }

        // The moves are set up before the line containers. The arrows are read from the tree only
        // after both calls and then given to the board.
        rep_tree.setup_moves(flags, lines_to_open, explorer_move_numbers,is_user_fenids);

        rep_tree.setup_line_containers(line_count, lines, sans, square_pairs, starting_ply, explorer_display_move_number, is_right_to_left);

        rep_tree.invalidate();
        String[] arrowpair_array =  rep_tree.get_arrow_array();
        board_view.set_arrow_pairs(arrowpair_array);

        flip = (playing_white_flag == 0);
        board_view.set_flip_orientation(flip);

        // Builder and practice callers see the board at the explorer's move rather than at the
        // starting position.
        if(where_called_from==CAME_FROM_BUILDER || where_called_from==CAME_FROM_PRACTICE)
        {
            if(explorer_display_move_number>=0)
            { board_rec.fen_to_board_support(move_fens[explorer_display_move_number]); }
        }

        board_view.invalidate();

        // The repertoire name is shown first. For builder and practice callers it is replaced by
        // the display move's comment when that comment is not empty.
        TextView temp_view = findTextView(R.id.reptree_comment);
        temp_view.setText(repertoire_name);

        if(where_called_from==CAME_FROM_BUILDER || where_called_from==CAME_FROM_PRACTICE)
        {
            if(explorer_display_move_number>=0)
            {
                if(!move_comments[explorer_display_move_number].equals(""))
                { temp_view.setText(move_comments[explorer_display_move_number]); }

                // These checks only enable the buttons; they never disable them here.
                if(rep_tree.can_backward())
                {
                    Button backup_button = findById(R.id.backup_button);
                    backup_button.setEnabled(true);
                }
                if(rep_tree.can_forward())
                {
                    Button forward_button = findById(R.id.forward_button);
                    forward_button.setEnabled(true);
                }

            }
        }
    }

    /**
     * Touches reach this handler at the activity level. They are turned into tree-relative
     * coordinates by subtracting the tree's on-screen position. The handler always returns true,
     * so it consumes every event.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        int[] tree_location = new int[2];

        float reptree_touched_x=0;
        float reptree_touched_y=0;

        float touch_x = event.getX();
        float touch_y = event.getY();

        rep_tree.getLocationOnScreen(tree_location);
        reptree_touched_x = touch_x -  tree_location[0];
        reptree_touched_y = touch_y - tree_location[1];

        int moveNumber;

        switch(event.getAction())
        {
            // While a press that began in the tree is held, each move passes the raw y to the tree
            // so it can follow the finger.
            case MotionEvent.ACTION_MOVE:
            {
                if(click_in_reptree)
                {
                    rep_tree.set_y_touch_move(touch_y);
                    rep_tree.invalidate();
                }

                break;
            }

            case MotionEvent.ACTION_DOWN:
            {

                click_in_reptree=false;
                // Only the vertical position is tested. For example, with the tree top at 800,
                // touch_y 900 gives 100, which counts as inside when rep_tree_height is at least
                // 100.
                if(reptree_touched_y<0 || reptree_touched_y>rep_tree_height) { }
                else
                {
                    click_in_reptree = true;
                    click_down_y = touch_y;
                    rep_tree.set_y_touch_down(touch_y);
                }

                break;
            }
            case MotionEvent.ACTION_UP:
            {
                if(!click_in_reptree) {  }
                else
                {
                    // The tree receives the release position before process_click, which returns
                    // the chosen move number, or -1 when nothing was selected.
                    rep_tree.set_y_touch_up(touch_y);
                    click_in_reptree = false;
                    Button backup_button = findById(R.id.backup_button);
                    Button forward_button = findById(R.id.forward_button);
                    moveNumber = rep_tree.process_click(reptree_touched_x, reptree_touched_y);

                    if(moveNumber != -1) {

                        board_rec.fen_to_board_support(move_fens[moveNumber]);
                        TextView comment_view = findTextView(R.id.reptree_comment);
                        comment_view.setText(move_comments[moveNumber]);


                        // Both navigation buttons are set from the tree's new position, because a
                        // tap can jump anywhere in the tree.
                        if(! rep_tree.can_backward() )
                        { backup_button.setEnabled(false); }
                        else{ backup_button.setEnabled(true); }

                        if(!rep_tree.can_forward())
                        { forward_button.setEnabled(false); }
                        else { forward_button.setEnabled(true); }

                        // Result 1 shows the tree's arrows on the board. Results 0 and 2 clear the
                        // arrows and the highlights. Any other value leaves the arrows as they
                        // were.
                        int flag = rep_tree.was_symbol_clicked();
                        switch(flag) {
                            case 0:
                            case 2:
                            {
                                board_view.set_arrow_pairs(null);
                                rep_tree.reset_highlights();
                                break;
                            }
                            case 1:
                            {
                                String[] arrowpair_array = rep_tree.get_arrow_array();
                                board_view.set_arrow_pairs(arrowpair_array);
                                break;
                            }
                        }



                        board_view.invalidate();
                    }

                }
                break;
            }
        }
        return(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // When the repertoire manager reports a change, the board goes back to the start, both
        // navigation buttons are disabled until new data arrives, and the tree is fetched again.
        if(requestCode == REPERTOIRE_ACTIVITY_CODE)
        {
            boolean rep_changed = data.getBooleanExtra("changed", false);
            if(rep_changed)
            {
                board_rec.fen_to_board_support(initial_board_fen);
                board_view.invalidate();
                {
                    Button button = findById(R.id.forward_button);
                    button.setEnabled(false);
                }
                {
                    Button button = findById(R.id.backup_button);
                    button.setEnabled(false);
                }
                request_get_reptree();
            }
            return;
        }

    }

    /**
     * Saves every array from the server reply, plus the screen state. Each line's arrays go under
     * indexed keys such as "lines_0", and line_count tells restore how many to read back.
     * lines_to_open and the tree's own state are written only when has_repertoire is true.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        bundle.putBoolean("has_repertoire", has_repertoire);
        bundle.putBoolean("flip", flip);
        bundle.putBooleanArray("is_user_fenids", is_user_fenids);
        bundle.putStringArray("move_fens", move_fens);
        bundle.putStringArray("move_fenids", move_fenids);
        bundle.putStringArray("move_comments", move_comments);
        bundle.putStringArray("flags", flags);
        bundle.putInt("line_count", line_count);
        bundle.putIntArray("starting_ply", starting_ply);
        for(int i=0; i<line_count;++i)
        {
            String name = "lines_"+i;
            bundle.putIntArray(name, lines[i]);
            name = "sans_"+i;
            bundle.putStringArray(name, sans[i]);
            name = "squares_"+i;
            bundle.putStringArray(name, square_pairs[i]);
        }
        if(has_repertoire) {
            for (int i = 0; i < flags.length; ++i) {
                String name = "open_" + i;
                bundle.putIntArray(name, lines_to_open[i]);
            }
        }
        bundle.putBoolean("click_in_reptree", click_in_reptree);
        bundle.putFloat("click_down_y", click_down_y);
        bundle.putInt("explorer_display_move_number", explorer_display_move_number);
        bundle.putIntArray("explorer_move_numbers", explorer_move_numbers);
        bundle.putString("intent_source", intent_source);
        bundle.putString("repertoire_name", repertoire_name);
        bundle.putString("intent_move_path", intent_move_path);
        bundle.putInt("where_called_from", where_called_from);
        bundle.putBoolean("highlighting_wrong_piece", highlighting_wrong_piece);
        bundle.putInt("playing_white_flag", playing_white_flag);
        // The button enabled states are saved because onCreate runs set_buttons again on
        // recreation. The restore below then overrides that result with what the user saw.
        Button button_backup = findById(R.id.backup_button);
        Button button_forward = findById(R.id.forward_button);
        Button button_repertoire = findById(R.id.repertoire_button);
        Button button_builder = findById(R.id.builder_button);

        boolean rep_set = button_repertoire.isEnabled();
        boolean builder_set = button_builder.isEnabled();
        boolean backup_set = button_backup.isEnabled();
        boolean forward_set = button_forward.isEnabled();
        bundle.putBoolean("backup_set", backup_set);
        bundle.putBoolean("forward_set", forward_set);
        bundle.putBoolean("repertoire_set", rep_set);
        bundle.putBoolean("builder_set", builder_set);

        bundle.putString("slot_id", slot_id);

        // The shown comment text is saved, so a restored screen shows the same comment whatever
        // set it.
        TextView temp = findTextView(R.id.reptree_comment);
        String comment_str = temp.getText().toString();
        bundle.putString("comment", comment_str);

        if(has_repertoire) { rep_tree.save_repertoire_tree_view(bundle, "reptree"); }

        // These prefixes must match the ones used in onRestoreInstanceState.
        board_rec.save_board_support(bundle, "board_");
        board_view.save_board_view(bundle, "bv_");

        // The superclass is called last, after all of this screen's keys are in the bundle.
        super.onSaveInstanceState(bundle);
    }


    /**
     * Runs after onCreate, which skipped the fetch because "move_fens" was present. Arrays are
     * read back under the same keys as in onSaveInstanceState. flags and lines_to_open are read
     * only when has_repertoire is true.
     */
    @Override
    public void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
        has_repertoire = bundle.getBoolean("has_repertoire");

        board_view.restore_board_view(bundle, "bv_");
        board_rec.restore_board_support(bundle, "board_");

        flip = bundle.getBoolean("flip");
        // These arrays come back as they were saved, so a screen saved before any reply restores
        // them as null.
        is_user_fenids = bundle.getBooleanArray("is_user_fenids");
        move_fens  = bundle.getStringArray("move_fens");
        move_fenids = bundle.getStringArray("move_fenids");
        move_comments  = bundle.getStringArray("move_comments");
        slot_id = bundle.getString("slot_id");
        line_count = bundle.getInt("line_count");
        starting_ply = bundle.getIntArray("starting_ply");

        lines = new int[line_count][];
        sans = new String[line_count][];
        square_pairs = new String[line_count][];

        for(int i=0; i<line_count;++i)
        {
            String name = "lines_"+i;
            lines[i] = bundle.getIntArray(name);
            name = "sans_"+i;
            sans[i] = bundle.getStringArray(name);
            name = "squares_"+i;
            square_pairs[i] = bundle.getStringArray(name);

        }
        if(has_repertoire) {
            flags = bundle.getStringArray("flags");
            lines_to_open = new int[flags.length][];

            for (int i = 0; i < flags.length; ++i) {
                String name = "open_" + i;
                lines_to_open[i] = bundle.getIntArray(name);
            }
        }
        click_in_reptree = bundle.getBoolean("click_in_reptree");
        click_down_y = bundle.getFloat("click_down_y");
        explorer_display_move_number = bundle.getInt("explorer_display_move_number");
        explorer_move_numbers = bundle.getIntArray("explorer_move_numbers");
        intent_source = bundle.getString("intent_source");
        repertoire_name = bundle.getString("repertoire_name");
        intent_move_path = bundle.getString("intent_move_path");
        where_called_from = bundle.getInt("where_called_from");
        highlighting_wrong_piece = bundle.getBoolean("highlighting_wrong_piece");
        playing_white_flag = bundle.getInt("playing_white_flag");
        Button button_backup = findById(R.id.backup_button);
        Button button_forward = findById(R.id.forward_button);
        Button button_repertoire = findById(R.id.repertoire_button);
        Button button_builder = findById(R.id.builder_button);
        boolean backup_set = bundle.getBoolean("backup_set");
        boolean forward_set = bundle.getBoolean("forward_set");
        boolean rep_set = bundle.getBoolean("repertoire_set");
        boolean builder_set = bundle.getBoolean("builder_set");
        // The saved states override whatever set_buttons chose during onCreate.
        button_backup.setEnabled(backup_set);
        button_forward.setEnabled(forward_set);
        button_repertoire.setEnabled(rep_set);
        button_builder.setEnabled(builder_set);

        TextView temp = findTextView(R.id.reptree_comment);
        String comment_str = bundle.getString("comment");
        temp.setText(comment_str);


        // The tree view is fetched again, then given its saved state only when there was a
        // repertoire to save.
        rep_tree = findById(R.id.rep_tree);

        if(has_repertoire) {  rep_tree.restore_repertoire_tree_view(bundle, "reptree"); }
        rep_tree.invalidate();
    }

}
