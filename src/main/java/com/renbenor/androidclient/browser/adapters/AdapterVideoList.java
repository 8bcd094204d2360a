package com.renbenor.androidclient.browser.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renbenor.androidapp.R;
import com.renbenor.androidclient.activity.ActivityBase;
import com.renbenor.androidclient.activity.OfflineVideosActivity;
import com.renbenor.androidclient.browser.data.VideoListItemData;
import com.renbenor.androidclient.browser.data.VideoListItemInfo;
import com.renbenor.androidclient.common.RenbenorAdapterBase;
import com.renbenor.androidclient.communication.RenbenorClient;
import com.renbenor.androidclient.communication.RenbenorDLManager;
import com.renbenor.androidclient.data.AppParameters;
import com.renbenor.androidclient.data.parsing.GetSessionsContext;
import com.renbenor.androidclient.data.parsing.GetSessionsData_5_7;
import com.renbenor.androidclient.data.parsing.GetSessionsData_5_7.SessionStatus;
import com.renbenor.androidclient.util.RenbenorEnvironment;
import com.renbenor.androidclient.util.RenbenorException;
import com.renbenor.androidclient.util.RenbenorLogger;
import com.renbenor.androidclient.util.RenbenorLoginManager;
import com.renbenor.androidclient.util.RenbenorTimeUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Adapter to populate video list.
 */
public class AdapterVideoList extends RenbenorAdapterBase {
    private static final String LOG_TAG = "AdapterVideoList";

    private Context mContext;

    /**
     * List of date separators.
     */
    private static String[] sSeparatorNames;

    /**
     * List of video items and separators.
     */
    private ArrayList<VideoListItemInfo> mItems;

    /**
     * Raw unfiltered list of sessions
     */
    private List<GetSessionsData_5_7> mSessionsData;

    /**
     * Boolean denoting whether all videos have been loaded yet.
     */
    private boolean mHasAllData;

    /**
     * The search query the list was loaded with, if any.
     */
    private String mQueryString;

    /**
     * Boolean denoting whether the adapter shows downloaded (offline) videos.
     */
    private boolean mIsOfflineMode;

    private RenbenorDLManager mDownloadManager;


    /**
     * Default constructor.
     */
    public AdapterVideoList(Context context) {
        // The separator labels are read once per process into this static array and shared by
        // every adapter instance.
        if (sSeparatorNames == null) {
            sSeparatorNames = ActivityBase.getAppContext()
                    .getResources().getStringArray(R.array.DateSeparatorValues);
        }

        mContext = context;
        mDownloadManager = RenbenorDLManager.getInstance();
    }

    /**
     * Sets the list of GetSessionData_5_7 objects forming the video list/
     *
     * @param sessionsData list of GetSessionData_5_7 objects.
     * @param hasAllData   boolean denoting whether all videos have been loaded yet.
     * @param addSeparator boolean denoting whether to add date separators to the list view.
     *                     General rule is video list should have dates separators and search list should not.
     * @param queryString  the search query the list was loaded with, if any.
     */
    public void setItems(List<GetSessionsData_5_7> sessionsData, boolean hasAllData, boolean addSeparator, String queryString) {
        mHasAllData = hasAllData;
        mQueryString = queryString;

        if (sessionsData != null) {
            // The copy keeps mSessionsData, which mSessionIndex points into, from being reordered
            // or resized through the caller's list.
            mSessionsData = new ArrayList(sessionsData);
            mItems = makeFilteredList();

            // Dividers need the sorted order; without them the list stays in the order received.
            if (addSeparator) {
                sortItems();

                addDateDividers();
            }
        } else {
            // With null data, getCount and getItemViewType yield only the trailing progress or 'no
            // videos' row.
            mItems = null;
        }

        notifyDataSetChanged();
    }

    /**
     * Adds date dividers between the items in the list.
     */
    private void addDateDividers() {
        DATE_SECTION lastAddedDivider = null;
        // Never compared while still -1: the first PreviousMonths item always starts a new
        // section, and that records its month before any month comparison runs.
        int lastAddedMonthDivider = -1;

        ArrayList<VideoListItemInfo> newList = new ArrayList<VideoListItemInfo>();

        // Requires mItems sorted newest first, so that each section forms a single run. A divider
        // is emitted when the run changes, and inside PreviousMonths one more is emitted per
        // calendar month. E.g. today, today, a March item, a February item gives Today, a, b,
        // PreviousMonths(March), c, PreviousMonths(February), d.
        for (int i = 0; i < mItems.size(); i++) {
            VideoListItemInfo curItem = mItems.get(i);

            DATE_SECTION listDivider = findDateSectionForItem(curItem);
            boolean sectionChanged = listDivider != lastAddedDivider;
            boolean shouldCheckForMonthSwitch = !sectionChanged && listDivider == DATE_SECTION.DateSectionPreviousMonths;
            boolean monthChanged = shouldCheckForMonthSwitch && monthChangedFromLast(curItem, lastAddedMonthDivider);
            boolean shouldAddDivider = sectionChanged || monthChanged;

            if (shouldAddDivider) {
                // If moving into older months, add month dividers
                if (listDivider == DATE_SECTION.DateSectionPreviousMonths) {
                    lastAddedMonthDivider = getItemMonthYear(curItem);
                }

                // A separator carries only dateSection and leaves videoListItemData unset;
                // isVideoItem tells separators from video rows by that field.
                VideoListItemInfo separator = new VideoListItemInfo();
                separator.dateSection = listDivider;

                newList.add(separator);

                lastAddedDivider = listDivider;
            }

            newList.add(curItem);
        }

        // The growth in size equals the number of separators inserted.
        RenbenorLogger.instance().d(LOG_TAG, "Added %d dividers to the video list", newList.size() - mItems.size());

        mItems = newList;
    }

