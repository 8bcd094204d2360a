/*
 * Serializable session result with the field set of GetSessionsData plus a download-availability
 * flag. It also adds a server string and two nullable Long times, none of which carry an
 * annotation. SessionStatus names two int codes, and only DeliveryID is marked required.
 */
package com.renbenor.androidclient.data.parsing;

import com.renbenor.androidclient.data.ParsingAnnotation;
import com.renbenor.androidclient.data.ParsingAnnotation.FieldType;

import java.io.Serializable;
import java.util.ArrayList;

public class GetSessionsData_5_7 implements Serializable {

	/**
	 * Fixed serial id 2L; changing it breaks deserialization of instances stored under the old id,
	 * which fails with InvalidClassException.
	 */
	private static final long serialVersionUID = 2L;

	/**
	 * COMPLETED.getValue() is 4 and LIVE.getValue() is 5, for comparison with mStatus. Other codes
	 * have no constant, and there is no int-to-enum lookup.
	 */
	public enum SessionStatus {
		COMPLETED(4),
		LIVE(5);

		private final int value;
		
		private SessionStatus(int value) {
			this.value = value;
		}
		
		/**
		 * Returns the constructor's code, for example 4 for COMPLETED.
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
     * Kept as a raw int, so it can hold codes outside SessionStatus.
     */
    @ParsingAnnotation(fieldName = "Status", fieldType = FieldType.Int)
    public int mStatus;
    @ParsingAnnotation(value = "StatusMessage")
    public String mStatusMessage;
    @ParsingAnnotation(fieldName = "IsBroadcast", fieldType = FieldType.Boolean)
    public boolean mIsBroadcast;
    /**
     * This flag is absent from GetSessionsData and also appears in toString.
     */
    @ParsingAnnotation(fieldName = "IsDownloadAvailable", fieldType = FieldType.Boolean)
    public boolean mIsDownloadAvailable;
    @ParsingAnnotation(fieldName = "IsEditable", fieldType = FieldType.Boolean)
    public boolean mIsEditable;
    @ParsingAnnotation(fieldName = "IsCreator", fieldType = FieldType.Boolean)
    public boolean mIsCreator;
    @ParsingAnnotation(fieldName = "HasWriteAccess", fieldType = FieldType.Boolean)
    public boolean mHasWriteAccess;
    @ParsingAnnotation(fieldName = "HasCaptions", fieldType = FieldType.Boolean)
    public boolean mHasCaptions;
    @ParsingAnnotation(fieldName = "AverageRating", fieldType = FieldType.Double)
    public double mAverageRating;
    @ParsingAnnotation(fieldName = "RatingCount", fieldType = FieldType.Int)
    public int mRatingCount;
    @ParsingAnnotation(fieldName = "Progress", fieldType = FieldType.Double)
    public double mProgress;
    @ParsingAnnotation(fieldName = "MostRecentViewPosition", fieldType = FieldType.Double)
    public double mMostRecentViewPosition;
    /**
     * With no initialiser and no annotation, these lists stay null until assigned.
     */
    public ArrayList<GetSessionsContext> mContext;
	public ArrayList<String> mPresenterFirstNames;
	public ArrayList<String> mPresenterLastNames;
	
	/**
	 * Carries no annotation and is null until assigned.
	 */
	public String mServer;
	/**
	 * Boxed Long rather than long, so null can mean no value, distinct from 0. Unboxing a null one
	 * into a long throws NullPointerException.
	 */
	public Long mAvailabilityVerificationExpirationTime;
	
	public Long mAvailabilityWindowEndTime;
    
    @Override
    public String toString() {
        // Booleans print as "true" or "false" via %s, so a fresh instance ends with
        // "TabletVideoUrl:null, IsDownloadAvailable:false".
        return String.format("FolderId:%s, FolderName:%s, DeliveryId:%s, TabletVideoUrl:%s, IsDownloadAvailable:%s", 
                mFolderID, mFolderName, mDeliveryID, mTabletVideoUrl, mIsDownloadAvailable);
    }
}
