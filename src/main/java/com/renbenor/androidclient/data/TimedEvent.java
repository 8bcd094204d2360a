package com.renbenor.androidclient.data;

/*
 * Base of every event that happens at a point of a video, in seconds
 */
public abstract class TimedEvent {

    private double mTimeSec;

    public TimedEvent(double timeSec) {
        mTimeSec = timeSec;
    }

    public double getTime() {
        return mTimeSec;
    }
}
