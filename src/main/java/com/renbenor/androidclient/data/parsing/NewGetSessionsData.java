/*
 * Serializable session result with the same annotated keys as GetSessionsData. It holds string
 * identifiers and URLs, double duration, rating and positions, an int status and rating count, and
 * boolean permission flags. Only DeliveryID is marked required, and the context and presenter
 * lists are unannotated.
 */
package com.renbenor.androidclient.data.parsing;

import com.renbenor.androidclient.data.ParsingAnnotation;
import com.renbenor.androidclient.data.ParsingAnnotation.FieldType;

import java.io.Serializable;
import java.util.ArrayList;

public class NewGetSessionsData implements Serializable {

	/**
	 * Serial id 1L; altering it stops earlier serialized copies from deserializing, which fails
	 * with InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Maps two names to status codes, COMPLETED to 4 and LIVE to 5. Compare mStatus against
	 * getValue(), since there is no lookup from an int and other codes have no constant.
	 */
	public enum SessionStatus {
		COMPLETED(4),
		LIVE(5);

		private final int value;
		
		private SessionStatus(int value) {
			this.value = value;
		}
		
		/**
		 * Returns the int fixed in the constant's declaration.
		 */
		public int getValue() {
			return value;
		}
	}
	
    @ParsingAnnotation(value = "__type")
    public String m__type;
    @ParsingAnnotation(value = "SessionID")
    public String mSessionID;
    @ParsingAnnotation(value = "SessionName")
    public String mSessionName;
    @ParsingAnnotation(value = "Abstract")
    public String mAbstract;
    @ParsingAnnotation(value = "DeliveryName")
    public String mDeliveryName;
    @ParsingAnnotation(value = "AffiliationName")
    public String mAffiliationName;
    @ParsingAnnotation(value = "ThumbUrl")
    public String mThumbUrl;
    @ParsingAnnotation(value = "TabletVideoUrl")
    public String mTabletVideoUrl;
    @ParsingAnnotation(value="IosVideoUrl")
    public String mIosVideoUrl;
    @ParsingAnnotation(fieldName = "DeliveryID", fieldType = FieldType.String, required = true)
    public String mDeliveryID;
    @ParsingAnnotation(value = "FolderID")
    public String mFolderID;
    @ParsingAnnotation(value = "FolderName")
    public String mFolderName;
    @ParsingAnnotation(fieldName = "Duration", fieldType = FieldType.Double)
    public double mDuration;
    @ParsingAnnotation(value = "StartTime")
    public String mStartTime;
    /**
     * A plain int rather than the enum, so a value such as 3 is kept as is.
     */
    @ParsingAnnotation(fieldName = "Status", fieldType = FieldType.Int)
    public int mStatus;
    @ParsingAnnotation(value = "StatusMessage")
    public String mStatusMessage;
    @ParsingAnnotation(fieldName = "IsBroadcast", fieldType = FieldType.Boolean)
    public boolean mIsBroadcast;
    @ParsingAnnotation(fieldName = "IsEditable", fieldType = FieldType.Boolean)
    public boolean mIsEditable;
    @ParsingAnnotation(fieldName = "IsCreator", fieldType = FieldType.Boolean)
    public boolean mIsCreator;
    @ParsingAnnotation(fieldName = "HasWriteAccess", fieldType = FieldType.Boolean)
    public boolean mHasWriteAccess;
    @ParsingAnnotation(fieldName = "HasCaptions", fieldType = FieldType.Boolean)
    public boolean mHasCaptions;
    /**
     * Doubles default to 0.0, so an instance never given a rating reads as a 0.0 average with
     * mRatingCount 0.
     */
    @ParsingAnnotation(fieldName = "AverageRating", fieldType = FieldType.Double)
    public double mAverageRating;
    @ParsingAnnotation(fieldName = "RatingCount", fieldType = FieldType.Int)
    public int mRatingCount;
    @ParsingAnnotation(fieldName = "Progress", fieldType = FieldType.Double)
    public double mProgress;
    @ParsingAnnotation(fieldName = "MostRecentViewPosition", fieldType = FieldType.Double)
    public double mMostRecentViewPosition;
    /**
     * Null until assigned, and unlike the annotated fields these carry no key.
     */
    public ArrayList<GetSessionsContext> mContext;
	public ArrayList<String> mPresenterFirstNames;
	public ArrayList<String> mPresenterLastNames;
    
    @Override
    public String toString() {
        // Shows only the folder, delivery id and tablet URL, and nulls print as "null".
        return String.format("FolderId:%s, FolderName:%s, DeliveryId:%s, TabletVideoUrl:%s", 
                mFolderID, mFolderName, mDeliveryID, mTabletVideoUrl);
    }
}
