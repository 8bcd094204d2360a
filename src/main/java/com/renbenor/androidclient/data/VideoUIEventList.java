/*
 * Turns the raw UI event list into VideoUIEvents, one for each raw event that has video surfaces,
 * and sorts them by time. Playback code then asks getEventForTime for the layout that applies at a
 * given moment. The lookup scans the list assuming ascending times, which is why the constructor
 * sorts before anything can query it.
 */
package com.renbenor.androidclient.data;

import com.renbenor.androidclient.data.parsing.EventData;
import com.renbenor.androidclient.data.parsing.VideoSurfaceData;
import com.renbenor.androidclient.util.RenbenorLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/*
 * This class holds a list of VideoUIEvents, each pairing a primary and a secondary
 * video surface at a point in time, built from the raw event list.
 */
public class VideoUIEventList
{
    private static final String LOG_TAG = "VideoUIEventList";

    /**
     * Package-private; the capacity of 10 only sizes the first allocation.
     */
    ArrayList<VideoUIEvent> mVideoEvents = new ArrayList<VideoUIEvent>(10);

    public VideoUIEventList(ArrayList<EventData> rawEventList)
    {
        prepareEventList(rawEventList);
        RenbenorLogger.instance().i(LOG_TAG, "Number of VideoUIEvents %d", mVideoEvents.size());
        sortVideoEventsByTime();
    }

    private void prepareEventList(ArrayList<EventData> rawEventList)
    {
        if (rawEventList == null) {
            RenbenorLogger.instance().d(LOG_TAG, "Raw event data list is null");
            return;
        }
        for (EventData currentRawEvent : rawEventList) {
            // Events without surfaces are skipped, so an audio-only session gives an empty list
            // and every lookup returns null.
            if (currentRawEvent.mVideoSurfaces.size() == 0) {
                RenbenorLogger.instance().i(LOG_TAG, "Empty video surface data,  probably an audio only stream");
                continue;
            }
            // Raw timestamps count 10,000,000 units per second; for example, 25,000,000 becomes
            // 2.5 seconds.
            VideoUIEvent videoUIEvent = new VideoUIEvent(currentRawEvent.mTimeStamp / 10000000.);
            for (VideoSurfaceData currentSurface : currentRawEvent.mVideoSurfaces) {
                // Index 0 is the primary surface and index 1 the secondary; if a later surface has
                // the same index, it replaces the earlier one.
                if (currentSurface.mVideoIndex == 0) {
                    videoUIEvent.setPrimary(currentSurface);
                }
                else if (currentSurface.mVideoIndex == 1) {
                    videoUIEvent.setSecondary(currentSurface);
                }
                else {
                    RenbenorLogger.instance().w(LOG_TAG, "We do not support more than two video surfaces");
                }
            }
            mVideoEvents.add(videoUIEvent);
        }
    }

    private void sortVideoEventsByTime()
    {
        Collections.sort(mVideoEvents, new Comparator<VideoUIEvent>() {

            @Override
            public int compare(VideoUIEvent x, VideoUIEvent y)
            {
                return Double.compare(x.getTime(), y.getTime());
            }
        });
    }

    /**
     * Returns the last event whose time is at or before currentTime, found by a linear scan for
     * the first later event. With event times 0, 10 and 20: a time of 15 stops at index 2 and
     * returns the event at 10, and a time of 25 finds no later event and returns the event at 20.
     * A time of -1 stops at index 0, which gives index -1 and a null result.
     */
    public VideoUIEvent getEventForTime(double currentTime)
    {
        if (mVideoEvents == null || mVideoEvents.size() == 0) {
            return null;
        }
        int currentEventIndex = mVideoEvents.size() - 1; // If the current time is very large, which means we are at the end
                                                         // of all video surface events, use the last event

        for (int currentKey = 0; currentKey < mVideoEvents.size(); currentKey++) {
            VideoUIEvent currentVideoUIEvent = mVideoEvents.get(currentKey);
            if (currentVideoUIEvent != null && currentTime < currentVideoUIEvent.getTime()) {
                currentEventIndex = currentKey - 1;
                break;
            }
        }

        if (currentEventIndex == -1) {
            RenbenorLogger.instance().v(LOG_TAG, "getEventFromTime could not find event for time %f", currentTime);
        }
        else {
            RenbenorLogger.instance().v(LOG_TAG, "getEventFromTime found event #%d for time %f", currentEventIndex, currentTime);
        }

        return currentEventIndex >= 0 ? mVideoEvents.get(currentEventIndex) : null;
    }
}
