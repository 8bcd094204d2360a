package com.renbenor.androidclient.communication.requests;

import com.renbenor.androidclient.communication.RequestResultsListener;
import com.renbenor.androidclient.communication.ResponseResults;
import com.renbenor.androidclient.communication.async.RenbenorAsyncGetTask;
import com.renbenor.androidclient.communication.async.RenbenorAsyncTask;
import com.renbenor.androidclient.communication.async.RenbenorAsyncTaskListener;
import com.renbenor.androidclient.communication.async.RenbenorResponseHandler;
import com.renbenor.androidclient.communication.async.ResponseParser;
import com.renbenor.androidclient.data.parsing.SessionAvailability;
import com.renbenor.androidclient.util.RenbenorException;
import com.renbenor.androidclient.util.RenbenorLogger;

import java.util.Hashtable;

import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;

/** 
 * Renbenor SessionAvailability Request
 * 
 * This class wraps over the SessionAvailability RestService API. It  
 * requests the availability start and end dates of the session.
 */
public class SessionAvailabilityRequest extends RequestBase {
	
	/** Debugging log tag */
	private static final String LOG_TAG = "SessionAvailabilityRequest"; 
	/**
	 * The key is lowercase here, unlike DeliveryId in the captions request.
	 */
	private static final String PARAM_SESSIONID_NAME = "sessionid";
	
	private SessionAvailability mSessionAvailability;
	
	public SessionAvailabilityRequest() {
	}

	/**
	 * Initializes the request that returns data about the status of the specified session.
	 * 
	 * @param serverName   Name of the server to perform request to.
	 * @param sessionId    Id of the session to get status for
	 * 
	 * @param requestResultsListener  Listener to be notified about completion of the request.
	 * 
	 * @return The started request task.
	 * @throws RenbenorException
	 */
	public RenbenorAsyncTask<String, Void, Integer> initiateGetSessionAvailability(final String serverName, final String sessionId, final RequestResultsListener requestResultsListener)
		throws RenbenorException {
			
		// Setup the call parameters
		RenbenorAsyncGetTask asyncTask = new RenbenorAsyncGetTask();
		
		String functionName = RequestConstants.FUNCTION_SESSION_AVAILABILITY;
			
		Hashtable<String, String> headers =
			RenbenorAsyncTask.getDefaultHeaders(RenbenorAsyncTask.ContentType.CONTENT_TYPE_JSON);
		
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put(PARAM_SESSIONID_NAME, sessionId);
		
		asyncTask.startServiceCall(
				serverName, 
				functionName,
				params,
				headers,
				false,
				"SessionAvailability",
				new ResponseParser() {
					@Override
					public void onResponse(RenbenorResponseHandler jsonHandler) throws RenbenorException {
						// Every response is logged, including non-200 ones, before the status
						// check.
						RenbenorLogger.instance().i(LOG_TAG,jsonHandler.toString());
						
						// If the response was successful
						if (jsonHandler.getStatusCode() == HttpStatus.SC_OK)
						{
							try 
							{
								parseSessionAvailabilityFromJSON(jsonHandler);
							} 
							catch (RenbenorException renbenorException) 
							{
								// The exception is passed on, so the call fails instead of
								// reporting success with missing availability data.
								throw renbenorException;
							}
						}	
					}
				},
				new RenbenorAsyncTaskListener() {
					@Override
					public void postExecute(int statusCode) throws RenbenorException {
						RenbenorLogger.instance().i(LOG_TAG,"Done with code %s",statusCode);
						
						ResponseResults results = new ResponseResults(statusCode);
						if (results.hasSucceeded()) {
							results.addResponseResult(ResponseResults.ResponseParamName.SessionAvailability, mSessionAvailability);
						}
						
						requestResultsListener.onComplete(results);
					}
				});		
				
		return asyncTask;
	}	
	
	/** Helper for getting the parameters from the jSON object. */
	public void parseSessionAvailabilityFromJSON(RenbenorResponseHandler jsonHandler) throws RenbenorException {
		
		// Check the returned JSON object
		JSONObject jSONobj = jsonHandler.getJsonObject();
		if (jSONobj == null)  {
			RenbenorException.throwException(710, "SessionAvailabilityRequest failed: empty response was returned from the server");
		}

		mSessionAvailability = new SessionAvailability();
		
		// The generic mapping runs first. Both date fields are then set explicitly below,
		// overriding whatever the mapping stored for them.
		super.parseJSONToObject(jSONobj, mSessionAvailability);
		
		// isNull is true both for a missing key and for a JSON null, and either case gives a null
		// date.
		if (jSONobj.isNull("AvailabilityStartDate")) {
			mSessionAvailability.mAvailabilityStartDate = null;
		} else {
			try {
				String dotNetDateString = jSONobj.getString("AvailabilityStartDate");
				// An unrecognized date format yields null here rather than an exception.
				mSessionAvailability.mAvailabilityStartDate = parseDate(dotNetDateString);
			} catch (JSONException e) {
				// This error is only logged, and the date keeps the value set by
				// parseJSONToObject.
				RenbenorLogger.instance().i(LOG_TAG, "Illegal JSON content was returned from the server.");
			}
		}
		
		if (jSONobj.isNull("AvailabilityEndDate")) {
			mSessionAvailability.mAvailabilityEndDate = null;
		} else {
			try {
				String dotNetDateString = jSONobj.getString("AvailabilityEndDate");
				mSessionAvailability.mAvailabilityEndDate = parseDate(dotNetDateString);
			} catch (JSONException e) {
				RenbenorLogger.instance().i(LOG_TAG, "Illegal JSON content was returned from the server.");				
			}
		}
		
		RenbenorLogger.instance().i(LOG_TAG,"Parsed %s",mSessionAvailability.toString());
	}

	/** 
	 * Returns the numeric value inside the parentheses of the given .NET date string or null if the date format is unrecognized
	 * 
	 * @param dotNetDateString .NET date string such as "/Date(...)/"
	 * 
	 * @return The parsed value or null.
	 */
	public Long parseDate(String dotNetDateString) {
		
		String durationString;
		
		try {
			// For "/Date(1500)/", dateBegin is 6 and dateEnd is 10, so the substring is "1500" and
			// the result is 1500L. A time-zone offset after the number, as in "1500+0100", is
			// dropped, since the number is already in UTC.
			int dateBegin = dotNetDateString.indexOf("(") + 1;
			int dateEnd = dotNetDateString.indexOf(")");
			durationString = dotNetDateString.substring(dateBegin, dateEnd).split("(?<=\\d)[+-]")[0];
			return Long.parseLong(durationString);
		} catch (Exception e) {
			return null;
		}
	}
	
}
