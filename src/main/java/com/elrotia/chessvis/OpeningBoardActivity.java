/*
 * Runs an opening explorer and repertoire builder screen. It asks a server for the moves played
 * from the current position and shows them as a list of win/draw/loss bars. The user plays one by
 * tapping a row, by dragging a piece, or by tapping a piece and then its target square. Each
 * played move pushes the server's position id and comment onto parallel stacks, and every
 * next-moves request uses the top of that stack, or "1" when the stack is empty. In repertoire
 * mode, checkboxes, board moves and the comment editor post changes back to the server. A long
 * press loads engine score data into a barchart that temporarily shares the board's space.
 */
package com.elrotia.chessvis;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

public class OpeningBoardActivity extends HenryActivity {
    board_support board_rec;
    BoardView board_view;
    /**
     * Parallel arrays with one entry per candidate move, filled from the tab-separated fields of
     * the next-moves reply; index i in every array describes the same move, so they must stay the
     * same length.
     */
    String [] fens;
    String [] fenids;
    String [] sans;
    int [] white_percents, black_percents, draw_percents;
    String [] scores;
    int [] from_squares;
    int [] to_squares;
    String [] totals;
    String repertoire_label;
    String mate_translated;
    String won_translated;
    String not_in_collection_translated;
    String insufficient_translated;
    /**
     * Holds "1" or "0" per candidate row, marking repertoire membership; a checkbox change updates
     * it locally, so recycled rows redraw with the new state without another request.
     */
    String [] initial_repertoire_flags;
    String [] comments;
    Boolean from_tree;
    /**
     * Stacks of position ids and comments for the moves played so far, sized 100.
     * fenid_stack_count is both their depth and the ply number, so an even count means white is to
     * move.
     */
    String [] fenid_stack,comment_stack;
    int start_square, end_square;
    /**
     * Row whose engine scores were last requested; saved in the instance bundle so it survives a
     * restart.
     */
    int saved_engine_list_position_index;

    /**
     * Chosen in onCreate from the caller. It switches the list to checkbox/checkmark rows, turns
     * the flip button into a comment button, and makes requests ask for repertoire data.
     */
    Boolean do_rep_builder;
    Boolean user_games=false;
    /**
     * When this is not "0" in user-games mode, top_name replaces the move text at layout time.
     */
    String top_id="0";
    String top_name="";
    String coordinate_style_string;
    private final String PREFERENCE_FILE = "chessvispref";
    /**
     * When set, a board move in repertoire mode that is not yet in the repertoire is also posted
     * as added.
     */
    Boolean auto_add_on_board_move = true;
    int button_text_size=14;

    /**
     * Request codes passed to startActivityForResult and dispatched in onActivityResult.
     */
    private final static int FILTER_ACTIVITY_CODE=114;
    private final static int REPERTOIRE_ACTIVITY_CODE=115;
    private final static int VIEWER_ACTIVITY_CODE=116;
    Boolean do_winloss_only=false;
    Boolean flip=false;
    String current_repertoire_name="";
    String intent_source;
    boolean has_selected_a_repertoire=false;
    /**
     * Colour reported for the selected repertoire: 0 flips the board, 1 keeps it unflipped, and
     * any value above 1 blocks playing moves.
     */
    int playing_white_from_repertoire;
    private final String initial_board_fen="rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";

    /**
     * Caller codes derived from the "from" intent extra; they decide which buttons finish the
     * activity and which open other screens.
     */
    private final static int CAME_FROM_MENU=2;
    private final static int CAME_FROM_VIEWER=3;
    private final static int CAME_FROM_MANAGER=4;
    int where_called_from = CAME_FROM_MENU;

    /**
     * True while a next-moves request is outstanding; row taps and board touches are ignored until
     * the callback clears it.
     */
    boolean retrieving_next_move=false;
    /**
     * Row index taken from the reply's "eighty" field; only the row with this index gets a true
     * flag in its bar view.
     */
    int eighty_position=0;
    /**
     * Engine score table of 40 plies by 60 slots; the slot layout is set by
     * process_future_engine_move_scores_callback.
     */
    int[][] engine_scores;
    String engine_move_name;
    int first_ply;
    int last_ply;
    int move_of_interest_ply;
    int move_count=0;
    int fenid_stack_count=0;
    /**
     * A blank space means no draggable piece is currently selected.
     */
    char which_piece_at_square=' ';
    int width, height;
    int width_for_available_moves_listview, height_for_each_move_listview;
    /**
     * Square sizes from the board layout; the barchart size is half the normal one, so showing the
     * barchart or comment shrinks the board to half width.
     */
    int square_size_without_barchart, square_size_with_barchart;
    int barchart_height, move_list_height, board_height_with_barchart, board_height;
    int current_index;

    //variables involved with tap-tap moves
    private final int TAP_STATE_NONE=0;
    /**
     * Tap-tap state: DID_START means a first tap picked a piece and the next tap chooses the
     * target square.
     */
    private final int TAP_STATE_DID_START=1;
    int tap_state=TAP_STATE_NONE;
    int tap_start_square;

    /**
     * False on plies where the side to move is opposite the board orientation; rows then show
     * static checkmarks instead of editable checkboxes.
     */
    Boolean showing_checkboxes =true;

    /**
     * Row view types returned by getItemViewType; they must stay in 0..3 because the adapter
     * declares four view types in repertoire mode.
     */
    public static final int LIST_ELEMENT_BLANK=0;
    public static final int LIST_ELEMENT_CHECKBOX=1;
    public static final int LIST_ELEMENT_CHECKMARK=2;
    public static final int LIST_ELEMENT_NOCHECKMARK=3;

    Boolean barchart_is_showing=false;
    Boolean barchart_is_fullscreen=false;
    Boolean touch_in_barchart=false;
    Boolean comment_is_showing=false;
    /**
     * FEN of the real position, taken when the barchart first opens, because setup_barchart
     * replaces the board with a candidate's position.
     */
    private String board_before_barchart;

    @Override
    protected void onCreate(Bundle save_bundle) {
        super.onCreate(save_bundle);

        coordinate_style_string=getSharedPreferenceString(PREFERENCE_FILE,"coor");
        set_layout_direction();
        setContentView(R.layout.activity_opening_board);
        repertoire_label = get_string_by_name("repertoire_label")+": ";
        not_in_collection_translated=get_string_by_name("opening_explorer_move_not_in_collection");
        insufficient_translated=get_string_by_name("future_barchart_not_enough_data_string");
        won_translated=get_string_by_name("opening_barchart_edge_won");
        mate_translated=get_string_by_name("puzzle_cat_mate");
        // Plies from the engine reply index the first dimension directly, so first_ply..last_ply
        // must stay below 40.
        engine_scores = new int[40][];
        for(int i=0; i<40; ++i)
            engine_scores[i]=new int[60];
        // Fixed capacity of 100 plies for the move stacks.
        fenid_stack=new String[100];
        comment_stack=new String[100];
        fenid_stack_count=0;

        Intent i = getIntent();
        user_games=i.getBooleanExtra("user_games",false);
        if(user_games) {
            top_id=i.getStringExtra("top_id");
            top_name=i.getStringExtra("top_name");
        }

        // The caller must supply a "from" extra; any value other than "viewer" or "manager" is
        // treated as the menu.
        intent_source=i.getStringExtra("from");
        if(intent_source.equals("viewer"))
            where_called_from=CAME_FROM_VIEWER;
        else if(intent_source.equals("manager"))
            where_called_from=CAME_FROM_MANAGER;
        else
            where_called_from=CAME_FROM_MENU;

        String [] square_pair_stack=null;
        switch(where_called_from) {
            case CAME_FROM_MENU:
                do_rep_builder = i.getBooleanExtra("do_rep", false);
                break;
            // Opened from the viewer, the screen starts in repertoire mode with a repertoire
            // already chosen. Colour defaults to white (1), and 0 flips the board.
            case CAME_FROM_VIEWER:
                do_rep_builder = true;
                has_selected_a_repertoire = true;
                playing_white_from_repertoire = i.getIntExtra("playing_white", 1);
                flip = (playing_white_from_repertoire == 0);

                String[] fenid_stack_array = i.getStringArrayExtra("fenid_stack");
                String[] comment_stack_array = i.getStringArrayExtra("comment_stack");
                square_pair_stack = i.getStringArrayExtra("square_pair_stack");
                // The viewer passes the path as three arrays; comment_stack_array must be at least
                // as long as fenid_stack_array.
                fenid_stack_count = fenid_stack_array.length;
                for (int q = 0; q < fenid_stack_count; ++q) {
                    fenid_stack[q] = fenid_stack_array[q];
                    comment_stack[q] = comment_stack_array[q];
                }
                break;
            case CAME_FROM_MANAGER:
                do_rep_builder=true;
                break;
        }

        current_index=0;

        // The board starts at the initial position and is bound to this activity so drag feedback
        // can reach it; any viewer path is replayed afterwards.
        board_view = findById(R.id.opening_board);
        board_rec = new board_support();
        board_rec.fen_to_board_support(initial_board_fen);
        board_view.set_leave_room_for_inventory_pieces(0);
        board_view.set_show_inventory_pieces(0);
        board_view.set_coordinate_label_strings(get_string_by_name("file_chars"),
                get_string_by_name("piece_chars"), get_string_by_name("capture_char"));
        board_view.associate_board_to_view(board_rec);
        board_view.associate_board_with_opening_activity(this);
        board_view.set_flip_orientation(flip);
        // Sizes are computed before any data arrives; both layouts also set button labels and
        // enabled states.
        if(isPortrait())
            setup_portrait_screen_elements();
        else
            setup_landscape_screen_elements();

        //setup initial board configuration
        if(save_bundle==null) {
            if((where_called_from==CAME_FROM_VIEWER)&&(fenid_stack_count>0)) {
                //enable backup button
                $(R.id.backup_button).setEnabled(true);
                $(R.id.rewind_button).setEnabled(true);
                $(R.id.flip_comment_button).setEnabled(true);
                int start, stop;
                for (int t = 0; t < fenid_stack_count; ++t) {
                    // Each pair is encoded as start*100+stop; for example 1236 gives start 12 and
                    // stop 36.
                    int move_code=Integer.parseInt(square_pair_stack[t]);
                    start = move_code / 100;
                    stop = move_code % 100;
                    board_rec.process_move(start, stop, ' ');
                }
                // After replaying the path, the move text is rebuilt from the board, and next
                // moves are requested for the last stored position id.
                String move_text = board_rec.generate_move_list_display_string(false, 0, false);
                ((TextView) findById(R.id.opening_previous_moves)).setText(localize_move_text(move_text));
                board_view.invalidate();
                request_get_next_ply_moves(fenid_stack[fenid_stack_count - 1]);
            } else {
                if(where_called_from==CAME_FROM_VIEWER) {
                    $(R.id.flip_comment_button).setEnabled(false);
                }
                // "1" is the position id used for the starting position throughout this class.
                request_get_next_ply_moves("1");
            }
        }
    }

