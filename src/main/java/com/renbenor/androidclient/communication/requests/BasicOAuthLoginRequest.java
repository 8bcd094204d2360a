/*
 * Logs in by posting a SOAP envelope that carries a URI to the basic OAuth login function, then
 * reports whether an auth cookie came back. getXMLBody builds the envelope as a DOM tree and
 * serializes it to text, which becomes the request entity. On a 200 reply the response parser
 * pulls the auth cookie from the response and records success as that cookie being present. The
 * task listener then passes both values to the caller inside ResponseResults. These two fields are
 * the only state the parser and the listener share.
 */
package com.renbenor.androidclient.communication.requests;

import android.net.Uri;

import com.renbenor.androidclient.communication.RequestResultsListener;
import com.renbenor.androidclient.communication.ResponseResults;
import com.renbenor.androidclient.communication.async.RenbenorAsyncPostTask;
import com.renbenor.androidclient.communication.async.RenbenorAsyncTask;
import com.renbenor.androidclient.communication.async.RenbenorAsyncTaskListener;
import com.renbenor.androidclient.communication.async.RenbenorResponseHandler;
import com.renbenor.androidclient.communication.async.ResponseParser;
import com.renbenor.androidclient.util.RenbenorException;
import com.renbenor.androidclient.util.RenbenorLogger;

import java.io.StringWriter;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.http.HttpStatus;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class BasicOAuthLoginRequest extends RequestBase {
	private static final String LOG_TAG = "BasicOAuthLoginRequest";

	/**
	 * Both fields start as false and null and are set only by a 200 reply, so any other status
	 * leaves them at their earlier values.
	 */
	private boolean mIsLoginSuccess;
	private String mCookie;

	public RenbenorAsyncTask<String, Void, Integer> initiatePostBasicOAuthLogin(String serverUrl, Uri uri, 
			final RequestResultsListener requestResultsListener ) throws RenbenorException {
	
		RenbenorAsyncPostTask task = new RenbenorAsyncPostTask();
		Hashtable<String, String> headers = RenbenorAsyncTask.getDefaultHeaders(RenbenorAsyncTask.ContentType.CONTENT_TYPE_XML);
		// If building the XML fails, getXMLBody logs the error and returns an empty string, which
		// is still sent as the body.
		String xml = getXMLBody(uri);
		RenbenorLogger.instance().d(LOG_TAG, "Login request body built");
		task.startServiceCall(serverUrl, RequestConstants.FUNCTION_BASIC_OAUTH_LOGIN, null, headers,
				makeStringEntity(xml), false, "BasicOAuthLoginRequest", new ResponseParser() {

					@Override
					public void onResponse(RenbenorResponseHandler responseHandler) {
						if ( responseHandler.getStatusCode() == HttpStatus.SC_OK ) {
							// getNewAuthCookie parses the cookie on first use and caches it, so
							// repeated calls on the same handler return the same value.
							mCookie = responseHandler.getNewAuthCookie();
							RenbenorLogger.instance().d(LOG_TAG, "New cookie received: " + (mCookie != null) );
							mIsLoginSuccess = (mCookie != null);
						}
					}
				}, new RenbenorAsyncTaskListener() {
					@Override
					public void postExecute(int requestStatus) throws RenbenorException {
						RenbenorLogger.instance().i(LOG_TAG, "Done with code %s", requestStatus);
						ResponseResults responseResults = new ResponseResults(requestStatus);
						if ( responseResults.hasSucceeded() ) {
							responseResults.addResponseResult(ResponseResults.ResponseParamName.LoginSuccess, mIsLoginSuccess);
							responseResults.addResponseResult(ResponseResults.ResponseParamName.AuthCookie, mCookie);
						}

						// tell the calling routine about our results
						requestResultsListener.onComplete(responseResults);
					}
				});

		return task;
	}
    
	private String getXMLBody(Uri uri) {
		String xml = "";
		try {
	        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	        DocumentBuilder builder;
	        builder = dbf.newDocumentBuilder();
	        Document doc = builder.newDocument();
			// The prefixed element names and xmlns attributes are plain DOM names set by hand; the
			// serializer writes them as given, producing a soap:Envelope root with xsi, xsd, soap
			// and default namespace declarations.
			Element env = doc.createElement("soap:Envelope");
			doc.appendChild(env);
			Attr attr = doc.createAttribute("xmlns:xsi");
			attr.setValue("http://www.w3.org/2001/XMLSchema-instance");
			env.setAttributeNode(attr);
			attr = doc.createAttribute("xmlns:xsd");
			attr.setValue("http://www.w3.org/2001/XMLSchema");
			env.setAttributeNode(attr);
			attr = doc.createAttribute("xmlns:soap");
			attr.setValue("http://schemas.xmlsoap.org/soap/envelope/");
			env.setAttributeNode(attr);
			attr = doc.createAttribute("xmlns");
			attr.setValue("http://tempuri.org/");
			env.setAttributeNode(attr);
			
			Element body = doc.createElement("soap:Body");
			env.appendChild(body);
			// Nesting is Envelope, then Body, then BasicLoginWithOAuth, then uri, with the URI's
			// string form as the uri element's text.
			Element loginElement = doc.createElement("BasicLoginWithOAuth");
			body.appendChild(loginElement);
			Element uriElement = doc.createElement("uri");
			loginElement.appendChild(uriElement);
			// The text node is escaped on serialization, so '&' in the URI's query is sent as
			// "&amp;".
			uriElement.appendChild(doc.createTextNode(uri.toString()));

			DOMSource domSource = new DOMSource(doc);
			StringWriter writer = new StringWriter();
			StreamResult result = new StreamResult(writer);
			// A transformer made with no stylesheet copies the tree unchanged, so the writer
			// receives the document as XML text.
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer transformer;
			transformer = tf.newTransformer();
			transformer.transform(domSource, result);
			xml = writer.toString();
			
		} catch (Exception e) {
			RenbenorLogger.instance().e(e, LOG_TAG, "Unable to complete request.");
		}
		
		return xml;
	}
}
