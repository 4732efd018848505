package com.elrotia.chessvis;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import stanford.androidlib.SimpleDialog;

@SuppressWarnings("FieldCanBeLocal")
public class BlindPlayActivity extends HenryActivity {

    private final String PREFERENCE_FILE = "chessvispref" ;

    private final int BLINDFOLD_OPTIONS_ACTIVITY_CODE = 107 ;
    private final int REVIEW_ACTIVITY_CODE = 108 ;

    /**
     * game_state values. NO_GAME before the first game, IN_GAME after a game is created,
     * GAME_ENDED after game over or a confirmed end. Start and options clicks branch on these.
     */
    private final int NO_GAME = 0 ;
    private final int IN_GAME = 1 ;
    private final int GAME_ENDED = 2 ;

    String coordinate_style_string ;
    int user_is_a_subscriber = 0 ;
    boolean do_easy = true ;

    int height, width ;

    private final String initial_board_fen =
            "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1" ;

    board_support board_rec ;
    BoardView board_view ;
    /**
     * A blank means no piece is being moved by the current touch.
     */
    char which_piece_at_square = ' ' ;
    int start_square, end_square, tap_start_square, tap_end_square ;
    int board_height ;
    int square_size ;
    int move_number ;

    int game_id = 0 ;
    int game_state = NO_GAME ;
    int blindness_level ;
    int playing_as_white ;
    boolean can_take_back = false ;
    boolean new_move_loaded = false ;
    boolean did_take_back = false ;
    private Handler play_timer_handler = null ;
    /**
     * Take-back window length in milliseconds. It is replaced by the server's value when a game is
     * created.
     */
    int timer_sleep_amount = 2000 ;
    /**
     * The board is revealed every this many applied replies. 0 means never.
     */
    int reveal_every_move_number = 3 ;
    boolean board_is_revealed = false ;

    /**
     * TAP_STATE_DID_START means the first tap of a tap-to-tap move has picked its origin in
     * tap_start_square.
     */
    private final int TAP_STATE_NONE = 0 ;
    private final int TAP_STATE_DID_START = 1 ;
    int tap_state = TAP_STATE_NONE ;

    // strings from server for opponent move
    Boolean play_timer_end ;
    String [] fens, froms, tos, sans, promotions ;
    String player_score_string ;
    int player_move_count ;
    int player_in_check ;
    int game_is_over ;
    String engine_score_string ;
    String engine_source ;
    int engine_move_count ;
    String [] engine_fens, engine_froms, engine_tos, engine_sans, engine_promotions ;

    // new moves
    String next_player_score_string ;
    int next_player_move_count ;
    int next_player_in_check ;
    int next_game_is_over ;
    String next_engine_score_string ;
    String next_engine_source ;
    int next_engine_move_count ;
    String [] next_engine_fens, next_engine_froms, next_engine_tos, next_engine_sans, next_engine_promotions ;
    String [] next_fens, next_froms, next_tos, next_sans, next_promotions ;

    // strings returned from server for options
    String [] blind_string_array, blind_value_array ;
    String original_blind, current_blind ;
    String [] engine_string_array, engine_value_array ;
    String original_engine, current_engine ;
    String [] color_string_array, color_value_array ;
    String original_color, current_color ;
    String [] skill_string_array, skill_value_array ;
    String original_skill, current_skill ;
    String [] takeback_string_array, takeback_value_array ;
    String original_takeback, current_takeback ;
    String [] reveal_string_array, reveal_value_array ;
    String original_reveal, current_reveal ;

