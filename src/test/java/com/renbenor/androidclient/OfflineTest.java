/*
 * Robolectric tests drive the app's session list against a stub server and a fake download host,
 * following an offline download through enqueue, progress polling, completion, cancel, failure,
 * the offline list, delete, offline playback and the expiry checks run at start. Every test begins
 * signed in, with the main activity showing the ORBITS row. After each test the server's session
 * and settings files are copied back and the added second session is deleted, so edits made
 * through editServer do not reach the next test. The download helpers count host ids and server
 * spans before acting, so their waits look only at what that action added. App state is read
 * through the download manager singleton and, where it is private, through reflection.
 */
package com.renbenor.androidclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renbenor.androidapp.R;
import com.renbenor.androidclient.activity.MainActivity;
import com.renbenor.androidclient.activity.OfflineVideosActivity;
import com.renbenor.androidclient.activity.VideoPlayerActivity;
import com.renbenor.androidclient.browser.adapters.AdapterVideoList;
import com.renbenor.androidclient.browser.data.VideoListItemInfo;
import com.renbenor.androidclient.communication.RenbenorDLManager;
import com.renbenor.androidclient.communication.requests.SessionAvailabilityRequest;
import com.renbenor.androidclient.data.parsing.GetSessionsData_5_7;
import com.renbenor.androidclient.data.parsing.NewGetSessionsData;
import com.renbenor.androidclient.util.RenbenorTimeUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** Jobs 21-24: download, cancel, offline list, delete, offline play, verification of downloads. */
@Config(shadows = {DownloadHost.class, DownloadHost.Sleep.class}, qualifiers = "w360dp-h640dp")
public class OfflineTest extends AppTestBase {
    /** Downloadable, its availability window open for a year. */
    private static final String ORBITS = "dff536b4-c009-417a-b1d7-5327d85a6310";
    /** A second downloadable session that a test adds to the server's data. */
    private static final String SECOND = "5e0c2a4b-8d1f-4c3e-9a7b-2f6d8e1c0b94";
    // One day in milliseconds (24 × 60 × 60 × 1000), used to put the last verification two days
    // back.
    private static final long DAY = 86400000L;

    // Fake download host: it records the ids the app enqueues and the cursors the app's polls
    // receive, and tests set each id's state through running, fail and finish.
    private DownloadHost host;
    // Replaced by each startMain, so the helpers always work on the newest activity and its list.
    private MainActivity main;
    private ListView list;

    @Before
    public void signInAndStart() throws Exception {
        // Cleared before the host is made, so host.ids() starts from this test's own downloads;
        // enqueuedAfter(0) relies on that when it waits for exactly two ids.
        ShadowDownloadManager.reset();
        host = DownloadHost.of(context);
        signIn("alice", "alice-pass");
        startMain();
    }

    @After
    public void restoreServerData() throws Exception {
        // Copies the stub's sessions folder back over the data directory the server reads, undoing
        // availability edits made by a test.
        copyTree(new File(System.getProperty("stub.data", "stubs/server/data"), "sessions").toPath(), new File(dataDir, "sessions").toPath());
        copyTree(new File(System.getProperty("stub.data", "stubs/server/data"), "settings.properties").toPath(), new File(dataDir, "settings.properties").toPath());
        // Copying back does not remove a file a test added, so the second session's file is
        // deleted by hand.
        new File(dataDir, "sessions/" + SECOND + ".properties").delete();
    }

