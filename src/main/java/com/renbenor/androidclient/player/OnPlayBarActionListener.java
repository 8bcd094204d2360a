package com.renbenor.androidclient.player;

public interface OnPlayBarActionListener {

    public enum PlayBarButton {
        PAUSE, PLAY, REWIND, SUBTITLE
    };

    /**
     * The position is in whole seconds, while RenbenorVideoPlayer.seekTo takes milliseconds.
     */
    public void SeekBarTimeChanged(int timeInSeconds);
    public void ButtonPressed(PlayBarButton button);
}