    private boolean monthChangedFromLast(VideoListItemInfo item, int lastMonth) {
        return getItemMonthYear(item) != lastMonth;
    }

    private int getItemMonthYear(VideoListItemInfo item) {
        int monthNumber = item.videoListItemData.mDate.get(Calendar.MONTH);
        int yearNumber = item.videoListItemData.mDate.get(Calendar.YEAR);
        // Gives each calendar month a distinct, increasing number. Calendar.MONTH is zero-based,
        // so March 2023 is 2 + 2023 * 12 = 24278 and April 2023 is 24279.
        return monthNumber + (yearNumber * 12);
    }

    /**
     * Finds the date section that a given item belongs in.
     *
     * @param item The VideoItem to find the date section for
     * @return The date section that item belongs in.
     */
    private DATE_SECTION findDateSectionForItem(VideoListItemInfo item) {
        Calendar itemDate = item.videoListItemData.mDate;
        Calendar now = Calendar.getInstance();

        // Checks run from narrowest to widest and the first match wins, so an item from yesterday
        // is never labeled ThisWeek.
        if (sameDate(itemDate, now)) {
            return DATE_SECTION.DateSectionToday;
        }

        Calendar dateYesterday = (Calendar) now.clone();
        // Calendar.add rolls over month and year boundaries, so on 1 March this gives the last day
        // of February.
        dateYesterday.add(Calendar.DAY_OF_MONTH, -1);

        if (sameDate(itemDate, dateYesterday)) {
            return DATE_SECTION.DateSectionYesterday;
        }

        Calendar dateLastWeek = (Calendar) now.clone();
        dateLastWeek.add(Calendar.DAY_OF_MONTH, -7);

        // A rolling seven days back from this moment, not a calendar week. An item from late last
        // month within that span counts as ThisWeek, and so does a later date that is not today.
        if (itemDate.after(dateLastWeek)) {
            return DATE_SECTION.DateSectionThisWeek;
        }

        Calendar startMonth = (Calendar) now.clone();
        // Setting the day to 1 leaves month and year unchanged, so this compares against the
        // current calendar month.
        startMonth.set(Calendar.DAY_OF_MONTH, 1);

        if (startMonth.get(Calendar.MONTH) == itemDate.get(Calendar.MONTH) &&
                startMonth.get(Calendar.YEAR) == itemDate.get(Calendar.YEAR)) {
            return DATE_SECTION.DateSectionThisMonth;
        }

        return DATE_SECTION.DateSectionPreviousMonths;
    }

    private boolean sameDate(Calendar calendarA, Calendar calendarB) {
        // Each Calendar is read in its own time zone; YEAR together with DAY_OF_YEAR identifies
        // one calendar day.
        return (calendarA.get(Calendar.YEAR) == calendarB.get(Calendar.YEAR) &&
                calendarA.get(Calendar.DAY_OF_YEAR) == calendarB.get(Calendar.DAY_OF_YEAR));
    }

    /**
     * Sorts the items in {@link #mItems}, newest first.
     */
    private void sortItems() {
        // Collections.sort is stable. Search-context children carry their parent's date, so they
        // stay directly after their parent and in their original order, even when other sessions
        // share the same date.
        Collections.sort(mItems, new Comparator<VideoListItemInfo>() {
            @Override
            public int compare(VideoListItemInfo a, VideoListItemInfo b) {
                return b.videoListItemData.mDate.compareTo(a.videoListItemData.mDate);
            }
        });
    }