    @Test
    public void downloadShowsProgressThenMovesFilesAndShowsDone() throws Exception {
        View row = row(list, ORBITS);
        View downloadButton = row.findViewById(R.id.Offline_Download_Button);
        assertEquals(View.VISIBLE, downloadButton.getVisibility());
        // Counted before the click, so waitForAnalytics checks the first span recorded after this
        // download.
        int spans = server.getSpans().size();
        downloadButton.performClick();
        List<Long> ids = enqueuedAfter(0);
        assertTrue(dlm().downloadMetadataExists(ORBITS));
        // The download's metadata is saved to the 5_7 session file as soon as the download starts.
        assertTrue(new File(context.getFilesDir(), "sessionData.5_7.ser").exists());
        assertTrue(server.getRequestPaths().contains("/Renbenor/PublicAPI/4.1/SessionAvailability"));
        assertEquals(View.VISIBLE, row.findViewById(R.id.Offline_Cancel_Button).getVisibility());

        // Running before the system has learnt the size: the poll goes on to report progress.
        host.running(ids.get(1), 0, 0);
        int polls = host.polls().size();
        waitFor("two polls while the size is not known", () -> host.polls().size() >= polls + 2);
        // 500 of 1000 bytes gives the 50 per cent the progress bar is awaited at.
        host.running(ids.get(1), 500, 1000);
        ProgressBar progress = row.findViewById(R.id.Download_Progressbar);
        waitFor("progress", () -> progress.getProgress() == 50);
        finish(ids);
        // On completion the video is moved out of its download path. The thumbnail stays, and the
        // download path must no longer exist.
        waitFor("the move", () -> dlm().downloadedFileExists(ORBITS));
        assertTrue(new File(dlm().pathForSessionThumb(ORBITS)).exists());
        assertFalse(new File(dlm().pathForSessionDownload(ORBITS)).exists());
        assertEquals(context.getString(R.string.offline_download_finished),
                ((TextView) row.findViewById(R.id.Download_Complete_TextView)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.Download_Complete).getVisibility());
        // Advances the main looper's clock by ten seconds. Within that time the finished banner is
        // hidden and the Done button takes its place.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(View.GONE, row.findViewById(R.id.Download_Complete).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.Offline_Done_Button).getVisibility());
        waitForAnalytics(spans, ORBITS);
    }

    /** Availability and start dates as .NET writes them, with a time-zone offset after the UTC milliseconds. */
    @Test
    public void availabilityDatesWithAnOffsetKeepTheirTime() {
        SessionAvailabilityRequest request = new SessionAvailabilityRequest();
        // The offset after the milliseconds is ignored, because the milliseconds are already UTC.
        // In the second case the leading minus belongs to the number and the trailing one to the
        // offset, giving -1500.
        assertEquals(Long.valueOf(1500L), request.parseDate("/Date(1500+0100)/"));
        assertEquals(Long.valueOf(-1500L), request.parseDate("/Date(-1500-0500)/"));
        assertEquals(1500L, RenbenorTimeUtils.parseJSONTime("/Date(1500+0100)/").getTimeInMillis());
    }

