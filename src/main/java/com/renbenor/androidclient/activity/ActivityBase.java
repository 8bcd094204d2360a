/*
 * Base activity for the app's screens: it runs one-time startup of the shared helpers, logs each
 * lifecycle step, reports start and stop to the analytics helper, and handles the Home and About
 * menu items. A static field tracks one live activity so other code can reach an activity or
 * application context without being handed one. The first activity in the process sets it in
 * onCreate, and every later onStart overwrites it. onDestroy clears it only if it still points at
 * the activity being destroyed, so a screen that has already replaced it is not dropped.
 */
package com.renbenor.androidclient.activity;

import android.app.ActionBar;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NavUtils;
import android.view.Menu;
import android.view.MenuItem;

import com.renbenor.androidapp.R;
import com.renbenor.androidclient.signin.FragmentAboutDialog;
import com.renbenor.androidclient.util.LogProcessor;
import com.renbenor.androidclient.util.RenbenorEnvironment;
import com.renbenor.androidclient.util.RenbenorException;
import com.renbenor.androidclient.util.RenbenorGoogleAnalytics;
import com.renbenor.androidclient.util.RenbenorLogger;
import com.renbenor.androidclient.util.RenbenorPreferences;

public abstract class ActivityBase extends FragmentActivity
{
    private static final String DIALOG_TAG_ABOUT = "AboutDialog";
    protected String mClassName;
    /**
     * Static, so helper setup runs once per process and not once per activity.
     */
    private static boolean sAppInitialized = false;
    /**
     * Null before the first onCreate and after the tracked activity is destroyed. onStart keeps it
     * pointing at the most recently started screen.
     */
    private static ActivityBase sCurrentActivity = null;

    public ActivityBase()
    {
        mClassName = getClass().getSimpleName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Registers this activity before the helpers start, so getAppContext already returns a
        // context during their setup.
        saveCurrentActivityIfNeeded();

        if(!sAppInitialized)
        {
            // Runs before super.onCreate, so any subclass code after its own super.onCreate call
            // finds the preferences, environment and analytics helpers ready.
            initHelpers();

            sAppInitialized = true;
            RenbenorLogger.instance().d(mClassName, "Lifecycle:Initializing App");
        }

        super.onCreate(savedInstanceState);
        RenbenorLogger.instance().d(mClassName, "Lifecycle:OnCreate");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Hide the Up button in the action bar.
        ActionBar actionBar = getActionBar();
        if(actionBar != null)
        {
            actionBar.setHomeButtonEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
        }

        // Covers the case where the tracked activity was cleared after this activity's onCreate.
        // It does not replace another live activity.
        saveCurrentActivityIfNeeded();
        
        return super.onCreateOptionsMenu(menu);
    }

    private void saveCurrentActivityIfNeeded()
    {
        // Only fills an empty slot. Taking over from another activity is left to onStart.
        if(sCurrentActivity == null)
        {
            sCurrentActivity = this;
        }
    }

    /**
     * Initializes all the major helpers and singletons used in the application.
     */
    private void initHelpers()
    {
        // The application context outlives this activity, so the singletons never hold a destroyed
        // activity.
        Context context = getApplicationContext();

        RenbenorException.initialize(context);
        RenbenorEnvironment.instance().initialize(context);
        RenbenorPreferences.instance().initialize(context);
        RenbenorGoogleAnalytics.getInstance().initialize(context);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Set unconditionally, unlike saveCurrentActivityIfNeeded, so the visible screen becomes
        // the current one.
        sCurrentActivity = this;

        RenbenorLogger.instance().d(mClassName, "Lifecycle:OnStart");

        // Tell Google Analytics that this activity starts
        RenbenorGoogleAnalytics.getInstance().trackActivity(this, true);
    }

    @Override
    protected void onStop()
    {
        RenbenorLogger.instance().d(mClassName, "Lifecycle:OnStop");

        // Tell Google Analytics that this activity stops
        RenbenorGoogleAnalytics.getInstance().trackActivity(this, false);

        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        RenbenorLogger.instance().d(mClassName, "Lifecycle:OnDestroy");

        // Another activity may have taken over in its onStart. In that case the reference is left
        // alone.
        if(sCurrentActivity == this)
        {
            sCurrentActivity = null;
        }

        try
        {
            // Pending log output is committed before the activity goes away. A failure is only
            // printed, so super.onDestroy still runs.
            LogProcessor.forceCommit(false);
        }
        catch(RenbenorException e)
        {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        RenbenorLogger.instance().d(mClassName, "Lifecycle:OnPause");

        super.onPause();
    }

    @Override
    protected void onResume()
    {
        RenbenorLogger.instance().d(mClassName, "Lifecycle:OnResume");
        
        super.onResume();
    }

    /**
     * @return The current activity.
     */
    public static ActivityBase getCurrentActivity()
    {
        return sCurrentActivity;
    }

    public static Context getAppContext()
    {
        ActivityBase activity = getCurrentActivity();
        // Returns null when no activity is tracked, so callers must handle that case.
        return (activity != null ? activity.getApplicationContext() : null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        switch(id)
        {
        case R.id.MenuAction_Home:
            gotoHome();
            break;

        case R.id.MenuAction_About:
            showAboutDialog();
            break;
        }

        // The base handler is still called after Home or About is handled, and it handles any item
        // not listed here.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the about dialog
     */
    public void showAboutDialog()
    {
        FragmentManager manager = getSupportFragmentManager();
        FragmentAboutDialog dialog = new FragmentAboutDialog();
        dialog.show(manager, DIALOG_TAG_ABOUT);
    }

    /**
     * Navigates to the home
     */
    public void gotoHome()
    {
        // NavUtils finds the target from the parent activity declared for this activity in the
        // manifest.
        NavUtils.navigateUpFromSameTask(this);
    }

    /**
     * When the error message is closed, we may have to do something.
     * This method can be overloaded in derived classes
     */
    public void onErrorMessageClosed()
    { /* Implemented by derived classes if needed */ }
}
