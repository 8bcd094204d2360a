package com.renbenor.androidclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.renbenor.androidapp.R;
import com.renbenor.androidclient.activity.MainActivity;
import com.renbenor.androidclient.activity.VideoPlayerActivity;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.time.Duration;

/** The video player's jobs against the stand-in server, with ExoPlayer loading the stand-in's media. */
@Config(qualifiers = "xlarge-land")
public class PlayerTest extends AppTestBase {
    private static final String ORBITS = "Orbits of the Inner Planets";

    private VideoPlayerActivity player;


    /** Taps the session's row in the home list and opens the player with the intent that tap started. */
    private VideoPlayerActivity openFromList(String name) throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        // The stored server keeps its protocol: the app strips it once at start, and "localhost:port" alone it reads as a scheme.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("current_server", "https://" + HOST).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ListView list = (ListView) main.findViewById(R.id.Browser_VideoListView);
        final int[] row = {-1};
        waitFor("the row " + name, () -> (row[0] = rowOf(list, name)) >= 0);
        list.performItemClick(list.getChildAt(row[0]), list.getFirstVisiblePosition() + row[0], 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        player = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
        return player;
    }

    private static int rowOf(ListView list, String name) {
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = (TextView) list.getChildAt(i).findViewById(R.id.Browser_VideoTitle);
            all.append(title == null ? "-" : title.getText()).append("|");
        }
        System.out.println("== rows " + list.getChildCount() + " " + all + " adapter " + list.getAdapter() + " " + (list.getAdapter() == null ? 0 : list.getAdapter().getCount()) + " h=" + list.getHeight());
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = (TextView) list.getChildAt(i).findViewById(R.id.Browser_VideoTitle);
            if (title != null && name.contentEquals(title.getText())) {
                return i;
            }
        }
        return -1;
    }

    /** Lets playback run for this much player time: the clock moves on while ExoPlayer's thread works. */
    private static void play(long ms) throws Exception {
        for (long t = 0; t < ms; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
    }

    private String text(int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    @Test
    public void opensFromListAndPlays() throws Exception {
        openFromList(ORBITS);
        final View splash = player.findViewById(R.id.VideoPlayer_SplashScreen);
        waitFor("the player prepared", () -> splash.getVisibility() == View.GONE);
        System.out.println("== len " + text(R.id.PlayBar_VideoTimeRemaining) + " played " + text(R.id.PlayBar_VideoTimePlayed));
        play(2000);
        System.out.println("== len " + text(R.id.PlayBar_VideoTimeRemaining) + " played " + text(R.id.PlayBar_VideoTimePlayed));
        System.out.println("== paths " + server.getRequestPaths());
    }
}
