/*
 * Login dialog that signs in to the configured server through a WebView and then notifies an
 * ILoginNotification. onCreateView builds the views, sets up the WebView and starts loading the
 * configured login URL. onStart clears the HTTP client's cookies and opens FragmentChooseServer
 * when the server URL still equals the configured default. The chooser's result returns through
 * onActivityResult, which either dismisses the dialog or reloads the login page. When the WebView
 * is sent to the configured success URL, the server's cookies go to RenbenorLoginManager and the
 * dialog closes. onDismiss then reports the two flags mLoginSucceeded and mServerChanged, while
 * mServerNameJustChanged and mLoginUILoadError coordinate error recovery between the WebView
 * callbacks and the chooser.
 */
package com.renbenor.androidclient.signin;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.renbenor.androidapp.R;
import com.renbenor.androidclient.activity.ActivityBase;
import com.renbenor.androidclient.activity.ILoginNotification;
import com.renbenor.androidclient.communication.async.RenbenorHttpClient;
import com.renbenor.androidclient.data.AppParameters;
import com.renbenor.androidclient.util.RenbenorConfig;
import com.renbenor.androidclient.util.RenbenorEnvironment;
import com.renbenor.androidclient.util.RenbenorException;
import com.renbenor.androidclient.util.RenbenorLogger;
import com.renbenor.androidclient.util.RenbenorLoginManager;
import com.renbenor.androidclient.util.RenbenorPreferences;

// Login dialog
public class FragmentLoginDialog extends DialogFragment {

    private static final String LOG_TAG = "FragmentLoginDialog"; // for logging

    /**
     * Fragment-manager tag under which the choose-server dialog is shown.
     */
    private static final String CHOOSE_SERVER_DIALOG_TAG = "ChooseServer";

    /**
     * Public tag for showing this dialog; this class itself never reads it.
     */
    public static final String DIALOG_TAG_LOGIN = "LoginDialog";

    private WebView mWebView;
    /**
     * mWebViewParent and mLoadProgressView are switched in opposite directions by showProgress.
     */
    private View mWebViewParent;
    private ProgressBar mLoadProgressView;
    private TextView mCurrentServerNameView;

    // logins were successfully performed via this web view
    private boolean mLoginSucceeded;
    // server was just changed
    private boolean mServerChanged;
    // server name was just changed, we are in the middle of logging and
    // possibly loading a new URL to the webview
    private boolean mServerNameJustChanged;
    /**
     * Set when the login page fails to load right after a server change. A later Cancel in the
     * chooser then still reloads the page. Every new load through setWebViewContent clears it.
     */
    private boolean mLoginUILoadError = false;

    // Clears cookies and asks for a server if the default one is still set
    @Override
    public void onStart() {
        // Any exception from clearing cookies or opening the chooser is handled here, and
        // super.onStart runs in either case. onStart comes after onCreateView, so the first
        // WebView load has already started when the chooser appears.
        try {
            RenbenorHttpClient.getInstance().clearCookies();
            popupChooseServerIfDefaultUrl();
        } catch (RenbenorException e) {
            e.processException();
        }
        super.onStart();
    }

    // See if we need to popup the Choose Server dialog

    private void popupChooseServerIfDefaultUrl() throws RenbenorException {
        // Uses exact string equality against the configured default. A URL that differs only in
        // case or a trailing slash does not count as the default.
        String serverName = AppParameters.getInstance().getServerBaseUrl();
        String defaultServername = RenbenorConfig.instance().getDefaultServerUrl();

        // We are using a default server name, show the Choose Server dialog
        if (serverName.equals(defaultServername)) {
            showChooseServerDialog();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Use the custom dialog theme
        setStyle(STYLE_NORMAL, R.style.dialogTheme);

        // The style must be set before the dialog is built in onCreateDialog, which DialogFragment
        // calls after onCreate.
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_login_dialog, container, false);

        // These views are kept in fields because the WebView callbacks, showProgress and
        // showCurrentServerName use them later.
        mWebView = (WebView)v.findViewById(R.id.Login_WebView);
        mWebViewParent = v.findViewById(R.id.Login_WebViewParent);
        mLoadProgressView = (ProgressBar)v.findViewById(R.id.Login_LoadProgress);
        mCurrentServerNameView = (TextView)v.findViewById(R.id.Login_CurrentServer);

        // Order matters: the views must be found before the label is filled in. initializeWebView
        // comes last because it starts a load that calls showProgress on the progress and parent
        // views.
        setupChooseServerButton(v);

        // A failure while showing the server name is processed here, so view creation still
        // finishes and returns the layout.
        try {
            showCurrentServerName();
        } catch (RenbenorException e) {
            e.processException();
        }

        initializeWebView();

        return v;
    }

