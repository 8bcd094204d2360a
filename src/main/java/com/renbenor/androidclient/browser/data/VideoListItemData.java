package com.renbenor.androidclient.browser.data;

import java.util.Calendar;

/**
 * Model to store video item data for the Video List
 */
public class VideoListItemData
{
    public String mUserName, mSessionName,  mFolderName, mUrl, mDeliveryID, mPodcastUrl;
    public Calendar mDate;
    public boolean mHasCaptions;
    public boolean mIsDownloadAvailable;
    /**
     * mTime is used as the playback start only when mIsChildItem is set; top-level items start at
     * 0.
     */
    public double mDuration, mTime, mMostRecentViewPosition;
    public int mStatus, mSessionIndex; 
    public boolean mIsChildItem;
}