    @Test
    public void sessionTheServerReportsUnavailableIsRefusedWith730() throws Exception {
        // Moves the session's availability end from a year ahead to a day ago, so the server
        // reports the session unavailable.
        editServer("sessions/" + ORBITS + ".properties", "availableUntil=day+365 00:00", "availableUntil=day-1 00:00");
        View row = row(list, ORBITS);
        row.findViewById(R.id.Offline_Download_Button).performClick();
        // The expected alert text is the first entry of the error730 array with a full stop added.
        String alert730 = context.getResources().getStringArray(R.array.error730)[0] + ".";
        waitFor("the 730 alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && alert730.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        assertFalse(dlm().downloadMetadataExists(ORBITS));
        // The host holds one id, not the two that a started download enqueues.
        assertEquals(1, host.ids().size());
        assertEquals(View.VISIBLE, row.findViewById(R.id.Offline_Error_Button).getVisibility());
    }

    @Test
    public void failedDownloadShowsTheErrorAndEndsItsPoll() throws Exception {
        View row = row(list, ORBITS);
        row.findViewById(R.id.Offline_Download_Button).performClick();
        // Index 1 is the video download; failing it must show the row's error button and end the
        // poll.
        host.fail(enqueuedAfter(0).get(1));
        waitFor("the download error", () -> row.findViewById(R.id.Offline_Error_Button).getVisibility() == View.VISIBLE);
        // Each cursor handed to a poll must be closed once the poll stops.
        waitFor("the poll's cursor closed", () -> host.polls().stream().allMatch(Cursor::isClosed));
    }

    @Test
    public void sessionGoneFromTheServerShowsTheDownloadError() throws Exception {
        View row = row(list, ORBITS);
        // The server no longer knows the session when Download is pressed, so no metadata may be
        // saved.
        assertTrue(new File(dataDir, "sessions/" + ORBITS + ".properties").delete());
        row.findViewById(R.id.Offline_Download_Button).performClick();
        waitFor("the download error", () -> row.findViewById(R.id.Offline_Error_Button).getVisibility() == View.VISIBLE);
        assertFalse(dlm().downloadMetadataExists(ORBITS));
    }

    @Test
    public void sessionGoneBeforeItsAvailabilityCheckShowsTheDownloadError() throws Exception {
        View row = row(list, ORBITS);
        row.findViewById(R.id.Offline_Download_Button).performClick();
        // Waits for the delivery info request and then a little longer before deleting the
        // session. Even so, the availability request is still made, and the missing session shows
        // the error.
        waitFor("the delivery info asked", () -> server.getRequestPaths().contains("/Renbenor/PublicAPI/4.1/TabletDeliveryInfo"));
        Thread.sleep(500);
        assertTrue(new File(dataDir, "sessions/" + ORBITS + ".properties").delete());
        waitFor("the download error", () -> row.findViewById(R.id.Offline_Error_Button).getVisibility() == View.VISIBLE);
        assertTrue(server.getRequestPaths().contains("/Renbenor/PublicAPI/4.1/SessionAvailability"));
        assertFalse(dlm().downloadMetadataExists(ORBITS));
    }

    @Test
    public void cancelRemovesTheDownloadAndTheRowOffersDownloadAgain() throws Exception {
        View row = row(list, ORBITS);
        row.findViewById(R.id.Offline_Download_Button).performClick();
        List<Long> ids = enqueuedAfter(0);
        row.findViewById(R.id.Offline_Cancel_Button).performClick();
        // Cancel removes the video id from the host; the one id left is not it.
        assertEquals(1, host.ids().size());
        assertFalse(host.ids().contains(ids.get(1)));
        assertFalse(dlm().downloadMetadataExists(ORBITS));
        assertEquals(View.VISIBLE, row.findViewById(R.id.Offline_Download_Button).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.Offline_Cancel_Button).getVisibility());
        // A poll that sees an empty cursor has found the download gone. The test waits for such a
        // poll and for every cursor to be closed.
        waitFor("the poll ended with its cursor closed", () -> host.polls().stream().anyMatch(c -> c.getCount() == 0)
                && host.polls().stream().allMatch(Cursor::isClosed));
    }

    @Test
    public void offlineListShowsDownloadsWithLocalThumbnailsAndDateSeparators() throws Exception {
        ListView offline = openOfflineList().findViewById(R.id.Browser_VideoListView);
        // With no downloads, the offline list shows a single child holding the no-videos icon.
        waitFor("the empty list", () -> offline.getChildCount() == 1);
        assertNotNull(offline.getChildAt(0).findViewById(R.id.Offline_NoVideos_Icon));

        download(ORBITS);
        ListView filled = openOfflineList().findViewById(R.id.Browser_VideoListView);
        waitFor("the download", () -> row(filled, ORBITS) != null);
        // The first child is a date separator; a download made today is filed under "Today".
        assertEquals("Today", ((TextView) filled.getChildAt(0).findViewById(R.id.Browser_VideoItemSeparatorText)).getText());
        View row = row(filled, ORBITS);
        assertEquals("Orbits of the Inner Planets", ((TextView) row.findViewById(R.id.Browser_VideoTitle)).getText().toString());
        // The thumbnail's URI is read from the image view's private mUri field and must point at
        // the local thumbnail file, not at the server.
        assertEquals(Uri.parse(dlm().pathForSessionThumb(ORBITS)),
                ReflectionHelpers.getField(row.findViewById(R.id.Browser_VideoThumbnailImage), "mUri"));
        assertEquals(View.VISIBLE, row.findViewById(R.id.Offline_Delete_Button).getVisibility());
    }

