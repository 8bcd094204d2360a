/*
 * Downloads session videos and thumbnails for offline viewing with the platform DownloadManager
 * and keeps their metadata as a serialized list in app-private storage. The constructor loads that
 * list, converting older serialized list files into the current one, and then deletes session
 * files with no matching entry. downloadSession saves the entry first, queues the thumbnail, asks
 * the server for video details and availability, and only then queues the video. A background
 * poller reports progress, and a broadcast receiver reports completion and sends analytics. Expiry
 * and availability checks read timestamps that are refreshed from server capability and
 * availability responses.
 */
package com.renbenor.androidclient.communication;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.os.SystemClock;
import android.support.annotation.NonNull;

import com.renbenor.androidapp.R;
import com.renbenor.androidclient.communication.ResponseResults.ResponseParamName;
import com.renbenor.androidclient.data.AppParameters;
import com.renbenor.androidclient.data.parsing.GetServerCapabilitiesData;
import com.renbenor.androidclient.data.parsing.GetSessionsData;
import com.renbenor.androidclient.data.parsing.GetSessionsData_5_7;
import com.renbenor.androidclient.data.parsing.NewGetSessionsData;
import com.renbenor.androidclient.data.parsing.SessionAvailability;
import com.renbenor.androidclient.data.parsing.TabletDeliveryData;
import com.renbenor.androidclient.util.RenbenorException;
import com.renbenor.androidclient.util.RenbenorLogger;
import com.renbenor.androidclient.util.RenbenorLoginManager;
import com.renbenor.androidclient.util.RenbenorPreferences;
import com.renbenor.androidclient.util.RenbenorTimeUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the single offline-download state for the app: the in-memory session list
 * (mOfflineSessionsData) and the map of tracked video downloads. Both are changed from network
 * callbacks, from the constructor and from public calls, and most changes are written to disk
 * through saveSessionData.
 */
@SuppressWarnings("ConstantConditions")
public class RenbenorDLManager {
    private final static String LOG_TAG = "RenbenorDLManager";

    // Serialized file names
    private String OLD_SESSIONS_METADATA_FILENAME_5_3 = "sessionData.ser";
    /**
     * The two older list files below are read only in initializeSessionList; each is deleted once
     * its contents have been converted and saved.
     */
    private String OLD_SESSIONS_METADATA_FILENAME_5_5 = "sessionData.5_5.ser";
    /**
     * File name of the current session list, written by saveSessionData and read when no older
     * list file exists.
     */
    private String SESSIONS_METADATA_FILENAME_5_7 = "sessionData.5_7.ser";
    /**
     * Holds one serialized Long: the time of the last successful server capabilities callback.
     */
    private String LAST_DOWNLOAD_VERIFICATION_FILENAME = "downloadVerification.ser";

    /**
     * Download callbacks. They are invoked on the main thread through the poller's Handler, from
     * the broadcast receiver, or from inside network callbacks.
     */
    public interface Listener {
        // Callback when the download has finished
        void onDownloadComplete();

        // Callback to return the download progress percentage
        void onDownloadPercentageProgress(int percentage);

        // Callback when there's a download error
        void onDownloadError();
    }

    /**
     * Tracks one enqueued video download. mDownloadRef is the system DownloadManager ID, which the
     * completion receiver matches. The invocation ID and duration are used only for the analytics
     * report sent on completion.
     */
    private class Download {
        public Long mDownloadRef;
        public Listener mListener;
        public String mInvocationId;
        public int mDurationSeconds;
    }

    /**
     * Maps delivery ID to tracked video download. A ConcurrentHashMap is used because the receiver
     * iterates it while other calls add or remove entries; thumbnail downloads are never stored
     * here.
     */
    private final ConcurrentHashMap<String, Download> mDownloads;
    /**
     * Set only by initialize; getInstance returns null until initialize has run.
     */
    private static RenbenorDLManager sInstance;
    DownloadManager mSystemDownloadManager;
    /**
     * Live list of saved session metadata. It is replaced whole when loading or converting, and in
     * place on add and remove.
     */
    private ArrayList<GetSessionsData_5_7> mOfflineSessionsData;

    Context mContext;

    /**
     * Must run once, with a Context, before any call to getInstance. A second call builds a new
     * instance, which registers another receiver.
     */
    public static void initialize(Context context) {
        sInstance = new RenbenorDLManager(context);
    }

    public static RenbenorDLManager getInstance() {
        return sInstance;
    }

