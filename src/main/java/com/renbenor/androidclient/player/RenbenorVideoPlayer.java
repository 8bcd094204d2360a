/*
 * Drives video playback through an ExoPlayerWrapper drawn onto a caller-supplied SurfaceView and
 * turns the wrapper's callbacks into OnVideoStateChangeListener events, caption forwarding and
 * surface resizing. Construction registers a SeekVideo command listener with CommandManager,
 * setVideoUri must come before playback because it creates the player, and onDestroy unregisters
 * the listener and releases the player. Seeks open an analytics span with RenbenorClient once an
 * invocation ID is set; position polls and pauses then report the span's duration in whole
 * seconds.
 */
package com.renbenor.androidclient.player;

import android.content.Context;
import android.graphics.Point;
import android.net.Uri;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.text.Cue;
import com.renbenor.androidclient.communication.RenbenorClient;
import com.renbenor.androidclient.communication.RequestResultsListener;
import com.renbenor.androidclient.communication.ResponseResults;
import com.renbenor.androidclient.player.exoplayer.ExoPlayerWrapper;
import com.renbenor.androidclient.util.CommandManager;
import com.renbenor.androidclient.util.ICommandListener;
import com.renbenor.androidclient.util.RenbenorEnvironment;
import com.renbenor.androidclient.util.RenbenorException;
import com.renbenor.androidclient.util.RenbenorLogger;

import java.util.List;