    private ArrayList<VideoListItemInfo> makeFilteredList() {
        ArrayList<VideoListItemInfo> items = new ArrayList(mSessionsData.size());
        for (int i = 0; i < mSessionsData.size(); i++) {
            GetSessionsData_5_7 data = mSessionsData.get(i);

            //Don't add items that are being downloaded
            if (mIsOfflineMode) {
                // In offline mode, sessions still being downloaded are left out. setToOffline must
                // be called before setItems for this filter to apply.
                if (mDownloadManager.isActiveDownload(data.mDeliveryID)) {
                    continue;
                }
            }

            if (!isValidSession(data)) {
                continue;
            }

            VideoListItemData itemData = new VideoListItemData();
            itemData.mUrl = data.mThumbUrl;
            itemData.mSessionName = data.mSessionName;
            itemData.mDuration = data.mDuration;
            itemData.mFolderName = data.mFolderName;
            itemData.mDeliveryID = data.mDeliveryID;
            itemData.mDate = RenbenorTimeUtils.parseJSONTime(data.mStartTime);
            itemData.mUserName = getUserName(data);
            itemData.mIsChildItem = false;
            itemData.mStatus = data.mStatus;
            itemData.mMostRecentViewPosition = data.mMostRecentViewPosition;
            itemData.mPodcastUrl = data.mIosVideoUrl;
            itemData.mHasCaptions = data.mHasCaptions;
            // This indexes the unfiltered mSessionsData, not mItems. Skipped sessions, child rows
            // and separators all shift list positions, and setupDownloadButton uses this index to
            // fetch the raw session that downloadSession needs.
            itemData.mSessionIndex = i;
            itemData.mIsDownloadAvailable = data.mIsDownloadAvailable;

            addNewItem(items, itemData);

            if (data.mContext != null) {
                for (GetSessionsContext context : data.mContext) {
                    VideoListItemData subitemData = new VideoListItemData();
                    subitemData.mSessionName = context.mContext;
                    subitemData.mTime = context.mTime;
                    subitemData.mUrl = context.mThumbUrl;
                    // Children copy the parent's delivery ID, date and download flag. That way
                    // they sort and fall into the same date section as the parent, and offline
                    // thumbnails resolve to the parent session.
                    subitemData.mDeliveryID = itemData.mDeliveryID;
                    subitemData.mDate = itemData.mDate;
                    subitemData.mIsChildItem = true;
                    subitemData.mIsDownloadAvailable = itemData.mIsDownloadAvailable;

                    addNewItem(items, subitemData);
                }
            }
        }

        return items;
    }

    private void addNewItem(ArrayList<VideoListItemInfo> items, VideoListItemData data) {
        VideoListItemInfo item = new VideoListItemInfo();
        item.videoListItemData = data;

        items.add(item);
    }

    /**
     * Checks if a session is valid and should be shown in the list
     *
     * @param data return data for the session
     * @return true if it should be shown, false if it should not
     */
    private boolean isValidSession(GetSessionsData_5_7 data) {
        // Only COMPLETED and LIVE sessions are listed. A completed session also needs at least one
        // of the iOS or tablet video URLs.
        if (data.mStatus != SessionStatus.COMPLETED.getValue() && data.mStatus != SessionStatus.LIVE.getValue()) {
            RenbenorLogger.instance().v(LOG_TAG, "Ignoring session %s as the status is set to %d", data.toString(), data.mStatus);

            return false;
        }

        // Live sessions are valid without a video url
        if (data.mStatus == SessionStatus.LIVE.getValue()) {
            return true;
        }

        if (data.mIosVideoUrl == null && data.mTabletVideoUrl == null) {
            RenbenorLogger.instance().v(LOG_TAG, "Ignoring session %s as no video url is available yet", data.toString());

            return false;
        }

        return true;
    }


    @Override
    public int getCount() {
        // One extra trailing row while loading, or when fully loaded with no items. E.g. 10 items
        // still loading gives 11, 0 items fully loaded gives 1, and 10 items fully loaded gives
        // 10.
        int itemsSize = mItems != null ? mItems.size() : 0;

        // If we haven't gotten all the data yet, we will need a progress bar at the bottom to indicate more items are loading
        itemsSize = (!mHasAllData || (itemsSize == 0 && mHasAllData)) ? itemsSize + 1 : itemsSize;

        // Returns size of mItems plus 1 for either progress bar or 'No Videos' to show at end of list.
        return itemsSize;
    }

