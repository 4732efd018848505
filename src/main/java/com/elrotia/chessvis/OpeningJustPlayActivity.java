package com.elrotia.chessvis;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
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

import stanford.androidlib.SimplePreferences;

/**
 * Move-by-move opening trainer. The player makes a move from the server's candidate list, the
 * server answers with one opponent move, and every half move played is pushed onto parallel stacks
 * that feed the history list.
 */
public class OpeningJustPlayActivity extends HenryActivity {

    final private String PREFERENCE_FILE = "chessvispref";
    public static final int LIST_ELEMENT_BLANK = 0;
    /**
     * Request code for the filter screen; onActivityResult only reacts to results carrying this
     * code.
     */
    final private int FILTER_ACTIVITY_CODE = 114;

    final private String initial_board_fen = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";
    BoardView board_view;
    board_support board_rec;
    /**
     * True while any server request is outstanding. onTouchEvent ignores touches until it is
     * cleared, and every callback clears it first, including on error.
     */
    boolean retrieving_next_move = false;
    /**
     * False means the player has White. True means the player has Black, so the opponent's move is
     * requested first from the start position.
     */
    Boolean flip = false;
    String coordinate_style_string;
    String not_in_collection_translated;
    int status_line_height = 0;

    /**
     * Index of the next candidate move the hint button animates. It wraps modulo
     * from_squares.length and is reset whenever a new candidate list arrives.
     */
    int show_index = 0;
    int player_move_count = 0;
    int opponent_move_count = 0;

    // Use this to keep a link to the moves and fens currently associated
    // with the tree, because we have to reload the list when
    // a move is selected. It's so we can look up SAN text and total games
    // data to display on the screen.  The SAN text is to display it so we can confirm
    // they match.
    int fenid_stack_count = 0;
    /**
     * One fenid per half move played, valid in slots 0 to fenid_stack_count - 1. The top entry
     * identifies the current position in server queries.
     */
    String [] fenid_stack;

    // This is the saved total, white, black, draw percentages from the game queries.
    // The total queries are saved to first associate the game total to the move
    // But then we update the white, black, and draw percent arrays below periodically,
    // to save the history of the game, which is displayed in the move view.  This
    // seems kind of redundant, but it makes it easier to just display state vs.
    // having to reorder the data each time the state changes.
    int [] white_percent_stack;
    int [] black_percent_stack;
    int [] draw_percent_stack;
    String [] total_stack;
    String [] san_stack;
    String [] score_stack;

    // Values that were associated with the the current board state are all kept in
    // these saved arrays.
    String [] sans;
    /**
     * Parallel arrays for the current position: index i of each array describes the same candidate
     * move. They are replaced as a whole by each player-moves reply.
     */
    String [] fenids;
    String [] fens;
    String [] scores;
    int [] from_squares;
    int [] to_squares;
    int [] white_percents;
    int [] black_percents;
    int [] draw_percents;
    String [] totals;
    /**
     * Only written by onItemClick and saved or restored across rotation.
     */
    int current_index;

    int height;
    int width;
    int move_list_height;
    boolean highlighting_wrong_piece = false;
    /**
     * A 0/0 pair means there is no move to show, so nothing is animated.
     */
    private void animate_opponent_move(int from_square, int to_square) {
        if (from_square == 0 && to_square == 0)
            return;
        board_view.animate_moving_piece(from_square, to_square, ' ', board_view.ANIMATE_ADD_ONE_OPPONENT_MOVE);
    }
    /**
     * Copies candidate list_index into stack slot save_move_index. It leaves fenid_stack and
     * fenid_stack_count alone, so the caller must keep them in step.
     */
    private void add_move_to_stack(int save_move_index, int list_index) {

        // Fill in the stack arrays from the current move list.
        white_percent_stack[save_move_index] = white_percents[list_index];
        black_percent_stack[save_move_index] = black_percents[list_index];
        draw_percent_stack[save_move_index] = draw_percents[list_index];
        total_stack[save_move_index] = totals[list_index];
        san_stack[save_move_index] = sans[list_index];
        score_stack[save_move_index] = scores[list_index];

    }
    int height_for_each_move_listview;
    int width_for_available_moves_listview;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        set_layout_direction();
        setContentView(R.layout.activity_opening_just_play);


        coordinate_style_string = getSharedPreferenceString(PREFERENCE_FILE, "coor");
        not_in_collection_translated = get_string_by_name("opening_explorer_move_not_in_collection");
        fenid_stack = new String[100];
        fenid_stack_count = 0;

        // All stacks are indexed by fenid_stack_count, so they hold as many half moves as
        // fenid_stack.
        final int MAX_MOVES_PER_POSITION = fenid_stack.length;
        white_percent_stack= new int[MAX_MOVES_PER_POSITION];
        black_percent_stack = new int[MAX_MOVES_PER_POSITION];
        draw_percent_stack = new int[MAX_MOVES_PER_POSITION];
        total_stack = new String[MAX_MOVES_PER_POSITION];
        san_stack = new String[MAX_MOVES_PER_POSITION];
        score_stack = new String[MAX_MOVES_PER_POSITION];
        current_index = 0;

        board_view = findById(R.id.opening_board);
        board_rec = new board_support();
        board_rec.fen_to_board_support(initial_board_fen);

        // Setup boardview for inventory- in this case we should NOT leave room for the inventory, and we
        // should NOT show the inventory pieces.
        board_view.set_leave_room_for_inventory_pieces(0);
        board_view.set_show_inventory_pieces(0);

        // It's important to call this after setting to NOT
        // show the inventory so that the font size calculation
        // is correct!
        board_view.set_coordinate_label_strings(get_string_by_name("file_chars"), get_string_by_name("piece_chars"), get_string_by_name("capture_char"));

        board_view.associate_board_to_view(board_rec);
        board_view.associate_board_with_opening_just_play_activity(this);

        if (isPortrait()) {
            setup_portrait_screen_elements();
        }
        else {

            // Landscape
            setup_landscape_screen_elements();
        }

