/*
 * Draws a chess board on an Android view, turns touches into square numbers, and plays move
 * animations and congratulation patterns over the board. The layout methods size the squares from
 * the screen and set the indent and margin fields. onDraw and which_square both read those fields,
 * so the same geometry maps squares to pixels and pixels back to squares. Pieces come from an
 * attached board_support object, and the drag, highlight, arrow and legal-move fields that callers
 * set are painted on the next draw. Animations run on a background thread that moves the drawn
 * piece step by step, applies moves to the board and flags the owning activity's move list for
 * refresh; the congratulation pattern reposts itself through a Handler.
 */
package com.elrotia.chessvis;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Random;

/**
 * Squares are numbered 0 to 63 row by row from the top-left of the unflipped board. Rank index r
 * and file f give (7 - r) * 8 + f, so rank index 7 holds squares 0 to 7 at the top, and the drawn
 * labels call square 0 a8 and square 63 h1. Numbers 70 to 75 and 80 to 85 stand for the black and
 * white inventory pieces.
 */
public class BoardView extends View {
    /**
     * Values for bitmap_piece_type, read by load_pieces: full images in two colours, the white
     * images for both sides, black and white disks, one disk for every piece, or no piece images
     * at all.
     */
    final public int BITMAP_PIECES_TWO_COLORS = 1;
    final public int BITMAP_PIECES_ONE_COLOR = 2;
    final public int BITMAP_PIECES_TWO_DISKS = 3;
    final public int BITMAP_PIECES_ONE_DISK = 4;
    final public int BITMAP_PIECES_EMPTY_BOARD = 5;

    /**
     * Values for animation_type, given to animate_moving_piece; myAnimationLoop uses them to
     * decide what happens to the board once the piece reaches its target square.
     */
    final public int ANIMATE_ADD_ONE_OPPONENT_MOVE = 1;
    final public int ANIMATE_REMOVE_ONE_USER_MOVE = 2;
    final public int ANIMATE_REMOVE_PAIR_OF_MOVES = 3;
    final public int ANIMATE_REVEAL_ALL_MOVES = 4;
    final public int ANIMATE_WHITE_HINT = 5;
    final public int ANIMATE_REVEAL_PAIR_MOVES = 6;

    /**
     * Owning activities; onDraw tells only the first attached one, in the order practice2, just
     * play, opening board, then a mate activity, to refresh its move list.
     */
    OpeningBoardActivity opening_board_activity = null;
    OpeningJustPlayActivity opening_just_play_activity = null;
    OpeningPractice2Activity opening_practice2_activity = null;
    OpeningRepTreeActivity opening_reptree_activity = null;
    MateBoardActivity mate_board_activity;
    MateBackupActivity mate_keyboard_activity;

    /**
     * Every key is prefixed so several board views can keep their state in one Bundle without
     * clashing. Only display options are stored; board contents, drag state and animation state
     * are not.
     */
    public void save_board_view(Bundle savedInstanceState, String prefix) {
        savedInstanceState.putInt(prefix + "show_legal_moves", show_legal_moves);
        savedInstanceState.putInt(prefix + "show_board_differences", show_board_differences);
        savedInstanceState.putInt(prefix + "show_board_with_answer", show_board_with_answer);
        savedInstanceState.putBoolean(prefix + "flip_orientation", flip_orientation);
        savedInstanceState.putBoolean(prefix + "highlight_wrong_piece_square", highlight_wrong_piece_square);
        savedInstanceState.putInt(prefix + "wrong_piece_square", wrong_piece_square);
        savedInstanceState.putStringArray(prefix + "arrow_square_pairs",arrow_square_pairs);
        savedInstanceState.putBoolean(prefix + "highlight_right_piece_square", highlight_right_piece_square);
        savedInstanceState.putInt(prefix + "right_piece_square", right_piece_square);
        savedInstanceState.putInt(prefix + "bitmap_piece_type", bitmap_piece_type);
        savedInstanceState.putStringArray(prefix + "file_coordinate_strings",file_coordinate_strings);
        savedInstanceState.putInt(prefix + "coordinate_style", coordinate_style);
        savedInstanceState.putInt(prefix + "coordinate_space_left", coordinate_space_left);
        savedInstanceState.putInt(prefix + "coordinate_space_top", coordinate_space_top);
        savedInstanceState.putInt(prefix + "coordinate_space_right", coordinate_space_right);
        savedInstanceState.putInt(prefix + "coordinate_space_bottom", coordinate_space_bottom);
        savedInstanceState.putDouble(prefix + "coordinate_rank_fraction", coordinate_rank_fraction);
    }

    /**
     * Reads back the keys written by save_board_view under the same prefix; Bundle gives 0, false
     * or null for a missing key. bitmap_piece_type is assigned directly rather than through
     * set_bitmap_piece_type, so bitmaps_loaded is not touched here.
     */
    public void restore_board_view(Bundle savedInstanceState, String prefix) {
        show_legal_moves = savedInstanceState.getInt(prefix + "show_legal_moves");
        show_board_differences = savedInstanceState.getInt(prefix + "show_board_differences");
        show_board_with_answer = savedInstanceState.getInt(prefix + "show_board_with_answer");
        flip_orientation = savedInstanceState.getBoolean(prefix + "flip_orientation");
        highlight_wrong_piece_square = savedInstanceState.getBoolean(prefix + "highlight_wrong_piece_square");
        wrong_piece_square = savedInstanceState.getInt(prefix + "wrong_piece_square");
        highlight_right_piece_square = savedInstanceState.getBoolean(prefix + "highlight_right_piece_square");
        right_piece_square = savedInstanceState.getInt(prefix + "right_piece_square");
        bitmap_piece_type = savedInstanceState.getInt(prefix + "bitmap_piece_type");
        arrow_square_pairs = savedInstanceState.getStringArray(prefix + "arrow_square_pairs");
        file_coordinate_strings = savedInstanceState.getStringArray(prefix + "file_coordinate_strings");
        coordinate_style = savedInstanceState.getInt(prefix + "coordinate_style");
        coordinate_space_left = savedInstanceState.getInt(prefix + "coordinate_space_left");
        coordinate_space_top = savedInstanceState.getInt(prefix + "coordinate_space_top");
        coordinate_space_right = savedInstanceState.getInt(prefix + "coordinate_space_right");
        coordinate_space_bottom = savedInstanceState.getInt(prefix + "coordinate_space_bottom");
        coordinate_rank_fraction = savedInstanceState.getDouble(prefix + "coordinate_rank_fraction");
    }

    /**
     * board_to_use supplies the pieces that are drawn and edited by drags. board_with_answer is
     * only read by onDraw, and must be set before show_board_differences or show_board_with_answer
     * becomes 1.
     */
    board_support board_to_use = null;
    board_support board_with_answer = null;
    /**
     * 0/1 flags. do_inventory_pieces reserves a strip on each side of the board for the twelve
     * spare pieces. inventory_pieces_on_top puts the strips above and below the board (1) or left
     * and right (0). show_inventory_pieces makes onDraw paint the pieces in them.
     */
    int do_inventory_pieces = 0;
    int inventory_pieces_on_top = 1;
    int show_inventory_pieces = 0;

    int bitmap_piece_type = BITMAP_PIECES_TWO_COLORS;

    /**
     * Only a real change clears bitmaps_loaded, so repeated calls with the same style do not make
     * onDraw decode and scale the images again.
     */
    public void set_bitmap_piece_type(int _bitmap_piece_type) {
        if(bitmap_piece_type != _bitmap_piece_type) {
            bitmap_piece_type = _bitmap_piece_type;
            bitmaps_loaded = 0;
        }
    }

    /**
     * Values for coordinate_style: labels drawn on the edge squares, in margins outside the board,
     * or not at all.
     */
    public final int COORDINATES_INSIDE = 0;
    public final int COORDINATES_OUTSIDE = 1;
    public final int COORDINATES_NONE = 2;

    int coordinate_style = COORDINATES_INSIDE;
    /**
     * Margin for outside labels as a fraction of a square. Of the four pixel margins,
     * set_boardview_dimensions sets left and bottom; coordinate_height is the label text size set
     * in setup_board_view.
     */
    double coordinate_rank_fraction = 0.3;
    int coordinate_height;
    int coordinate_space_left = 0;
    int coordinate_space_top = 0;
    int coordinate_space_right = 0;
    int coordinate_space_bottom = 0;

    /**
     * Upper limit on the share of the long screen side that the board rows may take, applied in
     * calc_board_square_size.
     */
    double max_fraction_of_screen = 0.6;

