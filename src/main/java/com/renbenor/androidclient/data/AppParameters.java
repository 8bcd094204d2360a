/*
 * Holds process-wide application state in one eagerly created instance. This covers the server
 * name (kept without protocol), server version, capability flags, sign-in state, offline content
 * expiry, and two session lists. updateServerCapabilities asks RenbenorClient for the server
 * capabilities. Its listener copies downloads, expiry minutes, version and embedded viewer into
 * the shared instance before forwarding the results to the caller. The session lists are replaced
 * rather than emptied: each old list is cancelled first. serverVersion5_7OrAbove parses the stored
 * version string.
 */
package com.renbenor.androidclient.data;

import com.renbenor.androidclient.browser.data.SessionsList;
import com.renbenor.androidclient.communication.RenbenorClient;
import com.renbenor.androidclient.communication.RequestResultsListener;
import com.renbenor.androidclient.communication.ResponseResults;
import com.renbenor.androidclient.data.parsing.GetServerCapabilitiesData;
import com.renbenor.androidclient.util.RenbenorException;
import com.renbenor.androidclient.util.RenbenorLogger;
import com.renbenor.androidclient.util.RenbenorUrlUtils;

/*
 * Class holding different parameters related to the operation of the application
 * as well as configuration of the server.
 */
public class AppParameters {
    private static final String LOG_TAG = "AppParameters";
    
    /**
     * Created when the class loads, so getInstance never returns null.
     */
    private static AppParameters sInstance = new AppParameters();
    
    /**
     * Starts as an empty string so the equals check in setServerBaseUrl works before any server is
     * set.
     */
    private String mBaseServerName = "";
    /**
     * Null until updateServerVersion runs; serverVersion5_7OrAbove reports false meanwhile.
     */
    private String mServerVersion; 
    
    private boolean mOfflineDownloadsEnabled;
    private boolean mRemoteRecorderAccess;
    private boolean mCreatorAccess;
    private boolean mEmbeddedViewerEnabled;
    
    private boolean mSignedIn;
    
    private int mOfflineContentExpirationMinutes;
    
    /** All sessions and the last searched sessions. */
    private SessionsList mAllSessions = new SessionsList();
    private SessionsList mLastSearchedSessions = new SessionsList();
    
    /**
     * Gets instance of the application parameters.
     */
    public static AppParameters getInstance() {
        return sInstance;
    }
    
    /**
     * Gets version of the server.
     */
    public String getServerVersion() {
        return mServerVersion;
    }    
    
    /**
     * Gets base url of the server, with protocol.
     */
    public String getServerBaseUrl() {
        // The name is stored without a protocol, and one is added on every read.
        return RenbenorUrlUtils.addProtocol(mBaseServerName);
    }    
    
    /**
     * @return true, if the server has downloads enabled.
     */
    public boolean hasOfflineDownloadsEnabled() {
        return mOfflineDownloadsEnabled;
    }
    
     public void setOfflineDownloadsEnabled(boolean downloadsEnabled) {
        this.mOfflineDownloadsEnabled = downloadsEnabled;
    }
    
    public boolean hasRemoteRecorderAccess() {
        return mRemoteRecorderAccess;
    }
    
    public boolean hasCreatorAccess() {
        return mCreatorAccess;
    }
    
    public void setRemoteRecorderAccess(boolean remoteRecorderAccess) {
        this.mRemoteRecorderAccess = remoteRecorderAccess;
    }
    
    public void setCreatorAccess(boolean creatorAccess) {
        this.mCreatorAccess = creatorAccess;
    }
    
    public boolean isEmbeddedViewerEnabled() {
        return mEmbeddedViewerEnabled;
    }
    
     public void setEmbeddedViewerEnabled(boolean embeddedViewerEnabled) {
        this.mEmbeddedViewerEnabled = embeddedViewerEnabled;
    }
    
    public void setServerBaseUrl(String serverBaseUrl) {
        // The new value is compared with the stored stripped name. If stripProtocol throws, the
        // exception is processed and the old name is kept.
        if (!mBaseServerName.equals(serverBaseUrl)) {
            try {
                mBaseServerName = RenbenorUrlUtils.stripProtocol(serverBaseUrl);
            } catch (RenbenorException e) {
                e.processException();
            }
        }
    }

    public boolean isSignedIn() {
        return mSignedIn;
    }

    public void setSignedIn(boolean signedIn) {
        this.mSignedIn = signedIn;
    }

    public void updateServerCapabilities(final RequestResultsListener requestResultsListener) throws RenbenorException {
        RenbenorClient.getInstance().startRequestServerCapabilities(new RequestResultsListener() {
            
            @Override
            public void onComplete(ResponseResults responseResults) throws RenbenorException {                
                // On failure, or when no capabilities object came back, the stored values stay
                // unchanged. Remote recorder and creator access are not touched here.
                if (responseResults.hasSucceeded()) {
                    GetServerCapabilitiesData capabilities = (GetServerCapabilitiesData) responseResults.getObjectValue(ResponseResults.ResponseParamName.ServerCapabilitiesData);
                    if (capabilities != null) {
                        AppParameters.getInstance().setOfflineDownloadsEnabled(capabilities.mDownloadsEnabled);
                        AppParameters.getInstance().setOfflineContentExpirationMinutes(capabilities.mOfflineContentExpirationMinutes);
                        AppParameters.getInstance().updateServerVersion(capabilities.mServerVersion);
                        AppParameters.getInstance().setEmbeddedViewerEnabled(capabilities.mEmbeddedViewerEnabled);
                                                
                    }
                }
                // The caller is notified in every case, after any copying, so it sees the updated
                // values.
                requestResultsListener.onComplete(responseResults);
            }
        });
    }
    
    public void updateServerVersion(String serverVersion) {
        RenbenorLogger.instance().i(LOG_TAG, "Updating server version to %s", serverVersion);
        mServerVersion = serverVersion;
    }
    
    public SessionsList getAllSessionsList() {
        return mAllSessions;
    }
    
    public SessionsList getLastSearchSessionsList() {
    	return mLastSearchedSessions;
    }
    
    public void clearLastSessionsList() {
    	// Code still holding the old list reference keeps the cancelled object, while
    	// getLastSearchSessionsList returns the new empty list.
    	mLastSearchedSessions.cancel();
    	mLastSearchedSessions = new SessionsList();
    }
    
    private void clearAllSessionsList() {
        mAllSessions.cancel();
        mAllSessions = new SessionsList();
    }
    
    /**
     * Both lists are cancelled and replaced, the last-search list first.
     */
    public void invalidateSessionsLists() {
        clearLastSessionsList();
        clearAllSessionsList();
    }
    
    /**
     * Sets for how long user offline content remains valid.
     */
    public void setOfflineContentExpirationMinutes(int minutes) {
        mOfflineContentExpirationMinutes = minutes;
    }
    
    public int getOfflineContentExpirationMinutes() {
        return mOfflineContentExpirationMinutes;
    }
    
    /**
     * The version must have at least two dotted integer parts. "5.7.1" gives 5 == 5 and 7 >= 7, so
     * true; "6.0" is true because 6 > 5; "5.6" is false.
     */
    public boolean serverVersion5_7OrAbove() {
        if (mServerVersion == null) {
            return false;
        }
        
        String[] versionParts = mServerVersion.split("\\.");
        return (Integer.parseInt(versionParts[0]) == 5 && Integer.parseInt(versionParts[1]) >= 7) ||
                Integer.parseInt(versionParts[0]) > 5;
    }
}
