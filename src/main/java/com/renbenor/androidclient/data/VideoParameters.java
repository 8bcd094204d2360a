/*
 * Holds one video's launch values (server, delivery ID, playlist ID, start position) and, once the
 * asynchronous requests finish, the session and delivery data the server returns. From that data
 * it chooses a playback URI and builds three time-sorted lists of chapter, thumbnail and caption
 * events. The constructor records the server base URL in app-wide settings, so it must run before
 * any request is started. startUpdateParamsAsync must finish before startUpdateCaptions reports
 * back, because the caption callback appends to and logs lists that only filterEvents creates.
 */
package com.renbenor.androidclient.data;

import android.net.Uri;
import android.text.TextUtils;

import com.renbenor.androidclient.communication.RenbenorClient;
import com.renbenor.androidclient.communication.RequestResultsListener;
import com.renbenor.androidclient.communication.ResponseResults;
import com.renbenor.androidclient.data.parsing.CaptionData;
import com.renbenor.androidclient.data.parsing.ContributorData;
import com.renbenor.androidclient.data.parsing.EventData;
import com.renbenor.androidclient.data.parsing.SessionData;
import com.renbenor.androidclient.data.parsing.TabletDeliveryData;
import com.renbenor.androidclient.data.parsing.TimeStampData;
import com.renbenor.androidclient.util.RenbenorEnvironment;
import com.renbenor.androidclient.util.RenbenorException;
import com.renbenor.androidclient.util.RenbenorLogger;
import com.renbenor.androidclient.util.RenbenorPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 *  Various parameters related to a video or session.
 */
public class VideoParameters
{
    private static final String LOG_TAG = "VideoParameters";

    /**
     * Event target type names that addEventToCorrectLists compares case-insensitively to route
     * each timestamp to one or more lists.
     */
    private static final String EVENT_TARGET_TYPE_PRIMARY = "Primary";
    private static final String EVENT_TARGET_TYPE_OBJECT_VIDEO = "ObjectVideo";
    private static final String EVENT_TARGET_TYPE_POWERPOINT = "PowerPoint";
    private static final String EVENT_TARGET_TYPE_TRANSCRIPT = "Transcript";
    private static final String EVENT_TARGET_TYPE_MACHINE_TRANSCRIPT = "MachineTranscript";
    private static final String EVENT_TARGET_TYPE_USER_CREATED_TRANSCRIPT = "UserCreatedTranscript";

    /**
     * Stays null when the launch parameters carry no delivery ID, and is passed as is to both
     * server requests.
     */
    private String mDeliveryId;
    private String mPlaylistId;
    /**
     * Start position in milliseconds, taken from the launch parameters and returned unchanged by
     * getVideoStartPositionMS.
     */
    private int mStartPositionMS;
    /**
     * Both stay null until a parameters request succeeds, and both are set in the same callback.
     */
    private SessionData mSessionData;
    private TabletDeliveryData mTabletDeliveryData;
    private ArrayList<CaptionData> mCaptionDataList;

    /**
     * Null until filterEvents runs, which replaces all three lists with new ones.
     */
    private ArrayList<ChapterEvent> mChapterEventsList;
    private ArrayList<ThumbnailEvent> mThumbnailEventsList;
    private ArrayList<CaptionEvent> mCaptionEventsList;

    public VideoParameters(LaunchParameters launchParams) throws RenbenorException
    {
        String baseUrl = launchParams.getServerUri().toString();

        // The base URL is stored globally before any request is made, and the current server name
        // in preferences is derived from the same URL.
        AppParameters.getInstance().setServerBaseUrl(baseUrl);
        RenbenorPreferences.instance().setCurrentServerNameFromUrl(baseUrl);

        mStartPositionMS = launchParams.getStartPosition();

        // The IDs are converted to strings only when present, so a missing ID stays null and is
        // not turned into text.
        if (launchParams.getDeliveryId() != null) {
            mDeliveryId = launchParams.getDeliveryId().toString();
        }

        if (launchParams.getPlaylistId() != null) {
            mPlaylistId = launchParams.getPlaylistId().toString();
        }

        RenbenorLogger.instance().d(LOG_TAG,
            "Created VideoParameters with server \"%s\", delivery ID \"%s\", and start position \"%d\"",
            launchParams.getServerUri().toString(), mDeliveryId, mStartPositionMS);
    }

    public String getDeliveryId()
    {
        return mDeliveryId;
    }

    public String getPlaylistId()
    {
        return mPlaylistId;
    }

