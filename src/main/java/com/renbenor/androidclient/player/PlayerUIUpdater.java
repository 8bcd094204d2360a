/*
 * Keeps the landscape layout of the navigation fragment, divider and cover views in line with what
 * the video shows at the current playback time. A timer created in startUpdates runs update, which
 * reads position, length and size from the video player fragment, pushes changed length to the
 * play bar and, on a new position or a forced call, fires the position in seconds as a command. It
 * then looks up the UI event for that time in the list built by initializeVideoUIEvents.
 * reposition runs only when that event or the video size differs from the stored one, or when the
 * call is forced. Until initializeVideoUIEvents has been called, updates still move the play bar
 * and fire commands but never lay anything out.
 */
package com.renbenor.androidclient.player;

import android.graphics.Point;
import android.view.View;
import android.widget.FrameLayout;

import com.renbenor.androidapp.R;
import com.renbenor.androidclient.activity.ActivityBase;
import com.renbenor.androidclient.data.VideoUIEvent;
import com.renbenor.androidclient.data.VideoUIEventList;
import com.renbenor.androidclient.data.parsing.EventData;
import com.renbenor.androidclient.data.parsing.VideoSurfaceData;
import com.renbenor.androidclient.player.fragments.FragmentNavigation;
import com.renbenor.androidclient.player.fragments.FragmentPlayBar;
import com.renbenor.androidclient.player.fragments.FragmentVideoPlayer;
import com.renbenor.androidclient.util.CommandManager;
import com.renbenor.androidclient.util.RenbenorConfig;
import com.renbenor.androidclient.util.RenbenorEnvironment;
import com.renbenor.androidclient.util.RenbenorException;
import com.renbenor.androidclient.util.RenbenorLogger;
import com.renbenor.androidclient.util.RenbenorPerformance;
import com.renbenor.androidclient.util.SimpleTimer;

import java.util.ArrayList;

/**
 * The work horse class for repositioning the presentation and video in landscape
 * To position them, current video offset, current primary and secondary video sizes should
 * be known at any point in time during the video playback. This class collects the video size
 * from the video event data and updates the same as video changes
 */
public class PlayerUIUpdater 
{
    private static final String LOG_TAG = "PlayerUIUpdater";
    /**
     * Timer callback. It wraps update(false) so a RenbenorException is handled through
     * processException here instead of escaping the timer.
     */
    private Runnable updater = new Runnable() 
    {
        public void run() 
        {
            try 
            {
                // Not forced, so a tick does nothing beyond refreshing the video length unless the
                // playback position has moved since the last tick.
                update(false);
            } 
            catch (RenbenorException e) 
            {
                e.processException();
            }
        }
    };
    
    // The size of the media player needs to be updated only wehn there is actual change
    // to reduce number of calls for resources, we only update the UI elements if there is actual change
    private Point mLastVideoSize = new Point(0, 0);
    /**
     * Last length given to the play bar; it starts at 0, so the first nonzero length reported is
     * always pushed.
     */
    private int mLastVideoLength;
    /**
     * Position in milliseconds at the last handled update, compared against the player's position
     * to detect movement.
     */
    private int mCurPlaybackTime;
    
    private FragmentVideoPlayer mVideoPlayerFragment;
    private FragmentPlayBar mPlayBarFragment;
    private FragmentNavigation mFragmentNavigation;
    private View mBottomCoverView;
    private View mRightCoverView;
    private View mDividerView;
    
    private SimpleTimer mPositionUpdateTimer;
    
    /**
     * List of video events, which helps sync the video playback with the UI table of contents and arranges presentation position
     */
    private VideoUIEventList mVideoUIEvents;
    /**
     * Event the current layout was computed for; null until a matching event is found, and reset
     * to null whenever no event covers the current time.
     */
    private VideoUIEvent mCurVideoEvent;
    
    public PlayerUIUpdater(FragmentVideoPlayer videoPlayerFragment, FragmentPlayBar playBarFragment, FragmentNavigation fragmentNavigation, View bottomCoverView, View rightCoverView) 
    {
        mVideoPlayerFragment = videoPlayerFragment;
        mPlayBarFragment = playBarFragment;
        mFragmentNavigation = fragmentNavigation;
        mBottomCoverView = bottomCoverView;
        mRightCoverView = rightCoverView;
        
        // Starts at -1 so the first update treats any real position as a change.
        mCurPlaybackTime = -1;
    }
    
