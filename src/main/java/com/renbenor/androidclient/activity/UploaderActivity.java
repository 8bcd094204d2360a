/*
 * Loads the server's embedded upload page in a WebView and connects its file input to Android's
 * content picker. onCreate builds the page address, prepares the login cookie and a year-long
 * MobileAppPromptChoice cookie, then loads the page. Any navigation to the login page shows a
 * toast and goes up to the parent screen. onShowFileChooser stores the page's callback in
 * mUploadMessage and starts a chooser, and onActivityResult sends the picked files back and clears
 * it.
 */
package com.renbenor.androidclient.activity;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.renbenor.androidapp.R;
import com.renbenor.androidclient.data.AppParameters;
import com.renbenor.androidclient.util.RenbenorLogger;
import com.renbenor.androidclient.util.RenbenorLoginManager;
import com.renbenor.androidclient.util.ProgressSpinner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Loads mobile uploader page in web view.
 *
 */
@SuppressWarnings("deprecation")
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class UploaderActivity extends ActivityBase {
    private static final String LOG_TAG = "UploaderActivity";
    /**
     * Matches the chooser started in onShowFileChooser with its result in onActivityResult.
     */
    private static final int FILECHOOSER_REQUEST_CODE = 1;

    /**
     * Callback of the open file chooser, or null when none is open; each one is answered with
     * files or null and then cleared.
     */
    private ValueCallback<Uri[]> mUploadMessage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_uploader);
        ProgressSpinner.getInstance().showWaitSpinner(this, R.string.progress_please_wait);

        WebView webView = ((WebView)this.findViewById(R.id.webview));

        // Append a trailing / to the base url if it is missing
        String baseUrl = AppParameters.getInstance().getServerBaseUrl();
        if (!baseUrl.substring(baseUrl.length()-1).equals("/")) {
            baseUrl += "/";
        }
        String uploaderUrl = baseUrl + "Renbenor/pages/sessions/embeddedupload.aspx?mobileUploader=true#1";

        RenbenorLoginManager.instance().setupWebViewLoginCookie();
        // The cookie reads "MobileAppPromptChoice=iOsWeb; path=/; expires=" followed by the date a
        // year ahead, since getExpirationString supplies its own leading separator.
        CookieManager.getInstance().setCookie(AppParameters.getInstance().getServerBaseUrl(),  "MobileAppPromptChoice=iOsWeb; path=/" + getExpirationString(365));

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                RenbenorLogger.instance().d(LOG_TAG, "overriding " + url);
                // The address is lowercased so the login page is caught in any letter case; other
                // addresses load in this same web view.
                if (!url.toLowerCase().contains("renbenor/pages/auth/login.aspx")) {
                    view.loadUrl(url);
                } else {
                    Toast toast = Toast.makeText(getApplicationContext(), R.string.upload_require_license, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.TOP, 0, 130);
                    toast.show();
                    // The user goes up to this activity's parent instead of seeing the login page.
                    NavUtils.navigateUpFromSameTask(UploaderActivity.this);
                }

                // Returning true for both branches tells the WebView that this code handled the
                // navigation itself.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                ProgressSpinner.getInstance().hideWaitSpinner();
                super.onPageFinished(view, url);
            }
        });

        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public boolean onShowFileChooser(
                    WebView webView, ValueCallback<Uri[]> filePathCallback,
                    WebChromeClient.FileChooserParams fileChooserParams){
                // Double check that we don't have any existing callbacks
                if(mUploadMessage != null) {
                    // An earlier callback is answered with null before being replaced, so the page
                    // is not left waiting on it.
                    mUploadMessage.onReceiveValue(null);
                    mUploadMessage = null;
                }

                mUploadMessage = filePathCallback;


                try {
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    // Any MIME type is offered, and the openable category limits choices to
                    // content that can be read as a stream.
                    intent.setType("*/*");
                    startActivityForResult(
                            Intent.createChooser(intent, "File Chooser"),
                            FILECHOOSER_REQUEST_CODE);
                } catch (ActivityNotFoundException e) {
                    RenbenorLogger.instance().e(LOG_TAG, "Could not open file chooser");
                    // The stored callback is dropped so that a later result does not answer it.
                    mUploadMessage = null;
                    return false;
                }

                return true;
            }
        });

        webView.loadUrl(uploaderUrl);
    }

    private String getExpirationString(int daysFromToday)
    {
        // Formats the date as weekday, month, day, year, 12-hour time, AM/PM and zone, in US
        // English and UTC.
        SimpleDateFormat      sdf = new SimpleDateFormat("EEE, MMM d, yyyy hh:mm:ss a z", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        // With 365 days the expiry falls one year after the current time.
        cal.add(Calendar.DATE, daysFromToday);
        return "; expires=" + sdf.format(cal.getTime());
    }

    @Override
    protected  void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if(requestCode == FILECHOOSER_REQUEST_CODE)
        {
            // A result that comes with no pending callback is ignored.
            if (null == mUploadMessage)
                return;

            // parseResult turns the result code and returned intent into the Uri array the page
            // expects, and clearing the field afterwards readies it for the next chooser.
            mUploadMessage.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode,intent));

            mUploadMessage = null;

        }
    }

    public void gotoCamera(MenuItem item) {
        // Starts CameraActivity on top of this one.
        Intent intent = new Intent(this, CameraActivity.class);
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.uploader, menu);
        return super.onCreateOptionsMenu(menu);
    }

}
