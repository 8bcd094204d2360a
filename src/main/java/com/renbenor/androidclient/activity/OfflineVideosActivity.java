/*
 * Shows the downloaded sessions by switching the video list fragment into offline mode and filling
 * its adapter from the download manager's offline session list. onCreate keeps the adapter that
 * setToOfflineMode returns and fills it once, and onStart fills it again each time the screen
 * becomes visible, so the list follows downloads that changed meanwhile. On phones the screen is
 * held in portrait. Back closes the activity directly.
 */
package com.renbenor.androidclient.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.WindowManager;

import com.renbenor.androidapp.R;
import com.renbenor.androidclient.browser.adapters.AdapterVideoList;
import com.renbenor.androidclient.browser.fragments.FragmentVideoList;
import com.renbenor.androidclient.communication.RenbenorDLManager;
import com.renbenor.androidclient.util.RenbenorEnvironment;

/**
 * Activity for showing videos that are downloaded.
 *
 */
public class OfflineVideosActivity extends ActivityBase {
    private static final String LOG_TAG = "OfflineVideosActivity";
    private FragmentVideoList mVideoListFragment;
    private AdapterVideoList mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lock the app into a single orientation on phones.  Tablets can operate in any orientation.
        if (!RenbenorEnvironment.instance().isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.activity_main);
        mVideoListFragment = (FragmentVideoList)getSupportFragmentManager()
            .findFragmentById(R.id.VideoPlayer_FragmentVideoList);
        // The adapter handed back here is the one refresh() fills later, so it must be stored
        // before the first refresh.
        mAdapter = mVideoListFragment.setToOfflineMode();
        mAdapter.setToOffline();
        // On a first launch the list is filled twice, once here and once in onStart.
        refresh();

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    protected void onStart() {
        super.onStart();
        refresh();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.offline, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes this activity directly and reports the key as handled.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
           finish();
           return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Populates current view with the download list.
     */
    public void refresh() {
        // If onCreate has not yet stored the adapter, nothing is filled.
        if (mAdapter!=null)
            mAdapter.setItems(RenbenorDLManager.getInstance().getOfflineSessionList(), true, true, null);
    }
}