    // standard function to get things started after initializing the layout
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState) ;
        set_layout_direction() ;
        setContentView(R.layout.activity_blind_play) ;

        coordinate_style_string = getSharedPreferenceString(PREFERENCE_FILE, "coor") ;
        Intent intent = getIntent() ;
        user_is_a_subscriber = intent.getIntExtra("is_subscriber", 0) ;
        do_easy = intent.getBooleanExtra("do_easy", true) ;

        // create a board support and a board view.  The global variables are all instantiated (or not)
        // when they are declared at the top
        board_view = findById(R.id.play_board) ;
        board_rec = new board_support() ;
        // The start position is loaded before the view is tied to the board, so the first draw has
        // pieces.
        board_rec.fen_to_board_support(initial_board_fen) ;
        // the 0s say not to show the inventory pieces and not to leave room
        // for them in the board size calculations
        board_view.set_leave_room_for_inventory_pieces(0) ;
        board_view.set_show_inventory_pieces(0) ;
        board_view.set_coordinate_label_strings(get_string_by_name("file_chars"), get_string_by_name("piece_chars"), get_string_by_name("capture_char")) ;
        board_view.associate_board_to_view(board_rec) ;

        if (isPortrait())
            setup_portrait_screen_elements() ;
        else
            setup_landscape_screen_elements() ;

        // also grab the user's settings
        if (savedInstanceState == null)
            request_blind_user_info() ;
    }

    private void request_blind_user_info() {
        // get the url for the host and the session cookie
        String url = getSharedPreferenceString(PREFERENCE_FILE, "url") ;
        String cookie = getSharedPreferenceString(PREFERENCE_FILE, "cookie") ;
        String dummy = String.valueOf(getSharedPreferenceInt(PREFERENCE_FILE, "dummy", 0)) ;

        Ion.with(this)
                .load(url + "get7_blind_user_info.php")
                .setHeader("Connection", "close")
                .setTimeout(30000)
                .setBodyParameter("cook", "3")
                .setBodyParameter("cookie", cookie)
                .setBodyParameter("dummy", dummy)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    public void onCompleted(Exception e, JsonObject result) {
                        process_blind_user_info_callback(e, result) ;
                    } }) ;
    }

    private void process_blind_user_info_callback(Exception e, JsonObject result) {
        // Every callback checks the transport error first, then an "error" key in the reply. The
        // cookie is updated only after both pass.
        if (e != null) {
            show_io_error(e, null, "blind user info") ;
            return ;
        }
        if (result.has("error")) {
            show_io_error(null, result, "blind user info") ;
            return ;
        }
        update_cookie(result) ;

        // Every key read here has to be in the reply.
        String blindness = result.get("blindness").getAsString() ;
        String color = result.get("color").getAsString() ;
        String engine = result.get("engine").getAsString() ;
        String skill = result.get("skill").getAsString() ;
        String takeback = result.get("takeback").getAsString() ;
        String reveal = result.get("reveal").getAsString() ;

        blindness = expand_server_string(blindness) ;
        color = expand_server_string(color) ;
        engine = expand_server_string(engine) ;
        skill = expand_server_string(skill) ;
        takeback = expand_server_string(takeback) ;
        reveal = expand_server_string(reveal) ;

        TextView status_view = findById(R.id.play_status) ;
        // The six settings are shown one per line in the status view.
        String message = blindness + "\n" + color + "\n" + engine + "\n" +
                skill + "\n" + takeback + "\n" + reveal ;
        status_view.setText(message) ;

    }

    private void request_player_moves(String fen, int from_square,
                                      int to_square, String promotion, boolean is_take_back) {
        String url = getSharedPreferenceString(PREFERENCE_FILE, "url");
        String cookie = getSharedPreferenceString(PREFERENCE_FILE, "cookie") ;
        String dummy = String.valueOf(getSharedPreferenceInt(PREFERENCE_FILE, "dummy", 0)) ;
        String take_back ;
        if (is_take_back)
            take_back = "1" ;
        else
            take_back = "0" ;

        Ion.with(this)
                .load(url + "get7_engine_move.php")
                .setHeader("Connection", "close")
                .setTimeout(30000)
                .setBodyParameter("gameid", String.valueOf(game_id))
                .setBodyParameter("fen", fen)
                .setBodyParameter("takeback", take_back)
                .setBodyParameter("from_square", String.valueOf(from_square))
                .setBodyParameter("to_square", String.valueOf(to_square))
                .setBodyParameter("promotion", promotion)
                .setBodyParameter("cook", "3")
                .setBodyParameter("cookie", cookie)
                .setBodyParameter("dummy", dummy)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    public void onCompleted(Exception e, JsonObject result) {
                        process_player_moves_callback(e, result) ;
                } }) ;
    }

    private void process_player_moves_callback(Exception e, JsonObject result) {
        if (e != null) {
            show_io_error(e, null, "player moves") ;
            return ;
        }
        if (result.has("error")) {
            show_io_error(null, result, "player moves") ;
            return ;
        }
        update_cookie(result) ;

        // need to update all the background variables and then
        // animate the engine's move.  Save the player moves for later

        next_game_is_over = result.get("game_is_over").getAsInt() ;
        next_player_in_check = result.get("player_in_check").getAsInt() ;
        next_player_score_string = result.get("player_score").getAsString() ;
        next_engine_score_string = result.get("engine_score").getAsString() ;
        next_engine_source = result.get("engine_source").getAsString() ;

        // expand the strings for representing people and engines in the system
        next_engine_score_string = expand_server_string(next_engine_score_string) ;
        next_engine_source = expand_server_string(next_engine_source) ;

        // the server tells the engine move as a bunch of items separated by commas
        // Break them apart into arrays
        next_engine_move_count = result.get("eng_count").getAsInt() ;
        // The comma lists are read in parallel by index, up to eng_count and play_count.
        // String.split drops trailing empty fields, so an empty last field would leave an array
        // shorter than its count.
        next_engine_fens = result.get("eng_fens").getAsString().split(",") ;
        next_engine_froms = result.get("eng_froms").getAsString().split(",") ;
        next_engine_tos = result.get("eng_tos").getAsString().split(",") ;
        next_engine_sans = result.get("eng_sans").getAsString().split(",") ;
        next_engine_promotions = result.get("eng_promotion").getAsString().split(",") ;

        // the server tells the player moves as a bunch of items separated by commas
        // Break them apart into arrays
        next_player_move_count = result.get("play_count").getAsInt() ;
        next_fens = result.get("play_fens").getAsString().split(",") ;
        next_froms = result.get("play_froms").getAsString().split(",") ;
        next_tos = result.get("play_tos").getAsString().split(",") ;
        next_sans = result.get("play_sans").getAsString().split(",") ;
        next_promotions = result.get("play_promotion").getAsString().split(",") ;

        // The reply is only parked in the next_* fields here. While the take-back window is open
        // (can_take_back) or a take back was made (did_take_back), mUpdateTimeTask decides later.
        // If the reply arrives after the window has already closed without a take back, it is
        // applied straight away.
        new_move_loaded = true ;

        if (can_take_back  ||  did_take_back)
            return ;

        apply_new_move() ;

    }

    private void apply_new_move() {
        // apply the new attributes to the game
        move_number++ ;
        player_in_check = next_player_in_check ;
        game_is_over = next_game_is_over ;
        player_score_string = next_player_score_string ;
        engine_score_string = next_engine_score_string ;
        engine_source = next_engine_source ;
        engine_move_count = next_engine_move_count ;
        // Copies, so the arrays used for move validation never share storage with the next_*
        // arrays that the next reply fills.
        engine_fens = next_engine_fens.clone() ;
        engine_froms = next_engine_froms.clone() ;
        engine_tos = next_engine_tos.clone() ;
        engine_sans = next_engine_sans.clone() ;
        engine_promotions = next_engine_promotions.clone() ;

        player_move_count = next_player_move_count ;
        fens = next_fens.clone() ;
        froms = next_froms.clone() ;
        tos = next_tos.clone() ;
        sans = next_sans.clone() ;
        promotions = next_promotions.clone() ;

        // also modify the display text otherwise do nothing here.  When the user moves a piece,
        // we animate it in the onDraw routine
        TextView status_view = findById(R.id.play_status) ;
        // Only the first engine move is shown and animated, even when eng_count is larger.
        if (engine_move_count > 0) {
            // this will handle at most one engine move now, because its pretty low value to
            // do determinations about what happened along the way.  You can easy re-enable
            // the full number of moves if you want here
            int from_square = Integer.parseInt(engine_froms[0]) ;
            int to_square = Integer.parseInt(engine_tos[0]) ;

            status_view.setText(localize_move_text(engine_sans[0]) + "\n\n" +
                    engine_source + "\n" + engine_score_string) ;

            // every several times through here, show the board
            if (game_is_over == 0  &&  move_number > 1  &&
                    reveal_every_move_number > 0  &&  (move_number-1) % reveal_every_move_number == 0) {
                // show an alert dialog.  It will return through onAlertDialogClose
                SimpleDialog.with(this).showAlertDialog(get_string_by_name("blindfold_reveal_popup") + " -> "
                        + localize_move_text(engine_sans[0])) ;
            }
            else if (board_is_revealed) {
                board_view.set_bitmap_piece_type(blindness_level) ;
                board_is_revealed = false ;
            }
            animate_opponent_move(from_square, to_square, engine_promotions[0]) ;
        }
        else if (move_number <= 1) {
            status_view.setText(get_string_by_name("universal_make_move_string")) ;
        }

        // The game is over. The board is revealed with both colours of pieces, the type this class
        // uses whenever it reveals. The buttons go back to new game and options. Review is allowed once
        // at least one move was answered.
        if (game_is_over > 0) {
            board_is_revealed = true ;
            board_view.set_bitmap_piece_type(board_view.BITMAP_PIECES_TWO_COLORS) ;
            Button start_button = findById(R.id.start_game_button) ;
            start_button.setText(get_string_by_name("blind_play_button_new_game")) ;
            Button option_button = findById(R.id.options_button) ;
            option_button.setText(get_string_by_name("universal_options")) ;
            option_button.setEnabled(true) ;
            Button review_button = findById(R.id.review_game_button) ;
            review_button.setEnabled(move_number > 1) ;

            game_state = GAME_ENDED ;
        }
    }

    @Override
    public void onAlertDialogClose(AlertDialog dialog) {
        // Runs when the periodic reveal dialog is closed. The pieces are shown until the next move
        // hides them.
        board_is_revealed = true ;
        board_view.set_bitmap_piece_type(board_view.BITMAP_PIECES_TWO_COLORS) ;
        board_view.invalidate() ;
    }

    private void request_new_game() {
        String url = getSharedPreferenceString(PREFERENCE_FILE, "url");
        String cookie = getSharedPreferenceString(PREFERENCE_FILE, "cookie") ;
        String dummy = String.valueOf(getSharedPreferenceInt(PREFERENCE_FILE, "dummy", 0)) ;

        Ion.with(this)
                .load(url + "get7_create_blindfold_game.php")
                .setHeader("Connection", "close")
                .setTimeout(30000)
                .setBodyParameter("cook", "3")
                .setBodyParameter("cookie", cookie)
                .setBodyParameter("dummy", dummy)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    public void onCompleted(Exception e, JsonObject result) {
                        process_create_game_callback(e, result) ;
                } }) ;
    }

    private void process_create_game_callback(Exception e, JsonObject result) {
        if (e != null) {
            show_io_error(e, null, "create blindfold game") ;
            return ;
        }
        if (result.has("error")) {
            show_io_error(null, result, "create blindfold game") ;
            return ;
        }
        update_cookie(result) ;

        // set the game id and states
        game_id = result.get("gameid").getAsInt() ;
        blindness_level = result.get("level").getAsInt() ;
        // The server's takeback option is the take-back window in milliseconds and replaces the
        // 2000 default.
        timer_sleep_amount = result.get("takeback").getAsInt() ;
        playing_as_white = result.get("white").getAsInt() ;
        reveal_every_move_number = result.get("reveal").getAsInt() ;

        // hide the pieces by the blindness level and flip the board if playing as black
        board_view.set_bitmap_piece_type(blindness_level) ;
        board_is_revealed = false ;
        // The board is flipped when the player has black.
        board_view.set_flip_orientation(playing_as_white == 0) ;
        board_view.invalidate() ;

        Button start_button = findById(R.id.start_game_button) ;
        start_button.setText(get_string_by_name("blind_play_button_end_game")) ;
        Button option_button = findById(R.id.options_button) ;
        option_button.setText(get_string_by_name("blind_play_button_take_back")) ;
        // Options becomes the take-back button during a game. It is enabled only inside the window
        // after each player move.
        option_button.setEnabled(false) ;
        Button review_button = findById(R.id.review_game_button) ;
        review_button.setEnabled(false) ;

        game_state = IN_GAME ;
        // move_number is raised once per applied reply, so it becomes 1 with the game-start reply.
        move_number = 0 ;
        did_take_back = false ;

        // make the first move for the engine if we are playing as black
        String from_side  ;
        if (playing_as_white == 1)
            from_side = "PLAYER" ;
        else
            from_side = "ENGINE" ;
        request_player_moves(from_side, 0, 0, "", false) ;
    }

    private void animate_opponent_move(int from_square, int to_square, String promotion) {
        // A 0,0 move means there is nothing to animate. Otherwise promotion must be non-empty,
        // since its first char is passed on.
        if (from_square == 0 &&  to_square == 0)
            return ;

        char promotion_piece = promotion.charAt(0) ;

        board_view.animate_moving_piece(from_square, to_square, promotion_piece, board_view.ANIMATE_ADD_ONE_OPPONENT_MOVE) ;
    }

    // check whether a square is a valid from square
    public Boolean is_from_square_valid(int square) {
        for (int i=0 ; i<player_move_count ; i++) {
            int board_square = Integer.valueOf(froms[i]) ;
            if (square == board_square)
                return true ;
        }
        return false ;
    }

    // check whether a square is a valid destination from a from_square
    public int is_to_square_valid(int start, int end) {
        for (int i=0 ; i<player_move_count ; i++) {
            int start_square = Integer.valueOf(froms[i]) ;
            if (start != start_square)
                continue ;
            int end_square = Integer.valueOf(tos[i]) ;
            if (end == end_square)
                return i ;
        }
        return -1 ;
    }

    // this is the brains of take back time.  After every move the player may take it back
    // for timer_sleep_amount milliseconds.  When the time is up the take back is no longer
    // possible, and unless the move was taken back the engine's reply is applied
    private Runnable mUpdateTimeTask = new Runnable() {
        public void run() {
            // the take back window is over, so disable the options button
            Button option_button = findById(R.id.options_button) ;
            option_button.setEnabled(false) ;

            can_take_back = false ;
            if (new_move_loaded  &&  !did_take_back)
                apply_new_move() ;
        }
    };

    private void run_take_back_timer() {
        play_timer_end = false ;
        // Created lazily on first use and reused for every later move.
        if (play_timer_handler == null)
            play_timer_handler = new Handler() ;
        // Only one pending timer at a time. A new move restarts the full window instead of
        // inheriting an older deadline.
        play_timer_handler.removeCallbacks(mUpdateTimeTask);
        play_timer_handler.postDelayed(mUpdateTimeTask, timer_sleep_amount);
    }

    // start a new game, or ask the user to confirm ending the game in progress
    public void start_game_click(View v) {
        switch (game_state) {
            case NO_GAME:
                request_new_game() ;
                break ;
            case IN_GAME:
                // A game in progress is only ended after confirmation in show_yes_no_dialog_box.
                show_yes_no_dialog_box(get_string_by_name("blind_play_please_confirm_string"), get_string_by_name("blind_play_end_game_string")) ;
                break ;
            case GAME_ENDED:
                // The board is reset to the start position before the next game. For NO_GAME,
                // onCreate already loaded it.
                board_rec.fen_to_board_support(initial_board_fen) ;
                board_view.invalidate() ;
                // call the server to get a new game id
                request_new_game() ;
                break ;
        }
    }

    // during a game this takes back the last move and animates it.
    // if a game is not going on, then this routine goes to the options
    public void options_click(View v) {
        switch (game_state) {
            case NO_GAME:
                request_blind_user_info_options() ;
                break ;
            case IN_GAME:
                TextView status_view = findById(R.id.play_status) ;
                status_view.setText(get_string_by_name("blind_play_move_taken_back_string")) ;

                // remember that a take back is in progress so that
                // the pending engine reply is not applied
                did_take_back = true ;
                Button option_button = findById(R.id.options_button) ;
                option_button.setEnabled(false) ;
                // get the squares involved
                int to_square = board_rec.get_square_for_last_move(false) ;
                int from_square = board_rec.get_square_for_last_move(true) ;
                char promotion = board_rec.get_promotion_for_last_move() ;
                // animate them
                board_view.animate_moving_piece(from_square, to_square, promotion, board_view.ANIMATE_REMOVE_ONE_USER_MOVE) ;
                break ;
            case GAME_ENDED:
                // it is safe to call the generic options here, but no take back should be attempted
                request_blind_user_info_options() ;
                break ;
        }
    }

    private void request_blind_user_info_options() {
        String url = getSharedPreferenceString(PREFERENCE_FILE, "url");
        String cookie = getSharedPreferenceString(PREFERENCE_FILE, "cookie") ;
        String dummy = String.valueOf(getSharedPreferenceInt(PREFERENCE_FILE, "dummy", 0)) ;

        Ion.with(this)
                .load(url + "get7_blind_options.php")
                .setHeader("Connection", "close")
                .setTimeout(30000)
                .setBodyParameter("cook", "3")
                .setBodyParameter("cookie", cookie)
                .setBodyParameter("dummy", dummy)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    public void onCompleted(Exception e, JsonObject result) {
                        process_initial_blind_user_options_callback(e, result) ;
                } }) ;
    }

    // a selectable list of all previous games, each of which can be reviewed on the board
    public void review_game_click(View v) {
        Intent review_intent = new Intent(this, BlindReviewActivity.class) ;
        // the game that we want to re-display
        review_intent.putExtra("id", "0") ;

        startActivityForResult(review_intent, REVIEW_ACTIVITY_CODE) ;
    }

    private void process_initial_blind_user_options_callback(Exception e, JsonObject result) {
        if (e != null) {
            show_io_error(e, null, "blindfold user options") ;
            return ;
        }
        if (result.has("error")) {
            show_io_error(null, result, "blindfold user options") ;
            return ;
        }
        update_cookie(result) ;

        // Tab separated. The display and value arrays of each option pair up by position.
        blind_string_array = result.get("blind_strings").getAsString().split("\t") ;
        blind_value_array = result.get("blind_values").getAsString().split("\t") ;
        original_blind = result.get("blind_initial").getAsString() ;
        current_blind = original_blind ;
        engine_string_array = result.get("engine_strings").getAsString().split("\t") ;
        engine_value_array = result.get("engine_values").getAsString().split("\t") ;
        original_engine = result.get("engine_initial").getAsString() ;
        current_engine = original_engine ;
        color_string_array = result.get("color_strings").getAsString().split("\t") ;
        color_value_array = result.get("color_values").getAsString().split("\t") ;
        original_color = result.get("color_initial").getAsString() ;
        current_color = original_color ;
        skill_string_array = result.get("skill_strings").getAsString().split("\t") ;
        skill_value_array = result.get("skill_values").getAsString().split("\t") ;
        original_skill = result.get("skill_initial").getAsString() ;
        current_skill = original_skill ;
        takeback_string_array = result.get("takeback_strings").getAsString().split("\t") ;
        takeback_value_array = result.get("takeback_values").getAsString().split("\t") ;
        original_takeback = result.get("takeback_initial").getAsString() ;
        current_takeback = original_takeback ;
        reveal_string_array = result.get("reveal_strings").getAsString().split("\t") ;
        reveal_value_array = result.get("reveal_values").getAsString().split("\t") ;
        original_reveal = result.get("reveal_initial").getAsString() ;
        current_reveal = original_reveal ;

        setup_call_to_generic_options() ;
    }

    private void setup_call_to_generic_options() {
        Intent gen_options = new Intent(this, GenericOptionsActivity.class) ;

        // Slot order is difficulty, engine, skill, color, takeback, reveal. Skill and color are
        // swapped compared with the field order. count must match the six heading, display, value
        // and current extras.
        int count = 6 ;
        gen_options.putExtra("count", count) ;

        int lines = 12 ;
        gen_options.putExtra("lines", lines) ;

        String opt_title = get_string_by_name("blind_play_options_title") ;
        String head1 = get_string_by_name("blind_play_options_difficulty_string") ;
        String head2 = get_string_by_name("blind_play_options_engine_string") ;
        String head3 = get_string_by_name("blind_play_options_skill_string") ;
        String head4 = get_string_by_name("blind_play_options_color_string") ;
        String head5 = get_string_by_name("blind_play_options_takeback_string") ;
        String head6 = get_string_by_name("blind_play_options_reveal_string") ;

        gen_options.putExtra("title", opt_title) ;
        gen_options.putExtra("heading1", head1) ;
        gen_options.putExtra("heading2", head2) ;
        gen_options.putExtra("heading3", head3) ;
        gen_options.putExtra("heading4", head4) ;
        gen_options.putExtra("heading5", head5) ;
        gen_options.putExtra("heading6", head6) ;

        gen_options.putExtra("display1", blind_string_array) ;
        gen_options.putExtra("value1", blind_value_array) ;
        gen_options.putExtra("current1", original_blind) ;
        gen_options.putExtra("display2", engine_string_array) ;
        gen_options.putExtra("value2", engine_value_array) ;
        gen_options.putExtra("current2", original_engine) ;
        gen_options.putExtra("display3", skill_string_array) ;
        gen_options.putExtra("value3", skill_value_array) ;
        gen_options.putExtra("current3", original_skill) ;
        gen_options.putExtra("display4", color_string_array) ;
        gen_options.putExtra("value4", color_value_array) ;
        gen_options.putExtra("current4", original_color) ;
        gen_options.putExtra("display5", takeback_string_array) ;
        gen_options.putExtra("value5", takeback_value_array) ;
        gen_options.putExtra("current5", original_takeback) ;
        gen_options.putExtra("display6", reveal_string_array) ;
        gen_options.putExtra("value6", reveal_value_array) ;
        gen_options.putExtra("current6", original_reveal) ;

        startActivityForResult(gen_options, BLINDFOLD_OPTIONS_ACTIVITY_CODE) ;
    }

    // this is the result from the generic options screen
    @Override protected void onActivityResult( int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the options screen's result is acted on. Results from review are ignored.
        if (requestCode == BLINDFOLD_OPTIONS_ACTIVITY_CODE) {
            // Nothing is sent unless the options screen reports a change.
            Boolean wants_updating = data.getBooleanExtra("didchange", false) ;
            if ( ! wants_updating)
                return ;

            // current1..current6 come back in the slot order used in
            // setup_call_to_generic_options. This matches the parameter order of
            // request_save_blindfold_options.
            request_save_blindfold_options(data.getStringExtra("current1"), data.getStringExtra("current2"),
                    data.getStringExtra("current3"), data.getStringExtra("current4"),
                    data.getStringExtra("current5"), data.getStringExtra("current6")) ;
        }
    }



    private void request_save_blindfold_options(String current_blind, String current_engine, String current_skill,
                                                String current_color, String current_takeback, String current_reveal) {
        String url = getSharedPreferenceString(PREFERENCE_FILE, "url");
        String cookie = getSharedPreferenceString(PREFERENCE_FILE, "cookie") ;
        String dummy = String.valueOf(getSharedPreferenceInt(PREFERENCE_FILE, "dummy", 0)) ;

        Ion.with(this)
                .load(url + "set51_blind_options.php")
                .setHeader("Connection", "close")
                .setTimeout(30000)
                .setBodyParameter("blindfold", current_blind)
                .setBodyParameter("engine", current_engine)
                .setBodyParameter("skill", current_skill)
                .setBodyParameter("color", current_color)
                .setBodyParameter("takeback", current_takeback)
                .setBodyParameter("reveal", current_reveal)
                .setBodyParameter("cook", "3")
                .setBodyParameter("cookie", cookie)
                .setBodyParameter("dummy", dummy)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    public void onCompleted(Exception e, JsonObject result) {
                        process_save_blindfold_options_callback(e, result) ;
                } }) ;
    }

    private void process_save_blindfold_options_callback(Exception e, JsonObject result) {
        if (e != null) {
            show_io_error(e, null, "save blindfold options") ;
            return ;
        }
        if (result.has("error")) {
            show_io_error(null, result, "save blindfold options") ;
            return ;
        }

        // call back to server to get all the required things about the user and room
        request_blind_user_info() ;
    }


    // ask the user to confirm ending the game in progress
    public void show_yes_no_dialog_box(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this) ;
        builder.setTitle(title) ;
        // Not cancelable, so the player has to answer yes or no.
        builder.setCancelable(false) ;
        builder.setMessage(message) ;
        builder.setPositiveButton( get_string_by_name("server_yes"), new DialogInterface.OnClickListener() {
            // Yes ends the game on this screen the same way a finished game does: buttons reset,
            // review allowed if a move was answered, board revealed.
            public void onClick(DialogInterface dialog, int which) {
                Button start_button = findById(R.id.start_game_button) ;
                start_button.setText(get_string_by_name("blind_play_button_new_game")) ;
                Button option_button = findById(R.id.options_button) ;
                option_button.setText(get_string_by_name("universal_options")) ;
                option_button.setEnabled(true) ;
                Button review_button = findById(R.id.review_game_button) ;
                review_button.setEnabled(move_number > 1) ;

                game_state = GAME_ENDED ;
                board_is_revealed = true ;
                board_view.set_bitmap_piece_type(board_view.BITMAP_PIECES_TWO_COLORS) ;
                dialog.dismiss() ;
            }
        }) ;
        builder.setNegativeButton( get_string_by_name("server_no"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss() ;
            }
        }) ;
        AlertDialog ad = builder.create() ;
        ad.show() ;
    }

    // user did something on the screen.  They may have tapped a start location, moved a piece,
    // etc. Handle it here
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        final int board_location[] = new int[2] ;

        // if we are in the time window for performing a takeback, don't allow
        // a move yet
        if (can_take_back)  // no moves while take back delay
            return true ;

        // if no game, then tell user to request a game, otherwise make the move
        // and send it to central host
        if (game_state != IN_GAME) {
            TextView status_view = findById(R.id.play_status) ;
            status_view.setText(get_string_by_name("blind_game_please_start_game_string")) ;
            return true ;
        }

        // if the last move was not completely processed then wait on the move
        if ( ! board_view.get_animation_done_flag())
            return true ;

        // because the touch_x and touch_y are absolute on the screen, not relative
        // to the current board, then the first thing we have to do is convert them
        // to be relative to the board
        int touch_x = (int)event.getX() ;
        int touch_y = (int)event.getY() ;
        board_view.getLocationOnScreen(board_location) ;
        int board_x = touch_x - board_location[0] ;
        int board_y = touch_y - board_location[1] ;

        int motion_action = event.getAction() ;
        switch (motion_action) {
            case MotionEvent.ACTION_DOWN:
                // did the user tap a square on the board.  If not, then this is not
                // an interesting application, so squash it
                start_square = board_view.which_square(board_x, board_y) ;
                // which_square gives a negative value off the board. The blank piece marks that
                // this touch is ignored through ACTION_MOVE and ACTION_UP.
                if (start_square < 0) {
                    which_piece_at_square = ' ' ;
                    break ;
                }
                // if this is a tap to tap move, then we are done because all these over steps
                // are done in ACTION_UP
                if (tap_state == TAP_STATE_DID_START) {
                    if (is_from_square_valid(start_square)) {
                        tap_state = TAP_STATE_NONE ;
                    }
                    else {
                        break ;
                    }
                }
                Boolean valid_from_square = is_from_square_valid(start_square) ;
                if ( ! valid_from_square)
                    which_piece_at_square = ' ' ;
                else {
                    // the boardview has a save for the dragged piece so we set it from here
                    which_piece_at_square = board_view.piece_at_square(start_square) ;

                    // the boardview has variables in it to draw a piece to be dragged
                    // Start them off here
                    board_view.set_highlight_wrong_piece(false, 0) ;
                    board_view.set_piece_for_drag(start_square, which_piece_at_square) ;
                    board_view.set_drag_piece_location(board_x, board_y) ;

                    // the drawing won't be done by the time we return because the call to
                    // get out of here is a call from above.  Done on the UI thread, not
                    // (I think) at a processing thread.  So we go ahead and do it
                    board_view.invalidate() ;
                }
                break ;

            case MotionEvent.ACTION_MOVE:
                if (which_piece_at_square == ' ')
                    break ;

                // continue the dragging motion if that is what is happening
                if (tap_state == TAP_STATE_NONE) {
                    board_view.set_drag_piece_location(board_x, board_y) ;
                    board_view.invalidate() ;
                }
                break ;

            case MotionEvent.ACTION_UP:
                // don't bother with ACTION_UP if user didn't start on a piece
                if (which_piece_at_square == ' ')
                    break ;

                // what square does the user want to drag to.  If this is a tap-to-tap set it
                end_square = board_view.which_square(board_x, board_y) ;
                // Down and up on the same square is a tap, not a drag. The first such tap only
                // records the origin. The second restores the origin, and this square becomes the
                // destination.
                if (end_square == start_square) {
                    // first time through for tap-to-tap
                    if (tap_state == TAP_STATE_NONE) {
                        // user did not hit a piece.  Reject it
                        if (which_piece_at_square == ' ')
                            break ;

                        tap_state = TAP_STATE_DID_START ;
                        tap_start_square = start_square ;
                        break ;
                    }
                    // this is the second time through for tap-to-tap.  user tapped the same
                    // square twice
                    else if (tap_state == TAP_STATE_DID_START) {
                        // On the second tap, start_square holds the destination. ACTION_DOWN
                        // overwrote it, so the origin saved on the first tap is put back.
                        start_square = tap_start_square ;
                        tap_state = TAP_STATE_NONE ;
                        which_piece_at_square = board_view.piece_at_square(start_square) ;
                    }
                }

                // will the server allow this move?
                if (end_square >= 0) {
                    int is_to_valid = is_to_square_valid(start_square, end_square) ;
                    if (is_to_valid >= 0) {
                        TextView status_view = findById(R.id.play_status) ;
                        // The status line shows the move number and the player's move in SAN, for
                        // example "3.  Nf3".
                        status_view.setText(move_number + ".  " + localize_move_text(sans[is_to_valid]) + "\n\n\n" + "    ") ;

                        // The player moving hides a revealed board again at the current blindness
                        // level.
                        if (board_is_revealed) {
                            board_view.set_bitmap_piece_type(blindness_level) ;
                            board_is_revealed = false ;
                        }

                        // enable take back until the take back timer runs out
                        Button option_button = findById(R.id.options_button);
                        option_button.setEnabled(true);

                        // draw the move into the board thus changing the board data structure
                        board_rec.process_move(start_square, end_square, promotions[is_to_valid].charAt(0)) ;
                        // start up the engine to make a counter move
                        request_player_moves(fens[is_to_valid], start_square, end_square, promotions[is_to_valid],
                                did_take_back) ;
                        can_take_back = true ;
                        did_take_back = false ;
                        new_move_loaded = false ;
                        run_take_back_timer() ;
                    }
                }
                // need to erase the dragged piece along with the translucent and
                // the highlighted pieces anyway,  so release the board view.  The name of
                // the method means that the drag piece is only released here
                board_view.release_drag() ;

                // calling invalidate means to call onDraw of the board view to
                // do a re-draw.  This is done in the UI thread and not immediately
                board_view.invalidate() ;
                break ;
        }
        return true ;
    }


    private void setup_portrait_screen_elements() {
        Display display =  getWindowManager().getDefaultDisplay() ;
        Point size = new Point() ;
        Rect bounds ;

        // get the size of the display
        display.getSize(size) ;
        width = size.x ;
        height = size.y ;
        float et_font_size = getResources().getDimensionPixelSize(R.dimen.opening_board_font_size) ;

        // subtract the space for title bar and notification bar
        height -= getStatusBarHeight() ;

        BoardView board_view = findById(R.id.play_board) ;
        // get the bounds of the board
        bounds = board_view.set_boardview_dimensions(width, height, false, coordinate_style_string) ;

        // now that we know the bounds of the top, set the textview to fill to the bottom
        // take about 10% off of the bottom for padding
        int text_height = (int) (height - bounds.bottom - (height*0.1f)) ;
        TextView play_tv = findById(R.id.play_status) ;
        mylib.set_textview_width_height_textsize(play_tv, width, text_height, et_font_size) ;
        play_tv.setText("") ;

        Button start_game_button = findById(R.id.start_game_button) ;
        Button options_button = findById(R.id.options_button) ;
        Button review_button = findById(R.id.review_game_button) ;

        start_game_button.setText(get_string_by_name("universal_button_start_game")) ;
        options_button.setText(get_string_by_name("universal_options")) ;
        review_button.setText(get_string_by_name("universal_button_review")) ;

        // Three buttons side by side, each a third of the width and 10% of the height.
        mylib.set_button_width_height(start_game_button, width/3, (int)(height*0.1f)) ;
        mylib.set_button_width_height(options_button, width/3, (int)(height*0.1f)) ;
        mylib.set_button_width_height(review_button, width/3, (int)(height*0.1f)) ;

        LinearLayout button_layer = findById(R.id.blind_button_layout) ;
        mylib.set_linear_layout_width_height(button_layer, width, (int)(height*0.1f)) ;
    }

    private void setup_landscape_screen_elements() {
        float et_font_size = getResources().getDimensionPixelSize(R.dimen.opening_board_font_size) ;
        Display display =  getWindowManager().getDefaultDisplay() ;
        Point size = new Point() ;
        Rect bounds ;

        // get the size of the display
        display.getSize(size) ;
        width = size.x ;
        height = size.y ;

        // subtract the space for title bar and notification bar
        height -= getStatusBarHeight() ;

        bounds = board_view.set_boardview_dimensions(width, height, false, coordinate_style_string) ;
        BoardView board_view = findById(R.id.play_board) ;

        // In landscape the text and buttons use the strip right of the board. With width 2000 and
        // bounds.right 1000, it is 1000 wide and each button 500.
        int entry_width = width - bounds.right ;
        // The text takes 75% of the height and the two button rows 12.5% each, which adds up to
        // 100%.
        int entry_height = (int)(height*0.75f) ;

        // compute the width and height of all the elements
        TextView play_tv = findById(R.id.play_status) ;
        mylib.set_textview_width_height_textsize(play_tv, entry_width, entry_height, et_font_size) ;
        play_tv.setText("") ;

        Button start_game_button = findById(R.id.start_game_button) ;
        Button options_button = findById(R.id.options_button) ;

        start_game_button.setText(get_string_by_name("universal_button_start_game")) ;
        options_button.setText(get_string_by_name("universal_options")) ;

        // size both of the buttons here
        int button_width = entry_width / 2 ;
        int button_height = (int)(height*0.125f) ;

        mylib.set_button_width_height(start_game_button, button_width, button_height) ;
        mylib.set_button_width_height(options_button, button_width, button_height) ;
        LinearLayout button_layer = findById(R.id.blind_button_layout) ;
        mylib.set_linear_layout_width_height(button_layer, entry_width, (int)(height*0.125f)) ;

        Button review_button = findById(R.id.review_game_button) ;

        review_button.setText(get_string_by_name("universal_button_review")) ;
        mylib.set_button_width_height(review_button, button_width, button_height) ;
        LinearLayout button2_layer = findById(R.id.blind2_button_layout) ;
        mylib.set_linear_layout_width_height(button2_layer, entry_width, (int)(height*0.125f)) ;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState) ;
        restoreAllFields(savedInstanceState) ;

        // Keys and prefixes must match those written in onSaveInstanceState.
        board_view.restore_board_view(savedInstanceState, "bv_") ;
        board_rec.restore_board_support(savedInstanceState, "board_") ;

        TextView tv = findById(R.id.play_status) ;
        tv.setText(savedInstanceState.getString("display_string")) ;

        Button but = findById(R.id.start_game_button) ;
        Button op = findById(R.id.options_button) ;
        Button re = findById(R.id.review_game_button) ;
        String display_string = savedInstanceState.getString("start_string") ;
        Boolean status = savedInstanceState.getBoolean("start_state") ;
        but.setText(display_string) ;
        but.setEnabled(status) ;
        display_string = savedInstanceState.getString("option_string") ;
        status = savedInstanceState.getBoolean("option_state") ;
        op.setText(display_string) ;
        op.setEnabled(status) ;
        display_string = savedInstanceState.getString("review_string") ;
        status = savedInstanceState.getBoolean("review_state") ;
        re.setText(display_string) ;
        re.setEnabled(status) ;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Button texts and enabled states are saved with the status text because together they
        // show the game state after recreation.
        saveAllFields(savedInstanceState) ;

        TextView tv = findById(R.id.play_status) ;
        String s = tv.getText().toString() ;
        savedInstanceState.putString("display_string", s) ;

        Button but = findById(R.id.start_game_button) ;
        Button op = findById(R.id.options_button) ;
        Button re = findById(R.id.review_game_button) ;
        String display_string = but.getText().toString() ;
        Boolean status = but.isEnabled() ;
        savedInstanceState.putString("start_string", display_string) ;
        savedInstanceState.putBoolean("start_state", status) ;
        display_string = op.getText().toString() ;
        status = op.isEnabled() ;
        savedInstanceState.putString("option_string", display_string) ;
        savedInstanceState.putBoolean("option_state", status) ;
        display_string = re.getText().toString() ;
        status = re.isEnabled() ;
        savedInstanceState.putString("review_string", display_string) ;
        savedInstanceState.putBoolean("review_state", status) ;

        // The "board_" and "bv_" prefixes must match those used in onRestoreInstanceState.
        board_rec.save_board_support(savedInstanceState, "board_") ;
        board_view.save_board_view(savedInstanceState, "bv_") ;

        super.onSaveInstanceState(savedInstanceState) ;
    }

}
