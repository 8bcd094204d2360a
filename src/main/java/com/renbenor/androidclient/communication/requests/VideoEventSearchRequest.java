/*
 * Sends a video event search to the server as a POST with form headers and three entity
 * parameters: deliveryRelative fixed to "true", the session id under "id", and the query text. On
 * a 200 response the ResponseParser calls parseSearchResultsFromXml. That method fills
 * mVideoEventSearchResultsData from the document, then builds one VideoEventsSimpleTimestampData
 * per element child of the Events element, with caption and data HTML-decoded. Afterwards
 * postExecute wraps the task code in ResponseResults and attaches the stored data only for a
 * successful, uncancelled call. It then notifies the caller's listener, so the listener reads
 * whatever the parse step left in the field.
 */
package com.renbenor.androidclient.communication.requests;

import android.text.Html;

import com.renbenor.androidclient.communication.RequestResultsListener;
import com.renbenor.androidclient.communication.ResponseResults;
import com.renbenor.androidclient.communication.async.RenbenorAsyncPostTask;
import com.renbenor.androidclient.communication.async.RenbenorAsyncTask;
import com.renbenor.androidclient.communication.async.RenbenorAsyncTaskListener;
import com.renbenor.androidclient.communication.async.RenbenorResponseHandler;
import com.renbenor.androidclient.communication.async.ResponseParser;
import com.renbenor.androidclient.data.parsing.VideoEventSearchResultsData;
import com.renbenor.androidclient.data.parsing.VideoEventsSimpleTimestampData;
import com.renbenor.androidclient.util.RenbenorException;
import com.renbenor.androidclient.util.RenbenorLogger;

