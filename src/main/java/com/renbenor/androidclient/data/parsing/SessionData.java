/*
 * Session record whose fields are all strings except the download flag. Duration and StartTime are
 * kept as text, not numbers.
 */
package com.renbenor.androidclient.data.parsing;

import com.renbenor.androidclient.data.ParsingAnnotation;
import com.renbenor.androidclient.data.ParsingAnnotation.FieldType;

public class SessionData {
    /**
     * The key "Id" fills mDeliveryId and is the only required field.
     */
    @ParsingAnnotation(fieldName = "Id", required = true)
    public String mDeliveryId;
    @ParsingAnnotation("Name")
    public String mName;
    @ParsingAnnotation("StartTime")
    public String mStartTime;
    @ParsingAnnotation("FolderId")
    public String mFolderId;
    @ParsingAnnotation("FolderName")
    public String mFolderName;
    @ParsingAnnotation("CreatorId")
    public String mCreatorId;
    @ParsingAnnotation("Description")
    public String mDescription;
    /**
     * Held as a String, unlike the double durations in other records, so callers must parse it
     * themselves.
     */
    @ParsingAnnotation("Duration")
    public String mDuration;
    @ParsingAnnotation("State")
    public String mState;
    @ParsingAnnotation("MP4Url")
    public String mMp4Url;
    @ParsingAnnotation("TabletVideoUrl")
    public String mTabletVideoUrl;
    @ParsingAnnotation("IosVideoUrl")
    public String mIosVideoUrl;
    @ParsingAnnotation(fieldName = "IsDownloadAvailable", fieldType = FieldType.Boolean)
    public boolean mAvailableDownload;
    
    @Override
    public String toString() {
        // Prints six values in order; the boolean formats as "true" or "false", and nulls as
        // "null".
        return String.format("CreatorId:%s, FolderId:%s, FolderName:%s, DeliveryId:%s, TabletVideoUrl:%s, IsDownloadAvailable:%s", 
                mCreatorId, mFolderId, mFolderName, mDeliveryId, mTabletVideoUrl, mAvailableDownload);
    }
}