    /**
     * Re-requests the candidate list for the current position, for example after the game filter
     * changes.
     */
    private void reload_counts() {
        if(fenid_stack_count>0)
            request_get_next_ply_moves(fenid_stack[fenid_stack_count-1]);
        else
            request_get_next_ply_moves("1");
    }

    /**
     * Shrinks the board to half-size squares and gives the freed height to the barchart. It
     * disables navigation so the move stacks can't change while the board shows a candidate
     * position.
     */
    private void show_barchart() {
        BoardView bv;

        //disable buttons that shouldn't be changed while barchart showing
        $(R.id.backup_button).setEnabled(false);
        $(R.id.rewind_button).setEnabled(false);
        $(R.id.filter_button).setEnabled(false);
        if(do_rep_builder) {
            $(R.id.repertoire_button).setEnabled(false);
            $(R.id.viewer_button).setEnabled(false);
            $(R.id.flip_comment_button).setEnabled(false);
        }

        // Taken only on the first show, so opening another row's barchart keeps the real position
        // rather than a candidate's.
        if(barchart_is_showing==false)
            board_before_barchart=board_rec.board_to_fen();

        // Portrait centres the board horizontally: width 1080 and half squares of 67 give an
        // indent of (1080-536)/2 = 272.
        if(isPortrait()) {
            bv = findById(R.id.opening_board);
            bv.set_boardview_width_height(width, 8*square_size_with_barchart);
            bv.setup_indent_square_size((width-8*square_size_with_barchart)/2,0,square_size_with_barchart,false,true);
            future_move_barchart_view=findById(R.id.future_move_barchart);
            future_move_barchart_view.set_future_move_barchart_width_height(width, barchart_height);
        } else {
            bv = findById(R.id.opening_board);
            bv.set_boardview_width_height(width, 8*square_size_with_barchart);
            // Landscape centres within the original board width: squares of 100 halved to 50 give
            // (800-400)/2 = 200.
            bv.setup_indent_square_size((8*square_size_without_barchart-8*square_size_with_barchart)/2,0,square_size_with_barchart,false,true);
            future_move_barchart_view=findById(R.id.future_move_barchart);
            future_move_barchart_view.set_future_move_barchart_width_height(square_size_without_barchart*8, barchart_height);
        }
        board_view.invalidate();
        future_move_barchart_view.invalidate();
        barchart_is_showing=true;
    }

    /**
     * Uses the same half-size board layout as the barchart, but fills the freed space with an
     * editor preloaded with the comment for the current position.
     */
    private void show_comment() {
        EditText e;
        BoardView bv;

        //disable buttons that shouldn't be changed while comment showing
        $(R.id.backup_button).setEnabled(false);
        $(R.id.rewind_button).setEnabled(false);
        $(R.id.filter_button).setEnabled(false);
        if(do_rep_builder) {
            $(R.id.repertoire_button).setEnabled(false);
            $(R.id.viewer_button).setEnabled(false);
        }

        // With no moves played there is no stacked comment, so the editor keeps its previous text.
        if(fenid_stack_count>=1) {
            e = findEditText(R.id.edit_comment);
            e.setText(comment_stack[fenid_stack_count-1]);
        }

        if(isPortrait()) {
            bv = findById(R.id.opening_board);
            bv.set_boardview_width_height(width, 8*square_size_with_barchart);
            bv.setup_indent_square_size((width-8*square_size_with_barchart)/2,0,square_size_with_barchart,false,true);
            comment_view=findById(R.id.edit_comment);
            mylib.set_edit_width_height(comment_view, width, barchart_height);
        } else {
            bv = findById(R.id.opening_board);
            bv.set_boardview_width_height(width, 8*square_size_with_barchart);
            bv.setup_indent_square_size((8*square_size_without_barchart-8*square_size_with_barchart)/2,0,square_size_with_barchart,false,true);
            comment_view=findById(R.id.edit_comment);
            mylib.set_edit_width_height(comment_view, square_size_without_barchart*8, barchart_height);
        }
        board_view.invalidate();
        comment_view.invalidate();
        comment_is_showing=true;
    }

    /**
     * Restores the full layout and buttons, then reads the editor. It posts the comment only when
     * it differs from the stacked one, updating the stack first so the local copy matches what was
     * sent.
     */
    private void close_comment() {
        comment_is_showing=false;
        if(isPortrait())
            setup_portrait_screen_elements();
        else
            setup_landscape_screen_elements();

        $(R.id.filter_button).setEnabled(true);
        if(do_rep_builder) {
            $(R.id.flip_comment_button).setEnabled(true);
            set_viewer_repertoire_buttons();
        }
        if(fenid_stack_count>0) {
            $(R.id.backup_button).setEnabled(true);
            $(R.id.rewind_button).setEnabled(true);
            if(do_rep_builder)
                $(R.id.flip_comment_button).setEnabled(true);
        }
        board_view.invalidate();
        update_move_list(false);

        //get comment and update
        comment_view=findEditText(R.id.edit_comment);
        String new_comment=comment_view.getText().toString();
        if(new_comment.equals(comment_stack[fenid_stack_count-1]))
            return;
        comment_stack[fenid_stack_count-1]=new_comment;
        request_set_comment(fenid_stack[fenid_stack_count-1],new_comment);
    }

    /**
     * From the viewer both buttons stay disabled, because returning is done by finishing this
     * activity; from the menu or manager they are enabled.
     */
    private void set_viewer_repertoire_buttons() {
        Button viewer_button = $(R.id.viewer_button);
        Button repertoire_button = $(R.id.repertoire_button);
        switch(where_called_from) {
            case CAME_FROM_VIEWER:
                repertoire_button.setEnabled(false);
                viewer_button.setEnabled(false);
                break;
            case CAME_FROM_MENU:
            case CAME_FROM_MANAGER:
                repertoire_button.setEnabled(true);
                viewer_button.setEnabled(true);
                break;
        }
    }

    /**
     * Undoes show_barchart and any full-screen mode, restores the saved real position, and
     * re-enables navigation according to the stack depth.
     */
    private void close_barchart() {
        barchart_is_showing=false;
        barchart_is_fullscreen=false;
        future_move_barchart_view.set_full_screen(false);

        if(isPortrait())
            setup_portrait_screen_elements();
        else
            setup_landscape_screen_elements();
        // The board was showing a candidate's position; reloading the saved FEN returns it to the
        // real position.
        board_rec.fen_to_board_support(board_before_barchart);

        $(R.id.filter_button).setEnabled(true);
        if(do_rep_builder) {
            $(R.id.flip_comment_button).setEnabled(fenid_stack_count>0);
            set_viewer_repertoire_buttons();
        }
        if(fenid_stack_count>0) {
            $(R.id.backup_button).setEnabled(true);
            $(R.id.rewind_button).setEnabled(true);
            if(do_rep_builder)
                $(R.id.flip_comment_button).setEnabled(true);
        } else if(do_rep_builder)
            $(R.id.flip_comment_button).setEnabled(false);

        board_view.invalidate();
        future_move_barchart_view.invalidate();
        update_move_list(false);
    }

