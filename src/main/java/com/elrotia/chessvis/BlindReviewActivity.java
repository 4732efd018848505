package com.elrotia.chessvis;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

// Now for the Java code for BlindReviewActivity.  This is code associated with the blind_review layout.

public class BlindReviewActivity extends HenryActivity
{   private final String PREFERENCE_FILE = "chessvispref";
    public static final int LIST_ELEMENT_BLANK = 0;
    private final String initial_board_fen = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";
    int board_height;
    board_support board_rec;
    /**
     * Parallel arrays indexed by half-move. Move i has SAN sans[i], squares froms[i] and tos[i],
     * promotion letter promotes[i], and score scores[i]. fens[i] is the board shown while move i
     * is highlighted. Even indexes are white moves and odd indexes are black moves.
     */
    String[] sans, froms, tos, promotes, fens, scores;
    int move_count = 0;
    int square_size;
    int playing_white = 1;
    CustomAdapter customAdapter;
    /**
     * selected_move is a list row (one row per white/black pair), or -1 for the starting position.
     * selected_white is 1 when the row's white move is highlighted and 0 for its black move. Row
     * r, side w maps to half-move index r*2 + (1 - w).
     */
    int selected_move, selected_white;
    int width, height;
    int height_for_each_move_listview;
    int width_for_available_moves_listview;
    String coordinate_style_string;

// lifecycle events

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        set_layout_direction();
        setContentView(R.layout.activity_blind_review);
        String gameID = getIntent().getStringExtra("id");
        coordinate_style_string = getSharedPreferenceString(PREFERENCE_FILE, "coor");
        selected_move = -1;                         // no move selected yet
        selected_white = 0;

        //  set up the board in the initial position
        BoardView boardView = findById(R.id.game_board);
        board_rec = new board_support();
        // The board shows the initial position until the game arrives from the server, and rewind
        // returns to this same FEN.
        board_rec.fen_to_board_support(initial_board_fen);

        // no inventory pieces on this board
        boardView.set_leave_room_for_inventory_pieces(0);
        boardView.set_show_inventory_pieces(0);

        boardView.set_coordinate_label_strings(get_string_by_name("file_chars"), get_string_by_name("piece_chars"), get_string_by_name("capture_char"));
        boardView.associate_board_to_view(board_rec);
        if (isPortrait()) {
            setup_portrait_screen_elements();
        } else {
            setup_landscape_screen_elements();
        }
        // This runs last, so the board and the list sizing are already in place when the callback
        // uses them.
        request_blind_game(gameID);
    }

// update button enabled status

    private void update_button_state(boolean rewindflag, boolean backupflag, boolean forwardflag, boolean lastmoveflag) {
        Button backup_button = findById(R.id.backup_button);
        Button rewind_button = findById(R.id.rewind_button);
        Button forward_button = findById(R.id.forward_button);
        Button lastmove_button = findById(R.id.lastmove_button);
        backup_button.setEnabled(backupflag);
        rewind_button.setEnabled(rewindflag);
        forward_button.setEnabled(forwardflag);
        lastmove_button.setEnabled(lastmoveflag);
    }

