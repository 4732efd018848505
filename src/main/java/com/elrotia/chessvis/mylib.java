/*
 * Provides static helpers for joining string or int arrays with a separator, mapping a status
 * number to a short emoji string, and setting a view's layout width and height in pixels,
 * optionally with a pixel text size. Every public sizing method passes straight to one private
 * method, so they all behave the same whatever view type their name suggests.
 */
package com.elrotia.chessvis;

import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Static helpers shared by the screens: joining arrays, the status emoji, and sizing views.
 */
public class mylib {
    /** Joins the first count entries of array with separator between them. */
    public static String implode_string_array_with_count(String separator, int count, String[] array) {
        // Separators go only between entries, so count 3 over {a,b,c} with ", " gives "a, b, c". A
        // count of 0 gives an empty string, and a count larger than the array's length throws
        // ArrayIndexOutOfBoundsException.
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (i > 0)
                joined.append(separator);
            joined.append(array[i]);
        }
        return joined.toString();
    }

    /**
     * Joins the whole array, so an empty array yields the empty string.
     */
    public static String implode(String separator, String[] array) {
        return implode_string_array_with_count(separator, array.length, array);
    }

    public static String implode_int_array(String separator, int[] array) {
        // Each int is converted with String.valueOf first, so {1,-2} with "," becomes "1,-2".
        String[] strings = new String[array.length];
        for (int i = 0; i < array.length; i++)
            strings[i] = String.valueOf(array[i]);
        return implode(separator, strings);
    }

    /** 1 solved or no errors, 2 a good move that continues, 3 a wrong move, 4 working. */
    public static String get_emoji(int which) {
        switch (which) {
            case 1: return "\u2705";
            case 2: return "\uD83D\uDC4D";
            case 3: return "\u274C";
            // Any value outside 1 to 3 lands here, not just 4, and only this result carries a
            // trailing space.
            default: return "\u23F3 ";
        }
    }

    /** Sets the view's layout size in pixels; 0 collapses it. */
    private static void set_width_height(View view, int width, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // A view that has not yet been given layout params gets a plain ViewGroup.LayoutParams,
        // and the two assignments below still run on it.
        if (params == null)
            params = new ViewGroup.LayoutParams(width, height);
        params.width = width;
        params.height = height;
        // setLayoutParams is called even when the existing object was edited in place, because
        // that call is what makes the view request a new layout.
        view.setLayoutParams(params);
    }

    /**
     * These public wrappers differ only in name: each accepts any View and forwards to
     * set_width_height.
     */
    public static void set_button_width_height(View view, int width, int height) {
        set_width_height(view, width, height);
    }

    public static void set_linear_layout_width_height(View view, int width, int height) {
        set_width_height(view, width, height);
    }

    public static void set_list_width_height(View view, int width, int height) {
        set_width_height(view, width, height);
    }

    public static void set_textview_width_height(View view, int width, int height) {
        set_width_height(view, width, height);
    }

    public static void set_checkbox_width_height(View view, int width, int height) {
        set_width_height(view, width, height);
    }

    public static void set_edit_width_height(View view, int width, int height) {
        set_width_height(view, width, height);
    }

    /** Sizes the view and sets its text size in pixels. */
    public static void set_textview_width_height_textsize(TextView view, int width, int height, float text_size) {
        set_width_height(view, width, height);
        // COMPLEX_UNIT_PX makes text_size a raw pixel count that is not scaled by density or by
        // the user's font scale.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, text_size);
    }
}
