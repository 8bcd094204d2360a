/*
 * Holds one timestamped event record whose public fields are filled by key through
 * ParsingAnnotation, given either as a bare key name or as an explicit field name with a value
 * type.
 */
package com.renbenor.androidclient.data.parsing;

import com.renbenor.androidclient.data.ParsingAnnotation;

public class TimeStampData {
    @ParsingAnnotation("ID")
    public String mID;

    @ParsingAnnotation("ObjectIdentifier")
    public String mObjectIdentifier;

    @ParsingAnnotation("ObjectPublicIdentifier")
    public String mObjectPublicIdentifier;

    /**
     * ObjectSequenceNumber is the only key here typed as an integer, and Time is the only one
     * typed as a double.
     */
    @ParsingAnnotation(fieldName = "ObjectSequenceNumber", fieldType = ParsingAnnotation.FieldType.Int)
    public int mObjectSequenceNumber;

    @ParsingAnnotation("SessionID")
    public String mSessionId;

    @ParsingAnnotation("ObjectStreamID")
    public String mObjectStreamID;

    /**
     * Time and EventTargetType are the only fields in this class marked required.
     */
    @ParsingAnnotation(required = true, fieldType = ParsingAnnotation.FieldType.Double, fieldName = "Time")
    public double mTime;

    @ParsingAnnotation("Caption")
    public String mCaption;

    @ParsingAnnotation("UsetName")
    public String mUserName;

    @ParsingAnnotation("Url")
    public String mUrl;

    @ParsingAnnotation(fieldName = "EventTargetType", required = true)
    public String mEventTargetType;

    @ParsingAnnotation("CreationDateTime")
    public String mCreationDateTime;
}