// handle the listview clicks (on either the white or black item)

    public void list_element_white_move_click(View v) {
        ListView listview = findById(R.id.move_list);
        BoardView boardView = findById(R.id.game_board);
        // The ViewHolder is the tag of the row root. Each clicked TextView must therefore be a
        // direct child of that root, or the cast and the tag lookup fail.
        LinearLayout parented = (LinearLayout) v.getParent();
        ViewHolder viewHolder = (ViewHolder)parented.getTag();

        // allow new updates ONLY if the previous animation is completed
        if (!boardView.get_animation_done_flag()) return;

        // which index to look for is automatically the current row position times two (because each row has two moves)
        int index = viewHolder.position * 2;
        board_rec.fen_to_board_support(fens[index]);
        boardView.invalidate();                     // force screen update based upon the current board record
        selected_move = viewHolder.position;        // note where selected move is in the listview
        selected_white = 1;                         // the white move itself is highlighted
        listview.invalidateViews();                 // redraw the listview to highlight the selected move

        Boolean backupflag = true, rewindflag = true, forwardflag, lastmoveflag;
        // Forward and last-move are disabled only when this is the final half-move of the game.
        forwardflag = index == sans.length - 1 ? false : true;
        lastmoveflag = forwardflag;
        update_button_state(rewindflag, backupflag, forwardflag, lastmoveflag);
    }

    public void list_element_black_move_click(View v) {
        ListView listview = findById(R.id.move_list);
        BoardView boardView = findById(R.id.game_board);
        LinearLayout parented = (LinearLayout) v.getParent();
        ViewHolder viewHolder = (ViewHolder)parented.getTag();
        int index;

        // allow new updates ONLY if the previous animation is completed
        if (!boardView.get_animation_done_flag()) return;

        // if this row has no black move, show the last (white) move instead
        if (sans.length <= viewHolder.position * 2 + 1 ) {
            index = sans.length - 1;
            selected_move = viewHolder.position;        // note where selected move is in the listview
            selected_white = 1;                         // the white move itself is highlighted
        }
        else {
            index = viewHolder.position * 2 + 1;    // black moves are on the odd fen positions
            selected_move = viewHolder.position;        // note where selected move is in the listview
            selected_white = 0;                         // the black move itself is highlighted
        }
        Boolean rewindflag = true, backupflag = true, forwardflag, lastmoveflag;
        // Here the button state is set before the board is loaded; the white-click handler does it
        // the other way round. Nothing between them reads the board, so either order gives the
        // same result.
        forwardflag = index == sans.length - 1 ? false: true;
        lastmoveflag = forwardflag;
        update_button_state(rewindflag, backupflag, forwardflag, lastmoveflag);
        board_rec.fen_to_board_support(fens[index]);
        boardView.invalidate();                     // force screen update based upon the current board record
        listview.invalidateViews();                 // redraw the listview to highlight the selected move
    }

// handle the four button clicks (either portrait or landscape) on blind review screen

    public void rewind_click(View v) {
        ListView listview = findById(R.id.move_list);
        BoardView boardView = findById(R.id.game_board);

        // allow new updates ONLY if the previous animation is completed
        if (!boardView.get_animation_done_flag()) return;

        selected_move = -1;                         // no move selected
        // The value of selected_white does not matter while selected_move is -1, because
        // forward_click tests for -1 first.
        selected_white = 1;
        listview.setSelection(0);                   // scroll to the top of the listview
        board_rec.fen_to_board_support(initial_board_fen);
        boardView.invalidate();                     // force screen update based upon the current board record
        update_button_state(false, false, true, true);
        customAdapter.notifyDataSetInvalidated();  // redraw the listview without a highlighted move
    }

    public void lastmove_click(View v) {
        ListView listview = findById(R.id.move_list);
        BoardView boardView = findById(R.id.game_board);

        // allow new updates ONLY if the previous animation is completed
        if (!boardView.get_animation_done_flag()) return;

        // Worked example: with 5 half-moves, row (5-1)/2 = 2 and 5%2 = 1 highlight white. With 4
        // half-moves, row 1 and 4%2 = 0 highlight black.
        selected_move = (sans.length - 1) / 2;      // note where selected move is in the listview (the last move)
        selected_white = sans.length % 2;      // whichever side was for the last move is selected
        if (selected_move < listview.getFirstVisiblePosition() || selected_move > listview.getLastVisiblePosition()) {
            listview.setSelection(selected_move);     // is the selected move off screen?
        }
        board_rec.fen_to_board_support(fens[sans.length - 1]);
        boardView.invalidate();                     // force screen update based upon the current board record
        update_button_state(true, true, false, false);
        customAdapter.notifyDataSetInvalidated();  // redraw the listview to highlight the selected move
    }

    public void backup_click(View v) {
        ListView listview = findById(R.id.move_list);
        BoardView boardView = findById(R.id.game_board);

        // allow new updates ONLY if the previous animation is completed
        if (!boardView.get_animation_done_flag()) return;

        // Backing up from row 0 white leaves no earlier move, so the start position is shown
        // instead. A null view is passed because rewind_click never reads it.
        if (selected_move == 0 && selected_white == 1) {
            rewind_click(null);                     // the backup is like the rewind here
            return;
        }
        // Black steps back to white in the same row. White steps back to black in the previous
        // row.
        if (selected_white == 0) {
            selected_white = 1;                     // highlight the white move in the listview
        }
        else {
            selected_white = 0;
            selected_move--;                        // you're on a new row in the listview
        }

        // For example, row 3 white loads fens[6] and row 3 black loads fens[7].
        board_rec.fen_to_board_support(fens[selected_move*2 + (1 - selected_white)]);
        boardView.invalidate();                     // force screen update based upon the current board record
        listview.invalidateViews();                 // redraw the listview to highlight the selected move
        if (selected_move < listview.getFirstVisiblePosition() || selected_move > listview.getLastVisiblePosition()) {
            listview.setSelection(selected_move);     // is the selected move off screen?
        }
        // All four buttons are enabled because a backup always leaves at least one move behind and
        // at least one move ahead.
        update_button_state(true, true, true, true);
    }

    public void forward_click(View v) {
        ListView listview = findById(R.id.move_list);
        BoardView boardView = findById(R.id.game_board);

        // allow new updates ONLY if the previous animation is completed
        if (!boardView.get_animation_done_flag()) return;

        // From the start position, the first move is row 0 white, which is half-move index 0.
        if (selected_move == -1) {
            selected_move = 0;                      // start at the beginning
            selected_white = 1;
        }
        else if (selected_white == 1) {
            selected_white = 0;                     // the black move itself is highlighted
        }
        else {
            selected_white = 1;                     // the white move itself is highlighted
            selected_move++;                        // moving to a new row in the listview
        }
        int fens_index = selected_move * 2 + (1 - selected_white);
        int src, dst;
        // Unlike the other navigation handlers, forward does not load fens. It animates the move
        // from froms/tos instead. Both entries must parse as integers, or parseInt throws
        // NumberFormatException.
        src = Integer.parseInt(froms[fens_index]);
        dst = Integer.parseInt(tos[fens_index]);
        // The first character of the promotes entry is passed as the promotion role letter. An
        // entry must have at least one character, or charAt(0) throws.
        char promote_role_letter = promotes[fens_index].charAt(0);
        // This starts the animation. Every handler returns early until get_animation_done_flag
        // reports it finished, so repeated taps are ignored during it.
        boardView.animate_moving_piece(src, dst, promote_role_letter, boardView.ANIMATE_ADD_ONE_OPPONENT_MOVE);
        listview.invalidateViews();                 // redraw the listview to highlight the selected move
        if (selected_move < listview.getFirstVisiblePosition() || selected_move > listview.getLastVisiblePosition()) {
            listview.setSelection(selected_move);     // is the selected move off screen?
        }
        boolean backupflag = true, rewindflag = true, forwardflag, lastmoveflag;
        forwardflag = fens_index == sans.length - 1 ? false: true;
        lastmoveflag = forwardflag;
        update_button_state(rewindflag, backupflag, forwardflag, lastmoveflag);
    }

    private void setup_list() {
        // The adapter reads the move arrays directly, so it is created only after they are filled.
        customAdapter = new CustomAdapter(this, R.id.list_element_text);
        ListView list = findById(R.id.move_list);
        list.setAdapter(customAdapter);
    }