    public void startUpdates() throws RenbenorException
    {
    	// Stopping first keeps a restart from leaving a second timer running; note that
    	// stopUpdates itself runs one unforced update if a timer existed.
    	stopUpdates();
        // Forced, so the layout is applied at once even if neither position, event nor size has
        // changed.
        update(true);
        RenbenorLogger.instance().v(LOG_TAG, "Starting video position update timer");
        // The timer runs the updater callback with the configured delay, so exceptions from later
        // updates go through processException instead of out of this method.
        mPositionUpdateTimer = new SimpleTimer(updater, RenbenorConfig.instance().getPositionUpdateDelayInMS());
    }   
    
    private void setVideoLengthToPlayBar()
    {
    	int length = mVideoPlayerFragment.getVideoLength();
        
    	// The play bar is told only when the length differs, so a steady length costs one
    	// comparison per tick.
    	if(length != mLastVideoLength)
		{
	        mPlayBarFragment.setVideoLength(length);
	        mLastVideoLength = length;
		}
    }
    
    public void initializeVideoUIEvents(ArrayList<EventData> eventList)
    {
    	mVideoUIEvents = new VideoUIEventList(eventList);
    }
    
    public void update(boolean forceUpdate) throws RenbenorException 
    {
    	try
    	{
    		// The counter is stopped in the finally block so start and stop stay paired even when
    		// update throws.
    		RenbenorPerformance.instance().start(RenbenorPerformance.PerfCounter.UpdateVideoTime);
    		
    		setVideoLengthToPlayBar();
    		int curPosition = mVideoPlayerFragment.getVideoPosition();
    		double timeInSec = 0.0;
    	
    		if(curPosition != mCurPlaybackTime || forceUpdate)
    		{
    			// The assignment inside the argument converts milliseconds to seconds once for
    			// both uses, e.g. 12500 ms gives 12.5, which is fired and then used for the event
    			// lookup.
    			CommandManager.instance().fireCommand(CommandManager.Commands.NotifyNewVideoPostion, timeInSec = curPosition/1000.0);
    			// The size check runs only inside this branch, so mLastVideoSize is refreshed only
    			// on ticks where the position moved or the call was forced.
    			updateCoverViewPositions(timeInSec, checkAndUpdateVideoSizeChanged(), forceUpdate);
    			mCurPlaybackTime = curPosition;
    		}
    	} 
    	finally
    	{
    		RenbenorPerformance.instance().stop(RenbenorPerformance.PerfCounter.UpdateVideoTime, "update the video time and seekbar position");
    	}
    }
    
    private boolean checkAndUpdateVideoSizeChanged()
    {
        boolean sizeChanged = false;
        
    	// Change navigation view only if there is real change in size
        Point curVideoSize = mVideoPlayerFragment.getVideoSize();
        // mLastVideoSize starts at 0,0, so the first real size reported always counts as a change.
        if (curVideoSize.x != mLastVideoSize.x || curVideoSize.y != mLastVideoSize.y) 
            sizeChanged = true;
        
        if (sizeChanged)
        {
        	// The coordinates are copied into the stored Point, so later comparisons are against
        	// this snapshot and not against whatever object the fragment returned.
        	mLastVideoSize.x = curVideoSize.x;
        	mLastVideoSize.y = curVideoSize.y;
        }
        
        return sizeChanged;
    }
    
    /**
     * Update Navigation view position in accordance with video scaling
     * 
     * @param curSec
     * @param sizeChanged
     * @param forceUpdate
     */
    private void updateCoverViewPositions(double curSec, boolean sizeChanged, boolean forceUpdate) 
    {
    	RenbenorLogger.instance().v(LOG_TAG, "updateNavigationViewPosition called with time %f, sizeChanged %b", curSec, sizeChanged);
        // Without the event list no lookup is possible; the method returns before touching
        // mCurVideoEvent.
        if (mVideoUIEvents == null) 
        {
        	RenbenorLogger.instance().w(LOG_TAG, "Cannot update video UI as video events have not been downloded yet from the server");
            return;
        }
        
        VideoUIEvent curVideoEvent = mVideoUIEvents.getEventForTime(curSec);
        // With no event for this time the stored event is cleared, so when an event is found
        // again, even the same one as before, it counts as new and triggers a layout.
        if (curVideoEvent == null)
        {
            mCurVideoEvent = null;
            return;
        }
        
        boolean uiUpdateNeeded = false;
        
        /*
         * If the current video UI event is the same as the previous, than it
         * means that the presentation position or size HAS NOT changed. We only 
         * want to update the Navigation View if there is a change. if there is a chagne in
         * the current video UI event or size changed, than we need to repostion, otehrwise, we can skip.
         */
        if (mCurVideoEvent != null && curVideoEvent.equals(mCurVideoEvent)) 
        {
    		if (sizeChanged)
    		{
    			uiUpdateNeeded = true;
    			RenbenorLogger.instance().i(LOG_TAG, "Current video size has changed to %d,%d, so repositioning", mLastVideoSize.x, mLastVideoSize.y);
    		}
        } 
        else 
        {
            mCurVideoEvent = curVideoEvent;
            
            if (mCurVideoEvent != null)
            {
            	uiUpdateNeeded = true;
            	RenbenorLogger.instance().i(LOG_TAG, "Current video UI event changed to %s, so repositioning", mCurVideoEvent.toString());
            }
        }
        
        // A forced update relays out even when neither the event nor the size changed.
        if(uiUpdateNeeded || forceUpdate)
        {
        	 reposition(curVideoEvent, mLastVideoSize, mVideoPlayerFragment);
        }
    }
    
