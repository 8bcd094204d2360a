/*
 * Robolectric tests of signing in and out, choosing the server, checking a stored login at start,
 * and starting from a link or from the player. Each test builds activities with Robolectric,
 * drives menus, dialogs and the sign-in WebView, then checks the shared singletons
 * RenbenorPreferences, AppParameters and RenbenorLoginManager, the cookies the stub server has
 * issued, and which activity is started next. Work that finishes later is awaited with waitFor.
 * The helpers open the sign-in page the way a user does: the home list must finish loading before
 * its Sign in item is clicked.
 */
package com.renbenor.androidclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import com.renbenor.androidapp.R;
import com.renbenor.androidclient.activity.MainActivity;
import com.renbenor.androidclient.activity.SignInActivity;
import com.renbenor.androidclient.activity.VideoPlayerActivity;
import com.renbenor.androidclient.browser.data.VideoListItemInfo;
import com.renbenor.androidclient.common.CommonConstants;
import com.renbenor.androidclient.data.AppParameters;
import com.renbenor.androidclient.data.LaunchParameters;
import com.renbenor.androidclient.util.RenbenorLoginManager;
import com.renbenor.androidclient.util.RenbenorPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import stubserver.StubServer;

/** Sign-in and account jobs: choose server, web sign-in, login check, sign-out, launch from a link, sign in from the player. */
public class SignInTest extends AppTestBase {
    /**
     * Delivery id carried by the launch link and the player intent; the tests expect it back
     * unchanged in LaunchParameters and in the intent that returns from sign-in.
     */
    private static final String ALICE_PRIVATE = "c8e3bdf7-d38d-4455-af1c-a10206116597";
    /**
     * Session name that the tests expect in the list only while alice is signed in.
     */
    private static final String PRIVATE_NAME = "Orbit Planning Notes";
    /**
     * Session name listed even when signed out; its appearance is used as the sign that the list
     * has loaded.
     */
    private static final String PUBLIC_NAME = "Tides and the Moon";
    private static final String LOGIN_PAGE = "/Renbenor/Pages/Auth/Login.aspx?ReturnUrl=renbenor%3A%2F%2Fauth%2Fsuccess&mobileapp=true";

    /**
     * The first load targets HOST, Change site loads the server finder and reveals Enter URL, and
     * OK with a new name reloads the login page for that server.
     */
    @Test
    public void enterUrlStoresTheServerAndLoadsItsLoginPage() throws Exception {
        SignInActivity signIn = openSignIn();
        WebView web = (WebView) signIn.findViewById(R.id.signinwebview);
        assertEquals("https://" + HOST + LOGIN_PAGE, shadowOf(web).getLastLoadedUrl());

        shadowOf(signIn).clickMenuItem(R.id.MenuAction_ChangeSite);
        assertEquals(signIn.getFindMyRenbenorUrl(), shadowOf(web).getLastLoadedUrl());
        assertTrue(visible(signIn, R.id.MenuAction_EnterUrl));

        Dialog dialog = openChooseServer(signIn);
        AutoCompleteTextView field = (AutoCompleteTextView) dialog.findViewById(R.id.Login_ServerNameEditText);
        assertEquals(HOST, field.getText().toString());
        field.setText("other.example");
        dialog.findViewById(R.id.Login_ServerName_Ok).performClick();
        // The dialog may close after the click returns, so the test waits instead of checking at
        // once.
        waitFor("the dialog to close", () -> !dialog.isShowing());

        assertEquals("https://other.example", RenbenorPreferences.instance().getCurrentServerUrl());
        assertEquals("https://other.example", AppParameters.getInstance().getServerBaseUrl());
        assertEquals("https://other.example" + LOGIN_PAGE, shadowOf(web).getLastLoadedUrl());
    }

