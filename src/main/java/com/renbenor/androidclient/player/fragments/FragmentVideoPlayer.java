/*
 * Hosts the video surface, the subtitles and a progress overlay, and drives a RenbenorVideoPlayer
 * for the rest of the screen. onCreateView builds the player on the surface view, and the surface
 * callbacks hand it the holder or clear it. playVideo picks a downloaded file or a playback URI,
 * chooses a start position and starts playback. Player state changes are passed to an outside
 * listener and also show or hide the overlay, whose text reads buffering or seeking. A SeekStarted
 * command listener, registered in onCreate and removed in onDestroy, shows the overlay for seeks.
 */
package com.renbenor.androidclient.player.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.CaptioningManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.exoplayer2.ui.CaptionStyleCompat;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.ui.SubtitleView;
import com.renbenor.androidapp.R;
import com.renbenor.androidclient.common.FragmentBase;
import com.renbenor.androidclient.communication.RenbenorClient;
import com.renbenor.androidclient.communication.RenbenorDLManager;
import com.renbenor.androidclient.data.AppParameters;
import com.renbenor.androidclient.data.VideoParameters;
import com.renbenor.androidclient.player.OnVideoStateChangeListener;
import com.renbenor.androidclient.player.RenbenorVideoPlayer;
import com.renbenor.androidclient.util.CommandManager;
import com.renbenor.androidclient.util.ICommandListener;
import com.renbenor.androidclient.util.RenbenorConfig;
import com.renbenor.androidclient.util.RenbenorEnvironment;
import com.renbenor.androidclient.util.RenbenorException;
import com.renbenor.androidclient.util.RenbenorLogger;

import java.util.List;

public class FragmentVideoPlayer extends FragmentBase implements SurfaceHolder.Callback, RenbenorVideoPlayer.CaptionListener
{
    private static final String LOG_TAG = "FragmentVideoPlayer";
    /**
     * Tell the activity reacts on caption events
     */
    public interface CaptionListener
    {
        /**
         * Called after each new set of cues has been handed to the subtitle view.
         */
        void onNewCaptionCues();
    }
    
	private RenbenorVideoPlayer mVideoPlayer;
	private OnVideoStateChangeListener onPlayerStateChangeListener;
	private SurfaceView mSurfaceView;

    private View mProgressBarLayout;
    private TextView mProgressBarText;
    private SubtitleView mSubtitleView;
    private CaptionListener mCaptionListener;
    /**
     * Saved by pause so that resume(true) can seek back to it, and zero until the first pause.
     */
    private int mLastVideoPosition;
    /**
     * True between START_BUFFERING and END_BUFFERING, so a seek that completes mid-buffer leaves
     * the overlay visible.
     */
    private boolean mIsBuffering;
    
