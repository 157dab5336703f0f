/*
 * Drives the app once under Robolectric with native graphics against the server at BASE_URL,
 * steered by the system properties type, tab, refresh, retry, tap and wait. The steps run in a
 * fixed order: type, tab, refresh, retry, settle, tap, wait. Between steps it lets time pass so
 * replies and images land. It then prints the tab count, each row's texts, the latest toast and
 * any dialog still showing, and writes target/screenshot.png.
 */
package com.miritro.livesports;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start (see README): runs the app in Robolectric against the match server, acts as the options
 * ask, prints each row and saves a screenshot. Not named like a test, so `mvn test` skips it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp")
public class RunApp {

    @Test
    public void run() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ListView list = activity.findViewById(R.id.listView);
        // Three seconds of real time for the first page and tabs to arrive.
        settle(3000);
        String type = System.getProperty("type");
        // One character at a time, so the search reacts per key as typing would.
        for (int i = 0; type != null && i < type.length(); i++) {
            ((EditText) activity.findViewById(R.id.searchInput)).append(type.substring(i, i + 1));
        }
        TabLayout tabs = activity.findViewById(R.id.tabItem);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // Exact match on the tab's text; no match, or no tab property, selects nothing.
            if (tabs.getTabAt(i).getText().toString().equals(System.getProperty("tab"))) {
                tabs.getTabAt(i).select();
            }
        }
        if (System.getProperty("refresh") != null) {
            activity.findViewById(R.id.refreshBtn).performClick();
        }
        if (System.getProperty("retry") != null) {
            // retry is seconds to wait before pressing the positive button; the latest dialog has
            // to be an androidx AlertDialog for the cast.
            Thread.sleep(1000 * Long.parseLong(System.getProperty("retry")));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        settle(2000);
        if (System.getProperty("tap") != null) {
            int row = Integer.parseInt(System.getProperty("tap"));
            // Position and id are both the row index; a row with an empty stream link starts
            // nothing.
            list.performItemClick(null, row, row);
            Intent started = shadowOf(activity).getNextStartedActivity();
            System.out.println("tap row " + row + " opens: " + (started == null ? "nothing" : started + " " + started.getExtras()));
            if (started != null) {
                // Builds the player so its VideoView receives the stream URI and headers.
                Robolectric.buildActivity(StreamPlayer.class, started).setup();
            }
        }
        if (System.getProperty("wait") != null) {
            // Advances looper time by wait seconds so timed work such as message fetches runs,
            // then settles for their replies.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(System.getProperty("wait"))));
            settle(2000);
        }
        System.out.println("tabs: " + tabs.getTabCount() + ", rows: " + list.getCount());
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println("row " + i + ": " + texts(list.getAdapter().getView(i, null, list)));
        }
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        View screen = activity.getWindow().getDecorView();
        // A bitmap the size of the window, filled by drawing the decor view.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View top = dialog.getWindow().getDecorView();
            System.out.println("dialog: " + texts(top));
            // The dialog has its own window, so it is drawn on top, centred: a 300-pixel-wide
            // dialog on a 400-pixel-wide screen shifts 50 pixels right.
            canvas.translate((screen.getWidth() - top.getWidth()) / 2f, (screen.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/screenshot.png");
    }

    /** Lets time pass on the main thread, so that replies and images arrive. */
    private static void settle(long millis) throws InterruptedException {
        // Alternates 20ms real sleeps with 20ms looper advances, so network threads run and their
        // callbacks get handled on the main thread.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /**
     * Collects the text of every TextView under view, depth-first, each in brackets; other leaves
     * add nothing.
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return "[" + ((TextView) view).getText() + "]";
        }
        StringBuilder all = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }
}
