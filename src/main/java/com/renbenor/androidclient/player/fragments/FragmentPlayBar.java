/*
 * Drives the video play bar: play/pause, rewind, a seek bar, played and remaining time labels, a
 * subtitle button and a tablet-only strip of thumbnails, turning taps into listener calls or
 * CommandManager commands. Playback position arrives as a NotifyNewVideoPostion command in seconds
 * and flows through setProgressTime, which refreshes the labels, the seek bar and the highlighted
 * thumbnail. Seek bar progress is scaled against the length given to setVideoLength, so seeking
 * and remaining time stay inert until a positive length is set. The command listener lives from
 * onCreate to onDestroy, while the views exist only after onCreateView, and setThumbnailEventList
 * relies on getView so it must come after the view is created.
 */
package com.renbenor.androidclient.player.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renbenor.androidapp.R;
import com.renbenor.androidclient.common.FragmentBase;
import com.renbenor.androidclient.data.ThumbnailEvent;
import com.renbenor.androidclient.data.TimedEvent;
import com.renbenor.androidclient.data.VideoParameters;
import com.renbenor.androidclient.player.HorizontalList;
import com.renbenor.androidclient.player.OnPlayBarActionListener;
import com.renbenor.androidclient.player.OnPlayBarActionListener.PlayBarButton;
import com.renbenor.androidclient.player.OnVideoStateChangeListener.PlaybackState;
import com.renbenor.androidclient.player.PlaybarThumbnailView;
import com.renbenor.androidclient.player.UserInteractionTimer;
import com.renbenor.androidclient.player.adapters.AdapterPlaybarThumbnail;
import com.renbenor.androidclient.util.CommandManager;
import com.renbenor.androidclient.util.CommandManager.Commands;
import com.renbenor.androidclient.util.ICommandListener;
import com.renbenor.androidclient.util.RenbenorEnvironment;
import com.renbenor.androidclient.util.RenbenorException;
import com.renbenor.androidclient.util.RenbenorLogger;
import com.renbenor.androidclient.util.RenbenorPerformance;
import com.renbenor.androidclient.util.RenbenorTimeUtils;

import java.util.ArrayList;

public class FragmentPlayBar extends FragmentBase {

    private final static String LOG_TAG = "FragmentPlayBar";
    /**
     * Progress values are treated as thousandths of the video, converted as length * progress /
     * PLAYBAR_RANGE; progress 250 of a 120000 ms video is 30000 ms, and the reverse conversion
     * multiplies by this range before dividing by the length.
     */
    private final static int PLAYBAR_RANGE = 1000; // we use [0..1000] range for seekbar max

    private Button mPlayPauseButton;
    private Button mRewindButton;
    private SeekBar mSeekBar;
    private Button mSubtitleButton;
    private TextView mVideoTimePlayedView;
    private TextView mVideoTimeRemainingView;
    private HorizontalList mThumbnailListView;

    private boolean mPlaying = false;
    private boolean mSubtitleEnabled = false;
    /**
     * Zero or less means the length is unknown; seeking, remaining time and seek bar updates are
     * all skipped in that case.
     */
    private long mVideoLengthInMilliseconds;
    /**
     * Keeps the missing-length warning in setProgressTime to a single log line until
     * setVideoLength(0) re-arms it.
     */
    private boolean mVideoLengthWarningShown;
    /**
     * True from the start of a drag until its release; playback updates are ignored meanwhile so
     * the thumb is not pulled back under the user's finger.
     */
    private boolean mTrackingThumb;
    private OnPlayBarActionListener onPlayBarAction;
    private VideoParameters mVideoParameters;
    private AdapterPlaybarThumbnail mPlayBarThumbnailAdapter;
    /**
     * Fed with touch events from the thumbnail strip and asked in selectNewView whether the user
     * is still touching it.
     */
    private UserInteractionTimer mUserInteractionTimer = new UserInteractionTimer();
    /**
     * List index waiting to be scrolled to, or -1 for none; stored when a selection arrives while
     * the user is touching the strip.
     */
    private int mIndexToSelect = -1;

    /**
     * Receives playback position updates from CommandManager; it returns false for every command.
     */
    private ICommandListener mCommandListener = new ICommandListener() {

        @Override
        public boolean processCommand(Commands cmd, Object commandParameter, Object commandData)
                throws RenbenorException {
            switch (cmd) {
                case NotifyNewVideoPostion:
                    // value is a position in video in seconds
                    // we should update play bar here
                    Double videoPositionInSeconds = (Double)commandParameter;
                    // The parameter is unboxed from Double seconds and truncated: 12.3456 s
                    // becomes 12345.6, then 12345 ms.
                    long integerPositionInMilliseconds = (long) doubleTimeToIntMilliseconds(videoPositionInSeconds);
                    // false marks the update as coming from playback, so it is dropped during a
                    // drag and moves the thumbnail selection.
                    setProgressTime(integerPositionInMilliseconds, false);
                    break;
            }

            return false;
        }
    };

