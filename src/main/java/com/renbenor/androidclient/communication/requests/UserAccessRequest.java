package com.renbenor.androidclient.communication.requests;

import com.renbenor.androidclient.communication.RequestResultsListener;
import com.renbenor.androidclient.communication.ResponseResults;
import com.renbenor.androidclient.communication.async.RenbenorAsyncGetTask;
import com.renbenor.androidclient.communication.async.RenbenorAsyncTask;
import com.renbenor.androidclient.communication.async.RenbenorAsyncTaskListener;
import com.renbenor.androidclient.communication.async.RenbenorResponseHandler;
import com.renbenor.androidclient.communication.async.ResponseParser;
import com.renbenor.androidclient.util.RenbenorException;
import com.renbenor.androidclient.util.RenbenorLogger;

import java.util.Hashtable;

import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the request class that retrieves data through a JSON return class
 * 
 */
public class UserAccessRequest extends RequestBase {
    
    /** Logging tag */
    private static final String LOG_TAG = "UserAccessRequest";
    
    /** Access results */
	private boolean mRemoteRecorderAccess = false;
	/**
	 * Both flags start false, and false is what gets reported when no successful parse has set
	 * them.
	 */
	private boolean mCreatorAccess = false;
    
    /** JSON response keys */
    private static final String JSONKEY_REMOTE_RECORDER_ACCESS = "HasRemoteRecorderAccess";
    private static final String JSONKEY_CREATOR_ACCESS = "HasCreatorAccess";

    /**
    * Retrieves the user's access privileges
    * @param serverUrl The server url
    * @param requestResultsListener The request listener
    * @return Returns the asynchronous task
    * @throws RenbenorException
    */
	public RenbenorAsyncTask<String, Void, Integer> initiateGetUserAccess(String serverUrl,
			RequestResultsListener requestResultsListener) throws RenbenorException {

		RenbenorAsyncGetTask userAccessRequestTask = new RenbenorAsyncGetTask();
		// This request sends a form content type and no query parameters.
		Hashtable<String, String> headerParams = RenbenorAsyncTask.getDefaultHeaders(RenbenorAsyncTask.ContentType.CONTENT_TYPE_FORM);
    	userAccessRequestTask.startServiceCall(serverUrl, RequestConstants.FUNCTION_USER_ACCESS, null, headerParams, false, "HasUserAccessAccess", 
			new ResponseParser() {
				public void onResponse(RenbenorResponseHandler response) throws RenbenorException {
					if (response.getStatusCode() == HttpStatus.SC_OK)
		                try {
		                	parseAccessFromJSON(response);
		                } catch (RenbenorException e) {
		                	throw e;
		                }
                }
            }, new RenbenorAsyncTaskListener() {
				@Override
				public void postExecute(int responseCode) throws RenbenorException {
					RenbenorLogger.instance().i(LOG_TAG, "Done with code %s", responseCode);
					ResponseResults responseResult = new ResponseResults(responseCode);
					// Both flags are attached whatever the response code. A failed request
					// therefore reports the last parsed values, or false if none were parsed.
					responseResult.addResponseResult(ResponseResults.ResponseParamName.RemoteRecorderAccess, mRemoteRecorderAccess);
					responseResult.addResponseResult(ResponseResults.ResponseParamName.CreatorAccess, mCreatorAccess);
					requestResultsListener.onComplete(responseResult);
				}
            });
		return userAccessRequestTask;
    }
	
	/**
	 * Parses the JSON response into the response class object
	 * @param response The response from the server wrapped in the response handler containment class
	 * @throws RenbenorException whenever there is a JSON error
	 */
    private void parseAccessFromJSON(RenbenorResponseHandler response)
        	throws RenbenorException {
    	try {
    		JSONObject json = response.getJsonObject();
    		if (json == null) 
    			RenbenorException.throwException(710, "User Access request failed: empty response was returned from the server");
    		// getBoolean throws if a key is missing or not a boolean. If the first key parses and
    		// the second fails, the first flag has already been updated. That failure is reported
    		// with code 709.
    		mRemoteRecorderAccess = json.getBoolean(JSONKEY_REMOTE_RECORDER_ACCESS);
    		mCreatorAccess = json.getBoolean(JSONKEY_CREATOR_ACCESS);
    	}  catch (JSONException e) {
    		RenbenorException.throwException(e, 709, "User Access request failed: illegal JSON was returned");
    	}
    }
}