public class RenbenorVideoPlayer implements
		ExoPlayerWrapper.Listener, ExoPlayerWrapper.CaptionListener {
	private static final String LOG_TAG = "RenbenorVideoPlayer";

    /**
     * Last size from onVideoSizeChanged, in pixels, used to fit the surface to the display.
     */
    private int mVideoHeight = 0;
    private int mVideoWidth = 0;

    private String mInvocationId;
    /**
     * Set by pausePlay and cleared by stopPlay; resumePlayIfWasPlayingBefore restarts only while
     * it is true.
     */
    private boolean mWasPlayingWhenLastPaused = false;

    /**
     * Span bookkeeping in whole seconds of video time: the span's start and the last position
     * sent, both reset when the server confirms a new span.
     */
    private int mCurrentSpanStartTiming = 0;
    private int mLastReportedTiming = 0;
    /**
     * Null until the server answers a span-start request; while null no duration updates are sent.
     */
    private String mSpanId;

	private Uri mContentUri;
	/**
	 * Read only when the player is first created, so changing it later has no effect on an
	 * existing player.
	 */
	private int mContentType;
	private boolean mIsLiveVideo;

	private ExoPlayerWrapper mPlayer;
	private OnVideoStateChangeListener onPlayerStateChangeListener;
    private CaptionListener mCaptionListener;
	private Context mContext;
	private SurfaceView mSurfaceView; // Resized to fit the video

    /**
     * Set once, on the first HLS load of a live video.
     */
    private boolean mLiveBroadcastLoaded = false;

    public interface CaptionListener // This interface allows handling of captions from the exoplayer wrapper class by containers that use a RenbenorVideoPlayer
    {
       public void onCues(List<Cue> cues);
    }

    /**
     * Listener for commands
     */
    private ICommandListener mCommandListener = new ICommandListener() {

        // Handles only SeekVideo: value must be a Double of seconds, converted to milliseconds, so
        // 12.5 becomes 12500; a true Boolean extra argument starts playback after the seek. It
        // always returns false.
        @Override
        public boolean processCommand(CommandManager.Commands command, Object value, Object extraArgument) throws RenbenorException {
            switch (command) {
                case SeekVideo:
                    double time = (double)value * 1000;
                    RenbenorVideoPlayer.this.seekTo((int)time);

                    if (extraArgument != null && (Boolean)extraArgument)
                    {
                        startPlay();
                    }

                    break;
            }

            return false;
        }
    };

    /**
     * Registers with the CommandManager singleton at once, so each instance must reach onDestroy
     * to unregister; no player exists until setVideoUri.
     */
    public RenbenorVideoPlayer(Context context, SurfaceView surfaceView) {
		mSurfaceView = surfaceView;
		mContext = context;
        mContentType = 3; // non-HLS content

		CommandManager.instance().registerCommandListener(CommandManager.Commands.SeekVideo, mCommandListener);
	}
	
	/**
	 * Builds the wrapper only once; later calls keep the existing player even if the URI or
	 * content type has changed.
	 */
	private void initExoPlayer()
	{
		RenbenorLogger.instance().d(LOG_TAG, "initExoPlayer called");
		
		if (mPlayer == null) {
			mPlayer = new ExoPlayerWrapper(mContext, mContentUri, mContentType);
			mPlayer.addListener(this);
            mPlayer.setCaptionListener(this);
            mPlayer.setSurfaceHolder(mSurfaceView.getHolder());
		}
	}

	/**
	 * This and blockingClearSurface do nothing before setVideoUri has created the player.
	 */
	public void setSurfaceHolder(SurfaceHolder holder)
	{
		if (mPlayer != null)
		{
			mPlayer.setSurfaceHolder(holder);
		}
	}
	
	public void blockingClearSurface()
	{
		if (mPlayer != null)
		{
			mPlayer.blockingClearSurface();
		}
	}
	
	public void setVideoUri(Uri uri, boolean isLiveVideo)
	{
		RenbenorLogger.instance().i(LOG_TAG, "Video Url set to %s", uri.toString());
		mContentUri = uri;
        mIsLiveVideo = isLiveVideo;

		// 2 = HLS, 3 = other content
		int contentType = isLiveVideo ? C.TYPE_HLS : 3;
        // A path ending in .m3u8 forces HLS even for a non-live video, so a non-live
        // /media/clip.mp4 gets type 3 while /media/clip.m3u8 gets HLS.
        mContentType = uri.getPath().endsWith(".m3u8") ? C.TYPE_HLS : contentType;
		initExoPlayer();
	}
	
	public void setOnPlayerStateChangeListener(OnVideoStateChangeListener listener)
	{
		onPlayerStateChangeListener = listener;
	}

    public void setCaptionListener(CaptionListener captionListener)
    {
        mCaptionListener = captionListener;
    }

	public void setInvocationId(String invocationId)
	{
		RenbenorLogger.instance().i(LOG_TAG, "InvocationID set to %s", invocationId);
		mInvocationId = invocationId;
	}

    /**
     * Clearing mSpanId before the request stops duration updates until the new span is confirmed.
     * On success the callback stores the span ID and resets both timings to startTiming; on
     * failure it only logs, leaving updates off until the next seek.
     */
    private void startNewAnalyticsSpan(int startTiming)
    {
        if (mInvocationId == null)
        {
            return;
        }

        RenbenorClient client = RenbenorClient.getInstance();
        RenbenorLogger.instance().d(LOG_TAG, "startNewAnalyticsSpan " + startTiming);
        mSpanId = null;
        try {
            client.startRequestAnalyticsSpanDuration(mInvocationId, true, null, startTiming, new RequestResultsListener() {

                @Override
                public void onComplete(ResponseResults results)
                        throws RenbenorException {
                    if (results.hasSucceeded()) {
                        mSpanId = (String) results
                                .getObjectValue(ResponseResults.ResponseParamName.AnalyticsSpanId);
                        mCurrentSpanStartTiming = startTiming;
                        mLastReportedTiming = startTiming;
                    } else {
                        RenbenorLogger.instance().d(LOG_TAG,
                                "AnalyticsSpan request failed with code : \"%d\"",
                                results.getResponseCode());
                    }
                }
            });
        } catch (RenbenorException e) {
            e.processException();
        }
    }

    /**
     * Sends the span's length, not the position, when the player has paused or at least 30 seconds
     * have passed since the last report. Example: span start 100 s, last report 100 s, position
     * 131 s sends 31 and moves the last report to 131.
     */
    private void updateAnalyticsSpan(int currentTiming, boolean playerPaused)
    {
        if (mInvocationId == null || mSpanId == null)
        {
            return;
        }

        boolean overInterval = false;
        int TIMING_REPORT_INTERVAL = 30;
        if (currentTiming >= mLastReportedTiming + TIMING_REPORT_INTERVAL)
        {
            overInterval = true;
        }

        if (playerPaused || overInterval)
        {
            // The report time advances before the request is answered, so a failed report is not
            // resent on the next call.
            mLastReportedTiming = currentTiming;
            RenbenorClient client = RenbenorClient.getInstance();
            int spanDuration = currentTiming - mCurrentSpanStartTiming;
            try {
                client.startRequestAnalyticsSpanDuration(mInvocationId, false, mSpanId, spanDuration, new RequestResultsListener() {

                    @Override
                    public void onComplete(ResponseResults results)
                            throws RenbenorException {
                        if (!results.hasSucceeded()) {
                            RenbenorLogger.instance().d(LOG_TAG,
                                    "AnalyticsSpanDuration request failed with code : \"%d\"",
                                    results.getResponseCode());
                        }
                    }
                });
            } catch (RenbenorException e) {
                e.processException();
            }
        }
    }

    /**
     * Buffering, ended and ready become prepare-state events; idle and unrecognised states are
     * only logged.
     */
    @Override
    public void onStateChanged(boolean playWhenReady, int playbackState) {
        String stateString = "playWhenReady=" + playWhenReady + ", playbackState=";
        switch(playbackState) {
            case ExoPlayer.STATE_BUFFERING:
                stateString += "buffering";
                if (onPlayerStateChangeListener != null)
                {
                    onPlayerStateChangeListener.onPrepareStateChanged(OnVideoStateChangeListener.PrepareState.START_BUFFERING);
                }

                break;
            case ExoPlayer.STATE_ENDED:
                stateString += "ended";

                if (onPlayerStateChangeListener != null)
                {
                    onPlayerStateChangeListener.onPrepareStateChanged(OnVideoStateChangeListener.PrepareState.COMPLETED);
                }

                break;
            case ExoPlayer.STATE_IDLE:
                stateString += "idle";

                break;
            case ExoPlayer.STATE_READY:
                stateString += "ready";

                if (onPlayerStateChangeListener != null)
                {
                    onPlayerStateChangeListener.onPrepareStateChanged(OnVideoStateChangeListener.PrepareState.END_BUFFERING);
                    onPlayerStateChangeListener.onPrepareStateChanged(OnVideoStateChangeListener.PrepareState.PREPARED);
                }

                break;
            default:
                stateString += "unknown";

                break;
        }

        RenbenorLogger.instance().d(LOG_TAG, "onStateChanged with message: \"%s\"", stateString);
    }

    /**
     * Only an ExoPlaybackException is logged, using the text of its cause; other exceptions are
     * dropped.
     */
    @Override
    public void onError(Exception e) {
        String errorString = null;
        if (e instanceof ExoPlaybackException)
        {
            errorString = e.getCause().toString();
        }

        if (errorString != null)
        {
            RenbenorLogger.instance().d(LOG_TAG, "onError with message: \"%s\"", errorString);
        }
    }

    /**
     * Sizes the surface to the largest box with the video's aspect ratio that fits the display,
     * anchored top-centre. A 1920x1080 video on a 1080x1920 display gets 1080 by 607; a 640x480
     * video on a 2560x1440 display gets 1920 by 1440.
     */
    @Override
    public void onVideoSizeChanged( int width, int height,
            int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        RenbenorLogger.instance().d(LOG_TAG, "SIZE CHANGED");
        mVideoHeight = height;
        mVideoWidth = width;

        float videoRatio = mVideoWidth / (float)mVideoHeight;
        Point displaySize = RenbenorEnvironment.instance().getDisplaySize();
        float displayRatio = displaySize.x / (float)displaySize.y;
        if (videoRatio > displayRatio)
        {
            // Fill the display width and scale the height to preserve aspect ratio
            int newHeight = (int) (mVideoHeight * (displaySize.x / (float)mVideoWidth));
            mSurfaceView.setLayoutParams(new FrameLayout.LayoutParams(displaySize.x, newHeight, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        }
        else
        {
            // Fill the display height and scale the width to preserve aspect ratio
            int newWidth = (int) (mVideoWidth * (displaySize.y / (float)mVideoHeight));
            mSurfaceView.setLayoutParams(new FrameLayout.LayoutParams(newWidth, displaySize.y, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        }

        RenbenorLogger.instance().d(LOG_TAG, "SIZE CHANGED");
    }

    @Override
    public void onHlsStreamLoaded(long startTime)
    {
        if (!mIsLiveVideo) // Only handle this for live videos.
        {
            return;
        }

        // Only the first load seeks to the broadcast start, and that seek starts the span.
        // Reloads keep the current position.
        if (!mLiveBroadcastLoaded)
        {
            mLiveBroadcastLoaded = true;
            // The start time goes straight to seekTo, so it is taken as milliseconds.
            seekTo((int) startTime);
        }
    }

    /**
     * Cues are dropped when no caption listener is set.
     */
    @Override
    public void onCues(List<Cue> cues) {
        if (mCaptionListener!= null)
        {
            mCaptionListener.onCues(cues);
        }
    }

	/**
	 * Returns milliseconds, or 0 with no player. Each call also feeds updateAnalyticsSpan the
	 * position in whole seconds, so 45678 ms becomes 45; regular position polling is what drives
	 * the periodic span reports.
	 */
	public int getVideoPosition()
	{
		RenbenorLogger.instance().d(LOG_TAG, "getVideoPosition called");
		
		if (mPlayer == null)
		{
			RenbenorLogger.instance().d(LOG_TAG, "mPlayer is null");
			return 0;
		}

        updateAnalyticsSpan((int)(mPlayer.getCurrentPosition() / 1000.0), false);
		
		return (int) mPlayer.getCurrentPosition();
	}
	
	public int getVideoLength()
	{
		RenbenorLogger.instance().d(LOG_TAG, "getVideoPosition called");
		
		return (int) mPlayer.getDuration();
	}

    public void onDestroy() {
        stopPlay();
        CommandManager.instance().unregisterCommandListener(CommandManager.Commands.SeekVideo, mCommandListener);
        if (mPlayer != null) {
            mPlayer.release();
        }
    }
	
	/**
	 * Clearing the flag keeps resumePlayIfWasPlayingBefore from restarting a stopped video.
	 */
	private void stopPlay() {
		RenbenorLogger.instance().i(LOG_TAG, "StopPlay called");
		
		if (mPlayer != null)
		{
			mPlayer.setPlayWhenReady(false);
		}
		
		if (onPlayerStateChangeListener != null)
		{
			onPlayerStateChangeListener.onPlaybackStateChanged(OnVideoStateChangeListener.PlaybackState.STOPPED);
		}

		mWasPlayingWhenLastPaused = false;
	} 

	public void startPlay() {
		RenbenorLogger.instance().i(LOG_TAG, "StartPlay called");
		
		if (mPlayer != null)
		{
			mPlayer.setPlayWhenReady(true);
		}
		
		if (onPlayerStateChangeListener != null)
		{
			onPlayerStateChangeListener.onPlaybackStateChanged(OnVideoStateChangeListener.PlaybackState.PLAYING);
		}
	}

    public void resumePlayIfWasPlayingBefore()
    {
        if (mWasPlayingWhenLastPaused)
        {
            startPlay();
        }
    }
	
	/**
	 * Records whether playback was actually running, so a second pause in a row clears the flag
	 * and a later resume will not restart. With a player present it always sends a span report,
	 * which bypasses the 30-second interval.
	 */
	public void pausePlay() {
		RenbenorLogger.instance().i(LOG_TAG, "PausePlay called");
		
		if (mPlayer != null)
		{
			if (mPlayer.getPlayWhenReady())
			{
				mPlayer.setPlayWhenReady(false);

                if (onPlayerStateChangeListener != null)
                {
                    onPlayerStateChangeListener.onPlaybackStateChanged(OnVideoStateChangeListener.PlaybackState.PAUSED);
                }

				mWasPlayingWhenLastPaused = true;
			} else {
                mWasPlayingWhenLastPaused = false;
            }

            updateAnalyticsSpan((int)(mPlayer.getCurrentPosition() / 1000.0), true);
		}
	}

	/**
	 * Works relative to the current position in milliseconds, so 10000 ms minus 15 seconds reaches
	 * -5000 and seekTo clamps it to 0. Reading the position here may also send a span report.
	 */
	public void seekRelative(int seconds) {
		RenbenorLogger.instance().i(LOG_TAG, "Relative seek called with time %d", seconds);
		
		int newTime = getVideoPosition() + seconds * 1000;
		seekTo(newTime);
	}

	/**
	 * Negative times clamp to 0. A new span opens at the target in whole seconds, so 12500 ms
	 * opens one at 12, before the player seeks, and it opens even when no player exists.
	 */
	public void seekTo(int milliSeconds)
	{
		RenbenorLogger.instance().i(LOG_TAG, "seek called with time %d", milliSeconds);
		
		if (milliSeconds < 0) {
			RenbenorLogger.instance().e(LOG_TAG, "Seeking to negative time \"%d\"is illegal using 0", milliSeconds);
			milliSeconds = 0;
		}
		
        startNewAnalyticsSpan(milliSeconds / 1000);

		
		if (mPlayer != null)
		{
			mPlayer.seekTo(milliSeconds);
		}
	}

    public void subtitleToggled() {
        mPlayer.subtitleToggled();
    }
}
