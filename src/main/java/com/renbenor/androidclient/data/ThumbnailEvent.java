/*
 * An event at a start time in seconds that also carries an object identifier and an integer
 * sequence number.
 */
package com.renbenor.androidclient.data;

/*
 * Represents timed event with thumbnail
 */
public class ThumbnailEvent extends TimedEvent {
    
    private String mIdentifier;
    /**
     * Returned as passed in to the constructor; this class applies no range check.
     */
    private int mSequenceNumber;
    
    public ThumbnailEvent(String identifier, int sequenceNumber, double startTimeSec) {
        super(startTimeSec);
        mIdentifier = identifier;
        mSequenceNumber = sequenceNumber;
    }
    
    public String getObjectIdentifier() {
        return mIdentifier;
    }
    
    public int getSequenceNumber() {
        return mSequenceNumber;
    }
}
