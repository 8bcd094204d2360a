package com.renbenor.androidclient.player;

public interface OnVideoStateChangeListener {
    /**
     * RenbenorVideoPlayer sends END_BUFFERING and then PREPARED together each time the player
     * becomes ready.
     */
    public enum PrepareState {
        SEEK_COMPLETE,
        START_BUFFERING,
        END_BUFFERING,
        PREPARED,
        COMPLETED
    };

    public enum PlaybackState {
        STOPPED,
        PAUSED,
        PLAYING
    };

    public void onPrepareStateChanged(PrepareState state);
    public void onPlaybackStateChanged(PlaybackState state);
}
