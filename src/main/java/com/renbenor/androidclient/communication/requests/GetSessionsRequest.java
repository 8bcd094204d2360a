/*
 * Requests a page of live and completed sessions from the server and turns the JSON reply into a
 * GetSessionsHeader holding per-session records. makeJsonEntity builds the POST body from paging,
 * query and sort settings. On a 200 reply the response parser runs parseSessionsFromJSON, which
 * fills mGetSessionsData from the object under "d" and calls parseContexts and parseContributors
 * for each entry in "Results". The task listener then hands mGetSessionsData to the caller only
 * when the request status reports success. A RenbenorException from parsing is rethrown out of
 * onResponse, so a malformed reply fails the call.
 */
package com.renbenor.androidclient.communication.requests;

import com.renbenor.androidclient.browser.data.SessionsList;
import com.renbenor.androidclient.communication.RequestResultsListener;
import com.renbenor.androidclient.communication.ResponseResults;
import com.renbenor.androidclient.communication.async.RenbenorAsyncPostTask;
import com.renbenor.androidclient.communication.async.RenbenorAsyncTask;
import com.renbenor.androidclient.communication.async.RenbenorAsyncTaskListener;
import com.renbenor.androidclient.communication.async.RenbenorResponseHandler;
import com.renbenor.androidclient.communication.async.ResponseParser;
import com.renbenor.androidclient.data.parsing.GetSessionsContext;
import com.renbenor.androidclient.data.parsing.GetSessionsData_5_7;
import com.renbenor.androidclient.data.parsing.GetSessionsHeader;
import com.renbenor.androidclient.data.parsing.NewGetSessionsData;
import com.renbenor.androidclient.util.RenbenorException;
import com.renbenor.androidclient.util.RenbenorLogger;

import java.util.ArrayList;
import java.util.Hashtable;

import org.apache.http.HttpStatus;
import org.apache.http.entity.AbstractHttpEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The request class for getting info on multiple sessions from the server
 */
public class GetSessionsRequest extends RequestBase
{
	private static final String LOG_TAG = "GetSessionsRequest";
	private static final String JSON_ROOT_ELEMENT_NAME = "d";
	private static final String JSON_RESULTS_ELEMENT_NAME = "Results";
	private static final String JSON_CONTEXT_ELEMENT_NAME = "Context";
	
	private static final String JSON_FIELD_FIRST_NAMES = "PresenterFirstNames";
	private static final String JSON_FIELD_LAST_NAMES = "PresenterLastNames";
	
	/**
	 * Written by parseSessionsFromJSON and read by postExecute; a non-200 reply leaves it
	 * unchanged.
	 */
	private GetSessionsHeader mGetSessionsData;
	
	/**
	 * A request to the server for information on multiple sessions
	 * @param page which set of sessions. Page size determined by maxResults
	 * @param maxResults max number of sessions to return
	 * @param query search query
	 * @param order sort order
	 * 
	 */
	public RenbenorAsyncTask<String, Void, Integer> initiateGetSessions(String serverUrl, int page, int maxResults, String query, 
			SessionsList.SessionsSortOrder order, final RequestResultsListener requestResultsListener) throws RenbenorException {

		RenbenorAsyncPostTask task = new RenbenorAsyncPostTask();
		Hashtable<String, String> headers = RenbenorAsyncTask.getDefaultHeaders(RenbenorAsyncTask.ContentType.CONTENT_TYPE_JSON);
		task.startServiceCall(serverUrl, RequestConstants.FUNCTION_GET_SESSIONS,
				null, headers, makeJsonEntity(page, maxResults, query, order), false, "GetSessionsRequest",
				new ResponseParser() {
					@Override
					public void onResponse(RenbenorResponseHandler responseHandler) throws RenbenorException {
						if ( responseHandler.getStatusCode() == HttpStatus.SC_OK ) {
							try {
								parseSessionsFromJSON(responseHandler);
							} catch (RenbenorException pe) {
								throw pe;
							}
						}
					}
				}, 
				new RenbenorAsyncTaskListener(){

					@Override
					public void postExecute(int requestStatus) throws RenbenorException{
						RenbenorLogger.instance().i(LOG_TAG, "Done with code %s", requestStatus);
						ResponseResults responses = new ResponseResults(requestStatus);
						if (responses.hasSucceeded()) {
							responses.addResponseResult(ResponseResults.ResponseParamName.GetSessionsData, mGetSessionsData);
						}
						
						// tell the calling routine about our results
						requestResultsListener.onComplete(responses);
					}
          });
			return task;
	}
	
