/*
 * Holds one event from a video event search, filled from keyed fields through ParsingAnnotation
 * with explicit types, where only Time is marked required. Callers read the playback time through
 * getTime and the display text through getEventText, which chooses between the caption and the raw
 * data.
 */
package com.renbenor.androidclient.data.parsing;

import android.annotation.SuppressLint;

import com.renbenor.androidclient.data.ParsingAnnotation;

@SuppressLint("DefaultLocale")
public class VideoEventsSimpleTimestampData {

    @ParsingAnnotation(fieldName = "ID", fieldType = ParsingAnnotation.FieldType.Long, required = false)
    public long mID;

    @ParsingAnnotation(fieldName = "ObjectIdentifier", fieldType = ParsingAnnotation.FieldType.Long, required = false)
    public long mObjectIdentifier;

    @ParsingAnnotation(fieldName = "ObjectPublicIdentifier", fieldType = ParsingAnnotation.FieldType.String, required = false)
    public String mObjectPublicIdentifier;

    @ParsingAnnotation(fieldName = "ObjectSequenceNumber", fieldType = ParsingAnnotation.FieldType.Int, required = false)
    public int mObjectSequenceNumber;

    @ParsingAnnotation(fieldName = "SessionID", fieldType = ParsingAnnotation.FieldType.String, required = false)
    public String mSessionID;

    @ParsingAnnotation(fieldName = "ObjectStreamID", fieldType = ParsingAnnotation.FieldType.String, required = false)
    public String mObjectStreamID;

    @ParsingAnnotation(fieldName = "Time", fieldType = ParsingAnnotation.FieldType.Double, required = true)
    public double mTime;

    @ParsingAnnotation(fieldName = "Caption", fieldType = ParsingAnnotation.FieldType.String, required = false)
    public String mCaption;

    @ParsingAnnotation(fieldName = "url", fieldType = ParsingAnnotation.FieldType.String, required = false)
    public String mUrl;

    @ParsingAnnotation(fieldName = "Data", fieldType = ParsingAnnotation.FieldType.String, required = false)
    public String mData;

    @ParsingAnnotation(fieldName = "UserCreatedTranscript", fieldType = ParsingAnnotation.FieldType.String, required = false)
    public String mUserCreatedTranscript;

    @ParsingAnnotation(fieldName = "CreationTime", fieldType = ParsingAnnotation.FieldType.String, required = false)
    public String mCreationTime;

    @ParsingAnnotation(fieldName = "CreationDateTime", fieldType = ParsingAnnotation.FieldType.String, required = false)
    public String mCreationDateTime;

    /**
     * A caption counts only if it is non-null and has at least one character, so an empty caption
     * with data "door opened" yields "door opened"; mData is returned as is and may itself be
     * null.
     */
    public String getEventText()
    {
        //Captions take precedence over DATA. If there is no caption, return the Data.
        return (mCaption != null && mCaption.length() > 0) ?  mCaption : mData;
    }

    public double getTime()
    {
        return mTime;
    }

    @Override
    public String toString()
    {
        // Formats with the device's default locale, whose lint warning is suppressed on the class,
        // so 12.5 seconds prints as 12.500000 or, under a comma-decimal locale, 12,500000; a
        // missing caption prints as null.
        return String.format("Time: %f, Caption:%s", mTime, mCaption);
    }
}