    /**
     * An empty name is rejected with a toast while the dialog stays open, and Cancel then changes
     * neither the page nor the stored server.
     */
    @Test
    public void emptyServerKeepsTheDialogAndCancelKeepsThePage() throws Exception {
        SignInActivity signIn = openSignIn();
        WebView web = (WebView) signIn.findViewById(R.id.signinwebview);
        shadowOf(signIn).clickMenuItem(R.id.MenuAction_ChangeSite);
        Dialog dialog = openChooseServer(signIn);
        String page = shadowOf(web).getLastLoadedUrl();

        AutoCompleteTextView field = (AutoCompleteTextView) dialog.findViewById(R.id.Login_ServerNameEditText);
        field.setText("");
        // Submits through the keyboard Done action rather than the OK button.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Runs the main looper's pending tasks so that a toast posted from the handler exists
        // before it is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The expected message is the string resource formatted with the rejected input, here the
        // empty string.
        assertEquals(signIn.getString(R.string.login_illegal_server, ""), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        dialog.findViewById(R.id.Login_ServerName_Cancel).performClick();
        waitFor("the dialog to close", () -> !dialog.isShowing());
        // The page recorded before the dialog opened must still be the last one loaded after
        // Cancel.
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
        assertEquals("https://" + HOST, RenbenorPreferences.instance().getCurrentServerUrl());
    }

    /** OK on the stored server as the field shows it changes nothing, so the previous server is kept. */
    @Test
    public void okOnTheShownServerKeepsThePreviousServer() throws Exception {
        SignInActivity signIn = openSignIn();
        // Seeded only after the page is open, and the field is left showing the current server, so
        // the assertion checks that OK with an unchanged value does not overwrite it.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("previous_server", "earlier.example").commit();
        Dialog dialog = openChooseServer(signIn);
        dialog.findViewById(R.id.Login_ServerName_Ok).performClick();
        waitFor("the dialog to close", () -> !dialog.isShowing());
        assertEquals("earlier.example", PreferenceManager.getDefaultSharedPreferences(context).getString("previous_server", null));
    }

    /** Back on a later sign-in page, after an earlier one changed the server, just leaves it. */
    @Test
    public void backOnALaterSignInPageLeavesIt() throws Exception {
        // The first page changes the server, so the later page starts from a server other than the
        // one the app started with.
        SignInActivity first = openSignIn();
        Dialog dialog = openChooseServer(first);
        ((AutoCompleteTextView) dialog.findViewById(R.id.Login_ServerNameEditText)).setText("other.example");
        dialog.findViewById(R.id.Login_ServerName_Ok).performClick();
        waitFor("the dialog to close", () -> !dialog.isShowing());

        // A second sign-in page is built from the first page's intent, giving it the same extras.
        SignInActivity later = Robolectric.buildActivity(SignInActivity.class, first.getIntent()).setup().get();
        later.onBackPressed();
        assertTrue(later.isFinishing());
        // Back finishes the page without starting any activity, such as a return to the home
        // screen.
        assertNull(shadowOf(later).getNextStartedActivity());
    }

    /**
     * A successful web sign-in stores a cookie the stub server issued to alice and hands back to
     * the home screen, which then shows the signed-in menu and the private session.
     */
    @Test
    public void webSignInFromTheMainMenuShowsThePrivateSessions() throws Exception {
        SignInActivity signIn = openSignIn();
        WebSignIn.signIn((WebView) signIn.findViewById(R.id.signinwebview), "alice", "alice-pass");
        assertTrue(signIn.isFinishing());
        String cookie = RenbenorLoginManager.instance().getLoginCookie(HOST);
        // The stored cookie has the form ".ASPXAUTH=value"; the prefix is stripped and the value
        // looked up in the stub server's map of issued cookies to find its user.
        assertEquals("alice", server.getIssuedCookies().get(cookie.substring(".ASPXAUTH=".length())));

        Intent back = shadowOf(signIn).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        // Robolectric does not start the requested activity itself, so a new MainActivity is built
        // from the intent the sign-in page sent.
        MainActivity again = Robolectric.buildActivity(MainActivity.class, back).setup().get();
        // Menu items and the list update asynchronously, so all conditions are polled together.
        waitFor("the signed-in menu and list", () -> visible(again, R.id.MenuAction_SignOut) && visible(again, R.id.upload)
                && visible(again, R.id.MenuAction_RemoteRecorder) && sessionNames(again).contains(PRIVATE_NAME));
        assertFalse(visible(again, R.id.MenuAction_SignIn));
    }

    /**
     * A rejected password leaves the page open, starts nothing and stores no cookie for HOST.
     */
    @Test
    public void wrongPasswordStaysOnTheLoginPage() throws Exception {
        SignInActivity signIn = openSignIn();
        WebSignIn.signIn((WebView) signIn.findViewById(R.id.signinwebview), "alice", "wrong");
        assertFalse(signIn.isFinishing());
        assertNull(shadowOf(signIn).getNextStartedActivity());
        assertNull(RenbenorLoginManager.instance().getLoginCookie(HOST));
    }

    @Test
    public void startValidatesAndRefreshesTheStoredCookie() throws Exception {
        // signInAs returns the cookie stored right after the web sign-in; the home screen started
        // next should replace it.
        String cookie = signInAs("bob", "bob-pass");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The start-up login check is finished once the stored cookie differs from the one the
        // sign-in stored.
        waitFor("the refreshed cookie", () -> !cookie.equals(RenbenorLoginManager.instance().getLoginCookie(HOST)));
        String refreshed = RenbenorLoginManager.instance().getLoginCookie(HOST);
        // The replacement must also be a cookie the stub server issued to bob.
        assertEquals("bob", server.getIssuedCookies().get(refreshed.substring(".ASPXAUTH=".length())));
        waitFor("the signed-in list", () -> visible(main, R.id.MenuAction_SignOut) && sessionNames(main).contains("Bob's Draft Recording"));
        assertTrue(AppParameters.getInstance().isSignedIn());
    }

    @Test
    public void startWithACookieTheServerForgotIsSignedOut() throws Exception {
        // Seeds a cookie for HOST under the key that the test expects the app to read at start,
        // with a value the test expects the server to reject.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("c00kieList_" + HOST, ".ASPXAUTH=0BSOLETE").commit();
        // Requests made before this start are excluded so that only this start's requests are
        // searched below.
        int before = server.getRequestPaths().size();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("the list after the login check", () -> sessionNames(main).contains(PUBLIC_NAME));
        // The request paths are joined and lowercased so the match on logonwithpassword ignores
        // case.
        assertTrue(server.getRequestPaths().subList(before, server.getRequestPaths().size()).toString().toLowerCase().contains("logonwithpassword"));
        assertFalse(AppParameters.getInstance().isSignedIn());
        assertTrue(visible(main, R.id.MenuAction_SignIn));
        assertFalse(visible(main, R.id.MenuAction_SignOut));
        assertFalse(sessionNames(main).contains(PRIVATE_NAME));
    }

    /**
     * Sign out asks for confirmation; cancelling keeps the cookie and menu, and confirming drops
     * the cookie and the private session.
     */
    @Test
    public void signOutAsksAndDropsTheCookieAndPrivateSessions() throws Exception {
        String cookie = signInAs("alice", "alice-pass");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Also waits for the start-up check to replace the cookie, so the value captured next is
        // the one sign out must keep or drop.
        waitFor("the signed-in list", () -> visible(main, R.id.MenuAction_SignOut) && sessionNames(main).contains(PRIVATE_NAME)
                && !cookie.equals(RenbenorLoginManager.instance().getLoginCookie(HOST)));
        String current = RenbenorLoginManager.instance().getLoginCookie(HOST);

        shadowOf(main).clickMenuItem(R.id.MenuAction_SignOut);
        // The negative button cancels, so the cookie compared below is the refreshed one, not the
        // one signInAs returned.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(current, RenbenorLoginManager.instance().getLoginCookie(HOST));
        assertTrue(visible(main, R.id.MenuAction_SignOut));

        shadowOf(main).clickMenuItem(R.id.MenuAction_SignOut);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.signout_confirmation), shadowOf(confirm).getMessage().toString());
        // The positive button confirms sign out after the dialog's message has been checked.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the signed-out list", () -> visible(main, R.id.MenuAction_SignIn) && sessionNames(main).contains(PUBLIC_NAME));
        assertNull(RenbenorLoginManager.instance().getLoginCookie(HOST));
        assertFalse(visible(main, R.id.MenuAction_SignOut));
        assertFalse(sessionNames(main).contains(PRIVATE_NAME));
    }

    /**
     * A link carrying a user key signs alice in, switches the server to the link's host and opens
     * the player for the given delivery id.
     */
    @Test
    public void linkLogsInWithTheUserKeySwitchesServerAndOpensThePlayer() throws Exception {
        // A second stub server listens on port 443 for the localhost named in the link; the
        // keystore path comes from the stub.keystore property, defaulting to target/stub.p12.
        StubServer plain = new StubServer(443, dataDir, new File(System.getProperty("stub.keystore", "target/stub.p12")));
        plain.start();
        try {
            // The link's query is the Base64 encoding of the pairs userkey and d, the latter
            // holding the delivery id.
            String query = Base64.getEncoder().encodeToString(("userkey=4c0f2a9e-alice-key&d=" + ALICE_PRIVATE).getBytes(StandardCharsets.UTF_8));
            Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("renbenor://localhost/recorderlaunch?" + query));
            MainActivity main = Robolectric.buildActivity(MainActivity.class, link).setup().get();
            // A one-element array lets the polling lambda keep the intent it finds, since
            // getNextStartedActivity does not return the same intent twice.
            final Intent[] player = new Intent[1];
            waitFor("the player", () -> (player[0] = shadowOf(main).getNextStartedActivity()) != null);

            assertEquals(VideoPlayerActivity.class.getName(), player[0].getComponent().getClassName());
            assertEquals(Intent.ACTION_VIEW, player[0].getAction());
            LaunchParameters params = player[0].getParcelableExtra(CommonConstants.INTENT_PARAM_LAUNCH_PARAMS);
            assertEquals(ALICE_PRIVATE, params.getDeliveryId().toString());
            assertEquals("https://localhost", AppParameters.getInstance().getServerBaseUrl());
            assertEquals("https://localhost", RenbenorPreferences.instance().getCurrentServerUrl());
            String cookie = RenbenorLoginManager.instance().getLoginCookie("localhost");
            // The localhost cookie must have been issued by the second stub server for alice.
            assertEquals("alice", plain.getIssuedCookies().get(cookie.substring(".ASPXAUTH=".length())));
            waitFor("the signed-in menu", () -> visible(main, R.id.MenuAction_SignOut) && sessionNames(main).contains(PRIVATE_NAME));
            // The user key must not appear in any captured log message.
            assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains("4c0f2a9e-alice-key")));
        } finally {
            plain.stop();
        }
    }

    /**
     * A link whose path is not recorderlaunch shows an alert whose title ends in ":712", starts no
     * activity and, once OK is pressed, lets the list load.
     */
    @Test
    public void malformedLinkShowsThe712Alert() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("renbenor://localhost/elsewhere?x"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, link).setup().get();
        final AlertDialog[] alert = new AlertDialog[1];
        // The matching dialog is stored in alert[0] inside the predicate so that its OK button can
        // be clicked afterwards.
        waitFor("the alert", () -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog
                && String.valueOf(shadowOf(alert[0] = (AlertDialog) d).getTitle()).endsWith(":712")));
        assertNull(shadowOf(main).getNextStartedActivity());
        alert[0].getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the list", () -> sessionNames(main).contains(PUBLIC_NAME));
    }

    /**
     * Opening the private session while signed out sends the player to sign-in, which returns to
     * the player with the same delivery id, and the player then fetches the session.
     */
    @Test
    public void privateSessionWhileSignedOutSignsInThenPlays() throws Exception {
        // Loads the home list first so that the app is started and signed out before the player
        // opens.
        startMain();
        Intent open = new Intent(context, VideoPlayerActivity.class).setAction(Intent.ACTION_VIEW)
                .putExtra(CommonConstants.INTENT_PARAM_DELIVERY_ID, ALICE_PRIVATE);
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, open).setup().get();
        final Intent[] started = new Intent[1];
        // The player starts the sign-in page rather than playing the private session.
        waitFor("the sign-in page", () -> (started[0] = shadowOf(player).getNextStartedActivity()) != null);
        assertEquals(SignInActivity.class.getName(), started[0].getComponent().getClassName());

        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, started[0]).setup().get();
        WebSignIn.signIn((WebView) signIn.findViewById(R.id.signinwebview), "alice", "alice-pass");
        // After sign-in, the intent sent back targets the player with the original action and
        // delivery id.
        Intent back = shadowOf(signIn).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, back.getAction());
        assertEquals(ALICE_PRIVATE, back.getStringExtra(CommonConstants.INTENT_PARAM_DELIVERY_ID));

        int before = server.getRequestPaths().size();
        VideoPlayerActivity again = Robolectric.buildActivity(VideoPlayerActivity.class, back).setup().get();
        // A TabletDeliveryInfo request made after the new player starts shows it went on to fetch
        // the session.
        waitFor("the session's delivery info", () -> server.getRequestPaths().subList(before, server.getRequestPaths().size())
                .toString().contains("TabletDeliveryInfo"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // After pending tasks run, the new player starts no further activity, so it does not send
        // the user back to sign-in.
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    /** The home screen of a fresh start, once its list has loaded. */
    private static MainActivity startMain() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits for the public session so that the menu has been built before callers click its
        // items.
        waitFor("the list", () -> sessionNames(main).contains(PUBLIC_NAME));
        return main;
    }

    /** The sign-in page as the main menu's Sign in opens it. */
    private static SignInActivity openSignIn() throws Exception {
        MainActivity main = startMain();
        shadowOf(main).clickMenuItem(R.id.MenuAction_SignIn);
        // The sign-in page is built from the intent that the menu click sent.
        return Robolectric.buildActivity(SignInActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** Signs in through the sign-in page and returns the stored cookie. */
    private String signInAs(String user, String password) throws Exception {
        SignInActivity signIn = openSignIn();
        WebSignIn.signIn((WebView) signIn.findViewById(R.id.signinwebview), user, password);
        // The cookie is read straight after the web sign-in, before any later home screen can
        // refresh it.
        return RenbenorLoginManager.instance().getLoginCookie(HOST);
    }

    /**
     * Clicks Enter URL and returns the dialog once it is showing, since it may appear after the
     * click returns.
     */
    private static Dialog openChooseServer(SignInActivity signIn) throws Exception {
        shadowOf(signIn).clickMenuItem(R.id.MenuAction_EnterUrl);
        waitFor("the choose-server dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /**
     * False while the activity has no menu yet, so waitFor keeps polling instead of failing early.
     */
    private static boolean visible(Activity activity, int id) throws Exception {
        return menuOf(activity) != null && menuOf(activity).findItem(id).isVisible();
    }

    /**
     * Collects the session names shown in the home list; items of other types and items without
     * data are skipped, and the result is empty while the list has no adapter.
     */
    private static List<String> sessionNames(MainActivity main) {
        Adapter adapter = ((ListView) main.findViewById(R.id.Browser_VideoListView)).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof VideoListItemInfo && ((VideoListItemInfo) item).videoListItemData != null) {
                names.add(((VideoListItemInfo) item).videoListItemData.mSessionName);
            }
        }
        return names;
    }
}
