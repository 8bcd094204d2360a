package com.renbenor.androidclient.data;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import com.renbenor.androidclient.util.RenbenorException;
import com.renbenor.androidclient.util.RenbenorLogger;
import com.renbenor.androidclient.util.RenbenorUrlUtils;

import java.util.UUID;

/*
 * This class parses and stores launch parameters that Android app received through the intent.
 */
public class LaunchParameters implements Parcelable {
    
    private static final String RENBENOR_SCHEME = "renbenor";
    
    /**
     * Compared case-insensitively with the launch Uri path.
     */
    private static final String LAUNCH_PATH = "/recorderlaunch";
    private static final String VIEWER_PATH = "/Renbenor/Pages/Viewer/Default.aspx";
    
    private static final String PARAM_NAME_START_ID1 = "start";
    private static final String PARAM_NAME_START_ID2 = "st";
    
    private static final String PARAM_NAME_DELIVERY_ID = "id";
    
    private static final String PARAMETER_KEY_USER_KEY = "userkey";
    private static final String PARAMETER_KEY_DELIVERY_ID = "d";
    private static final String PARAMETER_KEY_PLAYLIST_ID = "p";
    
    private static final String LOG_TAG = "LaunchParameters";
    
    private Uri mSourceUri;
    private Uri mServerUri;
    private Uri mDecodedUri;
    private String mUserKey;
    /**
     * Playback start in milliseconds; it stays 0 for Uri launches.
     */
    private int mStartPosition;
    private UUID mDeliveryId;
    private UUID mPlaylistId;
    
    /*
     * Creates new instance of the launch parameters by parsing the launch Uri.
     */
    public LaunchParameters(Uri uri) throws RenbenorException {
        mSourceUri = uri;
        mStartPosition = 0;
        parseUri();
    }
    
    /*
     * Alternative constructor that manually creates launch parameters for the given deliveryId.
     */
    public LaunchParameters(String deliveryId, double startTimeOffset) {
        // A malformed id makes UUID.fromString throw IllegalArgumentException, which is not caught
        // here.
        mDeliveryId = UUID.fromString(deliveryId);
        mServerUri = Uri.parse(AppParameters.getInstance().getServerBaseUrl());
        // Seconds are rounded to milliseconds: 12.3456 s gives 12345.6 + 0.5 = 12346.1, truncated
        // to 12346.
        mStartPosition = (int)(startTimeOffset * 1000 + 0.5);
    }

    /*
     * Accessors
     */
    public Uri getServerUri() {
        return mServerUri;
    }
    
    public UUID getDeliveryId() {
        return mDeliveryId;
    }
    
    public UUID getPlaylistId() {
        return mPlaylistId;
    }
    
    public String getUserKey() {
        return mUserKey;
    }
    
    public Uri getDecodedUri() {
        return mDecodedUri;
    }
    
    public int getStartPosition() {
        return mStartPosition;
    }
    
    /*
     * Parses uri that launched playback of the particular session, and stores all the parameters gleaned from it.
     */
    private void parseUri() throws RenbenorException{
        RenbenorLogger.instance().i(LOG_TAG, "Launched from Uri %s", mSourceUri.toString());
        
        // The scheme check ignores case, so "RENBENOR" is accepted; any other scheme throws 712.
        if (!mSourceUri.getScheme().equalsIgnoreCase(RENBENOR_SCHEME)) {
            RenbenorException.throwException(712, 
                    "scheme is unepxected.");
        }
        
        // The server is addressed at the host of the launch uri, with the same protocol as the configured server.
        mServerUri = Uri.parse(RenbenorUrlUtils.addProtocol(mSourceUri.getHost()));
        
        // Any path other than /recorderlaunch, ignoring case, throws 712.
        if (mSourceUri.getPath().equalsIgnoreCase(LAUNCH_PATH)) {
            parseRecorderLaunchParameters();
        } else {
            // Other parameters are not supported.
            RenbenorException.throwException(712, 
                    "Unexpected Uri as launch parameters.");
        }
    }
    
