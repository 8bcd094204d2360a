/*
 * Drives MainActivity's session list through Robolectric against the test server: signing in,
 * scrolling and paging, refreshing, searching and leaving search, and error alerts, plus direct
 * checks on ServiceCallManager, SessionsList paging and RenbenorException alerts. Most tests start
 * through launch, which waits for at least 100 session titles, then read rows back both from the
 * adapter and from on-screen views reached by scrolling with row. Tests that need more data write
 * session files into the server's data copy with addSession and delete them in a finally block, so
 * later tests see the original data. All waiting idles the main looper while background requests
 * finish.
 */
package com.renbenor.androidclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ActionMenuView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.renbenor.androidapp.R;
import com.renbenor.androidclient.activity.MainActivity;
import com.renbenor.androidclient.browser.adapters.AdapterVideoList;
import com.renbenor.androidclient.browser.data.SessionsList;
import com.renbenor.androidclient.browser.data.VideoListItemInfo;
import com.renbenor.androidclient.common.CommonConstants;
import com.renbenor.androidclient.communication.RequestResultsListener;
import com.renbenor.androidclient.communication.ResponseResults;
import com.renbenor.androidclient.communication.ServiceCallManager;
import com.renbenor.androidclient.util.RenbenorException;
import com.renbenor.androidclient.util.RenbenorPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** Home list jobs (issue 4): start, browse with paging, refresh, search, leaving search, error alerts. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class HomeListTest extends AppTestBase {
    /**
     * Present in the full list but not in the search results below, so its presence tells the two
     * apart.
     */
    private static final String LIVE = "Live: Night Sky Tonight";
    private MainActivity activity;
    private ListView list;

    /** Start: capabilities, login check, menu by access, and the list. */
    @Test
    public void start() throws Exception {
        // Signing in first stores the cookie before MainActivity sends its first requests.
        signIn("alice", "alice-pass");
        launch();
        Menu menu = menu();
        // The menu is built before the access answer arrives, so the remote-recorder item turning
        // visible is what marks the check as done.
        waitFor("the access check", () -> menu.findItem(R.id.MenuAction_RemoteRecorder).isVisible());

        assertEquals("6.0.0", RenbenorPreferences.instance().getServerVersion());
        // Confirms the password log-on call reached the server, not just that the menu changed.
        assertTrue(server.getRequestPaths().contains("/Renbenor/PublicAPI/4.2/Auth.svc/json/LogOnWithPassword"));
        assertFalse(menu.findItem(R.id.MenuAction_SignIn).isVisible());
        assertTrue(menu.findItem(R.id.MenuAction_SignOut).isVisible());
        assertTrue(menu.findItem(R.id.upload).isVisible());
        assertEquals("All sessions", activity.getActionBar().getTitle());
        assertTrue(titles().contains("Orbit Planning Notes"));
    }

    /** Browse: separators, row fields, thumbnail, watched progress, and the next page near the end. */
    @Test
    public void browseShowsRowsAndPagesNearTheEnd() throws Exception {
        String cookie = signIn("alice", "alice-pass");
        // Records 2 seconds of watching before launch, so the list's first load already carries
        // the progress shown for that session.
        watch(cookie, "aada8592-c1d5-4403-b4b2-80b0879d54b1", 2);
        launch();
        waitFor("the signed-in list", () -> titles().contains("Orbit Planning Notes"));
        // While more pages remain the last row has view type 3; once the second page is in, the
        // last row is expected to be type 0.
        assertEquals(3, adapter().getItemViewType(adapter().getCount() - 1));

        assertEquals("Today", text(row(0), R.id.Browser_VideoItemSeparatorText));
        // Separator rows have no session data, so walking forward from row 1 stops at the next
        // separator, the one after today's sessions.
        int yesterday = 1;
        while (adapter().getVideoListItem(yesterday).videoListItemData != null) {
            yesterday++;
        }
        assertEquals("Yesterday", text(row(yesterday), R.id.Browser_VideoItemSeparatorText));
        View live = row(position(LIVE));
        assertEquals(LIVE, text(live, R.id.Browser_VideoTitle));
        assertEquals("Observing Techniques", text(live, R.id.Browser_VideoFolder));
        assertEquals("Erin Fox", text(live, R.id.Browser_VideoOwner));
        // A live session shows LIVE in place of a duration; its progress view is INVISIBLE,
        // keeping its space, while a missing badge is GONE.
        assertEquals("LIVE", text(live, R.id.Browser_VideoDuration));
        assertEquals(View.VISIBLE, live.findViewById(R.id.Browser_VideoLiveBadge).getVisibility());
        assertEquals(View.INVISIBLE, live.findViewById(R.id.Browser_VideoProgressView).getVisibility());
        waitForImage((ImageView) live.findViewById(R.id.Browser_VideoThumbnailImage));
        assertTrue(server.getRequestPaths().contains("/Renbenor/Pages/Viewer/Image.aspx"));

        View tides = row(position("Tides and the Moon"));
        assertEquals("Tides and the Moon", text(tides, R.id.Browser_VideoTitle));
        assertEquals("Carlos Diaz", text(tides, R.id.Browser_VideoOwner));
        assertEquals(View.VISIBLE, tides.findViewById(R.id.Browser_VideoHasCaptions).getVisibility());
        assertEquals(View.VISIBLE, tides.findViewById(R.id.Browser_VideoProgressView).getVisibility());
        assertEquals(View.GONE, tides.findViewById(R.id.Browser_VideoLiveBadge).getVisibility());
        assertFalse(text(tides, R.id.Browser_VideoDuration).isEmpty());
        float full = activity.getResources().getDimension(R.dimen.video_list_progress_width);
        // The bar is expected at 0.4 of the full width, truncated to int; a full width of 150 px,
        // for example, gives 60.
        assertEquals((int) (full * 0.4f), tides.findViewById(R.id.Browser_VideoProgressBar).getLayoutParams().width);

        // Scrolling to the last row is what asks for the next page.
        row(adapter().getCount() - 1);
        waitFor("the second page", () -> titles().size() == 112);
        // Comparing with the set size checks that no session came twice across the two pages.
        assertEquals(112, new HashSet<>(titles()).size());
        assertEquals(0, adapter().getItemViewType(adapter().getCount() - 1));
        int last = adapter().getCount() - 1;
        while (adapter().getVideoListItem(last).videoListItemData != null) {
            last--;
        }
        // Older separators are expected as a capitalized month name followed by a year starting
        // with 20.
        assertTrue(text(row(last), R.id.Browser_VideoItemSeparatorText).matches("[A-Z][a-z]+ 20\\d\\d"));
    }

    /** Refresh: the menu item reloads from page 0 and shows a session added on the server since. */
    @Test
    public void refreshShowsSessionAddedSince() throws Exception {
        launch();
        String id = "0a0a0a0a-1111-4222-8333-444455556666";
        addSession(id, "Freshly Added Talk", "now-1m", "", null);
        try {
            // The session was written after the list loaded, so it must not show until a refresh.
            assertFalse(titles().contains("Freshly Added Talk"));
            // Row 1 is checked before and after: the added session, with no presenters, takes that
            // place and its owner text is empty.
            assertEquals("Erin Fox", text(row(1), R.id.Browser_VideoOwner));
            shadowOf(activity).clickMenuItem(R.id.MenuAction_Refresh);
            waitFor("the added session", () -> titles().contains("Freshly Added Talk"));
            assertEquals("Freshly Added Talk", text(row(1), R.id.Browser_VideoTitle));
            assertEquals("", text(row(1), R.id.Browser_VideoOwner));
        } finally {
            removeSession(id);
        }
    }

    /** Search: highlighted matches with context rows, a tap on one seeks early; a query with no match. */
    @Test
    public void searchShowsMatchesWithContextRows() throws Exception {
        String id = "0b0b0b0b-1111-4222-8333-444455556666";
        // Each captions line is seconds, a bar, then text; both lines contain quasar, so the
        // search should give the session row plus two context rows.
        addSession(id, "Rings & Moons", "day-2 10:00", "Erin Fox", "12.0|Quasar light\n42.0|Jets from a quasar core\n");
        try {
            launch();
            SearchView search = submit("quasar");
            // Three rows: the session at 0 and the two caption matches at 1 and 2, in caption
            // order.
            waitFor("the search result", () -> adapter().getCount() == 3);
            assertEquals("Search results", activity.getActionBar().getTitle());
            assertEquals("Rings & Moons", text(row(0), R.id.Browser_VideoTitle));
            View context = row(2);
            TextView term = (TextView) context.findViewById(R.id.Browser_VideoSearchTerm);
            assertEquals("Jets from a quasar core", term.getText().toString());
            // In "Jets from a quasar core" the word quasar spans characters 12 to 18, where the
            // bold from the match markup must sit.
            assertEquals(1, ((Spanned) term.getText()).getSpans(12, 18, StyleSpan.class).length);
            assertFalse(text(context, R.id.Browser_VideoTimeToSeek).isEmpty());
            ImageView thumb = (ImageView) context.findViewById(R.id.Browser_VideoThumbnailImage);
            waitForImage(thumb);

            list.performItemClick(context, 2, 2);
            Intent player = shadowOf(activity).getNextStartedActivity();
            assertEquals(id, player.getStringExtra(CommonConstants.INTENT_PARAM_DELIVERY_ID));
            // The caption is at 42.0 seconds and the tap is expected to seek to 37.0, 5 seconds
            // before it.
            assertEquals(37.0, player.getDoubleExtra(CommonConstants.INTENT_PARAM_SEEK_TIME, -1), 0.001);

            search.setQuery("zzqxv", true);
            // View type 4 is the empty row; for the second query the text must change as well,
            // since the type alone stays 4.
            waitFor("the empty result", () -> adapter().getItemViewType(0) == 4);
            assertEquals("No sessions found for zzqxv.", text(row(0), R.id.Browser_NoVideos));
            search.setQuery("wombat", true);
            waitFor("the second empty result", () -> adapter().getItemViewType(0) == 4
                    && text(row(0), R.id.Browser_NoVideos).equals("No sessions found for wombat."));
        } finally {
            removeSession(id);
        }
    }

    /** Leave search: the close button and Back each return to the full list. */
    @Test
    public void closeButtonAndBackLeaveSearch() throws Exception {
        launch();
        SearchView search = submit("orbit");
        waitFor("the search result", () -> !titles().contains(LIVE) && adapter().getCount() > 1);
        // The close button is the platform's own view inside SearchView, looked up by its system
        // id.
        View close = search.findViewById(Resources.getSystem().getIdentifier("search_close_btn", "id", "android"));
        // The first click clears the query; the second, on empty text, closes the search view.
        close.performClick();
        close.performClick();
        waitFor("the full list after close", () -> titles().contains(LIVE));
        assertEquals("All sessions", activity.getActionBar().getTitle());
        // Leaving search must not append the full list to what was shown, so every title stays
        // unique.
        assertEquals(titles().size(), new HashSet<>(titles()).size());

        submit("orbit");
        waitFor("the search result", () -> !titles().contains(LIVE) && adapter().getCount() > 1);
        // Back is sent as a down and an up event and must leave search rather than finish the
        // activity.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        waitFor("the full list after Back", () -> titles().contains(LIVE));
        assertFalse(activity.isFinishing());
        assertEquals(titles().size(), new HashSet<>(titles()).size());
    }

    /** Error alerts: a list request that fails shows error 705; closing it empties the pending list. */
    @Test
    public void failingListShowsAlertAndClosingEmptiesList() throws Exception {
        int deadPort;
        // Port 0 gets a free port from the system; closing the socket at once leaves nothing
        // listening there, so every request fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            deadPort = socket.getLocalPort();
        }
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("current_server", "localhost:" + deadPort).commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = (ListView) activity.findViewById(R.id.Browser_VideoListView);
        // ProgressDialog is itself an AlertDialog, so a loading dialog is skipped until the error
        // alert appears.
        waitFor("the alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Error:705", shadowOf(alert).getTitle().toString());
        assertEquals("The session list could not be loaded.", shadowOf(alert).getMessage().toString());
        assertEquals("Close", alert.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Closing the alert leaves a single empty-list row in place of the list that was being
        // loaded.
        waitFor("the empty list", () -> adapter().getCount() == 1 && adapter().getItemViewType(0) == 4);
        assertEquals("No sessions found.", text(row(0), R.id.Browser_NoVideos));
        assertFalse(activity.isFinishing());
    }

    /** The manager behind the list: a second run while one is going leaves the first caller's report, and a
     * later run on the same manager does not report the earlier failure. */
    @Test
    public void serviceCallManagerReportsEachRunToItsCallerWithItsOwnStatus() throws Exception {
        launch();
        ServiceCallManager manager = new ServiceCallManager();
        final RequestResultsListener[] call = new RequestResultsListener[1];
        final List<String> done = new ArrayList<>();
        // The request hands its listener to the test, so each call ends only when the test calls
        // onComplete.
        manager.addCallRequest(listener -> { call[0] = listener; return null; }, results -> { });
        manager.run(null, 0, results -> done.add("first " + results.getResponseCode()));
        try {
            // A second run while the first is going may throw; either way its listener must never
            // be told anything.
            manager.run(null, 0, results -> done.add("second " + results.getResponseCode()));
        } catch (RenbenorException busy) {
            // the first run is still going
        }
        // Completing with 500 must reach the first caller only, as its own status.
        call[0].onComplete(new ResponseResults(500));
        manager.addCallRequest(listener -> { call[0] = listener; return null; }, results -> { });
        // The third run starts after the 500 failure and must report ok, not carry the earlier
        // failure.
        manager.run(null, 0, results -> done.add("third " + (results.hasFailed() ? "failed" : "ok")));
        call[0].onComplete(new ResponseResults(200));
        assertEquals(Arrays.asList("first 500", "third ok"), done);
    }

    /**
     * Paging: a total that changed on the server restarts from page 0, and a page asked for while
     * that restart runs is not sent beside it; a page asked for past the last one leaves the list
     * free for the next update.
     */
    @Test
    public void pagingRestartsOnANewTotalAndStopsAfterTheLastPage() throws Exception {
        launch();
        SessionsList sessions = new SessionsList();
        int[] calls = {0};
        // Each callback of updateList adds one to calls, and the waits below count on that.
        sessions.updateList(null, SessionsList.SessionsSortOrder.Date, results -> calls[0]++);
        waitFor("the first page", () -> calls[0] == 1);
        String id = "0c0c0c0c-1111-4222-8333-444455556666";
        // Adding a session changes the server's total, which the next page request is expected to
        // notice.
        addSession(id, "Added While Paging", "now-1m", "", null);
        try {
            int total = sessions.getSessions().size();
            // Because the total changed, this page request is expected to restart from page 0 and
            // give the second callback.
            sessions.loadNextPage();
            waitFor("the restarted first page", () -> calls[0] == 2);
            sessions.loadNextPage();
            waitFor("all sessions", sessions::hasAllData);
            assertTrue(sessions.getSessions().size() > total);

            // Asking for a page past the last must not block the update that follows, which is
            // expected to give the fourth callback.
            sessions.loadNextPage();
            sessions.updateList(null, SessionsList.SessionsSortOrder.Date, results -> calls[0]++);
            waitFor("the update", () -> calls[0] == 4);
        } finally {
            removeSession(id);
        }
    }

    /** Error alerts: two errors reported before the first alert is up show one alert. */
    @Test
    public void errorsInQuickSuccessionShowOneAlert() throws Exception {
        launch();
        for (int i = 0; i < 2; i++) {
            try {
                // Both errors are processed before the main looper runs, so both alerts are asked
                // for before either is shown.
                RenbenorException.throwException(712, "link %d", i);
            } catch (RenbenorException e) {
                e.processException();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        int showing = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            showing += dialog.isShowing() ? 1 : 0;
        }
        assertEquals(1, showing);
    }

    // ---------------------------------------------------------------- helpers

    private void launch() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = (ListView) activity.findViewById(R.id.Browser_VideoListView);
        // 100 titles is the least the first page is expected to bring.
        waitFor("the first page", () -> titles().size() >= 100);
    }

    /** The action bar's menu, as MainActivity filled it. */
    private Menu menu() {
        // The first ActionMenuView found depth-first under the window's decor view holds the
        // action bar's items.
        return find(activity.getWindow().getDecorView(), ActionMenuView.class).getMenu();
    }

    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        // The instanceof test in the condition ends the loop at once for views that hold no
        // children.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps the action bar's search item and submits the query in its SearchView. */
    private SearchView submit(String query) {
        // The search item must be expanded before its SearchView takes a query.
        menu().performIdentifierAction(R.id.search, 0);
        SearchView search = (SearchView) menu().findItem(R.id.search).getActionView();
        search.setQuery(query, true);
        return search;
    }

    private AdapterVideoList adapter() {
        return (AdapterVideoList) list.getAdapter();
    }

    /** Titles of the session rows the adapter holds (context rows and separators left out). */
    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        // adapter() is checked each turn, since before the first load the list may have no
        // adapter.
        for (int i = 0; adapter() != null && i < adapter().getCount(); i++) {
            VideoListItemInfo item = adapter().getVideoListItem(i);
            // Separators have no data and context rows are child items; both are left out.
            if (item != null && item.videoListItemData != null && !item.videoListItemData.mIsChildItem) {
                titles.add(item.videoListItemData.mSessionName);
            }
        }
        return titles;
    }

    private int position(String title) {
        for (int i = 0; i < adapter().getCount(); i++) {
            VideoListItemInfo item = adapter().getVideoListItem(i);
            if (item != null && item.videoListItemData != null && title.equals(item.videoListItemData.mSessionName)) {
                return i;
            }
        }
        // -1 when no row has that title.
        return -1;
    }

    /** Scrolls the list to the row and returns its view. */
    private View row(int position) throws Exception {
        // setSelection alone does not lay the row out, so the wait runs the looper until it is
        // between the first and last visible positions.
        list.setSelection(position);
        waitFor("row " + position, () -> position >= list.getFirstVisiblePosition() && position <= list.getLastVisiblePosition());
        // Children are indexed from the first visible row, not from adapter position 0.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Picasso batches its results on a delayed message, so the clock is moved on while waiting. */
    private static void waitForImage(ImageView image) throws Exception {
        waitFor("the thumbnail", () -> {
            // Each turn moves the looper clock on 250 ms so the delayed delivery of images is run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return image.getDrawable() != null;
        });
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The player's part: the user watched the session up to the given second. */
    private static void watch(String cookie, String deliveryId, int seconds) throws Exception {
        String info = read(open("/Renbenor/PublicAPI/4.1/TabletDeliveryInfo?DeliveryId=" + deliveryId, cookie));
        // The (?s) flag lets .* cross line breaks; when no InvocationID is found, replaceAll
        // returns the whole response unchanged.
        String invocation = info.replaceAll("(?s).*\"InvocationID\":\"([^\"]+)\".*", "$1");
        // The span's playback start is sent as the point the user watched up to.
        read(open("/Renbenor/PublicAPI/4.1/AnalyticsSpan?invocationId=" + invocation + "&spanPlaybackStart=" + seconds, cookie));
    }

    private static HttpURLConnection open(String path, String cookie) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("https://" + HOST + path).openConnection();
        // Without a cookie the request goes out with no Cookie header.
        if (cookie != null) {
            c.setRequestProperty("Cookie", cookie);
        }
        return c;
    }

    private static String read(HttpURLConnection c) throws Exception {
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Adds a public completed session (with captions, if given) to the server's data copy. */
    private static void addSession(String id, String name, String start, String presenters, String captions) throws Exception {
        // A captions file is written only when captions are given; otherwise the session has none.
        if (captions != null) {
            Files.write(new File(dataDir, "sessions/" + id + ".captions").toPath(), captions.getBytes(StandardCharsets.UTF_8));
        }
        // Folder, creator, media files and thumbnail are fixed, so every added session is public,
        // completed, 60 seconds long and not downloadable; only name, start and presenters vary.
        Files.write(new File(dataDir, "sessions/" + id + ".properties").toPath(), ("name=" + name + "\nfolder=92cf1693-a94b-4e29-9d24-070aac8df1f9\npresenters=" + presenters + "\n"
                + "creator=alice\nstart=" + start + "\nduration=60.0\nstatus=completed\npublic=true\ndownload=false\n"
                + "mp4=sample.mp4\nios=hls/master.m3u8\ntablet=sample.mp4\nthumb=thumbs/red.png\n").getBytes(StandardCharsets.UTF_8));
    }

    private static void removeSession(String id) {
        // File.delete returns false on a missing file, so removing a session that had no captions
        // does not fail.
        new File(dataDir, "sessions/" + id + ".properties").delete();
        new File(dataDir, "sessions/" + id + ".captions").delete();
    }
}
