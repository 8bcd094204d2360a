/*
 * A timed event holding up to two video surfaces, primary and secondary, which VideoUIEventList
 * fills by surface index. Equality and the hash code compare only the two surfaces, so the time
 * inherited from TimedEvent plays no part in them.
 */
package com.renbenor.androidclient.data;

import com.renbenor.androidclient.data.parsing.VideoSurfaceData;
import com.renbenor.androidclient.util.RenbenorConfig;

public class VideoUIEvent extends TimedEvent
{
    private VideoSurfaceData mPrimary;
    private VideoSurfaceData mSecondary;

    public VideoUIEvent(double timeInSeconds)
    {
        super(timeInSeconds);
    }

    public VideoSurfaceData getPrimary()
    {
        return mPrimary;
    }

    public void setPrimary(VideoSurfaceData primary)
    {
        this.mPrimary = primary;
    }

    public VideoSurfaceData getSecondary()
    {
        return mSecondary;
    }

    public void setSecondary(VideoSurfaceData secondary)
    {
        this.mSecondary = secondary;
    }

    /**
     * Reads the logical width from global configuration, so it is the same for every event.
     */
    public int getLogicalVideoWidth()
    {
        return RenbenorConfig.instance().getLogicalVideoWidth();
    }

    /**
     * Gives an empty string when neither surface is set; the separator appears only when a
     * secondary surface exists.
     */
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        if (mPrimary != null) {
            sb.append(String.format("Primary = %s", mPrimary.toString()));
        }
        if (mSecondary != null) {
            sb.append(" ::::: ");
            sb.append(String.format("Secondary = %s", mSecondary.toString()));
        }
        return sb.toString();
    }

    /**
     * The time is left out, so events at different times with equal surfaces share a hash code and
     * compare equal.
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mPrimary == null) ? 0 : mPrimary.hashCode());
        result = prime * result + ((mSecondary == null) ? 0 : mSecondary.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // getClass is used instead of instanceof, so an instance of a subclass never equals a
        // plain VideoUIEvent.
        if (getClass() != obj.getClass()) {
            return false;
        }
        VideoUIEvent other = (VideoUIEvent) obj;
        if (mPrimary == null) {
            if (other.mPrimary != null) {
                return false;
            }
        }
        else if (!mPrimary.equals(other.mPrimary)) {
            return false;
        }
        if (mSecondary == null) {
            if (other.mSecondary != null) {
                return false;
            }
        }
        else if (!mSecondary.equals(other.mSecondary)) {
            return false;
        }
        return true;
    }
}