    @Override
    public Object getItem(int position) {
        return getVideoListItem(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the ID, so IDs change whenever setItems reorders or filters
        // the list.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Five row types come from getItemViewType: 0 top-level video, 1 search-context child, 2
        // date separator, 3 progress row, 4 empty-list row. Every returned type must stay below
        // this count.
        return 5;
    }

    @Override
    public int getItemViewType(int position) {
        // If data is loaded and no items exist then we return view type for empty list.
        if(mHasAllData && (mItems == null || mItems.size() == 0)) {
            return 4;
        }

        // If more data is pending and the position is past the items, return view type for the progress bar.
        if((mItems == null || position == mItems.size()) && !mHasAllData) {
            return 3;
        }

        VideoListItemInfo itemInfo = mItems.get(position);

        if(isVideoItem(itemInfo)) {
            if(itemInfo.videoListItemData.mIsChildItem) {
                return 1;
            } else {
                return 0;
            }
        } else {
            return 2;
        }
    }

    /**
     * Gets video list item at given position
     *
     * @param pos position
     * @return VideoListItemInfo item. If item does not exist then null.
     */
    public VideoListItemInfo getVideoListItem(int pos) {
        // Returns null for the trailing progress or 'no videos' position and for any position out
        // of range.
        VideoListItemInfo item;

        // Check if data is present at given position
        if (mItems != null && pos >= 0 && pos < mItems.size()) {
            item = mItems.get(pos);
        } else {
            // No data is present at given position we return null.
            item = null;
        }

        return item;
    }

    @Override
    public View getView(final int pos, View convertView, ViewGroup parent) {
        // Checked before the view-type rules: in offline mode an empty list shows the blank
        // offline page in place of the 'no videos' or progress row.
        if ((mItems == null || mItems.size() == 0) && mIsOfflineMode) {
            // If offline mode and we have no downloaded videos, show blank page
            if (convertView == null) {
                convertView = ActivityBase.getCurrentActivity().getLayoutInflater()
                        .inflate(R.layout.item_browser_video_list_no_offline_videos, parent, false);
                Typeface materialFont = Typeface.createFromAsset(mContext.getAssets(), "MaterialIcons-Regular.ttf");
                TextView noOfflineVideosIcon = (TextView) convertView.findViewById(R.id.Offline_NoVideos_Icon);
                noOfflineVideosIcon.setTypeface(materialFont);
            }

            return convertView;
        } else if (!((mItems == null || mItems.size() == 0) && mHasAllData) && !((mItems == null || pos == mItems.size()) && !mHasAllData)) {
            // Reached only when neither the empty-list test nor the progress-row test from
            // getItemViewType holds, so pos indexes a real item. These tests and the ones in
            // getItemViewType must change together, or recycled views will not match their row
            // type.
            VideoListItemInfo curItemInfo = mItems.get(pos);

            // If view is a video item cast to VideoListItemData otherwise it is an item for separator.
            if (isVideoItem(curItemInfo)) {
                if (curItemInfo.videoListItemData.mIsChildItem) {
                    // Inflated only when null. The list hands back a recycled view of the same
                    // type from getItemViewType, so its layout already matches and only its fields
                    // need refreshing.
                    if (convertView == null) {
                        convertView = ActivityBase.getCurrentActivity().getLayoutInflater()
                                .inflate(R.layout.item_browser_video_list_subitem, parent, false);
                    }

                    fillInVideoSubitemFields(convertView, curItemInfo);
                } else {
                    if (convertView == null) {
                        convertView = ActivityBase.getCurrentActivity().getLayoutInflater()
                                .inflate(R.layout.item_browser_video_list, parent, false);
                    }

                    fillInVideoFields(convertView, curItemInfo);
                    // Only top-level rows get download controls. Child rows never set
                    // mSessionIndex, which setupDownloadButton depends on.
                    setupDownloadButton(pos, convertView, curItemInfo);
                }
            } else {
                // Items at separator positions are set as item_browser_video_list_separator
                if (convertView == null) {
                    convertView = ActivityBase.getCurrentActivity().getLayoutInflater()
                            .inflate(R.layout.item_browser_video_list_separator, parent, false);
                }

                fillInSeparatorFields(convertView, curItemInfo, pos);
            }
        } else {
            // We return view for progress bar or no videos for the end of the list at given position.
            if (convertView == null) {
                if (mHasAllData) {
                    convertView = ActivityBase.getCurrentActivity().getLayoutInflater()
                            .inflate(R.layout.item_browser_video_list_no_videos, parent, false);
                } else {
                    convertView = ActivityBase.getCurrentActivity().getLayoutInflater()
                            .inflate(R.layout.item_browser_video_list_progress, parent, false);
                }
            }
            // A recycled row shows the current query too.
            if (mHasAllData) {
                TextView noVideosText = (TextView) convertView.findViewById(R.id.Browser_NoVideos);
                noVideosText.setText(Html.fromHtml((mQueryString != null && mQueryString.length() != 0)
                        ? RenbenorEnvironment.instance().getStringFromResources(R.string.video_list_no_results_search, mQueryString)
                        : RenbenorEnvironment.instance().getStringFromResources(R.string.video_list_no_results)));
            }
        }

        return convertView;
    }

    /**
     * Initializes and sets up the relevant elements of the download UI based on the
     * current download state of the video.
     *
     * @param position The position of the video in the video list.
     * @param convertView The view of the video item.
     * @param curItemInfo The VideoListItemInfo object.
     */
    private void setupDownloadButton(final int position, final View convertView, final VideoListItemInfo curItemInfo) {
        final Button downloadButton = (Button) convertView.findViewById(R.id.Offline_Download_Button);
        final Button cancelButton = (Button) convertView.findViewById(R.id.Offline_Cancel_Button);
        final Button deleteButton = (Button) convertView.findViewById(R.id.Offline_Delete_Button);
        final ProgressBar progressBar = (ProgressBar) convertView.findViewById(R.id.Download_Progressbar);
        final TextView downloadCompleteText = (TextView) convertView.findViewById(R.id.Download_Complete_TextView);
        final Button doneButton = (Button) convertView.findViewById(R.id.Offline_Done_Button);

        // Get the appropriate values of the correct video item.
        final VideoListItemInfo itemInfo = getVideoListItem(position);
        final GetSessionsData_5_7 data = mSessionsData.get(itemInfo.videoListItemData.mSessionIndex);
        final String deliveryId = itemInfo.videoListItemData.mDeliveryID;
        boolean isDownloadActive = mDownloadManager.isActiveDownload(deliveryId);

        // Setup the initial view of the offline elements based on the current
        // download state.
        setupOfflineViews(convertView, curItemInfo, isDownloadActive, false, false);

        // Download listener to handle updating the view based on the download progress.
        final RenbenorDLManager.Listener updateListener = new RenbenorDLManager.Listener() {
            @Override
            public void onDownloadComplete() {
                setupOfflineViews(convertView, curItemInfo, false, true, false);
                // A failure to move the finished file is only logged; the row still shows the
                // completed state.
                try {
                    mDownloadManager.moveDownloadedSession(curItemInfo.videoListItemData.mDeliveryID);
                } catch (Exception e) {
                    RenbenorLogger.instance().e(LOG_TAG, "Unable to move file to internal storage.");
                }

            }

            @Override
            public void onDownloadError() {
                setupOfflineViews(convertView, curItemInfo, false, false, true);
            }

            @Override
            public void onDownloadPercentageProgress(int downloadPercentage) {
                progressBar.setProgress(downloadPercentage);
            }
        };

        // Add listener for currently active downloads so we can track progress and
        // update the video list UI.
        if (isDownloadActive) {
            // Only an already running download gets the listener attached here, so a row rebuilt
            // mid-download keeps showing progress. A new download passes the listener to
            // downloadSession instead.
            mDownloadManager.addDownloadListener(deliveryId, updateListener);
        }

        // If the user presses cancel, cancel the download and return to the view
        // for non-active downloads.
        View.OnClickListener cancelDownloadButtonListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The delivery ID is read again from the position at the time of the click.
                String deliveryId = getVideoListItem(position).videoListItemData.mDeliveryID;
                RenbenorLogger.instance().d(LOG_TAG, "Canceling video " + position + " " + deliveryId);
                mDownloadManager.cancelDownload(deliveryId);
                setupOfflineViews(convertView, curItemInfo, false, false, false);
            }
        };