	/**
	 * Uses the request parameters to create a JSONObject,
	 * and then sets that object to be the body of the request
	 */
	private AbstractHttpEntity makeJsonEntity(int page, int maxResults, String query, SessionsList.SessionsSortOrder order) throws RenbenorException {
		
		//Construct a JSON object from the parameters given
		JSONObject jRoot = new JSONObject();
		JSONObject jQueryParams = new JSONObject();
		JSONArray jStatusArray = new JSONArray();
		
		try {
			// The status filter always lists completed and then live sessions; sortAscending is
			// sent as the string "false", not as a JSON boolean.
			jStatusArray.put(0, NewGetSessionsData.SessionStatus.COMPLETED.getValue());
			jStatusArray.put(1, NewGetSessionsData.SessionStatus.LIVE.getValue());
			jQueryParams.put("status", jStatusArray);
			jQueryParams.put("sortAscending", "false");
			
			jQueryParams.put("page", page);
			jQueryParams.put("maxResults", maxResults);
			
			// Date maps to sort column 1 and Relevance to 3; any other order adds no sortColumn
			// key. Example: page 2, maxResults 10, query "abc" and order Date give queryParameters
			// with status, sortAscending "false", page 2, maxResults 10, sortColumn 1 and query
			// "abc".
			if (order == SessionsList.SessionsSortOrder.Date) {
				jQueryParams.put("sortColumn", 1);
			} else if (order == SessionsList.SessionsSortOrder.Relevance) {
				jQueryParams.put("sortColumn", 3);
			}
			
			// A null, empty or whitespace-only query is left out, but a non-blank query is sent
			// untrimmed, so " abc " keeps its spaces.
			if ( query != null && query.trim().length() != 0 ) {
				jQueryParams.put("query", query);
			}
			jRoot.put("queryParameters", jQueryParams);
		} catch (JSONException exc) {
			RenbenorException.throwException(exc, 717, "Error formatting json for the reqyest");
		}
		
		String strRoot = jRoot.toString();
		RenbenorLogger.instance().d(LOG_TAG, "Request json is %s", strRoot);

		return makeStringEntity(strRoot);
	}

	/**
	 * Extracts the response from a result JSONObject and saves it into mGetSessionsData
	 */
	private void parseSessionsFromJSON(RenbenorResponseHandler responseHandler) throws RenbenorException{

		JSONObject jObj = responseHandler.getJsonObject();
		RenbenorLogger.instance().i(LOG_TAG, "Received response: %s", (jObj != null ? jObj.toString() : "null"));
    	// A null object means getResponseString returned null, which happens when the reply's
    	// content type is neither application/json nor text/xml.
    	if (jObj == null) {
    		RenbenorException.throwException(710, "GetSessionsRequest failed: empty response was returned from the server");
    	}
    	
    	try {
    		// org.json's getJSONObject throws JSONException when "d" is missing or is not an
    		// object, so that case lands in the catch below as error 710.
    		JSONObject jData = jObj.getJSONObject(JSON_ROOT_ELEMENT_NAME);
    		if (jData == null) {
    			RenbenorException.throwException(710, "GetSessionsRequest failed: empty response was returned from the server");
    		}
    		
    		// header is a separate object filled from the same data and used only for the log line
    		// after the loop.
    		GetSessionsHeader header = new GetSessionsHeader();
    		super.parseJSONToObject(jData, header);
    		
    		mGetSessionsData = new GetSessionsHeader();
			super.parseJSONToObject(jData, mGetSessionsData);
			
    		//total number is 0, so no need to parse sessions
    		if(mGetSessionsData.mTotalNumber == 0)
    		{
				// Returning here skips the "Results" array, so a reply with a zero total needs no
				// such key.
				return;
    		}

			//parse sessions
    		JSONArray jResultsArray = jData.getJSONArray(JSON_RESULTS_ELEMENT_NAME);
    		// Each entry is mapped, given its contexts, added to mResults, and only then given its
    		// contributors and download flag. The list holds the same object, so these later
    		// changes still show in it.
    		for (int i = 0; i < jResultsArray.length(); ++i) {
    			JSONObject jTempObj = jResultsArray.getJSONObject(i);
    			GetSessionsData_5_7 sessionData = new GetSessionsData_5_7();
    			super.parseJSONToObject(jTempObj, sessionData);
    			parseContexts(jTempObj, sessionData);
    			mGetSessionsData.mResults.add(sessionData);
    			
    			parseContributors(jTempObj, sessionData);
    			 try
    			 {
    				 // A missing or non-boolean IsDownloadAvailable falls into the catch and
    				 // defaults to true.
    				 sessionData.mIsDownloadAvailable = jTempObj.getBoolean("IsDownloadAvailable");
    			 }
    			 catch(Exception e)
    			 {
    				 RenbenorLogger.instance().i(LOG_TAG, "IsDownloadAvailable was null");
    				 sessionData.mIsDownloadAvailable = true;
    			 }
    		}

    		RenbenorLogger.instance().i(LOG_TAG, "Parsed %s", header.toString());

    	} catch (JSONException exc) {
    		RenbenorException.throwException( exc, 710, "GetSessionsRequest failed: illegal response was returned from the server");
    	}
	}
	
