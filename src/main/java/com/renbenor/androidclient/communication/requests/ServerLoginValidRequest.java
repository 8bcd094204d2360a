package com.renbenor.androidclient.communication.requests;

import com.renbenor.androidclient.communication.RequestResultsListener;
import com.renbenor.androidclient.communication.ResponseResults;
import com.renbenor.androidclient.communication.async.RenbenorAsyncPostTask;
import com.renbenor.androidclient.communication.async.RenbenorAsyncTask;
import com.renbenor.androidclient.communication.async.RenbenorAsyncTaskListener;
import com.renbenor.androidclient.communication.async.RenbenorResponseHandler;
import com.renbenor.androidclient.communication.async.ResponseParser;
import com.renbenor.androidclient.util.RenbenorException;
import com.renbenor.androidclient.util.RenbenorLogger;

import java.util.Hashtable;

import org.apache.http.HttpStatus;
import org.apache.http.entity.AbstractHttpEntity;
import org.json.JSONException;
import org.json.JSONObject;

/** 
 * Renbenor Server Login Valid Request
 * 
 * This class wraps over the LogOnWithPassword RestService API. It  
 * checks whether the current login cookie is still valid on the server. 
 */
public class ServerLoginValidRequest extends RequestBase {

	private static final String LOG_TAG = "ServerLoginValidRequest"; 
	/**
	 * Defaults to false. It stays false on a non-200 response or a parse failure.
	 */
	private boolean mIsCookieValid;
	
	
	/**
	 * The validity flag is read from this key of the response object.
	 */
	static final private String JSONKEY_LOGIN_VALID_RESULT_KEY = "d";
	
	public ServerLoginValidRequest() {

	}
	
	/** 
	 * Initializes the request that checks whether the login cookie is valid.
	 * 
	 * @param serverName   Name of the server to perform request to.
	 * 
	 * @param requestResultsListener  Listener to be notified about completion of the request.
	 * 
	 * @return The started request task.
	 * @throws RenbenorException
	 */
	public RenbenorAsyncTask<String, Void, Integer> initiateLoginValidCheck(final String serverName, final RequestResultsListener requestResultsListener)
		throws RenbenorException {
			
		// Setup the call parameters
		RenbenorAsyncPostTask asyncTask = new RenbenorAsyncPostTask();
		
		String functionName = RequestConstants.FUNCTION_LOGIN_CHECK;
	
		Hashtable<String, String> headers =
			RenbenorAsyncTask.getDefaultHeaders(RenbenorAsyncTask.ContentType.CONTENT_TYPE_JSON);
					
		asyncTask.startServiceCall(
				serverName, 
				functionName,
				null,
				headers,
				makeJsonEntity(),
				false,
				LOG_TAG,
				new ResponseParser() {
					@Override
					public void onResponse(RenbenorResponseHandler jsonHandler) {
						// If the response was successful
						if (jsonHandler.getStatusCode() == HttpStatus.SC_OK)
						{
							try 
							{
								mIsCookieValid = parseLoginValidFromJSON(jsonHandler);
							} 
							catch (RenbenorException renbenorException) 
							{
								renbenorException.processException();
							}
						}	
					}
				},
				new RenbenorAsyncTaskListener() {
					@Override
					public void postExecute(int statusCode) throws RenbenorException {
						RenbenorLogger.instance().i(LOG_TAG,"Done with code %s",statusCode);
						
						
						ResponseResults results = new ResponseResults(statusCode);
						// Unlike the other requests, LoginCookieValid is added whatever the
						// status. The listener always gets a value, which is false on any failure.
						results.addResponseResult(ResponseResults.ResponseParamName.LoginCookieValid, mIsCookieValid);
						
						requestResultsListener.onComplete(results);
					}
				});
		
		return asyncTask;
		
	}
	
	private AbstractHttpEntity makeJsonEntity() throws RenbenorException {
		/*
		 *  Make Json Entity with null user key and password.
		 *
		 */
		String strJson = "{"
				+ "  \"userKey\":" + null
				+ ",   \"password\":" + null
				+ "}";
		// Concatenating null writes the literal text null, so the body is {  "userKey":null,
		// "password":null}. The check therefore relies on the request's cookie and sends no
		// credentials.
		RenbenorLogger.instance().d(LOG_TAG,"Request json is %s", strJson);
		return makeStringEntity(strJson);
	}	
	
	
	/** 
	 * Helper for getting the parameters from the JSON object. 
	 */
	private boolean parseLoginValidFromJSON(RenbenorResponseHandler jsonHandler) throws RenbenorException {
		
		boolean isCookieValid = false;
		try {
			// Check the returned JSON object
			JSONObject jSONobj = jsonHandler.getJsonObject();
			if (jSONobj == null)  {
				// A null body raises code 710 outside the JSONException catch, so it is not turned
				// into 709.
				RenbenorException.throwException(710, "ServerLoginValid request failed: empty response was returned from the server");
			}	
			// getBoolean accepts a boolean or the strings "true"/"false". A missing key or any
			// other value throws JSONException, which is reported as code 709.
			isCookieValid = jSONobj.getBoolean(JSONKEY_LOGIN_VALID_RESULT_KEY);
		} catch (JSONException e) {
			RenbenorException.throwException(e, 709, "ServerLoginValid request failed: illegal JSON was returned");
		}
		
		return isCookieValid;
	}
}
