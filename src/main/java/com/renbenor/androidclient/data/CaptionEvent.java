/*
 * An event at a start time in seconds (kept by TimedEvent) that also carries a caption text.
 */
package com.renbenor.androidclient.data;

/*
 * Represents timed event with caption text
 */
public class CaptionEvent extends TimedEvent {
    
    private String mCaptionText;
    
    public CaptionEvent(String caption, double startTimeSec) {
        super(startTimeSec);
        mCaptionText = caption;
    }
    
    public String getCaptionText() {
        return mCaptionText;
    }
}
