/*
 * Covers the app's screens outside the video player under Robolectric, against the StubServer set
 * up by AppTestBase. Most tests build MainActivity, trigger a menu item, and then build the next
 * activity from the intent that MainActivity's shadow recorded, checked by nextStarted. Signed-in
 * tests first store signIn's cookie in signInCookie; signedInMain then waits until the menu, the
 * server version and a refreshed cookie show the sign-in took effect. WebViews load nothing here,
 * so fetch repeats a page request with CookieManager's cookies, and shouldOverrideUrlLoading is
 * called by hand. Log tests read zipped XML files from the app's log folder on external storage,
 * and the analytics test reads EasyTracker's recorded hits.
 */
package com.renbenor.androidclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.support.v4.app.NavUtils;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuItemImpl;
import com.google.analytics.tracking.android.EasyTracker;
import com.renbenor.androidapp.R;
import com.renbenor.androidclient.activity.CameraActivity;
import com.renbenor.androidclient.activity.MainActivity;
import com.renbenor.androidclient.activity.RemoteRecorderActivity;
import com.renbenor.androidclient.activity.SettingsActivity;
import com.renbenor.androidclient.activity.UploaderActivity;
import com.renbenor.androidclient.data.AppParameters;
import com.renbenor.androidclient.util.LogProcessor;
import com.renbenor.androidclient.util.RenbenorConfig;
import com.renbenor.androidclient.util.RenbenorEnvironment;
import com.renbenor.androidclient.util.RenbenorLoginManager;
import com.renbenor.androidclient.util.RenbenorPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.zip.ZipInputStream;

/** Settings, uploader and camera, remote recorder, About and Home, log files, analytics. */
public class ScreensTest extends AppTestBase {
    /**
     * Ends in "/", so helpers append paths without a leading slash.
     */
    private static final String BASE = "https://" + HOST + "/";

    @Test
    public void settingsAreWhatTheAppReads() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(menu(main), "Settings");
        // The menu's Settings item starts SettingsActivity, which is then built from that intent.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, nextStarted(main, SettingsActivity.class)).setup().get();

        ListPreference level = (ListPreference) settings.findPreference("log_level");
        // LOG_LEVEL names in ordinal order must equal the list's entry values, so each stored
        // value names a LOG_LEVEL constant.
        String[] names = new String[RenbenorPreferences.LOG_LEVEL.values().length];
        for (RenbenorPreferences.LOG_LEVEL l : RenbenorPreferences.LOG_LEVEL.values()) {
            names[l.ordinal()] = l.name();
        }
        assertArrayEquals(names, level.getEntryValues());
        // Values changed through the preference objects must be what RenbenorPreferences' getters
        // then return.
        level.setValue("Warning");
        ((CheckBoxPreference) settings.findPreference("disable_sd_logging")).setChecked(true);
        ((CheckBoxPreference) settings.findPreference("pref_always_verify_downloads")).setChecked(true);