    /**
     * Wraps the caller's listener: on success it stores the session and delivery data and rebuilds
     * the event lists. A 403 response changes nothing and goes straight to the listener; any other
     * failure is raised through RenbenorException with code 709 before the listener is reached.
     */
    public void startUpdateParamsAsync(final RequestResultsListener listener) throws RenbenorException
    {
        RequestResultsListener innerlistener = new RequestResultsListener() {

            @Override
            public void onComplete(ResponseResults results) throws RenbenorException
            {
                if (results.hasSucceeded()) {
                    mSessionData = (SessionData) results.getObjectValue(ResponseResults.ResponseParamName.SessionData);
                    mTabletDeliveryData = (TabletDeliveryData) results.getObjectValue(ResponseResults.ResponseParamName.TabletDeliveryInfoData);
                    filterEvents();
                }
                else if (results.getResponseCode() != ResponseResults.Http_Forbidden) {
                    RenbenorException.throwException(709,
                        "SessionsRequest failed with status code %d", results.getResponseCode());
                }

                // The listener gets the unchanged results whether the request succeeded or
                // returned 403.
                listener.onComplete(results); // pass on original results
            }
        };

        RenbenorClient.getInstance().startRequestVideoParameters(mDeliveryId, false, innerlistener);
    }

    /**
     * Stores the returned caption list and merges it into the caption events that filterEvents
     * built; a missing list leaves the events untouched.
     */
    public void startUpdateCaptions(final RequestResultsListener listener) throws RenbenorException
    {
        RequestResultsListener innerlistener = new RequestResultsListener() {

            @Override
            public void onComplete(ResponseResults results) throws RenbenorException
            {
                mCaptionDataList = (ArrayList<CaptionData>) results.getObjectValue(ResponseResults.ResponseParamName.CaptionDataList);
                addCaptionRequestEventsToList();

                listener.onComplete(results); // pass on original results
            }
        };

        RenbenorClient.getInstance().startRequestVideoCaptions(mDeliveryId, innerlistener);
    }

    /**
     * Returns null until session data has been loaded. A live session uses the first stream URL
     * from the delivery data. Otherwise the order of preference depends on the device: tablets try
     * the tablet, phone and then mp4 URL, while phones try the phone, mp4 and then tablet URL. For
     * example, a phone whose session has only mp4 and tablet URLs plays the mp4 one.
     */
    public Uri getPlaybackUri() throws RenbenorException
    {
        if (mSessionData == null) {
            return null;
        }

        String uriString;
        if (isLive()) {
            // It is safe to read mTabletDeliveryData here because it is set in the same callback
            // that sets mSessionData.
            if (mTabletDeliveryData.mDeliveryData.mStreams.isEmpty()) {
                RenbenorException.throwException(728,
                    "SessionData does not contain any streams");
            }
            else if (TextUtils.isEmpty(mTabletDeliveryData.mDeliveryData.mStreams.get(0).mStreamUrl)) {
                RenbenorException.throwException(728,
                    "SessionData does not contain a live stream url");
            }
            uriString = mTabletDeliveryData.mDeliveryData.mStreams.get(0).mStreamUrl;
            RenbenorLogger.instance().i(LOG_TAG, "Using live stream url for playback:\"%s\"", uriString);
        }
        else {
            if (RenbenorEnvironment.instance().isTablet()) {
                if (!TextUtils.isEmpty(mSessionData.mTabletVideoUrl)) {
                    uriString = mSessionData.mTabletVideoUrl;
                    RenbenorLogger.instance().i(LOG_TAG, "Using tablet video url for playback:\"%s\"", uriString);
                }
                else if (!TextUtils.isEmpty(mSessionData.mIosVideoUrl)) {
                    uriString = mSessionData.mIosVideoUrl;
                    RenbenorLogger.instance().i(LOG_TAG, "Using phone video url for playback:\"%s\"", uriString);
                }
                else {
                    uriString = mSessionData.mMp4Url;
                    RenbenorLogger.instance().i(LOG_TAG, "Using mp4 video url for playback:\"%s\"", uriString);
                }
            }
            else {
                if (!TextUtils.isEmpty(mSessionData.mIosVideoUrl)) {
                    uriString = mSessionData.mIosVideoUrl;
                    RenbenorLogger.instance().i(LOG_TAG, "Using phone video url for playback:\"%s\"", uriString);
                }
                else if (!TextUtils.isEmpty(mSessionData.mMp4Url)) {
                    uriString = mSessionData.mMp4Url;
                    RenbenorLogger.instance().i(LOG_TAG, "Using mp4 video url for playback:\"%s\"", uriString);
                }
                else {
                    uriString = mSessionData.mTabletVideoUrl;
                    RenbenorLogger.instance().i(LOG_TAG, "Using tablet video url for playback:\"%s\"", uriString);
                }
            }

            // An empty URL after all fallbacks is reported as code 729 while the session state is
            // "Processing", and as code 713 otherwise.
            if (TextUtils.isEmpty(uriString)) {
                if (isProcessing()) {
                    RenbenorException.throwException(729,
                        "SessionData does not contain a video url; it is still processing.");
                }
                else {
                    RenbenorException.throwException(713, "SessionData does not contain a video url.");
                }
                return null;
            }
        }

        return Uri.parse(uriString);
    }