    /**
     * Make this fragment a listener of caption events
     * 
     * @param listener  caption events listener setup by the activity
     */
    public void setCaptionListener(CaptionListener listener)
    {
        mCaptionListener = listener;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {          
        super.onCreate(savedInstanceState);
        // Registered here and removed in onDestroy, so the listener lasts as long as the fragment.
        CommandManager.instance().registerCommandListener(CommandManager.Commands.SeekStarted, mCommandListener);
        // Without the embedded viewer the screen is fixed to landscape from creation. With it,
        // playVideo does this only for downloaded files.
        if (!AppParameters.getInstance().isEmbeddedViewerEnabled()) {
	        Activity act = this.getActivity();
	    	act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_video_player, container, false);
        mSurfaceView = (SurfaceView) view.findViewById(R.id.VideoPlayer_SurfaceView);
        // The player is created and wired before the holder callback is added, so surfaceCreated
        // finds a player to hand the holder to.
        mVideoPlayer = new RenbenorVideoPlayer(getActivity(),mSurfaceView);
        mVideoPlayer.setOnPlayerStateChangeListener(onPlayerStateChangeListenerFromPlayer);
        mVideoPlayer.setCaptionListener(this);
        mSurfaceView.getHolder().addCallback(this);
        mProgressBarLayout = view.findViewById(R.id.VideoPlayer_VideoProgressBarLayout);
        mProgressBarText = (TextView) view.findViewById(R.id.VideoPlayer_VideoProgressBarText);
        mSubtitleView = (SubtitleView)view.findViewById(R.id.VideoPlayer_SubtitleView);
        
        // Needs mSubtitleView, so it runs after the view lookups above.
        configureSubtitleStyle();
        
        return view;
    }

    /**
     * Show closed captions according to the user's prefereces
     * 
     * Read values from CaptioningManager and
     * setup SubtitleView with the values.
     */
    private void configureSubtitleStyle() {
        CaptionStyleCompat style = CaptionStyleCompat.DEFAULT;
        float fontScale = 1.0f;
        
        // on Android KK and above,
        // take the system settings into consideration
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            CaptioningManager captioningManager = (CaptioningManager)getActivity().getSystemService(Context.CAPTIONING_SERVICE);
            style = CaptionStyleCompat.createFromCaptionStyle(captioningManager.getUserStyle());
            fontScale = captioningManager.getFontScale();
        }

        mSubtitleView.setStyle(style);
        // Sets the subtitle view's text size to a fraction of its height.
        mSubtitleView.setFractionalTextSize(SubtitleView.DEFAULT_TEXT_SIZE_FRACTION * fontScale);
    }

    @Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (mVideoPlayer != null) {
			mVideoPlayer.setSurfaceHolder(holder);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (mVideoPlayer != null) {
			// Detaches the player from the surface before it goes away.
			mVideoPlayer.blockingClearSurface();
		}
	}    

    @Override
    public void onCues(List<Cue> cues)
    {
        if(!cues.isEmpty())
        {
            RenbenorLogger.instance().d(LOG_TAG, "CUE : " + cues.get(0).text);
        }
        // Empty cue lists are still passed on, which clears the subtitles on screen.
        mSubtitleView.setCues(cues);
        
        // The caption listener is told only after the view holds the new cues.
        mCaptionListener.onNewCaptionCues();
    }
    
    /**
     * Adjust subtitle margin bottom in pixels. 
     */
    public void setSubtitleBottomMargin(int marginBottom)
    {
        // The cast requires the subtitle view to sit in a FrameLayout, and the left, top and right
        // margins are reset to zero.
        final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mSubtitleView.getLayoutParams();
        params.setMargins(0, 0, 0, marginBottom);
        mSubtitleView.setLayoutParams(params);
    }

	public void setOnPlayerStateChangeListener(OnVideoStateChangeListener listener) {
		onPlayerStateChangeListener = listener;
	}

/*
	Shows the seeking progress bar when a seek starts
 */

    private ICommandListener mCommandListener = new ICommandListener() {
		@Override
		public boolean processCommand(CommandManager.Commands id, Object objParam1,
				Object objParam2) throws RenbenorException {
			// A seek shows the overlay with the seeking text, because isBuffering is passed as
			// false.
			showProgressBar(true, false);
			return false;
		}		
	};
	
