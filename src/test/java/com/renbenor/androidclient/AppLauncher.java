/*
 * Starts MainActivity under Robolectric against the test server, waits for the session list and
 * then for its thumbnails, and prints the action bar title, the visible menu items and each list
 * row's visible texts. It then draws the whole window into a bitmap and saves it as
 * target/screen.png. Nothing is asserted; only waitFor can fail the run, on its time limit.
 */
package com.renbenor.androidclient;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.renbenor.androidapp.R;
import com.renbenor.androidclient.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start: MainActivity against the stand-in server, run by `mvn test -Dtest=AppLauncher`. It
 * prints what the screen shows and writes target/screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppLauncher extends AppTestBase {

    @Test
    public void launch() throws Exception {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.Browser_VideoListView);
        waitFor("the session list", () -> list.getChildCount() > 1);
        // Picasso hands its images over after a short delay of the main looper's clock.
        final long thumbnailsLoaded = System.currentTimeMillis() + 1500;
        // Each turn moves the looper clock on 100 ms, until 1.5 seconds of wall time have passed,
        // so messages posted with a delay in that time get run.
        waitFor("the thumbnails", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return System.currentTimeMillis() > thumbnailsLoaded;
        });

        System.out.println("== Title: " + activity.getActionBar().getTitle());
        Menu menu = menuOf(activity);
        StringBuilder items = new StringBuilder();
        // Hidden items are skipped, so the line shows what the action bar can offer.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                items.append(" [").append(menu.getItem(i).getTitle()).append(']');
            }
        }
        System.out.println("== Menu:" + items);
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("== Row " + i + ": " + texts(list.getChildAt(i)).trim());
        }

        View root = activity.getWindow().getDecorView();
        // The window must already have a size here; a zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== Screenshot: target/screen.png");
    }

    /**
     * Depth-first walk joining the text of each visible TextView, buttons included, each followed
     * by " | "; a hidden view yields nothing for itself and all it holds, and other leaves add
     * nothing.
     */
    private static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText() + " | ";
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }
}