// network functions

    // get_blind_game
    private void request_blind_game(String gameID) {
        String base_url = getSharedPreferenceString(PREFERENCE_FILE, "url");
        String my_cookie = getSharedPreferenceString(PREFERENCE_FILE, "cookie");
        // The stored int is sent as a string and defaults to 0 when it is absent.
        String dummy = String.valueOf(getSharedPreferenceInt(PREFERENCE_FILE, "dummy", 0));
        Ion.with(this).load(base_url + "get39_blind_game.php")
                .setHeader("Connection", "close").setTimeout(30000)
                .setBodyParameter("cook", "3")
                .setBodyParameter("cookie", my_cookie)
                .setBodyParameter("dummy", dummy)
                .setBodyParameter("id", gameID)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override                               // return here when the request completes
                    public void onCompleted(Exception e, JsonObject result) {
                        process_get_blind_game_callback(e, result);   // continue async processing with this JSON result
                    }
                });
    }

// process the network results on the callback

    private void process_get_blind_game_callback(Exception e, JsonObject result) {
        BoardView boardView = findById(R.id.game_board);
        if (e != null) {                                                    // check for network error
            show_io_error(e, null, "get blind game");
            return;
        }
        // The cookie is updated only after both the network check and the server error check pass.
        if (result.has("error")) {                                          // check for server error
            show_io_error(null, result, "get blind game");
            return;
        }
        update_cookie(result);
        sans = result.get("sans").getAsString().split(",");
        fens = result.get("fens").getAsString().split(",");
        froms = result.get("froms").getAsString().split(",");
        tos = result.get("tos").getAsString().split(",");
        promotes = result.get("promotes").getAsString().split(",");
        scores = result.get("scores").getAsString().split(",");
        // playing_white == 0 flips the board so the black side is at the bottom.
        playing_white = result.get("white").getAsInt();   // will know whether this flips for white or black
        move_count = result.get("move_count").getAsInt();
        boardView.set_flip_orientation(playing_white == 0 ? true: false);
        boardView.invalidate();

        // enable the button state based upon how many moves there are

        Boolean rewindflag = false;
        Boolean backupflag = false;
        Boolean forwardflag, lastmoveflag;
        // On first load the board is at the start, so only forward and last-move can be enabled.
        // Both are disabled when sans has one entry or fewer.
        forwardflag = sans.length > 1 ? true: false;
        lastmoveflag = forwardflag;
        update_button_state(rewindflag, backupflag, forwardflag, lastmoveflag);
        // The list is attached only now. getView is therefore never called before sans and scores
        // exist.
        setup_list();
    }