import java.util.ArrayList;
import java.util.Hashtable;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VideoEventSearchRequest extends RequestBase {
	
	//parameters' names and values for request
	private static final String PARAM_DELIVERY_RELATIVE_NAME = "deliveryRelative";
	private static final String PARAM_DELIVERY_RELATIVE_VALUE = "true";
	private static final String PARAM_DELIVERYID_NAME = "id";
	private static final String PARAM_QUERY_NAME = "query";
	private static final String XMLTAG_EVENTS = "Events";

	private static final String LOG_TAG = "VideoEventSearchRequest";
	/**
	 * Written by parseSearchResultsFromXml and read in postExecute. It stays null until this
	 * instance parses a document, and a later call that skips parsing keeps the earlier value.
	 */
	private VideoEventSearchResultsData mVideoEventSearchResultsData;
	
	/**
	 * Initiates video event search request with given parameters. Returns
	 * AsyncTask object, which can be canceled.
	 * @throws RenbenorException 
	 */
	public RenbenorAsyncTask<String, Void, Integer> initiateVideoEventSearch(String serverBaseUrl,
			String sessionId, String query, final RequestResultsListener requestResultsListener) throws RenbenorException {
		
		RenbenorAsyncPostTask postTask = new RenbenorAsyncPostTask();
		
		// The headers declare form content, to go with the key/value entity built below.
		Hashtable<String, String> headerParams = RenbenorAsyncTask.getDefaultHeaders(RenbenorAsyncTask.ContentType.CONTENT_TYPE_FORM);
		
		Hashtable<String, String> entityParams = new Hashtable<String, String>();  
		entityParams.put(PARAM_DELIVERY_RELATIVE_NAME, PARAM_DELIVERY_RELATIVE_VALUE);
		entityParams.put(PARAM_DELIVERYID_NAME, sessionId);
		entityParams.put(PARAM_QUERY_NAME, query);
		
		HttpEntity entity = makeEntityFromHashTable(entityParams);
		
	
		
		// The task posts to the video event search function under serverBaseUrl. It hands the
		// response to the parser first, and then the task code to the listener.
		postTask.startServiceCall(serverBaseUrl, RequestConstants.FUNCTION_VIDEO_EVENT_SEARCH, null, headerParams, entity, false, LOG_TAG, 	
		new ResponseParser() {			
			@Override
			public void onResponse(RenbenorResponseHandler responseHandler) throws RenbenorException {				
				// Responses with any other status are not parsed, so mVideoEventSearchResultsData
				// keeps whatever value it had.
				if (responseHandler.getStatusCode() == HttpStatus.SC_OK) {
						try {
							parseSearchResultsFromXml(responseHandler);
							
						} catch (RenbenorException e) {
							// Parse errors are passed on, so the listener is told the call failed.
							throw e;
						}
					}
			}
		}, 
		new RenbenorAsyncTaskListener() {
			
			@Override
			public void postExecute(int taskCode) throws RenbenorException {
				RenbenorLogger.instance().i(LOG_TAG, "Done with code %s", taskCode);
				ResponseResults responseResults = new ResponseResults(taskCode);
				// The search data is attached only when the call succeeded and was not cancelled.
				// The caller's listener is notified in every case.
				if (responseResults.hasSucceeded() && !responseResults.isCancelled()) {
					responseResults.addResponseResult(ResponseResults.ResponseParamName.VideEventSearchResults, mVideoEventSearchResultsData);
				} 
				requestResultsListener.onComplete(responseResults);
				
			}
		});
		// The task is returned so the caller can cancel the search.
		return postTask;
	}
	
	protected void parseSearchResultsFromXml(RenbenorResponseHandler responseHandler) throws RenbenorException {
		Element eventSearchResultsXmlElement = responseHandler.getXmlDocument();
		// With no document, no result object is created and the field keeps its previous value.
		if (null == eventSearchResultsXmlElement) {
			return;
		} else {
			mVideoEventSearchResultsData = new VideoEventSearchResultsData();
			super.parseXMLToObject(eventSearchResultsXmlElement, mVideoEventSearchResultsData);
			if (!mVideoEventSearchResultsData.mError) {
				// Now the simple events.
				Element eventNode = (Element) eventSearchResultsXmlElement.getElementsByTagName(XMLTAG_EVENTS).item(0);
				// getElementsByTagName searches every descendant in document order, and the first
				// Events element found is used.
				NodeList eventsList = eventNode.getChildNodes();
				int eventsCount = eventsList.getLength();
				// The capacity counts all child nodes, whitespace text included, so it can exceed
				// the number of events added.
				mVideoEventSearchResultsData.mSimpleTimestamps = new ArrayList<VideoEventsSimpleTimestampData>(eventsCount);
				for (int i = 0; i < eventsCount; ++i) {
					// Only element children are events; whitespace text between them is skipped.
					if (eventsList.item(i).getNodeType() != Node.ELEMENT_NODE)
						continue;
					Element eventXmlNode = (Element) eventsList.item(i);
					VideoEventsSimpleTimestampData simpleTimestamp = new VideoEventsSimpleTimestampData();
					// Each event element is filled from the annotated fields of
					// VideoEventsSimpleTimestampData, in the same way as the top-level result.
					super.parseXMLToObject(eventXmlNode, simpleTimestamp);
					
					//decode HTML entities in caption and data fields
					if (simpleTimestamp.mCaption != null) {
						// Html.fromHtml decodes entities and drops markup. For example, "A &amp;
						// B" becomes "A & B".
						simpleTimestamp.mCaption = Html.fromHtml(simpleTimestamp.mCaption).toString();
					}
					// The data field is decoded the same way as the caption.
					if (simpleTimestamp.mData != null) {
						simpleTimestamp.mData = Html.fromHtml(simpleTimestamp.mData).toString();
					}
					
					mVideoEventSearchResultsData.mSimpleTimestamps.add(simpleTimestamp);
				}
				RenbenorLogger.instance().i(LOG_TAG, "Parsed %d timestamps from xml", mVideoEventSearchResultsData.mSimpleTimestamps.size());
								
			} else {
				// When mError is set, mSimpleTimestamps is not assigned by this method.
				RenbenorLogger.instance().i(LOG_TAG, "Search returned no results");		
			}
				
		}	
	}
	
}
