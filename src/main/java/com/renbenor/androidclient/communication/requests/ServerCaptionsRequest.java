package com.renbenor.androidclient.communication.requests;

import com.renbenor.androidclient.communication.RequestResultsListener;
import com.renbenor.androidclient.communication.ResponseResults;
import com.renbenor.androidclient.communication.async.RenbenorAsyncGetTask;
import com.renbenor.androidclient.communication.async.RenbenorAsyncTask;
import com.renbenor.androidclient.communication.async.RenbenorAsyncTaskListener;
import com.renbenor.androidclient.communication.async.RenbenorResponseHandler;
import com.renbenor.androidclient.communication.async.ResponseParser;
import com.renbenor.androidclient.data.parsing.CaptionData;
import com.renbenor.androidclient.util.RenbenorException;
import com.renbenor.androidclient.util.RenbenorLogger;

import java.util.ArrayList;
import java.util.Hashtable;

import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 
 * Renbenor Server Captions Request
 * 
 * This class wraps over the Captions RestService API. It  
 * requests the caption data of the specified delivery. 
 */
public class ServerCaptionsRequest extends RequestBase {

	private static final String LOG_TAG = "ServerCaptionsRequest"; 
	private static final String PARAM_DELIVERYID_NAME = "DeliveryId";
	
	/**
	 * Captions accumulate here. Nothing clears the list, so a second call on the same instance
	 * appends to the earlier results.
	 */
	private ArrayList<CaptionData> mCaptionDataList;
	
	public ServerCaptionsRequest() {
		mCaptionDataList = new ArrayList<CaptionData>();
	}
	
	/** 
	 * Initializes the request that queries the captions of the specified session video.
	 * 
	 * @param serverName   Name of the server to perform request to.
	 * @param videoId      Id of the session video to get caption for
	 * 
	 * @param requestResultsListener  Listener to be notified about completion of the request.
	 * 
	 * @return The started request task.
	 * @throws RenbenorException
	 */
	public RenbenorAsyncTask<String, Void, Integer> initiateGetCaptions(final String serverName, final String videoId, final RequestResultsListener requestResultsListener)
		throws RenbenorException {
			
		// Setup the call parameters
		RenbenorAsyncGetTask asyncTask = new RenbenorAsyncGetTask();

		String functionName = RequestConstants.FUNCTION_CAPTIONS;
		
		Hashtable<String, String> headers =
			RenbenorAsyncTask.getDefaultHeaders(RenbenorAsyncTask.ContentType.CONTENT_TYPE_JSON);
		
		Hashtable<String, String> params = new Hashtable<String, String>();
		// The caller's videoId is sent under the DeliveryId query key.
		params.put(PARAM_DELIVERYID_NAME, videoId);
		
		asyncTask.startServiceCall(
				serverName, 
				functionName,
				params,
				headers,
				false,
				"GetCaptionsRequest",
				new ResponseParser() {
					@Override
					public void onResponse(RenbenorResponseHandler jsonHandler) throws RenbenorException {
						// If the response was successful
						if (jsonHandler.getStatusCode() == HttpStatus.SC_OK)
						{
							try 
							{	
								parseCaptionsFromJSON(jsonHandler);
							} 
							catch (RenbenorException renbenorException) 
							{	
								// The exception is passed on, so the call fails instead of
								// reporting success with the captions parsed before the failing
								// element.
								throw renbenorException;
							}
						}	
					}
				},
				new RenbenorAsyncTaskListener() {
					@Override
					public void postExecute(int statusCode) throws RenbenorException {
						RenbenorLogger.instance().i(LOG_TAG,"Done with code %s", statusCode);
						
						ResponseResults results = new ResponseResults(statusCode);
						if (results.hasSucceeded()) {
							// On success the listener gets a list, never null. The list is empty
							// when the server returned no captions.
							results.addResponseResult(ResponseResults.ResponseParamName.CaptionDataList, mCaptionDataList);
						}
						requestResultsListener.onComplete(results);
					}
				});
		
		return asyncTask;
	}
	
	/** 
	 * Helper for getting the parameters from the JSON object. 
	 */
	private void parseCaptionsFromJSON(RenbenorResponseHandler jsonHandler) throws RenbenorException {
		
		// Check the returned JSON object
		JSONArray jSONarray = jsonHandler.getJsonArray();
		if (jSONarray == null)  {
			// A body that is not a JSON array fails with code 710, and the list is left empty.
			RenbenorException.throwException(710, "ServerCaptionsRequest failed: empty response was returned from the server");
		}
		
		RenbenorLogger.instance().i(LOG_TAG,"%d captions recieved from the sever",jSONarray.length());
        // Parse all captions from the server response and add them to list of caption data
		for(int i = 0; i < jSONarray.length(); i++){
			JSONObject captionObject;
			try {
				// getJSONObject throws JSONException when the element is not an object. That ends
				// the loop through the catch below.
				captionObject = jSONarray.getJSONObject(i);
				if (captionObject == null)  {
					RenbenorException.throwException(710, "ServerCaptionsRequest failed: empty response was returned from the server");
				}
				CaptionData captionData = new CaptionData();
				super.parseJSONToObject(captionObject, captionData);
				mCaptionDataList.add(captionData);
				RenbenorLogger.instance().v(LOG_TAG,"Parsed caption %s",captionData.toString());
			} 
			catch (JSONException e) {
				// Malformed content uses the same code 710 as an empty body. Parsing stops at the
				// first bad element, and earlier captions stay in the list.
				RenbenorException.throwException(e, 710, "ServerCaptionsRequest failed: illegal response was returned from the server");					
			}
		}
	}
}
