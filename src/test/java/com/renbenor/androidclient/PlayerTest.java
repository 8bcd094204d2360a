/*
 * Drives VideoPlayerActivity under Robolectric against sessions served by StubServer, checking
 * what the user sees and what the server receives. A player is opened either by tapping a row in
 * MainActivity's list or by building it from a view intent that carries a delivery id and,
 * optionally, a seek time. The fields main, player and controller carry state between helpers:
 * home() or openFromList sets main, open sets player and controller, and most other helpers read
 * player, so they must run after open. Waits that need playback to advance use until, waitPosition
 * and play, which move the main looper's clock in 20 ms steps. Those steps also leave real time
 * for ExoPlayer's own thread to work. Positions are in milliseconds.
 */
package com.renbenor.androidclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.ui.SubtitleView;
import com.renbenor.androidapp.R;
import com.renbenor.androidclient.activity.MainActivity;
import com.renbenor.androidclient.activity.VideoPlayerActivity;
import com.renbenor.androidclient.common.CommonConstants;
import com.renbenor.androidclient.player.HorizontalList;
import com.renbenor.androidclient.player.fragments.FragmentVideoPlayer;
import com.renbenor.androidclient.util.CommandManager;
import com.renbenor.androidclient.util.CommandManager.Commands;
import com.renbenor.androidclient.util.ICommandListener;
import com.renbenor.androidclient.util.RenbenorConfig;
import com.renbenor.androidclient.util.RenbenorEnvironment;
import com.renbenor.androidclient.util.RenbenorPreferences;
import com.renbenor.androidclient.util.SimpleTimer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import stubserver.StubServer;

/** The video player's jobs on a tablet against the stand-in server, with ExoPlayer loading the stand-in's media. */
@Config(qualifiers = "xlarge-land")
public class PlayerTest extends AppTestBase {
    /**
     * Session titles exactly as the home list shows them; rowOf compares them with each row's
     * title text, so any difference in spelling means the row is never found.
     */
    private static final String ORBITS = "Orbits of the Inner Planets";
    private static final String TIDES = "Tides and the Moon";
    private static final String LIVE = "Live: Night Sky Tonight";
    /**
     * Delivery id that noAccessDialog opens directly after signing in, for a session the signed-in
     * user may not see.
     */
    private static final String BOBS_DRAFT = "49cdefd7-d836-4452-9d06-942528a67f89";

    /**
     * Set by home(); openFromList reuses it, so a test that calls home() first taps rows in that
     * same activity instead of building a second one.
     */
    private MainActivity main;
    private VideoPlayerActivity player;
    /**
     * Kept after setup so a test can drive pause, stop and destroy on the same player, as
     * closingReleasesThePlayer does.
     */
    private ActivityController<VideoPlayerActivity> controller;

