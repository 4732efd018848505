/*
 * Draws one row of a percentage bar chart on a Canvas. The row has a category label at the left, a
 * filled bar scaled from 0 to 100 percent, and the percent text at the bar's end. An optional
 * second, lighter bar shows an everyone value for comparison. A caller binds row data with
 * set_success_values and then invalidates the view. The first onDraw builds the paints and
 * measures the layout through setup_successbar_view, and later draws reuse those shared fields.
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

public class SuccessBarView extends View {
    String category_string, longest_label_string, bar_color;
    /**
     * An everyone_percent_number below zero means there is no comparison row, so onDraw draws a
     * single bar coloured from bar_color.
     */
    int everyone_percent_number, percent;

    /**
     * offset_to_bar and bar_width are pixel values fixed at setup: the bar starts right after the
     * widest label and ends early enough to leave room for the text "100%".
     */
    float offset_to_move_text, height_of_one_item, offset_to_bar, bar_width;
    float text_height, width_of_long_category_name, white_left, black_left, draw_left, width_for_everything;

    Paint text_color, text_bold_color, all_bar_color, blue_color, red_color,
            blue_everyone_color, red_everyone_color;
    float white_text_offset, black_text_offset;
    boolean is_rtl_flag, this_bar_is_all, text_is_bold;

    /**
     * These are full-alpha ARGB values; the two everyone colours are pale tints used only for the
     * comparison bar.
     */
    final int red_rgb = 0xffff0000, blue_rgb = 0xff0000ff;
    final int blue_everyone_rgb = 0xffadd8e6, red_everyone_rgb = 0xffe6bbad;
    /**
     * Set once setup_successbar_view has run and never cleared in this class, so the first draw's
     * paints and measurements stay in use for later binds of this view.
     */
    boolean colors_loaded = false;

    public SuccessBarView(Context context, AttributeSet attr) {
        super(context, attr);
    }

    /**
     * Only stores the row values; nothing is measured or drawn until onDraw. The last flag is kept
     * as text_is_bold, which makes both the label and the user percent text bold.
     */
    public void set_success_values(int screen_width,
                                   int height_of_this_item, int user_percent_number, String user_bar_color,
                                   String user_category_string, String user_longest_label_string,
                                   int EveryonePercentNumber, boolean user_is_rtl_flag, boolean user_this_bar_is_all) {
        percent = user_percent_number;
        bar_color = user_bar_color;
        category_string = user_category_string;
        everyone_percent_number = EveryonePercentNumber;
        longest_label_string = user_longest_label_string;
        width_for_everything = screen_width;
        height_of_one_item = height_of_this_item;
        is_rtl_flag = user_is_rtl_flag;
        text_is_bold = user_this_bar_is_all;
    }

    /**
     * Builds the paints and the horizontal layout, with text and neutral bar in black by day and
     * white in night mode. Example: a 1080 px width, a 300 px longest label and a 90 px "100%"
     * give offset_to_bar 300 and bar_width 690. A 100 percent bar then ends at 990, and its text
     * fits in the last 90 px.
     */
    public void setup_successbar_view(Canvas canvas) {
        // get display parameters
        height_of_one_item = canvas.getHeight();

        // setup text and colors
        text_height = getResources().getDimensionPixelSize(R.dimen.win_loss_bar_font_size);
        text_color = new Paint();
        text_color.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
        text_color.setTextSize(text_height);
        text_bold_color = new Paint();
        text_bold_color.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        text_bold_color.setTextSize(text_height);

        all_bar_color = new Paint();
        all_bar_color.setStyle(Paint.Style.FILL);
        blue_color = new Paint();
        blue_color.setColor(blue_rgb);
        blue_color.setStyle(Paint.Style.FILL);
        red_color = new Paint();
        red_color.setColor(red_rgb);
        red_color.setStyle(Paint.Style.FILL);

        if ((this.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) != Configuration.UI_MODE_NIGHT_YES) {
            text_color.setColor(Color.BLACK);
            text_bold_color.setColor(Color.BLACK);
            all_bar_color.setColor(Color.BLACK);
        } else {
            text_color.setColor(Color.WHITE);
            text_bold_color.setColor(Color.WHITE);
            all_bar_color.setColor(Color.WHITE);
        }

        // compare colors, made whether or not this first bind compares, because a recycled view
        // may later be bound with an everyone percent
        blue_everyone_color = new Paint();
        blue_everyone_color.setColor(blue_everyone_rgb);
        blue_everyone_color.setStyle(Paint.Style.FILL);
        red_everyone_color = new Paint();
        red_everyone_color.setColor(red_everyone_rgb);
        red_everyone_color.setStyle(Paint.Style.FILL);

        // ascertain sizes and load
        width_of_long_category_name = text_color.measureText(longest_label_string);
        float one_hundred_percent_width = text_color.measureText("100%");
        offset_to_bar = width_of_long_category_name;
        bar_width = width_for_everything - width_of_long_category_name - one_hundred_percent_width;

        colors_loaded = true;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Setup needs the Canvas and resources, so it happens lazily here on the first draw.
        if (!colors_loaded) {
            setup_successbar_view(canvas);
        }

        String percent_number_string = Integer.toString(percent) + "%";
        float vertical_offset_first = 5.0f;
        float left_offset_successbar = offset_to_bar;
        // The bar end scales linearly: with offset_to_bar 300 and bar_width 690, 40 percent gives
        // 0.4 × 690 + 300 = 576.
        float right_offset_successbar =  percent / 100.f * bar_width + left_offset_successbar;
        Paint draw_color = null, text_color_for_draw = null;

        // two bar iteration - show two bars if everyone information included
        float vertical_offset_second = 0, separator_height = 0, everyone_right_offset_successbar = 0;
        float first_bar_bottom;
        String everyone_percent_number_string = "";

        // Zero or more splits the row in two. With text_height 30, vertical_offset_second is 70
        // and the separator sits at (70 + 5) / 2 = 37.5, so the user bar spans 5 to 37.5 and the
        // everyone bar spans 37.5 to 70.
        if (everyone_percent_number >= 0) {
            // split the height between the user bar and the everyone bar
            vertical_offset_second = text_height * 2.f + 10.f;
            separator_height = (vertical_offset_second + vertical_offset_first) / 2.f;
            // also calculate right position for everyone bar
            everyone_percent_number_string = Integer.toString(everyone_percent_number) + "%";
            everyone_right_offset_successbar = everyone_percent_number / 100.f * bar_width + left_offset_successbar;

            // red bars if user percent is below everyone's, blue otherwise
            if (percent < everyone_percent_number) {
                draw_color = red_color;
                // Despite its name, text_color_for_draw fills the everyone bar with the pale tint
                // of the user bar's hue.
                text_color_for_draw = red_everyone_color;
            }
            else{
                // Equal percents also land here and are shown in blue.
                draw_color = blue_color;
                text_color_for_draw = blue_everyone_color;
            }

            // user bar ends at the separator
            first_bar_bottom = separator_height;
        }
        // single bar iteration
        else {
            // determine colors and bar height
            first_bar_bottom = text_height + 10.f;
            // Any code other than "r" or "b" gets the theme's neutral colour; bar_color must not
            // be null in this branch because equals is called on it.
            if (bar_color.equals("r"))
                draw_color = red_color;
            else {
                if (bar_color.equals("b"))
                    draw_color = blue_color;
                else{
                    draw_color = all_bar_color;
                }
            }
        }

        // draw top bar (solid)
        float text_baseline = first_bar_bottom - vertical_offset_first;
        // The text baseline sits vertical_offset_first above the bar bottom, and the percent text
        // starts at the bar's right end, so a longer bar pushes its text to the right.
        canvas.drawRect(left_offset_successbar, vertical_offset_first, right_offset_successbar, first_bar_bottom, draw_color);
        canvas.drawText(percent_number_string, right_offset_successbar, text_baseline, text_is_bold ? text_bold_color : text_color);

        // draw bottom bar and percent number if everyone stats requested
        if (everyone_percent_number >= 0) {
            // draw bottom bar (solid)
            canvas.drawRect(left_offset_successbar, separator_height, everyone_right_offset_successbar, vertical_offset_second, text_color_for_draw);
            // The everyone percent always uses the regular weight, even on the selected row.
            canvas.drawText(everyone_percent_number_string, everyone_right_offset_successbar, vertical_offset_second - vertical_offset_first, text_color);
        }

        // right align if RTL
        offset_to_move_text = is_rtl_flag ? width_of_long_category_name - text_color.measureText(category_string) : 0.0f;
        // In RTL mode the label is shifted so its right edge meets the bar start: a 300 px longest
        // label and a 120 px label give an offset of 180.
        canvas.drawText(category_string, offset_to_move_text, text_baseline, text_is_bold ? text_bold_color : text_color);
    }
}
