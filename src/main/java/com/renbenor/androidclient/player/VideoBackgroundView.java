/*
 * Shows and hides the play bar, top bar and system bars from touches anywhere on the page. Clicks
 * toggle visibility, and a UserUIAction command or a change in options menu visibility shows them.
 * Each show re-arms a delayed hide, which is skipped while playback is paused or a menu is open.
 * All of these paths go through setUIVisibility, and mCurrentlyVisible holds the last state
 * applied. init must run before clicks or attachment, since those paths use the activity and
 * fragments it stores. cleanup undoes the command registration made there.
 */
package com.renbenor.androidclient.player;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.renbenor.androidclient.common.FragmentBase;
import com.renbenor.androidclient.player.fragments.FragmentTopBar;
import com.renbenor.androidclient.player.fragments.FragmentVideoPlayer;
import com.renbenor.androidclient.util.CommandManager;
import com.renbenor.androidclient.util.ICommandListener;
import com.renbenor.androidclient.util.RenbenorConfig;
import com.renbenor.androidclient.util.RenbenorEnvironment;
import com.renbenor.androidclient.util.RenbenorException;
import com.renbenor.androidclient.util.RenbenorLogger;

/**
 * This view serves as the parent layout view of the whole page. Hence any user interactions
 * which are not procesed by the activities will eventually land here.
 * User touch actions on this view needs to hide or show the play bar and also the navigation 
 * system ui bar. However when the navigation,menu,player views are visible, the player view
 * would not get user interaction. So we hide/show navigation view, menu and may need to
 * hide/show the play bar based on different circumstances. 
 */
public class VideoBackgroundView extends FrameLayout  implements FragmentVideoPlayer.CaptionListener
{
    private static final String LOG_TAG = "VideoBackgroundView";
    /**
     * Starts false, so the show requested during init counts as a change and is applied.
     */
    private boolean mCurrentlyVisible = false;
    private Activity mActivity;
    private FragmentBase mPlayBarFragment; 
    /**
     * Set when attachment had an activity, so detach only tries to remove the menu listener in
     * that case.
     */
    private boolean mAddedMenuListener;
    private FragmentTopBar mTopBarFragment;
    private FragmentVideoPlayer mVideoPlayerFragment;
    private boolean mPaused;
    private boolean mMenusOpen;

    public VideoBackgroundView(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
        setOnClickListener(mOnClickListener);
    }
    
    public void init(Activity activity, FragmentBase playBarFragment, FragmentTopBar topBarFragment,
            FragmentVideoPlayer videoPlayerFragment)
    {
        this.mActivity = activity;
        this.mPlayBarFragment = playBarFragment; 
        this.mTopBarFragment = topBarFragment;
        this.mVideoPlayerFragment = videoPlayerFragment;
        
        mVideoPlayerFragment.setCaptionListener(this);
        
        // Starts paused: the screen is not kept on, the UI is shown, and no hide is scheduled.
        setPlayPaused(true);
        CommandManager.instance().registerCommandListener(CommandManager.Commands.UserUIAction, mCommandListener);
    }
    
