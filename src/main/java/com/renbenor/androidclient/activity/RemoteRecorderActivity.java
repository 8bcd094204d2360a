/*
 * Loads the server's mobile remote recorders page in a WebView with JavaScript on, after preparing
 * the web view login cookie. A wait spinner shows from onCreate until a page finishes loading.
 * Back steps through the web view's history before leaving the activity, and the refresh menu item
 * reloads the current address.
 */
package com.renbenor.androidclient.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renbenor.androidapp.R;
import com.renbenor.androidclient.data.AppParameters;
import com.renbenor.androidclient.util.RenbenorLoginManager;
import com.renbenor.androidclient.util.ProgressSpinner;

public class RemoteRecorderActivity extends ActivityBase {

    private static final String LOG_TAG = "RemoteRecorderActivity";

    private WebView mRRWebView;

    /**
     * Set up the web view after login, and load the remote recorder page.
     *
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_remote_recorder);
        ProgressSpinner.getInstance().showWaitSpinner(this, R.string.progress_please_wait);

        // Append a trailing / to the base url if it is missing
        String baseUrl = AppParameters.getInstance().getServerBaseUrl();
        if (!baseUrl.substring(baseUrl.length()-1).equals("/")) {
            baseUrl += "/";
        }
        String initialUrl = baseUrl + "Renbenor/pages/mobile/remoterecorders.aspx";
        // Runs before the page load below, so whatever login cookie it prepares is in place for
        // the first request.
        RenbenorLoginManager.instance().setupWebViewLoginCookie();

        mRRWebView = (WebView)this.findViewById(R.id.rrwebview);
        mRRWebView.getSettings().setJavaScriptEnabled(true);
        mRRWebView.setWebViewClient(new WebViewClient() {
            // Fires for every finished page, including later navigations, so the hide call can run
            // when no spinner is showing.
            public void onPageFinished(WebView view, String url) {
                ProgressSpinner.getInstance().hideWaitSpinner();
                super.onPageFinished(view, url);
            }
        });

        mRRWebView.loadUrl(initialUrl);
    }

    /**
     * Support back navigation through webview history.
     *
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
        // Leaves the activity only once there is no earlier page in the web view.
        if (mRRWebView.canGoBack()) {
            mRRWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.remoterecorder, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.MenuAction_WebPageRefresh:
                // Reloads by loading the address currently shown, so later navigation inside the
                // page is kept.
                String currentUrl = mRRWebView.getUrl();
                mRRWebView.loadUrl(currentUrl);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
