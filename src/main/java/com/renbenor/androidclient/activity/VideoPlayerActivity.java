package com.renbenor.androidclient.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.renbenor.androidapp.R;
import com.renbenor.androidclient.common.CommonConstants;
import com.renbenor.androidclient.communication.RenbenorDLManager;
import com.renbenor.androidclient.communication.RequestResultsListener;
import com.renbenor.androidclient.communication.ResponseResults;
import com.renbenor.androidclient.data.AppParameters;
import com.renbenor.androidclient.data.CaptionEvent;
import com.renbenor.androidclient.data.ChapterEvent;
import com.renbenor.androidclient.data.LaunchParameters;
import com.renbenor.androidclient.data.ThumbnailEvent;
import com.renbenor.androidclient.data.VideoParameters;
import com.renbenor.androidclient.data.parsing.EventData;
import com.renbenor.androidclient.player.OnPlayBarActionListener;
import com.renbenor.androidclient.player.OnVideoStateChangeListener;
import com.renbenor.androidclient.player.PlayerUIUpdater;
import com.renbenor.androidclient.player.VideoBackgroundView;
import com.renbenor.androidclient.player.fragments.FragmentNavigation;
import com.renbenor.androidclient.player.fragments.FragmentPlayBar;
import com.renbenor.androidclient.player.fragments.FragmentTopBar;
import com.renbenor.androidclient.player.fragments.FragmentVideoPlayer;
import com.renbenor.androidclient.util.CommandManager;
import com.renbenor.androidclient.util.ICommandListener;
import com.renbenor.androidclient.util.RenbenorEnvironment;
import com.renbenor.androidclient.util.RenbenorException;
import com.renbenor.androidclient.util.RenbenorLogger;
import com.renbenor.androidclient.util.RenbenorLoginManager;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Locale;

public class VideoPlayerActivity extends ActivityBase {

    private static final String LOG_TAG = "VideoPlayerActivity";

    /**
     * instance state key for video position
     */
    private static final String VIDEO_POSITION = "Video_Position";

    /**
     * holds the video and master playback information
     */
    private VideoParameters mVideoParameters;

    /**
     * handles the updating of the UI as the video plays
     */
    private PlayerUIUpdater mPlayerUIUpdater;

    /**
     * subcomponents of the top level UI
     */
    private FragmentTopBar mTopBarFragment;
    private FragmentPlayBar mPlayBarFragment;
    private FragmentNavigation mNavigationFragment;
    private FragmentVideoPlayer mVideoPlayerFragment;

    // Background
    private VideoBackgroundView mVideoBackgroundView;

    // Embed player
    private WebView mEmbedPlayerWebView;

    /**
     * True if the video was opened from the offline view
     **/
    private boolean mFromOfflineView;

    /**
     * True if the activity was stopped.
     * This is used in the async callbacks to see if activity was stopped or not
     */
    private boolean mActivityStopped;

    /**
     * True if the embedded player is used to play the video
     */
    private boolean mEmbedPlayerStarted;

    /**
     * The Splash screen
     */
    private View mSplashScreenView;