    private void setupChooseServerButton(View v) {

        Button changeServerButton = (Button)v.findViewById(R.id.Login_ChangeServerButton);
        changeServerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChooseServerDialog();
            }
        });
    }

    private void showChooseServerDialog() {
        // Create an instance of the dialog fragment and show it
        FragmentManager manager = getActivity().getSupportFragmentManager();

        // A new chooser is created on each call, including the call from onReceivedError after a
        // failed load.
        FragmentChooseServer chooseServerFragment = new FragmentChooseServer();
        chooseServerFragment.show(manager, CHOOSE_SERVER_DIALOG_TAG);

        // Chain login with choose server so its result comes back here
        chooseServerFragment.setTargetFragment(this, 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The server URL is read here, after the chooser may have changed it. Four cases follow.
        // OK with the default URL dismisses the dialog with mServerChanged set. OK with another
        // URL reloads the page. Cancel with the default URL dismisses with no flags changed.
        // Cancel with another URL reloads only if the last load failed. Any other result code only
        // reaches super.
        String serverName = AppParameters.getInstance().getServerBaseUrl();
        String defaultServername = RenbenorConfig.instance().getDefaultServerUrl();

        // 1: server changed
        if(resultCode == FragmentChooseServer.OK_PRESSED) {
            // Set before the default-URL check, so even a dismiss here makes onDismiss invalidate
            // session lists and report serverChanged=true.
            mServerChanged = true;

            // Login with the default server won't work
            if (serverName.equals(defaultServername)) {
                // Close the dialog
                dismiss();
                return;
            } else {
                // Reload webview with content for the new server
                mServerNameJustChanged = true;
                // The flag is raised before the reload so that onReceivedError can treat a failure
                // of this load as a bad new server and restore the previous one.
                reloadNewServerContent();
            }

        }
        // 2: choose server cancelled
        else if(resultCode == FragmentChooseServer.CANCEL_PRESSED) {
            // Login with the default server won't work
            if (serverName.equals(defaultServername)) {
                // Close the dialog
                dismiss();
                return;
            } else {
                // If loading of the login UI failed, reload content even though we cancelled
                // choose server dialog
                if(mLoginUILoadError) {
                    // Example: a user picks a bad server, the load fails and the old name is
                    // restored. If they then cancel the reopened chooser, this reloads the login
                    // page for the restored server.
                    reloadNewServerContent();
                    mLoginUILoadError = false;
                }
            }

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Updates the server label from AppParameters first, then starts a fresh load of the login
     * URL. That load also resets mLoginUILoadError.
     */
    private void reloadNewServerContent() {
        try {
            showCurrentServerName();
        } catch (RenbenorException e) {
            e.processException();
        }

        // Reload webview with content for the new server
        setWebViewContent();
    }


    /**
     * Optional receiver for the login outcome; while it is null, onDismiss only invalidates
     * session lists.
     */
    private ILoginNotification mLoginNotification;

    public void setLoginNotification(ILoginNotification notification) {
        mLoginNotification = notification;
    }

    // Shows name of the server app is currently set to use

    private void showCurrentServerName() throws RenbenorException {
        // The label shows the base URL without its protocol, passed through the
        // login_server_name_format string. With a null URL only a log line is written and the
        // label keeps its previous text.
        String serverName = AppParameters.getInstance().getServerBaseUrl();
        String shortServerName = RenbenorLoginManager.stripProtocol(serverName);

        if(serverName != null) {
            String format = getResources().getString(R.string.login_server_name_format);
            RenbenorLogger.instance().i(LOG_TAG, "Server name is \"%s\"", serverName);
            mCurrentServerNameView.setText(String.format(format, shortServerName));
        }
        else {
            RenbenorLogger.instance().i(LOG_TAG, "Server name is empty");
        }

    }


    @Override
    public void onResume() {
        super.onResume();
            // The size is applied on each resume because the dialog window exists by then.
            setDialogSize();
    }



    private void setDialogSize() {
        Window window = getDialog().getWindow();

        // Width and height come from dimension resources in pixels, so they can differ per screen
        // configuration.
        int width = getResources().getDimensionPixelSize(R.dimen.login_dialog_width);
        int height = getResources().getDimensionPixelSize(R.dimen.login_dialog_height);

        // Center the dialog
        window.setLayout(width, height);
        window.setGravity(Gravity.CENTER);
    }

    private void initializeWebView() {

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        // This client detects the success URL, recovers from load errors during a server change,
        // rejects SSL errors and routes HTTP authentication to a native prompt.
        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                RenbenorLogger.instance().v(LOG_TAG, "Logged web view navigating to \"%s\"", url);

                // If we have logged in, save the cookies and close the dialog
                if( url.equals(RenbenorConfig.instance().getLoginSuccessUrl())) {
                    RenbenorLogger.instance().i(LOG_TAG, "Logged in sucessfully");

                    // No longer in the middle of changing server name, reset this flag
                    mServerNameJustChanged = false;

                    try {
                        // Save the login cookies
                        processLoginCookie();
                    } catch (RenbenorException e) {
                        e.processException();
                    }

                    // Set even when saving cookies threw, since that exception is processed in the
                    // catch. The dismiss then triggers onDismiss, which reports loggedIn(true,
                    // ...).
                    mLoginSucceeded = true;
                    dismiss();
                }

                // Returns the default result, so the WebView still handles the navigation itself
                // instead of it being cancelled.
                return super.shouldOverrideUrlLoading(view, url);
            }

            @SuppressWarnings("deprecation")
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // this may not be an error
                if( !failingUrl.equals( RenbenorConfig.instance().getLoginSuccessUrl())) {
                    RenbenorLogger.instance().w(LOG_TAG, "Webview could not load the page, code=%d, descr=%s, url=%s",
                            errorCode, description, failingUrl);

                    try {
                        // Taken before the previous name is restored, so the toast names the
                        // server that failed.
                        String failedShortServerName
                            = RenbenorLoginManager.stripProtocol(
                                    AppParameters.getInstance().getServerBaseUrl());

                        // If we were in the middle of changing server name, we have a bad URL
                        if( mServerNameJustChanged) {

                            // Restore previous server name
                            String prevServerName = RenbenorPreferences.instance().restorePreviousServerName();
                            if( prevServerName != null ) {
                                AppParameters.getInstance().setServerBaseUrl(prevServerName);
                            }

                            // No longer in the middle of procesing name change
                            mServerNameJustChanged = false;
                            // Lets a later Cancel in the chooser reload the login page for the
                            // restored server, as handled in onActivityResult.
                            mLoginUILoadError = true;

                            // Tell what has happened
                            Toast t = Toast.makeText(ActivityBase.getAppContext(),
                                    RenbenorEnvironment.instance().getStringFromResources(
                                            R.string.login_illegal_server, failedShortServerName),
                                            Toast.LENGTH_LONG);
                            t.show();

                            // Give opportunity to pick another
                            showChooseServerDialog();
                            // Returning here skips super.onReceivedError for the server-change
                            // case; only the other case reaches it.
                            return;
                        }
                        else {
                            // Otherwise, we have hit a real error
                            RenbenorException.throwException(
                                    725,
                                    "Webview could not load the page \"%s\"", failingUrl);
                        }

                    } catch (RenbenorException e) {
                        e.processException();
                    }

                    super.onReceivedError(view, errorCode, description, failingUrl);

                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {

                String errorMessage = "";
                // Turns the primary SSL error code into a message for both the log and the toast.
                // Codes not listed here get the generic text.
                switch (error.getPrimaryError()) {
                                case SslError.SSL_DATE_INVALID:
                                    errorMessage = "The date of the certificate is invalid";
                                    break;
                                case SslError.SSL_EXPIRED:
                                    errorMessage = "The certificate has expired";
                                    break;
                                case SslError.SSL_IDMISMATCH:
                                    errorMessage = "Hostname mismatch";
                                    break;
                                case SslError.SSL_NOTYETVALID:
                                    errorMessage = "The certificate is not yet valid";
                                    break;
                                case SslError.SSL_UNTRUSTED:
                                    errorMessage = "The certificate authority is not trusted";
                                    break;
                                default:
                                    errorMessage = "A generic error occurred";
                                    break;
                            } // end switch
                RenbenorLogger.instance().w(LOG_TAG, "Webview could not load the page due to an SSL error code '%d' with message %s",
                                error.getPrimaryError(), errorMessage);
                Toast.makeText(ActivityBase.getAppContext(), errorMessage, Toast.LENGTH_LONG).show();
                handler.cancel(); // cancel the SSL connection if an error occurred. Do not proceed
                } // method onReceivedSslError

            @Override
            public void onPageFinished(WebView view, String url) {
                // Hides the spinner and shows the WebView once a page finishes loading.
                showProgress(false);
            }

            @Override
            public void onReceivedHttpAuthRequest (WebView view, HttpAuthHandler handler, String host, String realm){

                // HTTP authentication challenges are answered through a native prompt. The handler
                // stays pending until the user presses OK or Cancel.
                getUserNamePassword(handler);
            }

            @Override
            public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
                super.onReceivedLoginRequest(view, realm, account, args);
            }

        });

        mWebView.getSettings().setJavaScriptEnabled(true);

        mWebView.getSettings().setLoadWithOverviewMode(true);

        mWebView.getSettings().setUseWideViewPort(true);

        mWebView.getSettings().setLoadsImagesAutomatically(true);

        mWebView.getSettings().setSupportZoom(true);

        mWebView.getSettings().setBuiltInZoomControls(true);

        mWebView.getSettings().setDisplayZoomControls(false);

        // Starting with API 19, setDefaultZoom() does nothing
        if( Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2 ) {
            if(RenbenorEnvironment.instance().isTablet()) {
                mWebView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
            }
            else {
                mWebView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
            }
        }

        mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        mWebView.setVerticalScrollBarEnabled(true);


        // On initial run, clean all cookies to ensure we will get clean login page,
        // not some cached one
        removeAllWebviewCookies();

        // Perform initial load
        setWebViewContent();
    }

    /**
     * Builds a dialog from the login_custom_authenticate layout. OK passes the typed credentials
     * to the WebView's auth handler, and Cancel closes the dialog and cancels the auth request.
     */
    private void getUserNamePassword(final HttpAuthHandler handler) {
        final AlertDialog.Builder  alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(R.string.login_custom_title);
        final View layout = getActivity().getLayoutInflater().inflate(R.layout.login_custom_authenticate, null);
        alert.setView(layout);
        alert.setPositiveButton(R.string.login_custom_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                processNameAndPassword(layout, handler);
            }
        });

        alert.setNegativeButton(R.string.login_custom_cancle, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int whichButton) {
            // Canceled.
              dialog.cancel();
              // Cancelling the handler stops the WebView from waiting on the authentication
              // challenge.
              handler.cancel();
          }
        });

        AlertDialog alertDialog = alert.create();
        alertDialog.show();
    }

    /**
     * Both values are read as typed; empty fields are passed on as empty strings.
     */
    private void processNameAndPassword(View layout, HttpAuthHandler handler) {
        EditText editText = (EditText)layout.findViewById(R.id.Login_Custom_UserName);
        String userName = editText.getText().toString();

        editText = (EditText) layout.findViewById(R.id.Login_Custom_Password);
        String password = editText.getText().toString();

        handler.proceed(userName, password);
    }


    private void removeAllWebviewCookies() {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
    }

    /**
     * Reads the WebView's cookie string for the server base URL and stores it with the login
     * manager. The string may be null, which the log shows as false.
     */
    private void processLoginCookie() throws RenbenorException {
        String url = AppParameters.getInstance().getServerBaseUrl();
        CookieManager cookieManager = CookieManager.getInstance();
        String cookies = cookieManager.getCookie(url);

        RenbenorLogger.instance().i(LOG_TAG, "Cookies from site \"%s\" received: %b", url, cookies != null);

        RenbenorLoginManager.instance().setLoginCookies(url, cookies);
    }

    // Loads (or reloads) login URL into the webview
    private void setWebViewContent() {

        // show progress while the web view is loading a new page
        showProgress(true);
        // Cleared on every load so that only a failure of this new load, via onReceivedError, can
        // set it again.
        mLoginUILoadError = false;

        String loginUrl = RenbenorConfig.instance().getLoginHtmlUrl();

        RenbenorLogger.instance().d(LOG_TAG, "Using url \"%s\" for login", loginUrl);

        // Loads the configured login URL; the result arrives in the WebViewClient callbacks above.
        mWebView.loadUrl(loginUrl);
    }

    private void showProgress(boolean show) {
        // INVISIBLE keeps the WebView's space in the layout while the spinner shows, so the dialog
        // does not change size between states.
        mLoadProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        mWebViewParent.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // needsRefresh is true when either a login succeeded or the server was changed.
        RenbenorLogger.instance().i(LOG_TAG, "Login dialog is dismissed with needsRefresh=%b", mLoginSucceeded || mServerChanged);
        try {
            if( mLoginSucceeded || mServerChanged ) {
                // Session lists are invalidated only in those two cases. For example, a plain
                // Cancel on a non-default server dismisses with both flags false and leaves them
                // as they are.
                AppParameters.getInstance().invalidateSessionsLists();
            }
            if(mLoginNotification != null) {
                // Called on every dismiss, including when neither flag is set, in which case it
                // reports loggedIn(false, false).
                mLoginNotification.loggedIn(mLoginSucceeded, mServerChanged);
            }
        } catch (RenbenorException e) {
            e.processException();
        }
        // Runs after the notification, so the callback fires before the fragment's own dismiss
        // handling.
        super.onDismiss(dialog);
    }
}
