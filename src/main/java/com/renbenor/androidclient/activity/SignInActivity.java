package com.renbenor.androidclient.activity;

import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.renbenor.androidapp.R;
import com.renbenor.androidclient.common.CommonConstants;
import com.renbenor.androidclient.data.AppParameters;
import com.renbenor.androidclient.signin.FragmentChooseServer;
import com.renbenor.androidclient.util.RenbenorConfig;
import com.renbenor.androidclient.util.RenbenorCookieHandler;
import com.renbenor.androidclient.util.RenbenorException;
import com.renbenor.androidclient.util.RenbenorLogger;
import com.renbenor.androidclient.util.RenbenorLoginManager;
import com.renbenor.androidclient.util.RenbenorPreferences;
import com.renbenor.androidclient.util.RenbenorUrlUtils;
import com.renbenor.androidclient.util.ProgressSpinner;

/**
 * Main view for displaying sign in dialog.
 *
 */
public class SignInActivity extends ActivityBase {
    private static final String LOG_TAG = "SignInActivity";
    private static final String CHOOSE_SERVER_DIALOG_TAG = "ChooseServer";
    /**
     * Read when this sign-in screen is made. onBackPressed compares against it to tell whether the
     * server changed since then.
     */
    private final String initialServer = AppParameters.getInstance().getServerBaseUrl();

    private WebView mSigninWebview;
    private String mDeliveryId;
    private Class mPreviousActivity;
    private Menu mMenu;

