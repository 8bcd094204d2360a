/*
 * Fetches a delivery's details from the server with a GET request and turns the JSON reply into a
 * TabletDeliveryData tree. initiateGetDeliveryInfo builds the query, starts the task and hands it
 * two callbacks. The parser fills the shared mTabletDeliveryData field from a 200 reply. The
 * listener then reads that field to settle the final code and the result handed to the caller. A
 * parse failure clears the field, so the listener turns a success code into 400 rather than report
 * partial data.
 */
package com.renbenor.androidclient.communication.requests;

import com.renbenor.androidclient.communication.RequestResultsListener;
import com.renbenor.androidclient.communication.ResponseResults;
import com.renbenor.androidclient.communication.async.RenbenorAsyncGetTask;
import com.renbenor.androidclient.communication.async.RenbenorAsyncTask;
import com.renbenor.androidclient.communication.async.RenbenorAsyncTaskListener;
import com.renbenor.androidclient.communication.async.RenbenorResponseHandler;
import com.renbenor.androidclient.communication.async.ResponseParser;
import com.renbenor.androidclient.data.parsing.ContributorData;
import com.renbenor.androidclient.data.parsing.DeliveryData;
import com.renbenor.androidclient.data.parsing.EventData;
import com.renbenor.androidclient.data.parsing.StreamData;
import com.renbenor.androidclient.data.parsing.TabletDeliveryData;
import com.renbenor.androidclient.data.parsing.TabletUIEventsData;
import com.renbenor.androidclient.data.parsing.TimeStampData;
import com.renbenor.androidclient.data.parsing.VideoSurfaceData;
import com.renbenor.androidclient.util.RenbenorEnvironment;
import com.renbenor.androidclient.util.RenbenorException;
import com.renbenor.androidclient.util.RenbenorLogger;

import java.net.HttpURLConnection;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the request class that retrieves data through a JSON return class
 * 
 */
public class TabletDeliveryInfoRequest extends RequestBase {
    
    /** Logging tag */
    private static final String LOG_TAG = "TabletDeliveryInfoRequest";

    /** The client constant parameters */
    private static final String PARAM_DELIVERYID_NAME = "DeliveryId";
    private static final String PARAM_PREFER_TABLET_NAME = "preferTablet";
    private static final String PARAM_FOR_DOWNLOAD_NAME = "forDownload";
    
    /** The delivery info response object, containment of all request data*/
    private TabletDeliveryData mTabletDeliveryData;
    
    /** JSON tag names */
    private static final String JSON_FIELD_DELIVERY = "Delivery";
    /**
     * Delivery and TabletUIEvents sit under the root object; Contributors, Streams and Timestamps
     * under Delivery; Events under TabletUIEvents; VideoSurfaces under each event.
     */
    private static final String JSON_FIELD_TABLET_UI_EVENTS = "TabletUIEvents";
    private static final String JSON_FIELD_CONTRIBUTORS = "Contributors";
    private static final String JSON_FIELD_STREAMS = "Streams";
    private static final String JSON_FIELD_TIMESTAMPS = "Timestamps";
    private static final String JSON_FIELD_EVENTS = "Events";
    private static final String JSON_FIELD_VIDEO_SURFACES = "VideoSurfaces";