    /**
     * The state check is exact and case-sensitive, unlike the matching of event target types.
     */
    public boolean isLive()
    {
        if (mSessionData != null && mSessionData.mState != null) {
            return mSessionData.mState.equals("Live");
        }
        return false;
    }

    private boolean isProcessing()
    {
        if (mSessionData != null && mSessionData.mState != null) {
            return mSessionData.mState.equals("Processing");
        }
        return false;
    }

    /**
     * Rebuilds all three lists from scratch, so caption events merged in by an earlier captions
     * request are lost when this runs again. Timestamps with negative times are skipped; a time of
     * exactly 0 is kept.
     */
    private void filterEvents()
    {
        mChapterEventsList = new ArrayList<ChapterEvent>();
        mThumbnailEventsList = new ArrayList<ThumbnailEvent>();
        mCaptionEventsList = new ArrayList<CaptionEvent>();

        if (mTabletDeliveryData != null && mTabletDeliveryData.mDeliveryData != null) {
            for (TimeStampData timestamp : mTabletDeliveryData.mDeliveryData.mTimeStamps) {
                if (timestamp.mTime >= 0.0) {
                    addEventToCorrectLists(timestamp);
                }
                else {
                    RenbenorLogger.instance().w(LOG_TAG, "Time for the event is 0");
                }
            }
        }

        // Each list is sorted by time in ascending order, as callers expect to read them.
        sortThumbnailEventList();
        sortChapterEventList();
        sortCaptionEventList();

        RenbenorLogger.instance().i(LOG_TAG, "Added %d chapter, %d thumbnail and %s caption events to lists",
            mChapterEventsList.size(), mThumbnailEventsList.size(), mCaptionEventsList.size());
    }

    /**
     * Collections.sort is stable, so events with equal times keep the order in which they were
     * added.
     */
    private void sortChapterEventList()
    {
        Collections.sort(mChapterEventsList, new Comparator<ChapterEvent>() {

            @Override
            public int compare(ChapterEvent x, ChapterEvent y)
            {
                return Double.compare(x.getTime(), y.getTime());
            }
        });
    }

    private void sortThumbnailEventList()
    {
        Collections.sort(mThumbnailEventsList, new Comparator<ThumbnailEvent>() {

            @Override
            public int compare(ThumbnailEvent x, ThumbnailEvent y)
            {
                return Double.compare(x.getTime(), y.getTime());
            }
        });
    }

    private void sortCaptionEventList()
    {
        Collections.sort(mCaptionEventsList, new Comparator<CaptionEvent>() {

            @Override
            public int compare(CaptionEvent x, CaptionEvent y)
            {
                return Double.compare(x.getTime(), y.getTime());
            }
        });
    }

    /**
     * Null and "Primary" types become chapters, "ObjectVideo" and "PowerPoint" become both
     * chapters and thumbnails, and the three transcript types become captions. Any other type is
     * dropped with a warning. Because matching ignores case, "powerpoint" also counts as a
     * PowerPoint event.
     */
    private void addEventToCorrectLists(TimeStampData timestamp)
    {
        if (timestamp.mEventTargetType == null) {
            /* Null EventTargetTypes are treated as chapters.
             */
            addChapterEvent(timestamp);
        }
        else if (timestamp.mEventTargetType.equalsIgnoreCase(EVENT_TARGET_TYPE_PRIMARY)) {

            /* "Primary" events are treated as chapters.
             */
            addChapterEvent(timestamp);
        }
        else if (timestamp.mEventTargetType.equalsIgnoreCase(EVENT_TARGET_TYPE_OBJECT_VIDEO)
                 || timestamp.mEventTargetType.equalsIgnoreCase(EVENT_TARGET_TYPE_POWERPOINT)) {

            /* Object videos and PowerPoints are treated as chapters and thumbnails
             */
            addChapterEvent(timestamp);
            // Unlike chapters, a thumbnail is added even when the caption is blank, so the
            // thumbnail list can hold entries that the chapter list does not.
            addThumbnailEvent(timestamp);
        }
        else if (timestamp.mEventTargetType.equalsIgnoreCase(EVENT_TARGET_TYPE_TRANSCRIPT)
                 || timestamp.mEventTargetType.equalsIgnoreCase(EVENT_TARGET_TYPE_MACHINE_TRANSCRIPT)
                 || timestamp.mEventTargetType.equalsIgnoreCase(EVENT_TARGET_TYPE_USER_CREATED_TRANSCRIPT)) {

            /* Transcripts go to the caption list.
             */
            addCaptionEvent(timestamp);
        }
        else {
            RenbenorLogger.instance().w(LOG_TAG, "Unknown event type");
        }
    }

