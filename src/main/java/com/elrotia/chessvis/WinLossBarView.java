/*
 * Draws one row of a move list: the move text, a right-aligned total, a horizontal bar split into
 * white, gray and black segments by percentage, and a score. Callers store values with
 * set_winloss_values. The first onDraw builds the paints and pixel columns once in
 * setup_winlossbar_view, and later draws reuse them because colors_loaded is set. When both white
 * and black percentages are zero, only a message centered over the bar area is drawn.
 */
package com.elrotia.chessvis;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

public class WinLossBarView extends View {
    /**
     * Pixel positions and widths along the row, all filled in by setup_winlossbar_view from the
     * text metrics and width_for_everything.
     */
    float height_of_one_item, white_left, draw_left, black_left, bar_width,
            black_text_offset, white_text_offset, text_height, width_of_longest_san,
            width_of_count, offset_to_move_text, offset_to_total,
            offset_to_score, width_for_everything, offset_to_bar;
    /**
     * Percent values; each is applied to bar_width divided by 100 to place segment edges.
     */
    int total_bar_width, white_percent, black_percent, draw_percent;
    String total_string, move_string, score_string, not_in_collection_translated;
    boolean draw_eighty_line, leave_space_for_move_number, leave_space_for_checkbox_or_mark;
    Paint black_color, white_text_color, black_text_color, white_fill_color,
            black_fill_color, gray_fill_color, border_color, move_text_color, red_color,
            blue_color;
    final int red_rgb = 0xffFF0000; // Fully opaque red
    final int blue_rgb = 0xff0000FF; // Fully opaque blue
    /**
     * Set at the end of setup so that the layout and paints are computed only on the first draw.
     */
    boolean colors_loaded = false;

    public WinLossBarView(Context context, AttributeSet att) {
        super(context, att);
    }

    /**
     * Only stores values and does no layout, so it must run before the first draw for the stored
     * percentages and flags to affect the computed columns.
     */
    public void set_winloss_values(int width, int height, int w, int b, int d,
                                   String total, String move, String score,
                                   boolean draw80_line, boolean leave_space_for_move_number,
                                   boolean leave_space_for_checkbox_or_mark, String not_in_collection_translated) {
        /*
            The bar shows the percentages of:
            white wins,
            draws,
            black wins.
            If white and black wins are both 0, the 'Not in Collection' string is printed instead.
         */
        white_percent = w;
        black_percent = b;
        draw_percent = d;
        total_string = total;
        move_string = move;
        score_string = score;
        width_for_everything = width;
        height_of_one_item = height;
        draw_eighty_line = draw80_line;
        this.leave_space_for_move_number = leave_space_for_move_number;
        this.leave_space_for_checkbox_or_mark = leave_space_for_checkbox_or_mark;
        this.not_in_collection_translated = not_in_collection_translated;
    }

