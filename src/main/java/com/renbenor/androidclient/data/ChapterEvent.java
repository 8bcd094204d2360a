/*
 * An event at a start time in seconds (kept by TimedEvent) that also carries a chapter name.
 */
package com.renbenor.androidclient.data;

/*
 * Represents timed event with a chapter name
 */
public class ChapterEvent extends TimedEvent {
    
    private String mEventName;
    
    public ChapterEvent(String eventName, double startTimeSec) {
        super(startTimeSec);
        mEventName = eventName;
    }
    
    public String getEventName() {
        return mEventName;
    }
}
