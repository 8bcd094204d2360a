/*
 * Builds and owns one ExoPlayer instance for a single media URI, picking an HLS or progressive
 * source from the content type and fetching data over HTTP with a configured user agent. An inner
 * listener receives the player's state, timeline, error, video size and text events and passes
 * them on to every registered Listener. Caption cues go to one CaptionListener, and only while
 * captions are toggled on. The latest cues are cached so that turning captions on shows them at
 * once. On each player state change the text track selection is forced toward a VTT track for HLS,
 * or a TX3G track otherwise. Callers attach a surface, then drive play, pause and seek, and call
 * release when finished.
 */
package com.renbenor.androidclient.player.exoplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.view.SurfaceHolder;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.TextOutput;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.video.VideoListener;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.MimeTypes;
import com.renbenor.androidclient.util.RenbenorConfig;
import com.renbenor.androidclient.util.RenbenorException;
import com.renbenor.androidclient.util.RenbenorLogger;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This provides a wrapper around the ExoPlayer to manage video loading and state,
 * providing hooks for listener updates.
 */
public class ExoPlayerWrapper {
    private final static String LOG_TAG = "ExoPlayerWrapper";

    /**
     * A copy-on-write list lets the event loops iterate over a snapshot, so a callback that adds a
     * listener during delivery causes no ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList<ExoPlayerWrapper.Listener> listeners;
    private SimpleExoPlayer player;
    private SurfaceHolder surfaceHolder;
    private DefaultTrackSelector trackSelector;

    private DataSource.Factory mMediaDataSourceFactory;
    private Handler mMainHandler;
    private Context mContext;
    /**
     * Kept after construction only so setupSubtitleTrack can choose which caption MIME type to
     * look for.
     */
    private int mContentType;

    private ComponentListener componentListener;
    /**
     * Starts off, so cues are cached but not delivered until the first subtitleToggled call.
     */
    private boolean mCaptionsEnabled = false;

    /**
     * Starts as an empty list rather than null, so toggling captions on before any cue arrives
     * hands the listener an empty list.
     */
    private List<Cue> mCurrentCaptionCue = Collections.emptyList();
    private ExoPlayerWrapper.CaptionListener captionListener;