	/**
	 * Receives the player's own state callbacks, while onPlayerStateChangeListener is the listener
	 * set from outside.
	 */
	private OnVideoStateChangeListener onPlayerStateChangeListenerFromPlayer = new OnVideoStateChangeListener() {
		@Override
		public void onPlaybackStateChanged(PlaybackState state) {
			// The outside listener, if one is set, hears each state before the overlay is updated.
			if(onPlayerStateChangeListener != null)
			    onPlayerStateChangeListener.onPlaybackStateChanged(state);
			switch (state) {
			case PAUSED:
				RenbenorLogger.instance().v(LOG_TAG, "ShowProgressBar false from paused");				
				showProgressBar(false);
				break;
			case STOPPED:
				RenbenorLogger.instance().v(LOG_TAG, "ShowProgressBar false from stopped");				
				showProgressBar(false);
				break;
			default:
				break;
			}
		}

		@Override
		public void onPrepareStateChanged(PrepareState state) {
		    if(onPlayerStateChangeListener != null)
                onPlayerStateChangeListener.onPrepareStateChanged(state);
		    
			switch (state) {
			case START_BUFFERING:
			    RenbenorLogger.instance().v(LOG_TAG, "ShowProgressBar true from startBuffering");				
				showProgressBar(true);
				mIsBuffering = true;
				break;
			case END_BUFFERING:
			    RenbenorLogger.instance().v(LOG_TAG, "ShowProgressBar false from endBffering");				
				showProgressBar(false);
				mIsBuffering = false;
				break;
			case PREPARED:
			    RenbenorLogger.instance().v(LOG_TAG, "ShowProgressBar false from prepared");				
				showProgressBar(false);
				break;
			// If buffering began during the seek, the overlay stays up until END_BUFFERING hides
			// it.
			case SEEK_COMPLETE:
			    RenbenorLogger.instance().v(LOG_TAG, "Seek complete");
			    if (!mIsBuffering) {
			        RenbenorLogger.instance().v(LOG_TAG, "ShowProgressBar false from seek complete");				
			        showProgressBar(false);
			    }
				break;
			default:
				break;
			}
		}
	};
	