    /**
     * Setup order matters: the receiver is registered first, then the list is loaded, because
     * cleanStrayVideos needs the list to decide which files to keep.
     */
    public RenbenorDLManager(Context context) {
        mContext = context;
        mSystemDownloadManager = (DownloadManager)
                mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        mDownloads = new ConcurrentHashMap<>();
        context.registerReceiver(onDownloadComplete,
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        try {
            // Whether loading succeeds or fails, mOfflineSessionsData is non-null afterwards,
            // since every failure branch assigns an empty list.
            initializeSessionList();
        } catch (RenbenorException e) {
            e.processException();
        }
        // If loading failed and the list is empty, every file in the sessions folder counts as
        // stray and is deleted.
        cleanStrayVideos();
        Calendar calendar = Calendar.getInstance();
        Long CurrentTimeInMillis = calendar.getTimeInMillis();
        // Null means no verification file exists; an unreadable file yields 0.
        Long lastVerification = getLastVerification();

        // The refresh runs when there is no record, or when the last verification is newer than
        // now minus the expiration window. Example: with a 60-minute window, a verification 30
        // minutes ago passes the test and one 90 minutes ago does not; the value 0 fails it for
        // any current time later than the window.
        if (lastVerification == null || (lastVerification >
                CurrentTimeInMillis - RenbenorTimeUtils.minutesToMillis(
                        AppParameters.getInstance().getOfflineContentExpirationMinutes()))) {
            try {
                if (RenbenorLoginManager.instance().isUserLoggedIn()) {
                    updateOfflineContentExpirationMinutes();
                }
            } catch (RenbenorException e) {
                RenbenorLogger.instance().i(LOG_TAG, "Unable to update the expiration of downloads " +
                        "because login could not be verified.");
            }
        }
    } 

    /*
    Removes videos and/or thumbnails from the video directory that
    do not have a corresponding metadata entry.
     */
    private void cleanStrayVideos() {
        // listFiles returns null when the sessions folder does not exist yet; that is the case the
        // null check covers.
        File[] videos = getVideosFolder().listFiles();
        if (videos != null) {
            for (File video : videos) {
                // The video and the thumbnail of a session share the ID stem, so both are kept or
                // removed together. For example, abc.mp4 and abc.jpg both map to abc.
                String deliveryId = getDeliveryIdFromPath(video.getAbsolutePath());
                if (!downloadMetadataExists(deliveryId)) {
                    video.delete();
                }
            }
        }
    }

    /**
     * Begin downloading a session
     * @param deliveryId the delivery ID to download
     * @param listener callback to receive progress
     */
    public void downloadSession(
            final String deliveryId,
            final GetSessionsData_5_7 sessionData,
            final Listener listener)  {
        // The entry is stored to disk, so it is stripped of mContext and stamped with the current
        // server. updateDataAndRemoveUnavailableVideos and updateOfflineContentExpirationMinutes
        // later use that server value to choose which entries to refresh.
        sessionData.mContext.clear();
        sessionData.mServer = AppParameters.getInstance().getServerBaseUrl();

        // Progress starts at 0 before any network work, so the UI can show a pending state.
        listener.onDownloadPercentageProgress(0);

        clearSearchFormatting(sessionData);

        // The entry is persisted before the video request. Every failure path below calls
        // removeSession to undo this, and isActiveDownload counts the entry as a download in
        // progress while the internal video is missing.
        addSessionData(sessionData);

        // Download thumbnail photo.
        final String thumbFileUrl = sessionData.mThumbUrl;
        // The thumbnail is queued at once and is not tied to the video outcome. It is not tracked
        // in mDownloads, so it is not removed when the session is later cancelled or removed.
        downloadSessionThumb(deliveryId, thumbFileUrl);

        // Download video
        final RenbenorClient client = RenbenorClient.getInstance();
        try {
            client.startRequestVideoParameters(deliveryId, true,
                    new RequestResultsListener() {
                        @Override
                        public void onComplete(ResponseResults results) throws RenbenorException {
                            if (results.hasSucceeded()) {
                                // A cancelDownload or removeSession during the request drops the
                                // entry; the result is then ignored and no video is queued.
                                // contains compares with equals.
                                if (!mOfflineSessionsData.contains(sessionData)) {
                                    return;
                                }
                                TabletDeliveryData updatedTabletDeliveryData =
                                        (TabletDeliveryData) results.getObjectValue(
                                                ResponseParamName.TabletDeliveryInfoData);
                                // Servers at 5.7 or above need an extra availability check before
                                // the video is queued. Older servers go straight to
                                // downloadSessionVideo.
                                if (AppParameters.getInstance().serverVersion5_7OrAbove()) {
                                    client.startRequestSessionAvailability(deliveryId, new RequestResultsListener() {
                                        @Override
                                        public void onComplete(ResponseResults results) throws RenbenorException {
                                            if (results.hasFailed()) {
                                                removeSession(deliveryId);
                                                listener.onDownloadError();
                                                RenbenorException.throwException(709,
                                                        "Request failed with status code %d",
                                                        results.getResponseCode());
                                            }
                                            Calendar calendar = Calendar.getInstance();
                                            Long CurrentTimeInMillis = calendar.getTimeInMillis();

                                            SessionAvailability sessionAvailability = (SessionAvailability)
                                                    results.getObjectValue(ResponseParamName.SessionAvailability);
                                            // These fields are written onto the saved entry before
                                            // isSessionAvailable reads it back by delivery ID, so
                                            // the check sees the new values.
                                            sessionData.mAvailabilityWindowEndTime =
                                                    sessionAvailability.mAvailabilityEndDate;
                                            sessionData.mIsDownloadAvailable =
                                                    sessionAvailability.mIsDownloadAvailable;
                                            // Sets the offline expiry to now plus the server's
                                            // expiration window, converted to milliseconds.
                                            // sessionHasExpired compares against this value.
                                            sessionData.mAvailabilityVerificationExpirationTime =
                                                    CurrentTimeInMillis + RenbenorTimeUtils.minutesToMillis(
                                                            AppParameters.getInstance().getOfflineContentExpirationMinutes());

                                            if (isSessionAvailable(deliveryId)) {
                                                downloadSessionVideo(updatedTabletDeliveryData, sessionData, listener);
                                            }
                                            else {
                                                // The session is unavailable: its metadata is
                                                // dropped and the listener gets an error.
                                                removeSession(deliveryId);
                                                listener.onDownloadError();
                                                RenbenorException.throwException(730,
                                                        "This video is no longer available to download.");
                                            }
                                            // Persists the availability and expiry fields written
                                            // above.
                                            saveSessionData();
                                        }
                                    });
                                }
                                else {
                                    downloadSessionVideo(updatedTabletDeliveryData, sessionData, listener);
                                }
                            }
                            else {
                                RenbenorLogger.instance().i(LOG_TAG, "Processing exceiption");
                                removeSession(deliveryId);
                                listener.onDownloadError();
                                RenbenorException.throwException(709,
                                             "Request failed with status code %d",
                                             results.getResponseCode());
                            }
                        }});
        } catch (RenbenorException e) {
            // A synchronous failure to start the request also undoes the entry that addSessionData
            // saved. The listener is not told in this path.
            removeSession(deliveryId);
            e.processException();
        }
    }

    /*
    Search results carry match formatting in the session name, which we
    do not want in the saved sessions. We are clearing it here.
     */
    private void clearSearchFormatting(GetSessionsData_5_7 sessionData) {
        // Removes the match-highlight span tags and keeps their text; for example, a name with
        // "Intro" inside a match span becomes plain "Intro". A null name becomes an empty string,
        // so later code can use it as a download title.
        if (sessionData.mSessionName != null) {
            sessionData.mSessionName = sessionData.mSessionName.replaceAll("<span class=\"match\">", "");
            sessionData.mSessionName = sessionData.mSessionName.replaceAll("</span>", "");
        }
        else {
            sessionData.mSessionName = "";
        }
    }

    private void downloadSessionThumb(String deliveryId, String thumbFileUrl) {
        // The thumbnail URL is relative to the server base URL, while the video URL from the
        // delivery data is used as it is.
        final String fullThumbFileUrl = AppParameters.getInstance().getServerBaseUrl() + thumbFileUrl;
        Uri uri = Uri.parse(fullThumbFileUrl);
        DownloadManager.Request thumbRequest = new DownloadManager.Request(uri);
        String filename = getThumbFilename(deliveryId);

        // Saved as <deliveryId>.jpg in the app's external Downloads folder, with no notification
        // and hidden from the Downloads UI. moveDownloadedSession later copies it into internal
        // storage.
        thumbRequest.setDestinationInExternalFilesDir(
                mContext, Environment.DIRECTORY_DOWNLOADS, filename);
        thumbRequest.setNotificationVisibility(
                DownloadManager.Request.VISIBILITY_HIDDEN);
        thumbRequest.setVisibleInDownloadsUi(false);
        mSystemDownloadManager.enqueue(thumbRequest);
    }

    private void downloadSessionVideo(TabletDeliveryData updatedTabletDeliveryData,
                                      final GetSessionsData_5_7 sessionData,
                                      final Listener listener) {
        // The map key and file name come from the server's delivery data, not from the
        // downloadSession argument, so the file name, map key and receiver lookup all use this ID.
        final String deliveryId = updatedTabletDeliveryData.mDeliveryData.mPublicId;
        final String videoFileUrl = updatedTabletDeliveryData.mPhoneDownloadUrl;
        Uri videoUri = Uri.parse(videoFileUrl);
        DownloadManager.Request videoRequest = new DownloadManager.Request(videoUri);
        videoRequest.setTitle(sessionData.mSessionName);
        videoRequest.setDescription(mContext.getString(R.string.app_name));
        videoRequest.setVisibleInDownloadsUi(false);
        videoRequest.setDestinationInExternalFilesDir(
                mContext, Environment.DIRECTORY_DOWNLOADS, getVideoFilename(deliveryId));
        long downloadRef = mSystemDownloadManager.enqueue(videoRequest);

        Download download = new Download();
        download.mListener = listener;
        download.mDownloadRef = downloadRef;
        download.mInvocationId = updatedTabletDeliveryData.mInvocationId;
        // The duration is rounded up to whole seconds for analytics; for example, 90.2 becomes 91.
        download.mDurationSeconds =
                (int) Math.ceil(updatedTabletDeliveryData.mDeliveryData.mDuration);

        // Registered after enqueue, so the ID exists; a completion broadcast that arrives before
        // this put finds no entry.
        mDownloads.put(deliveryId, download);

        // Starts the background poller that sends progress for this download.
        startDownloadQuery(download);
    }

    /**
     *  Downloaded video goes to package directory storage.
     *  Here we move it to a directory that is only accessible to this app.
     *
     *  This method can be called to migrate downloaded data from 5_5 to 5_7 without
     *  redownloading the data.
     *
     * @param deliveryId
     * @throws RenbenorException
     */
    public void moveDownloadedSession(String deliveryId) throws RenbenorException {
        // Sources are the external download paths. Destinations are under getFilesDir()/sessions,
        // which is created first if missing.
        File sessionFile = new File(pathForSessionDownload(deliveryId));
        File thumbFile = new File(pathForThumbDownload(deliveryId));
        FileChannel src = null;
        FileChannel dst = null;
        try {
            String root = mContext.getFilesDir() + File.separator + "sessions";
            File myDir = new File(root);
            myDir.mkdirs();

            src = new FileInputStream(sessionFile).getChannel();
            dst = new FileOutputStream(pathForSessionVideo(deliveryId)).getChannel();
            long size = src.size();
            byte chunk = 1;
            // Copies in 1 MiB steps. transferTo may move fewer bytes than asked, so the loop
            // advances by the count it returns; for example, a 2.5 MiB file takes at least three
            // calls: 1, 1 and 0.5 MiB.
            long chunkSize = 1024L * 1024 * chunk;

            long sent = 0;
            while(sent < size) {
                sent += src.transferTo(sent, chunkSize, dst);
            }

            src.close();
            dst.close();

            // The source is deleted only after its copy finished and both channels closed. The
            // thumbnail is then handled the same way.
            sessionFile.delete();

            src = new FileInputStream(thumbFile).getChannel();
            dst = new FileOutputStream(pathForSessionThumb(deliveryId)).getChannel();
            size = src.size();
            chunkSize = 1024L * 1024 * chunk;

            sent = 0;
            while (sent < size) {
                sent += src.transferTo(sent, chunkSize, dst);
            }

            src.close();
            dst.close();

            thumbFile.delete();

        }
        catch (Exception e) {
            // On any failure, both channels are closed and both external files deleted.
            // deleteSession then removes any partial internal copies and the metadata entry, and
            // errors in this cleanup are ignored.
            try {
                if (src != null) {
                    src.close();
                }
                if (dst != null) {
                    dst.close();
                }
                sessionFile.delete();
                thumbFile.delete();
                deleteSession(deliveryId);
            }
            catch (Exception fileException) {

            }
            // The original error is rethrown wrapped with code 404; the caller decides how to
            // handle it.
            RenbenorException.throwException(e, 404,
                    "Unable to move downloaded file to internal storage");
        }
    }

    /**
     * Polls the system DownloadManager every 3 seconds off the main thread and posts listener
     * calls to the main Looper, because UI listeners must run there.
     */
    private void startDownloadQuery(final Download download) {
        // Start new thread for query operations, return to main thread for callbacks
        // TODO: Change this to a more centralized thread pool approach.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Handler uiHandler = new Handler(mContext.getMainLooper());
                boolean inProgress = true;
                while (inProgress) {
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(download.mDownloadRef);
                    Cursor cursor = mSystemDownloadManager.query(query);
                    cursor.moveToFirst();

                    // Stop polling once the download is no longer listed
                    if (cursor.getCount() == 0) {
                        cursor.close();
                        break;
                    }
                    // On failure the listener gets an error, and polling stops without a progress
                    // call for this round.
                    if (cursor.getInt(
                            cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
                            == DownloadManager.STATUS_FAILED) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                download.mListener.onDownloadError();
                            }
                        });
                        cursor.close();
                        break;
                    }

