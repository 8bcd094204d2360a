/*
 * Main screen: it shows the video list fragment and keeps the action bar menu (sign in, sign out,
 * upload, remote recorder, refresh, search) in line with the user's login state on the current
 * server. At creation it restores the last server address and version from preferences into the
 * shared app parameters. It opens sign-in while the configured default server is still selected.
 * When the menu is built it asks the server for its capabilities and checks whether the saved
 * login cookie is still valid. A view intent from a link triggers an OAuth login; it may switch to
 * the linked server and may open the video player. All server answers arrive through listener
 * callbacks and converge on setLoggedinState, which updates the shared signed-in flag, the menu
 * items, the access checks and the list.
 */
package com.renbenor.androidclient.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.SearchView;
import android.widget.Toast;

import com.renbenor.androidapp.R;
import com.renbenor.androidclient.browser.fragments.FragmentVideoList;
import com.renbenor.androidclient.common.CommonConstants;
import com.renbenor.androidclient.communication.RenbenorClient;
import com.renbenor.androidclient.communication.RenbenorDLManager;
import com.renbenor.androidclient.communication.RequestResultsListener;
import com.renbenor.androidclient.communication.ResponseResults;
import com.renbenor.androidclient.data.AppParameters;
import com.renbenor.androidclient.data.LaunchParameters;
import com.renbenor.androidclient.data.parsing.GetServerCapabilitiesData;
import com.renbenor.androidclient.util.RenbenorConfig;
import com.renbenor.androidclient.util.RenbenorEnvironment;
import com.renbenor.androidclient.util.RenbenorException;
import com.renbenor.androidclient.util.RenbenorLogger;
import com.renbenor.androidclient.util.RenbenorLoginManager;
import com.renbenor.androidclient.util.RenbenorPreferences;
import com.renbenor.androidclient.util.RenbenorUrlUtils;

import java.lang.reflect.Field;
import java.util.Calendar;

public class MainActivity extends ActivityBase
{
    private static final String LOG_TAG = "MainActivity";
    /**
     * Dotted version compared part by part in gotoUploader. A server below it cannot take uploads.
     */
    private static final String MIN_SITE_UPLOAD_VERSION = "4.9.1";