	public void playVideo(VideoParameters videoParameters) throws RenbenorException {
		// Must run on the UI thread, since it touches views and the player.
		RenbenorEnvironment.instance().assertUIThread();
        // The embedded web view is hidden so the native player is what shows.
        getActivity().findViewById(R.id.EmbedPlayer_Webview).setVisibility(View.GONE);
        final RenbenorDLManager dlManager = RenbenorDLManager.getInstance();
        final String delivery_id = videoParameters.getDeliveryId();
        // A downloaded copy takes priority over streaming. It is played as non-live and from its
        // start, with no seek.
        if (dlManager.downloadedFileExists(delivery_id)) {
        	Uri uri = Uri.parse(dlManager.pathForSessionVideo(delivery_id));
        	
            mVideoPlayer.setVideoUri(uri, false);
            
            RenbenorLogger.instance().v(LOG_TAG, "ShowProgressBar true from playVideo");				
            showProgressBar(true);
            if (AppParameters.getInstance().isEmbeddedViewerEnabled()) {
	            Activity act = this.getActivity();
	        	act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
            play();
        	return;
        }

    	Uri deliveryPlaybackUri = videoParameters.getPlaybackUri();
    	// With no playback URI nothing is played and the overlay is not shown.
    	if (deliveryPlaybackUri != null) {
    		mVideoPlayer.setVideoUri(deliveryPlaybackUri, videoParameters.isLive());
    		// The invocation id is passed only when tablet delivery data exists.
    		if (videoParameters.getTabletDeliveryData() != null) {
    			mVideoPlayer.setInvocationId(videoParameters.getTabletDeliveryData().mInvocationId);
    		}

    		RenbenorLogger.instance().v(LOG_TAG, "ShowProgressBar true from playVideo");
    		showProgressBar(true);
    		int startTime = 0;
    		
    		double earlySeekTime = RenbenorConfig.instance().getEarlySeekOffset();
    		// The start position is chosen in this order: an explicit start in milliseconds above
    		// zero, else the most recent view time pulled back by the early-seek offset when it
    		// exceeds that offset, else zero.
    		if (videoParameters.getVideoStartPositionMS() > 0) {
    			startTime = videoParameters.getVideoStartPositionMS();
    		} else if (videoParameters.getTabletDeliveryData() != null 
    				&& videoParameters.getTabletDeliveryData().mMostRecentViewTime > earlySeekTime) {
    			// The cast binds before the multiply, so the difference is cut to whole seconds
    			// first: a view time of 95.7 with an offset of 5 gives 90, then 90000 ms.
    			startTime = (int) (videoParameters.getTabletDeliveryData().mMostRecentViewTime - earlySeekTime) * 1000;
    		}
    		
    		// Live streams are not sought, and playback starts without a seek.
    		if (! videoParameters.isLive()) {
    			RenbenorLogger.instance().i(LOG_TAG, "Starting playback from position %d seconds", startTime/1000);
    			mVideoPlayer.seekTo(startTime);
    		}
    		play();
    	}
    }
	
	public int getVideoPosition() {
		return mVideoPlayer.getVideoPosition();
	}
	
	public int getVideoLength() {
		return mVideoPlayer.getVideoLength();
	}

	public void pause() {
		if (mVideoPlayer != null) {
			// Saved before pausing so that resume(true) returns to this spot.
			mLastVideoPosition = mVideoPlayer.getVideoPosition();
			RenbenorLogger.instance().d(LOG_TAG, "Calling pause at position %d", mLastVideoPosition);
			mVideoPlayer.pausePlay();
		}
	}
	
	public void play() {		
		mVideoPlayer.startPlay();
	}
	
	public void resume(boolean restart) {
		if (restart) {
			// With restart false, the player carries on from where it is.
			mVideoPlayer.seekTo(mLastVideoPosition);
		}
		
		mVideoPlayer.startPlay();
	}
	
	public void resumeIfPlayingBefore() {
		mVideoPlayer.resumePlayIfWasPlayingBefore();
	}
	
    public void rewind() {
        // The config value is in seconds and negated, so the player steps back by that many
        // seconds.
        mVideoPlayer.seekRelative(-RenbenorConfig.instance().getSeekBackTimeInS());
    }
    
	public void subtitleToggled()
	{
	    mVideoPlayer.subtitleToggled();
	}

	public void seekTo(int targetPosition) {
		mVideoPlayer.seekTo(targetPosition);
	}


	private void showProgressBar(boolean showProgress) {
		// This one-argument form always shows the buffering text, and only the seek command path
		// uses the seeking text.
		showProgressBar(showProgress, true);
	}
	
	private void showProgressBar(boolean showProgress, boolean isBuffering) {
	    RenbenorLogger.instance().d(LOG_TAG, "ShowProgressBar with %b, %b", showProgress, isBuffering);
	    if (showProgress) {
		    // The text changes only when showing, so hiding leaves the last text in place.
		    mProgressBarText.setText(isBuffering ? R.string.videoviewer_bufferingtext : R.string.videoviewer_seekingtext);
	    }
		mProgressBarLayout.setVisibility(showProgress ? View.VISIBLE : View.GONE);
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}


	@Override
	public void onResume() {		
		super.onResume();		
	}



	@Override
	public void onStop() {
		// Pausing first saves the position before the fragment stops.
		pause();		
		
		// Request cancelling runs off the UI thread, and a failure is only printed.
		AsyncTask.execute(new Runnable() {
			
			@Override
			public void run() {
				try
				{
                    // cancel all requests in its queue
                    RenbenorClient.getInstance().cancelAllRequests();
				}
				catch (RenbenorException e)
				{
					e.printStackTrace();
				}
			}
		});
		super.onStop();
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate.
		CommandManager.instance().unregisterCommandListener(CommandManager.Commands.SeekStarted, mCommandListener);
		
		if(mVideoPlayer != null) {
		    mVideoPlayer.onDestroy();
		}
	}
	
    public Point getVideoSize()
    {    
        RenbenorLogger.instance().d(LOG_TAG, "getVideoSize: %d %d", mSurfaceView.getWidth(), mSurfaceView.getHeight());     
        // Sizes are in pixels and are zero until the surface view has been laid out.
        return new Point(mSurfaceView.getWidth(), mSurfaceView.getHeight());
    }

    public void repositionProgressBar(int x, int y)
    {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)mProgressBarLayout.getLayoutParams();
        // Centres the overlay vertically on y, with x as the right margin: a y of 300 and a height
        // of 80 give a top margin of 260. The params are changed in place, so requestLayout
        // applies them.
        params.setMargins(0, y - mProgressBarLayout.getHeight()/2, x, 0);
        mProgressBarLayout.requestLayout();        
    }
}