	/**
	 * A function that extracts the context data from a session and places into the session
     */
	private void parseContexts(JSONObject session, GetSessionsData_5_7 data) throws JSONException, RenbenorException
	{
		// getJSONArray throws rather than returning null when the key is missing, so a session
		// without "Context" passes JSONException up and aborts the whole parse as error 710.
		JSONArray jContextArray = session.getJSONArray(JSON_CONTEXT_ELEMENT_NAME);
		if (jContextArray != null) {
			data.mContext = new ArrayList<GetSessionsContext>(jContextArray.length());
 			for (int j = 0; j < jContextArray.length(); ++j) {
				JSONObject jContextObj = jContextArray.getJSONObject(j);
				GetSessionsContext contextData = new GetSessionsContext();
				super.parseJSONToObject(jContextObj, contextData);
				data.mContext.add(contextData);
			}
		}
	}
	
	/**
	 * A function that extracts the contributor data from a session and places into the session
	 */
	private void parseContributors(JSONObject session, GetSessionsData_5_7 sessionData) throws RenbenorException {
		// arr is declared outside the try so the catch can tell which step failed: null means the
		// first-names lookup threw.
		JSONArray arr = null;
		try {
			arr = session.getJSONArray(JSON_FIELD_FIRST_NAMES);
			if (arr != null) {
				sessionData.mPresenterFirstNames = new ArrayList<String>(arr.length());
				for (int j = 0; j < arr.length(); ++j) {
					String first =  arr.getString(j);
					sessionData.mPresenterFirstNames.add(first);
				}
			}
			
			arr = session.getJSONArray(JSON_FIELD_LAST_NAMES);
			if (arr != null) {
				sessionData.mPresenterLastNames = new ArrayList<String>(arr.length());
				for (int j = 0; j < arr.length(); ++j) {
					String last = arr.getString(j);
					sessionData.mPresenterLastNames.add(last);
				}
			}
		} catch (JSONException e) {
			// Example: first names ["A","B"] parse, then last names are missing; arr still holds
			// the first-names array, so that array is logged as illegal JSON and both lists are
			// reset to empty, discarding the parsed first names.
			if (arr != null) {
				RenbenorLogger.instance().d(LOG_TAG, "Illegal JSON was returned from the server \"%s\"", arr.toString());
			} else {
				RenbenorLogger.instance().d(LOG_TAG, "No JSON data was found for contributors");
			}
			// Any failure leaves both lists empty rather than null, and the exception is not
			// passed on, so a session without presenters still parses.
			sessionData.mPresenterFirstNames = new ArrayList<String>();
			sessionData.mPresenterLastNames = new ArrayList<String>();
		}
	}
}