    public void setup_winlossbar_view(Canvas canvas) {
        // Replaces the height passed to set_winloss_values with the actual canvas height.
        height_of_one_item = canvas.getHeight();
        text_height = getResources().getDimensionPixelSize(R.dimen.win_loss_bar_font_size);

        // Set up the paint we use for filling in the box.
        black_fill_color = new Paint();
        black_fill_color.setStyle(Paint.Style.FILL);
        black_fill_color.setColor(Color.BLACK);
        gray_fill_color = new Paint();
        gray_fill_color.setStyle(Paint.Style.FILL);
        gray_fill_color.setColor(Color.GRAY);
        white_fill_color = new Paint();
        white_fill_color.setStyle(Paint.Style.FILL);
        white_fill_color.setColor(Color.WHITE);

        // The text paints are different depending on which side they're on.
        white_text_color = new Paint();
        white_text_color.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
        white_text_color.setTextSize(text_height);
        white_text_color.setColor(Color.WHITE);
        black_text_color = new Paint();
        black_text_color.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
        black_text_color.setTextSize(text_height);
        black_text_color.setARGB(255, 0, 0, 0);

        // The outline color depends on the actual background for whatever theme we are showing
        border_color = new Paint();
        border_color.setStyle(Paint.Style.STROKE);
        border_color.setStrokeWidth(2);
        // Masks uiMode down to its night bits; only night-yes switches to white move text and
        // border, and every other value falls through to black.
        int nightModeCode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        switch (nightModeCode) {
            case Configuration.UI_MODE_NIGHT_YES:
                move_text_color = white_text_color;
                border_color.setColor(Color.WHITE);
                break;
            default:
                move_text_color = black_text_color;
                border_color.setColor(Color.BLACK);
                break;
        }
        // Paint used for the blue 80% line.
        blue_color = new Paint();
        blue_color.setColor(blue_rgb);
        blue_color.setStyle(Paint.Style.STROKE);
        blue_color.setStrokeWidth(2);
        // Red paint.
        red_color = new Paint();
        red_color.setColor(red_rgb);
        // Column positions are based on the width of the longest move text.
        width_of_longest_san = black_text_color.measureText("O-O-O");
        if (leave_space_for_move_number) width_of_longest_san *= 1.6F; // Length for 12.b6 (say)
        width_of_count = black_text_color.measureText("9999M");
        offset_to_move_text = width_of_longest_san / 12;
        offset_to_total = offset_to_move_text + width_of_longest_san;
        offset_to_bar = offset_to_total + width_of_count * 5 / 4;
        bar_width = width_for_everything - offset_to_bar - width_of_count;
        // Takes a further 100 px off the bar's right end for the checkbox or mark.
        if (leave_space_for_checkbox_or_mark) bar_width = bar_width - 100;
        white_left = offset_to_bar;
        // bar_width is a float, so the division does not truncate; with bar_width 400, white 45
        // and draw 30, draw_left is white_left + 180 and black_left is white_left + 300.
        draw_left = white_left + (bar_width * white_percent / 100);
        black_left = white_left + (bar_width * (white_percent + draw_percent) / 100);
        // The score column starts past the bar's right end, after a gap of one fifth of the count
        // width.
        offset_to_score = offset_to_bar + bar_width + width_of_count / 5;
        colors_loaded = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Layout needs the canvas height and resources, so it is done lazily here rather than in
        // the constructor.
        if (!colors_loaded) setup_winlossbar_view(canvas);

        if (white_percent == 0 && black_percent == 0) {
            // Centers the message over the bar span; a message wider than bar_width gives a
            // negative term and starts left of the bar.
            float offset = offset_to_bar + (bar_width - black_text_color.measureText(not_in_collection_translated)) / 2;
            canvas.drawText(not_in_collection_translated, offset, text_height, black_text_color);
            return;
        }

        String whiteText = Integer.toString(white_percent) + "%";
        String blackText = Integer.toString(black_percent) + "%";

        // Midpoint of the white segment minus half the label width; both text paints share the
        // typeface and size, so either measures the same.
        white_text_offset = (draw_left + white_left - black_text_color.measureText(whiteText)) / 2;
        // Centered between black_left and offset_to_score, which lies beyond the bar's end, so the
        // label sits slightly right of the black segment's middle.
        black_text_offset = (black_left + offset_to_score - white_text_color.measureText(blackText)) / 2;
        canvas.drawText(move_string, offset_to_move_text, text_height, move_text_color);
        // Right-aligns the total so that it ends at offset_to_total + width_of_count.
        canvas.drawText(total_string, offset_to_total + width_of_count - black_text_color.measureText(total_string), text_height, move_text_color);
        canvas.drawText(score_string, offset_to_score, text_height, move_text_color);
        // The segments run from the top down to 5 px below the text baseline.
        canvas.drawRect(white_left, 0, draw_left, text_height + 5, white_fill_color);
        canvas.drawRect(draw_left, 0, black_left, text_height + 5, gray_fill_color);
        canvas.drawRect(black_left, 0, offset_to_bar + bar_width, text_height + 5, black_fill_color);
        // The stroke outlines the whole bar over the three fills.
        canvas.drawRect(white_left, 0, offset_to_bar + bar_width, text_height + 5, border_color);
        // Labels appear only for values of 10 or more, so one-digit percentages in narrow segments
        // get no text.
        if (white_percent >= 10)
            canvas.drawText(whiteText, white_text_offset, text_height, black_text_color);
        if (black_percent >= 10)
            canvas.drawText(blackText, black_text_offset, text_height, white_text_color);
        // The line is 8 px below the baseline, just under the bar's bottom edge at 5 px, and spans
        // the full row width.
        if (draw_eighty_line) // Show a blue line at the boundary of 80%.
            canvas.drawLine(0, text_height + 8, width_for_everything, text_height + 8, blue_color);
    }
}
