/*
 * Lays out, draws and hit-tests a chess repertoire as stacked lines of moves. A move flagged "1"
 * is a branch point whose "(+)" or "(-)" marker opens or closes further lines. setup_moves builds
 * a shared move table, and setup_line_containers then builds containers that point into it by
 * index and keep their own per-move layout records. onDraw stacks the visible containers, and
 * process_click walks the same stack to select a move, toggle branches and refresh the highlight
 * and arrow lists. Navigation starts from the selected move, touch calls drive vertical scrolling,
 * and the whole state round-trips through a Bundle.
 */
package com.elrotia.chessvis;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class RepertoireTreeView extends View {

    /**
     * blue_rgb and yellow_rgb give setup_text_color its text and highlight colours, which swap
     * between day and night mode.
     */
    final int blue_rgb = Color.BLUE;
    final int yellow_rgb = Color.YELLOW;
    final int red_rgb = Color.RED;
    /**
     * Row height in pixels. setup_text_color replaces this default with the reptree_line_height
     * dimension, and init runs it from every constructor. Every row, hit band and highlight box is
     * a multiple of this value.
     */
    int text_height = 50;

    /**
     * Layout record for one static move as it appears in one line container. Each container holds
     * one record per static move, indexed by the static move index rather than by position in the
     * line.
     */
    private class move_info_per_line
    {
        String display_string;    // may consist of one or more moves
        boolean flag_is_plus;  // For use only with a static move that has a flag of "1"
        int row_appears_on;    // Which row does this move string appear on
        float offset;         // The offset from the left side of the screen, in pixels
        /**
         * Measured pixel width of display_string. A flag "1" move also gets width_of_symbol added,
         * so its (+)/(-) marker fits inside the box used for drawing and clicks.
         */
        float width;

        /**
         * Writes the five fields under keys built as prefix + field name + counter, so the
         * caller's prefix and counter keep records apart. restore_move_info_per_line reads them
         * back with the same scheme.
         */
        public void save_move_info_per_line(Bundle outstate, String prefix, int counter)
        {
            outstate.putString(prefix + "display_string" + counter, display_string);
            outstate.putBoolean(prefix + "flag_is_plus" + counter, flag_is_plus);
            outstate.putInt(prefix + "row_appears_on" + counter, row_appears_on);
            outstate.putFloat(prefix + "offset" + counter, offset);
            outstate.putFloat(prefix + "width" + counter, width);
        }

        /**
         * Reads the keys written by save_move_info_per_line. A missing key comes back as the
         * Bundle default: null, false or 0.
         */
        public void restore_move_info_per_line(Bundle instate, String prefix, int counter)
        {
            display_string = instate.getString(prefix + "display_string" + counter);
            flag_is_plus = instate.getBoolean(prefix + "flag_is_plus" + counter);
            row_appears_on = instate.getInt(prefix + "row_appears_on" + counter);
            offset = instate.getFloat(prefix + "offset" + counter);
            width = instate.getFloat(prefix + "width" + counter);
        }

        public move_info_per_line()
        {
        }

    }

    /**
     * One line of moves from the repertoire. It holds the static move indexes the line plays,
     * their SAN and square-pair strings, the starting ply and indent, whether the line is shown,
     * and the row layout of its moves.
     */
    private class line_container
    {
        /**
         * Global number of this line's first move, counted across all containers in order.
         * first_move_number_within_container + i is the value compared against
         * move_index_to_highlight.
         */
        int first_move_number_within_container;
        /**
         * Position of this container in line_containers. get_move_number_stack uses it to search
         * earlier lines for a parent.
         */
        int line_number;
        move_info_per_line[] move_info_per_line_array;
        /**
         * Only visible containers are drawn, take up height and can be clicked.
         */
        boolean is_visible = false;
        /**
         * Number of text rows from the last layout. Drawing and hit testing both take the
         * container's height as row_count * text_height.
         */
        int row_count;
        int[] moves_in_line; // These are indexes that point into the static moves
        String[] sans;
        String[] square_pairs;  // used for arrows letting user know where last moved piece was sent
        String[] display_sans;
        /**
         * Ply index of the line's first move, where 0 means the line starts the game. Its parity
         * picks the move number and decides whether the first move is shown with "..." for Black.
         */
        int starting_ply;
        /**
         * Each level indents the line by two space widths.
         */
        int indent_level = 0;

        /**
         * Saves the scalar fields and the four arrays, then each per-move record under prefix +
         * "move_info" + counter + "_". With a view prefix "p", the width of record 5 in container
         * 2 is keyed "pline_containermove_info2_width5".
         */
        public void save_line_container(Bundle outstate, String prefix, int counter)
        {
            outstate.putInt(prefix + "first_move_number_within_container" + counter, first_move_number_within_container);
            outstate.putInt(prefix + "line_number" + counter, line_number);
            outstate.putBoolean(prefix + "is_visible" + counter, is_visible);
            outstate.putInt(prefix + "row_count" + counter, row_count);
            outstate.putInt(prefix + "starting_ply" + counter, starting_ply);
            outstate.putInt(prefix + "indent_level" + counter, indent_level);

            outstate.putIntArray(prefix + "moves_in_line" + counter, moves_in_line);
            outstate.putStringArray(prefix + "sans" + counter, sans);
            outstate.putStringArray(prefix + "square_pairs" + counter, square_pairs);
            outstate.putStringArray(prefix + "display_sans" + counter, display_sans);

            int move_info_length = move_info_per_line_array.length;
            int i;

            // The record count is stored so the restore side knows how many records to rebuild.
            outstate.putInt(prefix + "move_info_length" + counter, move_info_length);

            for (i=0; i<move_info_length; i++)
            {
                move_info_per_line_array[i].save_move_info_per_line(outstate, prefix + "move_info" + counter + "_", i);
            }
        }

        /**
         * Rebuilds a container written by save_line_container, then lays it out again with the
         * current paints and available_width. For the moves in this line, the restored text,
         * widths, offsets and rows are replaced, and only flag_is_plus carries over. Layout reads
         * the view's moves array, which restore_repertoire_tree_view rebuilds before any
         * container.
         */
        public void restore_line_container(Bundle instate, String prefix, int counter)
        {
            first_move_number_within_container = instate.getInt(prefix + "first_move_number_within_container" + counter);
            line_number = instate.getInt(prefix + "line_number" + counter);
            is_visible = instate.getBoolean(prefix + "is_visible" + counter);
            row_count = instate.getInt(prefix + "row_count" + counter);
            starting_ply = instate.getInt(prefix + "starting_ply" + counter);
            indent_level = instate.getInt(prefix + "indent_level" + counter);

            moves_in_line = instate.getIntArray(prefix + "moves_in_line" + counter);
            sans = instate.getStringArray(prefix + "sans" + counter);
            square_pairs = instate.getStringArray(prefix + "square_pairs" + counter);
            display_sans = instate.getStringArray(prefix + "display_sans" + counter);

            int move_info_length = instate.getInt(prefix + "move_info_length" + counter);
            int i;

            move_info_per_line_array = new move_info_per_line[move_info_length];
            for (i=0; i<move_info_length; i++)
            {
                move_info_per_line_array[i] = new move_info_per_line();
                move_info_per_line_array[i].restore_move_info_per_line(instate, prefix + "move_info" + counter + "_", i);
            }

            calculate_needed_dimension();
        }

        public line_container()
        {
        }


        /**
         * Lays out the line's moves into rows. It fills display_sans and each record's
         * display_string, width, offset and row, then sets row_count. Offsets are measured left to
         * right, and draw_container mirrors them for RTL. The method relies on width_of_one_space,
         * width_of_symbol and available_width already being set.
         */
        public void calculate_needed_dimension()
        {
            int row;
            int i;
            boolean need_new_row;
            float current_x;

            row = 0;

            int move_number;
            int odd_even;
            // odd_even == 0 means the next ply is a black move, 1 means a white move
            if (starting_ply % 2 == 1)
            {
                // An odd ply is a Black move: ply 3 gives move number (3 - 1) / 2 + 1 = 2, printed
                // as "2...".
                move_number = (starting_ply - 1) / 2 + 1;
                odd_even = 0;
            }
            else
            {
                // An even ply is a White move: ply 4 gives 4 / 2 + 1 = 3, and ply 0 gives move 1.
                move_number = starting_ply / 2 + 1;
                odd_even = 1;
            }

            // The indent is two space widths per level, so with width_of_one_space 10 and
            // indent_level 1 the line starts at x = 20.
            float line_start = indent_level * width_of_one_space * 2;
            current_x = line_start;
            need_new_row = false;

            // While true, the next move is the first of a new logical line and gets a full move
            // number, including "N..." for Black.
            boolean at_start_of_line = true;

            for (i = 0; i < moves_in_line.length; i++)
            {
                String move;
                // Both lookups use the static move index. The layout record belongs to this
                // container even when other containers also place the same static move.
                static_move_info move_info_item = moves[moves_in_line[i]];
                move_info_per_line move_info_per_line_item = move_info_per_line_array[moves_in_line[i]];

                if (at_start_of_line)
                {
                    // At the start of a logical line, Black shows as "2...Nf6" and White as
                    // "3.Bb5".
                    move = String.valueOf(move_number) + ((odd_even == 0) ? "..." : ".") + sans[i];
                }
                else
                {
                    // Mid-line, Black moves show only the SAN and White moves get "N." in front,
                    // giving text such as "1.e4 e5 2.Nf3".
                    move = ((odd_even == 0) ? sans[i] : String.valueOf(move_number) + "." + sans[i]);
                }
                display_sans[i] = move;

                move_info_per_line_item.display_string = move;
                move_info_per_line_item.width = move_text_color.measureText(move_info_per_line_item.display_string);

                // A branch-point move reserves room for its marker. Once its branches are open
                // (flag_is_plus false), it also pushes the following move onto a new row.
                if (move_info_item.flag.equals("1"))
                {
                    move_info_per_line_item.width = move_info_per_line_item.width + width_of_symbol;
                    if (!move_info_per_line_item.flag_is_plus)
                    {
                        need_new_row = true;
                    }
                }

                // The first move of a logical line is placed at current_x even if it does not fit,
                // so a move wider than the view still gets a row of its own.
                if (at_start_of_line)
                {
                    move_info_per_line_item.offset = current_x;
                    move_info_per_line_item.row_appears_on = row;

                    current_x = current_x + move_info_per_line_item.width;

                    at_start_of_line=false;
                }
                else
                {
                    // The move fits when the move plus one leading space still ends within
                    // available_width. Example: width 300, current_x 70, space 10 and a 40-pixel
                    // move give 50 <= 230, so the offset is 80 and current_x becomes 120.
                    if (move_info_per_line_item.width + width_of_one_space <= available_width - current_x)
                    {
                        move_info_per_line_item.row_appears_on = row;
                        move_info_per_line_item.offset = current_x + width_of_one_space;
                        current_x = current_x + width_of_one_space + move_info_per_line_item.width;
                    }
                    else
                    {
                        // Wrapped rows start two space widths in from line_start, so they sit
                        // indented under the line's first row.
                        row++;
                        current_x = line_start + width_of_one_space * 2;
                        move_info_per_line_item.row_appears_on = row;
                        move_info_per_line_item.offset = current_x;
                        current_x = current_x + move_info_per_line_item.width;
                    }
                }

                if (need_new_row)
                {
                    // An opened branch forces this line's next move onto a new, further indented row
                    line_start = line_start + width_of_one_space * 2;
                    current_x = line_start;
                    row++;
                    // Setting at_start_of_line makes the following move print its full number
                    // again, as in "4...".
                    at_start_of_line = true;
                    need_new_row = false; // reset
                }

                // The side to move alternates each ply. The number grows after Black's move, so
                // the next White move gets the next number.
                if (odd_even == 0)
                {
                    odd_even = 1;
                    move_number++;
                }
                else
                {
                    odd_even = 0;
                }

            } // done processing the line
            // row is zero-based. If the last move is an opened branch point, the extra row it
            // forced is counted too.
            row_count = row + 1;
        }

        /**
         * Draws every move of the line, with y_top_location as the top of row 0. Rows are
         * text_height apart, and text sits on the bottom edge of its row.
         */
        private void draw_container(Canvas canvas, float y_top_location)
        {
            int i;
            String move;
            for (i=0; i < moves_in_line.length; i++)
            {
                static_move_info move_info_item = moves[moves_in_line[i]];
                move_info_per_line move_info_per_line_item = move_info_per_line_array[moves_in_line[i]];

                move = display_sans[i];

                // The marker text matches width_of_symbol, which was measured on "(+)". In the
                // monospace paint, "(-)" has the same width.
                if (move_info_item.flag.equals("1"))
                {
                    if (move_info_per_line_item.flag_is_plus)
                    {
                        move = move + "(+)";
                    }
                    else
                    {
                        move = move + "(-)";
                    }
                }

                float left_side_of_rectangle;
                float right_side_of_rectangle;

                boolean highlight_move = false;
                // The clicked record is compared by identity. Only the container that owns it
                // highlights the clicked move, even when the same static move appears in other
                // lines.
                if (move_info_per_line_item == move_clicked)
                {
                    highlight_move = true;
                }
                else
                {
                    // Check our movelist
                    int j;
                    // Scans the highlight list up to the -1 terminator, comparing global move
                    // numbers. For example, first_move_number_within_container 12 and i 3 match an
                    // entry of 15.
                    for (j = 0; j < move_index_to_highlight.length; j++)
                    {
                        if (move_index_to_highlight[j] == -1) break;

                        if (move_index_to_highlight[j] == first_move_number_within_container + i)
                        {
                            highlight_move = true;
                            break;
                        }
                    }
                }

                // RTL mirrors the box: offset 20 and width 50 in a 300-pixel view give left 230
                // and right 280.
                if (!is_rtl)
                {
                    left_side_of_rectangle = move_info_per_line_item.offset;
                    right_side_of_rectangle = move_info_per_line_item.offset + move_info_per_line_item.width;
                }
                else
                {
                    left_side_of_rectangle = available_width - move_info_per_line_item.offset - move_info_per_line_item.width;
                    right_side_of_rectangle = left_side_of_rectangle + move_info_per_line_item.width;
                }
                // Fills the row band, shifted down by highlight_offset, then draws a one-pixel red
                // outline just outside it. This is the same band that process_click tests.
                if (highlight_move)
                {
                    canvas.drawRect(left_side_of_rectangle, y_top_location + move_info_per_line_item.row_appears_on * text_height + highlight_offset,
                            right_side_of_rectangle, y_top_location + (move_info_per_line_item.row_appears_on + 1) * text_height + highlight_offset,
                            highlight_move_background_color);
                    canvas.drawRect(left_side_of_rectangle - 1, y_top_location+ move_info_per_line_item.row_appears_on * text_height + highlight_offset - 1,
                            right_side_of_rectangle + 1,
                            y_top_location + (move_info_per_line_item.row_appears_on + 1) * text_height + highlight_offset + 1,
                            red_color);
                }

                // Text is drawn from the box's left edge on a baseline at the bottom of the row.
                // Moves marked user_fenid use the italic paint.
                canvas.drawText(move, left_side_of_rectangle,
                        y_top_location + (move_info_per_line_item.row_appears_on + 1) * text_height,
                        (move_info_item.user_fenid) ? move_italic_text_color : move_text_color);
            } // end of drawing the moves
        }
    }

    /**
     * Properties of one move in the shared move table, which containers reference by index. Flag
     * "1" marks a branch point, and its lines_to_open lists the line_containers indexes it opens.
     */
    private class static_move_info
    {
        /**
         * Value returned by click and navigation calls. setup_moves sets it to the move's own
         * index.
         */
        int index_into_fen_comment_array;
        String flag;
        int[] lines_to_open;
        /**
         * Set from the moves_to_highlight argument of setup_moves. setup_line_containers uses it
         * to highlight and open the explorer path.
         */
        boolean on_explorer_path = false;
        /**
         * A move with this set is drawn in italics.
         */
        boolean user_fenid;

        public void save_static_move_info(Bundle outstate, String prefix, int counter)
        {
            outstate.putInt(prefix + "index_into_fen_comment_array" + counter, index_into_fen_comment_array);
            outstate.putString(prefix + "flag" + counter, flag);
            outstate.putBoolean(prefix + "on_explorer_path" + counter, on_explorer_path);
            outstate.putBoolean(prefix + "user_fenid" + counter, user_fenid);
            outstate.putIntArray(prefix + "lines_to_open" + counter, lines_to_open);
        }
        public void restore_static_move_info(Bundle instate, String prefix, int counter)
        {
            index_into_fen_comment_array = instate.getInt(prefix + "index_into_fen_comment_array" + counter);
            flag = instate.getString(prefix + "flag" + counter);
            on_explorer_path = instate.getBoolean(prefix + "on_explorer_path" + counter);
            user_fenid = instate.getBoolean(prefix + "user_fenid" + counter);
            lines_to_open = instate.getIntArray(prefix + "lines_to_open" + counter);
        }
        public static_move_info()
        {
        }
    }

    /**
     * Saves the click state, the highlight and arrow lists, then every static move and every
     * container under prefix + "static_move" and prefix + "line_container". Counts are written so
     * the restore side can size its arrays. Only the clicked indexes are saved, not the
     * references; restore resolves them.
     */
    public void save_repertoire_tree_view(Bundle outstate, String prefix)
    {
        outstate.putInt(prefix + "move_number_clicked_index", move_number_clicked_index);
        outstate.putInt(prefix + "line_number_clicked_index", line_number_clicked_index);
        outstate.putIntArray(prefix + "move_index_to_highlight", move_index_to_highlight);
        outstate.putIntArray(prefix + "return_back_move_list", return_back_move_list);
        outstate.putStringArray(prefix + "square_pairs_for_arrows", square_pairs_for_arrows);
        outstate.putStringArray(prefix + "return_back_square_pair_list", return_back_square_pair_list);
        outstate.putInt(prefix + "move_number_within_line_clicked", move_number_within_line_clicked);
        outstate.putInt(prefix + "symbol_clicked", symbol_clicked);
        outstate.putInt(prefix + "move_count_across_all_containers", move_count_across_all_containers);
        outstate.putBoolean(prefix + "is_rtl", is_rtl);
        outstate.putInt(prefix + "line_count", line_count);

        int i;

        // Save static_moves array
        int moves_array_length = moves.length;
        outstate.putInt(prefix + "move_count", moves_array_length);
        for (i=0; i < moves.length; i++)
        {
            moves[i].save_static_move_info(outstate, prefix + "static_move", i);
        }

        // Save line_containers array
        outstate.putInt(prefix + "line_count", line_count);
        for (i=0; i < line_count; i++)
        {
            line_containers[i].save_line_container(outstate, prefix + "line_container", i);
        }
    }

    /**
     * Order matters here. Moves must exist before containers, because restoring a container lays
     * it out from moves, and the recomputed rows wrap at the current available_width. The clicked
     * line and move are resolved last from their saved indexes, with -1 meaning none.
     */
    public void restore_repertoire_tree_view(Bundle instate, String prefix)
    {
        move_index_to_highlight = instate.getIntArray(prefix + "move_index_to_highlight");
        return_back_move_list = instate.getIntArray(prefix + "return_back_move_list");
        square_pairs_for_arrows = instate.getStringArray(prefix + "square_pairs_for_arrows");
        return_back_square_pair_list = instate.getStringArray(prefix + "return_back_square_pair_list");
        move_number_within_line_clicked = instate.getInt(prefix + "move_number_within_line_clicked");
        symbol_clicked = instate.getInt(prefix + "symbol_clicked");
        move_count_across_all_containers = instate.getInt(prefix + "move_count_across_all_containers");
        is_rtl = instate.getBoolean(prefix + "is_rtl");

        int i;

        // Restore static_moves array
        int moves_array_length = instate.getInt(prefix + "move_count");
        moves = new static_move_info[moves_array_length];
        for (i=0; i < moves.length; i++)
        {
            moves[i] = new static_move_info();
            moves[i].restore_static_move_info(instate, prefix + "static_move", i);
        }

        // Restore line_containers array
        line_count = instate.getInt(prefix + "line_count");
        line_containers = new line_container[line_count];
        for (i=0; i < line_count; i++)
        {
            line_containers[i] = new line_container();
            line_containers[i].restore_line_container(instate, prefix + "line_container", i);
        }

        // Restore line_clicked and move_clicked
        move_number_clicked_index = instate.getInt(prefix + "move_number_clicked_index");
        line_number_clicked_index = instate.getInt(prefix + "line_number_clicked_index");
        // The move index is a position in the clicked line. It maps through moves_in_line to that
        // line's record, the same way process_click stores it.
        line_clicked = (line_number_clicked_index == -1) ? null : line_containers[line_number_clicked_index];
        move_clicked = (move_number_clicked_index == -1) ? null : line_clicked.move_info_per_line_array[line_clicked.moves_in_line[move_number_clicked_index]];
    }

    /**
     * Filled by setup_line_containers and process_click. Entries are global move numbers, as
     * defined by first_move_number_within_container.
     */
    int[] move_index_to_highlight; // Array of move numbers to highlight, terminated by -1
    line_container line_clicked;
    /**
     * Layout record of the clicked move inside line_clicked. Null means nothing is selected, which
     * turns move_forward and move_backward into no-ops returning -1.
     */
    move_info_per_line move_clicked;
    /**
     * Index of line_clicked in line_containers, or -1 when none is selected. It is stored so the
     * Bundle can rebuild the reference.
     */
    int line_number_clicked_index = -1;
    int move_number_clicked_index = -1;
    /**
     * Position of the clicked move within line_clicked. Navigation changes it and keeps
     * move_number_clicked_index equal to it.
     */
    int move_number_within_line_clicked = -1;
    int symbol_clicked = 0;  // 0 == no click on symbol, 1 == plus clicked, 2 == minus clicked

    static_move_info[] moves;

    String[] return_back_square_pair_list; // Used in determining the array to draw the arrows from last moved
    // piece to square

    int[] return_back_move_list;
    /**
     * Builds the path of static move indexes from the start of the game to the clicked move, in
     * playing order. The matching square pairs are stored for get_square_pair_stack. It walks back
     * through the clicked line, then through earlier parent lines, until a line starting at ply 0.
     * With no clicked line the result is empty; with no moves it is null.
     */
    public int[] get_move_number_stack()
    {
        if (moves == null)
        {
            return null;
        }
        else
        {
            int[] movebuffer = new int[moves.length + 1]; // One slot per move and one for the -1 end marker.
            String[] movebuffer_square_pairs;
            movebuffer_square_pairs = new String[moves.length];
            int counter2 = 0;
            line_container pointer = line_clicked;

            if (pointer != null)
            {
                int move_within_line = move_number_within_line_clicked;
                // Each pass either takes one more move back in the current line or, at the line's
                // start, jumps to a parent line.
                for (; ; )
                {
                    if (move_within_line >= 0)
                    {
                        movebuffer_square_pairs[counter2] = pointer.square_pairs[move_within_line];
                        movebuffer[counter2] = pointer.moves_in_line[move_within_line];
                        move_within_line--;
                        counter2++;
                        continue;
                    }

                    // A line starting at ply 0 begins the game, so the path is complete.
                    if (pointer.starting_ply == 0) break;

                    // Step back to the nearest earlier line that starts before the current one
                    for (int j = pointer.line_number - 1; j >= 0; j--)
                    {
                        if (line_containers[j].starting_ply < pointer.starting_ply)
                        {
                            int branch_ply = pointer.starting_ply;
                            pointer = line_containers[j];
                            // The parent resumes at the move just before the branch ply. A line
                            // starting at ply 5 under a parent starting at ply 2 continues at
                            // parent position 5 - 2 - 1 = 2, which is the parent's move at ply 4.
                            move_within_line = branch_ply - pointer.starting_ply - 1;
                            break;
                        }
                    }
                } // end of loop
            }

            // Reverse the collected moves so they run from the start of the game
            movebuffer[counter2] = -1;
            // counter2 moves were collected last-first, so copying from the end puts them in game
            // order.
            return_back_move_list = new int[counter2];
            return_back_square_pair_list = new String[counter2];
            for (int counter3 = 0; counter3 < counter2; counter3++)
            {
                return_back_move_list[counter3] = movebuffer[counter2 - counter3 - 1];
                return_back_square_pair_list[counter3] = movebuffer_square_pairs[counter2 - counter3 - 1];
            }
            return return_back_move_list;
        }
    }

    /**
     * Returns the square pairs saved by the last get_move_number_stack call or by a restore, in
     * the same order as that move list. It is null before either has run.
     */
    public String[] get_square_pair_stack()
    {
        return return_back_square_pair_list;
    }

    /**
     * Advances one move along line_clicked and returns that move's fen comment index. It returns
     * -1 when nothing is selected or the selection is the line's last move. The selection stays in
     * the same line and never enters a branch.
     */
    public int move_forward()
    {
        if (!can_forward())
        {
            return -1;
        }
        move_number_within_line_clicked++;
        move_number_clicked_index = move_number_within_line_clicked;

        move_clicked = line_clicked.move_info_per_line_array[line_clicked.moves_in_line[move_number_within_line_clicked]];
        return moves[line_clicked.moves_in_line[move_number_within_line_clicked]].index_into_fen_comment_array;
    }

    /**
     * True when a move is selected and it is not the first of its line.
     */
    public boolean can_backward()
    {
        if (move_clicked == null)
        {
            return false;
        }
        else
        {
            return move_number_within_line_clicked > 0;
        }
    }

    /**
     * True when a move is selected and at least one move follows it in line_clicked.
     */
    public boolean can_forward()
    {
        if (move_clicked == null)
        {
            return false;
        }
        else
        {
            return !(move_number_within_line_clicked >= line_clicked.moves_in_line.length - 1);
        }
    }

    /**
     * A -1 in slot 0 ends the list, so only the clicked move stays highlighted. The array must
     * already exist from setup_line_containers or a restore.
     */
    public void reset_highlights()
    {
        move_index_to_highlight[0] = -1;
    }

    /**
     * Result of the last click that hit a move: 0 for the move text, 1 when a branch was opened, 2
     * when one was closed.
     */
    public int was_symbol_clicked()
    {
        return symbol_clicked;
    }

    /**
     * Mirror of move_forward. It steps one move back within line_clicked and returns -1 at the
     * line's first move or when nothing is selected.
     */
    public int move_backward()
    {
        if (!can_backward())
        {
            return -1;
        }
        move_number_within_line_clicked--;
        move_number_clicked_index = move_number_within_line_clicked;


        move_clicked = line_clicked.move_info_per_line_array[line_clicked.moves_in_line[move_number_within_line_clicked]];
        return moves[line_clicked.moves_in_line[move_number_within_line_clicked]].index_into_fen_comment_array;
    }

    /**
     * Number of entries in line_containers; the loops use this count rather than the array length.
     */
    int line_count;
    /**
     * Running total of moves across containers, used to number each container's first move.
     * setup_line_containers adds each line's length to it.
     */
    int move_count_across_all_containers = 0;
    line_container[] line_containers;

    /**
     * Pixels by which highlight boxes and hit bands sit below the row bands, keeping drawing and
     * clicks aligned.
     */
    float highlight_offset = 7;
    Paint highlight_move_background_color;
    Paint red_color;

    /**
     * Scroll committed when the finger last lifted. process_click adds it to the touch y, and
     * onDraw subtracts it.
     */
    float y_scroll_offset;
    /**
     * Drag distance of the gesture in progress. set_y_touch_move clamps it, and set_y_touch_up
     * folds it into y_scroll_offset.
     */
    float y_touch_relative_amount = 0;
    /**
     * Total height of the visible containers, recomputed by every onDraw. Scroll clamping uses the
     * value from the last draw.
     */
    int vertical_offset = 0;
    float total_height_needed_for_visible_containers;
    float available_height;
    float available_width;
    float width_of_symbol;
    float width_of_one_space;
    float touch_down_y;
    Paint move_text_color;
    Paint move_italic_text_color;

    /**
     * List of square pair strings for arrows, ended by an empty string. It is filled when lines
     * are set up or a branch is opened.
     */
    String[] square_pairs_for_arrows;

    /**
     * Builds the paints and measures the space and marker widths. It runs from init, so it always
     * comes before any layout. Both text paints share one monospace face and one size.
     */
    public void setup_text_color()
    {
        text_height = getResources().getDimensionPixelSize(R.dimen.reptree_line_height);
        int textsize = getResources().getDimensionPixelSize(R.dimen.reptree_font_size);

        move_text_color = new Paint();
        move_text_color.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL));
        move_text_color.setTextSize(textsize);

        move_italic_text_color = new Paint();
        move_italic_text_color.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.ITALIC));
        move_italic_text_color.setTextSize(textsize);

        highlight_move_background_color = new Paint();
        red_color = new Paint();
        red_color.setColor(Color.RED);
        red_color.setStyle(Paint.Style.STROKE);
        red_color.setStrokeWidth(1);

        // Outside night mode the text is blue on a yellow highlight; in night mode it is yellow on
        // blue.
        if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) != Configuration.UI_MODE_NIGHT_YES)
        {
            move_italic_text_color.setColor(blue_rgb);
            move_text_color.setColor(blue_rgb);

            highlight_move_background_color.setColor(yellow_rgb);
        }
        else
        {
            move_italic_text_color.setColor(yellow_rgb);
            move_text_color.setColor(yellow_rgb);

            highlight_move_background_color.setColor(blue_rgb);
        }

        // Both widths are truncated to whole pixels. The marker width comes from "(+)", which
        // every flag "1" move adds to its box.
        width_of_one_space = (int)move_text_color.measureText(" ");
        width_of_symbol = (int)move_text_color.measureText("(+)");
    }

    public String[] get_arrow_array()
    {
        return square_pairs_for_arrows;
    }

    /**
     * Builds the shared move table. Each array is indexed by move number and must cover
     * flags.length entries. lines_to_open is kept only for flag "1" moves, so other moves keep
     * null there. setup_line_containers sizes its per-move arrays from moves.length, so this must
     * run first.
     */
    public void setup_moves(String[] flags, int[][] lines_to_open, int[] moves_to_highlight, boolean[] user_fenids)
    {
        int i;

        moves = new static_move_info[flags.length];

        for (i=0; i < flags.length; i++)
        {
            moves[i] = new static_move_info();
            // Each move's returned index is its position in this table.
            moves[i].index_into_fen_comment_array = i;
            moves[i].on_explorer_path = false;
            moves[i].user_fenid = user_fenids[i];
            moves[i].flag = flags[i];
            if (flags[i].equals("1"))
            {
                moves[i].lines_to_open = lines_to_open[i];
            }
        }

        // Mark the moves that lie on the explorer path
        if (moves_to_highlight != null)
        {
            // Entries are move-table indexes; a value outside the table throws.
            for (i = 0; i < moves_to_highlight.length; i++)
            {
                moves[moves_to_highlight[i]].on_explorer_path = true;
            }
        }
    }



    // lines is the moves on the line
    // sans is sans on a line
    // square_pairs is used to draw arrows and get back on a line
    // line_starting_ply is the starting ply of the line
    public void setup_line_containers(int number_of_lines, int[][] lines, String[][] sans, String[][] square_pairs,
                                      int[] line_starting_ply,
                                      int line_displayed_in_explorer,
                                      boolean is_rtl)
    {
        int i;   // lines counter

        // Resets the selection, builds and lays out one container per line, then decides what
        // starts highlighted and open. With line_displayed_in_explorer -1, the first move of each
        // ply-0 line is highlighted along with its first arrow. Otherwise the explorer path from
        // setup_moves is highlighted, its branch points are opened, and the selection is placed on
        // it.
        this.line_count = number_of_lines;
        this.is_rtl = is_rtl;
        move_clicked = null;
        line_clicked = null;
        line_number_clicked_index = -1;
        move_number_clicked_index = -1;
        // Position 0 is set even though no move is selected. can_forward and can_backward still
        // return false until move_clicked is set.
        move_number_within_line_clicked = 0;
        symbol_clicked = 0;


        line_containers = new line_container[number_of_lines];

        // One arrow slot per line plus one for the empty-string terminator. The highlight list
        // likewise has one slot per move plus one for the -1.
        square_pairs_for_arrows = new String[number_of_lines + 1];

        move_index_to_highlight = new int[moves.length + 1];
        move_index_to_highlight[0] = -1;

        int arrow_count = 0;
        int highlight_count = 0;

        for (i=0; i<this.line_count; i++)
        {
            line_container tmp_container = new line_container();
            tmp_container.first_move_number_within_container = move_count_across_all_containers;
            tmp_container.line_number = i;

            // Each container gets a record for every static move, indexed by move number, and all
            // records start closed (plus).
            tmp_container.move_info_per_line_array = new move_info_per_line[moves.length];
            for (int l = 0; l < moves.length; l++)
            {
                tmp_container.move_info_per_line_array[l] = new move_info_per_line();
                tmp_container.move_info_per_line_array[l].flag_is_plus = true;
            }

            tmp_container.starting_ply = line_starting_ply[i];
            // Only lines that start the game are shown at first; other lines appear when a branch
            // opens them.
            tmp_container.is_visible = tmp_container.starting_ply == 0;
            tmp_container.moves_in_line = new int[lines[i].length];
            for (int l = 0; l < lines[i].length; l++)
            {
                tmp_container.moves_in_line[l] = lines[i][l];
            }
            tmp_container.sans = sans[i];
            tmp_container.square_pairs = square_pairs[i];
            tmp_container.display_sans = new String[lines[i].length];
            // This layout runs before any branch is opened. The explorer pass below lays out again
            // any container it changes.
            tmp_container.calculate_needed_dimension();

            // Without an explorer line, each root line contributes its first move to the
            // highlights and its first square pair to the arrows.
            if (tmp_container.is_visible && line_displayed_in_explorer == -1)
            {
                move_index_to_highlight[highlight_count] = tmp_container.first_move_number_within_container;
                square_pairs_for_arrows[arrow_count++] = square_pairs[i][0];
                highlight_count++;
            }

            line_containers[i] = tmp_container;

            move_count_across_all_containers = move_count_across_all_containers + tmp_container.moves_in_line.length;
        }

        // Explorer mode: every container holding an on-path move highlights it. The last match
        // found becomes the clicked move, taking the highest move index first, then the highest
        // line, then the highest position.
        if (line_displayed_in_explorer >= 0)
        {
            square_pairs_for_arrows[0] = "";
            int num_1_moves_encounterd = 0;
            for (i = 0; i < moves.length; i++)
            {
                static_move_info move_info_item = moves[i];

                if (move_info_item.on_explorer_path)
                {
                    // find every line_container that has this move
                    for (int r = 0; r < line_count; r++)
                    {
                        line_container line_container_item = line_containers[r];

                        for (int w = 0; w < line_container_item.moves_in_line.length; w++)
                        {
                            if (line_container_item.moves_in_line[w] == i)
                            {
                                move_index_to_highlight[highlight_count] =  line_container_item.first_move_number_within_container + w;
                                move_clicked = line_container_item.move_info_per_line_array[line_container_item.moves_in_line[w]];
                                line_clicked = line_container_item;
                                line_number_clicked_index = r;

                                move_number_clicked_index = w;
                                move_number_within_line_clicked = w;
                                highlight_count++;
                            }
                        }
                    }

                    // An on-path branch point is shown open. Its record turns to minus in every
                    // container that holds it. Each line it opens is shown with an indent equal to
                    // a running count, so the first opened line gets level 1, the next 2, and so
                    // on.
                    if (moves[i].flag.equals("1"))
                    {
                        for (int line_index = 0; line_index < line_count; line_index++)
                        {
                            line_container r = line_containers[line_index];

                            for (int q = 0; q < r.moves_in_line.length; q++)
                            {
                                if (r.moves_in_line[q] == i)
                                {
                                    r.move_info_per_line_array[i].flag_is_plus = false;
                                    // The opened (minus) move ends its row, so the layout changes.
                                    r.calculate_needed_dimension();
                                }
                            }
                        }
                        for (int s=0; s < moves[i].lines_to_open.length; s++)
                        {
                            line_container line_container_item = line_containers[moves[i].lines_to_open[s]];
                            num_1_moves_encounterd++;
                            line_container_item.indent_level = num_1_moves_encounterd;
                            line_container_item.is_visible = true;
                            line_container_item.calculate_needed_dimension();
                        }
                    }
                } // end of if moves[i].
            }
        }

        // terminate the arrays
        square_pairs_for_arrows[arrow_count] = "";
        // arrow_count stays 0 in explorer mode, so this terminator leaves the arrow list empty
        // there.
        move_index_to_highlight[highlight_count] = -1;
    }

    /**
     * Hides a line and, depth first, every line opened from its branch points, resetting those
     * points to plus. A line that is already hidden returns at once, so subtrees closed earlier
     * are not walked again.
     */
    public void recurse_close_line_containers(int starting_line)
    {
        line_container line_container_item = line_containers[starting_line];

        if (!line_container_item.is_visible)
        {
            return;
        }

        for (int j = 0; j < line_container_item.moves_in_line.length; j++)
        {
            static_move_info move_info_item = moves[line_container_item.moves_in_line[j]];
            move_info_per_line move_info_per_line_item = line_container_item.move_info_per_line_array[line_container_item.moves_in_line[j]];

            // Any flag other than "0" is treated as a branch point here.
            if (!move_info_item.flag.equals("0"))
            {
                move_info_per_line_item.flag_is_plus = true;
                for (int i=0; i < move_info_item.lines_to_open.length; i++)
                {
                    recurse_close_line_containers(move_info_item.lines_to_open[i]);
                }
            }
        }

        line_container_item.is_visible = false;
    }

    boolean is_rtl;

    /**
     * Maps a touch to a move and returns its fen comment index, or -1 when no move box contains
     * the point. It walks the visible containers with the same stacking as onDraw. A hit selects
     * the move, and a hit on a branch marker also opens or closes that branch.
     */
    public int process_click(float x, float y)
    {
        // Only the committed scroll is added here; a drag still in progress is not.
        y = y + y_scroll_offset;

        float starting_y_offset;
        int i;
        int j;
        starting_y_offset = 0;
        for(i=0; i<line_count; i++)
        {
            if (line_containers[i].is_visible)
            {
                // Each visible container covers row_count * text_height pixels from its top,
                // shifted by highlight_offset. A touch outside that band skips the container after
                // adding its height. For example, with text_height 50, a 3-row container starting
                // at 100 spans 107 to 257.
                if (y < starting_y_offset +
                        highlight_offset
                        || y > starting_y_offset + line_containers[i].row_count * text_height + highlight_offset )
                {
                    starting_y_offset += (line_containers[i].row_count * text_height);
                    continue;
                }
            }
            else
            {
                // Hidden containers take no space, matching onDraw.
                continue;
            }


            float y_in_line = y - starting_y_offset;

            for (j=0; j < line_containers[i].moves_in_line.length; j++)
            {
                static_move_info move_info_item = moves[line_containers[i].moves_in_line[j]];
                move_info_per_line move_info_per_line_item = line_containers[i].move_info_per_line_array[line_containers[i].moves_in_line[j]];

                // Moves are laid out in reading order, so once a move's row starts below the
                // touch, no later move can match.
                if (y_in_line < ((move_info_per_line_item.row_appears_on * text_height) + highlight_offset)) break;

                if (y_in_line > ((move_info_per_line_item.row_appears_on + 1) * text_height + highlight_offset)) continue;

                float x_in_line;
                if (is_rtl)
                {
                    // RTL flips x into the left-to-right coordinates that the offsets use.
                    x_in_line = available_width - x;
                }
                else
                {
                    x_in_line = x;
                }

                // Later moves on the same row lie further right, and later rows fail the y test,
                // so a touch left of this box ends the search.
                if (x_in_line < move_info_per_line_item.offset) break;

                if (x_in_line > (move_info_per_line_item.offset + move_info_per_line_item.width)) continue;

                // Any hit selects the move, including a hit on its marker.
                move_clicked = move_info_per_line_item;
                line_clicked = line_containers[i];
                line_number_clicked_index = i;

                move_number_clicked_index = j;
                move_number_within_line_clicked = j;
                postInvalidate();

                int n;
                // The marker occupies the last width_of_symbol pixels of a flag "1" move's box.
                if (move_info_item.flag.equals("1") && x_in_line > (move_info_per_line_item.offset + move_info_per_line_item.width - width_of_symbol))
                {
                    if (move_info_per_line_item.flag_is_plus)
                    {
                        // Open the lines branching from this move
                        symbol_clicked = 1;
                        // Turning to minus ends the row at this move, so the line is laid out
                        // again.
                        move_info_per_line_item.flag_is_plus = false;
                        line_containers[i].calculate_needed_dimension();
                        // After opening, slot 0 of the arrows and highlights points at the next
                        // move of this line. The following slots point at the first move of each
                        // opened line, and both lists are terminated after them.
                        square_pairs_for_arrows[0] = line_containers[i].square_pairs[j + 1];

                        move_index_to_highlight[0] = line_containers[i].first_move_number_within_container + j + 1;
                        for (n=0; n <  move_info_item.lines_to_open.length; n++)
                        {
                            line_container line_container_item = line_containers[move_info_item.lines_to_open[n]];
                            // Opened lines indent one level deeper than the line holding the
                            // branch point.
                            line_container_item.indent_level = line_containers[i].indent_level + 1;
                            line_container_item.is_visible = true;
                            line_container_item.calculate_needed_dimension();
                            square_pairs_for_arrows[n + 1] =  line_container_item.square_pairs[0];
                            move_index_to_highlight[n + 1] = line_container_item.first_move_number_within_container;
                        }
                        square_pairs_for_arrows[n + 1] = "";
                        move_index_to_highlight[n + 1] = -1;
                    }
                    else
                    {
                        // Close the lines branching from this move, and everything opened below them
                        symbol_clicked = 2;
                        // Closing resets the marker, lays this line out again, and hides each
                        // opened line with its descendants. Each line is marked visible first so
                        // that recurse_close_line_containers does not return before resetting
                        // nested branches.
                        move_info_per_line_item.flag_is_plus = true;
                        line_containers[i].calculate_needed_dimension();
                        for (n=0; n < move_info_item.lines_to_open.length; n++)
                        {
                            line_containers[move_info_item.lines_to_open[n]].is_visible = true;
                            recurse_close_line_containers(move_info_item.lines_to_open[n]);
                        }
                    }
                }
                else
                {
                    // A hit on the move text leaves visibility unchanged.
                    symbol_clicked = 0;
                }

                return move_info_item.index_into_fen_comment_array;
            }

            // Reached when the touch is inside this container's band but on no move; the search
            // moves on to later containers.
            starting_y_offset += (line_containers[i].row_count * text_height);
        }

        return -1;
    }

    /**
     * Every constructor runs init, which builds the paints and measures text before any layout.
     */
    public RepertoireTreeView(Context context)
    {
        super(context);
        init(null, 0);
    }

    public RepertoireTreeView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(attrs, 0);
    }

    public RepertoireTreeView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle)
    {
        total_height_needed_for_visible_containers = 0;
        y_scroll_offset = 0;
        y_touch_relative_amount = 0;

        setup_text_color();
    }

    /**
     * Turns the distance since set_y_touch_down into a scroll delta, positive when the finger
     * moves up. The delta is clamped so the committed scroll plus the delta stays between 0 and
     * content height minus view height. Example: content 1000, view 600, scroll 300 and a 200 drag
     * give 100. Content shorter than the view cannot scroll.
     */
    public void set_y_touch_move(float y_touch_move)
    {
        // Clamp the drag so the content stays within the scrollable range
        y_touch_relative_amount = touch_down_y - y_touch_move;
        if (available_height > vertical_offset)
        {
            y_touch_relative_amount = 0;
        }
        else
        {
            if (y_touch_relative_amount + y_scroll_offset < 0)
            {
                y_touch_relative_amount = 0 - y_scroll_offset;
            }
            else if (y_touch_relative_amount + y_scroll_offset + available_height > vertical_offset)
            {
                y_touch_relative_amount = vertical_offset - y_scroll_offset - available_height;
            }
        }
    }

    public void set_y_touch_down(float y_touch_down)
    {
        touch_down_y = y_touch_down;
    }

    /**
     * Commits the drag into y_scroll_offset and clears it, so the next gesture starts from zero.
     */
    public void set_y_touch_up(float y_touch_up)
    {
        y_scroll_offset = y_scroll_offset + y_touch_relative_amount;
        y_touch_relative_amount = 0;
    }

    /**
     * Draws the visible containers stacked in index order, shifted up by the committed scroll and
     * any drag in progress. Their total height is recorded in vertical_offset for scroll clamping.
     */
    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        // Nothing is drawn until setup_line_containers or a restore has built the containers.
        if (line_containers == null) return;

        vertical_offset = 0;

        int i;

        for (i=0; i < line_count; i++)
        {
            if (line_containers[i].is_visible)
            {
                line_containers[i].draw_container(canvas, vertical_offset - y_scroll_offset - y_touch_relative_amount);
                vertical_offset += (line_containers[i].row_count * text_height);
            }
        }
    }

    /**
     * Sets the view's layout size and the area used for wrapping and scrolling. getLayoutParams
     * must return non-null, so the view needs layout params from a parent or from inflation.
     * Existing containers keep their old layout until they are laid out again.
     */
    public void set_reptree_width_height(int width, int height)
    {
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;
        this.setLayoutParams(layoutParams);

        available_height = height;
        available_width = width;
    }
}