    /**
    * Retrieves the delivery info from the server
    * @param serverUrl The server url
    * @param deliveryId The session id
    * @param forDownload whether the request is for downloading or not
    * @param requestResultsListener The request listener
    * @return Returns the asynchronous task
    * @throws RenbenorException
    */
	public RenbenorAsyncTask<String, Void, Integer> initiateGetDeliveryInfo(final String serverUrl, final String deliveryId,
			final boolean forDownload, final RequestResultsListener requestResultsListener) 
    		throws RenbenorException {

		RenbenorAsyncGetTask tabletDeliveryInfoRequestTask = new RenbenorAsyncGetTask();		
		Hashtable<String, String> headerParams = RenbenorAsyncTask.getDefaultHeaders(RenbenorAsyncTask.ContentType.CONTENT_TYPE_JSON);
    	Hashtable<String, String> queryParams = new Hashtable<String, String>();
    	queryParams.put(PARAM_DELIVERYID_NAME, deliveryId);
    	// Booleans are sent as the strings "true" or "false"; the tablet preference is read from
    	// the device environment rather than passed in by the caller.
    	queryParams.put(PARAM_PREFER_TABLET_NAME,RenbenorEnvironment.instance().isTablet() ? "true" : "false");
    	queryParams.put(PARAM_FOR_DOWNLOAD_NAME, forDownload ? "true" : "false");
    	
    	tabletDeliveryInfoRequestTask.startServiceCall(serverUrl, RequestConstants.FUNCTION_TABLET_DELIVERY_INFO, queryParams, headerParams, false, "GetTabletDeliveryInfoRequest", 
    		new ResponseParser() {
				public void onResponse(RenbenorResponseHandler response) {
					// Only a 200 reply is parsed; any other code leaves mTabletDeliveryData as it
					// was.
					if (response.getStatusCode() == HttpURLConnection.HTTP_OK)
		                try {
	                		parseDeliveryInfoFromJSON(response);
		                } catch (RenbenorException e) {
		                	// The exception is handled here instead of rethrown, and dropping the
		                	// partly filled object is what makes postExecute report the reply as a
		                	// failed request.
		                	mTabletDeliveryData = null;
		                	e.processException();
		                }
                }
            }, new RenbenorAsyncTaskListener() {
				@Override
				public void postExecute(int responseCode) throws RenbenorException {
					
					// A successful code without parsed data is reported as a bad request
					if (responseCode < HttpURLConnection.HTTP_MULT_CHOICE && (mTabletDeliveryData == null)) {
						// For example, a 200 whose body failed to parse becomes 400, while a 3xx
						// or error code passes through unchanged.
						responseCode = HttpURLConnection.HTTP_BAD_REQUEST;
					}
					RenbenorLogger.instance().i(LOG_TAG, "Done with code %s", responseCode);
					ResponseResults responseResult = new ResponseResults(responseCode);
					// The data is attached only on success, so a failed call gives the listener a
					// code with no TabletDeliveryInfoData entry.
					if (responseResult.hasSucceeded()) {
						responseResult.addResponseResult(ResponseResults.ResponseParamName.TabletDeliveryInfoData, mTabletDeliveryData);
					}
					requestResultsListener.onComplete(responseResult);
				}
            });
		// The outcome reaches the caller through requestResultsListener, not through this returned
		// task.
		return tabletDeliveryInfoRequestTask;
    }
	