    @Test
    public void deleteAsksThenYesRemovesFilesAndMetadataAndNoKeeps() throws Exception {
        download(ORBITS);
        ListView offline = openOfflineList().findViewById(R.id.Browser_VideoListView);
        waitFor("the download", () -> row(offline, ORBITS) != null);
        row(offline, ORBITS).findViewById(R.id.Offline_Delete_Button).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.confirm_offline_delete_message, "Orbits of the Inner Planets"),
                shadowOf(ask).getMessage().toString());
        // No closes the dialog and keeps the downloaded file.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ask.isShowing());
        assertTrue(dlm().downloadedFileExists(ORBITS));

        row(offline, ORBITS).findViewById(R.id.Offline_Delete_Button).performClick();
        // Yes removes the video, the thumbnail and the metadata, and the list falls back to its
        // single empty-state child.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dlm().downloadedFileExists(ORBITS));
        assertFalse(new File(dlm().pathForSessionThumb(ORBITS)).exists());
        assertFalse(dlm().downloadMetadataExists(ORBITS));
        waitFor("the empty list", () -> offline.getChildCount() == 1
                && offline.getChildAt(0).findViewById(R.id.Offline_NoVideos_Icon) != null);
    }

    @Test
    public void tapPlaysTheLocalFileWithoutTheServer() throws Exception {
        download(ORBITS);
        OfflineVideosActivity offline = openOfflineList();
        // Request count taken before the tap. An equal count after playback shows the local file
        // was played with no server call.
        int served = server.getRequestPaths().size();
        VideoPlayerActivity player = play(offline);
        assertEquals(Uri.parse(dlm().pathForSessionVideo(ORBITS)), playing(player));
        assertEquals(served, server.getRequestPaths().size());
    }

    @Test
    public void expiredDownloadsDoNotPlay() throws Exception {
        download(ORBITS);
        OfflineVideosActivity offline = openOfflineList();
        // stored returns the object held in the manager's list, so changing its field here changes
        // what the app checks. A verification expiry one second in the past asks for verification
        // and keeps the file.
        stored(ORBITS).mAvailabilityVerificationExpirationTime = System.currentTimeMillis() - 1000;
        VideoPlayerActivity player = play(offline);
        assertEquals(context.getString(R.string.verification_needed_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(playing(player));
        assertTrue(dlm().downloadedFileExists(ORBITS));

        // An availability window that ended one second ago refuses playback and deletes both the
        // file and its metadata.
        stored(ORBITS).mAvailabilityWindowEndTime = System.currentTimeMillis() - 1000;
        player = play(offline);
        assertEquals(context.getString(R.string.video_not_available),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(playing(player));
        assertFalse(dlm().downloadedFileExists(ORBITS));
        assertFalse(dlm().downloadMetadataExists(ORBITS));
    }

    @Test
    public void signInVerifiesDownloadsAndRenewsTheirExpiry() throws Exception {
        // The second session is a copy of ORBITS under another name. startMain runs again so the
        // list shows it.
        String orbits = new String(Files.readAllBytes(new File(dataDir, "sessions/" + ORBITS + ".properties").toPath()), StandardCharsets.UTF_8);
        Files.write(new File(dataDir, "sessions/" + SECOND + ".properties").toPath(),
                orbits.replace("name=Orbits of the Inner Planets", "name=Orbits Again").getBytes(StandardCharsets.UTF_8));
        startMain();
        download(ORBITS);
        download(SECOND);
        // Makes the second session unavailable and raises the offline expiry from 1440 to 50000
        // minutes. ORBITS's verification is made out of date, and the last verification is put two
        // days back, so the next start must verify.
        editServer("sessions/" + SECOND + ".properties", "availableUntil=day+365 00:00", "availableUntil=day-1 00:00");
        editServer("settings.properties", "offlineContentExpirationMinutes=1440", "offlineContentExpirationMinutes=50000");
        stored(ORBITS).mAvailabilityVerificationExpirationTime = System.currentTimeMillis() - 1000;
        dlm().setLastVerification(System.currentTimeMillis() - 2 * DAY);

        long before = System.currentTimeMillis();
        startMain();
        waitFor("the unavailable download removed", () -> !dlm().downloadMetadataExists(SECOND));
        assertFalse(dlm().downloadedFileExists(SECOND));
        // 50000 minutes × 60000 ms is 3,000,000,000 ms, which is past the int range, hence the
        // long literal. The renewed expiry must be at least that far after the restart.
        waitFor("the expiry renewed", () -> stored(ORBITS).mAvailabilityVerificationExpirationTime >= before + 50000 * 60000L);
        assertFalse(dlm().sessionHasExpired(ORBITS));
        assertTrue(dlm().getLastVerification() >= before);
    }

    @Test
    public void upgradeWithoutRoomForTheDownloadsDropsThem() throws Exception {
        NewGetSessionsData old = new NewGetSessionsData();
        old.mDeliveryID = ORBITS;
        // Empty presenter name lists instead of null, so the old record can be written and read
        // back.
        old.mPresenterFirstNames = new ArrayList<>();
        old.mPresenterLastNames = new ArrayList<>();
        // Writes the older 5_5 session file with one download entry, as an earlier install would
        // have left it.
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput("sessionData.5_5.ser", 0))) {
            out.writeObject(new ArrayList<>(Collections.singletonList(old)));
        }
        Files.write(new File(dlm().pathForSessionDownload(ORBITS)).toPath(), new byte[100]);
        // Reports the data directory as 100 blocks with none free or available, so there is no
        // room to carry the download over.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 0, 0);
        restartApp();
        // After the upgrade the old file is gone, and ORBITS has no metadata left.
        assertFalse(context.getFileStreamPath("sessionData.5_5.ser").exists());
        assertFalse(dlm().downloadMetadataExists(ORBITS));
    }

    @Test
    public void startClosesTheFilesItReads() throws Exception {
        // Sets the last verification to now before the restart.
        dlm().setLastVerification(System.currentTimeMillis());
        // Three bytes are not a valid serialized list. Start must give an empty offline list and
        // leave no .ser file open.
        Files.write(new File(context.getFilesDir(), "sessionData.5_7.ser").toPath(), new byte[] {1, 2, 3});
        restartApp();
        assertTrue(dlm().getOfflineSessionList().isEmpty());
        assertEquals(Collections.emptyList(), openFiles());
    }

    /** A new process: the download manager is made anew as the app starts. */
    private void restartApp() throws Exception {
        // Clears the static field that holds the manager, dropping its in-memory lists before the
        // main activity is rebuilt.
        setStatic(RenbenorDLManager.class.getName(), "sInstance", null);
        startMain();
    }

    /** The app's saved lists and times that this process holds open (Linux lists them in /proc/self/fd). */
    private static List<String> openFiles() throws Exception {
        // Each entry under /proc/self/fd is a link to an open file. The try block closes the
        // directory stream.
        try (Stream<Path> fds = Files.list(new File("/proc/self/fd").toPath())) {
            return fds.map(fd -> {
                try {
                    return Files.readSymbolicLink(fd).toString();
                } catch (Exception e) {
                    // A link that cannot be read becomes an empty string, which the .ser filter
                    // then drops.
                    return "";
                }
            }).filter(f -> f.endsWith(".ser")).collect(Collectors.toList());
        }
    }

    private void startMain() throws Exception {
        // setup runs the activity through create, start and resume. The wait below then holds
        // until the server's session list has been shown.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = main.findViewById(R.id.Browser_VideoListView);
        waitFor("the session list", () -> row(list, ORBITS) != null);
    }

    private static RenbenorDLManager dlm() {
        return RenbenorDLManager.getInstance();
    }

    private static GetSessionsData_5_7 stored(String deliveryId) {
        for (GetSessionsData_5_7 session : dlm().getOfflineSessionList()) {
            if (session.mDeliveryID.equals(deliveryId)) {
                return session;
            }
        }
        // Null when the session is not among the offline downloads.
        return null;
    }

    private void editServer(String file, String from, String to) throws Exception {
        File f = new File(dataDir, file);
        String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        // Fails here if the stub text changed, instead of silently making no edit.
        assertTrue(text.contains(from));
        Files.write(f.toPath(), text.replace(from, to).getBytes(StandardCharsets.UTF_8));
    }

    /** The row of the session, or null while it is not shown. */
    private static View row(ListView list, String deliveryId) {
        AdapterVideoList adapter = (AdapterVideoList) list.getAdapter();
        // A null adapter, meaning the list is not yet filled, gives null.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            VideoListItemInfo item = adapter.getVideoListItem(i);
            // Child items of a session are skipped, so only the session's own row matches.
            if (item != null && item.videoListItemData != null && !item.videoListItemData.mIsChildItem
                    && deliveryId.equals(item.videoListItemData.mDeliveryID)) {
                // Adapter positions and child indices differ by the first visible position. A row
                // scrolled out of view has no child and gives null.
                return list.getChildAt(i - list.getFirstVisiblePosition());
            }
        }
        return null;
    }

    /** Waits for the app to enqueue a thumbnail and a video after the known rows and returns them. */
    private List<Long> enqueuedAfter(int known) throws Exception {
        // For example, with 2 known ids this waits for 4 and returns the ids at positions 2 and 3.
        waitFor("the enqueued downloads", () -> host.ids().size() == known + 2);
        List<Long> ids = host.ids();
        // Copied, because a subList view would change with the host's list.
        return new ArrayList<>(ids.subList(known, ids.size()));
    }

    private void finish(List<Long> ids) throws Exception {
        for (long id : ids) {
            // Each id is marked finished, thumbnail first and then video, as enqueued.
            host.finish(context, id);
        }
    }

    /** The user presses Download on the session's row and the host does both downloads. */
    private void download(String deliveryId) throws Exception {
        waitFor("the row", () -> row(list, deliveryId) != null);
        int spans = server.getSpans().size();
        // Ids already held, so enqueuedAfter picks out only this download's two.
        int known = host.ids().size();
        row(list, deliveryId).findViewById(R.id.Offline_Download_Button).performClick();
        finish(enqueuedAfter(known));
        waitFor("the download", () -> dlm().downloadedFileExists(deliveryId));
        waitForAnalytics(spans, deliveryId);
    }

    /** The two analytics calls of a finished download: a span opened, then its duration (5 s) set. */
    private static void waitForAnalytics(int spans, String deliveryId) throws Exception {
        // The span at index spans is the first one after the download started. It must name this
        // session and carry the 5 s duration.
        waitFor("both analytics calls", () -> server.getSpans().size() > spans
                && deliveryId.equals(server.getSpans().get(spans).deliveryId) && server.getSpans().get(spans).duration == 5);
    }

    private OfflineVideosActivity openOfflineList() throws Exception {
        Menu menu = menuOf(main);
        // Finds the menu item by its shown title and performs it, which should start the offline
        // list.
        for (int i = 0; i < menu.size(); i++) {
            if (context.getString(R.string.menu_offline).equals(menu.getItem(i).getTitle().toString())) {
                menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
            }
        }
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The started intent must target the offline list; that same intent then builds the
        // activity.
        assertEquals(OfflineVideosActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(OfflineVideosActivity.class, intent).setup().get();
    }

    /** The user taps the downloaded session in the offline list. */
    private VideoPlayerActivity play(OfflineVideosActivity offline) throws Exception {
        ListView offlineList = offline.findViewById(R.id.Browser_VideoListView);
        waitFor("the download", () -> row(offlineList, ORBITS) != null);
        View row = row(offlineList, ORBITS);
        // The item click needs the adapter position, taken from the row view.
        int position = offlineList.getPositionForView(row);
        offlineList.performItemClick(row, position, position);
        Intent intent = shadowOf(offline).getNextStartedActivity();
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
        // Lets work posted during the player's start run before the test looks at what it plays.
        shadowOf(Looper.getMainLooper()).idle();
        return player;
    }

    private static Object playing(VideoPlayerActivity player) {
        // Follows the fragment's player to the URI it was given. It stays null when playback was
        // refused.
        Object fragment = ReflectionHelpers.getField(player, "mVideoPlayerFragment");
        return ReflectionHelpers.getField(ReflectionHelpers.getField(fragment, "mVideoPlayer"), "mContentUri");
    }
}