    /** The home screen against the stand-in, until its list shows. */
    private MainActivity home() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ListView list = (ListView) main.findViewById(R.id.Browser_VideoListView);
        // The list fills asynchronously from the server, so the wait needs more than one child
        // view before any row lookup can succeed.
        waitFor("the session list", () -> list.getChildCount() > 1);
        return main;
    }

    /** Taps the session's row in the home list and opens the player with the intent that tap started. */
    private VideoPlayerActivity openFromList(String name) throws Exception {
        if (main == null) {
            home();
        }
        final ListView list = (ListView) main.findViewById(R.id.Browser_VideoListView);
        // A one-element array lets the lambda store the found index on each poll; the index is
        // read after the wait ends with a match.
        final int[] row = {-1};
        waitFor("the row " + name, () -> (row[0] = rowOf(list, name)) >= 0);
        // performItemClick takes an adapter position while rowOf returns a child index, so the
        // first visible position is added: child 2 with first visible position 3 is adapter
        // position 5.
        list.performItemClick(list.getChildAt(row[0]), list.getFirstVisiblePosition() + row[0], 0);
        // The tap only records the intent on MainActivity's shadow; the player activity is then
        // built from that recorded intent.
        return open(shadowOf(main).getNextStartedActivity());
    }

    private VideoPlayerActivity open(Intent intent) throws Exception {
        // setup() runs create, start and resume, so the player starts loading straight away.
        controller = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup();
        player = controller.get();
        return player;
    }

    private void waitPrepared() throws Exception {
        final View splash = player.findViewById(R.id.VideoPlayer_SplashScreen);
        // The splash view goes to GONE once the player is ready; until moves the clock so the
        // preparation can finish.
        until("the player prepared", () -> splash.getVisibility() == View.GONE);
    }

    /** As waitFor, while the clock moves on for the player. */
    private static void until(String what, java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // At most 500 rounds of 20 ms, about 10 s of looper time; the condition is checked once
        // more after the loop so the assertion reports the final state.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            play(20);
        }
        assertTrue("timed out waiting for " + what, condition.call());
    }

    /**
     * Returns a child index among the views now laid out, not an adapter position, or -1 when no
     * visible row has that exact title; rows without a title view are skipped.
     */
    private static int rowOf(ListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = (TextView) list.getChildAt(i).findViewById(R.id.Browser_VideoTitle);
            if (title != null && name.contentEquals(title.getText())) {
                return i;
            }
        }
        return -1;
    }

    /** Lets playback run for this much time: the clock moves on while ExoPlayer's thread works. */
    private static void play(long ms) throws Exception {
        // Steps of 20 ms, so ms is rounded up to the next multiple of 20 (30 gives two steps, 40
        // ms). idleFor only advances the main looper's clock, so the 5 ms real sleep gives
        // ExoPlayer's playback thread time to keep up; play(1000) is 50 steps and about 250 ms of
        // wall time.
        for (long t = 0; t < ms; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
    }

    private int position() {
        return ((FragmentVideoPlayer) fragment(R.id.VideoPlayer_VideoFragment)).getVideoPosition();
    }

    private void waitPosition(String what, int from, int to) throws Exception {
        // At most 200 rounds, about 4 s of looper time; the range is inclusive at both ends and is
        // re-read on each check because playback keeps moving.
        for (int i = 0; i < 200 && !(position() >= from && position() <= to); i++) {
            play(20);
        }
        assertTrue(what + " at " + position(), position() >= from && position() <= to);
    }

    private Fragment fragment(int id) {
        return player.getSupportFragmentManager().findFragmentById(id);
    }

    /** A list of the navigation pane: chapters, captions or search results. */
    private ListView pane(int fragmentId) {
        // The pane's lists live in child fragments of the navigation fragment, so they are looked
        // up through its child fragment manager. The caption list has its own ListView id, while
        // chapters and search results share EventList_ListView.
        Fragment navigation = fragment(R.id.VideoPlayer_NavigationFragment);
        View view = navigation.getChildFragmentManager().findFragmentById(fragmentId).getView();
        return (ListView) view.findViewById(fragmentId == R.id.VideoPlayer_CaptionListFragment
                ? R.id.CaptionList_ListView : R.id.EventList_ListView);
    }

    private static void tap(AdapterView<?> list, int position) {
        // The reverse of openFromList's conversion: position is an adapter position and the child
        // index is position minus the first visible position; position is also passed as the row
        // id.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        list.performItemClick(row, position, position);
    }

    /** The row texts of a list, "|" between the texts of one row. */
    private static String rows(ListView list) {
        // Rows are joined by newlines with no trailing newline, so expected strings in the tests
        // end without one.
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            all.append(i > 0 ? "\n" : "").append(texts(list.getChildAt(i)));
        }
        return all.toString();
    }

    /**
     * Depth-first. A TextView, which includes a Button, yields its own text; a ViewGroup joins its
     * children's texts. Any other view yields "". The "|" goes in only when something is already
     * collected and the new text is not empty. A row with " 0:02" and an empty view then "Kepler's
     * laws" becomes " 0:02|Kepler's laws", with no doubled bar.
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder all = new StringBuilder();
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            String text = texts(((android.view.ViewGroup) view).getChildAt(i));
            all.append(all.length() > 0 && !text.isEmpty() ? "|" : "").append(text);
        }
        return all.toString();
    }

    private static boolean marked(View row, int selectionId) {
        // A row counts as marked when its selection view is VISIBLE; INVISIBLE and GONE both count
        // as unmarked.
        return row.findViewById(selectionId).getVisibility() == View.VISIBLE;
    }

    private String text(int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    private String icon(int id) {
        // The play and pause buttons show glyphs from string resources as their text, so tests
        // compare the button text with these strings.
        return player.getString(id);
    }

    @Test
    public void opensFromTheList() throws Exception {
        openFromList(ORBITS);
        waitPrepared();
        List<String> paths = server.getRequestPaths();
        // Both endpoints must have been requested by the time the player is prepared; the list is
        // printed if the check fails.
        assertTrue(paths.toString(), paths.contains("/Renbenor/PublicAPI/4.1/Sessions")
                && paths.contains("/Renbenor/PublicAPI/4.1/TabletDeliveryInfo"));
        // The remaining-time label must settle to minus 0:04 or 0:05, with or without a space
        // after the minus.
        until("the length", () -> text(R.id.PlayBar_VideoTimeRemaining).matches("- ?0:0[45]"));
        assertEquals(ORBITS, text(R.id.Topbar_VideoTitleText));
        assertTrue(text(R.id.Topbar_VideoDescriptionText), text(R.id.Topbar_VideoDescriptionText).startsWith("Alice Archer"));
        // Playback starts by itself, so the button already offers pause.
        assertEquals(icon(R.string.icon_pause), text(R.id.PlayBar_ButtonPlayPause));
        // The first position is under 500 ms; after 1000 ms of clock it is at least 800, leaving
        // room for steps that ExoPlayer's thread has not caught up with.
        assertTrue("starts at 0, at " + position(), position() < 500);
        play(1000);
        assertTrue("plays, at " + position(), position() >= 800);
    }

    @Test
    public void startsAtTheRequestedTime() throws Exception {
        home();
        // Opened directly by intent rather than from the list; the seek time is given in seconds.
        open(new Intent(Intent.ACTION_VIEW).setClass(context, VideoPlayerActivity.class)
                .putExtra(CommonConstants.INTENT_PARAM_DELIVERY_ID, "dff536b4-c009-417a-b1d7-5327d85a6310")
                .putExtra(CommonConstants.INTENT_PARAM_SEEK_TIME, 2.5));
        waitPrepared();
        // 2.5 s becomes 2500 ms; the window allows up to 500 ms of playback after the seek before
        // the check.
        waitPosition("the requested time", 2500, 3000);
    }

    /** A view intent without extras opens nothing and does not crash; a closed player takes no more pause commands. */
    @Test
    public void emptyIntentAndClosedPlayer() throws Exception {
        home();
        // A view intent without a delivery id or seek time.
        ActivityController<VideoPlayerActivity> empty = Robolectric.buildActivity(VideoPlayerActivity.class,
                new Intent(Intent.ACTION_VIEW).setClass(context, VideoPlayerActivity.class)).setup();
        // The player stays open instead of finishing on the missing extras.
        assertFalse(empty.get().isFinishing());
        empty.pause().stop().destroy();
        // After destroy, fireCommand returns false, which the test takes as the sign that the
        // closed player no longer answers PausePlayback.
        assertFalse(CommandManager.instance().fireCommand(CommandManager.Commands.PausePlayback, true));
    }

    @Test
    public void playPauseRewindAndSeekBar() throws Exception {
        openFromList(ORBITS);
        waitPrepared();
        Button playPause = (Button) player.findViewById(R.id.PlayBar_ButtonPlayPause);
        // The first click pauses, and the button then offers play.
        playPause.performClick();
        assertEquals(icon(R.string.icon_play), playPause.getText().toString());
        // 200 ms lets the pause take effect; the next 500 ms must leave the position unchanged.
        play(200);
        int paused = position();
        play(500);
        assertEquals(paused, position());
        playPause.performClick();
        assertEquals(icon(R.string.icon_pause), playPause.getText().toString());

        SeekBar seekBar = (SeekBar) player.findViewById(R.id.PlayBar_SeekBar);
        // The bar runs from 0 to 1000, so progress 750 stands for three quarters of the length.
        assertEquals(1000, seekBar.getMax());
        // Calling the listener's start and stop tracking around setProgress mimics a drag, since
        // no touch events are sent here.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStartTrackingTouch(seekBar);
        seekBar.setProgress(750);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        int length = ((FragmentVideoPlayer) fragment(R.id.VideoPlayer_VideoFragment)).getVideoLength();
        // For a 5000 ms length the expected window is 3750 to 4150 ms.
        waitPosition("the seek bar's point", length * 3 / 4, length * 3 / 4 + 400);

        player.findViewById(R.id.PlayBar_ButtonSeekBack).performClick();
        // From about three quarters of the way in, going back 12 s would fall below zero, so the
        // position must land in the first 400 ms.
        waitPosition("12 s back, clamped at the start", 0, 400);
    }

    @Test
    public void chaptersFollowAndSeek() throws Exception {
        openFromList(ORBITS);
        waitPrepared();
        ListView chapters = pane(R.id.VideoPlayer_EventListFragment);
        // Five chapter rows; times are shown with a leading space, as in " 0:00".
        waitFor("the chapters", () -> chapters.getChildCount() == 5);
        assertEquals(" 0:00|Introduction\n 0:00|The inner planets\n 0:02|Kepler's laws\n 0:02|Kepler's first law\n 0:03|Summary",
                rows(chapters));
        waitPosition("the second chapter's time", 2100, 3000);
        // An extra 300 ms lets the highlight catch up with the position.
        play(300);
        // At 2.1 to 3.0 s, row 3 ("Kepler's first law") is marked and the first row is not.
        assertTrue(marked(chapters.getChildAt(3), R.id.EventList_ItemSelection));
        assertFalse(marked(chapters.getChildAt(0), R.id.EventList_ItemSelection));
        // Tapping the last chapter, "Summary", seeks to somewhere from 3.5 to 3.9 s.
        tap(chapters, 4);
        waitPosition("the tapped chapter", 3500, 3900);
    }

    @Test
    public void playbarThumbnails() throws Exception {
        openFromList(ORBITS);
        waitPrepared();
        HorizontalList thumbnails = (HorizontalList) player.findViewById(R.id.PlayBar_ThumbnailList);
        // The thumbnail strip is shown, and it gets three slide views.
        assertEquals(View.VISIBLE, player.findViewById(R.id.PlayBar_ThumbnailListFrame).getVisibility());
        waitFor("the thumbnails", () -> thumbnails.getChildCount() == 3);
        // Each slide image is fetched from a path ending in /Thumb.aspx; the test waits until at
        // least three such requests have been made.
        waitFor("the slide images", () -> server.getRequestPaths().stream().filter(p -> p.endsWith("/Thumb.aspx")).count() >= 3);
        // The first slide is selected at the start; tapping slide 2 seeks into it, and after 300
        // ms more the selection has moved there.
        assertTrue(thumbnails.getChildAt(0).isSelected());
        tap(thumbnails, 2);
        waitPosition("the tapped slide", 3500, 3900);
        play(300);
        assertTrue(thumbnails.getChildAt(2).isSelected());
        assertFalse(thumbnails.getChildAt(0).isSelected());
    }

    @Test
    public void captionsListAndOnVideo() throws Exception {
        // Adds a transcript file for the TIDES session to the server's data folder, giving one
        // more entry, at 61.0 s, which the list shows under a " 1:00" heading.
        File transcript = new File(dataDir, "sessions/aada8592-c1d5-4403-b4b2-80b0879d54b1.timestamps");
        Files.write(transcript.toPath(), "61.0|Transcript|Questions from the audience.||||\n".getBytes(StandardCharsets.UTF_8));
        try {
            openFromList(TIDES);
            waitPrepared();
        } finally {
            // The file is removed in finally so the extra entry reaches no other test; it only has
            // to exist until the player has opened.
            transcript.delete();
        }
        ListView captions = pane(R.id.VideoPlayer_CaptionListFragment);
        // Six rows: the " 0:00" heading, three captions, the " 1:00" heading and the transcript
        // entry.
        waitFor("the captions", () -> captions.getChildCount() == 6);
        assertEquals(" 0:00\nGood afternoon, today we talk about tides.\nThe Moon's orbit raises two tides a day.\n"
                + "Thank you for listening.\n 1:00\nQuestions from the audience.", rows(captions));
        assertTrue(server.getRequestPaths().contains("/Renbenor/PublicAPI/4.1/Captions"));
        // Position 2 is the second caption line; tapping it seeks into 2.0 to 2.4 s.
        tap(captions, 2);
        waitPosition("the tapped caption", 2000, 2400);

        Button captionButton = (Button) player.findViewById(R.id.PlayBar_ButtonSubtitle);
        // The caption button is shown, and it toggles the captions carried in the stream onto the
        // video.
        assertEquals(View.VISIBLE, captionButton.getVisibility());
        SubtitleView subtitles = (SubtitleView) player.findViewById(R.id.VideoPlayer_SubtitleView);
        captionButton.performClick();
        // until moves the clock so the text renderer can deliver the cue; the second click must
        // clear it at once.
        until("the stream's caption", () -> "Stand-in caption two".equals(cue(subtitles)));
        captionButton.performClick();
        assertEquals(null, cue(subtitles));
    }

    @SuppressWarnings("unchecked")
    private static String cue(SubtitleView view) throws Exception {
        // SubtitleView keeps its current cues in a private field, read here by reflection.
        Field cues = SubtitleView.class.getDeclaredField("cues");
        cues.setAccessible(true);
        List<Cue> shown = (List<Cue>) cues.get(view);
        // Returns the first cue's text as a string, or null when the field is unset or the list is
        // empty.
        return shown == null || shown.isEmpty() ? null : String.valueOf(shown.get(0).text);
    }

    /** Types the word in the navigation toolbar's search box and presses search. */
    private void search(String word) {
        TextView box = (TextView) player.findViewById(R.id.NavigationToolbar_SearchBox);
        // The box must take focus, as when the user taps it, before typing.
        assertTrue(box.requestFocus());
        box.setText(word);
        // Sends the IME search action, as the keyboard's search key does.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    @Test
    public void searchInTheVideo() throws Exception {
        openFromList(ORBITS);
        waitPrepared();
        // From 2.5 s the presentation takes the right half, and the navigation pane shows beside the video (the
        // play bar's position updates come each second).
        play(3300);
        search("orbit");
        // Starting a search pauses playback, so the button now offers play.
        assertEquals(icon(R.string.icon_play), text(R.id.PlayBar_ButtonPlayPause));
        ListView results = pane(R.id.VideoPlayer_SearchResultsFragment);
        waitFor("the hits", () -> results.getChildCount() == 2);
        // Two hits, both at 0:02: a chapter title and a caption line.
        assertEquals(" 0:02|Kepler's first law\n 0:02|Each planet follows an orbit around the Sun.", rows(results));
        Spanned hit = (Spanned) ((TextView) results.getChildAt(1).findViewById(R.id.EventList_EventText)).getText();
        // The hit text carries a StyleSpan, and the first one must cover exactly the matched word
        // inside the caption.
        StyleSpan bold = hit.getSpans(0, hit.length(), StyleSpan.class)[0];
        assertEquals("orbit", hit.subSequence(hit.getSpanStart(bold), hit.getSpanEnd(bold)).toString());
        // While results are shown, the chapters list's container is GONE.
        assertEquals(View.GONE, ((View) pane(R.id.VideoPlayer_EventListFragment).getParent()).getVisibility());
        // Cancel resumes playback, shows the chapters again and empties the results; getCount
        // reads the adapter, not the laid-out rows.
        player.findViewById(R.id.NavigationToolbar_ButtonCancel).performClick();
        assertEquals(icon(R.string.icon_pause), text(R.id.PlayBar_ButtonPlayPause));
        assertEquals(View.VISIBLE, ((View) pane(R.id.VideoPlayer_EventListFragment).getParent()).getVisibility());
        assertEquals(0, results.getCount());

        search("orbit");
        waitFor("the hits", () -> results.getChildCount() == 2);
        // Tapping the caption hit seeks into 2.2 to 2.6 s, and playback carries on.
        tap(results, 1);
        waitPosition("the tapped hit", 2200, 2600);
        assertEquals(icon(R.string.icon_pause), text(R.id.PlayBar_ButtonPlayPause));
    }

    @Test
    public void analyticsSpans() throws Exception {
        openFromList(ORBITS);
        waitPrepared();
        SeekBar seekBar = (SeekBar) player.findViewById(R.id.PlayBar_SeekBar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStartTrackingTouch(seekBar);
        seekBar.setProgress(250);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        // Integer division to whole seconds: a 5000 ms length gives 1250 ms and then 1 s.
        int start = ((FragmentVideoPlayer) fragment(R.id.VideoPlayer_VideoFragment)).getVideoLength() / 4 / 1000;
        play(2200);
        player.findViewById(R.id.PlayBar_ButtonPlayPause).performClick();
        // The pause ends the span; position / 1000 also floors, so 3300 ms gives 3 s.
        int end = position() / 1000;
        String invocation = player.getVideoParameters().getTabletDeliveryData().mInvocationId;
        // The server must receive a span for this playback's invocation id whose start and
        // duration match; with start 1 and end 3 the duration must be 2.
        waitFor("the span's duration", () -> server.getSpans().stream().anyMatch(s -> invocation.equals(s.invocationId)
                && s.start == start && s.duration == end - start));
    }

    private List<StubServer.Span> spans() {
        // Spans the server recorded for this playback's invocation id only, so spans left by other
        // players are ignored.
        String invocation = player.getVideoParameters().getTabletDeliveryData().mInvocationId;
        return server.getSpans().stream().filter(s -> invocation.equals(s.invocationId)).collect(Collectors.toList());
    }

    private static long requests(String path) {
        // Counts requests whose path equals the argument exactly.
        return server.getRequestPaths().stream().filter(path::equals).count();
    }

    @Test
    public void liveStreamSpan() throws Exception {
        openFromList(LIVE);
        // spans() dereferences the video parameters and delivery data, so both are checked for
        // null before it runs.
        until("the live span", () -> player.getVideoParameters() != null
                && player.getVideoParameters().getTabletDeliveryData() != null && !spans().isEmpty());
        play(1000);
        // The report count is taken before the pause, so the wait below detects the one new
        // AnalyticsSpanDuration request.
        long reports = requests("/Renbenor/PublicAPI/4.1/AnalyticsSpanDuration");
        player.findViewById(R.id.PlayBar_ButtonPlayPause).performClick();
        int paused = position() / 1000;
        waitFor("the span's duration", () -> requests("/Renbenor/PublicAPI/4.1/AnalyticsSpanDuration") > reports);
        play(200);
        // The seek to the stream's point starts the one span; the pause reports the time played from there.
        List<StubServer.Span> spans = spans();
        assertEquals(1, spans.size());
        // Duration is the paused second minus the span's start, both in whole seconds.
        assertEquals(paused - spans.get(0).start, spans.get(0).duration);
    }

    @Test
    public void noAccessDialog() throws Exception {
        home();
        // signIn comes from the base class; the player is then opened straight from an intent.
        signIn("alice", "alice-pass");
        open(new Intent(Intent.ACTION_VIEW).setClass(context, VideoPlayerActivity.class)
                .putExtra(CommonConstants.INTENT_PARAM_DELIVERY_ID, BOBS_DRAFT));
        String warning = player.getString(R.string.videoviewer_noaccesswarning);
        // Waits until the latest dialog shows exactly the no-access warning text.
        waitFor("the no-access dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && warning.contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The negative button's effect is posted, so the main looper must run before checking that
        // the player finishes.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.isFinishing());
    }

    /** An HLS stream with no WebVTT rendition: the text renderer has only the segments' CEA-608 group, none to force. */
    @Test
    public void streamWithoutCaptions() throws Exception {
        String id = "0c7a1f52-3e55-4d8b-9a61-2f4b8c9d0e13";
        File session = new File(dataDir, "sessions/" + id + ".properties");
        // A session whose ios entry points at an HLS playlist. The file is deleted in finally once
        // the player is prepared, so no other test lists the session.
        Files.write(session.toPath(), ("name=Plain Stream\nfolder=dae4287f-2671-46f6-a94b-32ae09e7cdb1\npresenters=Erin Fox\n"
                + "creator=alice\nstart=day-1 09:00\nduration=6.0\nstatus=completed\npublic=true\nios=hls/video.m3u8\n")
                .getBytes(StandardCharsets.UTF_8));
        try {
            home();
            open(new Intent(Intent.ACTION_VIEW).setClass(context, VideoPlayerActivity.class)
                    .putExtra(CommonConstants.INTENT_PARAM_DELIVERY_ID, id));
            waitPrepared();
        } finally {
            session.delete();
        }
        play(1000);
        assertTrue("plays, at " + position(), position() >= 800);
    }

    private static long playbackThreads() {
        // Counts every live thread in the JVM named "ExoPlayer:Playback". Threads from other
        // players can still exist, so the test compares counts before and after instead of
        // expecting zero.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("ExoPlayer:Playback")).count();
    }

    /** Leaving the player ends its playback thread (paused first, so no pane animation is left running). */
    @Test
    public void closingReleasesThePlayer() throws Exception {
        openFromList(ORBITS);
        waitPrepared();
        // Paused and given 1000 ms first, so destroy runs with no animation in progress.
        player.findViewById(R.id.PlayBar_ButtonPlayPause).performClick();
        play(1000);
        long before = playbackThreads();
        controller.pause().stop().destroy();
        // Destroying the activity must end exactly one playback thread.
        waitFor("the player's thread to end", () -> playbackThreads() == before - 1);
    }

    @Test
    public void embeddedViewer() throws Exception {
        File settings = new File(dataDir, "settings.properties");
        String original = new String(Files.readAllBytes(settings.toPath()), StandardCharsets.UTF_8);
        // Enables the embedded viewer in the server's settings file. The finally block puts the
        // original text back as soon as the player has opened.
        Files.write(settings.toPath(), original.replace("embeddedViewerEnabled=false", "embeddedViewerEnabled=true")
                .getBytes(StandardCharsets.UTF_8));
        // Only requests made after this point are checked at the end.
        int before = server.getRequestPaths().size();
        try {
            home();
            signIn("alice", "alice-pass");
            openFromList(ORBITS);
        } finally {
            Files.write(settings.toPath(), original.getBytes(StandardCharsets.UTF_8));
        }
        WebView web = (WebView) player.findViewById(R.id.EmbedPlayer_Webview);
        // The same delivery id that startsAtTheRequestedTime opens.
        String url = "https://" + HOST + "/Renbenor/Pages/Embed.aspx?androidapp=true&autoplay=true&id=dff536b4-c009-417a-b1d7-5327d85a6310";
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // The WebView's cookie store must carry the .ASPXAUTH sign-in cookie for the host.
        assertTrue(CookieManager.getInstance().getCookie("https://" + HOST).contains(".ASPXAUTH="));
        assertEquals(View.GONE, player.findViewById(R.id.VideoPlayer_BackgroundView).getVisibility());
        // The host's part: the page finishes loading.
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        assertEquals(View.GONE, player.findViewById(R.id.VideoPlayer_SplashScreen).getVisibility());
        // The embedded path must not request TabletDeliveryInfo at any point after the count taken
        // above.
        List<String> paths = server.getRequestPaths();
        assertFalse(paths.subList(before, paths.size()).contains("/Renbenor/PublicAPI/4.1/TabletDeliveryInfo"));
    }

    @Test
    public void showAndHideControls() throws Exception {
        openFromList(ORBITS);
        waitPrepared();
        View playBar = fragment(R.id.VideoPlayer_PlayBarFragment).getView();
        View background = player.findViewById(R.id.VideoPlayer_BackgroundView);
        // Paused first so the show timeout cannot hide the bar between the two taps.
        player.findViewById(R.id.PlayBar_ButtonPlayPause).performClick();
        // A tap on the background hides the bar (INVISIBLE, not GONE) and a second tap shows it
        // again.
        background.performClick();
        play(500);
        assertEquals(View.INVISIBLE, playBar.getVisibility());
        background.performClick();
        play(500);
        assertEquals(View.VISIBLE, playBar.getVisibility());
        player.findViewById(R.id.PlayBar_ButtonPlayPause).performClick();
        // Once playback resumes, the bar hides on its own after the configured timeout; 500 ms
        // more gives it time to run.
        play(RenbenorConfig.instance().getVideoUIShowTimeoutInMs() + 500);
        assertEquals(View.INVISIBLE, playBar.getVisibility());
    }

    /** The player's commands: listeners that leave while their command fires, or after the manager's cleanup. */
    @Test
    public void commandListenersLeaveWhileFiredAndAfterCleanup() throws Exception {
        RenbenorEnvironment.instance().initialize(context);
        RenbenorPreferences.instance().initialize(context);
        CommandManager commands = CommandManager.instance();
        List<ICommandListener> ran = new ArrayList<>();
        // Two listeners, each of which unregisters itself while its command is being fired.
        for (int i = 0; i < 2; i++) {
            commands.registerCommandListener(Commands.PausePlayback, new ICommandListener() {
                @Override
                public boolean processCommand(Commands command, Object param1, Object param2) {
                    ran.add(this);
                    return commands.unregisterCommandListener(command, this);
                }
            });
        }
        // Both must run, so removing one during the fire must not skip the other; fireCommand
        // returns true here.
        assertTrue(commands.fireCommand(Commands.PausePlayback));
        assertEquals(2, ran.size());
        // With both gone, firing again returns false.
        assertFalse(commands.fireCommand(Commands.PausePlayback));

        commands.cleanup();
        // After cleanup, unregistering a listener that is already gone returns false.
        assertFalse(commands.unregisterCommandListener(Commands.PausePlayback, ran.get(0)));
    }

    /** The player's timers: a repeating timer whose runnable stops it fires no more. */
    @Test
    public void timerStoppedByItsRunnableStaysStopped() throws Exception {
        // One-element array so the lambda can stop the timer that runs it.
        SimpleTimer[] timer = new SimpleTimer[1];
        int[] runs = {0};
        timer[0] = new SimpleTimer(() -> {
            runs[0]++;
            timer[0].stop();
        }, 1000);
        // The timer repeats every 1000 ms, so 5 s would give about five runs if stop did not hold;
        // exactly one must happen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1, runs[0]);
        assertFalse(timer[0].isRunning());
    }
}