    /**
     * Both label lists are comma-separated. A file list with fewer than 8 entries or a piece list
     * with fewer than 5 falls back to the English tables; for example, "a,b,c" splits into 3
     * values and is ignored. An attached board gets the mappings now, and associate_board_to_view
     * passes them later otherwise, so either call order works.
     */
    public void set_coordinate_label_strings(String _coordinate_file_labels_lowercase,String _coordinate_piece_labels,String _coordinate_capture_label) {
        String[] file_values = _coordinate_file_labels_lowercase.split(",");
        if(file_values.length < 8) {
            file_coordinate_strings = english_file_mappings;
        }
        else {
            file_coordinate_strings = file_values;
        }
        String[] piece_values = _coordinate_piece_labels.split(",");
        if(piece_values.length < 5) {
            piece_strings = english_piece_mappings;
        }
        else {
            piece_strings = piece_values;
        }
        capture_string = _coordinate_capture_label;
        if(board_to_use != null) {
            board_to_use.set_mappings(piece_strings,file_coordinate_strings,capture_string);
        }
    }

    public void set_max_fraction_of_screen(double max_fraction) {
        max_fraction_of_screen = max_fraction;
    }

    /**
     * Returns the square size in pixels: the smaller of a fit along the height and a fit along the
     * width, with the side named by leave_room_along_height also capped at max_fraction_of_screen.
     * For a 1080 x 1920 portrait screen with no inventory and inside labels, the height gives 1920
     * / 8 = 240, capped to 1920 * 0.6 / 8 = 144. The width gives 1080 / 8 = 135, so 135 is
     * returned.
     */
    public int calc_board_square_size(int screen_width,int screen_height,Boolean leave_room_for_inventory,Boolean leave_room_along_height) {
        int best_size;
        int width_size;
        int height_size;

        // Only outside coordinates take room beside the board.
        double rank_fraction;
        if(coordinate_style == COORDINATES_OUTSIDE) {
            rank_fraction = coordinate_rank_fraction;
        }
        else {
            rank_fraction = 0.0;
        }

        // Without inventory, each side needs 8 squares plus the label margin.
        if(!leave_room_for_inventory) {
            height_size = (int) (screen_height / (8.0 + rank_fraction));
            width_size = (int) (screen_width / (8.0 + rank_fraction));
            if(leave_room_along_height) {
                if (height_size * 8 > screen_height * max_fraction_of_screen)
                    height_size = (int) (screen_height * max_fraction_of_screen / 8);
            }
            else {
                if(width_size * 8 > screen_width * max_fraction_of_screen)
                    width_size = (int) (screen_width * max_fraction_of_screen / 8);
            }
        }
        else {
            // With inventory, the two extra strips add 2 squares along the long side, which
            // therefore divides by 10, and the height counts the label margin 1.5 times. A
            // 1920-pixel portrait height gives 192, capped to 1920 * 0.6 / 10 = 115.
            if (leave_room_along_height) {
                height_size = (int) (screen_height / (10.0 + rank_fraction*1.5));
                width_size = (int) (screen_width / (8.0 + rank_fraction));
                if (height_size * 10 > screen_height * max_fraction_of_screen)
                    height_size = (int) (screen_height * max_fraction_of_screen / 10);
            } else {
                height_size = (int) (screen_height / (8.0 + rank_fraction*1.5));
                width_size = (int) (screen_width / (10.0 + rank_fraction));
                if(width_size * 10 > screen_width * max_fraction_of_screen)
                    width_size = (int) (screen_width * max_fraction_of_screen / 10);
            }
        }

        if( height_size < width_size )
            best_size = height_size;
        else
            best_size = width_size;

        return best_size;
    }

    /**
     * Sets the layout size directly and clears bitmaps_loaded so the next draw rebuilds the
     * images. getLayoutParams must return non-null, so the view must already carry layout
     * parameters.
     */
    public void set_boardview_width_height(int width,int height) {
        ViewGroup.LayoutParams view_params = this.getLayoutParams();
        view_params.width = width;
        view_params.height = height;
        this.setLayoutParams(view_params);
        bitmaps_loaded = 0;
    }

    /**
     * Takes the coordinate style from "out", "none" or any other string (meaning inside), then
     * sizes the squares, works out indents and margins, resizes the view and returns its bounds. A
     * screen whose height is at least its width counts as portrait and gets the inventory strips
     * above and below the board; otherwise they go left and right. The style string must be
     * non-null.
     */
    public Rect set_boardview_dimensions(int screen_width,int screen_height,boolean leave_vertical_room_for_inventory,String coordinate_style_string) {
        int view_width;
        int view_height;
        int number_of_bottom_rows = 8;

        if(leave_vertical_room_for_inventory) {
            number_of_bottom_rows += 2;
        }

        Boolean vert = (screen_height >= screen_width);

        if(coordinate_style_string.equals("out")) {
            coordinate_style = COORDINATES_OUTSIDE;
        }
        else if(coordinate_style_string.equals("none")) {
            coordinate_style = COORDINATES_NONE;
        }
        else {
            coordinate_style = COORDINATES_INSIDE;
        }

        int best_size = calc_board_square_size(screen_width,screen_height,leave_vertical_room_for_inventory,vert);

        square_size = best_size;
        do_inventory_pieces = (leave_vertical_room_for_inventory) ? 1: 0;
        inventory_pieces_on_top = (vert) ? 1 : 0;

        // Outside labels get a left margin of one fraction of a square and a bottom margin of
        // twice that: 135-pixel squares with 0.3 give 40 and 81 pixels.
        if(coordinate_style == COORDINATES_OUTSIDE) {
            coordinate_space_left = (int) (square_size * coordinate_rank_fraction);
            coordinate_space_bottom = (int) (square_size * coordinate_rank_fraction * 2.0);
        }
        else {
            coordinate_space_left = 0;
            coordinate_space_bottom = 0;
        }

        // Portrait: the view spans the screen width with the board centred in it; 1080 pixels,
        // 135-pixel squares and no margins give indent_x 0. Its height covers the board rows, any
        // inventory rows and the bottom margin. Landscape mirrors this, with the board centred
        // vertically.
        if( vert ) {
            indent_x = coordinate_space_left + (screen_width - best_size * 8 - coordinate_space_left - coordinate_space_right)/2;
            indent_y = coordinate_space_top;
            view_width = screen_width;
            view_height = indent_y + best_size*number_of_bottom_rows + coordinate_space_bottom;
        }
        else {
            indent_x = coordinate_space_left;
            indent_y = coordinate_space_top + (screen_height - best_size * 8 - coordinate_space_bottom - coordinate_space_top)/2;
            view_width = indent_x + best_size*number_of_bottom_rows + coordinate_space_right;
            view_height = screen_height;
        }

        ViewGroup.LayoutParams view_params = this.getLayoutParams();

        view_params.width = view_width;
        view_params.height = view_height;

        this.setLayoutParams(view_params);
        bitmaps_loaded = 0;

        return new Rect(0, 0, view_width,  view_height);
    }