// none of the following UI functions has anything to do with any blind game except setting up this activity

    private void setup_portrait_screen_elements() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        width = size.x;
        height = size.y;
        float each_move_listview_item_font_size = getResources().getDimensionPixelSize(R.dimen.opening_board_font_size);
        width_for_available_moves_listview = width;     // available move list is full width
        height -= getStatusBarHeight();                 // subtract status bar size for listview dimensions
        // Worked example: a usable height of 1800 px gives rows of (int)(1800 * .024) = 43 px.
        height_for_each_move_listview = (int)(height * .024);  // each line in the listview is ~2.4% of height of screen

        BoardView boardView = findById(R.id.game_board);
        Rect boardRect;
        boardRect = boardView.set_boardview_dimensions(width, height, false, coordinate_style_string);

        // configure the listview (not invalidated yet) of the game moves
        // listview takes up the amount of area on the screen (width x height) which is NOT taken up by the game board and buttons

        int list_height = (int)(height - boardRect.bottom - .07F * height);      // space left over in listview = total - game board - buttons
        ListView list = findById(R.id.move_list);
        mylib.set_list_width_height(list, width, list_height);  // set the listview dimensions

        //
        // set up the four buttons - sizes are relative of course
        //

        Button backup_button = findById(R.id.backup_button);
        Button rewind_button = findById(R.id.rewind_button);
        Button forward_button = findById(R.id.forward_button);
        Button lastmove_button = findById(R.id.lastmove_button);

        // One row of four buttons, each a quarter of the width and 7% of the height.
        mylib.set_button_width_height(backup_button, width / 4, (int)(height * .07F));
        mylib.set_button_width_height(rewind_button, width / 4, (int)(height * .07F));
        mylib.set_button_width_height(forward_button, width / 4, (int)(height * .07F));
        mylib.set_button_width_height(lastmove_button, width / 4, (int)(height * .07F));

        LinearLayout linear_layout_for_buttons = findById(R.id.game_button_layout);
        mylib.set_linear_layout_width_height(linear_layout_for_buttons, width, (int)(height * .07F));
    }

// build the screen if the phone is in landscape mode
// the move listview and the buttons go into the space to the right of the game board,
// with the buttons in two rows of two

    private void setup_landscape_screen_elements() {
        float each_move_listview_item_font_size = getResources().getDimensionPixelSize(R.dimen.opening_board_font_size);
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        width = size.x;
        height = size.y;
        height -= getStatusBarHeight();                 // need to subtract height of status bar for these calculations
        // In landscape the row height scales with width instead of height.
        height_for_each_move_listview = (int)(width * .024);  // each line in the listview is ~2.4% of width of screen

        BoardView boardView = findById(R.id.game_board);
        Rect boardRect;
        boardRect = boardView.set_boardview_dimensions(width, height, false, coordinate_style_string);

        // configure the listview (not invalidated yet) of the game moves

        int list_height = (int)(height - boardRect.bottom - .125F * height);      // space left over in listview = total - game board - buttons
        ListView list = findById(R.id.move_list);
        mylib.set_list_width_height(list, width, list_height);  // set the listview dimensions
        // The move list columns and the buttons share the strip to the right of the board.
        width_for_available_moves_listview = width - boardRect.right;

        // for landscape, there are two rows of two buttons each, not one row of 4 buttons

        Button backup_button = findById(R.id.backup_button);
        Button rewind_button = findById(R.id.rewind_button);
        Button forward_button = findById(R.id.forward_button);
        Button lastmove_button = findById(R.id.lastmove_button);

        mylib.set_button_width_height(backup_button, width_for_available_moves_listview / 2, (int)(height * .125F));
        mylib.set_button_width_height(rewind_button, width_for_available_moves_listview / 2, (int)(height * .125F));
        mylib.set_button_width_height(forward_button, width_for_available_moves_listview / 2, (int)(height * .125F));
        mylib.set_button_width_height(lastmove_button, width_for_available_moves_listview / 2, (int)(height * .125F));

        LinearLayout linear_layout_for_top_buttons = findById(R.id.blind_button_layout);
        LinearLayout linear_layout_for_bottom_buttons = findById(R.id.blind2_button_layout);
        mylib.set_linear_layout_width_height(linear_layout_for_top_buttons, width_for_available_moves_listview, (int)(height * .125F));
        mylib.set_linear_layout_width_height(linear_layout_for_bottom_buttons, width_for_available_moves_listview, (int)(height * .125F));
    }