    /**
     * Command listener to listen to PausePlayback events
     */
    private ICommandListener mCommandListener = new ICommandListener() {
        @Override
        public boolean processCommand(CommandManager.Commands command, Object object, Object maybeNull) throws RenbenorException {
            switch (command) {
                case PausePlayback:
                    // The first argument must be a non-null Boolean, or the cast and unboxing
                    // throw. True pauses; false hands control to resumeIfPlayingBefore.
                    boolean showController = (Boolean) object;
                    if (showController) {
                        mVideoPlayerFragment.pause();
                    } else {
                        mVideoPlayerFragment.resumeIfPlayingBefore();
                    }

					// A null third argument counts as false, so callers may leave it out. Only an
					// explicit true hides the background view's UI here.
					boolean hideUiImmediately = maybeNull == null ? false : (Boolean) maybeNull;
                    if (hideUiImmediately) {
                        mVideoBackgroundView.setUIVisibility(false, false);
                    }

                    break;
            }
            // Returns false for every command, PausePlayback included.
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Make sure the download manager is instantiated
        if(RenbenorDLManager.getInstance() == null)
            RenbenorDLManager.initialize(getApplicationContext());

        // Explicitly set the orientation to normal portrait mode on phones.
        if (!RenbenorEnvironment.instance().isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // requestWindowFeature inside hideActionBar must run before setContentView, because window
        // features can no longer be requested once content is set.
        hideActionBar();
        hideNavigation();

        // The fragments and views looked up below come from this layout. So setupFragments must
        // run before setupViews and setupPlaybackUpdater, which both take the fragments it
        // assigns.
        setContentView(R.layout.activity_video_player);

        // Set up basic UI components
        setupFragments();

        // Setup views
        setupViews();

        // Setup play bar listeners
        setupPlaybackListener();

        // Setup update player progress bar loop
        setupPlaybackUpdater();

        // Setup command listeners
        CommandManager.instance().registerCommandListener(CommandManager.Commands.PausePlayback, mCommandListener);

        // Show splash screen
        showSplashScreen(true);
    }

    /**
     * Stays null until onStart has prepared a video.
     */
    public VideoParameters getVideoParameters() {
        return mVideoParameters;
    }

    /**
     * set up listeners for play bar actions
     */
    private void setupPlaybackListener() {
        mPlayBarFragment.setOnPlayBarActionListener(new OnPlayBarActionListener() {
            @Override
            public void SeekBarTimeChanged(int timeInMs) {
                // Refresh the player UI once right after the seek, whether or not the periodic
                // updates are running.
                mVideoPlayerFragment.seekTo(timeInMs);
                try {
                    mPlayerUIUpdater.update(false);
                } catch (RenbenorException ex) {
                    ex.processException();
                }
            }

            @Override
            public void ButtonPressed(PlayBarButton buttonPressed) {
                switch (buttonPressed) {
                    case PAUSE:
                        mVideoPlayerFragment.pause();
                        break;

                    case PLAY:
                        mVideoPlayerFragment.play();
                        break;

                    case REWIND:
                        mVideoPlayerFragment.rewind();
                        break;

                    case SUBTITLE:
                        mVideoPlayerFragment.subtitleToggled();

                        break;
                }
            }
        });
    }

    /**
     * Sets up the timing for the player ui updates
     */
    private void setupPlaybackUpdater() {
        // Needs the fragments from setupFragments, so it must be built after them. It must also
        // exist before any playback or prepare callback fires, since those call into it.
        mPlayerUIUpdater = new PlayerUIUpdater(mVideoPlayerFragment, mPlayBarFragment, mNavigationFragment,
                findViewById(R.id.VideoPlayer_BottomPanel), findViewById(R.id.VideoPlayer_RightPanel));
    }

    private void setupViews() {
        mVideoBackgroundView = (VideoBackgroundView) findViewById(R.id.VideoPlayer_BackgroundView);
        mEmbedPlayerWebView = (WebView) findViewById(R.id.EmbedPlayer_Webview);

        // On phones mTopBarFragment is already null by this point, so init receives null there.
        mVideoBackgroundView.init(this, mPlayBarFragment, mTopBarFragment, mVideoPlayerFragment);
        mSplashScreenView = findViewById(R.id.VideoPlayer_SplashScreen);
        // Returning true consumes every touch, so nothing under the splash screen reacts while it
        // is shown.
        mSplashScreenView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    /**
     * initialize the main fragments
     */
    private void setupFragments() {
        FragmentManager fm = getSupportFragmentManager();

        mPlayBarFragment = (FragmentPlayBar) fm
                .findFragmentById(R.id.VideoPlayer_PlayBarFragment);
        // Consuming all touches on the play bar keeps them from reaching the views beneath it.
        mPlayBarFragment.getView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        mTopBarFragment = (FragmentTopBar) fm.findFragmentById(R.id.VideoPlayer_TopBarFragment);
        // The top bar is configured before the phone check below. On phones it is then removed and
        // the field set to null, so every later use must null-check it.
        setUpTopBar();

        if (!RenbenorEnvironment.instance().isTablet()){
        	// topbar is tablet-only
        	((ViewGroup)mTopBarFragment.getView().getParent()).removeView(mTopBarFragment.getView());
        	mTopBarFragment = null;
        }

        mNavigationFragment = (FragmentNavigation) fm
                .findFragmentById(R.id.VideoPlayer_NavigationFragment);
        mVideoPlayerFragment = (FragmentVideoPlayer) fm.findFragmentById(R.id.VideoPlayer_VideoFragment);

        // set up video player state change listener
        mVideoPlayerFragment.setOnPlayerStateChangeListener(new OnVideoStateChangeListener() {
            @Override
            public void onPlaybackStateChanged(PlaybackState state) {
                // PLAYING starts the periodic UI updates, while PAUSED and STOPPED both stop them
                // and mark the background as paused.
                mPlayBarFragment.setControlState(state);
                try {
                    switch(state) {
                        case PLAYING:
                            mPlayerUIUpdater.startUpdates();
                            mVideoBackgroundView.setPlayPaused(false);
                            break;
                        case PAUSED:
                            mPlayerUIUpdater.stopUpdates();
                            mVideoBackgroundView.setPlayPaused(true);
                            break;
                        case STOPPED:
                            mPlayerUIUpdater.stopUpdates();
                            mVideoBackgroundView.setPlayPaused(true);
                            break;
                    }
                } catch (RenbenorException e) {
                    e.processException();
                }
            }

            @Override
            public void onPrepareStateChanged(PrepareState state) {
                switch (state) {
                    // Only PREPARED is handled: it hides the splash screen and starts UI updates.
                    // Other prepare states change nothing.
                    case PREPARED:
                        // Now that the mediaplayer is ready to go, start things up
                        try {
                            showSplashScreen(false);
                            mPlayerUIUpdater.startUpdates();
                        } catch (RenbenorException e) {
                            e.processException();
                        }
                        break;
                }
            }
        });
    }

    private void setUpTopBar(){
        // The top margin equals the status bar height, so the bar sits just below the status bar.
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        int paddingLeft = 0;
        // This is 0 when the system status bar dimension cannot be found, which leaves no top
        // margin.
        int paddingTop = getStatusBarHeight();
        int paddingRight = 0;
        int paddingBottom = 0;

        p.setMargins(paddingLeft, paddingTop, paddingRight, paddingBottom);

        mTopBarFragment.getView().setLayoutParams(p);
        RenbenorLogger.instance().d(LOG_TAG, "Set topbar margin to match status bar: " + paddingTop);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Cleared on every start so async callbacks started from now on are processed again.
        mActivityStopped = false;

        // Make sure activity was not started from some other calling intent
        Intent callingIntent = getIntent();
        // Playback only starts for ACTION_VIEW intents; any other intent leaves the player
        // untouched. This runs on every start, including returns from the background.
        if (Intent.ACTION_VIEW.equals(callingIntent.getAction())) {
            // Get passed parameters from intent
            try {
                // determine how the video was originally opened and deserialize the
                // VideoParameters
                LaunchParameters launchParameters = null;
                Bundle bundle = callingIntent.getExtras();
                String deliveryId = null;
                if (bundle != null) {
                    deliveryId = bundle.getString(CommonConstants.INTENT_PARAM_DELIVERY_ID);
                    mFromOfflineView = bundle.getBoolean(CommonConstants.INTENT_PARAM_FROM_OFFLINE_VIEW, false);
                }
                if (deliveryId == null) {
                    // Without a delivery id in the extras, the launch parameters come from the
                    // parcelable extra instead, if there are extras.
                    launchParameters = (bundle != null) ? (LaunchParameters) bundle.getParcelable(CommonConstants.INTENT_PARAM_LAUNCH_PARAMS) : null;
                } else {
                    // Bundle.getDouble returns 0.0 when no seek time was passed.
                    launchParameters = playVideoFromVideoListClick(deliveryId, bundle.getDouble(CommonConstants.INTENT_PARAM_SEEK_TIME));
                }

                // Nothing is played unless a delivery id or a playlist id is present.
                if (launchParameters != null && (launchParameters.getDeliveryId() != null || launchParameters.getPlaylistId() != null)) {
                    prepareAndPlayVideo(launchParameters);
                }
            } catch (RenbenorException e) {
                e.processException();
            }
        }
    }

    private int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Play a new video or resume playing a saved one from the VideoList page
     *
     * @param deliveryId
     * @param seekTime
     * @return LaunchParameters to be passed to prepareAndPlayVideo
     */
    private LaunchParameters playVideoFromVideoListClick(String deliveryId, double seekTime) {
        return new LaunchParameters(deliveryId, seekTime);
    }

    /**
     * Prepares for playback and starts playing the video
     * @throws RenbenorException
     */
    private void prepareAndPlayVideo(LaunchParameters launchParameters) throws RenbenorException {
        //If the video is already prepared and we are not changing anything, just keep playing the old one
        if (mVideoParameters != null
                && launchParameters.getServerUri().toString().equals(AppParameters.getInstance().getServerBaseUrl())) {
            // An existing VideoParameters is reused when the launch server URI string equals the
            // configured base URL. Otherwise new parameters are built and playback starts over.
            // The native fragment is only resumed when the embed player is not in use.
            if (!mEmbedPlayerStarted) {
                mVideoPlayerFragment.resume(true);
            }
        } else {
            mVideoParameters = new VideoParameters(launchParameters);
            playVideo();
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        RenbenorLogger.instance().d(LOG_TAG, "onRestoreInstanceState");
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState != null) {
            int videoPosition = savedInstanceState.getInt(VIDEO_POSITION);
            mVideoPlayerFragment.seekTo(videoPosition);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        RenbenorLogger.instance().d(LOG_TAG, "onSaveInstanceState");
        super.onSaveInstanceState(savedInstanceState);

        // save the current video position
        savedInstanceState.putInt(VIDEO_POSITION, mVideoPlayerFragment.getVideoPosition());
    }

	/**
	 * GONE also stops the splash view from taking layout space and consuming touches.
	 */
	private void showSplashScreen(boolean visible) {
		mSplashScreenView.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // In embedded mode fullscreen comes from these system UI flags, not the window flag. They
        // can be cleared while the window lacks focus, so they are set again each time focus
        // returns.
        if (hasFocus && AppParameters.getInstance().isEmbeddedViewerEnabled()) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    /**
     * Hide actionbar to make app full screen.
     */
    private void hideActionBar() {
        // Skipped in embedded mode, where fullscreen is applied through system UI flags in
        // onWindowFocusChanged.
        if(!AppParameters.getInstance().isEmbeddedViewerEnabled()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /**
     * Hide navigation to make app full screen.
     */
    @SuppressLint("InlinedApi")
    private void hideNavigation() {
        // On Kindle Fire, force not fullscreen and clear the fullscreen flag instead
        if(RenbenorEnvironment.isKindleFire()) {
            // Forces a non-fullscreen window and clears any fullscreen flag, so the status bar
            // stays visible on these devices.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            // SYSTEM_UI_FLAG_FULLSCREEN and LOW_PROFILE use need API 16, hence the InlinedApi
            // suppression. Older releases get no change here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LOW_PROFILE
                                | View.SYSTEM_UI_FLAG_FULLSCREEN);
            }
        }
    }

    /**
     * handle playing the video depending on if it is online/offline
     *
     * @throws RenbenorException
     */
    private void playVideo() throws RenbenorException {
        // check if video is downloaded.  This var determines how the player is set up.
        RenbenorDLManager dlManager = RenbenorDLManager.getInstance();
        // Order of precedence: the offline view first, then the embedded viewer, then a server
        // fetch. mEmbedPlayerStarted is set before each path starts, since prepareAndPlayVideo
        // reads it on later starts.
        if(mFromOfflineView) {
            if (dlManager.downloadedFileExists(mVideoParameters.getDeliveryId())) {
                RenbenorLogger.instance().d(LOG_TAG, "Video exists offline");
                mEmbedPlayerStarted = false;
                playOfflineVideo();
            } else {
                // A missing downloaded file removes the stored session before the error is thrown,
                // so the broken entry does not remain.
                dlManager.deleteSession(mVideoParameters.getDeliveryId());
                RenbenorException.throwException(726,
                        "The video data for this download is inaccessible or corrupted.");
            }
        } else if (AppParameters.getInstance().isEmbeddedViewerEnabled()) {
            mEmbedPlayerStarted = true;
            setupEmbedPlayerAndPlay();
        } else {
            //Get video info from the server first.
            mEmbedPlayerStarted = false;
            getVideoInfoAndPlay();
        }
    }

    private void playOfflineVideo() throws RenbenorException {
        // if the session is not available, there is no way to play back
        // the video, so delete the session and show an error
        if(!RenbenorDLManager.getInstance().isSessionAvailable(mVideoParameters.getDeliveryId())) {
            // With no session, the download cannot be played, so its record is deleted and an
            // error is shown.
            RenbenorDLManager.getInstance().deleteSession(mVideoParameters.getDeliveryId());
            showVideoError(R.string.video_not_available);
        } else {
            // if the session has expired, present the user with a dialog
            // asking them to verify
            if(RenbenorDLManager.getInstance().sessionHasExpired(mVideoParameters.getDeliveryId()))
                showVideoError(R.string.verification_needed_message);
            // otherwise, the download is ok to play back
            else {
                // The UI is configured before playback starts. Unlike the online path, no caption
                // download is started here.
                setupUI(mVideoParameters);
                mVideoPlayerFragment.playVideo(mVideoParameters);
            }
        }
    }

    /**
     * Method for asynchronously getting video info from the server
     * Shows an error upon failure to get the video info
     * @throws RenbenorException
     */
    private void getVideoInfoAndPlay() throws RenbenorException {
        // Success moves the UI work onto the UI thread, because this callback may arrive on
        // another thread.
        mVideoParameters.startUpdateParamsAsync(new RequestResultsListener() {
            @Override
            public void onComplete(ResponseResults result) throws RenbenorException {
                // If activity was stopped, then don't process the message.
                if (mActivityStopped) {
                    return;
                }

                // setupUI runs before playVideo so the lists and play bar match the fetched
                // parameters. Captions are requested only after playback has been started.
                if (result.hasSucceeded()) {
                    // call into the UI thread to prepare the video parameters and start playing
                    RenbenorEnvironment.instance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                setupUI(mVideoParameters);
                                mVideoPlayerFragment.playVideo(mVideoParameters);
                                startDownloadCaptions();
                            } catch (RenbenorException e) {
                                e.processException();
                            }
                        }
                    });
                } else {
                    // access to the server was not granted
                    if (result.getResponseCode() == HttpURLConnection.HTTP_FORBIDDEN) {
                        // A 403 while signed out goes straight to sign-in. A 403 while signed in
                        // shows a dialog whose retry also goes to sign-in.
                        if (!RenbenorLoginManager.instance().isUserLoggedIn()) {
                            loginAndRetry();
                        } else {
                            showNoAccessError();
                        }
                    } else {
                        // Every other failure throws error 703 with the server response code.
                        RenbenorException.throwException(703,
                                "Failed to get the video parameteres from the server. The server error code is %d",
                                result.getResponseCode());
                    }
                }
            }
        });
    }

    /**
     * sets up the UI components for the current video and type
     *
     * @throws RenbenorException
     */
    private void setupUI(VideoParameters param) throws RenbenorException {
        // distribute lists for the navigation panel
        setupLists(param);

        // set Title, Uploader, etc...
        if (mTopBarFragment != null) {
            mTopBarFragment.setInfo(param);
        }

        // set top level fragment details
        mNavigationFragment.reconfigureUI(param);

        // set the video length to zero to disable user interaction on playbar
        mPlayBarFragment.setVideoLength(0);

        // set the controls based on if we are a live stream
        mPlayBarFragment.setupPlaybar(param.isLive());

        //set caption UI
        if (param.getTabletDeliveryData() != null) {
            // The captions control follows the delivery data's flag only when tablet delivery data
            // exists; otherwise it is left unchanged.
            mPlayBarFragment.setCaptionsEnabled(param.getTabletDeliveryData().mDeliveryData.mHasCaptions);
        }
    }

    /**
     * show a login message to sign in and retry
     */
    protected void showNoAccessError() {
        // Retry opens sign-in and cancel finishes the activity. Backing out closes only the dialog
        // and leaves the activity open.
        AlertDialog.Builder builder = new AlertDialog.Builder(getCurrentActivity());
        builder.setMessage(R.string.videoviewer_noaccesswarning)
                .setCancelable(true)
                .setPositiveButton(R.string.videoviewer_noaccesswarning_buttontextretry,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                loginAndRetry();
                            }
                        }).setTitle(R.string.videoviewer_noaccesswarning_title)
                .setNegativeButton(R.string.videoviewer_noaccesswarning_buttontextcancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * present error message to the user
     *
     * @param resourceStringId
     */
    protected void showVideoError(int resourceStringId) {
        // Any dismissal, by the button or by backing out, finishes the activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(getCurrentActivity());
        builder.setMessage(resourceStringId)
                .setCancelable(true)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                }).setTitle(R.string.videoviewer_noaccesswarning_title)
                .setNegativeButton(R.string.videoviewer_noaccesswarning_buttontextcancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * login and retry the current video
     */
    private void loginAndRetry() {
            gotoSignin();
    }

    /**
     * Sets up the UI lists with the saved events from the parameters
     */
    private void setupLists(VideoParameters param) {
        // A null list is skipped, so whatever that part of the UI already holds stays.
        ArrayList<EventData> videoEvents = param.getEventList();
        if (videoEvents != null) {
            mPlayerUIUpdater.initializeVideoUIEvents(videoEvents);
        }

        ArrayList<ChapterEvent> chapterEvents = param.getChapterEventList();
        if (chapterEvents != null) {
            mNavigationFragment.setChapterEventList(chapterEvents);
        }

        ArrayList<ThumbnailEvent> thumbnailEvents = param.getThumbnailEventList();
        if (thumbnailEvents != null) {
            mPlayBarFragment.setThumbnailEventList(param, thumbnailEvents);
        }
    }

    private void startDownloadCaptions() throws RenbenorException {
        mVideoParameters.startUpdateCaptions(new RequestResultsListener() {
            @Override
            public void onComplete(ResponseResults result) throws RenbenorException {
                if (mActivityStopped) {
                    return;
                }

                // This runs whether or not the caption request succeeded.
                ArrayList<CaptionEvent> captionEvents = mVideoParameters.getCaptionEventList();

                // distribute captions for the navigation panel
                mNavigationFragment.setCaptionEventList(captionEvents);
            }
        });
    }

    /**
     * go to sign in page
     */
    private void gotoSignin() {
        Intent intent = new Intent(this, SignInActivity.class);
        // The delivery id of the current video goes with the sign-in request. mVideoParameters
        // must already be set, which holds on every path that reaches here.
        intent.putExtra(CommonConstants.INTENT_PARAM_PREVIOUS_ACTIVITY, VideoPlayerActivity.class);

        // save the current video parameters to the intent
        intent.putExtra(CommonConstants.INTENT_PARAM_DELIVERY_ID, mVideoParameters.getDeliveryId());
        startActivity(intent);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // From here on, pending callbacks from getVideoInfoAndPlay and startDownloadCaptions
        // return without touching the UI.
        mActivityStopped = true;

		// Stop video if it is playing
        if (mVideoPlayerFragment != null) {
            mVideoPlayerFragment.pause();
        }
    }

    @Override
    protected void onDestroy() {
        // Cleanup here assumes setupViews ran in onCreate, since mVideoBackgroundView is
        // dereferenced without a check.
        super.onDestroy();
        CommandManager.instance().unregisterCommandListener(CommandManager.Commands.PausePlayback, mCommandListener);
        // Clean up the background view
        mVideoBackgroundView.cleanup();
    }

    /**
     * Catch an error closed event and kill the player
     */
    @Override
    public void onErrorMessageClosed() {
        super.onErrorMessageClosed();
        // Closing an error message always ends the player.
        finish();
    }
    
    /**
     * Set up embedded webpage as player
     */
    public void setupEmbedPlayerAndPlay() {

        // Set up the login cookie before setting up the webview
        RenbenorLoginManager.instance().setupWebViewLoginCookie();

        // Setup webview to use the embed page
        mEmbedPlayerWebView.getSettings().setJavaScriptEnabled(true);
        mEmbedPlayerWebView.getSettings().setDomStorageEnabled(true);
        mEmbedPlayerWebView.getSettings().setAppCacheEnabled(true);

        // Required to autoplay video
        mEmbedPlayerWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);

        mEmbedPlayerWebView.getSettings().setAllowContentAccess(true);
        mEmbedPlayerWebView.getSettings().setLoadWithOverviewMode(true);
        // The default WebChromeClient lets the page's browser-side features run inside the
        // WebView.
        mEmbedPlayerWebView.setWebChromeClient(new WebChromeClient());

        // Build url using androidapp=true http parameter
        String url = AppParameters.getInstance().getServerBaseUrl() + "/Renbenor/Pages/Embed.aspx?androidapp=true&autoplay=true";

        // Get id/pid of video/playlist
        String deliveryId = mVideoParameters.getDeliveryId();
        String playlistId = mVideoParameters.getPlaylistId();

        // Add deliveryId param or playlistId param
        if(deliveryId != null)
        {
            // A delivery id takes precedence over a playlist id. A start time is only added for a
            // single video with a positive start.
            url += "&id=" + deliveryId;
            // Add start time param if applicable
            if (mVideoParameters.getVideoStartPositionMS() > 0)
            {
                // Milliseconds become seconds with three decimals, and Locale.US keeps a dot
                // separator. For example 90500 ms gives "&start=90.500".
                url += String.format(Locale.US, "&start=%.3f", (mVideoParameters.getVideoStartPositionMS()/1000.0) );
            }
        }
        else if(playlistId != null)
        {
            url += "&pid=" + playlistId;
        }

        // Hide fragment views
        findViewById(R.id.VideoPlayer_BackgroundView).setVisibility(View.GONE);

        // Allow any orientation the user permits
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);

