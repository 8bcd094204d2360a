package com.renbenor.androidclient.communication.requests;

import com.renbenor.androidclient.communication.RequestResultsListener;
import com.renbenor.androidclient.communication.ResponseResults;
import com.renbenor.androidclient.communication.async.RenbenorAsyncGetTask;
import com.renbenor.androidclient.communication.async.RenbenorAsyncTask;
import com.renbenor.androidclient.communication.async.RenbenorAsyncTaskListener;
import com.renbenor.androidclient.communication.async.RenbenorResponseHandler;
import com.renbenor.androidclient.communication.async.ResponseParser;
import com.renbenor.androidclient.data.parsing.GetServerCapabilitiesData;
import com.renbenor.androidclient.util.RenbenorException;
import com.renbenor.androidclient.util.RenbenorLogger;

import org.apache.http.HttpStatus;
import org.json.JSONObject;

/** 
 * Renbenor ServerCapabilities Request class
 * 
 * This class wraps around RenbenorAsyncGetTask, creating a ServerCapabilities request setup.
 */
public class ServerCapabilitiesRequest extends RequestBase {
			
	/** Debug log tag */
	private static final String LOG_TAG = "ServerCapabilitiesRequest";
		
	/** 
	 * Member variables 
	 */	
	private GetServerCapabilitiesData mCapabilitiesData;
	
	/**
	 * Methods 
	 */
	public RenbenorAsyncTask<String,Void,Integer> initiateGetServerCapabilities(final String serverName, final RequestResultsListener requestResultsListener) 
		throws RenbenorException {		
				
		// Setup the call paramenters				
		String functionName = RequestConstants.FUNCTION_SERVER_CAPABILITIES;
		RenbenorAsyncGetTask asyncTask = new RenbenorAsyncGetTask();
		// This is a GET with JSON headers and no query parameters.
		asyncTask.startServiceCall(
				serverName, 
				functionName, 
				null, 
				RenbenorAsyncTask.getDefaultHeaders(RenbenorAsyncTask.ContentType.CONTENT_TYPE_JSON),
				false,
				"GetServerCapabilitiesRequest",
				new ResponseParser() {
					@Override
					public void onResponse(RenbenorResponseHandler jsonHandler) throws RenbenorException {
						// If the response was successful
						if (jsonHandler.getStatusCode() == HttpStatus.SC_OK)
						{
							try 
							{
								parseCapabilitiesFromJSON(jsonHandler);
							} 
							catch (RenbenorException renbenorException) 
							{
								// A parse failure is passed on, so the call fails instead of
								// reporting success with missing capabilities data.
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
							// A body that was empty or failed to parse fails the call, so this is
							// the parsed value.
							results.addResponseResult(ResponseResults.ResponseParamName.ServerCapabilitiesData, mCapabilitiesData);
						}
						
						requestResultsListener.onComplete(results);
					}
				});		
				
		return asyncTask;	
	}	
	
	/** 
	 * Helper for getting the parameters from the jSON object. 
	 */
	private void parseCapabilitiesFromJSON(RenbenorResponseHandler jsonHandler) throws RenbenorException {
		
		// Check the returned JSON object
		JSONObject jSONobj = jsonHandler.getJsonObject();
		if (jSONobj == null) {
			// An empty body fails with code 710 before mCapabilitiesData is created, so the field
			// keeps its earlier value.
			RenbenorException.throwException(710, "GetServerCapabilitiesRequest failed: empty response was returned from the server");
		}	
		
		// Each parse creates a fresh object and replaces any earlier one.
		mCapabilitiesData = new GetServerCapabilitiesData();
		super.parseJSONToObject(jSONobj, mCapabilitiesData);
	}
}