    /**
     * Returns a double; the only caller truncates it with a long cast.
     */
    private double doubleTimeToIntMilliseconds(double time) {
        return time * 1000;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before any view exists, so position updates can arrive early; setProgressTime
        // returns when the views are still null.
        CommandManager.instance().registerCommandListener(Commands.NotifyNewVideoPostion, mCommandListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RenbenorLogger.instance().d(LOG_TAG, "OnCreateView");

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_video_playbar, container, false);

        setupViewsAndButtons(rootView);

        return rootView;
    }

    /**
     * Sets the state of the controls on the playbar, such as Play/Pause.
     */
    public void setControlState(PlaybackState state) {
        // Any state other than the three listed leaves both the button text and mPlaying
        // unchanged.
        switch (state) {
            case PAUSED:
            case STOPPED:
                // The string is an icon name drawn as a glyph by the Material icons typeface set
                // in setupViewsAndButtons.
                mPlayPauseButton.setText(R.string.icon_play);
                mPlaying = false;
                break;
            case PLAYING:
                mPlayPauseButton.setText(R.string.icon_pause);
                mPlaying = true;
                break;
            default:
                // Nothing to do.
                break;
        }
    }

    public void setOnPlayBarActionListener(OnPlayBarActionListener listener) {
        onPlayBarAction = listener;
    }

    /**
     * Hides the seek-related controls of the playbar when requested.
     * @param isSingleStreamVideo If true, the rewind button, the seek bar and the time views are hidden.
     */
    public void setupPlaybar(boolean isSingleStreamVideo) {
        // false changes nothing, so controls hidden by an earlier true call stay hidden.
        if (isSingleStreamVideo) {
            // Hide the rewind button, the seek bar and the video time view.
            mRewindButton.setVisibility(View.GONE);
            mSeekBar.setVisibility(View.GONE);
            mVideoTimePlayedView.setVisibility(View.GONE);
            mVideoTimeRemainingView.setVisibility(View.GONE);
        }
    }