    public BoardView(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public void associate_board_with_opening_reptree_activity(OpeningRepTreeActivity _activity) {
        opening_reptree_activity = _activity;
    }

    public void associate_board_with_opening_just_play_activity(OpeningJustPlayActivity _activity) {
        opening_just_play_activity = _activity;
    }

    public void associate_board_with_opening_practice2_activity(OpeningPractice2Activity _activity) {
        opening_practice2_activity = _activity;
    }

    public void associate_board_with_opening_activity(OpeningBoardActivity _activity) {
        opening_board_activity = _activity;
    }

    /**
     * came_from_keyboard_mate picks which mate activity onDraw notifies; whichever of the two
     * association calls comes last decides it.
     */
    public void associate_board_with_mate_activity(MateBoardActivity _activity) {
        mate_board_activity = _activity;
        came_from_keyboard_mate = false;
    }

    public void associate_board_with_mate_keyboard_activity(MateBackupActivity _activity) {
        mate_keyboard_activity = _activity;
        came_from_keyboard_mate = true;
    }

    /**
     * Takes 1 or 0; which_square and onDraw test for exactly 1.
     */
    public void set_leave_room_for_inventory_pieces(int always_leave_room) {
        do_inventory_pieces = always_leave_room;
    }

    /**
     * The square is stored even when highlight is false. onDraw fills it red for wrong and green
     * for right only while the flag is true, and draws the fill under the piece image.
     */
    public void set_highlight_wrong_piece(boolean highlight,int square) {
        wrong_piece_square = square;
        highlight_wrong_piece_square = highlight;
    }

    public void set_highlight_right_piece(boolean highlight,int square) {
        right_piece_square = square;
        highlight_right_piece_square = highlight;
    }

    public void set_show_board_differences(int show_differences) {
        show_board_differences = show_differences;
    }

    public void set_show_inventory_pieces(int show) {
        show_inventory_pieces = show;
    }

    /**
     * Also stops any drag or single-square highlight shown through the drag fields.
     */
    public void set_flip_orientation(Boolean flip) {
        flip_orientation = flip;
        currently_dragging_piece = 0;
    }

    /**
     * Default labels; set_coordinate_label_strings falls back to them when a supplied list is too
     * short.
     */
    static public String english_file_mappings[] = { "a", "b", "c", "d", "e", "f", "g", "h" };
    static public String english_piece_mappings[] = { "R", "N", "B", "Q", "K" };
    static public String english_capture_string = "x";

    String file_coordinate_strings[] = english_file_mappings;
    String piece_strings[] = english_piece_mappings;
    String capture_string = english_capture_string;

    /**
     * Display rows count up from the bottom edge of the drawn board. Unflipped, square 0 gives 7
     * and square 63 gives 0; flipped, square 0 gives 0. get_display_column_for_square mirrors the
     * file the same way.
     */
    public int get_display_row_for_square(int square) {
        int rank_number = square / 8;
        if( flip_orientation ) return rank_number;
        else return 7 - rank_number;
    }

    public int get_display_column_for_square(int square) {
        int file_number = square % 8;
        if( flip_orientation ) return 7 - file_number;
        else return file_number;
    }

    /**
     * get_rank_for_square and get_file_for_square are the inverse of get_square_number and do not
     * depend on orientation. Square 12 gives rank 7 - 1 = 6 and file 4, and get_square_number(6,
     * 4) = 1 * 8 + 4 = 12.
     */
    public int get_rank_for_square(int square) {
        return 7 - square / 8;

    }

    public int get_file_for_square(int square) { return square % 8; }

    public int get_square_number(int rank,int file) {
        return (7 - rank)*8 + file;
    }

    public int get_square_size() {
        return square_size;
    }

    /**
     * False from the start of animate_moving_piece until myAnimationLoop finishes its last move;
     * an animation that is killed or interrupted leaves it false.
     */
    public boolean get_animation_done_flag() { return animation_done_flag;  }

    /**
     * Decodes the piece images for the current bitmap_piece_type and scales them to square_size.
     * scaled_bmps slots 0 to 5 hold the black bishop, king, knight, rook, queen and pawn, and
     * slots 6 to 11 the white ones, which is the order piece_image_index_lookup returns. The disk
     * offsets are reset to 0 first, so only the disk styles shift images inside a square.
     */
    public void load_pieces(int square_size) {
        disk_offset_x = 0;
        disk_offset_y = 0;

        switch (bitmap_piece_type) {
            case BITMAP_PIECES_TWO_COLORS: {
                original_bmps[0] = BitmapFactory.decodeResource(getResources(), R.drawable.bb);
                original_bmps[1] = BitmapFactory.decodeResource(getResources(), R.drawable.bk);
                original_bmps[2] = BitmapFactory.decodeResource(getResources(), R.drawable.bn);
                original_bmps[3] = BitmapFactory.decodeResource(getResources(), R.drawable.br);
                original_bmps[4] = BitmapFactory.decodeResource(getResources(), R.drawable.bq);
                original_bmps[5] = BitmapFactory.decodeResource(getResources(), R.drawable.bp);

                original_bmps[6] = BitmapFactory.decodeResource(getResources(), R.drawable.wb);
                original_bmps[7] = BitmapFactory.decodeResource(getResources(), R.drawable.wk);
                original_bmps[8] = BitmapFactory.decodeResource(getResources(), R.drawable.wn);
                original_bmps[9] = BitmapFactory.decodeResource(getResources(), R.drawable.wr);
                original_bmps[10] = BitmapFactory.decodeResource(getResources(), R.drawable.wq);
                original_bmps[11] = BitmapFactory.decodeResource(getResources(), R.drawable.wp);

                for (int i = 0; i < 12; i++) {
                    scaled_bmps[i] = Bitmap.createScaledBitmap(original_bmps[i], square_size, square_size, true);
                }
                break;
            }

            // Both sides share the white images; the second half of the array points at the same
            // scaled bitmaps as the first.
            case BITMAP_PIECES_ONE_COLOR: {
                original_bmps[0] = BitmapFactory.decodeResource(getResources(), R.drawable.wb);
                original_bmps[1] = BitmapFactory.decodeResource(getResources(), R.drawable.wk);
                original_bmps[2] = BitmapFactory.decodeResource(getResources(), R.drawable.wn);
                original_bmps[3] = BitmapFactory.decodeResource(getResources(), R.drawable.wr);
                original_bmps[4] = BitmapFactory.decodeResource(getResources(), R.drawable.wq);
                original_bmps[5] = BitmapFactory.decodeResource(getResources(), R.drawable.wp);

                for (int i = 0; i < 6; i++) {
                    scaled_bmps[i] = Bitmap.createScaledBitmap(original_bmps[i], square_size, square_size, true);
                }

                for (int i = 6; i < 12; i++) {
                    scaled_bmps[i] = scaled_bmps[i - 6];
                }
                break;
            }

            // Disks are 80% of a square and are offset by 10%, which centres them: a 60-pixel
            // square gets a 48-pixel disk placed 6 pixels in, leaving 6 pixels on the far side.
            // Each side's six slots share that side's single disk.
            case BITMAP_PIECES_TWO_DISKS: {
                original_bmps[0] = BitmapFactory.decodeResource(getResources(), R.drawable.black_disk);
                original_bmps[6] = BitmapFactory.decodeResource(getResources(), R.drawable.white_disk);

                int disk_size = (int) (square_size * 0.8);

                scaled_bmps[0] = Bitmap.createScaledBitmap(original_bmps[0], disk_size, disk_size, true);
                scaled_bmps[6] = Bitmap.createScaledBitmap(original_bmps[6], disk_size, disk_size, true);

                for (int i = 1; i < 6; i++) {
                    scaled_bmps[i] = scaled_bmps[0];
                }

                for (int i = 7; i < 12; i++)
                    scaled_bmps[i] = scaled_bmps[6];

                disk_offset_x = disk_offset_y = (int)(square_size*0.1);
                break;
            }

            // One white disk fills all twelve slots, so the board shows where pieces stand but not
            // their side or kind.
            case BITMAP_PIECES_ONE_DISK: {
                original_bmps[0] = BitmapFactory.decodeResource(getResources(), R.drawable.white_disk);

                int disk_size = (int) (square_size * 0.8);

                scaled_bmps[0] = Bitmap.createScaledBitmap(original_bmps[0], disk_size, disk_size, true);

                for (int i = 1; i < 12; i++) {
                    scaled_bmps[i] = scaled_bmps[0];
                }

                disk_offset_x = disk_offset_y = (int)(square_size*0.1);
                break;
            }

            // With null images, every drawing step in onDraw skips the pieces, leaving only
            // squares, highlights and arrows.
            case BITMAP_PIECES_EMPTY_BOARD: {
                for (int i = 0; i < 12; i++) {
                    scaled_bmps[i] = null;
                }
                break;
            }
        }
        // Set last; onDraw reloads the images while this is 0.
        bitmaps_loaded = 1;
    }

    /**
     * The board's labels are set to this view's current mappings; the_board must be non-null.
     */
    public void associate_board_to_view(board_support the_board) {
        board_to_use = the_board;
        board_to_use.set_mappings(piece_strings,file_coordinate_strings,capture_string);
    }

    public void associate_board_with_answer(board_support the_board) {
        board_with_answer = the_board;
    }

    public void set_show_board_with_answer(int show_answer) { show_board_with_answer = show_answer; }

    /**
     * Letters for the inventory codes: 70 + i is black_piece_letters[i] and 80 + i is
     * white_piece_letters[i]. which_square and onDraw use the same layout for the strips.
     */
    final String black_piece_letters = "rnbqkp";
    final String white_piece_letters = "RNBQKP";

    /**
     * Inventory codes give the letter of the piece in that slot; for example, 73 gives 'q'. Any
     * other value indexes board_to_use.board, so it must be a board square from 0 to 63.
     */
    public char piece_at_square(int display_square) {
        if(display_square >= 70 && display_square <= 75) {
            return black_piece_letters.charAt(display_square - 70);
        }
        else if(display_square >= 80 && display_square <= 85) {
            return white_piece_letters.charAt(display_square - 80);
        }
        else {
            return board_to_use.board[display_square];
        }
    }

    /**
     * Linear scan; returns true if from_square appears anywhere in list, and false for an empty
     * list.
     */
    public boolean from_square_is_on_list( int from_square,int list[]) {
        for( int i=0; i<list.length; i++ )
            if( list[i] == from_square ) return true;
        return false;
    }

    /**
     * A blank piece ends the drag. A non-negative from_square, either a board square or an
     * inventory code, starts the drag there, records its rank and file so onDraw hides the piece
     * on that square, and clears the legal-move markers. For inventory code 70 the rank is 7 - 70
     * / 8 = -1, which matches no board row, so no board piece is hidden. A negative square stores
     * the piece but leaves no drag active.
     */
    public void set_piece_for_drag(int from_square,char pc) {
        drag_piece = pc;

        if( pc == ' ' ) {
            release_drag();
        }
        else {
            drag_piece_bitmap_index = piece_image_index_lookup(pc);
            drag_square = from_square;
            if( drag_square >= 0 ) {
                drag_rank = get_rank_for_square(drag_square);
                drag_file = get_file_for_square(drag_square);
                drag_draw_square = from_square;
                currently_dragging_piece = 1;
                show_legal_moves = 0;
            }
            else {
                currently_dragging_piece = 0;
            }
        }
    }

    /**
     * Reuses the drag state to draw only the yellow outline on square; bitmap index -1 means
     * onDraw draws no floating piece.
     */
    public void highlight_one_square(int square) {
        drag_piece = ' ';
        drag_draw_square = square;
        currently_dragging_piece = 1;
        drag_piece_bitmap_index = -1;
    }

    /**
     * The stored pixel point is where onDraw centres the dragged image. The square under it gets
     * the outline, and may be -1 or an inventory code.
     */
    public void set_drag_piece_location(int x,int y) {
        drag_draw_at_x = x;
        drag_draw_at_y = y;
        drag_draw_square = which_square(drag_draw_at_x,drag_draw_at_y);
    }

    /**
     * Stops drawing the floating piece and the legal-move markers without changing the board.
     */
    public void release_drag() {
        drag_piece_bitmap_index = -1;
        currently_dragging_piece = 0;
        show_legal_moves = 0;
    }

    /**
     * Applies a drop to board_to_use.board. Dropping off the board or onto an inventory strip
     * removes the piece from its source square, and dropping on the source square changes nothing.
     * Any other board square receives the piece and replaces whatever was there. A piece dragged
     * from the inventory, code 70 or above, never clears a square, so the inventory acts as an
     * unlimited supply.
     */
    public void end_drag_at_location(int x,int y) {
        currently_dragging_piece = 0;
        show_legal_moves = 0;

        // A drag started with square -1 has no source, so the drop is ignored.
        if( drag_square == -1 ) return;

        int square = which_square(x,y);
        if( square == -1 || square >= 70 ) {
            if( drag_square < 64 )
                board_to_use.board[drag_square] = ' ';
            return;
        }

        if( square == drag_square ) return;

        board_to_use.board[square] = drag_piece;
        if( drag_square < 64 )
            board_to_use.board[drag_square] = ' ';
    }

    /**
     * Maps view pixels to a board square, an inventory code or -1, using the same geometry as
     * onDraw. Each inventory strip answers only in its six middle cells; its two end cells and any
     * point left of or above the indent give -1.
     */
    public int which_square(int x,int y) {
        if( x < indent_x || y < indent_y ) return -1;
        x -= indent_x;
        y -= indent_y;

        if( do_inventory_pieces == 1 ) {
            if( inventory_pieces_on_top == 1 ) {
                // Top strip: with 60-pixel squares, x = 150 past the indent gives 70 + (150 - 60)
                // / 60 = 71, the black knight. The bottom strip is 9 squares down and gives 80 to
                // 85. The board itself starts one square lower, hence the y adjustment.
                if( y < square_size ) {
                    if( x < square_size )
                        return -1;
                    if( x >= square_size * 7 ) return -1;
                    return 70 + (x-square_size)/square_size;
                }
                if( y >= square_size*9 && y < square_size*10 ) {
                    if( x < square_size )
                        return -1;
                    if( x >= square_size * 7 ) return -1;
                    return 80 + (x-square_size)/square_size;
                }
                y -= square_size;
            }
            else {
                // Side layout: the same tests run on the other axis, with black pieces in the left
                // column and white pieces in the column 9 squares to the right.
                if( x < square_size ) {
                    if( y < square_size )
                        return -1;
                    if( y >= square_size * 7 ) return -1;
                    return 70 + (y-square_size)/square_size;
                }
                if( x >= square_size*9 && x < square_size*10 ) {
                    if( y < square_size )
                        return -1;
                    if( y >= square_size * 7 ) return -1;
                    return 80 + (y-square_size)/square_size;
                }
                x -= square_size;
            }
        }

        // Pixel rows count down while ranks count up, hence 7 - display_row, and flipping mirrors
        // both axes. Unflipped, y = 130 with 60-pixel squares is display row 2 and rank 5, so the
        // square is 2 * 8 + column.
        int display_row = y/square_size;
        int display_column = x/square_size;
        int rank = 7 - display_row;

        if( flip_orientation ) rank = 7 - rank;
        if( flip_orientation ) display_column = 7 - display_column;

        // Points right of or below the eight board squares give -1.
        if( rank >= 8 || display_column >= 8 || rank < 0 || display_column < 0 ) return -1;
        return get_square_number(rank,display_column);
    }

    /**
     * Uses the square currently under the drag, not the square it started from. An off-board or
     * inventory square turns the markers off; otherwise board_to_use fills in the squares that
     * onDraw marks through can_move_to_squares.
     */
    public void setup_legal_moves() {
        int square = drag_draw_square;
        if( square < 0 || square >= 64 ) {
            show_legal_moves = 0;
            return;
        }

        board_to_use.generate_list_of_legal_squares(square);
        show_legal_moves = 1;
    }

    /**
     * Like setup_legal_moves, but the target squares come from the caller's lists through
     * opening_force_legal_squares, and whether_reveal_moves decides whether they show, so 0
     * prepares them without markers. The bounds check still tests drag_draw_square, not
     * from_square.
     */
    public void setup_opening_used_moves( int from_square,int to_squares[],int moves_from_square[],int whether_reveal_moves) {
        int square = drag_draw_square;
        if( square < 0 || square >= 64 ) {
            show_legal_moves = 0;
            return;
        }

        board_to_use.opening_force_legal_squares(from_square,to_squares,moves_from_square);
        show_legal_moves = whether_reveal_moves;
    }

    /**
     * Pixel offsets of the board area's top-left corner inside the view, before any inventory
     * strip. square_size stays 30 until a layout method sets it.
     */
    int indent_x;
    int indent_y;
    int square_size = 30;
    /**
     * Shift of piece images inside a square; it is non-zero only for the disk styles.
     */
    int disk_offset_x = 0;
    int disk_offset_y = 0;
    /**
     * 1 while a piece is dragged, a square is highlighted or an animation runs. onDraw then
     * outlines drag_draw_square and hides the piece at drag_rank and drag_file.
     */
    int currently_dragging_piece = 0;

    /**
     * Both start at -1, so no board piece is hidden before the first drag.
     */
    int drag_rank = -1;
    int drag_file = -1;
    int drag_square;

    /**
     * Index into scaled_bmps for the floating piece, or -1 for none; drag_draw_at_x and
     * drag_draw_at_y are the view pixels its image is centred on.
     */
    int drag_piece_bitmap_index;
    char drag_piece;
    int drag_draw_square;
    int drag_draw_at_x;
    int drag_draw_at_y;

    boolean highlight_wrong_piece_square = false;
    boolean highlight_right_piece_square = false;

    /**
     * ARGB colours with full alpha: the light and dark squares in normal mode, then in night mode.
     */
    final int white_background_rgb = 0xfff0d9b5;
    final int black_background_rgb = 0xffb58863;

    final int white_square_dark_mode = 0xff9c92ad;
    final int black_square_dark_mode = 0xff784f8b;

    final int red_rgb = 0xffff0000;
    final int green_rgb = 0xff00ff00;
    final int blue_rgb = 0xff0000ff;
    final int yellow_rgb = 0xffffff00;

    Paint black_background_color;
    Paint white_background_color;
    Paint arrow_color;
    Paint coordinates_color;

    Paint yellow_highlight_color;
    /**
     * Stroke width for square outlines and arrows: a tenth of a square, but at least 5 pixels.
     */
    int highlight_width;

    Paint blue_legal_square_color;
    Paint red_bad_square_color;
    Paint green_good_square_color;

    /**
     * original_bmps keeps the decoded images and scaled_bmps the copies that are drawn. While
     * bitmaps_loaded is 0, the next onDraw rebuilds both, together with the paints.
     */
    Bitmap[] original_bmps = new Bitmap[12];
    Bitmap[] scaled_bmps = new Bitmap[12];
    int bitmaps_loaded = 0;

    Boolean flip_orientation = false;

    /**
     * When 1, onDraw puts a blue dot on each square that board_to_use marks in
     * can_move_to_squares.
     */
    int show_legal_moves;

    int show_board_differences;
    int show_board_with_answer;

    int wrong_piece_square;
    int right_piece_square;

    /**
     * Each entry holds two two-digit square numbers, from then to; for example, "1228" draws an
     * arrow from square 12 to square 28. An empty entry ends the list early, and null draws no
     * arrows.
     */
    String arrow_square_pairs[] = null;

    /**
     * Sets the geometry for callers that lay the board out themselves. Unlike
     * set_boardview_dimensions, it leaves bitmaps_loaded unchanged.
     */
    public void setup_indent_square_size( int _indent_x,int _indent_y,int _square_size,
                                          Boolean leave_room_for_inventory_pieces,Boolean inventory_pieces_above_the_board ) {
        indent_x = _indent_x;
        indent_y = _indent_y;
        square_size = _square_size;

        do_inventory_pieces = (leave_room_for_inventory_pieces) ? 1 : 0;
        inventory_pieces_on_top = (inventory_pieces_above_the_board) ? 1 : 0;
    }

    /**
     * Builds the paints from the current night-mode setting and square_size, and is rerun together
     * with load_pieces whenever bitmaps_loaded is 0. In night mode, outside labels are white
     * because they sit off the board, while labels on the squares stay black.
     */
    public void setup_board_view(Canvas c1) {
        white_background_color = new Paint();
        black_background_color = new Paint();
        coordinates_color = new Paint();

        int theme = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        switch (theme) {
            case Configuration.UI_MODE_NIGHT_YES: {
                white_background_color.setColor(white_square_dark_mode);
                black_background_color.setColor(black_square_dark_mode);

                if(coordinate_style == COORDINATES_OUTSIDE) {
                    coordinates_color.setARGB(255,255,255,255);
                }
                else {
                    coordinates_color.setARGB(255,0,0,0);
                }
                break;
            }
            // Normal mode falls through to the default palette.
            case Configuration.UI_MODE_NIGHT_NO: {
            }
            case Configuration.UI_MODE_NIGHT_UNDEFINED:
            default: {
                white_background_color.setColor(white_background_rgb);
                black_background_color.setColor(black_background_rgb);
                coordinates_color.setARGB(255,0,0,0);
                break;
            }
        }

        yellow_highlight_color = new Paint();
        yellow_highlight_color.setColor(yellow_rgb);
        yellow_highlight_color.setStyle(Paint.Style.STROKE);
        // 60-pixel squares give 6; 40-pixel squares give 4, which is raised to 5.
        highlight_width = square_size / 10;
        if( highlight_width < 5 ) highlight_width = 5;
        yellow_highlight_color.setStrokeWidth(highlight_width);

        blue_legal_square_color = new Paint();
        blue_legal_square_color.setColor(blue_rgb);

        red_bad_square_color = new Paint();
        red_bad_square_color.setColor(red_rgb);

        green_good_square_color = new Paint();
        green_good_square_color.setColor(green_rgb);

        arrow_color = new Paint();
        arrow_color.setColor(blue_rgb);
        arrow_color.setStrokeWidth(highlight_width);

        coordinates_color.setTypeface(Typeface.create(Typeface.MONOSPACE,Typeface.BOLD));
        // Labels use a fixed 20-pixel text size whatever the square size.
        coordinate_height = 20;
        coordinates_color.setTextSize(coordinate_height);
    }

    /**
     * Stores the given array itself, with no copy, so later changes to its entries show on the
     * next draw.
     */
    public void set_arrow_pairs(String arrow_pairs[]) {
        arrow_square_pairs = arrow_pairs;
    }

    /**************************************************************************
     * fillArrow - draw a filled arrow from ( sx1, sy1 ) to ( sx2, sy2 )
     **************************************************************************/

    private void fillArrow( Canvas g, float sx1, float sy1, float sx2, float sy2, float originalBarb, Paint color ) {
        // Draws the shaft, then a filled triangle whose tip is the end point and whose base lies
        // 15 pixels back along the shaft. The paint is switched to FILL so the triangle is solid;
        // the shaft width comes from the stroke width. barb_fraction is 15 over the length, the
        // base offsets run along the shaft and the side offsets run across it. From (0, 0) to
        // (150, 0), the fraction is 0.1, the base centre is (135, 0) and the barb corners are
        // (135, -15) and (135, 15).
        color.setStyle(Paint.Style.FILL);
        float dx = sx2 - sx1;
        float dy = sy2 - sy1;

        // fraction of the shaft taken up by a barb 15 pixels long
        float barb_fraction = (float) (1.0 / (Math.sqrt(dx * dx + dy * dy) / 15.0));
        float shaft_fraction = 1.0f - barb_fraction;
        float base_dx = shaft_fraction * dx;
        float base_dy = shaft_fraction * dy;
        float side_dx = barb_fraction * dy;
        float side_dy = barb_fraction * dx;

        // main arrow shaft line
        g.drawLine(sx1, sy1, sx2, sy2, color);

        // filled arrow barbs
        float x_barb = base_dx + side_dx + sx1, y_barb = sy1 + (base_dy - side_dy);
        float x_barb_2 = sx1 + (base_dx - side_dx), y_barb_2 = sy1 + (base_dy + side_dy);

        Path path = new Path();
        path.setFillType(Path.FillType.EVEN_ODD);
        path.moveTo(x_barb, y_barb);
        path.lineTo(sx2, sy2);
        path.lineTo(x_barb_2, y_barb_2);
        path.lineTo(x_barb, y_barb);
        path.lineTo(x_barb, y_barb);
        path.close();
        g.drawPath(path, color);

    } // fillArrow

    char animation_promotion;
    /**
     * Runs for every square but draws only in the displayed left column (rank labels) and bottom
     * row (file labels). These are file 0 and rank 0 unflipped, or file 7 and rank 7 flipped. The
     * letters come from the indexes, as '1' + row and 'a' + column. Inside labels sit in the
     * square corners; outside labels move into the left and bottom margins.
     */
    private void draw_coordinates(Canvas c1,boolean draw_inside,int display_row,int display_column,int square_left,int square_top) {
        int rank_x;
        int rank_y;
        int file_x;
        int file_y;

        if( draw_inside ) {
            rank_x = square_left;
            rank_y = (int)(coordinate_height*0.8);
            file_x = (int)(coordinate_height*0.6);
            file_y = square_top + square_size;
        }
        else {
            // Outside labels: the rank label starts 2 pixels into the left margin, and the file
            // label drops one text height below the board.
            rank_x = -coordinate_space_left + 2 + square_left;
            rank_y = (int)(coordinate_height*0.8 + 0.4*square_size);
            file_x = (int)(coordinate_height*0.6 + 0.45*square_size);
            file_y = coordinate_height + square_top + square_size;

            // With the inventory above, the white inventory row lies directly under the board, so
            // the file labels move one more square down, below that row.
            if( do_inventory_pieces == 1 && inventory_pieces_on_top == 1 ) {
                file_y += square_size;
            }
        }

        if( (display_column == 0 && flip_orientation == false) || ( display_column == 7 && flip_orientation == true) ) {
            int rank_letter = '1' + display_row;

            c1.drawText(String.format("%c",rank_letter),rank_x,square_top + rank_y,coordinates_color);
        }

        if( (display_row == 0 && flip_orientation == false) || ( display_row == 7 && flip_orientation == true) ) {
            int file_letter = 'a' + display_column;

            // The 'g' label is raised by a third of the text height, which is 6 pixels at size 20.
            int adjust = 0;
            if( display_column == 6 )
                adjust = coordinate_height/3;

            c1.drawText(String.format("%c",file_letter),square_left + square_size - file_x, file_y - adjust,coordinates_color);
        }
    }

    /**
     * Paints back to front: for each square its colour and highlights, its piece, its legal-move
     * dot and labels; then the arrows, the dragged or animated piece, and the inventory strips.
     * The floating piece is drawn after all squares, so no square covers it. The method ends by
     * asking an owning activity to refresh its move list when an animation has just finished a
     * move.
     */
    @Override
    protected void onDraw(Canvas c1)
    {
        super.onDraw( c1 );

        // On the first draw, and on any draw after a layout or style change, the paints and images
        // are rebuilt; nothing below works until they exist.
        if( bitmaps_loaded == 0 ) {
            setup_board_view(c1);
            load_pieces(square_size);
        }

        int draw_indent_x = indent_x;
        int draw_indent_y = indent_y;

        // The board starts one square past the inventory strip, below it when the strip is on top
        // or right of it when the strip is at the side. The inventory pieces themselves use the
        // raw indents.
        if( do_inventory_pieces == 1 && inventory_pieces_on_top == 1 )
            draw_indent_y += square_size;

        if( do_inventory_pieces == 1 && inventory_pieces_on_top == 0 )
            draw_indent_x += square_size;

        // Loops over rank index (display_row) and file (display_column); square_top and
        // square_left turn them into pixels, with row 7 at the top unless flipped.
        for( int display_row=7; display_row>=0; display_row-- ) {
            int square_top;

            if( flip_orientation )
                square_top = draw_indent_y + square_size*display_row;
            else
                square_top = draw_indent_y + square_size*(7-display_row);

            for( int display_column=0; display_column<8; display_column++) {
                int square_left;

                if( flip_orientation )
                    square_left = draw_indent_x + square_size*(7-display_column);
                else
                    square_left = draw_indent_x + square_size*display_column;

                int square = get_square_number(display_row,display_column);

                // Squares where the edited board differs from the answer board get a red fill with
                // a yellow outline instead of their normal colour; this needs board_with_answer to
                // be set.
                if( show_board_differences == 1 && board_to_use.board[square] != board_with_answer.board[square] ) {
                    c1.drawRect(square_left,square_top,square_left + square_size,square_top + square_size,red_bad_square_color);
                    c1.drawRect(square_left+highlight_width/2,square_top+highlight_width/2,square_left + square_size-highlight_width/2,square_top + square_size-highlight_width/2,yellow_highlight_color);
                }
                else {
                    // A square is dark when its row and column have the same parity, so row 0,
                    // column 0 (a1) is dark.
                    c1.drawRect(square_left, square_top, square_left + square_size, square_top + square_size, ((display_row % 2) == (display_column % 2)) ? black_background_color : white_background_color);
                }

                if( currently_dragging_piece == 1 && square == drag_draw_square ) {
                    c1.drawRect(square_left+highlight_width/2,square_top+highlight_width/2,square_left + square_size-highlight_width/2,square_top + square_size-highlight_width/2,yellow_highlight_color);
                }

                // These fills cover the square colour but are drawn before the piece, so the piece
                // stays visible.
                if( highlight_wrong_piece_square == true && square == wrong_piece_square ) {
                    c1.drawRect(square_left,square_top,square_left + square_size,square_top + square_size,red_bad_square_color);
                }

                if( highlight_right_piece_square == true && square == right_piece_square ) {
                    c1.drawRect(square_left,square_top,square_left + square_size,square_top + square_size,green_good_square_color);
                }

                // The comparison unboxes a Boolean, so every element must be filled before
                // do_congrats becomes true, as show_congrats_pattern does.
                if( do_congrats == true && congrats_pattern[square] == true ) {
                    c1.drawRect(square_left,square_top,square_left + square_size,square_top + square_size,green_good_square_color);
                }

                // The answer board replaces the edited board when show_board_with_answer is 1;
                // with no board attached, the squares are drawn empty.
                char p;
                if( show_board_with_answer == 1 )
                    p = board_with_answer.board[square];
                else if( board_to_use == null )
                    p = ' ';
                else
                    p = board_to_use.board[square];

                // While a piece is dragged or animated, the piece on its start square is left out,
                // because it is drawn at the finger or animation position instead.
                if( p != ' ' && (currently_dragging_piece == 0 || drag_rank != display_row || drag_file != display_column) ) {
                    int image_index = piece_image_index_lookup(p);
                    if( scaled_bmps[image_index] != null )
                        c1.drawBitmap(scaled_bmps[image_index],square_left + disk_offset_x,square_top + disk_offset_y, null);
                }

                // The dot is a centred square a fifth of a square wide, 12 pixels for 60-pixel
                // squares.
                if( show_legal_moves == 1 ) {
                    if (board_to_use.can_move_to_squares[square] > 0)
                        c1.drawRect(square_left + square_size / 2 - square_size / 10, square_top + square_size / 2 - square_size / 10, square_left + square_size / 2 + square_size / 10, square_top + square_size / 2 + square_size / 10, blue_legal_square_color);
                }

                if( coordinate_style != COORDINATES_NONE )
                    draw_coordinates(c1,(coordinate_style == COORDINATES_INSIDE),display_row,display_column,square_left,square_top);

            }
        }

        // Square centres follow the same orientation rule as the squares. Square 12 is rank 6,
        // file 4, so unflipped its centre is half a square plus one square down, and half a square
        // plus four squares right, of the drawing indent.
        if( arrow_square_pairs != null ) {
            for (int i = 0; i < arrow_square_pairs.length; i++) {
                String arrow_pair;
                arrow_pair = arrow_square_pairs[i];
                if( arrow_pair.equals("") )
                    break;

                int from_square = Integer.parseInt(arrow_pair.substring(0, 2));
                int to_square = Integer.parseInt(arrow_pair.substring(2, 4));

                int from_rank = get_rank_for_square(from_square);
                int from_file = get_file_for_square(from_square);
                int to_rank = get_rank_for_square(to_square);
                int to_file = get_file_for_square(to_square);

                float from_y = draw_indent_y + (square_size / 2) + square_size * ((flip_orientation) ? from_rank : 7 - from_rank);
                float from_x = draw_indent_x + (square_size / 2) + square_size * ((flip_orientation) ? 7 - from_file : from_file);
                float to_y = draw_indent_y + (square_size / 2) + square_size * ((flip_orientation) ? to_rank : 7 - to_rank);
                float to_x = draw_indent_x + (square_size / 2) + square_size * ((flip_orientation) ? 7 - to_file : to_file);

                fillArrow(c1, from_x, from_y, to_x, to_y, square_size / 2, arrow_color);
            }
        }

        // The image is centred on drag_draw_at_x and drag_draw_at_y, and the disk offset keeps
        // disks centred as well.
        if( currently_dragging_piece == 1 && this.drag_piece_bitmap_index >= 0 && scaled_bmps[this.drag_piece_bitmap_index] != null ) {
            c1.drawBitmap(scaled_bmps[this.drag_piece_bitmap_index], this.drag_draw_at_x - this.square_size/2+disk_offset_x, this.drag_draw_at_y - this.square_size/2+disk_offset_y, null);
        }

        // Inventory cells match which_square: six cells starting at the second cell of each strip,
        // with black in the first strip and white 9 squares further on.
        if( show_inventory_pieces == 1 ) {
            for( int whichside=0; whichside<2; whichside++ ) {
                for( int i=0; i<6; i++ ) {

                    char p = (whichside == 1) ? white_piece_letters.charAt(i) : black_piece_letters.charAt(i);
                    int image_index = piece_image_index_lookup(p);

                    int x;
                    int y;

                    if( inventory_pieces_on_top == 1 ) {
                        x = indent_x + square_size + square_size*i;
                        y = indent_y;
                        if( whichside == 1 )
                            y += square_size*9;
                    }
                    else {
                        y = indent_y + square_size + square_size*i;
                        x = indent_x;
                        if( whichside == 1 )
                            x += square_size*9;
                    }

                    if( scaled_bmps[image_index] != null )
                        c1.drawBitmap(scaled_bmps[image_index] ,x+disk_offset_x,y+disk_offset_y,null);
                }
            }
        }

        // The animation thread sets this flag, and the activity call happens here during drawing.
        // When came_from_keyboard_mate is set, the keyboard mate activity is told ahead of the
        // mate board.
        if (need_to_update_move_list == true) {
            if (opening_practice2_activity != null) {
                opening_practice2_activity.update_move_list(animation_showing_last_move);
            } else if (opening_just_play_activity != null) {
                opening_just_play_activity.update_move_list(animation_showing_last_move);
            } else if (opening_board_activity != null) {
                opening_board_activity.update_move_list(animation_showing_last_move);
            } else if (came_from_keyboard_mate)
                mate_keyboard_activity.update_reveal_move_list(animation_showing_last_move);
            else if( mate_board_activity != null )
                mate_board_activity.update_move_list(animation_showing_last_move);
            need_to_update_move_list = false;
        }
    }

    // Animation code.

    boolean animation_showing_last_move = false;
    /**
     * need_to_update_move_list is set after each animated move lands and is cleared by onDraw.
     * animation_showing_last_move goes to the activity's update call, and reveal animations set it
     * from show_hash_after_last_move_in_animation once their last move lands.
     */
    boolean need_to_update_move_list = false;
    boolean show_hash_after_last_move_in_animation;
    boolean came_from_keyboard_mate = false;

    private ArrayList animation_reveal_moves = null;
    private int animation_type;
    private boolean animation_done_flag = true;
    private boolean animation_kill = false;
    /**
     * A move takes 20 steps of 25 ms each, 500 ms in all; reveal-all also waits 500 ms before each
     * move.
     */
    private final int animation_time_in_milliseconds = 500;
    private final int animation_step_time = 25;
    private final int animation_reveal_delay = 500;
    private final int animation_number_of_steps = 20;
    int animation_from_square;
    int animation_to_square;
    private int animation_move_counter;

    int current_animation_step_number;
    double animation_x_step;
    double animation_y_step;
    double current_animation_x;
    double current_animation_y;
    /**
     * Each animate_moving_piece call starts a new thread and stores it here. The thread's loop
     * writes the drag and animation fields that onDraw reads.
     */
    Thread board_animate_thread = null;

    /**
     * Prepares one move for the loop: it picks the piece image, the per-step pixel offsets and the
     * start point, then turns on the drag state so onDraw hides the piece on from_square and draws
     * the moving one. With moving_white_king true, the image comes from to_square instead. Display
     * rows count up while pixel y counts down, so the y step is negated. Unflipped, square 52 to
     * square 36 with 60-pixel squares is 2 rows up, giving a step of -120 / 20 = -6 pixels.
     */
    public void setup_animation(int from_square,int to_square,char promote_piece,boolean moving_white_king) {
        animation_from_square = from_square;
        animation_to_square = to_square;
        animation_promotion = promote_piece;

        char do_piece = moving_white_king ? board_to_use.board[to_square] : board_to_use.board[from_square];

        drag_piece_bitmap_index = piece_image_index_lookup(do_piece);

        int from_display_column = get_display_column_for_square(from_square);
        int from_display_row = get_display_row_for_square(from_square);
        int to_display_column = get_display_column_for_square(to_square);
        int to_display_row = get_display_row_for_square(to_square);

        animation_x_step =  (double)((to_display_column - from_display_column)*square_size) / animation_number_of_steps;
        animation_y_step = -(double)((to_display_row - from_display_row)*square_size) / animation_number_of_steps;

        // Centre of the origin square in canvas pixels, past the inventory row or column as onDraw
        // places the board. The moving piece is drawn centred on drag_draw_at_x and drag_draw_at_y.
        current_animation_x = from_display_column * square_size + square_size / 2 + indent_x
                + (do_inventory_pieces == 1 && inventory_pieces_on_top == 0 ? square_size : 0);
        current_animation_y = (7 - from_display_row) * square_size + square_size / 2 + indent_y
                + (do_inventory_pieces == 1 && inventory_pieces_on_top == 1 ? square_size : 0);
        current_animation_step_number = 0;
        currently_dragging_piece = 1;
        drag_file = get_file_for_square(from_square);
        drag_rank = get_rank_for_square(from_square);

        // -1 keeps the yellow outline off during an animation.
        drag_draw_square = -1;
        drag_draw_at_x = (int) current_animation_x;
        drag_draw_at_y = (int) current_animation_y;
    }

    /**
     * Sets up the first move and runs myAnimationLoop on a new thread, so the call returns at
     * once; get_animation_done_flag tells when the loop has finished. animation_showing_last_move
     * is kept only when an opponent move is being added.
     */
    public void animate_moving_piece(int from_square, int to_square, char promote_piece, int animation_type) {
        setup_animation(from_square, to_square, promote_piece, false);

        this.animation_type = animation_type;

        animation_move_counter = 0;
        animation_done_flag = false;
        animation_kill = false;
        if(animation_type != ANIMATE_ADD_ONE_OPPONENT_MOVE)
            animation_showing_last_move = false;

        board_animate_thread = new Thread(new Runnable() {
            @Override
            public void run() {
                myAnimationLoop();
            }
        });
        board_animate_thread.start();
    }

    /**
     * Moves the piece one step every 25 ms and requests a redraw through postInvalidate, the View
     * call meant for threads other than the UI thread. After the 20th step, the animation type
     * decides the board change and whether another move follows; setup_animation resets the step
     * count for a follow-on move. The loop ends when animation_done_flag becomes true. It also
     * ends early when killed or interrupted, and then the pending move is not applied.
     */
    public void myAnimationLoop() {
        while(true) {
            if (animation_kill)
                break;
            // Reveal-all pauses 500 ms before the first step of each move; reveal-pair does not.
            if (current_animation_step_number == 0 && animation_type == ANIMATE_REVEAL_ALL_MOVES) {
                try {
                    Thread.sleep(animation_reveal_delay);
                } catch (InterruptedException e) {
                    this.postInvalidate();
                    animation_done_flag = false;
                    return;
                }
            }

            current_animation_x += animation_x_step;
            current_animation_y += animation_y_step;

            drag_draw_at_x = (int) current_animation_x;
            drag_draw_at_y = (int) current_animation_y;
            current_animation_step_number++;
            this.postInvalidate();

            try {
                Thread.sleep(animation_step_time);
            } catch (InterruptedException e) {
                this.postInvalidate();
                animation_done_flag = false;
                return;
            }

            // A kill that arrives during the sleep is honoured before the move is applied.
            if (animation_kill)
                break;

            if (current_animation_step_number < animation_number_of_steps)
                continue;

            switch (animation_type) {
                // The opponent's move is applied to the board only once the piece has arrived.
                case ANIMATE_ADD_ONE_OPPONENT_MOVE: {
                    currently_dragging_piece = 0;
                    board_to_use.process_move(animation_from_square, animation_to_square, animation_promotion);
                    animation_done_flag = true;
                    break;
                }
                // The board drops its last move once the animation ends.
                case ANIMATE_REMOVE_ONE_USER_MOVE: {
                    currently_dragging_piece = 0;
                    board_to_use.remove_move();
                    animation_done_flag = true;
                    break;
                }
                // Runs twice. The first pass removes one move, then animates the move that is now
                // last on the board, between the squares get_square_for_last_move reports for true
                // and false. The second pass removes that move as well and ends the animation.
                case ANIMATE_REMOVE_PAIR_OF_MOVES: {
                    board_to_use.remove_move();
                    if (animation_move_counter == 1) {
                        currently_dragging_piece = 0;
                        animation_done_flag = true;
                    } else {
                        int user_to_square = board_to_use.get_square_for_last_move(false);
                        setup_animation(board_to_use.get_square_for_last_move(true), user_to_square, board_to_use.get_promotion_for_last_move(), false);
                    }
                    animation_move_counter++;
                    break;
                }

                // Each move is played on the board when its piece lands. The next entry of
                // animation_reveal_moves, a UCI string, is then parsed and animated. Once the
                // count reaches the list size, the last move has been played and
                // animation_showing_last_move takes the caller's flag.
                case ANIMATE_REVEAL_PAIR_MOVES:
                case ANIMATE_REVEAL_ALL_MOVES: {
                    board_to_use.process_move(animation_from_square, animation_to_square, animation_promotion);

                    animation_move_counter++;
                    if (animation_reveal_moves.size() <= animation_move_counter) {
                        animation_done_flag = true;
                        currently_dragging_piece = 0;
                        animation_showing_last_move = show_hash_after_last_move_in_animation;
                    } else {
                        String next_move_string = animation_reveal_moves.get(animation_move_counter).toString();
                        int next_from_square = board_to_use.get_square_out_of_uci(next_move_string, 0);
                        int next_to_square = board_to_use.get_square_out_of_uci(next_move_string, 1);
                        char next_promo = board_to_use.get_promote_out_of_uci(next_move_string);

                        setup_animation(next_from_square, next_to_square, next_promo, false);
                    }
                    break;
                }

                // The hint moves the piece to the target and back without touching the board: the
                // first arrival reverses both steps and restarts the count, and the second arrival
                // ends the animation.
                case ANIMATE_WHITE_HINT: {
                    if (animation_move_counter == 0) {
                        animation_x_step = -animation_x_step;
                        animation_y_step = -animation_y_step;
                        current_animation_step_number = 0;
                        animation_move_counter = 1;
                    } else
                        animation_done_flag = true;
                    break;
                }
            }
            // Set after every arrival, including a hint's, so onDraw refreshes the move list.
            need_to_update_move_list = true;
            this.postInvalidate();
            if (animation_done_flag == true)
                break;
        }
    }

    /**
     * Plays every move in move_array in turn, converting each entry with toString and reading it
     * as UCI; the list must hold at least one move. do_pairs picks ANIMATE_REVEAL_PAIR_MOVES,
     * which differs only in skipping the 500 ms pause.
     */
    public void animate_reveal(ArrayList move_array,Boolean show_hash_after_last,Boolean do_pairs) {
        animation_reveal_moves = move_array;
        String first_move = move_array.get(0).toString();
        int from_square = board_to_use.get_square_out_of_uci(first_move,0);
        int to_square = board_to_use.get_square_out_of_uci(first_move,1);
        char promote_piece = board_to_use.get_promote_out_of_uci(first_move);

        show_hash_after_last_move_in_animation = show_hash_after_last;
        animation_showing_last_move = false;

        animate_moving_piece(from_square,to_square,promote_piece,(do_pairs == true) ? ANIMATE_REVEAL_PAIR_MOVES : ANIMATE_REVEAL_ALL_MOVES ) ;
    }

    public void set_animation_showing_last_move() {
        animation_showing_last_move = true;
    }

    /**
     * When true, the running loop stops at its next check without applying the current move;
     * animate_moving_piece clears the flag for the next animation.
     */
    public void set_animation_kill(boolean kill_value) {
        animation_kill = kill_value;
    }

    // Congrats code.

    private void build_congrats_pattern() {
        // Clears all 64 flags and lights one frame of the chosen pattern for
        // congrats_iteration_number: 0 and 1 are diagonal sweeps, 2 is concentric rings, 3 is a
        // snake trail and 4 is random squares.
        int iteration_mod = congrats_iteration_number % 64;
        for( int i=0; i<64; i++ )
            congrats_pattern[i] = false;

        switch(congrats_pattern_number) {
            case 1 :
            case 0: {
                // Each sweep has fifteen diagonals. Pattern 0 starts with rank 7, file 0, which is
                // only square 0 in the top-left corner. Sweep 7 lights the long diagonal from rank
                // 0, file 0, and sweep 14 reaches rank 0, file 7, the bottom-right corner. Pattern
                // 1 mirrors the files and runs from the top-right corner to the bottom-left.
                int sweep_number = congrats_iteration_number % 15;
                int rank = 0;
                int file;

                int square;
                if( congrats_pattern_number == 0 ) {
                    file = 0;
                    if( sweep_number <= 7 )
                        rank = 7 - sweep_number;
                    else
                        file = sweep_number - 7;

                    for (; rank < 8 && file < 8; rank++, file++) {
                        square = get_square_number(rank, file);
                        congrats_pattern[square] = true;
                    }
                }
                else {
                    file = 7;
                    if( sweep_number <= 7 )
                        rank = 7 - sweep_number;
                    else
                        file = 7 - (sweep_number - 7);

                    for (; rank < 8 && file >= 0; rank++,file--) {
                        square = get_square_number(rank, file);
                        congrats_pattern[square] = true;
                    }
                }
                break;
            }

            case 2: {
                iteration_mod = congrats_iteration_number;
                // low_side is the ring's distance from the edge and runs 0, 1, 2, 3, 2, 1, then
                // repeats. 0 is the outer border and 3 is the four centre squares; at 3 the second
                // loop adds nothing, since it runs from 4 to below 4.
                int low_side = iteration_mod % 6;

                if( low_side >= 4 ) {
                    low_side = 6 - low_side;
                }

                int square;
                for( int i=low_side; i<8-low_side; i++ ) {
                    square = get_square_number(low_side,i);
                    congrats_pattern[square] = true;
                    square = get_square_number(7 - low_side,i);
                    congrats_pattern[square] = true;
                }

                for( int i=low_side+1; i<8-low_side-1; i++) {
                    square = get_square_number(i,low_side);
                    congrats_pattern[square] = true;
                    square = get_square_number(i,7-low_side);
                    congrats_pattern[square] = true;
                }

                break;
            }
            case 3: {
                int match_rank_high;
                int match_file_high;

                // Lights up to 13 consecutive square numbers ending at iteration_mod, reversing
                // the file on even rank indexes so the trail snakes row by row from the top-left.
                // At iteration 3 that is squares 0 to 3 along the top row. Numbers below 0 are
                // skipped, so the trail regrows from square 0 each time the count wraps past 64.
                for( int square=iteration_mod-12; square <= iteration_mod; square++) {
                    if( square < 0 ) continue;
                    match_rank_high = get_rank_for_square(square);
                    match_file_high = get_file_for_square(square);
                    if( match_rank_high % 2 == 0 )
                        match_file_high = 7 - match_file_high;
                    congrats_pattern[get_square_number(match_rank_high,match_file_high)] = true;
                }
                break;
            }
            case 4: {
                Random rand = new Random();
                int square;
                // Eight draws with repeats allowed, so fewer than eight squares may light.
                for( int i=0; i<8; i++ ) {
                    square = rand.nextInt(64);
                    congrats_pattern[square] = true;
                }
                break;
            }
        }
    }

    /**
     * stop_congrats asks the repeating task to end at its next run, and do_congrats makes onDraw
     * paint congrats_pattern. The pattern's elements stay null until show_congrats_pattern fills
     * them.
     */
    Boolean stop_congrats = true;
    Boolean do_congrats = false;
    private Handler congrats_timer_handler = null;
    int congrats_interval_timing;
    int congrats_pattern_number;
    int congrats_iteration_number;
    Boolean congrats_pattern[] = new Boolean[64];

    // Runs without a timer by reposting itself.

    private Runnable mUpdateTimeTask = new Runnable() {
        // Each run builds the next frame and, unless a stop was requested, reposts itself on the
        // same Handler after congrats_interval_timing ms. When stopped, it clears do_congrats and
        // redraws once so the last frame disappears. A stop therefore takes effect at the next
        // run, up to one interval later.
        public void run() {
            build_congrats_pattern();
            congrats_iteration_number++;
            if( stop_congrats == true ) {
                congrats_timer_handler.removeCallbacks(mUpdateTimeTask);
                do_congrats = false;
                postInvalidate();
            }
            else {
                postInvalidate();
                congrats_timer_handler.postDelayed(mUpdateTimeTask, congrats_interval_timing);
            }
        }
    };

    /**
     * With repeat true, the random pattern is always used; otherwise one of patterns 0 to 3 is
     * picked, with rings every 200 ms and the others every 50 ms. The Handler is created on the
     * first call and bound to the calling thread's Looper. Any pending run is removed before the
     * first one is posted, so calling again restarts the effect instead of running two loops.
     */
    public void show_congrats_pattern(boolean repeat) {
        if( repeat )
        {
            congrats_pattern_number = 4;
            congrats_interval_timing = 50;
        }
        else {
            Random rand = new Random();
            congrats_pattern_number = rand.nextInt(4);
            congrats_interval_timing = (congrats_pattern_number == 2) ? 200 : 50;
        }

        // The pattern must hold false values before do_congrats lets onDraw read it.
        for( int i=0; i<64; i++ ) {
            congrats_pattern[i] = false;
        }
        do_congrats = true;
        stop_congrats = false;
        congrats_iteration_number = 0;
        if( congrats_timer_handler == null ) {
            congrats_timer_handler = new Handler();
        }
        congrats_timer_handler.removeCallbacks(mUpdateTimeTask);
        congrats_timer_handler.postDelayed(mUpdateTimeTask,congrats_interval_timing);
    }

    public boolean is_congrats_showing() {
        return do_congrats;
    }

    /**
     * Only sets the flag; the pattern stays on screen until the task's next run.
     */
    public void stop_congrats_pattern() {
        stop_congrats = true;
    }

    /**
     * Maps a piece letter to its scaled_bmps slot, lowercase to 0 to 5 and uppercase to 6 to 11,
     * in the order load_pieces fills them. Any other character, including ' ', gives 0, the black
     * bishop slot.
     */
    private int piece_image_index_lookup(char p) {
        switch (p) {
            case 'r':
                return 3;
            case 'n':
                return 2;
            case 'b':
                return 0;
            case 'k':
                return 1;
            case 'q':
                return 4;
            case 'p':
                return 5;
            case 'R':
                return 9;
            case 'N':
                return 8;
            case 'B':
                return 6;
            case 'K':
                return 7;
            case 'Q':
                return 10;
            case 'P':
                return 11;
            default:
                return 0;
        }
    }
}