    @Override
    protected void onAttachedToWindow() 
    {
        super.onAttachedToWindow();
        
        if (mActivity != null) 
        {
            mAddedMenuListener = true;
            if(mActivity.getActionBar() != null)
            {
                mActivity.getActionBar().addOnMenuVisibilityListener(mOnMenuVisibilityListener);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() 
    {
        super.onDetachedFromWindow();
        if (mAddedMenuListener)
        {
            if(mActivity.getActionBar() != null)
            {
                mActivity.getActionBar().removeOnMenuVisibilityListener(mOnMenuVisibilityListener);
            }
        }
    }

    public void setPlayPaused(boolean paused) 
    {
        mPaused = paused;
        // The screen stays on only while playing.
        setKeepScreenOn(!paused);
        setUIVisibility(true);
    }

    public boolean isUIVisible() 
    {
        if (mTopBarFragment == null) 
        {
            return false;
        } 
        
        return mTopBarFragment.isVisible();
    }
    
    public boolean isUIPartiallyVisible() 
    {
        return mCurrentlyVisible;
    }

    private void setNavVisibility(boolean visible) 
    {
        RenbenorLogger.instance().d(LOG_TAG, "setnavVisibility with %b", visible);
        // The stable and full-screen layout flags are always set, so content keeps its place
        // whether the system bars show or hide; hiding adds low profile and full screen.
        int newVis = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        if (!visible)
        {
            newVis |= View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        // On Kindle Fire the system bars are left alone.
        if(!RenbenorEnvironment.isKindleFire())
        {
            setSystemUiVisibility(newVis);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) 
            {
                // From Jelly Bean on, the same flags are also applied to the window's decor view.
                mActivity.getWindow().getDecorView().setSystemUiVisibility(newVis);
            }
        }
    }

    private void restartVisibilityTimer() 
    {
        // Any pending hide is removed first, so at most one is ever queued.
        removeCallbacks(mNavHider);
        
        // only if no options menu is visible and the video is not paused, then post
        // a request to hide the navigation, otherwise no
        if (!mMenusOpen && !mPaused)
        {
            postDelayed(mNavHider, RenbenorConfig.instance().getVideoUIShowTimeoutInMs());
        }
    }
    
    private void setUIVisibility(boolean visible) 
    {
    	setUIVisibility(visible, false);
    }

	private Runnable mNavHider = new Runnable() 
    {
        @Override
        public void run() 
        {
            setUIVisibility(false);
        }
    };
    
    public void setUIVisibility(boolean visible, boolean skipUpdatingNavVisibility) 
    {
        // Showing re-arms the hide timer even when already visible, so each interaction extends
        // the visible time.
        if (visible) 
            restartVisibilityTimer();
        
        if (mCurrentlyVisible != visible) 
        {
        	// With the skip flag set, mCurrentlyVisible is not updated, so a later call with the
        	// same value applies the bars again.
        	if(!skipUpdatingNavVisibility)
        	{
        		setNavVisibility(visible);
        		mCurrentlyVisible = visible;
        	}
        	
            mPlayBarFragment.setVisibility(visible);
            if (visible) 
            {
            	// The play bar is raised above the other children, and the subtitles are lifted by
            	// its height so the bar does not cover them.
            	mPlayBarFragment.getView().bringToFront();
            	mVideoPlayerFragment.setSubtitleBottomMargin(mPlayBarFragment.getView().getHeight());
            }
            else
            	mVideoPlayerFragment.setSubtitleBottomMargin(0);
                
            if (mTopBarFragment != null) 
            {
            	mTopBarFragment.setVisibility(visible);
            }
        }
       
    }
    
    private ActionBar.OnMenuVisibilityListener mOnMenuVisibilityListener = new ActionBar.OnMenuVisibilityListener() 
    {
        @Override
        public void onMenuVisibilityChanged(boolean visible) 
        {
            // While a menu is open, the show below posts no hide; when it closes, the same call
            // posts one again.
            mMenusOpen = visible;
            setUIVisibility(true);
        }
    };
    
    private OnClickListener mOnClickListener = new OnClickListener() 
    {
        @Override
        public void onClick(View v) 
        {
            RenbenorLogger.instance().i(LOG_TAG, "View %s touched, setting visibility to %b", v.toString(), !mCurrentlyVisible);
            // Toggles from the last applied state.
            setUIVisibility(!mCurrentlyVisible);
        }
    };
    
    private ICommandListener mCommandListener = new ICommandListener() 
    {
        @Override
        public boolean processCommand(CommandManager.Commands command, Object commandData, Object sender) throws RenbenorException 
        {
            switch (command) 
            {
            case UserUIAction:
                setUIVisibility(true);
                break;
            default:
                break;
            }
            
            return false;
        }
    };
    
    public void cleanup() 
    {
        // Pairs with the registration in init.
        CommandManager.instance().unregisterCommandListener(CommandManager.Commands.UserUIAction, mCommandListener);
    }

	@Override
	public void onNewCaptionCues() 
	{
		// New caption cues get the margin again, but only while the play bar is visible.
		if(mPlayBarFragment.isVisible()) mVideoPlayerFragment.setSubtitleBottomMargin(mPlayBarFragment.getView().getHeight());
	}
}