        // Keep the screen on while video is playing since Embed player uses WebView
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mEmbedPlayerWebView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url){
                // Logs all url navigation
                RenbenorLogger.instance().v(LOG_TAG, "Logged web view navigating to \"%s\"", url);
                // Returning false lets the WebView load every URL itself; navigation is only
                // logged.
                return false;
            }

            // This fires for each finished page load, so later navigations hide the splash screen
            // again, which has no further effect.
            @Override
            public void onPageFinished(WebView view, String urlPageFinished)
            {
                // Displays page when finished loading
                showSplashScreen(false);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
            {
                // Error codes not listed below keep this generic message.
                String errorString = "A generic error occurred";

                switch(error.getPrimaryError())  {

                    case SslError.SSL_NOTYETVALID:
                        errorString = "The certificate is not yet valid";
                        break;
                    case SslError.SSL_EXPIRED:
                        errorString = "The certificate has expired";
                        break;
                    case SslError.SSL_IDMISMATCH:
                        errorString = "Hostname mismatch";
                        break;
                    case SslError.SSL_UNTRUSTED:
                        errorString = "The certificate authority is not trusted";
                        break;
                    case SslError.SSL_DATE_INVALID:
                        errorString = "The date of the certificate is invalid";
                        break;


                }
                RenbenorLogger.instance().w(LOG_TAG, "Webview could not load the page due to an SSL error code '%d' with message %s",
                        error.getPrimaryError(), errorString);

                Toast.makeText(getAppContext(), errorString, Toast.LENGTH_LONG).show();
                // This is set to not load the webpage
                handler.cancel();
            }
        });

        // Load webpage url
        mEmbedPlayerWebView.loadUrl(url);
    }
}
