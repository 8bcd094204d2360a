package com.renbenor.androidclient.communication.requests;

import com.renbenor.androidclient.communication.RequestResultsListener;
import com.renbenor.androidclient.communication.ResponseResults;
import com.renbenor.androidclient.communication.async.RenbenorAsyncGetTask;
import com.renbenor.androidclient.communication.async.RenbenorAsyncTask;
import com.renbenor.androidclient.communication.async.RenbenorAsyncTaskListener;
import com.renbenor.androidclient.communication.async.RenbenorResponseHandler;
import com.renbenor.androidclient.communication.async.ResponseParser;
import com.renbenor.androidclient.data.parsing.SessionData;
import com.renbenor.androidclient.util.RenbenorException;
import com.renbenor.androidclient.util.RenbenorLogger;

import java.util.Hashtable;

import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class that performs the Sessions request
 *
 */
public class SessionRequest extends RequestBase {

	/** Log tag for messaging */
	private static final String LOG_TAG = "SessionRequest";
	
	/** The sessions params required for a successful request to the server */
	private static final String PARAM_DELIVERYID_NAME = "id";
	private static final String PARAM_FIELDS_NAME = "fields";
	/**
	 * One comma-separated query value that lists the session fields the server is asked to return.
	 */
	private static final String PARAM_FIELDS_VALUE = "starttime,thumburi,foldername,description,duration,creatorid,mp4url,iosvideourl,tabletvideourl,isdownloadavailable";
	
	/** The response session data */
	private SessionData mSessionData;

   /**
    * Calls the parse JSON and retrieves the Session.
    * @param serverUrl The server url
    * @param session The session id
    * @param requestResultsListener The request listener
    * @return The asynchronous task performing the request
    * @throws RenbenorException
    */
	public RenbenorAsyncTask<String, Void, Integer> initiateGetSessions(String serverUrl, String session, RequestResultsListener requestResultsListener)
    		throws RenbenorException {

		RenbenorAsyncGetTask sessionsRequestTask = new RenbenorAsyncGetTask();		
		Hashtable<String, String> headerParams = RenbenorAsyncTask.getDefaultHeaders(RenbenorAsyncTask.ContentType.CONTENT_TYPE_JSON);
		Hashtable<String, String> queryParams = new Hashtable<String, String>();
    	queryParams.put(PARAM_DELIVERYID_NAME, session);
    	queryParams.put(PARAM_FIELDS_NAME, PARAM_FIELDS_VALUE);		
		// The parser callback fills mSessionData, and the listener below reads it when it reports
		// the result.
		sessionsRequestTask.startServiceCall(serverUrl, RequestConstants.FUNCTION_SESSIONS, queryParams, headerParams, false, "SessionsRequest", 
			new ResponseParser() {
				public void onResponse(RenbenorResponseHandler response) throws RenbenorException {
					// Only a 200 response is parsed. Any other code leaves mSessionData as it was,
					// and a parse failure escapes the callback so the call fails.
					if (response.getStatusCode() == HttpStatus.SC_OK)
		                try {
		                	parseSessionFromJSON(response);
		                } catch (RenbenorException e) {
		                	throw e;
		                }
                }
            }, new RenbenorAsyncTaskListener() {
				@Override
				public void postExecute(int responseCode) throws RenbenorException {
					RenbenorLogger.instance().i(LOG_TAG, "Done with code %s", responseCode);
					ResponseResults responseResult = new ResponseResults(responseCode);
					// Session data is attached only on success. What gets attached is whatever
					// mSessionData holds at that point.
					if (responseResult.hasSucceeded()) {
						responseResult.addResponseResult(ResponseResults.ResponseParamName.SessionData, mSessionData);
					}
					requestResultsListener.onComplete(responseResult);
				}
            });
		return sessionsRequestTask;
    }
	
	/**
	 * Parses the JSON into the Session class
	 * @param response The encapsulated JSON result returned from the server
	 * @throws RenbenorException thrown as a result of a JSON error
	 */
    private void parseSessionFromJSON(RenbenorResponseHandler response)
        	throws RenbenorException {
    	// The response must be a JSON array, and only its first element is used.
    	JSONArray sessionsPathsJSON = response.getJsonArray();
    	if (sessionsPathsJSON == null)
    		RenbenorException.throwException(710, "SessionsRequest failed: empty response was returned from the server");
    	try {
    		// getJSONObject throws JSONException on an empty array or a non-object element. That
    		// case is reported as an illegal response with code 710.
    		JSONObject sessionsRootJSONObjectJSON =  sessionsPathsJSON.getJSONObject(0);
    		if (sessionsRootJSONObjectJSON == null)
        		RenbenorException.throwException(710, "SessionsRequest failed: empty response was returned from the server");
    			
    		// A fresh instance is created on every parse so that values from an earlier response
    		// never carry over.
    		mSessionData = new SessionData();
    		super.parseJSONToObject(sessionsRootJSONObjectJSON, mSessionData);
    		
    		RenbenorLogger.instance().i(LOG_TAG, "Parsed %s", mSessionData.toString());
    		
    	} catch (JSONException e) {
    		RenbenorException.throwException(e, 710, "SessionsRequest failed: illegal response was returned from the server");
    	}
    }
}