    /*
     * recorderlaunch is given in the following format.
     * renbenor://<server name> + LAUNCH_PATH + BASE64 encoded query parameter string
     */
    private void parseRecorderLaunchParameters() throws RenbenorException {
        String query = mSourceUri.getQuery();
        byte[] decodedQueryBytes = null;
        String decodedQuery = null;
        
        if (query != null) {
            try {
                // Invalid Base64 becomes exception 712, with the IllegalArgumentException kept as
                // its cause.
                decodedQueryBytes = Base64.decode(query, Base64.DEFAULT);
                // The bytes are turned into text with the platform default charset.
                decodedQuery = new String(decodedQueryBytes);
            } catch(IllegalArgumentException e) {
                // Base64.decode can throw IllegalArgumentException.
                RenbenorException.throwException(e, 712, 
                        "Query string is invalid Base64 string.");
            }
        } else {
            RenbenorException.throwException(712, 
                    "recorderlaunch does not have query string.");
        }
        
        // This keeps the scheme, host and path of the launch Uri and replaces only the query, so
        // its parameters can be read with getQueryParameter.
        Uri.Builder builder = mSourceUri.buildUpon();
        builder.clearQuery();
        // The decoded query is set as an already encoded query.
        builder.encodedQuery(decodedQuery);
        mDecodedUri = builder.build();
        
        // getQueryParameter returns null for any key that is absent.
        mUserKey = mDecodedUri.getQueryParameter(PARAMETER_KEY_USER_KEY);
        String deliveryId = mDecodedUri.getQueryParameter(PARAMETER_KEY_DELIVERY_ID);
        String playlistId = mDecodedUri.getQueryParameter(PARAMETER_KEY_PLAYLIST_ID);
        
        // A delivery id takes precedence. The playlist id is read only when there is no delivery
        // id and the server has the embedded viewer enabled. Otherwise both ids stay null.
        if (deliveryId != null) {
            try {
                mDeliveryId = UUID.fromString(deliveryId);
            } catch (IllegalArgumentException e) {
                RenbenorException.throwException(e, 712, 
                    "Delivery ID is malformed: %s", deliveryId);
            }
        } else if (AppParameters.getInstance().isEmbeddedViewerEnabled() && playlistId != null) {
            try {
                mPlaylistId = UUID.fromString(playlistId);
            } catch (IllegalArgumentException e) {
                RenbenorException.throwException(e, 712, 
                    "Playlist ID is malformed: %s", playlistId);
            }
        } else {
            RenbenorLogger.instance().i(LOG_TAG, "Delivery id parameter is not specified");
        }
    }
    
    /*
     * Parcelable implementation
     */
    
    public static final Parcelable.Creator<LaunchParameters> CREATOR = new Parcelable.Creator<LaunchParameters>() {
        public LaunchParameters createFromParcel(Parcel in) {
            return new LaunchParameters(in);
        }
        
        public LaunchParameters[] newArray(int size) {
            return new LaunchParameters[size];
        }
    };
    
    /**
     * Fields are read in the same order writeToParcel writes them: source, server, delivery,
     * playlist, start position, decoded Uri. Changing one order without the other misassigns
     * values.
     */
    protected LaunchParameters(Parcel in) {
        mSourceUri = (Uri)in.readValue(Uri.class.getClassLoader());
        mServerUri = (Uri) in.readValue(Uri.class.getClassLoader());
        mDeliveryId = (UUID) in.readValue(UUID.class.getClassLoader());
        mPlaylistId = (UUID) in.readValue(UUID.class.getClassLoader());
        mStartPosition = in.readInt();
        mDecodedUri = (Uri) in.readValue(Uri.class.getClassLoader());
    }
    
    @Override
    public int describeContents() {
        // No file descriptors are written to the parcel.
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(mSourceUri);
        dest.writeValue(mServerUri);
        dest.writeValue(mDeliveryId);
        dest.writeValue(mPlaylistId);
        dest.writeInt(mStartPosition);
        dest.writeValue(mDecodedUri);
    }
}
