/*
 * Describes one delivery through scalar fields tagged with ParsingAnnotation keys and types:
 * strings by default, plus booleans, doubles and an int. It also holds three lists of contributor,
 * stream and timestamp records. toString summarises only the identifiers and the download flag.
 */
package com.renbenor.androidclient.data.parsing;

import com.renbenor.androidclient.data.ParsingAnnotation;
import com.renbenor.androidclient.data.ParsingAnnotation.FieldType;

import java.util.ArrayList;

public class DeliveryData {
    @ParsingAnnotation("Identifier")
    public String mIdentifier;
    @ParsingAnnotation("SessionName")
    public String mSessionName;
    @ParsingAnnotation("PublicID")
    public String mPublicId;
    @ParsingAnnotation("SessionPublicID")
    public String mSessionPublicId;
    @ParsingAnnotation("SessionGroupPublicID")
    public String mSessionGroupPublicId;
    @ParsingAnnotation("SessionGroupLongName")
    public String mSessionGroupLongName;
    /**
     * Set explicitly to false, which matches Java's default, so an instance where this is never
     * set reports no download available.
     */
    @ParsingAnnotation(fieldName = "IsDownloadAvailable", fieldType = FieldType.Boolean)
    public boolean mAvailableDownload = false;
    @ParsingAnnotation(fieldName = "HasCaptions", fieldType = FieldType.Boolean)
    public boolean mHasCaptions = false;
    @ParsingAnnotation(fieldName = "AverageRating", fieldType = FieldType.Double)
    public double mAverageRating;
    @ParsingAnnotation(fieldName = "RatingCount", fieldType = FieldType.Int)
    public int mRatingCount;
    @ParsingAnnotation(fieldName = "AllowPublishNotes", fieldType = FieldType.Boolean)
    public boolean mAllowPublishNotes = false;
    @ParsingAnnotation(fieldName = "Duration", fieldType = FieldType.Double)
    public double mDuration;
    /**
     * Unlike the three flags above, these state flags have no initialiser and rely on Java's
     * default of false.
     */
    @ParsingAnnotation(fieldName = "IsOpen", fieldType = FieldType.Boolean)
    public boolean mIsOpen;
    @ParsingAnnotation(fieldName = "IsCompleted", fieldType = FieldType.Boolean)
    public boolean mIsCompleted;
    @ParsingAnnotation(fieldName = "IsBroadcast", fieldType = FieldType.Boolean)
    public boolean mIsBroadcast;
    @ParsingAnnotation(fieldName = "IsStarted", fieldType = FieldType.Boolean)
    public boolean mIsStarted;
    
    /**
     * The three lists start empty rather than null, so callers can add or iterate without a null
     * check. Unlike the scalars, they carry no annotation.
     */
    public ArrayList<ContributorData> mContributors = 
            new ArrayList<ContributorData>();
    public ArrayList<StreamData> mStreams = 
            new ArrayList<StreamData>();
    public ArrayList<TimeStampData> mTimeStamps = 
            new ArrayList<TimeStampData>();
    
    @Override
    public String toString() {
        // Booleans format as "true" or "false" through %s, and null strings as "null".
        return String.format("PublicID:%s, SessionName:%s, SessionPublicIF:%s, DownloadAvailable:%s",
                mPublicId, mSessionName, mSessionPublicId, mAvailableDownload);
    }
}