    /**
     * Shows or hides the caption button.
     * @param enabled A flag indicating whether the button should be shown.
     */
    public void setCaptionsEnabled(boolean enabled) {
        mSubtitleButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    private void setupViewsAndButtons(View rootView) {
        // Loaded once per view creation and applied to every icon button, so their string
        // resources render as icon glyphs.
        Typeface materialTypeface = Typeface.createFromAsset(getActivity().getAssets(), "MaterialIcons-Regular.ttf");

        // Get references to the elements of the view.
        mPlayPauseButton = (Button)rootView.findViewById(R.id.PlayBar_ButtonPlayPause);
        mPlayPauseButton.setTypeface(materialTypeface);

        mPlayPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                playPauseButtonClicked(view);
            }
        });

        mRewindButton = (Button)rootView.findViewById(R.id.PlayBar_ButtonSeekBack);
        mRewindButton.setTypeface(materialTypeface);

        mRewindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                try {
                    // The timer is stopped in the finally block, so the measurement closes even if
                    // the listener throws.
                    RenbenorPerformance.instance().start(RenbenorPerformance.PerfCounter.RewindVideo);

                    rewindButtonClicked(view);
                    notifyAboutUserUIAction();

                } finally {
                    RenbenorPerformance.instance().stop(RenbenorPerformance.PerfCounter.RewindVideo, " to rewind");
                }
            }
        });

        mSeekBar = (SeekBar)rootView.findViewById(R.id.PlayBar_SeekBar);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Read at release time; the drag itself only moved the time labels.
                int currentPosition = seekBar.getProgress();

                notifyAboutUserUIAction();
                // This is the only place a seek bar drag turns into a seek request.
                onThumbtrackPositionChanged(seekBar, currentPosition);

                // Cleared after the seek is requested, so later playback updates move the bar
                // again.
                mTrackingThumb = false;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                notifyAboutUserUIAction();
                mTrackingThumb = true;
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                // Programmatic setProgress from playback also lands here with fromUser false.
                // Drags only refresh the time labels; the seek waits until the thumb is released.
                if (fromUser) {
                    notifyAboutUserUIAction();
                    immediatelyUpdateTimes(position);
                }
            }
        });

        mVideoTimePlayedView = (TextView)rootView.findViewById(R.id.PlayBar_VideoTimePlayed);
        mVideoTimeRemainingView = (TextView)rootView.findViewById(R.id.PlayBar_VideoTimeRemaining);

        mSubtitleButton = (Button)rootView.findViewById(R.id.PlayBar_ButtonSubtitle);
        mSubtitleButton.setTypeface(materialTypeface);

        mSubtitleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                notifyAboutUserUIAction();
                subtitleButtonClicked();
            }
        });
    }

    /**
     * Gives live time feedback while dragging, without asking the player to seek.
     */
    private void immediatelyUpdateTimes(int currentSeekPosition) {
        if (mVideoLengthInMilliseconds > 0) {
            // Multiplying before dividing keeps precision: a 600000 ms video at progress 500 gives
            // 600000 * 500 / 1000 = 300000 ms.
            long currentTime = this.mVideoLengthInMilliseconds * currentSeekPosition / PLAYBAR_RANGE;
            // true bypasses the drag guard and skips thumbnail selection in setProgressTime.
            setProgressTime(currentTime, true);
        }
    }

    private void onThumbtrackPositionChanged(SeekBar thumbtrack, int position)
    {
        try {
            RenbenorPerformance.instance().start(RenbenorPerformance.PerfCounter.SeekVideo);

            RenbenorLogger.instance().i(LOG_TAG, "SeekBar moved to position %s", position);

            // Returning inside the try still runs the finally block, so the performance counter is
            // stopped.
            if (mVideoLengthInMilliseconds <= 0) {
                RenbenorLogger.instance().w(LOG_TAG, "Cannot do progress change when video length is not available");
                return;
            }

            // Computed in long, then narrowed to int for the listener: a 90000 ms video at
            // progress 1000 seeks to 90000.
            int seekToPosition = (int)(mVideoLengthInMilliseconds * position / PLAYBAR_RANGE);
            if (onPlayBarAction != null)
                onPlayBarAction.SeekBarTimeChanged(seekToPosition);

        } finally {
            RenbenorPerformance.instance().stop(RenbenorPerformance.PerfCounter.SeekVideo);
        }
    }

    private void rewindButtonClicked(View view){
        RenbenorLogger.instance().i(LOG_TAG, "Rewind button clicked");

        // Without a listener the click is only logged.
        if (onPlayBarAction == null) return;
        onPlayBarAction.ButtonPressed(PlayBarButton.REWIND);
    }

    private void playPauseButtonClicked(View view){
        RenbenorLogger.instance().i(LOG_TAG, "Play/Pause button pressed while playing=%b", mPlaying);

        if (onPlayBarAction == null) return;

        // mPlaying mirrors the last state passed to setControlState, so the button sends PAUSE or
        // PLAY according to the player's reported state, not a local toggle.
        if (mPlaying) {
            try {
                RenbenorPerformance.instance().start(RenbenorPerformance.PerfCounter.StopVideo);

                onPlayBarAction.ButtonPressed(PlayBarButton.PAUSE);

            } finally {
                RenbenorPerformance.instance().stop(RenbenorPerformance.PerfCounter.StopVideo);
            }
        } else {
            try {
                RenbenorPerformance.instance().start(RenbenorPerformance.PerfCounter.StartPlayVideo);

                onPlayBarAction.ButtonPressed(PlayBarButton.PLAY);

            } finally {
                RenbenorPerformance.instance().stop(RenbenorPerformance.PerfCounter.StartPlayVideo);
            }
        }
    }

    /**
     * The handler for when the subtitle button is clicked.
     */
    private void subtitleButtonClicked(){
        //Toggle the subtitle button state.
        mSubtitleEnabled = !mSubtitleEnabled;
        // The colour tracks the locally toggled flag; the SUBTITLE event itself carries no on/off
        // value.
        int activeColor;
        if ( mSubtitleEnabled ) {
            //Set color for when captions are turned on.
            activeColor = getResources().getColor(R.color.playbar_button_active);
        } else {
            //Set color for when captions are turned off.
            activeColor = getResources().getColor(R.color.playbar_button_inactive);
        }
        mSubtitleButton.setTextColor(activeColor);
        onPlayBarAction.ButtonPressed(PlayBarButton.SUBTITLE);
    }

    /**
     * The int value is stored in the long field; 0 marks the length as unknown again.
     */
    public void setVideoLength(int videoLengthInMilliseconds) {
        // Resetting the length to zero re-arms the one-time missing-length warning in
        // setProgressTime.
        if (videoLengthInMilliseconds == 0) {
            mVideoLengthWarningShown = false;
        }

        if (this.mVideoLengthInMilliseconds != videoLengthInMilliseconds) {
            RenbenorLogger.instance().i(LOG_TAG, "Video length set to %d seconds", videoLengthInMilliseconds/1000);
        }

        this.mVideoLengthInMilliseconds = videoLengthInMilliseconds;
    }

    private void setProgressTime(long currentTimeInMilliseconds, boolean byUser){
        // Null until onCreateView has run, since position commands start arriving from onCreate.
        if (mVideoTimePlayedView == null) {
            RenbenorLogger.instance().w(LOG_TAG, "Fragment not started yet so we cannot show the updated progress time");
            return;
        }

        // Only playback updates are dropped here; drag feedback passes with byUser true.
        if (!byUser && mTrackingThumb) {
            // Don't move the seek bar while the user moves it
            return;
        }

        if (!byUser) {
            // The adapter looks thumbnails up by seconds, so 45500 ms becomes 45.5.
            selectThumbnailForTime((double)currentTimeInMilliseconds / 1000);
        }

        setFormattedTime(mVideoTimePlayedView, currentTimeInMilliseconds);

        if (mVideoLengthInMilliseconds > 0) {
            long remainingTime = this.mVideoLengthInMilliseconds - currentTimeInMilliseconds;
            // Remaining time is negated so the label gets a minus sign: a 90000 ms video at 30000
            // ms shows "-" plus the format of 60 seconds.
            setFormattedTime(mVideoTimeRemainingView, -remainingTime);

            updateSeekBarPosition(currentTimeInMilliseconds);
        } else if (!mVideoLengthWarningShown) {
            RenbenorLogger.instance().w(LOG_TAG, "Video length not set, so we cannot show remaining time ");
            mVideoLengthWarningShown = true;
        }
    }


    // update seekbar/thumbtrack position after 'setProgressTime' has been called
    private void updateSeekBarPosition(long currentTimeInMilliseconds) {
        // Inverse of immediatelyUpdateTimes: 30000 ms of a 120000 ms video gives 30000 * 1000 /
        // 120000 = 250; callers have already checked the length is positive.
        int seekPosition = (int)(currentTimeInMilliseconds*PLAYBAR_RANGE /mVideoLengthInMilliseconds);
        mSeekBar.setProgress(seekPosition);
    }

    /**
     * Formats a time in milliseconds into human-readable time and sets the {@link TextView}
     * with the formatted value.
     * @param view The view to set with the formatted time.
     * @param currentTimeInMilliseconds The negative or positive time in milliseconds.
     */
    private void setFormattedTime(TextView view, long currentTimeInMilliseconds) {
        // The sign is stripped before formatting and added back as a prefix: -1500 ms formats 1.5
        // seconds and prepends "-".
        boolean invertedValue = false;
        long timeToFormat = currentTimeInMilliseconds;
        if (currentTimeInMilliseconds < 0) {
            invertedValue = true;
            timeToFormat = -currentTimeInMilliseconds;
        }

        String formattedTime = RenbenorTimeUtils.formatDoubleTime(timeToFormat / 1000D, false);
        view.setText(((invertedValue)?"-":"") + formattedTime);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate so the command manager no longer calls into a
        // destroyed fragment.
        CommandManager.instance().unregisterCommandListener(Commands.NotifyNewVideoPostion, mCommandListener);
    }

    public void setThumbnailEventList(VideoParameters videoParameters,
            ArrayList<ThumbnailEvent> thumbnailEvents) {
        // Stored even on phones, where the method returns before creating the adapter.
        mVideoParameters = videoParameters;

        // Thumbnail list is shown only on tablets and there are thubnails to show
        View thumbnailListView = getView().findViewById(R.id.PlayBar_ThumbnailListFrame);
        mThumbnailListView = (HorizontalList) getView().findViewById(R.id.PlayBar_ThumbnailList);
        // On phones the frame is hidden and mPlayBarThumbnailAdapter stays null, so
        // selectThumbnailForTime does nothing.
        if (!RenbenorEnvironment.instance().isTablet()) {
            thumbnailListView.setVisibility(View.GONE);
            return;
        }

        // A single thumbnail counts as none: zero or one event hides the strip.
        boolean thumbnailsFound = thumbnailEvents.size() > 1;
        if (thumbnailsFound) {
            thumbnailListView.setVisibility(View.VISIBLE);

            mPlayBarThumbnailAdapter = new AdapterPlaybarThumbnail(getActivity(), thumbnailEvents,
                    mVideoParameters);
            mThumbnailListView.setAdapter(mPlayBarThumbnailAdapter);
            mThumbnailListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // Make the selection and notify the video of the position
                    selectNewView(position);
                    notifyAboutUserUIAction();
                    notifyVideoShouldSeek(position);
                }
            });

            mThumbnailListView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Only down, up and move count as interaction; other actions are neither
                    // reported nor passed to the interaction timer.
                    int action = event.getAction();
                    if ((action == MotionEvent.ACTION_DOWN) ||
                        (action == MotionEvent.ACTION_UP) ||
                        (action == MotionEvent.ACTION_MOVE) ) {

                        // User is at least touching the screen ...
                        notifyAboutUserUIAction();

                        mUserInteractionTimer.processTouchEvent(event);
                    }
                    // We don't replace native touch handling
                    return false;
                }

            });

        } else {
            // We don't want to show any thumbnails (none found or there is just one ) ...
            RenbenorLogger.instance().i(LOG_TAG, "No thumbnails, hiding the thumbnail view");
            thumbnailListView.setVisibility(View.GONE);
        }
    }

    private void notifyVideoShouldSeek(int position) {
        // The tapped position is used directly as an adapter index, and the item's time in seconds
        // is sent boxed as a Double with SeekVideo.
        TimedEvent timedEvent = (TimedEvent) mPlayBarThumbnailAdapter.getItem(position);

        double timeInSeconds = timedEvent.getTime();
        try {
            CommandManager.instance()
                    .fireCommand(Commands.SeekVideo, Double.valueOf(timeInSeconds));
        } catch (RenbenorException e) {
            e.processException();
        }
    }

    private void selectNewView(int selectionIndex) {
        // The adapter records the new selection and returns the index it replaces, -1 for none, or
        // SELECTION_UNCHANGED.
        int previousSelection = mPlayBarThumbnailAdapter.setSelectedThumbnail(selectionIndex);
        // Read once so the early return and the delayed-scroll choice below see the same answer.
        boolean userIsInteracting = mUserInteractionTimer.isUserInteracting();

        // -2 from the adapter: apply a delayed selection if there is one pending
        if (previousSelection == AdapterPlaybarThumbnail.SELECTION_UNCHANGED) {
            // An unchanged selection while the user touches the strip does nothing; once touching
            // stops, a pending index is scrolled to and cleared.
            if (userIsInteracting) {
                return;
            }
            if (mIndexToSelect != -1) {
                mThumbnailListView.setSelection(mIndexToSelect);
                mIndexToSelect = -1;
                return;
            }
        }

        // Unselect the previously selected view
        if (previousSelection != -1) {
            // The view may be absent from the list, in which case the unhighlight is only logged.
            PlaybarThumbnailView previousThumbView = (PlaybarThumbnailView) mThumbnailListView
                    .getChildAtAbsolutePosition(previousSelection);

            if (previousThumbView != null) {
                RenbenorLogger.instance()
                        .d(LOG_TAG, "Selection: Removing selection from thumbnail %d", previousSelection);
                previousThumbView.setSelected(false);
            } else {
                RenbenorLogger.instance()
                        .v(LOG_TAG, "View %d is not there any  more to be unselected", previousSelection);
            }
        }

        // Selet the current position
        if (selectionIndex != -1) {
            PlaybarThumbnailView currentThumbView = (PlaybarThumbnailView) mThumbnailListView
                    .getChildAtAbsolutePosition(selectionIndex);

            if (currentThumbView != null) {
                RenbenorLogger.instance().d(LOG_TAG, "Selection: Selecting thumbnail %d", selectionIndex);
                currentThumbView.setSelected(true);
            } else {
                RenbenorLogger.instance()
                        .v(LOG_TAG, "View %d is not there any more to selected", selectionIndex);
            }

            // While the user touches the strip only the highlight changes; the scroll is kept in
            // mIndexToSelect and applied on a later unchanged selection.
            if (userIsInteracting) {
                // Delay applying the selection while the user is touching the list
                mIndexToSelect = selectionIndex;
            } else {
                // force index change
                mThumbnailListView.setSelection(selectionIndex);
            }
        }
    }

    private void selectThumbnailForTime(double currentTimeInSeconds) {
        // The adapter is null on phones, with fewer than two thumbnails, or before
        // setThumbnailEventList, and playback updates then skip thumbnail work.
        if (mPlayBarThumbnailAdapter != null) {
            int selectionIndex = mPlayBarThumbnailAdapter
                    .getIndexForTime(currentTimeInSeconds);
            selectNewView(selectionIndex);
        }
    }

    private void notifyAboutUserUIAction() {
        try {
            // Exceptions are processed here so the UI handlers that report user activity never
            // throw.
            CommandManager.instance().fireCommand(Commands.UserUIAction);
        } catch (RenbenorException e) {
            e.processException();
        }
    }
}