    public void reposition(VideoUIEvent currentVideoUIEvent, Point videoSize, FragmentVideoPlayer videoPlayerFragment)
    {
    	// Fragment has been destroyed - no point doing anything
        if (mFragmentNavigation.getView() == null)
        	return;
        
        RenbenorLogger.instance().i(LOG_TAG, "Repositioning video of size %d,  %d for event %s", videoSize.x, videoSize.y, currentVideoUIEvent.toString());
        
        // If secondary then get information from secondary
        VideoSurfaceData currentVideoSurfaceData = currentVideoUIEvent.getPrimary();
        if (currentVideoUIEvent.getSecondary() != null) 
        {
            currentVideoSurfaceData = currentVideoUIEvent.getSecondary();
        }
        
        // Converts event units to screen pixels: a logical width of 1920 shown at 960 pixels gives
        // scale 2.0, and every logical distance below is divided by it.
        double scale = (double) currentVideoUIEvent.getLogicalVideoWidth() / videoSize.x;
        
        repositionNavigationViewAndDivider(currentVideoUIEvent, videoSize, videoPlayerFragment, currentVideoSurfaceData, scale);
        repositionBottomCover(mLastVideoSize, currentVideoSurfaceData, scale);
        repositionRightCover(currentVideoUIEvent, currentVideoSurfaceData, scale);
    }

    private void repositionRightCover(VideoUIEvent videoUIEvent, VideoSurfaceData currentVideoSurfaceData, double scale) 
    {
        if (!RenbenorEnvironment.instance().isTablet()) 
        {
            mRightCoverView.setVisibility(View.GONE);
        }
        else
        {
            // Logical space right of the surface; e.g. width 1920, offset 960, surface width 640
            // leaves 320, drawn as 160 pixels at scale 2. A surface reaching the right edge leaves
            // 0 and the cover is hidden.
            int width = videoUIEvent.getLogicalVideoWidth() - currentVideoSurfaceData.getOffsetX() - currentVideoSurfaceData.getWidth();
            if(width == 0)
                mRightCoverView.setVisibility(View.GONE);
            else
            {
                mRightCoverView.setVisibility(View.VISIBLE);
                // Rounded up, so a fractional width such as 160.5 becomes 161.
                int scaledWidth = (int)Math.ceil(width/scale);
                FrameLayout.LayoutParams coverLayoutParams =  (FrameLayout.LayoutParams)mRightCoverView.getLayoutParams();
                coverLayoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
                coverLayoutParams.width = scaledWidth;
                mRightCoverView.requestLayout();
            }
        }
    }

    private void repositionBottomCover(Point videoSize, VideoSurfaceData currentVideoSurfaceData, double scale) 
    {
        if (!RenbenorEnvironment.instance().isTablet()) 
        {
            mBottomCoverView.setVisibility(View.GONE);
        }
        else
        {
            // Surface height in pixels, truncated; e.g. 720 at scale 2 gives 360, and with a video
            // height of 540 the cover below it gets a height of 180.
            int topMargin = (int) ((currentVideoSurfaceData.getHeight() / scale));
            
            int coverHeight = videoSize.y - topMargin;
            FrameLayout.LayoutParams coverLayoutParams = (FrameLayout.LayoutParams) mBottomCoverView .getLayoutParams();
            coverLayoutParams.setMargins(0, topMargin, 0, 0);
            coverLayoutParams.height = coverHeight;
            coverLayoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
            mBottomCoverView.requestLayout();
        }
    }

