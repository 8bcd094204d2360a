/*
 * Posts an analytics span to the server in one of two forms and reports the outcome through a
 * listener. A new span goes to one endpoint with the invocation id and the spanDuration value as
 * playback start. An existing span goes to another endpoint with its span id and duration. The
 * response parser keeps the span id from a new-span reply in mSpanId, and the task listener later
 * wraps the request status and that id in ResponseResults for the caller.
 */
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

public class AnalyticsSpanRequest extends RequestBase {
	
	private static final String LOG_TAG = "AnalyticsSpanRequest";
	
	private static final String PARAM_INVOCATION_ID_NAME = "invocationId";
	private static final String PARAM_PLAYBACK_START_NAME = "spanPlaybackStart";
	private static final String PARAM_SPAN_DURATION_NAME = "spanDuration";
	private static final String PARAM_SPAN_ID_NAME = "spanId";

	/**
	 * Id of the analytics span returned by the server
	 */
	private String mSpanId = null;
	
	/**
	 * An API call that posts analytics data to a server
	 */
	public RenbenorAsyncTask<String, Void, Integer> initiatePostAnalyticsSpanDuration(String serverUrl, String sessionId, Boolean newSpan,
			String spanId, int spanDuration, final RequestResultsListener requestResultsListener) throws RenbenorException {
		
		RenbenorAsyncPostTask task = new RenbenorAsyncPostTask();
		
		Hashtable<String, String> headers = RenbenorAsyncTask.getDefaultHeaders(RenbenorAsyncTask.ContentType.CONTENT_TYPE_JSON);
		
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put(PARAM_INVOCATION_ID_NAME,  sessionId);
		
		String uri;
		
		// Unboxing newSpan means a null value throws NullPointerException here; the same flag
		// decides below whether the reply body is read as a span id.
		if(newSpan){
			uri = RequestConstants.FUNCTION_ANALYTICS_SPAN;
			params.put(PARAM_PLAYBACK_START_NAME,  Integer.toString(spanDuration));
		} else {
			uri = RequestConstants.FUNCTION_ANALYTICS_SPAN_DURATION;
			params.put(PARAM_SPAN_ID_NAME,  spanId);
			params.put(PARAM_SPAN_DURATION_NAME,  Integer.toString(spanDuration));
		}
		
		// start it up
		task.startServiceCall(serverUrl, uri, params, headers, null, false,
				"PostAnalyticsSpanDurationRequest", new ResponseParser() {

					@Override
					public void onResponse(RenbenorResponseHandler responseHandler) {
						if ( responseHandler.getStatusCode() == HttpStatus.SC_OK ) {
							try {
								// Only a new-span reply is read; for a duration update mSpanId
								// keeps whatever it already held, null on a fresh instance.
								// getResponseString yields null unless the reply's content type is
								// application/json or text/xml.
								if(newSpan)
								{
									mSpanId = responseHandler.getResponseString();
								}
							} catch ( RenbenorException exc ) {
								// The exception is handled here rather than rethrown, so a failed
								// body read clears the id but does not fail the call.
								mSpanId = null;
								exc.processException();
							}
						}
					}
				}, new RenbenorAsyncTaskListener() {

					@Override
					public void postExecute(int requestStatus) throws RenbenorException {
						RenbenorLogger.instance().i(LOG_TAG, "Done with code %s", requestStatus);
						ResponseResults responseResults = new ResponseResults(requestStatus);
						// The id is attached only on success, and may still be null then if the
						// reply was not 200 or its body was not a string type.
						if ( responseResults.hasSucceeded() ) {
							responseResults.addResponseResult(ResponseResults.ResponseParamName.AnalyticsSpanId, mSpanId);
						}

						// tell the calling routine about our results
						requestResultsListener.onComplete(responseResults);
					}
				});

		return task;
	}
	
}