                    int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                    long dlSize = cursor.getLong(columnIndex);
                    columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                    long totalSize = cursor.getLong(columnIndex);
                    // Check if we're done.
                    columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    // Polling continues until status becomes successful; completion itself is
                    // reported by the broadcast receiver, not here.
                    inProgress = cursor.getInt(columnIndex) != DownloadManager.STATUS_SUCCESSFUL;
                    // The multiply is done in long before dividing, so large files do not lose
                    // precision: 25 MB of 100 MB gives 25. An unknown total, reported as -1 or 0,
                    // shows 0%.
                    final int dlProgress = totalSize > 0 ? (int) (100 * dlSize / totalSize) : 0;
                    RenbenorLogger.instance().d(LOG_TAG, "download progress " + dlProgress +
                            "% = " + dlSize + " / " + totalSize);
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            download.mListener.onDownloadPercentageProgress(dlProgress);
                        }
                    });
                    // The cursor is closed on every path before the sleep or break.
                    cursor.close();
                    // Poll again in 3 seconds.
                    SystemClock.sleep(3000);
                }
            }
        }).start();
    }

    /**
     * Order of checks: the sessionData.ser file first, then sessionData.5_5.ser, then the current
     * file. Only the first one found is read. Any read or convert failure replaces the list with
     * an empty one, saves it over the current file, and throws code 727.
     */
    private void initializeSessionList() throws RenbenorException {
        File old_file_5_3 = mContext.getFileStreamPath(OLD_SESSIONS_METADATA_FILENAME_5_3);
        File old_file_5_5 = mContext.getFileStreamPath(OLD_SESSIONS_METADATA_FILENAME_5_5);
        if (old_file_5_3 != null && old_file_5_3.exists()) {
            try (FileInputStream fis = mContext.openFileInput(OLD_SESSIONS_METADATA_FILENAME_5_3.toString());
                 ObjectInputStream ois = new ObjectInputStream(fis)) {
                ArrayList<GetSessionsData> gsdList_5_3 = (ArrayList<GetSessionsData>)ois.readObject();
                // Converts in two steps, to NewGetSessionsData and then through
                // migrate_5_5_to_5_7, which saves the result and moves files.
                ArrayList<NewGetSessionsData> gsdList_5_5 = getMigratedSessions(gsdList_5_3);
                migrate_5_5_to_5_7(gsdList_5_5);
                ois.close();
                // The older file is deleted only after conversion succeeds, so a failed run tries
                // again on the next start.
                old_file_5_3.delete();
            } catch (Exception e) {
                mOfflineSessionsData = new ArrayList<GetSessionsData_5_7>();
                saveSessionData();
                RenbenorException.throwException(e, 727,
                        "SessionData file not readable.");
            }
        }
        else if (old_file_5_5 != null && old_file_5_5.exists()) {
            RenbenorLogger.instance().d(LOG_TAG, "Migrating offline data from 5.5 to 5.7");
            try (FileInputStream fis = mContext.openFileInput(OLD_SESSIONS_METADATA_FILENAME_5_5.toString());
                 ObjectInputStream ois = new ObjectInputStream(fis)) {
                ArrayList<NewGetSessionsData> gsdList_5_5 = (ArrayList<NewGetSessionsData>)ois.readObject();
                migrate_5_5_to_5_7(gsdList_5_5);
                ois.close();
                old_file_5_5.delete();
            } catch (Exception e) {
                mOfflineSessionsData = new ArrayList<GetSessionsData_5_7>();
                saveSessionData();
                RenbenorException.throwException(e, 727,
                        "SessionData file not readable.");
            }
        }
        else {
            try (FileInputStream fis = mContext.openFileInput(SESSIONS_METADATA_FILENAME_5_7.toString());
                 ObjectInputStream ois = new ObjectInputStream(fis)) {
                mOfflineSessionsData = (ArrayList<GetSessionsData_5_7>) ois.readObject();
                RenbenorLogger.instance().d(LOG_TAG, "Deserialized sessions list : "
                        + mOfflineSessionsData);
                ois.close();
            } catch (FileNotFoundException e) {
                // This is not an exception. This is a valid condition.
                RenbenorLogger.instance().d(LOG_TAG, "No sessionsData found offline.");
                // A missing current file means nothing has been saved yet. The list starts empty
                // and nothing is written.
                mOfflineSessionsData = new ArrayList<GetSessionsData_5_7>();
            } catch (Exception e) {
                mOfflineSessionsData = new ArrayList<GetSessionsData_5_7>();
                saveSessionData();
                RenbenorException.throwException(e, 727,
                        "SessionData file not readable.");
            }

        }
    }

    /**
     * Public so a converted list can be passed in. It sets the list, refreshes expiry and
     * availability (both start asynchronous requests whose callbacks may run later), saves, and
     * then moves each session's files from external to internal storage.
     */
    public void migrate_5_5_to_5_7(ArrayList<NewGetSessionsData> gsdList_5_5) throws RenbenorException {
        mOfflineSessionsData = getMigrated_5_5_Sessions(gsdList_5_5);
        updateOfflineContentExpirationMinutes();
        updateDataAndRemoveUnavailableVideos();
        saveSessionData();
        long totalSessionsSize = 0;
        RenbenorLogger.instance().d(LOG_TAG, "Deserialized sessions list : "
                + mOfflineSessionsData);
        for (GetSessionsData_5_7 gsd : mOfflineSessionsData) {
            // Adds up the sizes of the external video and thumbnail for each session; File.length
            // returns 0 for missing files.
            totalSessionsSize += new File(pathForSessionDownload(gsd.mDeliveryID)).length()+
                    new File(pathForThumbDownload(gsd.mDeliveryID)).length();
        }
        // Available space in the data directory
        StatFs stat = new StatFs(Environment.getDataDirectory().getAbsolutePath());

        // Moves the files only if their total fits in the free space of the data partition.
        // Otherwise it drops every entry and leaves the external files where they are.
        if (totalSessionsSize < stat.getAvailableBytes()) {
            for (GetSessionsData_5_7 gsd : mOfflineSessionsData) {
                moveDownloadedSession(gsd.mDeliveryID);
            }
        }
        else {
            // Iterates a copy, because removeSession deletes from mOfflineSessionsData while the
            // loop runs.
            for (GetSessionsData_5_7 gsd : new ArrayList<>(mOfflineSessionsData)) {
                removeSession(gsd.mDeliveryID);
            }
        }
    }

    @NonNull
    private ArrayList<NewGetSessionsData> getMigratedSessions(ArrayList<GetSessionsData> gsdList_5_3) {
        ArrayList<NewGetSessionsData> gsdList_5_5 = new ArrayList<NewGetSessionsData>();
        for (GetSessionsData gsd_5_3 : gsdList_5_3) {
            NewGetSessionsData gsd_5_5 = new NewGetSessionsData();
            gsd_5_5.mAbstract = gsd_5_3.mAbstract;
            gsd_5_5.mAffiliationName = gsd_5_3.mAffiliationName;
            gsd_5_5.mAverageRating = gsd_5_3.mAverageRating;
            gsd_5_5.mDeliveryID = gsd_5_3.mDeliveryID;
            gsd_5_5.mDeliveryName = gsd_5_3.mDeliveryName;
            gsd_5_5.mDuration = gsd_5_3.mDuration;
            gsd_5_5.mFolderID = gsd_5_3.mFolderID;
            gsd_5_5.mFolderName = gsd_5_3.mFolderName;
            gsd_5_5.mHasWriteAccess = gsd_5_3.mHasWriteAccess;
            gsd_5_5.mIsBroadcast = gsd_5_3.mIsBroadcast;
            gsd_5_5.mIsCreator = gsd_5_3.mIsCreator;
            gsd_5_5.mIsEditable = gsd_5_3.mIsEditable;
            gsd_5_5.mIosVideoUrl = gsd_5_3.mIosVideoUrl;
            gsd_5_5.mMostRecentViewPosition = gsd_5_3.mMostRecentViewPosition;
            gsd_5_5.mProgress = gsd_5_3.mProgress;
            gsd_5_5.mRatingCount = gsd_5_3.mRatingCount;
            gsd_5_5.mSessionID = gsd_5_3.mSessionID;
            gsd_5_5.mSessionName = gsd_5_3.mSessionName;
            gsd_5_5.mStartTime = gsd_5_3.mStartTime;
            gsd_5_5.mStatus = gsd_5_3.mStatus;
            gsd_5_5.mStatusMessage = gsd_5_3.mStatusMessage;
            gsd_5_5.mTabletVideoUrl = gsd_5_3.mTabletVideoUrl;
            gsd_5_5.mThumbUrl = gsd_5_3.mThumbUrl;
            gsd_5_5.mPresenterFirstNames = new ArrayList<String>(gsd_5_3.mPresenterFirstNames);
            gsd_5_5.mPresenterLastNames = new ArrayList<String>(gsd_5_3.mPresenterLastNames);
            gsdList_5_5.add(gsd_5_5);
        }
        return gsdList_5_5;
    }

    @NonNull
    private ArrayList<GetSessionsData_5_7> getMigrated_5_5_Sessions(ArrayList<NewGetSessionsData> gsdList_5_5) {
        ArrayList<GetSessionsData_5_7> gsdList = new ArrayList<GetSessionsData_5_7>();
        for (NewGetSessionsData gsd_5_5 : gsdList_5_5) {
            GetSessionsData_5_7 newGsd = new GetSessionsData_5_7();
            newGsd.mAbstract = gsd_5_5.mAbstract;
            newGsd.mAffiliationName = gsd_5_5.mAffiliationName;
            newGsd.mAverageRating = gsd_5_5.mAverageRating;
            newGsd.mDeliveryID = gsd_5_5.mDeliveryID;
            newGsd.mDeliveryName = gsd_5_5.mDeliveryName;
            newGsd.mDuration = gsd_5_5.mDuration;
            newGsd.mFolderID = gsd_5_5.mFolderID;
            newGsd.mFolderName = gsd_5_5.mFolderName;
            newGsd.mHasWriteAccess = gsd_5_5.mHasWriteAccess;
            newGsd.mIsBroadcast = gsd_5_5.mIsBroadcast;
            newGsd.mIsCreator = gsd_5_5.mIsCreator;
            newGsd.mIsEditable = gsd_5_5.mIsEditable;
            newGsd.mIosVideoUrl = gsd_5_5.mIosVideoUrl;
            newGsd.mMostRecentViewPosition = gsd_5_5.mMostRecentViewPosition;
            newGsd.mProgress = gsd_5_5.mProgress;
            newGsd.mRatingCount = gsd_5_5.mRatingCount;
            newGsd.mSessionID = gsd_5_5.mSessionID;
            newGsd.mSessionName = gsd_5_5.mSessionName;
            newGsd.mStartTime = gsd_5_5.mStartTime;
            newGsd.mStatus = gsd_5_5.mStatus;
            newGsd.mStatusMessage = gsd_5_5.mStatusMessage;
            newGsd.mTabletVideoUrl = gsd_5_5.mTabletVideoUrl;
            newGsd.mThumbUrl = gsd_5_5.mThumbUrl;
            newGsd.mPresenterFirstNames = gsd_5_5.mPresenterFirstNames;
            newGsd.mPresenterLastNames = gsd_5_5.mPresenterLastNames;
            newGsd.mServer = AppParameters.getInstance().getServerBaseUrl();
            newGsd.mAvailabilityWindowEndTime = null;
            newGsd.mIsDownloadAvailable = true;
            gsdList.add(newGsd);
        }
        return gsdList;
    }

    /**
     * Appends without checking for duplicates and saves the whole list. The returned index is the
     * first element equal to the argument.
     */
    private int addSessionData(GetSessionsData_5_7 sessionData) {
        mOfflineSessionsData.add(sessionData);
        saveSessionData();
        return mOfflineSessionsData.indexOf(sessionData);
    }

    /**
     * Rewrites the whole list file with MODE_PRIVATE. Failures are only logged, so the in-memory
     * list may then differ from disk.
     */
    private void saveSessionData() {
        try (FileOutputStream fos = mContext.openFileOutput(SESSIONS_METADATA_FILENAME_5_7.toString(), Context.MODE_PRIVATE);
             ObjectOutputStream oos = new ObjectOutputStream(fos)) {
            oos.writeObject(mOfflineSessionsData);
            oos.close();
        }
        catch (Exception e) {
            RenbenorLogger.instance().e(e, LOG_TAG, "Unable to write sessions list.");
        }
    }

    /**
     *  Cancel this download
     * @param deliveryId the delivery Id
     */
    public void cancelDownload(String deliveryId) {
        // Only the video reference is tracked, so a queued thumbnail download stays. The metadata
        // entry is removed whether or not a download was found.
        Download download = mDownloads.get(deliveryId);
        if (download != null) {
            long downloadReference = download.mDownloadRef;
            mSystemDownloadManager.remove(downloadReference);
        }
        removeSession(deliveryId);
    }

    /**
     *  Delete this downloaded session
     * @param deliveryId the delivery ID
     */
    public void deleteSession(String deliveryId) {
        // Deletes the internal copies only. External download files, if any, are left in place.
        new File(pathForSessionVideo(deliveryId)).delete();
        new File(pathForSessionThumb(deliveryId)).delete();
        removeSession(deliveryId);
    }

    /**
     * Drops the tracking entry and the first metadata entry with this ID, and saves even when no
     * entry matched.
     */
    private void removeSession(String deliveryId) {
        mDownloads.remove(deliveryId);
        for(int i = 0; i < mOfflineSessionsData.size(); i++) {
            if (mOfflineSessionsData.get(i).mDeliveryID.equals(deliveryId)) {
                RenbenorLogger.instance().i(LOG_TAG, "Removing session");
                mOfflineSessionsData.remove(i);
                break;
            }
        }
        saveSessionData();
    }

    /**
     *  Is there a file already downloaded or not.
     * @param deliveryId the delivery Id
     * @return True if there is a dowloaded file. False otherwise
     */
    public boolean downloadedFileExists(String deliveryId) {
        // Checks only the internal sessions copy, so a finished download that has not been moved
        // yet reads as false.
        return new File(pathForSessionVideo(deliveryId)).exists();
    }

    public boolean downloadMetadataExists(String deliveryId) {
        for (GetSessionsData_5_7 gsd : mOfflineSessionsData) {
            if (gsd.mDeliveryID.equals(deliveryId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Does this session have an active download or partially downloaded file.
     * @param deliveryId the delivery ID
     * @return  True if the session has an active download or partially downloaded file. False otherwise.
     */
    public boolean isActiveDownload(String deliveryId) {
        // Also true when metadata exists but the internal video does not, which covers in-flight
        // downloads, downloads never moved, and failed ones.
        boolean hasActiveDownload = getActiveDownload(deliveryId) != null;
        boolean isAnInvalidDownload =
                downloadMetadataExists(deliveryId) && !downloadedFileExists(deliveryId);
        return (hasActiveDownload || isAnInvalidDownload);
    }

    /**
     * Scans every system download and matches by file name stem, so a running thumbnail (<id>.jpg)
     * also matches. Only pending or running entries count. The returned Download holds only its
     * reference; the listener, invocation ID and duration stay unset.
     */
    private Download getActiveDownload(String deliveryId) {
        // TODO: Replace this query with an in-memory storage of active downloads
        DownloadManager.Query query = new DownloadManager.Query();
        Cursor c = mSystemDownloadManager.query(query);
        Download download = null;
        while (c.moveToNext()) {
            int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
            String localUri = c.getString(columnIndex);
            if(localUri != null) {
                String localDeliveryId = getDeliveryIdFromPath(localUri);
                if (localDeliveryId.equals(deliveryId)) {
                    columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    int status = c.getInt(columnIndex);
                    if (status == DownloadManager.STATUS_RUNNING || status == DownloadManager.STATUS_PENDING) {
                        int columnIndexId = c.getColumnIndex(DownloadManager.COLUMN_ID);
                        long id = c.getInt(columnIndexId);
                        download = new Download();
                        download.mDownloadRef = id;
                        break;
                    }
                }
            }
        }
        c.close();
        return download;
    }

    /**
     *  Add a listener for the active download associated with this session.
     * @param deliveryId the session delivery ID
     * @param listener the download listener
     */
    public void addDownloadListener(String deliveryId, Listener listener) {
        Download download = getActiveDownload(deliveryId);
        if (download != null) {
            download.mListener = listener;
            // The rebuilt entry has no invocation ID, so the receiver skips the analytics report
            // when this download completes.
            mDownloads.put(deliveryId, download);
            startDownloadQuery(download);
        }
    }

    private String getDeliveryIdFromPath(String localUri) {
        return Uri.parse(localUri).getLastPathSegment().split("[.]")[0];
    }

    /**
     * Handles every DownloadManager completion broadcast for the app. Only tracked video downloads
     * match: the listener is notified, analytics are sent if an invocation ID is set, and the
     * entry is dropped. A completion event does not mean success; failed downloads also send it.
     */
    BroadcastReceiver onDownloadComplete = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            RenbenorLogger.instance().d(LOG_TAG, "Download complete");
            String deliveryId = null;
            // 0 is used when the extra is missing. It matches no entry as long as no tracked
            // reference is 0.
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
            for (Map.Entry<String, Download> entry : mDownloads.entrySet()) {
                Download download = entry.getValue();
                if (download.mDownloadRef == downloadId) {
                    deliveryId = entry.getKey();
                    if (download.mListener != null) {
                        download.mListener.onDownloadComplete();
                    }
                    if (download.mInvocationId != null) {
                        reportAnalyticData(download.mInvocationId, download.mDurationSeconds);
                    }
                    break;
                }
            }
            // The entry is removed after the loop rather than inside it.
            if (deliveryId != null) {
                mDownloads.remove(deliveryId);
            }
        }

    };

    /**
     * External Downloads location where DownloadManager writes the video, before it is moved.
     */
    public String pathForSessionDownload(String deliveryId) {
        File file = new File(
                mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                getVideoFilename(deliveryId));
        return file.getAbsolutePath();
    }

    /**
     * Final internal location of the video: getFilesDir()/sessions/<id>.mp4.
     */
    public String pathForSessionVideo(String deliveryId) {
        File sessionsFolder = new File(mContext.getFilesDir(), File.separator + "sessions");
        File videoFile = new File(sessionsFolder, getVideoFilename(deliveryId));
        return videoFile.getAbsolutePath();
    }

    /**
     * Final internal location of the thumbnail, next to the video:
     * getFilesDir()/sessions/<id>.jpg.
     */
    public String pathForSessionThumb(String deliveryId) {
        File file = new File(mContext.getFilesDir(), File.separator + "sessions" + File.separator + getThumbFilename(deliveryId));
        return file.getAbsolutePath();
    }

    /**
     * External Downloads location where the thumbnail request writes its file.
     */
    public String pathForThumbDownload(String deliveryId) {
        File file = new File(
                mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                getThumbFilename(deliveryId));
        return file.getAbsolutePath();
    }

    /**
     *  Files in this folder are only accessible to this app
     * @return the sessions folder
     */
    private File getVideosFolder() {
        File fileDir = new File(mContext.getFilesDir(), File.separator + "sessions");
        return fileDir;
    }

    /**
     * Returns the live list itself, not a copy; callers that change it affect this manager and
     * what it saves next.
     */
    public List<GetSessionsData_5_7> getOfflineSessionList() {
        return mOfflineSessionsData;
    }

    /**
     * The .mp4 and .jpg names share the delivery ID stem; getDeliveryIdFromPath relies on this to
     * map either file back to its session.
     */
    private static String getVideoFilename(String deliveryId) {
        String filename = deliveryId + ".mp4";
        return filename;
    }

    private static String getThumbFilename(String deliveryId) {
        String filename = deliveryId + ".jpg";
        return filename;
    }

    /**
     *  For each session of the current server this method:
     *  1. Requests the session availability from the server.
     *  2. Updates end of availability time and download availability.
     *  3. Deletes the session from offline storage if it is no longer available
     *     or the request failed.
     */
    public void updateDataAndRemoveUnavailableVideos() {
        // Iterates a copy, because deleteSession removes entries from the live list inside
        // callbacks. The updated availability fields are saved only on a later save;
        // deleteSession's save also writes them for other entries.
        final RenbenorClient client = RenbenorClient.getInstance();
        for (final GetSessionsData_5_7 session : new ArrayList<>(mOfflineSessionsData)) {
            // Only update sessions for the current server.
            // For sessions from previous servers verification will occur when that server is
            // verified
            if (session.mServer.equals(AppParameters.getInstance().getServerBaseUrl())) {
                try {
                    client.startRequestSessionAvailability(session.mDeliveryID, new RequestResultsListener() {
                        @Override
                        public void onComplete(ResponseResults results) throws RenbenorException {
                            if (results.hasSucceeded()) {
                                SessionAvailability sessionAvailability = (SessionAvailability)
                                        results.getObjectValue(ResponseParamName.SessionAvailability);
                                session.mAvailabilityWindowEndTime =
                                        sessionAvailability.mAvailabilityEndDate;
                                session.mIsDownloadAvailable =
                                        sessionAvailability.mIsDownloadAvailable;
                                if (!isSessionAvailable(session.mDeliveryID)) {
                                    deleteSession(session.mDeliveryID);
                                }
                            } else {
                                deleteSession(session.mDeliveryID);
                            }
                        }
                    });
                } catch (RenbenorException e) {
                    deleteSession(session.mDeliveryID);
                    e.processException();
                }
            }
        }
    }

    /**
     * Asks the server for its capabilities. The callback stores the download switch, the
     * expiration window and the server version, records the verification time, and on success
     * moves the expiry of current-server sessions to now plus the window, then saves.
     */
    public void updateOfflineContentExpirationMinutes() {
        try {
            RenbenorClient.getInstance().startRequestServerCapabilities(
                        new RequestResultsListener() {
                            @Override
                            public void onComplete(ResponseResults results) throws RenbenorException {
                                GetServerCapabilitiesData data = (GetServerCapabilitiesData)
                                        results.getObjectValue(ResponseParamName.ServerCapabilitiesData);
                                AppParameters.getInstance().setOfflineDownloadsEnabled(data.mDownloadsEnabled);
                                AppParameters.getInstance().setOfflineContentExpirationMinutes(data.mOfflineContentExpirationMinutes);
                                AppParameters.getInstance().updateServerVersion(data.mServerVersion);
                                RenbenorPreferences.instance().setServerVersion(data.mServerVersion);

                                Calendar calendar = Calendar.getInstance();
                                Long CurrentTimeInMillis = calendar.getTimeInMillis();
                                // The verification time is recorded before the success check, so
                                // it is written for failed responses too.
                                setLastVerification(CurrentTimeInMillis);

                                if (results.hasSucceeded()) {
                                    for (GetSessionsData_5_7 session : mOfflineSessionsData) {
                                        if (session.mServer.equals(AppParameters.getInstance().getServerBaseUrl())) {
                                            session.mAvailabilityVerificationExpirationTime =
                                                    CurrentTimeInMillis + RenbenorTimeUtils.minutesToMillis(
                                                            AppParameters.getInstance().getOfflineContentExpirationMinutes());
                                        }
                                    }
                                    saveSessionData();
                                }
                            }
                        });

        } catch (RenbenorException e) {
            RenbenorLogger.instance().i(LOG_TAG, "Unable to update OfflineContentExpirationMinutes");
        }
    }

    /*
    This function should be used to identify if the currently downloaded session is still available
    or not.
    Returns True if the session is found, its download is available and either:
        1. Availability window is Null
        2. Current date/time is before window end time.
     */
    public boolean isSessionAvailable(String deliveryId) {
        // Looks up the first entry with the ID. An unknown ID returns false, as does a false
        // download flag; otherwise the session is available if it has no end time or the end time
        // is still ahead. Example: an end time one hour from now gives true, and one hour ago
        // gives false.
        Calendar calendar = Calendar.getInstance();
        Long CurrentTimeInMillis = calendar.getTimeInMillis();
        for (GetSessionsData_5_7 session : mOfflineSessionsData) {
            if (session.mDeliveryID.equals(deliveryId)) {
                if (session.mIsDownloadAvailable == false) {
                    return false;
                }
                else if (session.mAvailabilityWindowEndTime == null) {
                    return true;
                }
                return (CurrentTimeInMillis < session.mAvailabilityWindowEndTime);
            }
        }
        return false;
    }

    /*
    Returns False if the server version is below 5.7.
    Otherwise returns True if the session is found and either:
         1. Expiration time is Null
         2. Expiration time is before current time.
     */
    public boolean sessionHasExpired(String deliveryId) {
        // Servers below 5.7 do not set expiry times, so nothing counts as expired. An unknown ID
        // also returns false, while a known entry with no expiry returns true.
        if (!AppParameters.getInstance().serverVersion5_7OrAbove()) {
            return false;
        }
        Calendar calendar = Calendar.getInstance();
        Long CurrentTimeInMillis = calendar.getTimeInMillis();
        for (GetSessionsData_5_7 session : mOfflineSessionsData) {
            if (deliveryId.equals(session.mDeliveryID)) {
                return session.mAvailabilityVerificationExpirationTime == null ||
                        session.mAvailabilityVerificationExpirationTime < CurrentTimeInMillis;
            }
        }
        return false;
    }

    /**
     * Three outcomes: the stored Long, 0 when the file exists but cannot be read, and null when
     * there is no file.
     */
    public Long getLastVerification() {
        File offlineLastVerification = new File(mContext.getFilesDir(), LAST_DOWNLOAD_VERIFICATION_FILENAME);
        if (offlineLastVerification.exists()) {
            try (FileInputStream fis = mContext.openFileInput(LAST_DOWNLOAD_VERIFICATION_FILENAME);
                 ObjectInputStream ois = new ObjectInputStream(fis)) {
                return (Long) ois.readObject();
            } catch (Exception e) {
                RenbenorLogger.instance().i(LOG_TAG, "Unable to find file with last verification time.");
                return  (long) 0;
            }
        }
        return null;
    }

    /**
     * Overwrites the previous value. Failures are only logged, so getLastVerification may return
     * an older value.
     */
    public void setLastVerification(Long verificationTime) {
        try{
            FileOutputStream fos = mContext.openFileOutput(LAST_DOWNLOAD_VERIFICATION_FILENAME, Context.MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(verificationTime);
            oos.close();
        }
        catch (Exception e) {
            RenbenorLogger.instance().e(e, LOG_TAG, "Unable to write verification time.");
        }
    }

    /**
     * Reports a completed download in two requests: the first opens a span and returns its ID, the
     * second sends that span ID with the duration in seconds. The second request is sent only if
     * the first succeeds, and failures are only logged.
     */
    private static void reportAnalyticData(final String invocationId, final int durationSeconds) {
        final RenbenorClient client = RenbenorClient.getInstance();
        RenbenorLogger.instance().d(LOG_TAG, "Download analytic: invocation %s", invocationId);

        try {
            client.startRequestAnalyticsSpanDuration(invocationId, true, null, 0,
                    new RequestResultsListener() {
                        @Override
                        public void onComplete(ResponseResults results) throws RenbenorException {
                            if (results.hasSucceeded()) {
                                final String spanId = (String) results.getObjectValue(ResponseParamName.AnalyticsSpanId);
                                RenbenorLogger.instance().d(LOG_TAG, "Download analytic: span ID %s, duration %d",
                                        spanId, durationSeconds);

                                try {
                                    client.startRequestAnalyticsSpanDuration(invocationId, false, spanId,
                                            durationSeconds, new RequestResultsListener() {
                                                @Override
                                                public void onComplete(ResponseResults results) throws RenbenorException {
                                                    if (results.hasFailed()) {
                                                        RenbenorLogger.instance().d(LOG_TAG,
                                                                "Download analytic: 2nd call failed: \"%d\"",
                                                                results.getResponseCode());
                                                    }
                                                }
                                            }
                                    );
                                } catch (RenbenorException e) {
                                    e.processException();
                                }
                            } else {
                                RenbenorLogger.instance().d(LOG_TAG,
                                        "Download analytic: 1st call failed: \"%d\"",
                                        results.getResponseCode());
                            }
                        }
                    }
            );
        } catch (RenbenorException e) {
            e.processException();
        }
    }
}