        // If the user presses download, switch to the downloading view and start the
        // download with the update listener.
        View.OnClickListener downloadButtonListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setupOfflineViews(convertView, curItemInfo, true, false, false);
                mDownloadManager.downloadSession(deliveryId, data, updateListener);
            }
        };

        // If the user presses delete, ask for confirmation and delete the downloaded session.
        final View.OnClickListener deleteDownloadButtonListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ask for confirmation if user is actually sure they want to delete the video
                new AlertDialog.Builder(mContext)
                        .setMessage(mContext.getString(R.string.confirm_offline_delete_message, itemInfo.videoListItemData.mSessionName))
                        .setPositiveButton(R.string.confirm_offline_delete_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // mContext must be an OfflineVideosActivity here; the delete
                                // button is made visible only in offline mode.
                                mDownloadManager.deleteSession(deliveryId);
                                ((OfflineVideosActivity) mContext).refresh();
                            }
                        })
                        .setNegativeButton(android.R.string.no, null)
                        .show();
            }
        };

        cancelButton.setOnClickListener(cancelDownloadButtonListener);
        downloadButton.setOnClickListener(downloadButtonListener);
        deleteButton.setOnClickListener(deleteDownloadButtonListener);
    }

    /**
     * Fills in the separator text in the separator views.
     *
     * @param view     Parent view.
     * @param itemInfo Item info containing date of video
     * @param position Position of the video item in the item array
     */
    private void fillInSeparatorFields(View view, VideoListItemInfo itemInfo, int position) {
        TextView text = (TextView) view.findViewById(R.id.Browser_VideoItemSeparatorText);

        // A month divider takes its label from the item at position + 1. addDateDividers always
        // appends the item that triggered a divider right after it, so that index exists and holds
        // the month being labeled.
        if (itemInfo.dateSection != DATE_SECTION.DateSectionPreviousMonths) {
            text.setText(getSectionName(itemInfo.dateSection));
        } else {
            // Item will have month/year as its data when date section is DateSectionPreviousMonths hence using
            // calendarToFormattedYearMonth function instead of calendarToFormattedDate
            text.setText(RenbenorTimeUtils.calendarToFormattedYearMonth(mItems.get(position + 1).videoListItemData.mDate));
        }
    }

    private String getSectionName(DATE_SECTION dateSection) {
        return sSeparatorNames[dateSection.ordinal()];
    }

    /**
     * Fills in the fields of the passed in item view
     *
     * @param view     Parent view.
     * @param itemInfo Item info containing descriptive details of this session.
     */
    private void fillInVideoFields(View view, VideoListItemInfo itemInfo) {
        VideoListItemData itemData = itemInfo.videoListItemData;

        TextView sessionNameTextView = (TextView) view.findViewById(R.id.Browser_VideoTitle);
        TextView sessionDateTextView = (TextView) view.findViewById(R.id.Browser_VideoDate);
        TextView folderNameTextView = (TextView) view.findViewById(R.id.Browser_VideoFolder);
        TextView userNameTextView = (TextView) view.findViewById(R.id.Browser_VideoOwner);
        View userNameContainer = view.findViewById(R.id.Browser_VideoOwnerContainer);
        TextView durationTextView = (TextView) view.findViewById(R.id.Browser_VideoDuration);
        TextView liveIndicator = (TextView) view.findViewById(R.id.Browser_VideoLiveBadge);
        final ImageView thumbnailImageView = (ImageView) view.findViewById(R.id.Browser_VideoThumbnailImage);
        final Button offlineDownloadButton = (Button) view.findViewById(R.id.Offline_Download_Button);
        final Button offlineDoneButton = (Button) view.findViewById(R.id.Offline_Done_Button);
        final Button offlineCancelButton = (Button) view.findViewById(R.id.Offline_Cancel_Button);
        final Button deleteDownloadButton = (Button) view.findViewById(R.id.Offline_Delete_Button);
        final Button offlineErrorButton = (Button) view.findViewById(R.id.Offline_Error_Button);
        final TextView hasCaptionsIndicator = (TextView) view.findViewById(R.id.Browser_VideoHasCaptions);

        Typeface materialFont = Typeface.createFromAsset(mContext.getAssets(), "MaterialIcons-Regular.ttf");

        offlineDownloadButton.setTypeface(materialFont);
        liveIndicator.setTypeface(materialFont);
        offlineCancelButton.setTypeface(materialFont);
        deleteDownloadButton.setTypeface(materialFont);
        offlineDoneButton.setTypeface(materialFont);
        offlineErrorButton.setTypeface(materialFont);
        hasCaptionsIndicator.setTypeface(materialFont);

        if (itemData.mHasCaptions) {
            hasCaptionsIndicator.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the indicator's space, so the row layout stays the same with or
            // without captions.
            hasCaptionsIndicator.setVisibility(View.INVISIBLE);
        }

        showHighlightedText(sessionNameTextView, itemData.mSessionName);

        sessionDateTextView.setText(RenbenorTimeUtils.calendarToFormattedDate(itemData.mDate));

        setupProgressBar(view, itemData);

        showHighlightedText(folderNameTextView, itemData.mFolderName);

        if (itemData.mUserName != null) {
            userNameTextView.setText(itemData.mUserName);
        } else {
            userNameTextView.setText("");
        }

        // Live sessions show the live label and placeholder in place of a duration.
        if (itemData.mStatus == SessionStatus.LIVE.getValue()) {
            durationTextView.setText(R.string.video_list_live);
            liveIndicator.setVisibility(View.VISIBLE);
            thumbnailImageView.setBackground(mContext.getResources().getDrawable(R.drawable.browser_video_live_placeholder));
        } else {
            liveIndicator.setVisibility(View.GONE);
            durationTextView.setText(RenbenorTimeUtils.formatDoubleTime(itemData.mDuration, false));
            thumbnailImageView.setBackground(mContext.getResources().getDrawable(R.drawable.browser_video_ondemand_placeholder));
        }

        // In offline mode the thumbnail comes from the downloaded session's local file, not from
        // the network.
        if (mIsOfflineMode) {
            // Set the thumbnail to the locally downloaded session thumb.
            thumbnailImageView.setImageURI(Uri.parse(mDownloadManager.pathForSessionThumb(itemData.mDeliveryID)));
        } else {
            startThumbnailDownload(thumbnailImageView, itemData.mUrl);
        }
    }

    private void setupProgressBar(View view, VideoListItemData itemData) {
        // Setup progress bar
        View progressView = view.findViewById(R.id.Browser_VideoProgressView);
        View progressBar = view.findViewById(R.id.Browser_VideoProgressBar);

        // The progress view is invisible when there is no recent view position
        boolean shouldHide = Double.isNaN(itemData.mMostRecentViewPosition) || itemData.mMostRecentViewPosition == 0;

        // INVISIBLE rather than GONE keeps the space reserved, so rows line up whether or not
        // progress shows.
        progressView.setVisibility(shouldHide ? View.INVISIBLE : View.VISIBLE);

        float height = mContext.getResources().getDimension(R.dimen.video_list_progress_height);
        // The fraction of the session already watched. E.g. 30 s of 120 s gives 0.25, so the bar
        // spans a quarter of video_list_progress_width. It is computed even when the view is
        // hidden.
        double progressPercent = itemData.mMostRecentViewPosition / itemData.mDuration;
        float width = mContext.getResources().getDimension(R.dimen.video_list_progress_width) * (float) progressPercent;

        progressBar.setLayoutParams(new LinearLayout.LayoutParams((int) width, (int) height));
    }

    /**
     * Setup the offline elements based on whether we are currently downloading,
     * have successfully completed the download or got an error.
     *
     * @param view The view of the item.
     * @param itemInfo The VideoListItemInfo object.
     * @param isDownloading Whether the download is currently in progress.
     * @param success Whether the download completed successfully.
     * @param failed Whether the download failed.
     */
    private void setupOfflineViews(View view, VideoListItemInfo itemInfo, boolean isDownloading, boolean success, boolean failed) {
        try {
            // Disable downloading if user is no longer logged in
            if (!RenbenorLoginManager.instance().isUserLoggedIn()) {
                // This setting is shared by every row. Once the user is logged out, offline
                // downloads are turned off in AppParameters, which hides the download button
                // through the isDownloadable check below.
                AppParameters.getInstance().setOfflineDownloadsEnabled(false);
            }
        } catch (RenbenorException e) {
            // If the login check throws, the setting is left unchanged and the views are still
            // updated.
            RenbenorLogger.instance().i(LOG_TAG, "Unable to check whether user is logged in.");
        }

        final Button offlineDownloadButton = (Button) view.findViewById(R.id.Offline_Download_Button);
        final Button offlineDoneButton = (Button) view.findViewById(R.id.Offline_Done_Button);
        final Button offlineCancelButton = (Button) view.findViewById(R.id.Offline_Cancel_Button);
        final Button deleteDownloadButton = (Button) view.findViewById(R.id.Offline_Delete_Button);
        final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.Download_Progressbar);
        final View videoOwnerView = view.findViewById(R.id.Browser_VideoOwnerContainer);
        final View downloadComplete = view.findViewById(R.id.Download_Complete);
        final Button offlineErrorButton = (Button) view.findViewById(R.id.Offline_Error_Button);
        final TextView downloadCompleteText = (TextView) view.findViewById(R.id.Download_Complete_TextView);

        // setProgressTintList exists only from API 21; older versions tint the progress drawable
        // with a color filter instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            progressBar.setProgressTintList(ColorStateList.valueOf(mContext.getResources().getColor(R.color.download_progress_color)));
        } else {
            progressBar.getProgressDrawable().setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
        }

        // Offline mode overrides every download state; only the delete button shows.
        if (mIsOfflineMode) {
            // Viewing offline videos - only show delete button
            offlineDownloadButton.setVisibility(View.GONE);
            offlineDoneButton.setVisibility(View.GONE);
            offlineErrorButton.setVisibility(View.GONE);
            offlineCancelButton.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            deleteDownloadButton.setVisibility(View.VISIBLE);
            downloadComplete.setVisibility(View.GONE);
        } else if (itemInfo.videoListItemData.mStatus == SessionStatus.LIVE.getValue()) {
            // Don't show offline options for live items
            offlineDownloadButton.setVisibility(View.GONE);
            offlineDoneButton.setVisibility(View.GONE);
            offlineErrorButton.setVisibility(View.GONE);
            offlineCancelButton.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            deleteDownloadButton.setVisibility(View.GONE);
            downloadComplete.setVisibility(View.GONE);
        } else {
            // Viewing browser videos - show download buttons
            deleteDownloadButton.setVisibility(View.GONE);
            if (isDownloading) {
                // We are downloading the file, display cancel button and progress bar
                offlineDownloadButton.setVisibility(View.GONE);
                offlineDoneButton.setVisibility(View.GONE);
                offlineErrorButton.setVisibility(View.GONE);
                videoOwnerView.setVisibility(View.GONE);
                offlineCancelButton.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
            } else {
                // We are not currently downloading
                // Hide cancel button and progress bar
                offlineCancelButton.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);

                if (success) {
                    // If we just successfully finished the download, display green check mark and completed text
                    videoOwnerView.setVisibility(View.GONE);
                    downloadComplete.setVisibility(View.VISIBLE);
                    offlineDoneButton.setVisibility(View.VISIBLE);
                    offlineErrorButton.setVisibility(View.GONE);
                    downloadCompleteText.setText(R.string.offline_download_finished);
                    // remove the green check mark after 10 seconds
                    Handler handler = new Handler(mContext.getMainLooper());
                    // Posted on the main looper so the reset runs on the UI thread. After 10000 ms
                    // (10 s) the owner line returns and the completion banner hides.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            videoOwnerView.setVisibility(View.VISIBLE);
                            downloadComplete.setVisibility(View.GONE);
                        }
                    }, 10000);
                } else if (failed) {
                    // If we just tried to download and got an error, display the error message
                    videoOwnerView.setVisibility(View.GONE);
                    downloadComplete.setVisibility(View.VISIBLE);
                    offlineErrorButton.setVisibility(View.VISIBLE);
                    offlineDoneButton.setVisibility(View.GONE);
                    downloadCompleteText.setText(R.string.offline_download_failed);
                    Handler handler = new Handler(mContext.getMainLooper());
                    // remove the error message after 10 seconds
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            videoOwnerView.setVisibility(View.VISIBLE);
                            downloadComplete.setVisibility(View.GONE);
                            offlineErrorButton.setVisibility(View.GONE);
                        }
                    }, 10000);
                } else {
                    // The download isn't active or we have just come back to the video list
                    // after the download completed or failed.
                    videoOwnerView.setVisibility(View.VISIBLE);
                    downloadComplete.setVisibility(View.GONE);
                    offlineDoneButton.setVisibility(View.GONE);
                    offlineErrorButton.setVisibility(View.GONE);
                }

                // Show download button if this session is eligible for download
                boolean isDownloadable = itemInfo.videoListItemData.mIsDownloadAvailable
                        && AppParameters.getInstance().hasOfflineDownloadsEnabled()
                        && !mDownloadManager.downloadMetadataExists(itemInfo.videoListItemData.mDeliveryID);

                // Shown only when the session allows download, offline downloads are enabled, and
                // no download metadata exists yet for this delivery. Existing metadata means the
                // session is already downloaded, so the done button shows instead.
                if (isDownloadable) {
                    offlineDownloadButton.setVisibility(View.VISIBLE);
                    offlineDownloadButton.setEnabled(true);
                } else {
                    offlineDownloadButton.setVisibility(View.GONE);
                    offlineDownloadButton.setEnabled(false);

                    // Show a done button if file is already downloaded
                    if (mDownloadManager.downloadMetadataExists(itemInfo.videoListItemData.mDeliveryID)) {
                        offlineDoneButton.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }


    /**
     * Fills in the information in this child item view based on a piece of search context.
     *
     * @param view     Parent view.
     * @param itemInfo Item info containing descriptive details of this session.
     */
    private void fillInVideoSubitemFields(View view, VideoListItemInfo itemInfo) {
        VideoListItemData itemData = itemInfo.videoListItemData;

        TextView timeToSeekTextView = (TextView) view.findViewById(R.id.Browser_VideoTimeToSeek);
        TextView searchTermTextView = (TextView) view.findViewById(R.id.Browser_VideoSearchTerm);
        ImageView thumbnailImageView = ((ImageView) view.findViewById(R.id.Browser_VideoThumbnailImage));

        timeToSeekTextView.setText(RenbenorTimeUtils.formatDoubleTime(itemData.mTime, false));
        showHighlightedText(searchTermTextView, itemData.mSessionName);

        if (mIsOfflineMode) {
            // Set the thumbnail to the locally downloaded session thumb.
            thumbnailImageView.setImageURI(Uri.parse(mDownloadManager.pathForSessionThumb(itemData.mDeliveryID)));
        } else {
            startThumbnailDownload(thumbnailImageView, itemData.mUrl);
        }
    }

    /**
     * Checks if an item is a video item.
     *
     * @param video Item to be checked.
     * @return Return boolean denoting whether the item passed in is a video item,
     * and not a separator.
     */
    private boolean isVideoItem(VideoListItemInfo video) {
        return video.videoListItemData != null;
    }

    /**
     * Gets a string with presenter name information
     *
     * @param data return data for the session
     * @return a string with presenter name information
     */
    private String getUserName(GetSessionsData_5_7 data) {
        // Uses only the first presenter. The result is "First Last", either part alone when the
        // other list is null or empty, or null when both are missing; fillInVideoFields then sets
        // no owner text.
        String userName = null;

        if (data.mPresenterFirstNames != null && data.mPresenterFirstNames.size() > 0) {
            userName = data.mPresenterFirstNames.get(0);
        }

        if (data.mPresenterLastNames != null && data.mPresenterLastNames.size() > 0) {
            if (userName != null) {
                userName = userName + " " + data.mPresenterLastNames.get(0);
            } else {
                userName = data.mPresenterLastNames.get(0);
            }
        }

        return userName;
    }

    /**
     * Calls the RenbenorClient to start the thumbnail download.
     */
    private void startThumbnailDownload(ImageView imageView, String thumbUrl) {
        RenbenorClient.getInstance().startVideoImageDownload(ActivityBase.getAppContext(), imageView, thumbUrl);
    }

    /**
     * Set to empty list layout
     */
    public void setEmptyIfPending() {
        // Set empty list layout if still pending
        if (!mHasAllData) {
            // Switches a still-loading list to the empty state: mHasAllData becomes true with no
            // items, so the only row is 'no videos'. The empty query selects the generic message.
            setItems(null, true, false, "");
        }
    }

    /**
     * Sets adapters state to downloaded videos mode
     */
    public void setToOffline() {
        // The offline filter in makeFilteredList and the offline branches in getView read this
        // flag, so it must be set before setItems.
        mIsOfflineMode = true;
    }


    // Specifies the different sections headers that can be shown in the video list.
    public enum DATE_SECTION {
        /**
         * The order of these constants matters: getSectionName indexes the DateSeparatorValues
         * string array by ordinal, so that array must list its labels in this same order.
         * addDateDividers also expects a newest-first list to pass through them from first to
         * last.
         */
        DateSectionToday,
        DateSectionYesterday,
        DateSectionThisWeek,
        DateSectionThisMonth,
        DateSectionPreviousMonths
    }
}