    /**
     * Toggles the barchart between sharing the screen and taking all of it. Leaving full screen
     * restores the list height, or re-runs the landscape layout, and then calls show_barchart
     * again.
     */
    private void fullscreen_barchart() {
        ListView v;

        future_move_barchart_view =findById(R.id.future_move_barchart);
        if(barchart_is_fullscreen) {
            barchart_is_fullscreen=false;
            future_move_barchart_view.set_full_screen(false);
            if(isPortrait()) {
                v = findById(R.id.available_move_list);
                mylib.set_list_width_height(v, width, move_list_height);
            } else
                setup_landscape_screen_elements();
            show_barchart();
            update_move_list(false);
        } else {
            int ht;
            barchart_is_fullscreen=true;
            future_move_barchart_view.set_full_screen(true);
            v = findById(R.id.available_move_list);
            if(isPortrait()) {
                // Portrait full screen hands the board and move-list heights to the barchart and
                // collapses both of them to zero.
                ht = board_height + move_list_height;
                future_move_barchart_view.set_future_move_barchart_width_height(width, ht);
                mylib.set_list_width_height(v, width, 0);
                BoardView bv = findById(R.id.opening_board);
                bv.set_boardview_width_height(width, 0);
            } else {
                // Landscape widens the left column to the whole screen and collapses the board to
                // zero.
                LinearLayout linear_layout=findById(R.id.left_side);
                mylib.set_linear_layout_width_height(linear_layout,width,height);
                ht = height;
                future_move_barchart_view.set_future_move_barchart_width_height(width, ht);
                mylib.set_list_width_height(v, width, 0);
                BoardView bv = findById(R.id.opening_board);
                bv.set_boardview_width_height(0,0);
            }
            v.invalidate();
            board_view.invalidate();
            future_move_barchart_view .invalidate();
        }
    }

    /**
     * Handles a repertoire checkbox in a row. The row index comes from the ViewHolder tagged on
     * the row's parent layout, and the change is posted as a link from the current position (or
     * "1") to that row's position.
     */
    public void winloss_checkbox_click(View v) {
        if(has_selected_a_repertoire==false)
            return;
        LinearLayout ll = (LinearLayout) v.getParent();
        ViewHolder holder=(ViewHolder)ll.getTag();
        CheckBox checkmark=ll.findViewById(R.id.winloss_checkbox);
        boolean is_on=checkmark.isChecked();

        String upper_fenid;
        if(fenid_stack_count>0)
            upper_fenid = fenid_stack[fenid_stack_count - 1];
        else
            upper_fenid = "1";
        set_repertoire_value(upper_fenid, fenids[holder.position],!flip, is_on);

        // The local flag is updated straight away, without waiting for the server, so the
        // adapter's recycled checkbox keeps the new state.
        initial_repertoire_flags[holder.position]=(is_on) ? "1":"0";
    }

    /**
     * Plays the tapped row's move, unless a request or animation is pending, the comment is open,
     * the list is empty, or the repertoire doesn't allow moves.
     */
    public void available_move_click(View v) {
        //if still selecting next move, do not allow any more clicks
        if(retrieving_next_move)
            return;
        if(board_view.get_animation_done_flag()==false)
            return;
        if(comment_is_showing)
            return;
        // While the barchart is open, a tap loads that row's engine data instead of playing the
        // move.
        if(barchart_is_showing) {
            available_move_long_click(v);
            return;
        }
        if(move_count==0)
            return;
        if((do_rep_builder)&&(has_selected_a_repertoire==false))
            return;
        if((do_rep_builder)&&(playing_white_from_repertoire>1))
            return;
        LinearLayout ll = (LinearLayout) v.getParent();
        ViewHolder holder=(ViewHolder)ll.getTag();
        // The row's from/to squares feed process_opening_move, the same path a board drag takes.
        start_square=from_squares[holder.position];
        end_square=to_squares[holder.position];
        process_opening_move();
    }

    /**
     * Opens the barchart if needed and requests engine scores for the pressed row at the current
     * ply; win/loss-only mode has no engine data, so it does nothing.
     */
    public void available_move_long_click(View v) {
        if(do_winloss_only)
            return;
        if(comment_is_showing)
            return;
        if((do_rep_builder)&&(playing_white_from_repertoire>1))
            return;
        if((do_rep_builder)&&(has_selected_a_repertoire==false))
            return;
        LinearLayout ll = (LinearLayout) v.getParent();
        ViewHolder holder=(ViewHolder)ll.getTag();
        if(barchart_is_showing==false)
            show_barchart();
        request_engine_future_move_scores(holder.position,fenid_stack_count);
    }

    /**
     * Builds one win/loss bar row per candidate. In repertoire mode it adds a checkbox or
     * checkmark chosen from showing_checkboxes and initial_repertoire_flags, and it reads the
     * activity's parallel arrays by row index.
     */
    public class CustomAdapter extends ArrayAdapter {
        private String [] fenids_inside_adapter;

        public CustomAdapter(Context context, int textViewResourceId,String [] new_fenids_inside_adapter) {
            super(context,textViewResourceId);
            fenids_inside_adapter=new_fenids_inside_adapter;
        }

        @Override
        public int getViewTypeCount() {
            // Four types let the ListView keep separate recycle pools for checkbox, checkmark,
            // no-checkmark and blank rows.
            if(do_rep_builder)
                return 4;
            else
                return 1;
        }

        @Override
        public int getItemViewType(int position) {
            // Editable checkboxes take priority; otherwise the row's repertoire flag picks a
            // filled or empty checkmark.
            if(do_rep_builder) {
                if(showing_checkboxes)
                    return LIST_ELEMENT_CHECKBOX;
                if(initial_repertoire_flags[position].equals("1"))
                    return LIST_ELEMENT_CHECKMARK;
                else
                    return LIST_ELEMENT_NOCHECKMARK;
            } else
                return LIST_ELEMENT_BLANK;
        }

        @Override
        public int getCount() {
            return fenids_inside_adapter.length;
        }

        @Override
        public String getItem(int position) {
            return fenids_inside_adapter[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("NewApi")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v=convertView;
            ViewHolder holder;

            int viewtype=getItemViewType(position);
            // A new row inflates the layout for its type and gets a ViewHolder; checkbox rows are
            // forced left-to-right on API 17 and later.
            if(v==null) {
                holder=new ViewHolder(position);
                switch(viewtype) {
                    case LIST_ELEMENT_CHECKBOX:
                        v = LayoutInflater.from(getContext()).inflate(R.layout.list_element_winloss_checkbox,null);
                        if(Build.VERSION.SDK_INT>=17)
                            v.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                        CheckBox checkmark=v.findViewById(R.id.winloss_checkbox);
                        checkmark.setChecked(initial_repertoire_flags[position].equals("1"));
                        break;
                    case LIST_ELEMENT_CHECKMARK:
                        v = LayoutInflater.from(getContext()).inflate(R.layout.list_element_winloss_checkmark,null);
                        if(Build.VERSION.SDK_INT>=17)
                            v.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                        break;
                    case LIST_ELEMENT_NOCHECKMARK:
                        v = LayoutInflater.from(getContext()).inflate(R.layout.list_element_winloss_nocheckmark,null);
                        break;
                    case LIST_ELEMENT_BLANK:
                        v = LayoutInflater.from(getContext()).inflate(R.layout.list_element_winloss_blank,null);
                        break;
                }
                v.setTag(holder);
            } else {
                holder=(ViewHolder)v.getTag();
                // A recycled checkbox row may still carry another row's check state, so it is
                // reset from the flags.
                if(viewtype==LIST_ELEMENT_CHECKBOX) {
                    CheckBox checkmark=v.findViewById(R.id.winloss_checkbox);
                    checkmark.setChecked(initial_repertoire_flags[position].equals("1"));
                }
            }
            // The position is rewritten on every bind because a recycled view now shows a
            // different row, and the click handlers read it from the tag.
            holder.position=position;

            WinLossBarView t = v.findViewById(R.id.winloss_bar);
            // The long-press listener is attached on every bind, so it holds regardless of which
            // row the view last showed.
            t.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    available_move_long_click(v);
                    return true;
                }});