    /**
     * Null until onCreateOptionsMenu runs. setLoggedinState checks it before touching menu items.
     */
    private Menu                mMenu;
    /**
     * Set in onStart when the activity was opened from a link. It then stops onCreateOptionsMenu
     * from running the saved-cookie login check.
     */
    private boolean             mIsDirectLaunch;
    /**
     * Boxed so null means "no login result yet". It holds a state that arrived before the menu
     * existed.
     */
    private Boolean             mLinkLoggedinState;
    private SearchView          mSearchView;
    private FragmentVideoList   mVideoListFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Phones are locked to portrait; tablets may rotate.
        if(!RenbenorEnvironment.instance().isTablet())
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_main);
        
        // The fragment is looked up after setContentView, because it only exists once the layout
        // is inflated.
        mVideoListFragment = (FragmentVideoList) getSupportFragmentManager().findFragmentById(R.id.VideoPlayer_FragmentVideoList);
        setDefaultServer();

        // Showing the signin activity at startup while the default server is still selected.
        if (RenbenorPreferences.instance().getCurrentServerUrl().equals(RenbenorConfig.instance().getDefaultServerUrl()))
        {
            gotoSignin();
        }

        // Keeps the keyboard hidden
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        getOverflowMenu();

        // The download manager is created once and then reused by later instances of this
        // activity.
        if(RenbenorDLManager.getInstance() == null)
        {
            RenbenorDLManager.initialize(getApplicationContext());
        }
    }
    
    /**
     * Getter for Overflow Menu. Workaround for Action Overflow in NavBar.
     */
    private void getOverflowMenu()
    {
        try
        {
            ViewConfiguration config = ViewConfiguration.get(this);
            // Reflection on a private framework field that reports a hardware menu key. Setting it
            // to false makes the action bar show the overflow button. Any exception is printed and
            // the menu stays as the framework decides.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if(menuKeyField != null)
            {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    private void setDefaultServer()
    {
        // The last used server and version become the starting point for the app parameters.
        // checkServerCapabilities may overwrite the version later.
        String defaultServerUrl = RenbenorPreferences.instance().getCurrentServerUrl();
        AppParameters.getInstance().setServerBaseUrl(defaultServerUrl);
        RenbenorLogger.instance().i(LOG_TAG, "Using last server url \"%s\" as the default server", defaultServerUrl);

        String defaultServerVersion = RenbenorPreferences.instance().getServerVersion();
        AppParameters.getInstance().updateServerVersion(defaultServerVersion);
        RenbenorLogger.instance().i(LOG_TAG, "Using last server version \"%s\" as the default server", defaultServerVersion);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.main, menu);

        // Gets the serach view
        if(mSearchView == null)
        {
            MenuItem searchItem = menu.findItem(R.id.search);
            mSearchView = (SearchView) searchItem.getActionView();
            if(mSearchView != null)
            {
                mVideoListFragment.setSearchView(mSearchView, searchItem);
            }
        }
        // Stored before the checks below so that their callbacks can update the menu items.
        mMenu = menu;
        try
        {
            // Check server capabilities
            checkServerCapabilities();

            // If we are not here because of launch for a video or a playlist.
            // we also need to check the login validity.
            if(!mIsDirectLaunch)
            {
                // A normal launch checks the saved cookie. A link launch gets its login state from
                // the OAuth request started in onStart instead.
                checkForLogin();
            }
            // The login of a launch link may have answered before the menu was made.
            else if(mLinkLoggedinState != null)
            {
                setLoggedinState(mLinkLoggedinState);
            }
        }
        catch(RenbenorException e)
        {
            e.processException();
        }
        
        // Returning true keeps the menu shown even when a check above threw.
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // When in search mode, we diables the refresh option
        boolean refreshList = !mVideoListFragment.isInSearchMode();
        // Refresh stays disabled while the list shows search results, and is re-enabled when
        // search ends.
        menu.findItem(R.id.MenuAction_Refresh).setEnabled(refreshList);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
        case R.id.MenuAction_SignIn:
            if(isNetworkAvailable())
            {
                gotoSignin();
            }
            // No network connection - shows toast immediately. 
            else
            {
                Toast toast = Toast.makeText(getApplicationContext(), R.string.network_connection_error_signin,
                        Toast.LENGTH_LONG);
                // The toast is placed at the top, offset 130 pixels down. The other toasts here
                // use the same placement.
                toast.setGravity(Gravity.TOP, 0, 130);
                toast.show();
            }
            break;

        case R.id.MenuAction_SignOut:
            // One listener serves both buttons. Only the positive button signs out; the negative
            // one just closes the dialog.
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    if(which == DialogInterface.BUTTON_POSITIVE)
                    {
                        try
                        {
                            signOut();
                        }
                        catch(RenbenorException e)
                        {
                            e.processException();
                        }
                    }
                }
            };
            new AlertDialog.Builder(this).setMessage(R.string.signout_confirmation)
                    .setPositiveButton(R.string.signout_yes, listener).setNegativeButton(R.string.signout_no, listener).show();
            break;

        case R.id.MenuAction_Refresh:
            // Refetch the video list
            mVideoListFragment.refreshList();
            break;
        }

        // The base class still gets the item, so Home and About are handled there.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // If it was a launch from the web, we handle the URL.
        Intent intent = getIntent();
        // Only a view intent that carries a link is treated as a direct launch.
        if(Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null)
        {
            try
            {
                RenbenorLogger.instance().d(LOG_TAG, intent.getData().toString());

                // Parses server address, user key, delivery and playlist ids from the link. A
                // parse failure lands in the catch below.
                final LaunchParameters params = new LaunchParameters(intent.getData());
                // It is an OAuth redirect
                mIsDirectLaunch = true;

                // This intent is not usable after the onStart, so we are clearing it
                intent.setAction(Intent.ACTION_MAIN);

                RequestResultsListener listener = new RequestResultsListener()
                {
                    public void onComplete(ResponseResults results) throws RenbenorException
                    {
                        RenbenorLogger.instance().d(LOG_TAG, results.toString());

                        String serverBaseUrl = params.getServerUri().toString();

                        // If the switching server is needed
                        String currentBaseUrl = RenbenorUrlUtils.stripProtocol(AppParameters.getInstance().getServerBaseUrl());
                        String redirectBaseUrl = RenbenorUrlUtils.stripProtocol(serverBaseUrl);
                        // Addresses are compared after stripping the protocol, so a link that
                        // differs only in scheme does not count as a switch.
                        if(!currentBaseUrl.equals(redirectBaseUrl))
                        {
                            RenbenorLogger.instance().i(LOG_TAG, "Launched for a different site. Switching from %s to %s",
                                    currentBaseUrl, redirectBaseUrl);

                            // Clear the cookies for the current server
                            RenbenorLoginManager.instance().removeLoginCookie(currentBaseUrl);

                            // Update the preferences
                            RenbenorPreferences.instance().setCurrentServerNameFromUrl(serverBaseUrl);

                            // Switch to the new server
                            AppParameters.getInstance().setServerBaseUrl(serverBaseUrl);
                        }

                        // If a user key was given with the launch
                        if(params.getUserKey() != null && !params.getUserKey().isEmpty())
                        {
                            if(results.getBooleanValue(ResponseResults.ResponseParamName.LoginSuccess, false))
                            {
                                // Setting the cookie
                                String authCookie = results.getStringValue(ResponseResults.ResponseParamName.AuthCookie);
                                // The cookie is saved under the link's server address, which is
                                // now the current one if a switch happened above.
                                RenbenorLoginManager.instance().setLoginCookie(serverBaseUrl, authCookie);

                                setLoggedinState(true);
                            }
                            else
                            {
                                RenbenorLogger.instance().w(LOG_TAG,
                                        "App launched for %s but log in did not work. Clearing the cookies", redirectBaseUrl);
                                RenbenorLoginManager.instance().removeLoginCookie(serverBaseUrl);
                                setLoggedinState(false);
                            }
                        }
                        else
                        {
                            setLoggedinState(RenbenorLoginManager.instance().isUserLoggedIn());
                        }

                        // Now launch the video player for the contents
                        if(params.getDeliveryId() != null || params.getPlaylistId() != null)
                        {
                            Intent newIntent = new Intent();
                            newIntent.setClass(MainActivity.this, VideoPlayerActivity.class);
                            newIntent.setAction(Intent.ACTION_VIEW);
                            newIntent.putExtra(CommonConstants.INTENT_PARAM_LAUNCH_PARAMS, params);
                            startActivity(newIntent);
                        }
                    }
                };

                // The login request goes to the link's server. Everything above in the listener
                // runs only when its response arrives.
                RenbenorClient.getInstance().startRequestBasicOAuthLogin(
                        params.getServerUri(),
                        params.getDecodedUri(),
                        listener);
            }
            catch(RenbenorException e)
            {
                e.processException();
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        // Cancelling current requests if there is any
        if(mVideoListFragment != null)
        {
            // Pending list requests are cancelled before the activity goes away, so their
            // callbacks do not reach a destroyed screen.
            mVideoListFragment.cancelCurrentRequests();
        }

        super.onDestroy();
    }

    @Override
    public void onErrorMessageClosed()
    {
        super.onErrorMessageClosed();
        if(mVideoListFragment != null)
        {
            // Lets the list fragment react when an error message is dismissed.
            mVideoListFragment.onErrorMessageClosed();
        }
    }

    /**
     * Check available server capabilities for download, etc.
     */
    private void checkServerCapabilities() throws RenbenorException
    {
        // Check it is allowed to download contents from this server
        RequestResultsListener listener = new RequestResultsListener()
        {
            public void onComplete(ResponseResults results) throws RenbenorException
            {
                if(results.hasFailed())
                {
                    // On failure only a log line is written. The app parameters keep their earlier
                    // values, such as the version restored from preferences.
                    RenbenorLogger.instance().d(LOG_TAG, "Unable to check server capability.");
                }
                else
                {
                    GetServerCapabilitiesData result = (GetServerCapabilitiesData) results
                            .getObjectValue(ResponseResults.ResponseParamName.ServerCapabilitiesData);

                    if(result != null)
                    {
                        AppParameters.getInstance().setOfflineDownloadsEnabled(result.mDownloadsEnabled);
                        AppParameters.getInstance().setOfflineContentExpirationMinutes(result.mOfflineContentExpirationMinutes);
                        AppParameters.getInstance().updateServerVersion(result.mServerVersion);
                        AppParameters.getInstance().setEmbeddedViewerEnabled(result.mEmbeddedViewerEnabled);

                        // The version is saved to preferences, so the next setDefaultServer starts
                        // with it.
                        RenbenorPreferences.instance().setServerVersion(result.mServerVersion);

                        RenbenorLogger.instance().d(LOG_TAG, "Download allowed: " + result.mDownloadsEnabled);
                        RenbenorLogger.instance().d(LOG_TAG, "OfflineContentExpirationMinutes: " + result.mOfflineContentExpirationMinutes);
                        RenbenorLogger.instance().d(LOG_TAG, "Embedded viewer: " + result.mEmbeddedViewerEnabled);
                        RenbenorLogger.instance().d(LOG_TAG, "Server version: " + result.mServerVersion);
                    }
                }
            }
        };

        RenbenorClient.getInstance().startRequestServerCapabilities(listener);
    }

    /**
     * Check if the user has already logged in to this server.
     * @throws RenbenorException
     */
    private void checkForLogin() throws RenbenorException
    {
        final String serverBaseUrl = AppParameters.getInstance().getServerBaseUrl();
        // Without a saved cookie no request is made and the user counts as signed out at once.
        if(RenbenorLoginManager.instance().isUserLoggedIn())
        {
            RequestResultsListener listener = new RequestResultsListener()
            {
                public void onComplete(ResponseResults results) throws RenbenorException
                {
                    // Check for success of login request
                    if(results.hasFailed())
                    {
                        // Fail to connect
                        setLoggedinState(false);
                        // The signed-out state is applied before error 720 is reported, so the
                        // menu shows sign-in even when the check itself could not run.
                        RenbenorException.throwException(720,
                                "Could not verify the login cookie for server %s.", new Object[]{serverBaseUrl});
                    }

                    // Even though the request to get login valid itself did succeed, we may have failed to log in.
                    if(results.getBooleanValue(ResponseResults.ResponseParamName.LoginCookieValid, false))
                    {
                        RenbenorLogger.instance().i(LOG_TAG, "Login cookie for the server is still valid.");
                        setLoggedinState(true);

                        RequestResultsListener listener = new RequestResultsListener()
                        {
                            public void onComplete(ResponseResults results) throws RenbenorException
                            {
                                // Check for success of the refresh request
                                if(results.hasFailed())
                                {
                                    RenbenorLogger.instance().w(LOG_TAG,
                                            "Failed to refresh Login cookie. Continues without user facing alert.");
                                }
                                else
                                {
                                    RenbenorLogger.instance().i(LOG_TAG, "Login cookie has been refreshed");
                                    RenbenorLoginManager.instance().setLoginCookie(serverBaseUrl,
                                            results.getStringValue(ResponseResults.ResponseParamName.AuthCookie));
                                }
                            }
                        };

                        // A valid cookie is refreshed right away. A failed refresh is only logged
                        // and keeps the signed-in state.
                        RenbenorClient.getInstance().startRequestRefreshAuthCookie(listener);
                    }
                    // The login cookie is expired.
                    else
                    {
                        RenbenorLogger.instance().i(LOG_TAG, "Login cookie for the server is expired");
                        setLoggedinState(false);
                    }
                }
            };

            RenbenorClient.getInstance().startRequestLoginValid(listener);
        }
        else
        {
            RenbenorLogger.instance().i(LOG_TAG, "No saved login cookie for the server, we consider ourselves not logged in");
            setLoggedinState(false);
        }
    }

    /**
     * Sets the logged-in state of the activity.
     * 
     * @param loggedIn
     */
    private void setLoggedinState(boolean loggedIn)
    {
        // The shared flag is updated even when the menu does not exist yet, so canUpload and other
        // readers see the new state at once.
        AppParameters.getInstance().setSignedIn(loggedIn);
        // Kept until onCreateOptionsMenu has made the menu
        if(mMenu == null)
        {
            // onCreateOptionsMenu replays this saved state, but only for a link launch.
            mLinkLoggedinState = loggedIn;
            return;
        }

        // Update menu items
        MenuItem signInItem = mMenu.findItem(R.id.MenuAction_SignIn);
        MenuItem signOutItem = mMenu.findItem(R.id.MenuAction_SignOut);
        MenuItem uploadItem = mMenu.findItem(R.id.upload);

        if(loggedIn)
        {
            signInItem.setVisible(false);
            signOutItem.setVisible(true);

            //If last verification is more than one day, verify sessions and update expiry time
            long todayUTC = Calendar.getInstance().getTimeInMillis() - 86400000L;
            // The offline check needs a 5.7 or newer server and a recorded last verification. It
            // then runs if that verification is over a day old, or on every sign-in when the
            // always-verify preference is on.
            if (AppParameters.getInstance().serverVersion5_7OrAbove() && RenbenorDLManager.getInstance().getLastVerification() != null 
                    && (RenbenorDLManager.getInstance().getLastVerification() < todayUTC
                    || RenbenorPreferences.instance().getAlwaysVerifySessions())) 
            {
                RenbenorDLManager.getInstance().updateDataAndRemoveUnavailableVideos();
                RenbenorDLManager.getInstance().updateOfflineContentExpirationMinutes();
            }
        }
        else
        { 
            signInItem.setVisible(true);
            signOutItem.setVisible(false);
        }

        // Set upload button visble if it is Lollipop (5.0) or above, and user is signed in.
        if(canUpload())
        { 
            uploadItem.setVisible(true); 
        }
        else
        {
            uploadItem.setVisible(false);
        }

        // Each state change refetches the user's access rights and reloads the list, whether
        // signing in or out.
        CheckUserHasRemoteRecorderAndCreatorAccess();
        mVideoListFragment.refreshList();
    }

    /**
     * Uploading is possible on Lollipop (5.0) or above, when the user is signed in.
     */
    private boolean canUpload()
    {
        // Needs API level 21 or higher and a signed-in user.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) && AppParameters.getInstance().isSignedIn();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            // 1. Check for search. If search is active, we first cancel the search mode.
            if(mVideoListFragment.cancelSearchMode())
            {
                // Search mode canceled properly.
                return true;
            }

            // Exiting the app: The main activity back button will just exit the app
            finish();

            return true;
        }
        else
        {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Signs out from the current server.
     */
    private void signOut() throws RenbenorException
    {
        // The cookie is removed and pending list requests are cancelled before the state update,
        // which reloads the list as signed out.
        RenbenorLoginManager.instance().removeLoginCookie(AppParameters.getInstance().getServerBaseUrl());
        mVideoListFragment.cancelCurrentRequests();

        setLoggedinState(false);
    }

    /**
     * Goes to the signin view.
     */
    private void gotoSignin()
    {
        Intent intent = new Intent(this, SignInActivity.class);
        // Passes this class so the sign-in screen knows where it was opened from.
        intent.putExtra(CommonConstants.INTENT_PARAM_PREVIOUS_ACTIVITY, MainActivity.class);
        startActivity(intent);
    }

    /**
     * Goes to the video uploader view.
     */
    public void gotoUploader(MenuItem m)
    {
        if(isNetworkAvailable())
        {
            String currServerVersion = AppParameters.getInstance().getServerVersion();
            // With no known server version yet, the tap does nothing and shows no message.
            if (currServerVersion == null)
            {
                return;
            }

            // version check for Upload
            Log.i(LOG_TAG, "Checking version for upload:" + currServerVersion);
            String[] verSplit = currServerVersion.split("\\.");
            String[] minSplit = MIN_SITE_UPLOAD_VERSION.split("\\.");

            // Parts are compared from left to right and the first unequal part decides. For
            // example, server "5.0" against "4.9.1" gives 5 - 4 = 1 at the first part, so the
            // check passes. An exact "4.9.1" gives zero at every part and also passes.
            for (int i = 0; i < minSplit.length; i++)
            {
                // A part the server version lacks counts as 0, so "4.9" is below "4.9.1".
                int comparison = (i < verSplit.length ? Integer.parseInt(verSplit[i]) : 0) - Integer.parseInt(minSplit[i]);
                if (comparison > 0)
                {
                    break;
                }
                else if (comparison < 0)
                {
                    Toast toast = Toast.makeText(getApplicationContext(), R.string.upload_low_version, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.TOP, 0, 130);
                    toast.show();
                    return;
                }
            }
            
            // A server with major version above 4 also needs creator access. For example, "5.0"
            // without it shows a toast and stops here.
            if(Integer.parseInt(verSplit[0]) > 4 && !AppParameters.getInstance().hasCreatorAccess())
            {
                Toast toast = Toast.makeText(getApplicationContext(), R.string.upload_require_creator_access,
                        Toast.LENGTH_LONG);
                toast.setGravity(Gravity.TOP, 0, 130);
                toast.show();
                return;
            }
            
            startActivity(new Intent(this, UploaderActivity.class));
        }
        else 
        {
            Toast toast = Toast.makeText(getApplicationContext(), R.string.network_connection_error_uploader, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP, 0, 130);
            toast.show();
        }
    }

    /**
     * Goes to the remote recorder view.
     */
    public void gotoRemoteRecorder(MenuItem m)
    {
        if(isNetworkAvailable())
        {
            startActivity(new Intent(this, RemoteRecorderActivity.class));
        }
        else 
        {
            Toast toast = Toast.makeText(getApplicationContext(), R.string.network_connection_error_remoterecorder, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP, 0, 130);
            toast.show();
        }
    }

    /**
     * Shows the list of videos downloaded for offline access.
     */
    public void gotoOfflineDownloads(MenuItem m)
    {
        startActivity(new Intent(this, OfflineVideosActivity.class));
    }

    /**
     * Shows the app settings.
     */
    public void gotoSettings(MenuItem m)
    {
        startActivity(new Intent(this, SettingsActivity.class));
    }

    private void CheckUserHasRemoteRecorderAndCreatorAccess()
    {
        try
        {
            RequestResultsListener listener = new RequestResultsListener()
            {
                public void onComplete(ResponseResults results) throws RenbenorException
                {
                    // A failed request resets both rights to false, so an earlier grant is not
                    // kept.
                    if (results.hasSucceeded()) 
                    { 
                        boolean hasRemoteRecorderAccess = results.getBooleanValue(ResponseResults.ResponseParamName.RemoteRecorderAccess, false);
                        boolean hasCreatorAccess = results.getBooleanValue(ResponseResults.ResponseParamName.CreatorAccess, false);
                        AppParameters.getInstance().setRemoteRecorderAccess(hasRemoteRecorderAccess);
                        AppParameters.getInstance().setCreatorAccess(hasCreatorAccess);
                    }
                    else 
                    {
                        AppParameters.getInstance().setRemoteRecorderAccess(false);
                        AppParameters.getInstance().setCreatorAccess(false);
                    }

                    // The remote recorder item needs API level 19 or higher and at least one of
                    // the two rights.
                    boolean isVisible = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT 
                            && (AppParameters.getInstance().hasRemoteRecorderAccess() || AppParameters.getInstance().hasCreatorAccess());
                    // Uses the stored menu. This runs only from setLoggedinState after it has
                    // checked that the menu exists.
                    mMenu.findItem(R.id.MenuAction_RemoteRecorder).setVisible(isVisible);
                }
            };

            RenbenorClient.getInstance().startRequestUserAccess(listener);
        }
        catch (RenbenorException e)
        {
            e.processException();
        }
    }
    
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // True only when an active network exists and reports itself connected.
        return networkInfo != null && networkInfo.isConnected();
    }
}