    /**
     * Only timestamps with a caption that is not blank become caption events.
     */
    private void addCaptionEvent(TimeStampData timestamp)
    {
        if (hasNonEmptyCaption(timestamp)) {
            CaptionEvent captionEvent = new CaptionEvent(timestamp.mCaption, timestamp.mTime);
            mCaptionEventsList.add(captionEvent);
        }
    }

    private void addThumbnailEvent(TimeStampData timestamp)
    {
        ThumbnailEvent thumbnailEvent = new ThumbnailEvent(timestamp.mObjectPublicIdentifier,
            timestamp.mObjectSequenceNumber, timestamp.mTime);
        mThumbnailEventsList.add(thumbnailEvent);
    }

    private void addChapterEvent(TimeStampData timestamp)
    {
        if (hasNonEmptyCaption(timestamp)) {
            ChapterEvent chapterEvent = new ChapterEvent(timestamp.mCaption, timestamp.mTime);
            mChapterEventsList.add(chapterEvent);
        }
    }

    /**
     * A caption made only of whitespace, such as "  ", counts as empty.
     */
    private boolean hasNonEmptyCaption(TimeStampData timestamp)
    {
        return timestamp.mCaption != null && timestamp.mCaption.trim().length() > 0;
    }

    /**
     * Appends the caption request's entries to the caption list that filterEvents built. Only a
     * null caption is skipped here, so unlike timestamp captions, blank text is kept.
     */
    private void addCaptionRequestEventsToList()
    {
        if (mCaptionDataList != null) {
            for (CaptionData caption : mCaptionDataList) {
                if (caption.mCaption != null) {
                    CaptionEvent captionEvent = new CaptionEvent(caption.mCaption, caption.mTime);
                    mCaptionEventsList.add(captionEvent);
                }
            }

            RenbenorLogger.instance().i(LOG_TAG, "Final count: %d chapter, %d thumbnail and %s caption events",
                mChapterEventsList.size(), mThumbnailEventsList.size(), mCaptionEventsList.size());

            // The list is sorted again because the new entries were appended after the ones
            // already in time order.
            sortCaptionEventList();
        }
    }

    public int getVideoStartPositionMS()
    {
        return mStartPositionMS;
    }

    public SessionData getSessionData()
    {
        return mSessionData;
    }

    public TabletDeliveryData getTabletDeliveryData()
    {
        return mTabletDeliveryData;
    }

    /**
     * These getters return the stored lists themselves, which are null before the first successful
     * parameters request.
     */
    public ArrayList<ChapterEvent> getChapterEventList()
    {
        return mChapterEventsList;
    }

    public ArrayList<ThumbnailEvent> getThumbnailEventList()
    {
        return mThumbnailEventsList;
    }

    public ArrayList<CaptionEvent> getCaptionEventList()
    {
        return mCaptionEventsList;
    }

    public boolean hasCaptions()
    {
        // False while no delivery data has been loaded.
        return mTabletDeliveryData != null && mTabletDeliveryData.mDeliveryData.mHasCaptions;
    }

    /**
     * Returns the raw UI events or null; VideoUIEventList accepts either and treats null as an
     * empty list.
     */
    public ArrayList<EventData> getEventList()
    {
        if ((mTabletDeliveryData != null) && (mTabletDeliveryData.mTabletUIEventsData != null)) {
            return mTabletDeliveryData.mTabletUIEventsData.mEvents;
        }
        else {
            return null;
        }
    }

    /**
     * Uses only the first contributor's display name, and gives "" when there are no contributors,
     * no delivery data or no name.
     */
    public String getAuthorName()
    {
        String authorDisplayName = null;

        if ((mTabletDeliveryData != null) && (mTabletDeliveryData.mDeliveryData != null)) {
            ArrayList<ContributorData> contributorDataList = mTabletDeliveryData.mDeliveryData.mContributors;

            if ((contributorDataList != null) && (contributorDataList.size() > 0)) {
                // Only return first author name
                authorDisplayName = contributorDataList.get(0).mDisplayName;
            }
        }

        return (authorDisplayName == null) ? "" : authorDisplayName;
    }

    /**
     * Gives "" instead of null when there is no session or the session has no name.
     */
    public String getVideoTitle()
    {
        if (mSessionData == null) {
            return "";
        }

        String videoTitle = mSessionData.mName;
        return (videoTitle == null) ? "" : videoTitle;
    }

    /**
     * Returns the start time string as the server sent it, or null before the session data is
     * loaded.
     */
    public String getVideoStartTime()
    {
        if (mSessionData == null) {
            return null;
        }

        return mSessionData.mStartTime;
    }
}