            // All display data for the bar comes from index position of the parallel arrays; the
            // eighty flag is true only for the row matching eighty_position.
            t.set_winloss_values(width_for_available_moves_listview,height_for_each_move_listview,
                    white_percents[position],black_percents[position], draw_percents[position],
                    totals[position],
                    localize_move_text(sans[position]),scores[position],
                    (eighty_position==position),false,do_rep_builder,not_in_collection_translated);
            t.invalidate();
            return(v);
        }
    }

    /**
     * A new adapter is made on each reply so the list picks up the new array lengths and row
     * types.
     */
    private void setup_list() {
        ListView lv =findById(R.id.available_move_list);
        lv.setAdapter(new CustomAdapter(this,R.id.winloss_bar,fenids));
    }

    /**
     * Loads the engine data into the barchart and puts the candidate's resulting position on the
     * board; close_barchart later restores the real one.
     */
    private void setup_barchart(int position) {
        FutureMoveBarchartView f =findById(R.id.future_move_barchart);
        engine_move_name=sans[position];
        f.set_data_values(move_of_interest_ply,first_ply,last_ply,engine_scores,localize_move_text(engine_move_name));
        f.set_translated_strings(mate_translated,won_translated,insufficient_translated);
        f.invalidate();
        board_rec.fen_to_board_support(fens[position]);
        board_view.invalidate();
    }

    /**
     * Rebuilds the text of moves played; in repertoire mode an empty history shows the repertoire
     * name instead.
     */
    public void update_move_list(boolean is_off_board) {
        String move_text = board_rec.generate_move_list_display_string(is_off_board,0,false);
        TextView tv = findById(R.id.opening_previous_moves);
        if((move_text.equals(""))&&(do_rep_builder))
            tv.setText(repertoire_label+" "+current_repertoire_name);
        else
            tv.setText(localize_move_text(move_text));
    }

    /**
     * Posts the position id and current ply to the next-moves script. user_games picks the
     * user-games script, and flip and ply decide which colour and checkbox data the server is
     * asked for.
     */
    private void request_get_next_ply_moves(String fenid) {
        String url=getSharedPreferenceString(PREFERENCE_FILE,"url");
        String cookie=getSharedPreferenceString(PREFERENCE_FILE,"cookie");
        String dummy=String.valueOf(getSharedPreferenceInt(PREFERENCE_FILE,"dummy",0));

        // Flags sent as "1"/"0": getrep in repertoire mode, white when unflipped, and forengine
        // unless in win/loss-only mode.
        String op_getrep = (do_rep_builder) ? "1" : "0";
        String op_white = (flip) ? "0":"1";
        String op_checkboxes = "1";
        String for_engine = (do_winloss_only) ? "0":"1";
        String ply = Integer.toString(fenid_stack_count);

        // The same parity rule as the callback: unflipped with an odd ply, or flipped with an even
        // ply, is the opponent's turn, so no checkbox data is asked for.
        if((!flip)&&(fenid_stack_count%2==1)||(flip)&&(fenid_stack_count%2==0))
            op_checkboxes =  "0";

        String php_script = (user_games) ? "get7_next_user_moves.php" : "get7_next_ply_moves.php";
        // Set before the call so taps during the request are ignored; the callback clears it.
        retrieving_next_move=true;

        Ion.with(this)
                .load(url + php_script)
                .setHeader("Connection","close")
                .setTimeout(30000)
                .setBodyParameter("cook", "3")
                .setBodyParameter("cookie", cookie)
                .setBodyParameter("dummy",dummy)
                .setBodyParameter("fenid", fenid)
                .setBodyParameter("topid", top_id)
                .setBodyParameter("p",ply)
                .setBodyParameter("getrep",op_getrep)
                .setBodyParameter("white",op_white)
                .setBodyParameter("checkboxes",op_checkboxes)
                .setBodyParameter("forengine", for_engine)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        process_get_next_ply_callback(e, result);
                    }
                });
    }

    /**
     * Parses the next-moves reply into the parallel arrays and rebuilds the list. The busy flag is
     * cleared before any early return, so errors also unblock input.
     */
    private void process_get_next_ply_callback(Exception e, JsonObject result) {
        retrieving_next_move=false;
        if(e!=null) {
            show_io_error(e,null,"get next ply");
            return;
        }
        if(result.has("error")) {
            show_io_error(null, result,"get next ply");
            return;
        }
        update_cookie(result);
        // A "nouser" reply shows a prompt and leaves the previous arrays in place.
        if(result.has("nouser")) {
            TextView output=findById(R.id.opening_previous_moves);
            output.setText(get_string_by_name("user_games_download_first"));
            return;
        }
        move_count= result.get("count").getAsInt();
        // With no candidates the list is emptied and move_count stays 0, which blocks row taps and
        // board touches.
        if(move_count==0) {
            fenids=new String[]{};
            setup_list();
            update_move_list(true);
            return;
        }
        // At the root in repertoire mode the reply also names the repertoire and its colour. An
        // empty name leaves no repertoire selected and disables the viewer.
        if((do_rep_builder)&&(fenid_stack_count==0)) {
            String repname = result.get("repname").getAsString();
            if(repname.equals("")) {
                TextView tv = findById(R.id.opening_previous_moves);
                tv.setText(get_string_by_name("opening_no_repertoire_selected"));
                has_selected_a_repertoire=false;
                Button b = findById(R.id.viewer_button);
                b.setEnabled(false);
            } else {
                has_selected_a_repertoire=true;
                Button b = findById(R.id.viewer_button);
                b.setEnabled(true);
                current_repertoire_name=repname;
                TextView tv = findById(R.id.opening_previous_moves);
                tv.setText(repertoire_label+" "+current_repertoire_name);
                // Colour codes: 0 flips the board to black, 1 to white, 4 shows the no-repertoire
                // message, and anything else reports an unassigned colour; values above 1 later
                // block moves.
                playing_white_from_repertoire=result.get("playingwhite").getAsInt();
                if(playing_white_from_repertoire==0) {
                    flip = true;
                    board_view.set_flip_orientation(flip);
                    board_view.invalidate();
                } else if(playing_white_from_repertoire==1) {
                    flip = false;
                    board_view.set_flip_orientation(flip);
                    board_view.invalidate();
                } else if(playing_white_from_repertoire==4) {
                    tv.setText(get_string_by_name("opening_no_repertoire_selected"));
                } else {
                    tv.setText(current_repertoire_name+" "+get_string_by_name("opening_repertoire_not_assigned_color"));
                }
            }
            Button b = findById(R.id.flip_comment_button);
            b.setEnabled(false);
        }

        // Every field is a tab-joined list with one entry per candidate, in the same order.
        String sans_data = result.get("san").getAsString();
        String fenids_data = result.get("fenid").getAsString();
        String fens_data = result.get("fen").getAsString();
        String scores_data = result.get("score").getAsString();
        String rep_data = result.get("rep").getAsString();
        String comment_data = result.get("comment").getAsString();

        String from_data = result.get("from").getAsString();
        String to_data = result.get("to").getAsString();
        String white_data = result.get("white").getAsString();
        String black_data = result.get("black").getAsString();
        String draw_data = result.get("draw").getAsString();
        String total_data = result.get("total").getAsString();


        sans = sans_data.split("\t");
        fenids = fenids_data.split("\t");
        fens = fens_data.split("\t");
        scores = scores_data.split("\t");
        initial_repertoire_flags = rep_data.split("\t");
        comments = comment_data.split("\t");

        String[] from_squares_string = from_data.split("\t");
        String[] to_squares_string = to_data.split("\t");
        String[] white_percents_string = white_data.split("\t");
        String[] black_percents_string = black_data.split("\t");
        String[] draw_percents_string = draw_data.split("\t");
        from_squares = new int[from_squares_string.length];
        to_squares = new int[to_squares_string.length];
        white_percents = new int[white_percents_string.length];
        black_percents = new int[black_percents_string.length];
        draw_percents = new int[draw_percents_string.length];
        // The loop length comes from the from-squares list; the other integer lists must have at
        // least as many entries, or indexing fails.
        for (int i = 0; i < from_squares_string.length; ++i) {
            from_squares[i] = Integer.parseInt(from_squares_string[i]);
            to_squares[i] = Integer.parseInt(to_squares_string[i]);
            white_percents[i] = Integer.parseInt(white_percents_string[i]);
            black_percents[i] = Integer.parseInt(black_percents_string[i]);
            draw_percents[i] = Integer.parseInt(draw_percents_string[i]);
        }

        totals = total_data.split("\t");
        eighty_position = result.get("eighty").getAsInt();

        // Same parity rule as the request: unflipped at ply 0 shows checkboxes, and ply 1 hides
        // them.
        if((!flip)&&(fenid_stack_count%2==1)||(flip)&&(fenid_stack_count%2==0))
            showing_checkboxes=false;
        else
            showing_checkboxes=true;
        setup_list();
    }

    /**
     * Requests engine score buckets for one candidate's position. The row index is saved, and it
     * is passed into the callback so the barchart labels the right move.
     */
    private void request_engine_future_move_scores(int position_index, int ply) {
        String url=getSharedPreferenceString(PREFERENCE_FILE,"url");
        String cookie=getSharedPreferenceString(PREFERENCE_FILE,"cookie");
        String dummy=String.valueOf(getSharedPreferenceInt(PREFERENCE_FILE,"dummy",0));

        saved_engine_list_position_index=position_index;
        Ion.with(this)
                .load(url + "get2_engine_score_future_moves.php")
                .setHeader("Connection","close")
                .setTimeout(30000)
                .setBodyParameter("cook", "3")
                .setBodyParameter("cookie", cookie)
                .setBodyParameter("dummy",dummy)
                .setBodyParameter("fenid",fenids[position_index])
                .setBodyParameter("ply",Integer.toString(ply))
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        process_future_engine_move_scores_callback(e, result,position_index);
                    }
                });
    }

    /**
     * Copies each ply's buckets into engine_scores[ply], then draws the barchart. Slots 0..39 hold
     * score ranges, 41..46 and 51..55 hold named counts, and 59 holds the total.
     */
    private void process_future_engine_move_scores_callback(Exception e, JsonObject result, int position_index) {
        if(e!=null) {
            show_io_error(e,null,"get future engine move scores");
            return;
        }
        if (result.has("error")) {
            show_io_error(null, result,"get future engine move scores");
            return;
        }
        update_cookie(result);
        //get atomic elements
        first_ply=result.get("first_ply").getAsInt();
        last_ply=result.get("last_ply").getAsInt();
        move_of_interest_ply=result.get("ply").getAsInt();
        String key,column_name;
        // Each ply's scores arrive as a nested object keyed by the ply number as a string, for
        // example "5".
        for(int i=first_ply; i<=last_ply; ++i) {
            JsonObject individual_ply_scores = result.getAsJsonObject(Integer.toString(i));
            int array_position = 0;
            for(int white1_black0=0; white1_black0<2; ++white1_black0) {
                // laper runs 1, 26, ... 476, giving 20 ranges per sign. The first pass builds "m"
                // keys into slots 0..19, such as "m_26_50" in slot 1, and the second builds "p"
                // keys into slots 20..39.
                for(int laper=1; laper<=476; laper+=25) {
                    column_name = (white1_black0 == 1) ? "p" : "m";
                    column_name = column_name + "_" + Integer.toString(laper);
                    key = column_name + "_" + Integer.toString(laper + 24);
                    engine_scores[i][array_position] = individual_ply_scores.get(key).getAsInt();
                    array_position++;
                }
            }
            engine_scores[i][41] = individual_ply_scores.get("black").getAsInt();
            engine_scores[i][42] = individual_ply_scores.get("bmate").getAsInt();
            engine_scores[i][43] = individual_ply_scores.get("minus_over500").getAsInt();
            engine_scores[i][44] = individual_ply_scores.get("white").getAsInt();
            engine_scores[i][45] = individual_ply_scores.get("wmate").getAsInt();
            engine_scores[i][46] = individual_ply_scores.get("plus_over500").getAsInt();

            engine_scores[i][51] = individual_ply_scores.get("box10").getAsInt();
            engine_scores[i][52] = individual_ply_scores.get("box25").getAsInt();
            engine_scores[i][53] = individual_ply_scores.get("box50").getAsInt();
            engine_scores[i][54] = individual_ply_scores.get("box75").getAsInt();
            engine_scores[i][55] = individual_ply_scores.get("box90").getAsInt();
            engine_scores[i][59] = individual_ply_scores.get("total").getAsInt();
        }
        // setup_barchart also moves the board to this candidate's position.
        setup_barchart(position_index);
    }

    /**
     * Posts a repertoire link between two position ids; "is_on" is sent as "1" to add the link or
     * "0" to remove it.
     */
    private void set_repertoire_value(String from_fenid, String fenid, boolean white, boolean is_on) {
        String url=getSharedPreferenceString(PREFERENCE_FILE,"url");
        String cookie=getSharedPreferenceString(PREFERENCE_FILE,"cookie");
        String dummy=String.valueOf(getSharedPreferenceInt(PREFERENCE_FILE,"dummy",0));

        String is_on_string = (is_on) ? "1" : "0";

        Ion.with(this)
                .load(url + "set2_li_repertoire.php")
                .setHeader("Connection","close")
                .setTimeout(30000)
                .setBodyParameter("cook", "3")
                .setBodyParameter("cookie", cookie)
                .setBodyParameter("dummy", dummy)
                .setBodyParameter("fenid",fenid)
                .setBodyParameter("from_fenid",from_fenid)
                .setBodyParameter("is_on",is_on_string)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        process_set_repertoire_callback(e, result);
                    }
                });
    }

    /**
     * On success only the cookie is updated; on failure the local flag already changed by the
     * checkbox is left as it is.
     */
    private void process_set_repertoire_callback(Exception e, JsonObject result) {
        if(e!=null) {
            show_io_error(e,null,"set repertoire");
            return;
        }
        if (result.has("error")) {
            show_io_error(null, result,"set repertoire");
            return;
        }
        update_cookie(result);
    }

    /**
     * Posts the edited comment for one position id; close_comment has already updated the local
     * comment stack.
     */
    private void request_set_comment(String fenid, String comment) {
        String url=getSharedPreferenceString(PREFERENCE_FILE,"url");
        String cookie=getSharedPreferenceString(PREFERENCE_FILE,"cookie");
        String dummy=String.valueOf(getSharedPreferenceInt(PREFERENCE_FILE,"dummy",0));

        Ion.with(this)
                .load(url + "set2_comment.php")
                .setHeader("Connection","close")
                .setTimeout(30000)
                .setBodyParameter("cook", "3")
                .setBodyParameter("cookie", cookie)
                .setBodyParameter("dummy", dummy)
                .setBodyParameter("fenid", fenid)
                .setBodyParameter("comment",comment)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        process_set_comment_callback(e, result);
                    }
                });
    }

    private void process_set_comment_callback(Exception e, JsonObject result) {
        if(e!=null) {
            show_io_error(e,null,"set comment");
            return;
        }
        if (result.has("error")) {
            show_io_error(null, result,"set comment");
            return;
        }
        update_cookie(result);
    }

    EditText comment_view;
    FutureMoveBarchartView future_move_barchart_view;
    /**
     * Portrait layout: the board takes the top, the barchart or comment area sits below it with
     * height 0 when hidden, and then come the move text, the candidate list and one row of
     * buttons.
     */
    private void setup_portrait_screen_elements() {
        float fontsize = getResources().getDimensionPixelSize(R.dimen.opening_board_font_size);
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        Rect rect = new Rect();
        Rect rect_half = new Rect();
        display.getSize(size);
        width=size.x;
        height=size.y;
        width_for_available_moves_listview = width;
        // Height excludes the status bar, and each list row is 2.4% of that height; 1860 gives 44.
        height-=getStatusBarHeight();
        height_for_each_move_listview=(int)(0.024*height);

        BoardView bv = findById(R.id.opening_board);
        rect = bv.set_boardview_dimensions(width,height, false,coordinate_style_string);
        board_height = rect.height();
        square_size_without_barchart = bv.get_square_size();
        rect_half.set(rect);
        // barchart_height is the lower half of the board rect: a rect from 0 to 1080 gives 540,
        // the space freed when squares halve.
        rect_half.bottom=rect_half.top+rect_half.height()/2;
        square_size_with_barchart=square_size_without_barchart/2;
        barchart_height=rect.bottom-rect_half.bottom;
        future_move_barchart_view=findById(R.id.future_move_barchart);
        if(barchart_is_showing)
            future_move_barchart_view.set_future_move_barchart_width_height(width, barchart_height);
        else
            future_move_barchart_view.set_future_move_barchart_width_height(width, 0);

        comment_view=findById(R.id.edit_comment);
        if(comment_is_showing) {
            mylib.set_edit_width_height(comment_view, width, barchart_height);
        } else
            mylib.set_edit_width_height(comment_view, width, 0);

        TextView tv = findById(R.id.opening_previous_moves);
        mylib.set_textview_width_height_textsize(tv,width,(int)(0.096F*height),fontsize);
        tv.setText("");
        // The list gets what remains after the board, 9.6% for move text and 7% for buttons: with
        // 1860 high and the board ending at 1100, that is 451.
        move_list_height=(int)(height-rect.bottom-(0.096F*height)-0.07F*height);
        ListView lv = findById(R.id.available_move_list);
        mylib.set_list_width_height(lv,width,move_list_height);
        Button flip_button = findById(R.id.flip_comment_button);
        if(do_rep_builder) {
            flip_button.setText(get_string_by_name("opening_button_comment"));
            // measure(0, 0) gives the label's natural width; a shorter label is used when it
            // exceeds a sixth of the screen.
            flip_button.measure(0, 0);
            if (flip_button.getMeasuredWidth() > width / 6)
                flip_button.setText(get_string_by_name("opening_button_comment_very_short"));
            flip_button.setEnabled((fenid_stack_count>0));
        } else
            flip_button.setText(get_string_by_name("universal_button_flip_board"));

        Button back_button = findById(R.id.backup_button);
        Button rewind_button = findById(R.id.rewind_button);

        Button repertoire_button = findById(R.id.repertoire_button);
        Button filter_button = findById(R.id.filter_button);
        Button viewer_button = findById(R.id.viewer_button);

        // Six buttons share the row at a sixth each; user-games mode hides viewer and repertoire,
        // so the remaining four get a quarter each.
        int divideby=6;
        if(user_games==false) {
            viewer_button.measure(0, 0);
            if (viewer_button.getMeasuredWidth() > width / 6)
                viewer_button.setText(get_string_by_name("universal_button_viewer_short"));
            else
                viewer_button.setText(get_string_by_name("universal_button_viewer"));

            repertoire_button.measure(0, 0);
            if (repertoire_button.getMeasuredWidth() > width / 6)
                repertoire_button.setText(get_string_by_name("opening_button_repertoire_short"));
            else
                repertoire_button.setText(get_string_by_name("universal_button_repertoire"));

            filter_button.measure(0,0);
            if(filter_button.getMeasuredWidth()>width/6)
                filter_button.setText(get_string_by_name("opening_button_game_filter_short"));
            else
                filter_button.setText(get_string_by_name("universal_button_games"));

            if((do_rep_builder)&&(has_selected_a_repertoire==false)) {
                viewer_button.setEnabled(false);
                flip_button.setEnabled(false);
            }
            mylib.set_button_width_height(viewer_button, width / 6, (int) (0.07F * height));
            mylib.set_button_width_height(repertoire_button, width / 6, (int) (0.07F * height));
        } else {
            if(top_id.equals("0")==false)
                tv.setText(top_name);
            mylib.set_button_width_height(viewer_button,0,0);
            mylib.set_button_width_height(repertoire_button, 0, 0);
            filter_button.setText(get_string_by_name("user_game_filter_button"));
            divideby=4;
        }
        mylib.set_button_width_height(flip_button, width / divideby, (int) (0.07F * height));

        mylib.set_button_width_height(back_button, width / divideby, (int) (0.07F * height));
        mylib.set_button_width_height(rewind_button, width / divideby, (int) (0.07F * height));
        mylib.set_button_width_height(filter_button, width / divideby, (int) (0.07F * height));

        LinearLayout ll = findById(R.id.opening_button_layout);
        mylib.set_linear_layout_width_height(ll,width,(int)(0.07F*height));

        if(do_rep_builder)
            set_viewer_repertoire_buttons();

    }

    /**
     * Landscape layout: the board and barchart/comment fill a left column as wide as the board
     * rect, and the text, list and two button rows take the remaining width on the right.
     */
    private void setup_landscape_screen_elements() {
        float fontsize = getResources().getDimensionPixelSize(R.dimen.opening_board_font_size);
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        Rect rect = new Rect();
        Rect rect_half = new Rect();
        display.getSize(size);
        width=size.x;
        height=size.y;
        height-=getStatusBarHeight();
        // Row height here is 2.4% of the width, not the height.
        height_for_each_move_listview=(int)(0.024*width);

        BoardView bv = findById(R.id.opening_board);
        rect = bv.set_boardview_dimensions(width,height,false,coordinate_style_string);
        square_size_without_barchart=bv.get_square_size();
        rect_half.set(rect);
        rect_half.bottom=rect_half.top+rect_half.height()/2;
        square_size_with_barchart=square_size_without_barchart/2;
        barchart_height=rect.bottom-rect_half.bottom;
        LinearLayout second_layout=findById(R.id.left_side);
        mylib.set_linear_layout_width_height(second_layout,rect.right,height);

        future_move_barchart_view=findById(R.id.future_move_barchart);
        if(barchart_is_showing)
            future_move_barchart_view.set_future_move_barchart_width_height(square_size_without_barchart*8, barchart_height);
        else
            future_move_barchart_view.set_future_move_barchart_width_height(square_size_without_barchart*8, 0);

        comment_view=findById(R.id.edit_comment);
        if(comment_is_showing)
            mylib.set_edit_width_height(comment_view, square_size_without_barchart*8, barchart_height);
        else
            mylib.set_edit_width_height(comment_view, square_size_without_barchart*8, 0);

        // Everything on the right is sized from this leftover width; buttons take a third each,
        // and each row is 12.5% of the height.
        width_for_available_moves_listview=width-rect.right;
        TextView tv = findById(R.id.opening_previous_moves);
        mylib.set_textview_width_height_textsize(tv,width_for_available_moves_listview,(int)(height*0.25F),fontsize);
        tv.setText("");
        ListView lv = findById(R.id.available_move_list);
        mylib.set_list_width_height(lv,width_for_available_moves_listview,(int)(height*0.5F));

        Button flip_button = findById(R.id.flip_comment_button);
        if(do_rep_builder) {
            flip_button.setText(get_string_by_name("opening_button_comment"));
            flip_button.setEnabled((fenid_stack_count>0));
        } else
            flip_button.setText(get_string_by_name("universal_button_flip_board"));

        Button back_button = findById(R.id.backup_button);
        Button rewind_button = findById(R.id.rewind_button);

        Button viewer_button = findById(R.id.viewer_button);
        Button repertoire_button = findById(R.id.repertoire_button);
        Button filter_button = findById(R.id.filter_button);

        if(user_games==false) {
            viewer_button.setText(get_string_by_name("universal_button_viewer"));
            repertoire_button.setText(get_string_by_name("universal_button_repertoire"));
            filter_button.setText(get_string_by_name("universal_button_games"));

            if((do_rep_builder)&&(has_selected_a_repertoire==false)) {
                viewer_button.setEnabled(false);
                flip_button.setEnabled(false);
            }

            mylib.set_button_width_height(viewer_button, width_for_available_moves_listview / 3, (int) (height * 0.125F));
            mylib.set_button_width_height(repertoire_button, width_for_available_moves_listview / 3, (int) (height * 0.125F));
            mylib.set_button_width_height(filter_button, width_for_available_moves_listview / 3, (int) (height * 0.125F));
        } else {
            if(top_id.equals("0")==false)
                tv.setText(top_name);
            mylib.set_button_width_height(viewer_button, 0, 0);
            mylib.set_button_width_height(repertoire_button, 0, 0);
            filter_button.setText(get_string_by_name("user_game_filter_button"));
            // In user-games mode the filter button takes the whole row width because viewer and
            // repertoire are collapsed.
            mylib.set_button_width_height(filter_button, width_for_available_moves_listview, (int) (height * 0.125F));
        }
        mylib.set_button_width_height(flip_button, width_for_available_moves_listview / 3, (int) (height * 0.125F));

        mylib.set_button_width_height(back_button, width_for_available_moves_listview / 3, (int) (height * 0.125F));
        mylib.set_button_width_height(rewind_button, width_for_available_moves_listview / 3, (int) (height * 0.125F));

        LinearLayout ll = findById(R.id.opening_button_layout);
        mylib.set_linear_layout_width_height(ll,width_for_available_moves_listview,(int)(height*0.125F));
        ll=findById(R.id.opening_button_layout2);
        mylib.set_linear_layout_width_height(ll,width_for_available_moves_listview,(int)(height*0.125F));
        if(do_rep_builder)
            set_viewer_repertoire_buttons();
    }

    /**
     * Tagged on each row so click handlers can map a row view back to its index in the parallel
     * arrays.
     */
    public class ViewHolder {
        int position;

        public ViewHolder(int pos) {
            position=pos;
        }
    }

    /**
     * Validates a from/to pair against the candidate list, plays it on the board, and updates the
     * buttons and move text. It may post a repertoire add, then pushes the new position and
     * comment and requests its next moves.
     */
    private void process_opening_move() {
        Boolean found=false;
        String new_fenid="";
        String comment="";
        int i;
        // A linear search over the candidates; i keeps the matching index after break and is
        // reused for the repertoire flag below.
        for(i=0; i<from_squares.length; ++i) {
            if((start_square==from_squares[i])&&(end_square==to_squares[i])) {
                found=true;
                new_fenid=fenids[i];
                comment=comments[i];
                break;
            }
        }
        if(found==false) {       //must be an illegal move
            return;
        }

        board_rec.process_move(start_square,end_square,' ');
        board_view.release_drag();
        board_view.invalidate();

        //enable backup button because a piece moved
        $(R.id.backup_button).setEnabled(true);
        $(R.id.rewind_button).setEnabled(true);
        if(do_rep_builder)
            $(R.id.flip_comment_button).setEnabled(true);

        update_move_list(false);

        //auto-add if the move is not already part of the repertoire
        if((do_rep_builder)&&(auto_add_on_board_move)&&(initial_repertoire_flags[i].equals("0"))) {
            String from_fenid=(fenid_stack_count==0) ? "1":fenid_stack[fenid_stack_count-1];
            set_repertoire_value(from_fenid,new_fenid,!flip,true);
        }

        // A " (C)" marker on the move text shows that the new position has a comment.
        if(comment.equals("")==false) {
            TextView tv = findById(R.id.opening_previous_moves);
            tv.setText(tv.getText().toString() + " (C)");
        }
        // Both stacks are written at the same index before the count increments, which keeps
        // fenid_stack and comment_stack aligned.
        comment_stack[fenid_stack_count]=comment;
        fenid_stack[fenid_stack_count++]=new_fenid;
        request_get_next_ply_moves(new_fenid);
    }

    public void filter_click(View v) {
        Intent i;
        // A half-finished tap-tap selection is cancelled before leaving the screen.
        if(tap_state==TAP_STATE_DID_START) {
            tap_state=TAP_STATE_NONE;
            board_view.release_drag();
            board_view.invalidate();
        }
        if(user_games)
            i = new Intent(OpeningBoardActivity.this, MyGamesFilterActivity.class);
        else
            i=new Intent(OpeningBoardActivity.this,OpeningFilterActivity.class);
        startActivityForResult(i, FILTER_ACTIVITY_CODE);
    }

    /**
     * From the menu this opens the repertoire manager; from the manager it returns to it by
     * finishing; from the viewer it does nothing.
     */
    public void repertoire_click(View v) {
        Intent i;
        switch(where_called_from) {
            case CAME_FROM_MENU:
                i=new Intent(OpeningBoardActivity.this, RepertoireManagerActivity.class);
                i.putExtra("from", "builder");
                startActivityForResult(i, REPERTOIRE_ACTIVITY_CODE);
                break;
            case CAME_FROM_MANAGER:
                Intent intent = new Intent();
                setResult(Activity.RESULT_OK, intent);
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        boolean this_flag;

        switch(requestCode) {
            case FILTER_ACTIVITY_CODE:
                this_flag=data.getBooleanExtra("changed",false);
                if(this_flag)
                    reload_counts();
                break;
            case REPERTOIRE_ACTIVITY_CODE:
                this_flag=data.getBooleanExtra("changed", false);
                // A changed repertoire invalidates the whole path, so the board, stack and buttons
                // are reset and the root moves are reloaded.
                if((do_rep_builder)&&(this_flag)) {
                    $(R.id.backup_button).setEnabled(false);
                    $(R.id.rewind_button).setEnabled(false);
                    $(R.id.flip_comment_button).setEnabled(false);
                    fenid_stack_count=0;
                    board_rec.move_list_remove_all();
                    board_rec.fen_to_board_support(initial_board_fen);
                    board_view.invalidate();
                    request_get_next_ply_moves("1");
                }
                break;
            case VIEWER_ACTIVITY_CODE:
                break;
        }
    }

    /**
     * From the menu or manager this opens the repertoire tree at the current path; from the viewer
     * it finishes to return there.
     */
    public void viewer_click(View v) {
        Intent i;
        switch(where_called_from) {
            case CAME_FROM_MENU:
            case CAME_FROM_MANAGER:
                // The path is the stacked position ids joined by commas, for example "12,57"; it
                // is empty at the root.
                String path = "";
                if (fenid_stack_count > 0) {
                    String temp[] = new String[fenid_stack_count];
                    for (int j = 0; j < fenid_stack_count; ++j)
                        temp[j] = fenid_stack[j];
                    path = mylib.implode(",", temp);
                }
                i = new Intent(this, OpeningRepTreeActivity.class);
                i.putExtra("from", "builder");
                i.putExtra("slot_id", "edit");
                i.putExtra("path", path);
                startActivityForResult(i, VIEWER_ACTIVITY_CODE);
                break;
            case CAME_FROM_VIEWER:
                Intent intent = new Intent();
                setResult(Activity.RESULT_OK, intent);
                finish();
                break;
        }
    }

    /**
     * Takes back one move. It animates the last move's removal, pops the stack and reloads
     * candidates for the new top; at the root it only disables navigation.
     */
    public void backup_click(View v) {
        if(tap_state==TAP_STATE_DID_START) {
            tap_state=TAP_STATE_NONE;
            board_view.release_drag();
            board_view.invalidate();
        }
        // No moves on the board means nothing to undo, so the undo buttons are disabled.
        if(board_rec.get_move_count()==0) {
            $(R.id.backup_button).setEnabled(false);
            $(R.id.rewind_button).setEnabled(false);
            if(do_rep_builder)
                $(R.id.flip_comment_button).setEnabled(false);
            return;
        }

        // A second press during an animation is ignored so the stack and board don't fall out of
        // step.
        if(board_view.get_animation_done_flag()==false)
            return;
        int end_square=board_rec.get_square_for_last_move(false);
        int start_square=board_rec.get_square_for_last_move(true);
        char promotion=board_rec.get_promotion_for_last_move();
        board_view.animate_moving_piece(start_square,end_square,promotion, board_view.ANIMATE_REMOVE_ONE_USER_MOVE);

        // The count is decremented only when positive, so it never goes negative even if board and
        // stack disagree.
        if(fenid_stack_count==0) {
            $(R.id.backup_button).setEnabled(false);
            $(R.id.rewind_button).setEnabled(false);
            if(do_rep_builder)
                $(R.id.flip_comment_button).setEnabled(false);
        } else
            fenid_stack_count--;
        if(fenid_stack_count>0)
            request_get_next_ply_moves(fenid_stack[fenid_stack_count-1]);
        else {
            request_get_next_ply_moves("1");
            $(R.id.backup_button).setEnabled(false);
            $(R.id.rewind_button).setEnabled(false);
            if(do_rep_builder)
                $(R.id.flip_comment_button).setEnabled(false);
        }
    }

    /**
     * Returns to the starting position at once, without animation, clearing the board history and
     * the stack, then reloads the root moves.
     */
    public void rewind_click(View v) {
        if(tap_state==TAP_STATE_DID_START) {
            tap_state=TAP_STATE_NONE;
            board_view.release_drag();
            board_view.invalidate();
        }
        if(board_rec.get_move_count()==0) {
            $(R.id.backup_button).setEnabled(false);
            $(R.id.rewind_button).setEnabled(false);
            if(do_rep_builder)
                $(R.id.flip_comment_button).setEnabled(false);
            return;
        }
        if(board_view.get_animation_done_flag()==false)
            return;

        $(R.id.backup_button).setEnabled(false);
        $(R.id.rewind_button).setEnabled(false);
        if(do_rep_builder)
            $(R.id.flip_comment_button).setEnabled(false);

        board_rec.move_list_remove_all();
        board_rec.fen_to_board_support(initial_board_fen);
        board_view.invalidate();

        TextView t = findById(R.id.opening_previous_moves);
        t.setText("");
        fenid_stack_count=0;
        request_get_next_ply_moves("1");
    }

    /**
     * In repertoire mode this button toggles the comment editor; otherwise it flips the board
     * orientation.
     */
    public void flip_comment_click(View v) {
        if(tap_state==TAP_STATE_DID_START) {
            tap_state=TAP_STATE_NONE;
            board_view.release_drag();
            board_view.invalidate();
        }
        if(do_rep_builder) {
            if(comment_is_showing)
                close_comment();
            else
                show_comment();
            return;
        }
        flip=!flip;
        board_view.set_flip_orientation(flip);
        if(do_rep_builder)
            if((!flip)&&(fenid_stack_count%2==1)||(flip)&&(fenid_stack_count%2==0))
                showing_checkboxes=false;
            else
                showing_checkboxes=true;
        // Re-requests the current position because the server's reply depends on the colour flag.
        if((do_rep_builder)||(user_games)) {
            if (fenid_stack_count > 0)
                request_get_next_ply_moves(fenid_stack[fenid_stack_count - 1]);
            else
                request_get_next_ply_moves("1");
        }
        board_view.invalidate();
    }

    /**
     * Handles board drags and tap-tap moves, and barchart slider, close and full-screen touches.
     * Each check that ends with "return true" consumes the event while input is blocked.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int board_x, board_y, slider_x, slider_y;
        int [] array = new int[2];
        if(retrieving_next_move)
            return true;
        if(board_view.get_animation_done_flag()==false)
            return true;
        if(comment_is_showing)
            return true;
        if(move_count==0)
            return true;
        if((do_rep_builder)&&(has_selected_a_repertoire==false))
            return true;

        int raw_x=(int)event.getX();
        int raw_y=(int)event.getY();
        if((do_rep_builder)&&(playing_white_from_repertoire>1))
            return true;

        // Coordinates are made relative to whichever view is active. The other view's pair is set
        // to -1 so only one of them interprets the touch.
        if(barchart_is_showing) {
            future_move_barchart_view.getLocationOnScreen(array);
            slider_x=raw_x-array[0];
            slider_y=raw_y-array[1];
            board_x=board_y=-1;
        } else {
            board_view.getLocationOnScreen(array);
            board_x=raw_x-array[0];
            board_y=raw_y-array[1];
            slider_x=slider_y=-1;
        }

        int action = event.getAction();
        switch(action) {
            case MotionEvent.ACTION_DOWN:
                touch_in_barchart=false;
                // Outside the board a touch may grab the barchart slider; either way a pending
                // tap-tap selection is dropped.
                start_square = board_view.which_square(board_x, board_y);
                if(start_square<0) {
                    which_piece_at_square = ' ';
                    if(barchart_is_showing) {
                        if(future_move_barchart_view.touch_in_slider_button(slider_x, slider_y)) {
                            touch_in_barchart=true;
                        }
                    }
                    tap_state=TAP_STATE_NONE;
                } else {
                    // On a second tap, a square that is not a candidate's origin keeps the first
                    // selection and is handled on release as the target. Another origin square
                    // replaces the selection.
                    if(tap_state==TAP_STATE_DID_START) {          //would be second tap
                        if(board_view.from_square_is_on_list(start_square,from_squares)==false)
                            return true;
                        tap_state=TAP_STATE_NONE;
                    }
                    // Only pieces on a candidate's origin square can be picked up; the board then
                    // highlights that piece's candidate target squares.
                    if(tap_state==TAP_STATE_NONE) {
                        if(board_view.from_square_is_on_list(start_square,from_squares)==false)
                            which_piece_at_square=' ';
                        else {
                            which_piece_at_square = board_view.piece_at_square(start_square);
                            board_view.set_piece_for_drag(start_square, which_piece_at_square);
                            board_view.set_drag_piece_location(board_x, board_y);
                            board_view.setup_opening_used_moves(start_square,from_squares,to_squares,1);
                            board_view.invalidate();
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves either drag the barchart slider or drag the picked-up piece; the slider
                // view is redrawn only when it reports a change.
                if(touch_in_barchart) {
                    if(future_move_barchart_view.set_slider_location(slider_x,slider_y))
                        future_move_barchart_view.invalidate();
                } else {
                    if((which_piece_at_square!=' ')&&(tap_state==TAP_STATE_NONE)) {
                        board_view.set_drag_piece_location(board_x, board_y);
                        board_view.invalidate();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // Ending a slider drag consumes the release so it isn't treated as a board move.
                if(touch_in_barchart) {
                    touch_in_barchart=false;
                    future_move_barchart_view.invalidate();
                    break;
                }
                if(barchart_is_showing) {
                    if(future_move_barchart_view.touch_in_close_button(slider_x,slider_y)) {
                        close_barchart();
                        return true;
                    }
                    if(future_move_barchart_view.touch_in_fullscreen_button(slider_x,slider_y)) {
                        fullscreen_barchart();
                        return true;
                    }
                }
                // Releasing on the same square starts tap-tap mode. Releasing after a tap-tap
                // selection restores the first square as the start, so the move runs from there.
                end_square = board_view.which_square(board_x, board_y);
                if(end_square==start_square) {
                    if(tap_state==TAP_STATE_NONE) {
                        if(which_piece_at_square==' ')
                            break;
                        tap_state=TAP_STATE_DID_START;
                        tap_start_square=start_square;
                        return true;
                    }
                    if(tap_state==TAP_STATE_DID_START) {
                        start_square=tap_start_square;
                        tap_state=TAP_STATE_NONE;
                        which_piece_at_square=board_view.piece_at_square(start_square);
                    }
                }
                if(which_piece_at_square!=' ') {
                    // A release on a legal square goes through process_opening_move, which still
                    // rejects pairs that aren't in the candidate list; otherwise the dragged piece
                    // snaps back.
                    if((end_square!=-1)&&(board_rec.is_square_legal(end_square)!=0))
                        process_opening_move();
                    else {
                        board_view.release_drag();
                        board_view.invalidate();
                    }
                }
                break;
        }
        return true;
    }

    @Override
    public void onItemClick(ListView listview, int position) {
        current_index=position;
    }

    public void empty_click(View v) {
    }

    /**
     * Saves the board, stacks, candidate arrays, flags and engine table so onRestoreInstanceState
     * can rebuild the screen and re-request the current position.
     */
    @Override
    public void onSaveInstanceState(Bundle save_bundle) {
        // A move animation can't be resumed after a restart, so it is killed and the board is
        // reset to the start.
        if(board_view.get_animation_done_flag()==false) {
            board_view.set_animation_kill(true);
            board_rec.move_list_remove_all();
            board_rec.fen_to_board_support(initial_board_fen);
            TextView t = findById(R.id.opening_previous_moves);
            t.setText("");
            // The stack goes back to the start with the board, as rewind does.
            fenid_stack_count=0;
        }

        //save buttons
        Button b = findById(R.id.backup_button);
        // Button enabled states are saved directly because they depend on several flags that
        // aren't all restored.
        save_bundle.putBoolean("backup_button_state",b.isEnabled());
        b = findById(R.id.rewind_button);
        save_bundle.putBoolean("rewind_button_state",b.isEnabled());
        b = $(R.id.flip_comment_button);
        save_bundle.putBoolean("flip_button_state",b.isEnabled());

        //save move text
        TextView t = findById(R.id.opening_previous_moves);
        save_bundle.putString("move_text",t.getText().toString());

        save_bundle.putString("repname",current_repertoire_name);
        save_bundle.putBoolean("has_selected_a_repertoire",has_selected_a_repertoire);

        save_bundle.putInt("move_count",move_count);
        save_bundle.putBoolean("do_flip_color",flip);

        board_rec.save_board_support(save_bundle,"board_");
        board_view.save_board_view(save_bundle,"bv_");

        save_bundle.putInt("tap_state",tap_state);
        save_bundle.putInt("tap_start_square",tap_start_square);

        save_bundle.putStringArray("fenid_stack",fenid_stack);
        save_bundle.putInt("fenid_stack_count",fenid_stack_count);

        save_bundle.putStringArray("comments",comments);
        save_bundle.putStringArray("comment_stack",comment_stack);

        save_bundle.putStringArray("fenids", fenids);
        save_bundle.putBoolean("do_winloss",do_winloss_only);

        save_bundle.putBoolean("user_games",user_games);
        save_bundle.putBoolean("do_rep",do_rep_builder);

        if(do_rep_builder) {
            save_bundle.putStringArray("rep_flags", initial_repertoire_flags);
            save_bundle.putBoolean("show_checkboxes", showing_checkboxes);
        }

        save_bundle.putBoolean("auto_add_on_board_move",auto_add_on_board_move);

        // The engine table is saved ply by ply under keys "eng_0" to "eng_39".
        if(do_winloss_only==false) {
            save_bundle.putString("engine_move",engine_move_name);
            save_bundle.putInt("first_ply",first_ply);
            save_bundle.putInt("last_ply",last_ply);
            save_bundle.putInt("move_of_interest_ply",move_of_interest_ply);
            for(int i=0;i<40;++i)
                save_bundle.putIntArray("eng_"+Integer.toString(i),engine_scores[i]);
        }

        save_bundle.putString("board_before_barchart",board_before_barchart);
        save_bundle.putBoolean("barchart_showing",barchart_is_showing);
        save_bundle.putBoolean("barchart_fullscreen",barchart_is_fullscreen);
        save_bundle.putInt("engine_pos_index",saved_engine_list_position_index);

        super.onSaveInstanceState(save_bundle);
    }

    /**
     * Restores the saved state over what onCreate set up, reopens the barchart with its saved data
     * if it was showing, and always re-requests candidates for the stack top or "1".
     */
    @Override
    public void onRestoreInstanceState(Bundle restore_bundle) {
        super.onRestoreInstanceState(restore_bundle);

        TextView t = findById(R.id.opening_previous_moves);
        t.setText(restore_bundle.getString("move_text"));

        current_repertoire_name=restore_bundle.getString("repname");
        has_selected_a_repertoire=restore_bundle.getBoolean("has_selected_a_repertoire");
        move_count=restore_bundle.getInt("move_count");
        //restore buttons
        Button b = findById(R.id.backup_button);
        b.setEnabled(restore_bundle.getBoolean("backup_button_state"));
        b = findById(R.id.rewind_button);
        b.setEnabled(restore_bundle.getBoolean("rewind_button_state"));
        b = findById(R.id.flip_comment_button);
        b.setEnabled(restore_bundle.getBoolean("flip_button_state"));

        tap_state=restore_bundle.getInt("tap_state");
        tap_start_square=restore_bundle.getInt("tap_start_square");

        // Board view and board data are restored from their own prefixed keys, matching the
        // prefixes used when saving.
        board_view.restore_board_view(restore_bundle,"bv_");
        board_rec.restore_board_support(restore_bundle,"board_");

        flip=restore_bundle.getBoolean("do_flip_color");

        fenid_stack=restore_bundle.getStringArray("fenid_stack");
        fenid_stack_count=restore_bundle.getInt("fenid_stack_count");
        comment_stack=restore_bundle.getStringArray("comment_stack");
        comments=restore_bundle.getStringArray("comments");

        board_view.invalidate();

        do_winloss_only=restore_bundle.getBoolean("do_winloss");
        user_games=restore_bundle.getBoolean("user_games");
        do_rep_builder=restore_bundle.getBoolean("do_rep");
        if(do_rep_builder) {
            initial_repertoire_flags = restore_bundle.getStringArray("rep_flags");
            showing_checkboxes = restore_bundle.getBoolean("show_checkboxes");
        }

        auto_add_on_board_move=restore_bundle.getBoolean("auto_add_on_board_move");
        if(do_winloss_only==false) {
            engine_move_name=restore_bundle.getString("engine_move");
            first_ply=restore_bundle.getInt("first_ply");
            last_ply=restore_bundle.getInt("last_ply");
            move_of_interest_ply=restore_bundle.getInt("move_of_interest_ply");
            for(int i=0;i<40;++i)
                engine_scores[i]=restore_bundle.getIntArray("eng_"+Integer.toString(i));
        }
        barchart_is_showing=restore_bundle.getBoolean("barchart_showing");
        barchart_is_fullscreen=restore_bundle.getBoolean("barchart_fullscreen");
        saved_engine_list_position_index=restore_bundle.getInt("engine_pos_index");
        board_before_barchart=restore_bundle.getString("board_before_barchart");
        String request_fenid;
        if(fenid_stack_count==0)
            request_fenid="1";
        else
            request_fenid=fenid_stack[fenid_stack_count-1];
        // show_barchart is called while barchart_is_showing is already true, so the restored
        // board_before_barchart is kept and not overwritten.
        if(barchart_is_showing) {
            show_barchart();
            FutureMoveBarchartView f =findById(R.id.future_move_barchart);
            f.set_data_values(move_of_interest_ply,first_ply,last_ply,engine_scores,localize_move_text(engine_move_name));
            f.set_translated_strings(mate_translated,won_translated,insufficient_translated);
            f.invalidate();
        }
        // The candidate arrays other than fenids and comments aren't saved, so they are always
        // refetched; this request is the one onCreate skips after a restart.
        request_get_next_ply_moves(request_fenid);
    }
}