        // Without a saved state this is a fresh start, so get the first position.
        if (savedInstanceState == null) {
            // "1" is the fenid of the initial position. When restoring, the data comes from the
            // bundle in onRestoreInstanceState instead of from a new request.
            request_get_player_moves("1");
        }


    }
    /**
     * A new adapter is built on every call because it reads the outer stacks directly rather than
     * holding items. Call this after any change to the stacks or to fenid_stack_count.
     */
    private void setup_list() {

        ListView list = findById(R.id.available_move_list);

        CustomAdapter adapter = new CustomAdapter(this, R.id.winloss_bar);
        list.setAdapter(adapter);
        // Scrolls to the last half move played.
        list.setSelection(fenid_stack_count);

    }

    // The news view in this activity is just during (above the list) the initial position state
    // where there are no previous moves, and after no more moves are found given the
    // filter criteria.

    public void update_move_list(boolean no_more_moves_flag) {

        // The moves shown come from board_rec's own move list, not from the stacks.
        int show_move_numbers = 0;
        boolean long_algebraic_flag = false;
        String result = board_rec.generate_move_list_display_string(long_algebraic_flag, show_move_numbers, false);

        TextView temp = findById(R.id.opening_previous_moves);
        if (no_more_moves_flag) {
            temp.setText(localize_move_text(result)+ " " + get_string_by_name("opening_just_play_no_more_moves") );
        }
        else
            temp.setText(localize_move_text(result));


    }

    public void available_move_click(View v) {

    }
    /**
     * Requests all candidate moves for the side the player controls in the position given by
     * fenid, or "1" for the start.
     */
    private void request_get_player_moves(String fenid) {
        String openingexplorer_url = getSharedPreferenceString(PREFERENCE_FILE, "url");
        String cookie = getSharedPreferenceString(PREFERENCE_FILE, "cookie");
        String dummy         = String.valueOf(getSharedPreferenceInt(PREFERENCE_FILE, "dummy", 0));
        String white_flag;
        // The white flag names the player's side: "1" when not flipped. request_get_opponent_move
        // sends the inverse.
        if (flip)
            white_flag = "0";
        else
            white_flag = "1";
        // ply is the number of half moves already on the stack, so the stack must be updated
        // before this is called.
        String ply = Integer.toString(fenid_stack_count);

        retrieving_next_move = true;
        Ion.with(this)
                .load(openingexplorer_url+ "get7_refresh_player_counts.php" )
                .setHeader("Connection", "close")
                .setTimeout(30000)
                .setBodyParameter("cook", "3")
                .setBodyParameter("cookie", cookie)
                .setBodyParameter("dummy", dummy)
                .setBodyParameter("opponent", fenid)
                .setBodyParameter("white", white_flag)
                .setBodyParameter("ply", ply)  // the ply is the move count
                .setBodyParameter("pickone", "0") // Return all of the player's candidate moves.
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {

                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        process_get_player_moves_callback(e, result);
                    }
                });

    }
    private void process_get_player_moves_callback(Exception e, JsonObject result) {
        // Cleared before the error checks, so a failed request does not leave touches blocked.
        retrieving_next_move = false;
        if (e != null) {
            show_io_error(e, null, "get player moves");
            return;
        }
        if (result.has("error")) {
            show_io_error(null, result, "get player moves");
            return;
        }

        // Runs only after the error checks, so a cookie is stored only from a good reply.
        update_cookie(result);


        // The opening tree is initialized to start at the beginning
        // game position which is index == 1.  This stack index
        // is used so we can use the fenids for the queries.

        if (fenid_stack_count == 0) {

            TextView temp = findById(R.id.opening_previous_moves);
            temp.setText(get_string_by_name("opening_just_play_string_line1") +
                    "\n" + get_string_by_name("opening_just_play_string_line2") );

        }



        player_move_count = result.get("count").getAsInt();
        // No candidates: an empty from_squares makes the lookup in process_opening_move find
        // nothing, and player_move_count == 0 already blocks touches.
        if (player_move_count == 0) {
            from_squares = new int[0];

            Button show_button;
            show_button= $(R.id.show_button);
            // Disabled because show_click indexes from_squares[show_index], which would fail on an
            // empty array.
            show_button.setEnabled(false);

            setup_list();

            // Show no more moves
            update_move_list(true);
            return;
        }

        // Each field is a tab-separated list, one entry per candidate move, in the same order
        // across all fields.
        // New each time:
        sans = result.get("san").getAsString().split("\t");
        fenids = result.get("fenid").getAsString().split("\t");
        fens = result.get("fen").getAsString().split("\t");
        scores = result.get("score").getAsString().split("\t");
        String temp_from[] = result.get("from").getAsString().split("\t");
        String temp_to[] = result.get("to").getAsString().split("\t");
        String temp_white[] = result.get("white").getAsString().split("\t");
        String temp_black[] = result.get("black").getAsString().split("\t");
        String temp_draw[] = result.get("draw").getAsString().split("\t");
        from_squares = new int[temp_from.length];
        to_squares = new int[temp_to.length];
        white_percents = new int[temp_white.length];
        black_percents = new int[temp_black.length];
        draw_percents = new int[temp_draw.length];
        // The count comes from the "from" list alone, so every other list must have at least as
        // many entries or parsing fails.
        for (int i = 0; i< temp_from.length; i++) {
            from_squares[i] = Integer.parseInt(temp_from[i]);
            to_squares[i] = Integer.parseInt(temp_to[i]);
            white_percents[i] = Integer.parseInt(temp_white[i]);
            black_percents[i] = Integer.parseInt(temp_black[i]);
            draw_percents[i] = Integer.parseInt(temp_draw[i]);
        }
        totals = result.get("total").getAsString().split("\t");

        Button show_button;
        show_button= $(R.id.show_button);
        show_button.setEnabled(true);
        setup_list();

        // A new candidate list starts the hint cycle from its first move.
        show_index = 0;

    }

    // This will get the opponent move given the players move fenid, and
    // then it will get all the moves the player
    // may respond with.
    private void request_get_opponent_move(String fenid) {
        // Asks the server to pick a single opponent reply ("pickone" = 1) to the position given by
        // fenid. The reply handler then asks for the player's candidates.
        String openingexplorer_url = getSharedPreferenceString(PREFERENCE_FILE, "url");
        String cookie = getSharedPreferenceString(PREFERENCE_FILE, "cookie");
        String dummy         = String.valueOf(getSharedPreferenceInt(PREFERENCE_FILE, "dummy", 0));
        String white_flag;
        // Inverse of request_get_player_moves: here the flag names the opponent's side.
        if (!flip)
            white_flag = "0";
        else
            white_flag = "1";
        String ply = Integer.toString(fenid_stack_count);

        retrieving_next_move = true;
        Ion.with(this)
                .load(openingexplorer_url+ "get7_refresh_player_counts.php" )
                .setHeader("Connection", "close")
                .setTimeout(30000)
                .setBodyParameter("cook", "3")
                .setBodyParameter("cookie", cookie)
                .setBodyParameter("dummy", dummy)
                .setBodyParameter("opponent", fenid)
                .setBodyParameter("pickone", "1") // This flags the server to return just pick one move
                .setBodyParameter("white", white_flag)
                .setBodyParameter("ply", ply)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {

                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        process_get_opponent_move_callback(e, result);
                    }
                });

    }

    // This is the return from the request to get an opponent move.
    // We process the opponent's move that was returned, and then retrieve the
    // player's possible moves next.

    private void process_get_opponent_move_callback(Exception e, JsonObject result) {
        // Cleared first, so an error still re-enables touches.
        retrieving_next_move = false;
        if (e != null) {
            show_io_error(e, null, "get opponent move");
            return;
        }
        if (result.has("error")) {
            show_io_error(null, result, "get opponent move");
            return;
        }

        update_cookie(result);



        opponent_move_count = result.get("count").getAsInt();
        // The opponent has no move in the collection, so the player's list is emptied and the
        // end-of-line text is shown.
        if (opponent_move_count == 0) {
            from_squares = new int[0];

            Button show_button;
            show_button= $(R.id.show_button);
            show_button.setEnabled(false);

            setup_list();

            // Show no more moves
            update_move_list(true);
            return;
        }

        // With "pickone" each field holds one value rather than a tab-separated list.
        String san           = result.get("san").getAsString();
        String fenid           = result.get("fenid").getAsString();
        String fen           = result.get("fen").getAsString();
        String score           = result.get("score").getAsString();

        int from      = Integer.parseInt(result.get("from").getAsString());
        int to        = Integer.parseInt(result.get("to").getAsString());
        int white = Integer.parseInt(result.get("white").getAsString());
        int black = Integer.parseInt(result.get("black").getAsString());
        int draw = Integer.parseInt(result.get("draw").getAsString());

        String totals_temp           = result.get("total").getAsString();



        // The move is pushed before request_get_player_moves, because that request sends the
        // incremented fenid_stack_count as its ply.
        white_percent_stack[fenid_stack_count] = white;
        black_percent_stack[fenid_stack_count] = black;
        draw_percent_stack[fenid_stack_count] = draw;
        total_stack[fenid_stack_count] = totals_temp;
        san_stack[fenid_stack_count] = san;
        score_stack[fenid_stack_count] = score;
        fenid_stack[fenid_stack_count++] = fenid;

        // Animated after the push; the request below runs while the animation plays.
        animate_opponent_move(from,to);

        // Reset the hint index to the beginning.
        show_index = 0;

        // The opponent's fenid is now the current position, so the player's candidates are asked
        // for from it.
        request_get_player_moves(fenid);


    }

    // Refreshes the counts of every move on the stack, e.g. after the game filter changed.
    private void request_update_just_play_move_counts() {
        String openingexplorer_url = getSharedPreferenceString(PREFERENCE_FILE, "url");
        String cookie = getSharedPreferenceString(PREFERENCE_FILE, "cookie");
        String dummy         = String.valueOf(getSharedPreferenceInt(PREFERENCE_FILE, "dummy", 0));
        String fenids = "";

        // Joins the first fenid_stack_count entries with commas so the server returns counts for
        // every half move played, in stack order.
        fenids = mylib.implode_string_array_with_count(",", fenid_stack_count, fenid_stack);

        retrieving_next_move = true;
        Ion.with(this)
                .load(openingexplorer_url+ "get2_move_counts.php" )
                .setHeader("Connection", "close")
                .setTimeout(30000)
                .setBodyParameter("cook",  "3")
                .setBodyParameter("cookie", cookie)
                .setBodyParameter("dummy", dummy)
                .setBodyParameter("fenids", fenids)

                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {

                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        process_update_just_play_move_counts_callback(e, result );
                    }
                });


    }
    private void process_update_just_play_move_counts_callback(Exception e, JsonObject result) {
        retrieving_next_move = false;
        if (e != null) {
            show_io_error(e, null, "get updated move counts");
            return;
        }
        if (result.has("error")) {
            show_io_error(null, result, "get updated move counts");
            return;
        }

        update_cookie(result);



        String[] mytotals;
        String[] temp_white;
        String[] temp_black;
        String[] temp_draw;

        // Each field is tab separated, one entry per stack slot starting at slot 0. The loop takes
        // its length from "total", so the other lists must be at least that long.
        mytotals           = result.get("total").getAsString().split("\t");
        temp_white = result.get("white").getAsString().split("\t");
        temp_black = result.get("black").getAsString().split("\t");
        temp_draw = result.get("draw").getAsString().split("\t");

        // Go through all moves and update the
        // white, black, and draw percents.
        // We update the totals also in case
        // they changed drastically and the list re-populated with different moves.
        for (int i = 0; i< mytotals.length; i++) {
            white_percent_stack[i] = Integer.parseInt(temp_white[i]);
            black_percent_stack[i] = Integer.parseInt(temp_black[i]);
            draw_percent_stack[i] = Integer.parseInt(temp_draw[i]);
            total_stack[i] = mytotals[i];  // should be same

        }

        // Redraws the history with the refreshed percentages before the current candidate list is
        // reloaded.
        setup_list();

        // When we are done updating everything, we now want to
        // get the fens or fen's relative to the current state, which
        // could either be we just loaded the init fen (which has no previous
        // fen) or we are at some move with possible opponent moves.

        if (fenid_stack_count == 0) {
            // We are at the start position so get that data.
            request_get_player_moves("1");
        }
        else  {
            // The candidate arrays were built under the old filter, so they are fetched again for
            // the position on top of the stack.
            request_get_player_moves(fenid_stack[fenid_stack_count - 1]);
        }

    }


    /**
     * Portrait layout: the board on top, then the move text, the history list and one row of five
     * buttons, all sized from the display size.
     */
    private void setup_portrait_screen_elements() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        width = size.x;
        height = size.y;
        Rect temp;
        float default_font_size;

        default_font_size = getResources().getDimensionPixelSize(R.dimen.opening_board_font_size);
        width_for_available_moves_listview = width;

        // All height fractions below are taken from the height left after the status bar.
        height -= getStatusBarHeight();

        // Set the size of the board view.
        BoardView boardview = findById(R.id.opening_board);
        // The returned rect is the board's area; its bottom is where the space below the board
        // starts.
        temp = boardview.set_boardview_dimensions(width, height, false, coordinate_style_string);

        // Set the size of the previous moves text view
        TextView previous_moves = findById(R.id.opening_previous_moves);
        // Height budget: 9.6% for the move text, 7% for the buttons, and the list takes the rest
        // below the board. Example: height 1800 and board bottom 1080 give a list of 1800 - 1080 -
        // 172.8 - 126 = 421.
        mylib.set_textview_width_height_textsize(previous_moves, width,(int) (height * 0.096f), default_font_size);
        previous_moves.setText("");

        // Set the size of the move list- the remaining height of the screen after the board and the buttons
        move_list_height = (int)(height - temp.bottom- height * 0.096f - height * 0.07f);
        ListView list = findById(R.id.available_move_list);
        mylib.set_list_width_height(list, width,move_list_height);

        /*****************  Set the height of the active move list and setup the custom view/adapter *******************************/

        height_for_each_move_listview = (int) (height * 0.024);

        // Set the size of the buttons

        Button flip_button = findById(R.id.flip_button);
        flip_button.setText(get_string_by_name("universal_button_flip_board"));
        Button backup_button = findById(R.id.backup_button);
        Button rewind_button = findById(R.id.rewind_button);
        Button filter_button = findById(R.id.filter_button);
        // Measure width of text
        filter_button.measure(0,0);

        // The width measured is that of the text already on the button. If it is more than one
        // fifth of the screen, the short label is used so the row of five fits.
        if (filter_button.getMeasuredWidth() > width / 5)
            filter_button.setText(get_string_by_name("opening_button_game_filter_short"));
        else
            filter_button.setText(get_string_by_name("universal_button_games"));
        Button show_button = findById(R.id.show_button);
        show_button.setText(get_string_by_name("universal_button_hint"));

        // Five buttons at width / 5 each fill the row exactly, apart from integer rounding.
        mylib.set_button_width_height(flip_button, width / 5, (int) (height * 0.07f));
        mylib.set_button_width_height(backup_button, width / 5, (int) (height * 0.07f));
        mylib.set_button_width_height(rewind_button, width / 5, (int) (height * 0.07f));
        mylib.set_button_width_height(filter_button, width / 5, (int) (height * 0.07f));
        mylib.set_button_width_height(show_button, width / 5, (int) (height * 0.07f));

        LinearLayout tempLayout = findById(R.id.opening_button_layout);
        mylib.set_linear_layout_width_height(tempLayout, width, (int) (height * 0.07f));

    }

    /**
     * Landscape layout: the board in the left column, and the move text, history list and two
     * button rows in the column to its right.
     */
    private void setup_landscape_screen_elements() {

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        height = size.y;
        width = size.x;
        float default_font_size;
        default_font_size = getResources().getDimensionPixelSize(R.dimen.opening_board_font_size);

        height -= getStatusBarHeight();

        /*****************  Set the height of the active move list and setup the custom view/adapter *******************************/

        height_for_each_move_listview = (int) (width * 0.024);

        // Set the size of the board view.
        BoardView boardview = findById(R.id.opening_board);
        // In landscape the board's right edge sets both the left column width and, by subtraction,
        // the right column width.
        Rect temp = boardview.set_boardview_dimensions(width, height, false, coordinate_style_string);



        LinearLayout left_side = findById(R.id.left_side);
        mylib.set_linear_layout_width_height(left_side, temp.right, height);

        width_for_available_moves_listview = width - temp.right;

        // Set the size of the previous moves text view
        TextView previous_moves = findById(R.id.opening_previous_moves);
        // Right column heights: 25% text + 50% list + two rows of 12.5% buttons = 100% of the
        // usable height.
        mylib.set_textview_width_height_textsize(previous_moves, width_for_available_moves_listview,(int) (height * 0.25f), default_font_size);
        previous_moves.setText("");

        // Set the size of the move list- the remaining height of the screen after the board and the buttons
        ListView list = findById(R.id.available_move_list);
        mylib.set_list_width_height(list, width_for_available_moves_listview,(int) (height * 0.5f));

        Button flip_button = findById(R.id.flip_button);
        Button backup_button = findById(R.id.backup_button);
        Button rewind_button = findById(R.id.rewind_button);
        Button filter_button = findById(R.id.filter_button);
        Button show_button = findById(R.id.show_button);
        flip_button.setText(get_string_by_name("universal_button_flip_board"));
        show_button.setText(get_string_by_name("universal_button_hint"));
        filter_button.setText(get_string_by_name("universal_button_games"));

        // Backup and rewind share the first row in halves; flip, hint and filter share the second
        // row in thirds.
        mylib.set_button_width_height(backup_button, width_for_available_moves_listview/2, (int) (height * 0.125f));
        mylib.set_button_width_height(rewind_button, width_for_available_moves_listview/2, (int) (height * 0.125f));
        mylib.set_button_width_height(flip_button, width_for_available_moves_listview/3, (int) (height * 0.125f));
        mylib.set_button_width_height(show_button, width_for_available_moves_listview/3, (int) (height * 0.125f));
        mylib.set_button_width_height(filter_button, width_for_available_moves_listview/3, (int) (height * 0.125f));

        LinearLayout layout1 = findById(R.id.opening_button_layout);
        mylib.set_linear_layout_width_height(layout1, width_for_available_moves_listview, (int) (height * 0.125f));
        LinearLayout layout2 = findById(R.id.opening_button_layout2);
        mylib.set_linear_layout_width_height(layout2, width_for_available_moves_listview, (int) (height * 0.125f));

    }
    int start_square;
    int end_square;
    char which_piece_at_square = ' ';

    /**
     * Tap mode: an UP on the same square as its DOWN selects a piece (DID_START) without dragging,
     * and the next tap on a target square makes the move.
     */
    private final int TAP_STATE_NONE        = 0;
    private final int TAP_STATE_DID_START   = 1;
    int tap_state = TAP_STATE_NONE;
    int tap_start_square;
    /**
     * Applies start_square to end_square on the board, then, if the move is one of the server's
     * candidates, pushes it and asks for the opponent's reply.
     */
    private void process_opening_move() {
        // Process the user move, then update the current fen, and
        // get the opponent fen or all the move fens

        int x;

        // The board is updated before the candidate lookup below.
        board_rec.process_move(start_square, end_square, ' ');

        board_view.release_drag();
        board_view.invalidate();

        // After a move there is something to back up over or rewind.
        Button b = $(R.id.backup_button);
        b.setEnabled(true);
        b = $(R.id.rewind_button);
        b.setEnabled(true);

        // Search the arrays and add the counts, notification color data,
        // game id's, and other data to the next position in the stack.

        for (x = 0; x < from_squares.length; x++) {
            if (start_square == from_squares[x] && end_square == to_squares[x])
                break;
        }

        // The move is not one of the listed moves.
        if (x >= from_squares.length)
            return;

        // The candidate's data goes into the slot at the current count, and the count is raised
        // only on the fenid line. The next request's ply therefore includes this move.
        white_percent_stack[fenid_stack_count] = white_percents[x];
        black_percent_stack[fenid_stack_count] = black_percents[x];
        draw_percent_stack[fenid_stack_count] = draw_percents[x];
        total_stack[fenid_stack_count] = totals[x];
        san_stack[fenid_stack_count] = sans[x];
        score_stack[fenid_stack_count] = scores[x];
        fenid_stack[fenid_stack_count++] = fenids[x];

        // Rebuilt before the request so the history shows the player's move right away.
        setup_list();

        // pass in the fenid which was already calculated by the opening explorer tree.
        // with the lookup and sorting queries.
        request_get_opponent_move(fenids[x]);

    }
    /**
     * Opens the game filter screen. Any selection or drag in progress is dropped first so the
     * board is clean on return.
     */
    public void filter_click(View v) {
        // Reset any wrong piece indication first- before asking for the move list to have
        // those done with (and no highlight when we come back!) and release any
        // on drag piece to the screen.
        if (tap_state == TAP_STATE_DID_START) {
            tap_state = TAP_STATE_NONE;
            board_view.release_drag();
            board_view.invalidate();
        }
        if (highlighting_wrong_piece) {

            board_view.set_highlight_wrong_piece(false, 0);
            highlighting_wrong_piece = false;
        }

        Intent myIntent = new Intent(this, OpeningFilterActivity.class);

        // Started for a result so the counts can be refreshed when the filter changed
        startActivityForResult(myIntent, FILTER_ACTIVITY_CODE);

    }
    /**
     * Animates the next candidate move as a hint. Requires a non-empty from_squares; the show
     * button is disabled whenever the candidate count is 0.
     */
    public void show_click(View v) {

        // Reset any wrong piece indication first- before asking for the move list to have
        // those done with (and no highlight when we come back!)
        if (tap_state == TAP_STATE_DID_START) {
            tap_state = TAP_STATE_NONE;
            board_view.release_drag();
            board_view.invalidate();
        }
        if (highlighting_wrong_piece) {

            board_view.set_highlight_wrong_piece(false, 0);
            highlighting_wrong_piece = false;
        }

        // We want to cycle through all possible safe moves for player.
        // The Array has all possible moves by the player so we just go
        // through it like in a FOR LOOP.
        int from_square = from_squares[show_index];
        int to_square = to_squares[show_index];
        board_view.animate_moving_piece(from_square,to_square,' ', board_view.ANIMATE_WHITE_HINT);


        // Increment the index and wrap if necessary.
        show_index++;
        // Example: with 3 candidates the index runs 0, 1, 2, 0, ...
        if (show_index >= from_squares.length)
            show_index  =0 ;


    }
    /**
     * Steps back to the player's previous turn. Ignored while an animation runs, since the
     * animation works on the current last move.
     */
    public void backup_click(View v) {
        // Back up one half move


        boolean opponent_flag;
        int from;
        int to;
        Button b;

        if (board_view.get_animation_done_flag() == false) {
            return;
        }

        // Reset any wrong piece indication first- before asking for the move list to have
        // those done with (and no highlight when we come back!)

        if (tap_state == TAP_STATE_DID_START) {
            tap_state = TAP_STATE_NONE;
            board_view.release_drag();
            board_view.invalidate();
        }

        if (highlighting_wrong_piece) {
            board_view.set_highlight_wrong_piece(false, 0);


            highlighting_wrong_piece = false;
        }

        // These are reset because they may have been shown previously for the
        // board position and we are about to change (go backwards) either way.
        Button show_button;
        show_button= $(R.id.show_button);
        show_button.setEnabled(true);


        // With a single half move on the stack, a full reset is the same as backing up, and it
        // also handles the side the player starts with.
        if (fenid_stack_count == 1) {
            // We are at the beginning, so do a rewind. The rewind will also zero out
            // the fenid stack etc.
            reset_board();
            return;
        }
        // Unflipped, the player's moves sit in even slots. With an odd count the top is the
        // player's own move, so one half move is undone. Flipped, the player's moves sit in odd
        // slots, so an even count means the same. Otherwise the top is the opponent's reply and
        // two are undone. Example: unflipped with a count of 2, the top slot 1 is the opponent's,
        // so the count drops to 0.
        if ((flip == true && fenid_stack_count % 2 == 0) ||
                (flip == false && fenid_stack_count % 2 == 1) )
            opponent_flag = false;
        else
            opponent_flag = true;

        // Animate the last move backwards.
        from = board_rec.get_square_for_last_move(false);
        to = board_rec.get_square_for_last_move(true);

        int animation_type;
        if (opponent_flag)
            animation_type = board_view.ANIMATE_REMOVE_PAIR_OF_MOVES;
        else
            animation_type = board_view.ANIMATE_REMOVE_ONE_USER_MOVE;
        // from and to are swapped so the piece travels back; type 3 or 2 tells the view whether
        // one or two half moves are being undone.
        board_view.animate_moving_piece(to, from, ' ', animation_type);

        if (opponent_flag) {
            // We are backing up moves - we subtract two, but
            // we have to retain the opponent fenid because it
            // is used for the move look ups etc.
            fenid_stack_count -= 2;
            // Back at the start as White there is nothing left to undo, so backup is disabled.
            // Rewind stays enabled when flipped because a reset then plays a fresh opponent move.
            if (fenid_stack_count == 0) {
                b = $(R.id.backup_button);
                b.setEnabled(false);
                if (!flip) {
                    b = $(R.id.rewind_button);
                    b.setEnabled(false);
                }
                request_get_player_moves("1");  // This will clear the array and remove all children
                // So that when we write another move it doesn't go into
                // the tree because there was still a move there and prevent
                // that from happening.  The rewind button also disables.

            }
            else {

                request_get_player_moves(fenid_stack[fenid_stack_count-1]);
            }
        }
        else {
            // We are only backing up one move, not two.
            fenid_stack_count -= 1;
            // Only reachable with a count of 1, which is already handled above by reset_board.
            if (fenid_stack_count == 0) {
                request_get_opponent_move("1");
            }
            else {
                request_get_player_moves(fenid_stack[fenid_stack_count-1]);
            }
        }
    }

    /**
     * Empties the stack and the board and starts again from the initial position, for the current
     * flip setting.
     */
    private void reset_board() {

        // Zeroed before update_move_list and the list rebuild, so the history shows no rows.
        fenid_stack_count = 0;


        // Reset board rec and update the view, update the list view.
        board_rec.move_list_remove_all();

        update_move_list(false);

        board_rec.move_list_remove_all();
        board_rec.fen_to_board_support(initial_board_fen);
        board_view.set_flip_orientation(flip);
        board_view.invalidate();

        Button b;
        // Start a request to the server to return the opponent move.

        if (flip) {
            // Playing Black means White moves first, so the opponent's move is fetched from the
            // start. After it there is a move to undo, hence both buttons are enabled.
            request_get_opponent_move ("1");
            b = $(R.id.rewind_button);
            b.setEnabled(true);
            b = $(R.id.backup_button);
            b.setEnabled(true);
        }
        else {
            // Playing White from the start position leaves nothing to undo.
            b = $(R.id.backup_button);
            b.setEnabled(false);
            b = $(R.id.rewind_button);
            b.setEnabled(false);

            request_get_player_moves("1");
        }

    }
    /**
     * Returns to the start position. Ignored while an animation runs.
     */
    public void rewind_click(View v) {
        if (board_view.get_animation_done_flag() == false)
            return;

        // Reset any wrong piece indication first- before asking for the move list to have
        // those done with (and no highlight when we come back!)

        if (tap_state == TAP_STATE_DID_START) {
            tap_state = TAP_STATE_NONE;
            board_view.release_drag();
            board_view.invalidate();
        }
        if (highlighting_wrong_piece) {
            board_view.set_highlight_wrong_piece(false, 0);


            highlighting_wrong_piece = false;
        }

        reset_board();

    }

    /**
     * Swaps the side the player controls. Ignored while an animation runs.
     */
    public void flip_click(View v) {

        if (board_view.get_animation_done_flag() == false)
            return;

        // Reset any wrong piece indication first- before asking for the move list to have
        // those done with (and no highlight when we come back!)
        if (tap_state == TAP_STATE_DID_START) {
            tap_state = TAP_STATE_NONE;
            board_view.release_drag();
            board_view.invalidate();
        }


        if (highlighting_wrong_piece) {
            board_view.set_highlight_wrong_piece(false, 0);

            highlighting_wrong_piece = false;
        }



        // With 0, 1 or 2 half moves played, a fresh start for the new side is used instead of
        // rewinding part of the line.
        if (fenid_stack_count == 0) {

            // simply reset the whole board and flip it
            flip = !flip;

            reset_board();

            return;
        }
        else if (fenid_stack_count  == 1) {
            // They are at the first position, simply reset the whole board and flip it
            fenid_stack_count = 0;
            flip = !flip;

            reset_board();
            return;
        }
        else if (fenid_stack_count == 2) {
            fenid_stack_count = 0;
            flip = !flip;

            reset_board();
            return;

        }
        else {
            // Same parity rule as backup_click. If the top of the stack is the player's own move,
            // it is now the new player's turn, so only the orientation changes. Otherwise the last
            // half move is removed, so that the side to move is the new player's side.
            if ( (flip == false && fenid_stack_count % 2 == 1) ||
                    flip == true && fenid_stack_count % 2 == 0 )
            { // In this case we are NOT flipped, and the fen represents an opponent
                // (black) move so we just fall through and flip the board right here,
                // don't go back anything.
            }
            else {
                // In this last case, we need to go back the last move and then
                // get the list as well as the move overlays.

                fenid_stack_count--;
                // The count and board_rec are each cut by one half move, so they stay in step.
                board_rec.remove_move();
            }

            // Toggled before the request so its white flag matches the new side.
            flip = !flip;
            board_view.set_flip_orientation(flip);

            board_view.invalidate();

            // The calling routine gets the list of available moves as well as the notifications
            String fenid = fenid_stack[fenid_stack_count - 1];
            // The count is at least 2 here, so the top of the stack is always present.
            request_get_player_moves(fenid);

        }

    }

    /**
     * All board input arrives here. The event is always consumed, and is ignored while a request
     * or animation is in progress or when there are no candidates.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int tempx, tempy;
        int action = event.getAction();
        int loc[] = new int[2];

        if (retrieving_next_move)
            return true;
        if (board_view.get_animation_done_flag() == false)
                    return true;

        if (player_move_count == 0) // no more moves in dropdown list
            return true;

        int x = (int) event.getX();
        int y = (int) event.getY();
        board_view.getLocationOnScreen(loc);
        // Converts touch coordinates into the board view's own coordinates for which_square.
        tempx = x - loc[0];
        tempy = y - loc[1];

        switch(action)
        {
            case MotionEvent.ACTION_DOWN:

                // A new touch clears the error flag; the highlight in the view is only cleared
                // further down.
                highlighting_wrong_piece = false;

                // which_square returns a negative value when the touch is off the board.
                start_square=board_view.which_square(tempx, tempy);
                if (tap_state == TAP_STATE_DID_START) {
                    /* This engages the tap restart.  We have to see if the
                     * new "start" square is on the list of possible "from" moves.
                     * If it is NOT, then we just ignore the event.  If it IS on the list,
                     * we set the tap_state to TAP_STATE_NONE and fall through to the
                     * same code as a normal ACTION_DOWN, which tests the start square
                     * against the from_squares array and puts a piece on drag.
                     */
                    boolean found;

                    // In tap mode a DOWN on a non-candidate square is ignored and the tap state is
                    // kept. The UP on that same square then completes the move.
                    found = board_view.from_square_is_on_list(start_square, from_squares);
                    if (found == false)
                        break;
                    else {
                        tap_state = TAP_STATE_NONE;
                    }
                }
                if (tap_state == TAP_STATE_NONE) {
                    // We had to put this in tap mode because if they click past the bottom of the piece
                    // where nothing is, it registers a square, and move_rec has the from_squares
                    // reset to a non-found state.
                    if (start_square < 0) {
                        // This is possible also in tap mode because I've seen it when the
                        // cell is highlighted that when trying to select a spot past the piece at the bottom
                        // of the piece, moves it to an invalid square location.
                        which_piece_at_square = ' ';
                        break;
                    }
                    // Pieces are chars: upper case for White and lower case for Black; ' ' means
                    // nothing is selected.
                    which_piece_at_square = board_view.piece_at_square(start_square);


                    /* Test to see if the square is on the list of possible safe opponent moves.
                     * Ignore a completely off square hit, or if it isn't on the list, that safetly
                     * leaves the player with pieces they can move but it might not advance the position.
                     * Also if highlighting show_moves, we don't leave show moves if they hit a wrong
                     * square either.
                     */

                    if (board_view.from_square_is_on_list(start_square, from_squares) == false) {
                        // Only the player's own pieces are marked as wrong: upper case when not
                        // flipped, lower case when flipped. Touching an opponent piece or an empty
                        // square is ignored quietly.
                        if (flip == false && (which_piece_at_square >= 'A' && which_piece_at_square <= 'Z') ) {
                            highlighting_wrong_piece = true;
                            board_view.set_highlight_wrong_piece(true, start_square);
                            board_view.invalidate();
                        }
                        else if (flip == true && (which_piece_at_square >= 'a' && which_piece_at_square <= 'z')){
                            highlighting_wrong_piece = true;
                            board_view.set_highlight_wrong_piece(true, start_square);
                            board_view.invalidate();
                        }
                        which_piece_at_square = ' ';
                        break;
                    }

                    // If we got here it's a green piece - reset the wrong piece first.
                    board_view.set_highlight_wrong_piece(false, 0);

                    // Will animate a piece following your touch and highlight green squares for possible moves.
                    board_view.set_piece_for_drag(start_square, which_piece_at_square);
                    // The piece is drawn under the finger at once, and the legal targets for this
                    // from-square are highlighted.
                    board_view.set_drag_piece_location(tempx, tempy);
                    board_view.setup_opening_used_moves(start_square, from_squares, to_squares, 1);
                    board_view.invalidate();

                }

                break;


            case MotionEvent.ACTION_MOVE:

                // We only allow dragging if they are dragging a green piece
                if (which_piece_at_square != ' ')
                    if (tap_state == TAP_STATE_NONE) {
                        // Dragging is only tracked for a selected candidate piece outside tap
                        // mode.
                        board_view.set_drag_piece_location(tempx, tempy);
                        board_view.invalidate();

                    }
                break;

            case MotionEvent.ACTION_UP:
                // end_square is -1 when the release is off the board.
                end_square=board_view.which_square(tempx, tempy);

                // We are toggling to or from the board square to indicate we want a touch drag instead.
                // Plus if they actually touch UP on the same square, we also toggle.
                if (end_square == start_square) {
                    // Releasing on the square just pressed selects the piece for tap mode instead
                    // of making a move.
                    if (tap_state == TAP_STATE_NONE) {
                        // Note: If we are in ERROR state, then end square could also equal start square.

                        // Extra safety to make sure they only submit on an actual green piece.
                        if (which_piece_at_square == ' ')
                            break;
                        // Remembered because the next DOWN overwrites start_square with the target
                        // square.
                        tap_state = TAP_STATE_DID_START;
                        tap_start_square = start_square;
                        break;
                    }
                    else if (tap_state == TAP_STATE_DID_START) {
                        // Reset to NONE and the action down will highlight the
                        // next allowed move if it is on the allowed "from" move list.
                        start_square = tap_start_square;
                        // Second tap: restores the selected piece's square, so the move below runs
                        // from the tapped piece to the square just tapped.
                        tap_state = TAP_STATE_NONE;
                        which_piece_at_square = board_view.piece_at_square(start_square);
                    }
                }

                /* If ending on a square that's NOT a valid move, we
                 * just bounce the piece back and then if an error occurred (and they
                 * didn't drag it back to the start square, we highlight the piece that
                 * they tried to move (don't highlight the from-square).  To clear the
                 * error, the user has to touch a piece (they can tap) and drag
                 * it to a valid position for it and then it turns green (Capital for
                 * white pieces and lower case for black pieces), not red.
                 */

                if (which_piece_at_square == ' ') {
                    break;
                }

                // End square invalid or can't make that move.
                if (end_square == -1 ||
                        board_rec.is_square_legal(end_square) == 0) // check to make sure move is safe for the king
                {
                    // A release back on the start square just cancels the move; only a real wrong
                    // target is highlighted.
                    if (end_square != start_square) {
                        highlighting_wrong_piece = true;
                        board_view.set_highlight_wrong_piece(true, end_square);
                    }

                    board_view.release_drag();
                    board_view.invalidate();
                    break;
                }


                // Reached only with a selected candidate piece and a legal target.
                // process_opening_move still checks the pair against the candidate list.
                process_opening_move();

                break;

        } // End case
        return(true);
    }


    @Override
    public void onItemClick(ListView parent, int position) {
        // Records the tapped row only; nothing else is triggered.
        current_index = position;
    }

    // Returned from the filter activity
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FILTER_ACTIVITY_CODE) {
            // Counts are refreshed only when the filter screen reports a change through the
            // "changed" extra.
            boolean changed = data.getBooleanExtra("changed", false);
            if (changed)
                request_update_just_play_move_counts();

        }
    }
    /************************************* Screen Rotate Stuff ***********************************************************************************
     * We have to do ALL of the screen rotate related stuff inside this module.
     *********************************************************************************************************************************************/

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        // If we come in here and the animation is NOT done, then
        // we set it == true to kill it, and we reset the board
        // so they are not on the last fenid stack move- we want
        // them to repeat this move.
        if (board_view.get_animation_done_flag() == false) {
            // The animation is stopped and board_rec is reset to the initial position, with the
            // move text cleared, so the board does not come back halfway through a move.
            board_view.set_animation_kill(true);

            board_rec.move_list_remove_all();
            board_rec.fen_to_board_support(initial_board_fen);
            TextView temp = findById(R.id.opening_previous_moves);
            temp.setText("");
        }

        // All of this state is set by code at run time, so it is saved here and put back in
        // onRestoreInstanceState.
        savedInstanceState.putBoolean("highlighting_wrong_piece", highlighting_wrong_piece);
        Button b;
        b = findById(R.id.backup_button);
        // Button enabled states depend on the position in the line, so they are saved explicitly.
        savedInstanceState.putBoolean("backup_button_state", b.isEnabled());
        b = findById(R.id.rewind_button);
        savedInstanceState.putBoolean("rewind_button_state", b.isEnabled());
        b = findById(R.id.show_button);
        savedInstanceState.putBoolean("show_button_state", b.isEnabled());

        TextView temp = findById(R.id.opening_previous_moves);
        String temp_text = temp.getText().toString();
        savedInstanceState.putString("move_text", temp_text);


        // Board_view restoration stuff:
        board_rec.save_board_support(savedInstanceState, "board_");
        // Each object writes its keys under its own prefix so they do not clash in the shared
        // bundle.
        board_view.save_board_view(savedInstanceState, "bv_");

        savedInstanceState.putInt("tap_state", tap_state);
        savedInstanceState.putInt("tap_start_square", tap_start_square);


        savedInstanceState.putBoolean("flip", flip);
        savedInstanceState.putInt("height_for_each_move_listview", height_for_each_move_listview);
        savedInstanceState.putInt("status_line_height", status_line_height);

        savedInstanceState.putInt("current_index", current_index);
        savedInstanceState.putInt("show_index", show_index);

        // Arrays which are regenerated each time the move list is generated:
        savedInstanceState.putIntArray("from_squares", from_squares);
        // These can still be null if no candidate reply has arrived yet; putIntArray and
        // putStringArray store null as given.
        savedInstanceState.putIntArray("to_squares", to_squares);
        savedInstanceState.putIntArray("white_percents", white_percents);
        savedInstanceState.putIntArray("black_percents", black_percents);
        savedInstanceState.putIntArray("draw_percents", draw_percents);
        savedInstanceState.putStringArray("totals", totals);
        savedInstanceState.putStringArray("sans", sans);
        savedInstanceState.putStringArray("fenids", fenids);
        savedInstanceState.putStringArray("fens", fens);
        savedInstanceState.putStringArray("scores", scores);


        // Stack fens and stack variables.
        savedInstanceState.putIntArray("white_percent_stack", white_percent_stack);
        savedInstanceState.putIntArray("black_percent_stack", black_percent_stack);
        savedInstanceState.putIntArray("draw_percent_stack", draw_percent_stack);
        savedInstanceState.putStringArray("total_stack", total_stack);
        savedInstanceState.putStringArray("san_stack", san_stack);
        savedInstanceState.putStringArray("score_stack", score_stack);

        savedInstanceState.putInt("player_move_count", player_move_count);
        savedInstanceState.putInt("opponent_move_count", opponent_move_count);

        // The whole array is saved along with the count; only the first fenid_stack_count slots
        // are meaningful.
        savedInstanceState.putStringArray("fenid_stack", fenid_stack);
        savedInstanceState.putInt("fenid_stack_count", fenid_stack_count);


        // Other module variables:

        savedInstanceState.putChar("which_piece_at_square", which_piece_at_square);
        savedInstanceState.putInt("start_square", start_square);
        savedInstanceState.putInt("end_square", end_square);

        savedInstanceState.putInt("width", width);
        savedInstanceState.putInt("height", height);
        savedInstanceState.putInt("move_list_height", move_list_height);


        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);
    }
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);

        // Runs after onCreate, which skipped the initial server request for a restored state, so
        // every field must come from the bundle.
        board_rec.restore_board_support(savedInstanceState, "board_");
        board_view.restore_board_view(savedInstanceState, "bv_");

        tap_state = savedInstanceState.getInt("tap_state");
        tap_start_square = savedInstanceState.getInt("tap_start_square");
        highlighting_wrong_piece = savedInstanceState.getBoolean("highlighting_wrong_piece");

        flip  = savedInstanceState.getBoolean("flip");
        height_for_each_move_listview = savedInstanceState.getInt("height_for_each_move_listview");
        status_line_height = savedInstanceState.getInt("status_line_height");

        current_index = savedInstanceState.getInt("current_index");
        show_index = savedInstanceState.getInt("show_index");

        // Arrays which are regenerated each time the move list is generated:
        from_squares = savedInstanceState.getIntArray("from_squares");
        to_squares = savedInstanceState.getIntArray("to_squares");
        white_percents = savedInstanceState.getIntArray("white_percents");
        black_percents = savedInstanceState.getIntArray("black_percents");
        draw_percents = savedInstanceState.getIntArray("draw_percents");
        totals = savedInstanceState.getStringArray("totals");
        sans = savedInstanceState.getStringArray("sans");
        fenids = savedInstanceState.getStringArray("fenids");
        fens = savedInstanceState.getStringArray("fens");
        scores = savedInstanceState.getStringArray("scores");

        // Stack fens and stack variables.
        white_percent_stack = savedInstanceState.getIntArray("white_percent_stack");
        black_percent_stack = savedInstanceState.getIntArray("black_percent_stack");
        draw_percent_stack = savedInstanceState.getIntArray("draw_percent_stack");
        total_stack = savedInstanceState.getStringArray("total_stack");
        san_stack = savedInstanceState.getStringArray("san_stack");
        score_stack = savedInstanceState.getStringArray("score_stack");

        player_move_count = savedInstanceState.getInt("player_move_count");
        opponent_move_count= savedInstanceState.getInt("opponent_move_count");
        fenid_stack = savedInstanceState.getStringArray("fenid_stack");
        // Restored after the stacks, since setup_list below reads both.
        fenid_stack_count = savedInstanceState.getInt("fenid_stack_count");

        // Other module variables:
        which_piece_at_square= savedInstanceState.getChar("which_piece_at_square");
        start_square=savedInstanceState.getInt("start_square");
        end_square=savedInstanceState.getInt("end_square");

        width= savedInstanceState.getInt("width");
        height= savedInstanceState.getInt("height");
        move_list_height= savedInstanceState.getInt("move_list_height");

        Button b;
        b = findById(R.id.backup_button);
        // Put back after onCreate, which only sets the button labels and sizes.
        b.setEnabled(savedInstanceState.getBoolean("backup_button_state"));
        b = findById(R.id.rewind_button);
        b.setEnabled(savedInstanceState.getBoolean("rewind_button_state"));

        b = findById(R.id.show_button);
        b.setEnabled(savedInstanceState.getBoolean("show_button_state"));

        TextView temp = findById(R.id.opening_previous_moves);
        temp.setText(savedInstanceState.getString("move_text"));

        // Rebuilds the history list from the restored stacks and count.
        setup_list();

    }
    /************************************* Screen Rotate Stuff END *****************************************************************************************/

    // Store the cookie handed out by the server, only when none is stored yet.
    @Override
    void update_cookie(JsonObject result) {
        // A cookie is stored only while none is saved, and only when the reply carries both
        // "cookie" and "dummy". Both are then sent with every later request.
        if (getSharedPreferenceString(PREFERENCE_FILE, "cookie").equals("") && result.has("cookie")
                && result.has("dummy")) {
            String cookie = result.get("cookie").getAsString();
            int dummy = result.get("dummy").getAsInt();
            SimplePreferences.with(this).setShared(PREFERENCE_FILE, "cookie", cookie);
            SimplePreferences.with(this).setShared(PREFERENCE_FILE, "dummy", dummy);
        }
    }

    /**
     * Row tag holding the list position of a recycled row view.
     */
    public class ViewHolder {
        int position;
        public ViewHolder(int pos) {
            position = pos;
        }
    }

    /**
     * Adapter for the history list. It has no items of its own: the row count is
     * fenid_stack_count, and each row reads its stack slot straight from the activity.
     */
    public class CustomAdapter extends ArrayAdapter {

        private String[] fenids_inside_adapter;

        @Override
        public int getViewTypeCount() {

            // A single row layout, so every recycled view can be reused for any row.
            return 1;
        }


        @Override
        public int getItemViewType(int position) {

            return 0;
        }

        public CustomAdapter(Context context, int id) {

            super(context, id);

        }
        @Override
        public int getCount()
        {
            // One row per half move played.
            return fenid_stack_count;
        }

        @Override
        public long getItemId(int position)
        {
            return position;

        }


        @Override
        public View getView(int position, View row, ViewGroup parent)
        {

            View v = row;
            ViewHolder h;
            WinLossBarView b;
            String line_display;
            int move_number;
            int item_type = getItemViewType(position);

            if (v == null) {

                // Inflate the layout for the blank type.
                h = new ViewHolder(position);

                switch (item_type) {
                    case LIST_ELEMENT_BLANK:
                        // Inflated without a parent; the same layout serves every row.
                        v = LayoutInflater.from(getContext())
                                .inflate(R.layout.list_element_winloss_blank, null);
                        break;
                    default:
                        break;
                }


                v.setTag(h);
            }

            else {
                // Reuse the recycled view and its holder
                h = (ViewHolder) v.getTag();
                h.position = position;
            }


            b = v.findViewById(R.id.winloss_bar);
            line_display = "";

            move_number = position;

            // Slot 0 is always White's first move, because every line starts from the initial
            // position. Odd slots are Black's moves and are indented with three spaces instead of
            // a number.
            if (move_number % 2 == 1) {
                line_display += "   ";
            }
            else {
                // move numbers less than 20 get a space added also
                if (move_number < 20)
                    line_display += " ";
                // The move number is slot / 2 + 1. Example: slot 4 gives " 3 ", slot 20 gives "11
                // "; slots under 20 get a leading space for alignment.
                line_display += Integer.toString( (move_number / 2) + 1) + " ";
            }

            // Note that we are relying on the counts as to whether we are the first move of a pair
            // which will only work while we are not excluding in the list take out the counts for no moves
            // and we are not doing the blank space wide cell any more.
            //
            line_display += localize_move_text(san_stack[position]);

            // Bar sizes come from the layout pass, so setup_list must not run before the screen
            // elements are sized.
            b.set_winloss_values(width_for_available_moves_listview, height_for_each_move_listview,
                    white_percent_stack[position], black_percent_stack[position], draw_percent_stack[position],
                    total_stack[position], line_display, score_stack[position],
                    false, true, false,not_in_collection_translated);

            b.invalidate();

            return v;

        }

    }

}
