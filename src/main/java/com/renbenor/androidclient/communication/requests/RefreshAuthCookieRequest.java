/*
 * Starts a GET call to the cookie-refresh function, with no query parameters and form-type default
 * headers, and reports the outcome to the caller's listener. On a 200 response the parser stores
 * the new cookie, and whether one arrived, in the two instance fields. The completion listener
 * then copies those fields into a ResponseResults, so it relies on the parser having run first.
 */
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

import org.apache.http.HttpStatus;

/** 
 * Renbenor RefreshAuthCookie Request class
 * 
 * This class wraps around RenbenorAsyncGetTask, creating a RefreshAuthCookie request setup.
 */
public class RefreshAuthCookieRequest extends RequestBase {
			
	/** Debug log tag */
	private static final String LOG_TAG = "RefreshAuthCookieRequest";
		
	/** 
	 * Member variables 
	 */
	private boolean mIsLoginSuccess = false;
	/**
	 * Stays null unless a 200 response carries a new auth cookie.
	 */
	private String mCookie = null;
		
	/**
	 * Methods 
	 */
	public RenbenorAsyncTask<String,Void,Integer> initiateRefreshAuthCookie(final String serverName, final RequestResultsListener requestResultsListener) 
		throws RenbenorException {
			// Setup the call paramenters
			String functionName = RequestConstants.FUNCTION_REFRESH_AUTH_COOKIE;
			RenbenorAsyncGetTask asyncTask = new RenbenorAsyncGetTask();
			asyncTask.startServiceCall(
				serverName, 
				functionName, 
				null, 
				RenbenorAsyncTask.getDefaultHeaders(RenbenorAsyncTask.ContentType.CONTENT_TYPE_FORM),
				false,
				"RefreshAuthCookie",
				new ResponseParser() {
					@Override
					public void onResponse(RenbenorResponseHandler jsonHandler) {
						// If the response was successful
						if (jsonHandler.getStatusCode() == HttpStatus.SC_OK)
						{
							// May be null even on a 200 response.
							mCookie = jsonHandler.getNewAuthCookie();
							// Logs only whether a cookie arrived, never its value.
							RenbenorLogger.instance().d(LOG_TAG,"New cookie received: " + (mCookie != null));
							// Login counts as successful only when a cookie was actually returned.
							mIsLoginSuccess = mCookie != null;
						}	
					}
				},
				new RenbenorAsyncTaskListener() {
					@Override
					public void postExecute(int statusCode) throws RenbenorException {
						RenbenorLogger.instance().i(LOG_TAG,"Done with code %s",statusCode);
						
						ResponseResults results = new ResponseResults(statusCode);
						// On a failed status the listener gets only the status code, without the
						// login flag or cookie.
						if (results.hasSucceeded()) {
							results.addResponseResult(ResponseResults.ResponseParamName.LoginSuccess, mIsLoginSuccess);
							results.addResponseResult(ResponseResults.ResponseParamName.AuthCookie, mCookie);
						}
						
						// Called on every completion, successful or not.
						requestResultsListener.onComplete(results);
					}
				});
		
		// Returned already started, so the caller holds a handle to the running call.
		return asyncTask;
	}
		
}