    public interface Listener {
        void onStateChanged(boolean playWhenReady, int state);
        void onError(Exception e);
        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);
        void onHlsStreamLoaded(long duration);
    }

    public interface CaptionListener {
        void onCues(List<Cue> cues);
    }

    /**
     * Order matters here: the data source factory must exist before buildMediaSource uses it, and
     * the listeners are registered before prepare so early events are not missed. An unsupported
     * contentType makes the constructor throw IllegalStateException.
     */
    public ExoPlayerWrapper(final Context context, final Uri uri, int contentType) {
        mContext = context;
        mContentType = contentType;
        listeners = new CopyOnWriteArrayList<>();
        mMediaDataSourceFactory = buildDataSourceFactory();
        mMainHandler = new Handler();

        ExoTrackSelection.Factory videoTrackSelectionFactory =
                new AdaptiveTrackSelection.Factory();
        // The adaptive factory lets the selector switch between video variants. The same selector
        // instance is later given the caption override.
        trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
        player = new SimpleExoPlayer.Builder(mContext, new DefaultRenderersFactory(mContext))
                .setTrackSelector(trackSelector).build();

        componentListener = new ComponentListener();
        player.addListener(componentListener);
        player.addVideoListener(componentListener);
        player.addTextOutput(componentListener); // This provides a listener for captions

        // Neither the position nor the state is reset. Playback starts only once playWhenReady is
        // set to true.
        player.prepare(buildMediaSource(uri, contentType), false, false);
    }

    public void addListener(ExoPlayerWrapper.Listener callback) { listeners.add(callback); }

    public void setCaptionListener(ExoPlayerWrapper.CaptionListener callback) { captionListener = callback; }

    // Toggle logic for captions
    public void subtitleToggled() {
        // If no caption listener is set, only the flag changes, and later cues from onCues follow
        // the new flag.
        mCaptionsEnabled = !mCaptionsEnabled;
        if (captionListener != null){
            if (mCaptionsEnabled) {
                captionListener.onCues(mCurrentCaptionCue);
            } else {
                captionListener.onCues(Collections.<Cue>emptyList()); // Clear captions
            }
        }
    }

    // Set the surface for the player to render into.
    public void setSurfaceHolder(SurfaceHolder sh) {
        surfaceHolder = sh;
        // The holder is kept so blockingClearSurface can detach this same holder later.
        player.setVideoSurfaceHolder(surfaceHolder);
    }

    public void blockingClearSurface() {
        // The field is nulled after clearing, so a later call passes null.
        player.clearVideoSurfaceHolder(surfaceHolder);
        surfaceHolder = null;
    }

    public long getCurrentPosition() {
        return player.getCurrentPosition();
    }

    public long getDuration() {
        return player.getDuration();
    }

    public void setPlayWhenReady(boolean newVal) {
        player.setPlayWhenReady(newVal);
    }

    public boolean getPlayWhenReady() {
        return player.getPlayWhenReady();
    }

    public void seekTo(long pos) {
        player.seekTo(pos);
    }

    public void release() {
        player.release();
    }

    // Reset the caption track if necessary, prior to displaying captions.
    private void setupSubtitleTrack() {
        // The mapped info is null until tracks have been mapped, for example before preparation
        // finishes. In that case a state change leaves the selection untouched.
        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
        if (mappedTrackInfo == null) {
            return;
        }

        TrackGroupArray trackGroups = null;
        int rendererIndex;

        // Figure out which renderer handles captions
        for (rendererIndex = 0; rendererIndex < mappedTrackInfo.getRendererCount(); rendererIndex++) {
            trackGroups = mappedTrackInfo.getTrackGroups(rendererIndex);
            if (trackGroups.length != 0 && player.getRendererType(rendererIndex) == C.TRACK_TYPE_TEXT) {
                break;
            }
        }

        int trackIndex;

        // Figure out which track is captions
        for (trackIndex = 0; trackIndex < trackGroups.length; trackIndex++) {
            Format tf = trackGroups.get(trackIndex).getFormat(0); // yes, hard-coded 0.
            if (tf != null) {
                // Content type 2 is an HLS stream
                boolean isCaptionFormat = mContentType == C.TYPE_HLS ?
                        MimeTypes.TEXT_VTT.equals(tf.sampleMimeType) : MimeTypes.APPLICATION_TX3G.equals(tf.sampleMimeType);
                if (isCaptionFormat) {
                    break;
                }
            }
        }

        // Manually force subtitle track selection.
        DefaultTrackSelector.SelectionOverride selectionOverride =
                new DefaultTrackSelector.SelectionOverride(trackIndex, 0);
        // The override selects the matched group and its first track on the renderer found above,
        // only when a text renderer with tracks and a matching group were found.
        if (rendererIndex < mappedTrackInfo.getRendererCount() && trackIndex < trackGroups.length) {
            // buildUponParameters starts from the current parameters, so other selector settings
            // are kept. The same override is reapplied on every state change.
            trackSelector.setParameters(trackSelector.buildUponParameters().setSelectionOverride(rendererIndex, trackGroups, selectionOverride));
        }
    }

    private MediaSource buildMediaSource(Uri uri, int contentType) {
        // Any other content type throws, and the exception propagates out of the constructor.
        switch (contentType) {
            // HLS stream
            case C.TYPE_HLS:
                return new HlsMediaSource.Factory(mMediaDataSourceFactory).createMediaSource(uri);
            // Progressive media file
            case 3:
                return new ProgressiveMediaSource.Factory(mMediaDataSourceFactory, new DefaultExtractorsFactory())
                        .createMediaSource(uri);
            default:
                throw new IllegalStateException("Unsupported type: " + contentType);
        }
    }

    private DataSource.Factory buildDataSourceFactory() {
        // No transfer listener is attached. Network URIs are served through the HTTP factory built
        // below.
        return new DefaultDataSourceFactory(mContext, null, buildHttpDataSourceFactory());
    }

    private HttpDataSource.Factory buildHttpDataSourceFactory() {
        try {
            // Reading the configured user agent can throw RenbenorException. That case is handled
            // below rather than passed to the caller.
            String user_agent_string = RenbenorConfig.instance().getUserAgentString();
            return new DefaultHttpDataSourceFactory(user_agent_string, null);
        } catch (RenbenorException e) {
            // Note: We don't want this failure to break playback for the user.
            e.processException();
            // The fixed agent string keeps media loading possible after the exception has been
            // reported.
            return new DefaultHttpDataSourceFactory("Renbenor", null);
        }
    }

    private final class ComponentListener implements VideoListener,
            TextOutput, Player.EventListener {
        // Listen for state changes to make sure captions are set up and propagate
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            // Listeners are notified before the subtitle setup runs, so they see the state change
            // even if that setup does nothing.
            for (Listener x : listeners) {
                x.onStateChanged(playWhenReady, playbackState);
            }
            // Running this on every state change retries the override until tracks are mapped,
            // typically by the time the player reaches the ready state.
            setupSubtitleTrack();
        }

        // Notify of timeline change
        @Override
        public void onTimelineChanged(Timeline timeline, int reason) {
            // From ExoPlayer 2.12 the first timeline is a placeholder whose duration is unknown.
            if (player != null && player.getDuration() != C.TIME_UNSET) {
                for (Listener x : listeners) {
                    // This fires on every timeline change and for progressive content too.
                    x.onHlsStreamLoaded(player.getDuration());
                }
            }
        }

        // Propagate errors
        @Override
        public void onPlayerError(ExoPlaybackException error) {
            // The ExoPlaybackException is passed unchanged to each listener.
            for (Listener x : listeners) x.onError(error);
        }

        // Propagate caption cues
        @Override
        public void onCues(List<Cue> cues) {
            // The cache is updated even while captions are off, so a later toggle shows the cues
            // that are current at that moment.
            mCurrentCaptionCue = cues;
            if (captionListener != null && mCaptionsEnabled) {
                captionListener.onCues(cues);
            }
        }

        // Propagate video size change
        @Override
        public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees,
                                       float pixelWidthHeightRatio) {
            for (Listener x : listeners) {
                x.onVideoSizeChanged(width, height, unappliedRotationDegrees, pixelWidthHeightRatio);
            }
            // The log entry is written only after all listeners have been told.
            RenbenorLogger.instance().d(LOG_TAG, "SIZE CHANGED");
        }

        // Unused handlers
        @Override
        public void onLoadingChanged(boolean isLoading) {
        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {
        }

        @Override
        public void onPositionDiscontinuity(int reason) {
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        }

        /**
         * Left empty: caption track selection is driven from onPlayerStateChanged instead.
         */
        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        }

        @Override
        public void onRenderedFirstFrame() {
        }
    }
}
