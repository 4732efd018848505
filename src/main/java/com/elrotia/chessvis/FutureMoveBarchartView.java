/*
 * Draws a chart for one chosen ply and lets the user pick that ply with a horizontal slider along
 * the bottom 60 pixels. The chart has 40 vertical bars, a percentage column at each side, a red
 * box-and-whisker shape laid across the width, a tick scale along the top, and close and
 * fullscreen buttons. set_data_values supplies the score table and ply range and aligns the range
 * to the parity of the move of interest. onDraw creates the paints on its first call, lays out
 * every element from the view size, and stores the button and slider bounds in fields. The
 * touch_in_* tests and set_slider_location read those bounds, so they only give useful answers
 * after a draw.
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

import java.util.ArrayList;
import java.util.List;

//
// FutureMoveBarchartView shows, for the ply picked with the slider, the rows of engine_scores:
//   0 - 39 are drawn as bars, scaled to the largest of 0 - 40
//   41 - 43 and 44 - 46 are shown as percentages of 59 on the left and right sides
//   51 - 55 are drawn as a box of win percentages across the width
//

public class FutureMoveBarchartView extends View {

  /**
   * Each row needs at least 60 entries, because onDraw reads column 59, and the first index must
   * reach every ply up to last_ply.
   */
  int[][] engine_scores; // indexed by ply, then by score
  Paint half_height_text_color;
  Paint fill_color;
  Paint frame_slider_color;
  /**
   * Holds three entries, one per label row in each percentage column.
   */
  String[] percentage_label;
  Paint box_color;


  /**
   * Set after the first onDraw so that the paints are built once.
   */
  Boolean colors_loaded = false;
  final int blue_rgb = 0xFF0000FF;
  final int yellow_rgb = 0xFFFFFF00;
  final int box_rgb = 0xFFFF0000;

  String won_string ="";
  String mate_string = "";
  String insufficient_string = "";

  int top_of_slider;  // top coordinate of the slider
  int bottom_of_slider; //  bottom
  int left_edge_slider; // left
  int right_edge_slider; // right
  /**
   * Also the unit for other sizes: the close and fullscreen buttons are one slider high, the label
   * rows are 1.5 sliders apart, and the red box is one slider tall.
   */
  int slider_height = 60;
  /**
   * width_of_longest_san is used as the empty margin on each side of the slider, where the move
   * number and the SAN text are drawn.
   */
  int width_of_longest_san, height_of_longest_san;
  int height_of_half_longest_san;
  float half_height_width_one_character;
  int contentHeight;
  int contentWidth;

  String move_text_san;
  int move_of_interest_ply = -1;
  int first_ply = -1 ;
  int last_ply = -1;
  /**
   * The knob's x center in pixels, measured from the left of the view.
   */
  int slider_spot_location = slider_height;   // slider_spot_location and draw_ply are coupled
  /**
   * -1 means no ply has been picked yet; onDraw then chooses a starting ply and places the knob to
   * match.
   */
  int draw_ply = -1;
  Boolean has_sufficient_data = true;
  Boolean is_full_screen = false;

  /**
   * Inclusive pixel bounds of the two buttons, written by onDraw and read by the touch tests.
   */
  int close_left, close_right, close_top, close_bottom ;
  int full_left, full_right, full_top, full_bottom;

  public FutureMoveBarchartView(Context context, AttributeSet attrs) {
    super(context, attrs);

  }

  // a first_ply of 100 marks that there is not enough data to draw
   public void set_data_values(int move_of_interest_ply, int first_ply, int last_ply, int[][] engine_scores, String move_text_san) {
    this.move_text_san = move_text_san;
    this.move_of_interest_ply = move_of_interest_ply;
    this.last_ply = last_ply;
    this.first_ply = first_ply;
    // When the marker is seen, the ply range is still stored but the table and draw_ply are left
    // as they were, and onDraw draws only the message and the frame.
    if (first_ply == 100) {
      this.has_sufficient_data = false;
      return;
    }
    this.has_sufficient_data = true;
    // first_ply, last_ply and draw_ply are moved to the parity of move_of_interest_ply
    if (move_of_interest_ply % 2 == 0) {
      // Example: move_of_interest_ply 12 with first_ply 7 and last_ply 41 becomes the range 8 to
      // 40, both even.
      if (this.first_ply % 2 == 1 ) {
        this.first_ply++;
      }
      if (this.last_ply % 2 == 1) {
        this.last_ply--;
      }
      // make draw ply even
      if (this.draw_ply % 2 == 1) {
        this.draw_ply++;
      }
    } else {
      if (this.first_ply % 2 == 0) {
        this.first_ply++;
      }
      if (this.last_ply % 2 == 0) {
        this.last_ply--;
      }
      // make draw ply odd
      if (this.draw_ply % 2 == 0) {
        this.draw_ply++;
      }
    }

     // A draw_ply of -1 passes through the parity steps unchanged, since -1 % 2 is -1 in Java. The
     // > 0 test below also skips it, so onDraw still treats it as unplaced. Clamping to the
     // already adjusted last_ply keeps draw_ply's parity.
     if (this.draw_ply > this.last_ply) {
      this.draw_ply = this.last_ply;
    }

    // draw_ply carries over from earlier calls, so a new range pulls the chosen ply inside it
    // instead of resetting it.
    if (this.draw_ply > 0 && this.draw_ply < this.first_ply) {
      this.draw_ply = this.first_ply;
    }

    // Stored only on the sufficient-data path; the first_ply 100 case returns before this line.
    this.engine_scores = engine_scores;
  }

  public void set_translated_strings(String na_mate_string, String na_won_string,String na_insufficient) {
      insufficient_string = na_insufficient;
      mate_string = na_mate_string;
      won_string = na_won_string;
    // The labels embed the won and mate strings, so they are rebuilt whenever those strings
    // change.
    percentage_label = this.build_won_mate_big_strings();
  }

  /**
   * Entry order matches label rows 0, 1 and 2; the third row always shows the fixed text "5.0".
   */
  public String[] build_won_mate_big_strings() {
    List<String> original_values = new ArrayList<String>();
    original_values.add(won_string);
    original_values.add(mate_string);
    original_values.add("5.0");
    return original_values.toArray(new String[original_values.size()]);
  }

  public void set_future_move_barchart_width_height(int width, int height) {
    // Changes the view's existing layout params in place, so the view must already have them, as
    // it does once it is in a parent.
    ViewGroup.LayoutParams params = this.getLayoutParams();
    params.width = width;
    params.height = height;
    setLayoutParams(params);
  }

  public void setup_future_move_barchart_view(Canvas canvas) {

    height_of_longest_san = getResources().getDimensionPixelSize(R.dimen.barchart_move_height);
    height_of_half_longest_san = getResources().getDimensionPixelSize(R.dimen.barchart_percent_height);
    fill_color = new Paint();
    fill_color.setStyle(Paint.Style.FILL);
    frame_slider_color = new Paint();
    frame_slider_color.setStyle(Paint.Style.FILL);

    frame_slider_color.setStrokeWidth(2);
    frame_slider_color.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
    frame_slider_color.setTextSize(height_of_longest_san);
    // The bold monospace width of "O-O-O+" becomes the margin beside the slider, leaving room for
    // the move number on the left and the SAN text on the right.
    this.width_of_longest_san = (int) frame_slider_color.measureText("O-O-O+");

    half_height_text_color = new Paint();
    half_height_text_color.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
    half_height_text_color.setTextSize(height_of_half_longest_san);
    // Monospace gives every digit and the minus sign this same width, which onDraw uses to
    // right-align the scale numbers.
    this.half_height_width_one_character = half_height_text_color.measureText("2");

    box_color = new Paint();
    box_color.setColor(box_rgb);
    box_color.setStyle(Paint.Style.STROKE);
    box_color.setStrokeWidth(10.0f);

    percentage_label = this.build_won_mate_big_strings();

    // lets check if it is day or night mode
    int night_mode = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
    // Any mode other than UI_MODE_NIGHT_YES, including an undefined one, gets the day colors.
    if (night_mode != Configuration.UI_MODE_NIGHT_YES) {
      // in day mode
      frame_slider_color.setColor(blue_rgb);
      half_height_text_color.setColor(blue_rgb);
      fill_color.setColor(Color.BLACK);
    } else { // night_mode is UI_MODE_NIGHT_YES
      frame_slider_color.setColor(yellow_rgb);
      half_height_text_color.setColor(yellow_rgb);
      fill_color.setColor(Color.WHITE);
    }
  }

 // touch_in_close_button tells whether the touch is inside the close button
  public Boolean touch_in_close_button(int current_x, int current_y) {
    // Both edges count as inside. Before the first draw all bounds are 0, so only the point (0,0)
    // would match.
    if (current_y < this.close_top || current_y > this.close_bottom || current_x < this.close_left || current_x > this.close_right) {
      return false;
    } else {
      return true;
    }
  }

  // touch_in_fullscreen_button works exactly like touch_in_close_button
  public Boolean touch_in_fullscreen_button(int current_x, int current_y) {
    if (current_y < this.full_top || current_y > this.full_bottom || current_x < this.full_left || current_x > this.full_right) {
      return false;
    } else {
      return true;
    }
  }

   public Boolean touch_in_slider_button(int current_x, int current_y) {
    if (this.has_sufficient_data == false) {
      return false;
    }
    // The hit area is a square one slider high, centered on the knob and reaching 30 pixels to
    // each side of slider_spot_location.
    if (current_y < this.top_of_slider || current_y > this.bottom_of_slider || current_x < (slider_spot_location - this.slider_height / 2)
            || current_x > (slider_spot_location + this.slider_height / 2)) {
      return false;
    } else {
      return true;
    }
  }

  public boolean set_slider_location(int new_current_x, int new_current_y) {
    // The knob center is kept half a knob inside each end. A rejected x returns false and changes
    // neither the knob nor draw_ply.
    if (new_current_x < left_edge_slider + slider_height / 2 || new_current_x > right_edge_slider - slider_height / 2) {
      return false;

    } else {
      this.slider_spot_location = new_current_x;
      // Linear map from the knob's travel to the ply range, truncated toward zero. Example: edges
      // 100 and 900 give a travel of 740 from x 130 to 870. With plies 8 to 40, x 500 gives 8 + 32
      // × 370 / 740 = 24.
      draw_ply = (int) (first_ply + (double) (last_ply - first_ply) * ((new_current_x - this.left_edge_slider) - this.slider_height / 2.0) / (this.right_edge_slider - this.left_edge_slider - this.slider_height));
      // Rounds the wrong parity up by one. If that passes last_ply, it falls back to last_ply or
      // one below it, to match first_ply's parity, which set_data_values made equal to the move of
      // interest's parity.
      if (first_ply % 2 == 1) {
        if (draw_ply % 2 == 0) {
          draw_ply++;
        }
        if (draw_ply > last_ply) {
          draw_ply = last_ply;
          if ( last_ply % 2 == 0) {
            draw_ply--;
          }
        }
      } else {
        if (draw_ply % 2 == 1) {
          draw_ply++;
        }
        if (draw_ply > last_ply) {
          draw_ply = last_ply;
          if ( last_ply % 2 == 1) {
            draw_ply--;
          }
        }
      }
    }
    return true;
  }
  public void set_full_screen(Boolean is_full_screen) {
    this.is_full_screen = is_full_screen;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // Size is read on every draw, so all geometry follows resizes such as the fullscreen switch.
    this.contentWidth = this.getWidth();
    this.contentHeight = this.getHeight();
    // the paints are set up on the first draw
    if (this.colors_loaded == false) {
      this.setup_future_move_barchart_view(canvas);
      this.colors_loaded = true;
    }

    // first_ply is still -1 until set_data_values has run, so nothing but the paints is prepared.
    if (first_ply == -1) {
      return;
    }

    int y_center = contentHeight / 2;
    // The slider occupies the bottom slider_height pixels, with width_of_longest_san left empty at
    // each side.
    this.bottom_of_slider = this.contentHeight;
    top_of_slider = this.contentHeight - slider_height;
    left_edge_slider = width_of_longest_san;
    right_edge_slider = this.contentWidth - left_edge_slider;
    // draw_ply starts out at ply 30, or 31 for an odd move of interest, kept between first_ply
    // and last_ply
    if (this.has_sufficient_data && this.draw_ply == -1) {
      // Example: move_of_interest_ply 13 with plies 5 to 25 gives min(31, 25) = 25, then max(5,
      // 25) = 25.
      this.draw_ply = Math.max(first_ply, Math.min(30 + move_of_interest_ply % 2, last_ply));
      // The inverse of the mapping in set_slider_location, so the knob sits where a touch would
      // select draw_ply.
      slider_spot_location = (int) (left_edge_slider + slider_height/2 + ((float)(draw_ply - first_ply) / (last_ply - first_ply)) * (right_edge_slider - left_edge_slider - slider_height));
    }
    // draw a line to hold the slider
    canvas.drawLine(left_edge_slider, top_of_slider + slider_height / 2, right_edge_slider, top_of_slider + slider_height / 2, frame_slider_color);
    // draw the ends of the slider down to the bottom of the view
    canvas.drawLine(left_edge_slider, top_of_slider, left_edge_slider, contentHeight, frame_slider_color);
    canvas.drawLine(right_edge_slider, top_of_slider, right_edge_slider, contentHeight, frame_slider_color);
    if (this.has_sufficient_data == true) {
      canvas.drawCircle(slider_spot_location, top_of_slider + slider_height / 2, slider_height / 2, frame_slider_color);
      // draw the move number to the left of the slider
      String slider_name = "#" + Integer.toString(draw_ply / 2 + 1);
      // Two plies share a move number: ply 30 and ply 31 both show #16. The baseline is the slider
      // band's midpoint pushed down by half the text height.
      canvas.drawText(slider_name, left_edge_slider - frame_slider_color.measureText(slider_name) - 2f, (bottom_of_slider + top_of_slider + height_of_longest_san) / 2, frame_slider_color);
    }
    // The SAN text is drawn even without data, to the right of the slider's right end.
    canvas.drawText(this.move_text_san, right_edge_slider + 2, (bottom_of_slider + top_of_slider + height_of_longest_san) / 2, frame_slider_color);

    if (this.has_sufficient_data == false) {
      canvas.drawText(this.insufficient_string, this.contentWidth / 2 - frame_slider_color.measureText(this.insufficient_string) / 2f, y_center, frame_slider_color);

     }

    // x positions of the win percentage box, taken from scores 51 to 55
    int early_plausible_maximum_win_percentage_of_white = 0, early_plausible_minimum_win_percentage_of_white = 0,
            early_nmnl_maximum_win_percentage_of_white = 0;
    int mid_plausible_maximum_win_percentage_of_white = 0,
            mid_plausible_minimum_win_percentage_of_white = 0;

    if (this.has_sufficient_data == true) {
      // the bars are scaled to the largest of scores 0 to 40
      int max_value = 0;
      // Bars never go negative because max_value starts at 0; scores below zero count as 0 for
      // scaling.
      for (int i = 0; i <= 40; i++) {
        if (this.engine_scores[draw_ply][i] > max_value) {
          max_value = this.engine_scores[draw_ply][i];
        }
      }
      // Forty steps of width/48 span 10/12 of the width, exactly the gap between the two 1/12-wide
      // percentage columns.
      float horizontal_step = this.contentWidth / 48.0f;
      for (int j = 0; j < 2; j++) {
        int left_margin;
        if (j == 0) {
          left_margin = 0;
        } else {
          left_margin = (int) (this.contentWidth * 11.0f / 12.0f);
        }
            /* labels with the percentages of scores 41 to 43 on the left and 44 to 46 on the right, relative to score 59 **/
        for (int row = 0; row < 3; row++) {
          // Label baselines fall at 30, 120 and 210 pixels, each with its percentage 30 pixels
          // lower.
          int y = (int) (row * slider_height * 1.5 + slider_height / 2);
          int percent_y = slider_height / 2 + y;
          int x = (int) ((((double) this.contentWidth/12) - half_height_text_color.measureText(percentage_label[row])) / 2.0);
          canvas.drawText(percentage_label[row], left_margin + x, y, half_height_text_color);
          // Column j = 0 reads scores 41 to 43 and j = 1 reads 44 to 46. Adding 0.5 before
          // truncating rounds to the nearest percent: 7 of 40 is 17.5, shown as 18%.
          double the_percent = (float)engine_scores[draw_ply][41+row+3*j]/engine_scores[draw_ply][59]*100f;
          String percent_string = Integer.toString((int)(the_percent + 0.5))+"%";
          int percent_x = (int) ((((double) this.contentWidth/12) - half_height_text_color.measureText(percent_string)) / 2.0);
          canvas.drawText(percent_string, left_margin + percent_x, percent_y, half_height_text_color);
        }
      }
      // scores 0 to 19 are drawn right to left, 20 to 39 left to right
      for (int i = 0; i < 40; i++) {
        float x_left;
        if ( i < 20) {
          // Both halves grow outward from the center: score 0 sits just left of center and 19 at
          // the far left, while 20 sits just right of center and 39 at the far right.
          x_left = ((19 - i) * horizontal_step) + this.contentWidth/12f;
        } else {
          x_left = (i * horizontal_step) + this.contentWidth/12f;
        }
        float ratio = (float) engine_scores[draw_ply][i] / max_value;
        // Each bar rises from the slider's top; the largest score reaches y = 0.
        canvas.drawRect(x_left, top_of_slider - (int) (ratio * top_of_slider), x_left + horizontal_step, top_of_slider, fill_color);
      }
  // scores run from -600 to 600 across the whole width
  early_plausible_maximum_win_percentage_of_white = (int)((this.engine_scores[draw_ply][51] + 600) / 1200.0 * this.contentWidth);
  mid_plausible_maximum_win_percentage_of_white = (int)((this.engine_scores[draw_ply][52] + 600) / 1200.0 * this.contentWidth);
  early_plausible_minimum_win_percentage_of_white = (int)((this.engine_scores[draw_ply][53] + 600) / 1200.0 * this.contentWidth);
  early_nmnl_maximum_win_percentage_of_white = (int)((this.engine_scores[draw_ply][54] + 600) / 1200.0 * this.contentWidth);
  mid_plausible_minimum_win_percentage_of_white = (int)((this.engine_scores[draw_ply][55] + 600) / 1200.0 * this.contentWidth);
}
 // draw the close button
    this.close_left =(int) (1.5 * this.slider_height);
    this.close_right = this.close_left + this.slider_height;
    this.close_top = this.slider_height;
    this.close_bottom = this.slider_height + this.slider_height;

    canvas.drawLine(close_left, close_top, close_right, close_top, frame_slider_color);
    canvas.drawLine(close_right, close_top, close_right, close_bottom, frame_slider_color);
    canvas.drawLine(close_right, close_bottom, close_left, close_bottom, frame_slider_color);
    canvas.drawLine(close_left, close_bottom, close_left, close_top, frame_slider_color);
    canvas.drawLine(close_left, close_top, close_right, close_bottom, frame_slider_color);
    canvas.drawLine(close_left, close_bottom, close_right, close_top, frame_slider_color);

    // Mirrors the close button at the right edge; its bounds are refreshed on every draw, as the
    // close button's are.
    this.full_right = (int) (this.contentWidth - 1.5 * this.slider_height);
    this.full_left = this.full_right - this.slider_height;
    this.full_top = this.slider_height;
    this.full_bottom = this.slider_height + this.slider_height;

    int small_length = this.slider_height / 2;
    int half_small_length = (int)(small_length * .6);

    // In fullscreen, a short diagonal with corner marks pointing inward is drawn, inset by 18
    // pixels. Otherwise a full diagonal with corner brackets at both ends is drawn.
    if (this.is_full_screen == true) {
      canvas.drawLine(full_left + half_small_length, full_bottom - half_small_length, full_right - half_small_length, full_top + half_small_length, frame_slider_color);
      canvas.drawLine(full_left, full_bottom - half_small_length, full_left + half_small_length, full_bottom - half_small_length, frame_slider_color);
      canvas.drawLine(full_left + half_small_length, full_bottom, full_left + half_small_length,  full_bottom - half_small_length, frame_slider_color);
      canvas.drawLine(full_right, full_top + half_small_length, full_right - half_small_length, full_top + half_small_length, frame_slider_color);
      canvas.drawLine(full_right - half_small_length, full_top, full_right - half_small_length, full_top + half_small_length, frame_slider_color);

    } else {
      canvas.drawLine(full_left, full_bottom, full_right, full_top, frame_slider_color);
      canvas.drawLine(full_left, full_bottom, full_left, full_bottom - small_length, frame_slider_color);
      canvas.drawLine(full_left, full_bottom, full_left + small_length, full_bottom, frame_slider_color);
      canvas.drawLine(full_right, full_top, full_right, full_top + small_length, frame_slider_color);
      canvas.drawLine(full_right, full_top, full_right - small_length, full_top, frame_slider_color);
    }

    if (this.has_sufficient_data == true) {
      // the box is one slider high around the vertical center
      int half_slider_high = this.slider_height/2;
      float mid_up = y_center - half_slider_high;
      float mid_down = y_center + half_slider_high;
      // The shape is a vertical tick at each of scores 51 to 55. A center line joins 51 to 52, top
      // and bottom lines join 52 to 54 to form the box, and a center line joins 54 to 55.
      canvas.drawLine(early_plausible_maximum_win_percentage_of_white, mid_up,
              early_plausible_maximum_win_percentage_of_white, mid_down, box_color);
      canvas.drawLine(early_plausible_maximum_win_percentage_of_white, y_center,
              mid_plausible_maximum_win_percentage_of_white, y_center, box_color);
      canvas.drawLine(mid_plausible_maximum_win_percentage_of_white, mid_up,
              mid_plausible_maximum_win_percentage_of_white, mid_down, box_color);
      canvas.drawLine(mid_plausible_maximum_win_percentage_of_white, mid_down,
              early_nmnl_maximum_win_percentage_of_white, mid_down, box_color);
      canvas.drawLine(mid_plausible_maximum_win_percentage_of_white, mid_up,
              early_nmnl_maximum_win_percentage_of_white, mid_up, box_color);
      canvas.drawLine(early_plausible_minimum_win_percentage_of_white, mid_up,
              early_plausible_minimum_win_percentage_of_white, mid_down, box_color);
      canvas.drawLine(early_nmnl_maximum_win_percentage_of_white, mid_up,
              early_nmnl_maximum_win_percentage_of_white, mid_down, box_color);
      canvas.drawLine(early_nmnl_maximum_win_percentage_of_white, y_center,
              mid_plausible_minimum_win_percentage_of_white, y_center, box_color);
      canvas.drawLine(mid_plausible_minimum_win_percentage_of_white, mid_up,
              mid_plausible_minimum_win_percentage_of_white, mid_down, box_color);

    }
    // frame around the graph and the percentage columns
    canvas.drawLine( 0, 0, 0, top_of_slider, frame_slider_color);
    // Vertical dividers at 1/12 and 11/12 of the width separate the percentage columns from the
    // bars.
    canvas.drawLine( (float) contentWidth * 1 /12, 0,
            (float) contentWidth * 1/12, top_of_slider, frame_slider_color);
    canvas.drawLine( 0, top_of_slider, contentWidth,
            top_of_slider, frame_slider_color);
    canvas.drawLine( contentWidth, top_of_slider,
            contentWidth, 0, frame_slider_color);
    canvas.drawLine( (float) contentWidth * 11/12, 0,
            (float) contentWidth * 11/12, top_of_slider, frame_slider_color);
    canvas.drawLine( contentWidth, 0, 0,
            0, frame_slider_color);

    // Ticks half a slider tall sit at 2/12 through 10/12 of the width, using the integer width/12.
    // Only even values from -4 to 4 are labeled, placed just left of their tick.
    for (int i = -4; i <= 4; i ++) {
      float start_x = (i + 6) * (contentWidth / 12);
      canvas.drawLine( start_x, 0, start_x,
              slider_height / 2, frame_slider_color);
      if ((i % 2) == 0) {
        int shift = (int)((i < 0) ? 2f * half_height_width_one_character :  half_height_width_one_character);
        // calculate shift for left negative numbers
        canvas.drawText( Integer.toString(i), start_x - shift - 2f, slider_height / 2, half_height_text_color);
      }
    }
  }
}