// adapter for the listview of game moves, one row per white/black move pair

    public class CustomAdapter extends ArrayAdapter
    {
        private String[] fenids_inside_adapter;

        // constructor

        public CustomAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        @Override
        public int getViewTypeCount()
        {
            return 1;
        }

        @Override
        public int getItemViewType(int position)
        {
            return LIST_ELEMENT_BLANK;
        }

        /**
         * The row count comes from the server's move_count, not from sans. getView reads
         * sans[position*2], so move_count must not exceed the number of rows that sans fills.
         */
        @Override
        public int getCount() {
            return move_count;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;

            // the ViewHolder describes what is in the listview item:
            // four TextViews (white move, white score, black move, black score)
            // an item that is already constructed is found via its tag
            // otherwise, a new item is inflated and associated with a new ViewHolder

            if (convertView == null)
            {
                holder = new ViewHolder(position);
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_element_blind_move, null);
                holder.white_move_view = convertView.findViewById(R.id.list_element_white_move);
                holder.white_score_view = convertView.findViewById(R.id.list_element_white_score);
                holder.black_move_view = convertView.findViewById(R.id.list_element_black_move);
                holder.black_score_view = convertView.findViewById(R.id.list_element_black_score);
                float px_height = getResources().getDimensionPixelSize(R.dimen.blind_move_height);
                // The column fractions .35 + .25 + .2 + .2 sum to 1.0 of the strip. Worked
                // example: a 1080 px strip gives 378, 270, 216 and 216 px.
                mylib.set_textview_width_height(holder.white_move_view, (int)(width_for_available_moves_listview * .35), (int)px_height);
                mylib.set_textview_width_height(holder.black_move_view, (int)(width_for_available_moves_listview * .25), (int)px_height);
                mylib.set_textview_width_height(holder.white_score_view, (int)(width_for_available_moves_listview * .2), (int)px_height);
                mylib.set_textview_width_height(holder.black_score_view, (int)(width_for_available_moves_listview * .2), (int)px_height);
                convertView.setTag(holder);
            }
            else
                holder = (ViewHolder) convertView.getTag();

            // Recycled rows keep an old ViewHolder, so the position is refreshed on every bind.
            // The click handlers read it to find the half-move.
            holder.position = position;
            holder.white_move_view.setText((position + 1) + ". " + localize_move_text(sans[position*2]));
            holder.white_score_view.setText(scores[position*2]);
            if (sans.length <= position * 2 + 1) {      // no black move in this row
                holder.black_move_view.setText("---");
                holder.black_score_view.setText("---");
            }
            else {
                holder.black_move_view.setText(localize_move_text(sans[position*2+1]));
                holder.black_score_view.setText(scores[position*2+1]);
            }
            // Both backgrounds are set on every bind so that a recycled row never keeps a stale
            // highlight.
            if (position == selected_move) {
                if (selected_white == 1) {
                    holder.white_move_view.setBackgroundResource(R.color.blind_review_current_move_background);
                    holder.black_move_view.setBackgroundResource(R.color.blind_review_move_background);
                }
                else {
                    holder.black_move_view.setBackgroundResource(R.color.blind_review_current_move_background);
                    holder.white_move_view.setBackgroundResource(R.color.blind_review_move_background);
                }
            }
            else {
                holder.black_move_view.setBackgroundResource(R.color.blind_review_move_background);
                holder.white_move_view.setBackgroundResource(R.color.blind_review_move_background);
            }
            return convertView;
        }
    }

    /**
     * Holds a row's four TextViews and its current list position. Each holder is stored as the tag
     * of the row's root view.
     */
    public class ViewHolder {
        int position;
        TextView white_move_view;
        TextView black_move_view;
        TextView white_score_view;
        TextView black_score_view;
        public ViewHolder(int position) {
            this.position = position;
        }
    }

}