    private boolean mFindMyRenbenorActive = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_signin);
        setTitle(R.string.login_dialog_title);

        ProgressSpinner.getInstance().showWaitSpinner(this, R.string.progress_please_wait);
        RenbenorLoginManager.instance().setupWebViewLoginCookie();

        try {
            getActionBar().setSubtitle(
                    RenbenorUrlUtils.stripProtocol(AppParameters.getInstance().getServerBaseUrl())
            );
        } catch (RenbenorException ex) {
            ex.processException();
        }
        // Starting on the default server means no site is chosen yet, so sign-in begins in Find My
        // Renbenor mode.
        if (AppParameters.getInstance().getServerBaseUrl().equals(RenbenorConfig.instance().getDefaultServerUrl())) {
            mFindMyRenbenorActive = true;
        }

        // The activity to return to after sign-in. It is used without a null check on success and
        // on back.
        mPreviousActivity = (Class) getIntent().getSerializableExtra(CommonConstants.INTENT_PARAM_PREVIOUS_ACTIVITY);
        mDeliveryId = getIntent().getStringExtra(CommonConstants.INTENT_PARAM_DELIVERY_ID);

        mSigninWebview = (WebView)this.findViewById(R.id.signinwebview);
        mSigninWebview.getSettings().setJavaScriptEnabled(true);
        mSigninWebview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                ProgressSpinner.getInstance().hideWaitSpinner();
                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                RenbenorLogger.instance().v(LOG_TAG, "Logged web view navigating to \"%s\"", url);

                // The login page redirects to its ReturnUrl on success. Reaching the configured
                // success url means sign-in is complete.
                if (url.equals(RenbenorConfig.instance().getLoginSuccessUrl())) {
                    RenbenorLogger.instance().i(LOG_TAG, "Logged in sucessfully");
                    // Hides the web view so the success redirect target is never shown.
                    mSigninWebview.setVisibility(android.view.View.GONE);

                    // Process login cookie
                    try {
                        processLoginCookie();
                    } catch (RenbenorException ex) {
                        ex.processException();
                        // Not signed in without a stored cookie: the login page stays.
                        mSigninWebview.setVisibility(android.view.View.VISIBLE);
                        return true;
                    }

                    // CLEAR_TOP returns to an existing instance of the previous activity and
                    // removes the activities above it.
                    Intent previousActivityIntent = new Intent(SignInActivity.this, mPreviousActivity);
                    previousActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // Only the video player receives the delivery id.
                    if (mPreviousActivity.equals(VideoPlayerActivity.class))
                        previousActivityIntent.setAction(Intent.ACTION_VIEW).putExtra(CommonConstants.INTENT_PARAM_DELIVERY_ID, mDeliveryId);

                    AppParameters.getInstance().setSignedIn(true);
                    startActivity(previousActivityIntent);
                    finish();
                } else if (mFindMyRenbenorActive && !url.equals(getFindMyRenbenorUrl())) {
                    // user has found a valid Renbenor site for their account--
                    // disable Find My Renbenor after they log in
                    try {
                        // While in Find My Renbenor mode, any navigation away from its page is
                        // taken as the user's site. The host is the first "/" segment after the
                        // protocol is stripped, e.g. "host.example/Renbenor/Pages" gives
                        // "host.example".
                        String hostname = RenbenorUrlUtils.stripProtocol(url).split("/")[0];
                        // Cleared first so only the first such navigation switches the site.
                        mFindMyRenbenorActive = false;
                        getActionBar().setSubtitle(
                                RenbenorUrlUtils.stripProtocol(hostname));
                        // mMenu is assigned in onCreateOptionsMenu.
                        mMenu.findItem(R.id.MenuAction_ChangeSite).setVisible(true);
                        mMenu.findItem(R.id.MenuAction_EnterUrl).setVisible(false);
                        RenbenorPreferences.instance().setCurrentServerNameFromUrl(hostname);
                    } catch (RenbenorException e) {
                        e.processException();
                    }

                }
                // Returns the default result, so the web view still loads the url itself in every
                // branch.
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Fallback text for SSL error codes not listed below.
                String message = "A generic error occurred";
                switch (error.getPrimaryError()) {
                    case SslError.SSL_DATE_INVALID:
                        message = "The date of the certificate is invalid";
                        break;
                    case SslError.SSL_EXPIRED:
                        message = "The certificate has expired";
                    break;
                    case SslError.SSL_IDMISMATCH:
                        message = "Hostname mismatch";
                        break;
                    case SslError.SSL_NOTYETVALID:
                        message = "The certificate is not yet valid";
                        break;
                    case SslError.SSL_UNTRUSTED:
                        message = "The certificate authority is not trusted";
                        break;
                }

                RenbenorLogger.instance().w(LOG_TAG,
                        "Webview could not load the page due to an SSL error code '%d' with message %s",
                        error.getPrimaryError(), message);

                Toast toast = Toast.makeText(ActivityBase.getAppContext(), message, Toast.LENGTH_LONG);
                toast.show();
                // Cancelling stops the load. The page is not shown despite the error.
                handler.cancel();
            }
        });
        // Find My Renbenor mode loads the site finder; otherwise the server's own login page loads
        // directly.
        if(mFindMyRenbenorActive) {
            setupFindMyRenbenor();
        } else {
            mSigninWebview.loadUrl(getLoginUrl());
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.signin, menu);
        mMenu = menu;
        // Menu visibility follows the mode: Enter Url only in Find My Renbenor mode, Change Site
        // only outside it.
        if(mFindMyRenbenorActive) {
            mMenu.findItem(R.id.MenuAction_ChangeSite).setVisible(false);
            mMenu.findItem(R.id.MenuAction_EnterUrl).setVisible(true);
        } else {
            mMenu.findItem(R.id.MenuAction_EnterUrl).setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.MenuAction_ChangeSite:
                setupFindMyRenbenor();
                return true;
            case R.id.MenuAction_EnterUrl:
                showChooseServerDialog();
                // Loads the login page for the server in effect now. onResult reloads it when
                // resultCode is 1.
                mSigninWebview.loadUrl(getLoginUrl());
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * show Change Site dialog box where url can be entered manually
     */
    private void showChooseServerDialog() {
        // Leaves Find My Renbenor mode so later navigations are no longer treated as a site choice.
        mFindMyRenbenorActive = false;
        FragmentManager fm = getSupportFragmentManager();
        FragmentChooseServer chooseServer = new FragmentChooseServer();
        chooseServer.show(fm, CHOOSE_SERVER_DIALOG_TAG);
        mMenu.findItem(R.id.MenuAction_EnterUrl).setVisible(false);
        mMenu.findItem(R.id.MenuAction_ChangeSite).setVisible(true);
    }

    /**
     * Extract the auth cookie after a successful login and store it.
     * @throws com.renbenor.androidclient.util.RenbenorException Error parsing url and cookie
     */
    private void processLoginCookie() throws RenbenorException {
        // The cookie is read for the server url stored in preferences, which must match the site
        // just signed into.
        String url = RenbenorPreferences.instance().getCurrentServerUrl();

        CookieManager cookieManager = CookieManager.getInstance();
        String allcookies = cookieManager.getCookie(url);
        String auth = RenbenorCookieHandler.getAuthCookieFromString(allcookies);
        RenbenorLogger.instance().i(LOG_TAG, "Auth cookie for site %s is retrieved", url);

        // Store the cookie with the login manager.
        RenbenorLoginManager.instance().setLoginCookie(url, auth);

        // Web view cookies are cleared once the auth cookie is kept by the login manager.
        RenbenorLoginManager.clearWebViewCookies();
    }

    /** Override back button press event to handle browser history. */
    @Override
    public void onBackPressed() {
        // Order matters: web history first. Next, if the server changed since this screen was
        // made, relaunch the previous activity with EXIT=true. Otherwise leave only when
        // not on the default server; on the default server Back does nothing.
        if (mSigninWebview.canGoBack()) {
            mSigninWebview.goBack();
        } else {
            if (!AppParameters.getInstance().getServerBaseUrl().equals(initialServer)) {
                Intent previousActivityIntent = new Intent(SignInActivity.this, mPreviousActivity);
                if (mPreviousActivity.equals(VideoPlayerActivity.class))
                    previousActivityIntent.putExtra(CommonConstants.INTENT_PARAM_DELIVERY_ID, mDeliveryId);
                previousActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                previousActivityIntent.putExtra("EXIT", true);
                startActivity(previousActivityIntent);
            } else if (!AppParameters.getInstance().getServerBaseUrl().equals(RenbenorConfig.instance().getDefaultServerUrl())){
                super.onBackPressed();
            }
        }
    }

    /**
     * resultCode 1 means a new server was chosen: reload the login page and subtitle for it. Any
     * other result code leaves the page unchanged.
     */
    public void onResult(int requestCode, int resultCode,
                         Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (resultCode == FragmentChooseServer.OK_PRESSED) {
            RenbenorLogger.instance().i(LOG_TAG, "Loading new login page");
            mSigninWebview.loadUrl(getLoginUrl());

            try {
                getActionBar().setSubtitle(
                        RenbenorUrlUtils.stripProtocol(AppParameters.getInstance().getServerBaseUrl())
                );
            } catch (RenbenorException ex) {
                ex.processException();
            }
        }
    }

    /**
     *  Return login url in form <server url>/Renbenor/Pages/Auth/Login.aspx?ReturnUrl=renbenor%3A%2F%2Fauth%2Fsuccess&mobileapp=true
     * @return  Login url with the parameters to set auth cookie.
     */
    public String getLoginUrl() {
        return AppParameters.getInstance().getServerBaseUrl()
                + "/Renbenor/Pages/Auth/Login.aspx?ReturnUrl=renbenor%3A%2F%2Fauth%2Fsuccess&mobileapp=true";
    }

    /**
     * Loads Find my Renbenor site and makes the "enter url" menu item visible
     */
    public void setupFindMyRenbenor() {
        // Set before loading so shouldOverrideUrlLoading treats the next navigation away as the
        // chosen site.
        mFindMyRenbenorActive = true;
        mSigninWebview.loadUrl(getFindMyRenbenorUrl());
        getActionBar().setSubtitle(null);
        try {
            mMenu.findItem(R.id.MenuAction_EnterUrl).setVisible(true);
            mMenu.findItem(R.id.MenuAction_ChangeSite).setVisible(false);
        } catch (Exception e) {
            //mMenu isn't initialized, so it should be handled by onCreateOptionsMenu()
        }
    }

    /**
     *  Return find my renbenor site url
     * @return  find my renbenor url with the parameters to set auth cookie.
     */
    public String getFindMyRenbenorUrl() {
        return "https://login.renbenor.com?destination=login&redirectParams=mobileapp%3Dtrue%26ReturnUrl%3Drenbenor%3A%2F%2Fauth%2Fsuccess";
    }
}
