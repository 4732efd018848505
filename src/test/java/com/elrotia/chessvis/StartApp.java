/*
 * Drives the app by hand rather than checking it: it starts a ChessvisServer on port 8080, points
 * the two saved name-check URLs at it, launches MainMenuActivity in Robolectric and then follows
 * the list taps given in the tap system property. Each screen reached goes through show, which
 * idles the main looper so server replies can land, lays the window out at 480 by 800, prints its
 * visible texts and writes a PNG numbered by its step. first_list and print_texts both walk the
 * view tree depth first.
 */
package com.elrotia.chessvis;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import standin.ChessvisServer;

/**
 * README's start, not a test: runs the app in Robolectric from MainMenuActivity against the
 * stand-in server on port 8080 (the app's default address; the lichess and chess.com name checks
 * are pointed at it too), prints each screen's texts and saves
 * it as target/screen-N.png. -Dtap=2,0 taps row 2 of the first list, then row 0 of the next screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // The server is stopped in the finally block, so the port is freed even when a tap or a
        // launch throws.
        ChessvisServer server = new ChessvisServer(8080);
        // the lichess and chess.com name checks go to the stand-in too
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("chessvispref", 0).edit()
                .putString("lichess_url", server.url() + "lichess/user/").putString("chesscom_url", server.url() + "chesscom/player/").commit();
        try {
            Activity screen = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
            show(screen, 0);
            // An absent property splits to a single empty string, which the loop's isEmpty test
            // stops at once, so only screen 0 is shown; "2,0" gives two taps and screens 1 and 2.
            String[] taps = System.getProperty("tap", "").split(",");
            for (int n = 0; n < taps.length && !taps[n].isEmpty(); n++) {
                ListView list = first_list(screen.getWindow().getDecorView());
                // In Robolectric the tap only records the Intent the list's listener starts; the
                // next activity is built by hand below.
                list.performItemClick(null, Integer.parseInt(taps[n].trim()), 0);
                Intent next = shadowOf(screen).getNextStartedActivity();
                // The class named in the Intent's component is loaded by reflection and built with
                // that same Intent, so the extras the tapped row set reach the new screen. If the
                // tap started no activity, next is null and the run ends with an exception.
                screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                show(screen, n + 1);
            }
        } finally {
            server.stop();
        }
    }

    private static void show(Activity screen, int n) throws Exception {
        // One hundred rounds of idling plus 20 ms sleeps give replies about two seconds to arrive;
        // anything later is missed and the screen is captured as it stands.
        for (int i = 0; i < 100; i++) {             // lets the server's replies arrive
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        View root = screen.getWindow().getDecorView();
        // Exact measure specs, then a layout at the same 480 by 800, give every view its size
        // before drawing into a bitmap of that size.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        System.out.println("== " + screen.getClass().getSimpleName());
        print_texts(root);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // FileOutputStream throws if the target directory does not exist, which ends the run.
        try (FileOutputStream out = new FileOutputStream("target/screen-" + n + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * A view that is not VISIBLE is skipped together with its whole subtree; TextViews with empty
     * text, including Buttons and EditTexts, print nothing.
     */
    private static void print_texts(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print_texts(((ViewGroup) view).getChildAt(i));
    }

    /**
     * Depth-first search in child order that returns the first ListView found, or null when the
     * tree has none, in which case the next tap in start throws.
     */
    private static ListView first_list(View view) {
        if (view instanceof ListView)
            return (ListView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = first_list(((ViewGroup) view).getChildAt(i));
                if (list != null)
                    return list;
            }
        return null;
    }
}