	/**
	 * Parses the JSON response into the response class structure
	 * @param response The response from the server wrapped in the response handler containment class
	 * @throws RenbenorException
	 */
    private void parseDeliveryInfoFromJSON(RenbenorResponseHandler response)
        	throws RenbenorException {
    	JSONObject deliveryInfoJSON = response.getJsonObject();
    	// An empty body returns without touching mTabletDeliveryData; on a fresh instance that
    	// leaves it null, so postExecute turns a 200 into 400.
    	if (deliveryInfoJSON == null)
    		return;
    	try {
    		// The field is assigned before the nested parsing; if a RenbenorException leaves this
    		// method, the parser callback resets it to null, so a partial tree is not handed to
    		// the listener.
    		mTabletDeliveryData = new TabletDeliveryData();
    		super.parseJSONToObject(deliveryInfoJSON, mTabletDeliveryData);
    		// getJSONObject throws JSONException when Delivery is missing or not an object, so
    		// this object is required; TabletUIEvents below is required the same way.
    		JSONObject deliveryJSON = deliveryInfoJSON.getJSONObject(JSON_FIELD_DELIVERY);
    		mTabletDeliveryData.mDeliveryData = new DeliveryData();
    		super.parseJSONToObject(deliveryJSON, mTabletDeliveryData.mDeliveryData);
    		
    		JSONObject tabletUIEventsJSON = deliveryInfoJSON.getJSONObject(JSON_FIELD_TABLET_UI_EVENTS);
    		mTabletDeliveryData.mTabletUIEventsData = new TabletUIEventsData();
    		super.parseJSONToObject(tabletUIEventsJSON, mTabletDeliveryData.mTabletUIEventsData);    		
    		
    		// Contributors, Streams and Timestamps are required arrays under Delivery. Each
    		// element is parsed into a new object and appended in array order, and a missing array
    		// or non-object element aborts the whole parse.
    		JSONArray jsonObjectLocalArray = deliveryJSON.getJSONArray(JSON_FIELD_CONTRIBUTORS);
    		for(int i = 0; i < jsonObjectLocalArray.length(); i++){
    			JSONObject jsonObject = jsonObjectLocalArray.getJSONObject(i);
    			ContributorData contributor = new ContributorData();
    			super.parseJSONToObject(jsonObject, contributor);    		
    			mTabletDeliveryData.mDeliveryData.mContributors.add(contributor);
    		}
    		
    		jsonObjectLocalArray = deliveryJSON.getJSONArray(JSON_FIELD_STREAMS);
    		for(int i = 0; i < jsonObjectLocalArray.length(); i++){
    			JSONObject jsonObject = jsonObjectLocalArray.getJSONObject(i);
    			StreamData stream = new StreamData();
    			super.parseJSONToObject(jsonObject, stream);    		
    			mTabletDeliveryData.mDeliveryData.mStreams.add(stream);
    		}
    		
    		jsonObjectLocalArray = deliveryJSON.getJSONArray(JSON_FIELD_TIMESTAMPS);
    		for(int i = 0; i < jsonObjectLocalArray.length(); i++){
    			JSONObject jsonObject = jsonObjectLocalArray.getJSONObject(i);
    			TimeStampData timeStamp = new TimeStampData();
    			super.parseJSONToObject(jsonObject, timeStamp);    		
    			mTabletDeliveryData.mDeliveryData.mTimeStamps.add(timeStamp);
    		}
    		
    		// Events is optional: optJSONArray yields null for a missing or non-array value, which
    		// skips event parsing instead of failing.
    		JSONArray jsonObjectEventsArray = tabletUIEventsJSON.optJSONArray(JSON_FIELD_EVENTS);
    		if(jsonObjectEventsArray != null)
    		{
	    		for(int i = 0; i < jsonObjectEventsArray.length(); i++){
	    			JSONObject jsonObject = jsonObjectEventsArray.getJSONObject(i);
	    			EventData event = new EventData();
	    			super.parseJSONToObject(jsonObject, event);    		
	    			mTabletDeliveryData.mTabletUIEventsData.mEvents.add(event);
	    			// Each event must carry a VideoSurfaces array; jsonObjectLocalArray is reused
	    			// for it because the Delivery arrays have already been read.
	    			jsonObjectLocalArray = jsonObject.getJSONArray(JSON_FIELD_VIDEO_SURFACES);
	        		for(int j = 0; j < jsonObjectLocalArray.length(); j++){
	        			JSONObject jsonObjectVideo = jsonObjectLocalArray.getJSONObject(j);
	        			VideoSurfaceData video = new VideoSurfaceData();
	        			super.parseJSONToObject(jsonObjectVideo, video);    		
	        			event.mVideoSurfaces.add(video);
	        		}
	    		}
    		}

    		RenbenorLogger.instance().i(LOG_TAG, "Parsed %s", mTabletDeliveryData.toString());
    		
    	} catch (JSONException e) {
    		// A missing key or wrong type at any getJSONObject, getJSONArray or array-index step
    		// above lands here and is reported with code 710.
    		RenbenorException.throwException(e, 710, "TabletDeliveryInfoRequest failed: illegal response was returned from the server");
    	}
    }
}