        assertEquals(RenbenorPreferences.LOG_LEVEL.Warning, RenbenorPreferences.instance().getLogLevel());
        assertTrue(RenbenorPreferences.instance().logSavingDisabled());
        assertTrue(RenbenorPreferences.instance().getAlwaysVerifySessions());
    }

    @Test
    @Config(shadows = FileChooserHost.class)
    public void uploaderHandsTheChosenFileToThePage() throws Exception {
        // The cookie signIn returns is kept, so signedInMain can tell when the app has replaced
        // it.
        signInCookie = signIn("alice", "alice-pass");
        MainActivity main = signedInMain();
        menu(main).performIdentifierAction(R.id.upload, 0);
        UploaderActivity uploader = Robolectric.buildActivity(UploaderActivity.class, nextStarted(main, UploaderActivity.class)).setup().get();
        // The app's current login cookie, which must also be in the WebView's cookie store.
        String cookie = RenbenorLoginManager.instance().getLoginCookie("https://" + HOST);

        WebView web = (WebView) uploader.findViewById(R.id.webview);
        String page = BASE + "Renbenor/pages/sessions/embeddedupload.aspx?mobileUploader=true#1";
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
        String cookies = CookieManager.getInstance().getCookie(BASE);
        // The cookie store must carry both the login cookie and MobileAppPromptChoice=iOsWeb; the
        // whole cookie string is printed if the check fails.
        assertTrue(cookies, cookies.contains(cookie) && cookies.contains("MobileAppPromptChoice=iOsWeb"));
        // The page fetched with those cookies must offer a file input.
        assertTrue(read(fetch(page)).contains("type=\"file\""));

        final Uri[][] chosen = new Uri[1][];
        ValueCallback<Uri[]> fileCallback = value -> chosen[0] = value;
        // Returning true means the app handles the file chooser itself; the null params leave the
        // chosen uri to the FileChooserHost shadow.
        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, fileCallback, null));
        Intent chooser = shadowOf(uploader).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The app starts a chooser around an ACTION_GET_CONTENT intent.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        File video = new File(context.getCacheDir(), "lecture.mp4");
        Files.write(video.toPath(), "not really a video".getBytes(StandardCharsets.UTF_8));
        // Sending the chosen file's uri back as the result must hand that uri to the page's
        // callback.
        shadowOf(uploader).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
        assertEquals(Uri.fromFile(video), chosen[0][0]);

        HttpURLConnection post = fetch(page);
        // A multipart POST of the chosen file's bytes, built by hand as the page's form would send
        // it; the boundary string must match the Content-Type header.
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "multipart/form-data; boundary=b0undary");
        try (OutputStream out = post.getOutputStream()) {
            out.write(("--b0undary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"lecture.mp4\"\r\n"
                    + "Content-Type: video/mp4\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(Files.readAllBytes(new File(chosen[0][0].getPath()).toPath()));
            out.write("\r\n--b0undary--\r\n".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, post.getResponseCode());
        // The server's last recorded upload must carry the posted file name.
        assertEquals("lecture.mp4", server.getUploads().get(server.getUploads().size() - 1).name);
    }

    @Test
    public void uploadIsRefusedByVersionAccessAndLicence() throws Exception {
        // A user without creator access gets a toast and no activity is started.
        signInCookie = signIn("bob", "bob-pass");
        MainActivity main = signedInMain("6.0.0");
        menu(main).performIdentifierAction(R.id.upload, 0);
        assertEquals(main.getString(R.string.upload_require_creator_access), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        File settings = new File(dataDir, "settings.properties");
        String original = new String(Files.readAllBytes(settings.toPath()), StandardCharsets.UTF_8);
        try {
            // Servers reporting 4.9 or 4.9.0 are refused with the low-version toast, while 4.9.1
            // gets through. Each version is written into the settings file, and signedInMain waits
            // until the app has read it back.
            for (String low : new String[] {"4.9", "4.9.0"}) {
                Files.write(settings.toPath(), original.replace("6.0.0", low).getBytes(StandardCharsets.UTF_8));
                main = signedInMain(low);
                menu(main).performIdentifierAction(R.id.upload, 0);
                assertEquals(main.getString(R.string.upload_low_version), ShadowToast.getTextOfLatestToast());
            }
            Files.write(settings.toPath(), original.replace("6.0.0", "4.9.1").getBytes(StandardCharsets.UTF_8));
            main = signedInMain("4.9.1");
            menu(main).performIdentifierAction(R.id.upload, 0);
        } finally {
            // The original settings are restored even if an assertion fails.
            Files.write(settings.toPath(), original.getBytes(StandardCharsets.UTF_8));
        }
        UploaderActivity uploader = Robolectric.buildActivity(UploaderActivity.class, nextStarted(main, UploaderActivity.class)).setup().get();
        WebView web = (WebView) uploader.findViewById(R.id.webview);
        HttpURLConnection page = fetch(shadowOf(web).getLastLoadedUrl());
        // Redirects are not followed, so the upload page's 302 is visible.
        assertEquals(302, page.getResponseCode());
        // Location is a path starting with "/", so it is joined to BASE without that slash;
        // passing it to the WebView client gives the licence toast.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, BASE + page.getHeaderField("Location").substring(1));
        assertEquals(main.getString(R.string.upload_require_license), ShadowToast.getTextOfLatestToast());
        // Up from the uploader leads to MainActivity.
        assertEquals(MainActivity.class.getName(), NavUtils.getParentActivityIntent(uploader).getComponent().getClassName());
    }

    @Test
    public void cameraHandsTheRecordingToTheDeviceAndReturns() throws Exception {
        signInCookie = signIn("alice", "alice-pass");
        MainActivity main = signedInMain();
        menu(main).performIdentifierAction(R.id.upload, 0);
        UploaderActivity uploader = Robolectric.buildActivity(UploaderActivity.class, nextStarted(main, UploaderActivity.class)).setup().get();
        click(menu(uploader), "Camera");
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, nextStarted(uploader, CameraActivity.class)).setup().get();

        Intent capture = shadowOf(camera).getNextStartedActivity();
        // CameraActivity starts a video capture at once and stays open until a result comes back.
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.getAction());
        assertFalse(camera.isFinishing());
        shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/video/1")));
        // An OK result with a content uri finishes the camera activity.
        assertTrue(camera.isFinishing());
    }

    @Test
    public void remoteRecorderShowsThePageRefreshesAndWalksBack() throws Exception {
        signInCookie = signIn("alice", "alice-pass");
        RemoteRecorderActivity recorder = openRemoteRecorder();
        String cookie = RenbenorLoginManager.instance().getLoginCookie("https://" + HOST);
        WebView web = (WebView) recorder.findViewById(R.id.rrwebview);
        String page = BASE + "Renbenor/pages/mobile/remoterecorders.aspx";
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
        assertTrue(CookieManager.getInstance().getCookie(BASE).contains(cookie));
        assertTrue(read(fetch(page)).contains("Lecture Hall A Recorder"));

        // Loads a second page first, so the refresh check below is made against that URL.
        web.loadUrl(page + "?recorder=2");
        // Refresh reloads the current page, not the one the activity first loaded.
        clickItem(recorder, R.id.MenuAction_WebPageRefresh);
        assertEquals(page + "?recorder=2", shadowOf(web).getLastLoadedUrl());
        // Each back press walks one step back through the WebView history without finishing the
        // activity; only a press with no history left finishes it.
        while (web.canGoBack()) {
            recorder.onBackPressed();
            assertFalse(recorder.isFinishing());
        }
        recorder.onBackPressed();
        assertTrue(recorder.isFinishing());
    }

    @Test
    public void aboutShowsVersionAndCreditsAndHomeGoesUp() throws Exception {
        signInCookie = signIn("alice", "alice-pass");
        RemoteRecorderActivity recorder = openRemoteRecorder();
        clickItem(recorder, R.id.MenuAction_About);
        // The About dialog is shown through the main looper, so it must run before the latest
        // dialog is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        assertEquals(recorder.getString(R.string.about_app_description, RenbenorEnvironment.instance().getAppVersion()),
                ((TextView) about.findViewById(R.id.AboutVersionTextView)).getText().toString());
        String credits;
        // The "\\A" delimiter makes the whole resource one token, so next() reads all of it.
        try (Scanner s = new Scanner(recorder.getResources().openRawResource(R.raw.credits), "UTF-8").useDelimiter("\\A")) {
            credits = s.next();
        }
        // Compared after trimming, so differences in whitespace at either end are ignored.
        assertEquals(credits.trim(), ((TextView) about.findViewById(R.id.AboutCreditsTextView)).getText().toString().trim());

        clickItem(recorder, R.id.MenuAction_Home);
        // Home goes up to MainActivity, as the parent intent shows.
        assertEquals(MainActivity.class.getName(), NavUtils.getParentActivityIntent(recorder).getComponent().getClassName());
    }

    @Test
    public void logFilesAreWrittenUntilTheSwitchStopsThem() throws Exception {
        // The log folder is named after the app and sits on external storage.
        File logs = new File(Environment.getExternalStorageDirectory(), context.getString(R.string.app_name) + "/logs");
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        // Waiting for the menu and the list lets the startup logging happen before the activity is
        // destroyed.
        menu(first.get());
        ListView list = (ListView) first.get().findViewById(R.id.Browser_VideoListView);
        waitFor("the list", () -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
        first.pause().stop().destroy();
        File[] written = logs.listFiles();
        // Files are zipped XML named log_*.xml.zip, and the first one holds the OnCreate lifecycle
        // line.
        assertTrue(written.length > 0 && written[0].getName().matches("log_.*\\.xml\\.zip"));
        assertTrue(unzip(written[0]), unzip(written[0]).contains("MainActivity: Lifecycle:OnCreate"));

        // Turning on disable_sd_logging through shared preferences must stop new files for the
        // next activity: any file not in the first set must lack the OnCreate line.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("disable_sd_logging", true).commit();
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        for (File file : logs.listFiles()) {
            assertTrue(Arrays.asList(written).contains(file) || !unzip(file).contains("Lifecycle:OnCreate"));
        }
    }

    /** Two batches committed one right after the other are both written, each to its own file. */
    @Test
    public void logBatchesCommittedTogetherAreBothWritten() throws Exception {
        RenbenorEnvironment.instance().initialize(context);
        RenbenorPreferences.instance().initialize(context);
        File logs = new File(Environment.getExternalStorageDirectory(), context.getString(R.string.app_name) + "/logs");
        // Each message is as long as the maximum log file size, so each addLog alone fills a
        // batch; each must show up exactly once.
        char[] fill = new char[RenbenorConfig.instance().getMaxLogFileSize()];
        Arrays.fill(fill, 'x');
        LogProcessor.addLog("Info", "batch-one", new String(fill));
        LogProcessor.addLog("Info", "batch-two", new String(fill));
        waitFor("both batches", () -> logs.isDirectory() && count(logs, "batch-one") == 1 && count(logs, "batch-two") == 1);
    }

    /** Logs added from several threads at once are all written. */
    @Test
    public void logsFromSeveralThreadsAreAllWritten() throws Exception {
        RenbenorEnvironment.instance().initialize(context);
        RenbenorPreferences.instance().initialize(context);
        File logs = new File(Environment.getExternalStorageDirectory(), context.getString(R.string.app_name) + "/logs");
        // A 500-character message.
        String message = new String(new char[500]).replace('\0', 'x');
        // The first forceCommit loads LogProcessor on the main thread before the workers call it.
        LogProcessor.forceCommit(false); // the class is first loaded on the main thread, as in the app
        Thread[] threads = new Thread[8];
        for (int t = 0; t < threads.length; t++) {
            threads[t] = new Thread(() -> {
                // Eight threads times 5000 entries make 40000; the final forceCommit writes what
                // is left before counting.
                for (int i = 0; i < 5000; i++) {
                    LogProcessor.addLog("Info", "threaded", message);
                }
            });
            threads[t].start();
        }
        for (Thread thread : threads) {
            thread.join();
        }
        LogProcessor.forceCommit(false);
        waitFor("every entry", () -> logs.isDirectory() && count(logs, "_tag=\"threaded\"") == 40000);
    }

    private static int count(File logs, String text) {
        int n = 0;
        for (File file : logs.listFiles()) {
            try {
                // split with limit -1 keeps trailing empty pieces, so pieces minus one counts
                // every match, including one at the very end. The text is used as a regular
                // expression; the strings passed here contain no special characters.
                n += unzip(file).split(text, -1).length - 1;
            } catch (Exception | AssertionError e) {
                // still being written
            }
        }
        return n;
    }

    /** Deleting the log files where the log folder can't be read or can't be made. */
    @Test
    public void deletingLogsWithoutAReadableFolder() throws Exception {
        RenbenorEnvironment.instance().initialize(context);
        RenbenorPreferences.instance().initialize(context);
        File logs = new File(Environment.getExternalStorageDirectory(), context.getString(R.string.app_name) + "/logs");
        // Deleting an existing folder's files leaves it empty.
        LogProcessor.deleteLogFiles();
        assertEquals(0, logs.list().length);
        // The folder is replaced by a plain file, and then its parent too, so the folder can be
        // neither read nor made. deleteLogFiles must return normally in both cases, and the last
        // line removes the file left behind.
        assertTrue(logs.delete() && logs.createNewFile());
        LogProcessor.deleteLogFiles();
        assertTrue(logs.delete() && logs.getParentFile().delete() && logs.getParentFile().createNewFile());
        LogProcessor.deleteLogFiles();
        assertTrue(logs.getParentFile().delete());
    }

    private static String unzip(File file) throws Exception {
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(file.toPath()))) {
            // The first entry in each zip must be an .xml file; its whole text is read as UTF-8.
            assertTrue(zip.getNextEntry().getName().endsWith(".xml"));
            return new Scanner(zip, "UTF-8").useDelimiter("\\A").next();
        }
    }

    @Test
    public void analyticsGetsActivityEventsAndExceptions() throws Exception {
        // Hits already recorded are skipped, so only this launch's hits are checked.
        int before = EasyTracker.getInstance(context).getHits().size();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("renbenor://" + HOST + "/notalaunch"))).setup();
        // Waiting for the server version means the Capabilities request has finished.
        waitFor("the capabilities", () -> AppParameters.getInstance().getServerVersion() != null);
        // pause and stop must produce the stop event; the activity is not destroyed.
        main.pause().stop();
        List<Map<String, String>> hits = EasyTracker.getInstance(context).getHits();
        hits = hits.subList(before, hits.size());
        String all = hits.toString();
        assertTrue(all, all.contains("&ea=start, &ec=activity, &el=" + MainActivity.class.getName()));
        // The hits must include an exception hit carrying the first string of the error712 array.
        assertTrue(all, all.contains("&t=exception") && all.contains(main.get().getResources().getStringArray(R.array.error712)[0]));
        assertTrue(all, all.contains("&ec=REQUEST") && all.contains("/Renbenor/PublicAPI/REST/Capabilities"));
        assertTrue(all, all.contains("&ea=stop, &ec=activity, &el=" + MainActivity.class.getName()));
    }

    // ------------------------------------------------------------------ helpers

    /** The WebView provider's part of the file chooser (none under Robolectric): the chosen file's uri. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class FileChooserHost {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            // Returns a one-element array holding the data's uri only for RESULT_OK with data
            // present; anything else gives null.
            return resultCode == Activity.RESULT_OK && data != null && data.getData() != null ? new Uri[] {data.getData()} : null;
        }
    }

    /** Posts the stand-in's login form as a browser would and stores its cookie as SignInActivity does. */
    private String signInCookie;

    /** MainActivity once its login check, capabilities and user access have set the menu. */
    private MainActivity signedInMain() throws Exception {
        // 6.0.0 is the version in the unchanged settings file; the remote recorder item shows only
        // once user access is known.
        MainActivity main = signedInMain("6.0.0");
        waitFor("the remote recorder item", () -> menu(main).findItem(R.id.MenuAction_RemoteRecorder).isVisible());
        return main;
    }

    private MainActivity signedInMain(String version) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Menu menu = menu(main);
        // All three must hold: the sign-out item is shown, the server version matches, and the
        // login cookie differs from the one signIn returned.
        waitFor("the signed-in menu and the refreshed cookie", () -> menu.findItem(R.id.MenuAction_SignOut).isVisible()
                && version.equals(AppParameters.getInstance().getServerVersion())
                && !signInCookie.equals(RenbenorLoginManager.instance().getLoginCookie("https://" + HOST)));
        // Intents started during startup are dropped, so nextStarted afterwards sees only what the
        // menu starts.
        shadowOf(main).clearNextStartedActivities();
        return main;
    }

    private RemoteRecorderActivity openRemoteRecorder() throws Exception {
        MainActivity main = signedInMain();
        menu(main).performIdentifierAction(R.id.MenuAction_RemoteRecorder, 0);
        return Robolectric.buildActivity(RemoteRecorderActivity.class, nextStarted(main, RemoteRecorderActivity.class)).setup().get();
    }

    private static void clickItem(Activity activity, int id) throws Exception {
        menu(activity).performIdentifierAction(id, 0);
    }

    private static Menu menu(Activity activity) throws Exception {
        // MainActivity keeps its menu in a private field mMenu, read by reflection once it is set;
        // other activities use the shadow's options menu.
        if (activity instanceof MainActivity) {
            java.lang.reflect.Field field = MainActivity.class.getDeclaredField("mMenu");
            field.setAccessible(true);
            waitFor("the main menu", () -> field.get(activity) != null);
            return (Menu) field.get(activity);
        }
        return shadowOf(activity).getOptionsMenu();
    }

    /** Taps a menu item that has only a title and an android:onClick handler. */
    private static void click(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.contentEquals(item.getTitle())) {
                ((MenuItemImpl) item).invoke();
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    private static Intent nextStarted(Activity from, Class<?> expected) {
        // Throws NullPointerException when nothing was started, and fails when the started class
        // differs from the expected one.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** A request to the stand-in as the WebView makes it: with the cookies CookieManager holds. */
    private static HttpURLConnection fetch(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so callers see a 302 and its Location header.
        c.setInstanceFollowRedirects(false);
        String cookies = CookieManager.getInstance().getCookie(url);
        if (cookies != null) {
            c.setRequestProperty("Cookie", cookies);
        }
        return c;
    }

    private static String read(HttpURLConnection c) throws Exception {
        // Fails unless the response is 200, then reads the whole body as UTF-8.
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