    private void repositionNavigationViewAndDivider(VideoUIEvent currentVideoUIEvent, Point videoSize, FragmentVideoPlayer videoPlayerFragment, VideoSurfaceData currentVideoSurfaceData, double scale) 
    {
        // Distance from the surface's left offset to the logical right edge, in pixels; e.g. (1920
        // - 1280) / 2 = 320, leaving a width of 960 - 320 = 640 for the navigation view.
        double rightMargin = (currentVideoUIEvent.getLogicalVideoWidth() - currentVideoSurfaceData.getOffsetX()) / scale;
        // With a secondary surface, the navigation view starts below the primary, so its top
        // margin is the primary height scaled; otherwise it starts at the top.
        double topMargin = (currentVideoUIEvent.getSecondary() == null) ? 0.0 : currentVideoUIEvent.getPrimary().getHeight() / scale;
        int width = (int) Math.ceil(videoSize.x - rightMargin);
        int height = FrameLayout.LayoutParams.MATCH_PARENT;
        
        if (videoPlayerFragment!=null)
            videoPlayerFragment.repositionProgressBar((int) rightMargin / 2, videoSize.y / 2);
        
        mFragmentNavigation.setSizeAndMargins(rightMargin, topMargin, width, height);
        
        if (currentVideoUIEvent.getSecondary() != null) 
        {
            // Gap between the primary's right edge and the secondary's left offset, scaled; e.g.
            // offset 1300 and primary width 1280 at scale 2 give 10 pixels added to the divider
            // width.
            double extraPadding = (currentVideoUIEvent.getSecondary().getOffsetX() - currentVideoUIEvent.getPrimary().getWidth()) / scale;
            repositionDividerFrame(topMargin, rightMargin, extraPadding);
        } 
        else if (mDividerView != null) 
        {
            // With no secondary the divider is hidden, but only if it was already looked up by an
            // earlier layout.
            mDividerView.setVisibility(View.INVISIBLE);
        }
        
        RenbenorLogger.instance().v(LOG_TAG, "Video size: %d, %d, primary %s, secondary is %s", videoSize.x, videoSize.y, currentVideoUIEvent.getPrimary(), currentVideoUIEvent.getSecondary());
        RenbenorLogger.instance().v(LOG_TAG, "RightMargin: %f, TopMargin: %f, Width: %d Height: %d", rightMargin, topMargin, width, height);
    }
    
    private void repositionDividerFrame(double topMargin, double rightMargin, double extraPadding) 
    {
        if (mDividerView == null) 
        {
            // Looked up from the window's decor view on first use and kept for later calls.
            mDividerView = mVideoPlayerFragment.getActivity().getWindow().getDecorView().findViewById(R.id.VideoPlayer_PrimarySecondarySeparator);
        }
        
        if(!RenbenorEnvironment.instance().isTablet())
        {
            mDividerView.setVisibility(View.GONE);
        }
        else
        {
            mDividerView.setVisibility(View.VISIBLE);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mDividerView.getLayoutParams();
            
            // Divider width is the gap plus the separator dimension in pixels, rounded up.
            int paddings = (int)Math.ceil(extraPadding + ActivityBase.getAppContext().getResources().getDimension(R.dimen.video_primary_secondary_separator_width));

            params.width = paddings;
            // Adding 0.5 before truncating rounds a non-negative height to the nearest pixel.
            params.height = (int) (topMargin+0.5);
            params.setMargins(0, 0, (int) rightMargin, 0);
            
            mDividerView.setLayoutParams(params);
            mDividerView.invalidate();
        }
    }
    
    public void stopUpdates() throws RenbenorException
    {
	    // Does nothing when no timer is running, so repeated calls are harmless.
	    if(mPositionUpdateTimer != null)
	    {
	        mPositionUpdateTimer.stop();
	        
	        // Perform an update, so that the UI gets updated as well when the video is paused
	        update(false);
	        mPositionUpdateTimer = null;
	        RenbenorLogger.instance().v(LOG_TAG, "Stopping video position update timer");
	    }
    }

	/**
	 * Milliseconds of the last handled position, or -1 before any update has handled one.
	 */
	public int getCurPosition() 
	{
		return mCurPlaybackTime;
	}

	public void setCurPosition(int currentPosition) 
	{
		// Overwriting this value changes change detection: setting it to the player's current
		// position keeps the next unforced update from firing the command or relaying out.
		mCurPlaybackTime = currentPosition;
	}
}
