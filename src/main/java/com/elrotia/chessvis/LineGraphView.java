/*
 * Draws the rating graph on a canvas: horizontal rating gridlines with their numbers, date labels
 * with tick marks, one dot per rating coloured by outcome, and a line through the nonzero
 * strengths. Data arrives through set_data_values, while the paints are created on the first
 * onDraw from resources and the night-mode setting. Until data arrives, rating_count stays -1 and
 * nothing is plotted.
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
import android.view.ViewGroup;

public class LineGraphView extends View {

    Paint blue_color;
    Paint red_color;
    Paint line_label_color;
    Paint date_label_color;
    Paint strength_color;
    Boolean colors_loaded = false;
    final int blue_rgb = 0xff0000ff;
    final int red_rgb = 0xffff0000;

    int min_rating;
    int max_rating;
    int rating_count;
    int contentWidth, contentHeight;
    /**
     * Rating gap between gridlines, chosen in set_data_values from the rating range.
     */
    int step_amount = 100;

    float rating_values[];
    float strength_values[];

    String outcome_colors[];

    String label_indices[];
    String label_values[];

    float label_height;

    public LineGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // -1 marks "no data yet", so onDraw returns before using any of the unset arrays.
        rating_count = -1;
    }

    public void set_linegraph_width_height(int width, int height) {
        ViewGroup.LayoutParams params = getLayoutParams();
        params.width = width;
        params.height = height;
        setLayoutParams(params);
    }

    public void set_data_values(int min, int max, int count, float[] value_rating, float[] value_strength, String[] value_color, String[] index_labels, String[] value_labels) {
        min_rating = min;
        max_rating = max;
        rating_count = count;
        rating_values = value_rating;
        strength_values = value_strength;
        outcome_colors = value_color;
        label_indices = index_labels;
        label_values = value_labels;

        // Examples: a range of 1000 to 2100 (1100) gives 200, 1400 to 1600 (200) gives 50, and
        // 1200 to 1500 (300) gives 100.
        if ((max - min) > 1000) {
            step_amount = 200;
        } else if ((max - min) < 300) {
            step_amount = 50;
        } else {
            step_amount = 100;
        }
    }

    public void setup_line_graph_view() {

        blue_color = new Paint();
        blue_color.setColor(blue_rgb);
        blue_color.setStyle(Paint.Style.FILL_AND_STROKE);
        blue_color.setStrokeWidth(2);

        red_color = new Paint();
        red_color.setColor(red_rgb);
        red_color.setStyle(Paint.Style.FILL_AND_STROKE);
        red_color.setStrokeWidth(2);

        strength_color = new Paint();
        strength_color.setStyle(Paint.Style.STROKE);
        strength_color.setStrokeWidth(4);

        line_label_color = new Paint();
        line_label_color.setStyle(Paint.Style.FILL_AND_STROKE);
        line_label_color.setStrokeWidth(2);
        line_label_color.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));

        // label_height sets both the gridline text size and the strip at the bottom kept free for
        // the date labels.
        label_height = getResources().getDimensionPixelSize(R.dimen.barchart_move_height);

        line_label_color.setTextSize(label_height);

        date_label_color = new Paint();
        date_label_color.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL));
        date_label_color.setTextSize(label_height / 2);

        int uiMode = getResources().getConfiguration().uiMode;

        // Outside night mode the labels are red and the line and dates black; in night mode they
        // switch to yellow and white.
        if ((uiMode & Configuration.UI_MODE_NIGHT_MASK) != Configuration.UI_MODE_NIGHT_YES) {
            line_label_color.setColor(red_rgb);
            strength_color.setColor(Color.BLACK);
            date_label_color.setColor(Color.BLACK);
        } else {
            line_label_color.setColor(Color.YELLOW);
            strength_color.setColor(Color.WHITE);
            date_label_color.setColor(Color.WHITE);
        }

        colors_loaded = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float xxx;
        int iii;
        float yyy;
        float rating_now;
        float strength_now_x, strength_now_y;
        float strength_before_x = -1;
        float strength_before_y = -1;
        float y_axisbegin;
        float label_y;

        contentWidth = getWidth();
        contentHeight = getHeight();

        if (!colors_loaded) {
            setup_line_graph_view();
        }

        // Ratings map linearly, with min_rating at y_axisbegin and max_rating at the top (y 0).
        y_axisbegin = contentHeight - label_height;

        if (rating_count == -1) {
            return;
        }

        // horizontal rating lines

        for (iii = min_rating; iii <= max_rating; iii += step_amount) {
            // Example: with a view height of 1000 and a label height of 40, y_axisbegin is 960;
            // for min 1200 and max 1500, the 1350 line sits at 960 - 0.5 × 960 = 480.
            yyy = y_axisbegin - (float) (iii - min_rating) / (max_rating - min_rating) * y_axisbegin;
            canvas.drawLine(0, yyy, contentWidth, yyy, line_label_color);
            canvas.drawText(Integer.toString(iii), 0, yyy + label_height, line_label_color);
        }

        // date labels with tick marks

        label_y = y_axisbegin + label_height;

        // The first and last label entries are skipped, so only the inner labels are drawn.
        for (iii = 1; iii < label_indices.length - 1; iii++) {
            // A point index maps to x = index / rating_count × width; for example, index 25 of 50
            // on a 1080 px view lands at 540.
            xxx = (float) Integer.parseInt(label_indices[iii]) / rating_count * contentWidth;
            canvas.drawText(label_values[iii], xxx - date_label_color.measureText(label_values[iii]) / 2, label_y, date_label_color);
            canvas.drawLine(xxx, label_y - label_height / 2, xxx, label_y - label_height * 1.5f, line_label_color);
            canvas.drawLine(xxx, 0, xxx, label_height / 2, line_label_color);
        }

        // draw points

        for (iii = 0; iii < rating_count; iii++) {
            rating_now = rating_values[iii];

            yyy = y_axisbegin - (rating_now - min_rating) / (max_rating - min_rating) * y_axisbegin;
            xxx = (float) iii / rating_count * contentWidth;
            // An outcome of "b" is drawn in blue and any other value in red.
            canvas.drawCircle(xxx, yyy, 5, outcome_colors[iii].equals("b") ? blue_color : red_color);
        }

        // draw line
        for (iii = 0; iii < rating_count; iii++) {
            // Zero strengths are skipped, so the line joins the nearest nonzero points across the
            // gap. The -1 starting coordinates keep the first point from drawing a segment.
            if (strength_values[iii] != 0) {
                strength_now_y = y_axisbegin - (strength_values[iii] - min_rating) / (max_rating - min_rating) * y_axisbegin;
                strength_now_x = contentWidth * ((float) iii / rating_count);
                if ((strength_before_x >= 0) && (strength_before_y >= 0)) {
                    canvas.drawLine(strength_before_x, strength_before_y, strength_now_x, strength_now_y, strength_color);
                }
                strength_before_x = strength_now_x;
                strength_before_y = strength_now_y;
            }
        }
    }
}
