package com.renbenor.androidclient.communication.async;

import android.net.http.AndroidHttpClient;

import com.renbenor.androidclient.util.RenbenorConfig;
import com.renbenor.androidclient.util.RenbenorCookieHandler;
import com.renbenor.androidclient.util.RenbenorException;
import com.renbenor.androidclient.util.RenbenorLogger;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.Charset;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Handle a response and parse it.
 */
public class RenbenorResponseHandler {

	//Mime type of json, used to filter response types and headers
    private static final String ContentType_AppJson = "application/json";

	private static final String ContentType_TextXml = "text/xml";
	
	//  HTTP headers used for basic data.
	private static final String Content_Encoding = "Content-Encoding";

	//Tag for logging
	private static final String LOG_TAG = "ResponseHandler";

	//  HTTP data returned from server
	private HttpResponse response;
	private HttpEntity entity;
	/**
	 * The constructor always overwrites this with the status line's code, so the 400 is never what
	 * a caller sees.
	 */
	private int statusCode = HttpStatus.SC_BAD_REQUEST; // HTTP error
	private String contentType;

    // Authentication cookie used in the next request
    private String newAuthCookie;
    
    // The Auth cookie in the response is parsed only when requested. This boolean tells us if it has been parsed yet.
    private boolean newAuthCookieParsed = false;

	// Constructor
	public RenbenorResponseHandler(HttpResponse r) {
		response = r;
		// A response without a body has a null entity; then contentType stays null and every body
		// getter returns null.
		entity = response.getEntity();
		statusCode = response.getStatusLine().getStatusCode();
		parseHeaders();
	}

	//Get all needed headers that are part of the response.
	private void parseHeaders() {
		logHeaders();
		if (entity != null) {
			Header contentTypeHeader = entity.getContentType();
			contentType = (contentTypeHeader != null) ? parseContentType(contentTypeHeader.getValue()) : null;
		}
		
		RenbenorLogger.instance().v(LOG_TAG, "Header content type is  '%s'", contentType);
	}
	
	//Strip the character set from the content type header string
	private static String parseContentType(String value) {
		// "application/json; charset=utf-8" becomes "application/json"; a value without ';' comes
		// back whole.
		return value.split(";")[0];
	}
	
	//Get and log a list of headers which were returned.
	private void logHeaders() {
		// Headers are logged one by one only in service mode.
		if (RenbenorConfig.instance().inServiceMode()) {
  			Header[] headers = response.getAllHeaders();
  			for (Header header : headers) {
  				RenbenorLogger.instance().v(LOG_TAG, "Header '%s', value '%s'", header.getName(), header.getValue());
  			}
		}
	}

	/**
	 * Returns only the first header with this name, or null when none is present; getHeaderStrings
	 * returns all of them.
	 */
	public String getHeaderString(String name)
	{
		Header h = response.getFirstHeader(name);
		return (h != null) ? h.getValue() : null;
	}
	public Header[] getHeaderStrings(String name)
	{
		Header[] h = response.getHeaders(name);
		return h;
	}

	public int getStatusCode()
	{
		return statusCode;
	}

	//  Return the body of the return, if it is a string type
	public String getResponseString() throws RenbenorException {
		
		// Only JSON or XML bodies are read. Any other or missing content type gives null and
		// leaves the entity unread.
		if ( isStringResponseType() ) {
			// if gzipped, then decode
			String contentEncoding = getHeaderString(Content_Encoding);
			// gzip is matched ignoring case; any other encoding falls through and is read as is.
			if ( contentEncoding != null  &&  contentEncoding.equalsIgnoreCase("gzip") ) {
				try {
					InputStream unzippedStream = AndroidHttpClient.getUngzippedContent(entity);
					try {
						return streamToString(unzippedStream);
					} finally {
						unzippedStream.close();
					}
				} catch ( IOException exc ) {
					RenbenorException.throwException(exc, 709, "Exception uncompressing response data");
					return null;
				}
			} else {
				// non-gzip data
				String res;
				try {
					res = EntityUtils.toString(entity);
				} catch ( Exception exc ) {
					RenbenorException.throwException(exc, 724, "EntityUtils.toString failed");
					return(null);
				}
				return res;
			}
		} else {
			return(null);
		}
	}
	

	// Create and return a string using the contents of the input stream.
	// Calls throw with an exception when it encounters an issue.
	private static final int EOF = -1;
	private static final int BUFFER_SIZE = 4096;

	/**
	 * Reads in 4096-char chunks until read returns -1. The stream is left open; the caller closes
	 * it.
	 */
	private String streamToString(InputStream in) throws RenbenorException {

		StringWriter sw = new StringWriter();
		// Decodes with the device default charset, not the charset in Content-Type, unlike
		// EntityUtils.toString in the plain branch.
		InputStreamReader isr = new InputStreamReader(in, Charset.defaultCharset());

		char[] buffer = new char[BUFFER_SIZE];
		int n;
		try {
			while ( EOF != (n = isr.read(buffer)) ) {
				sw.write(buffer, 0, n);
			}
		} catch ( IOException exc ) {
			RenbenorException.throwException(exc, 709, "Exception reading response data");
		}
		
		String unzippedResponseBody = sw.toString();
		return unzippedResponseBody;
	}
	
	public void saveToFile(String filepath) throws RenbenorException {
		try {
			// The whole body is buffered in memory before writing, whatever its content type.
			byte[] bytes = EntityUtils.toByteArray(entity);
			BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(filepath));
			try {
				bos.write(bytes);
				bos.flush();
			} finally {
				bos.close();
			}
		} catch (IOException exc) {
			RenbenorException.throwException(exc, 707, "EntityUtils.toFile failed");
		}
	}

	//Check to make sure the response is JSON or XML
	private boolean isStringResponseType() {
		// Compared ignoring case; parameters such as charset were already stripped by
		// parseContentType.
		return (contentType != null  &&  (contentType.equalsIgnoreCase(ContentType_AppJson) || contentType.equalsIgnoreCase(ContentType_TextXml)) );
	}
	
	//  Clean up HTTP data.
	public void consume() {
		if ( entity != null ) {
			try {
				entity.consumeContent();
				// Cleared only after consumeContent succeeds, so after an IOException a later
				// consume() tries again.
				entity = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	// Functions for getting content in the various parsed formats. Throws
	// RenbenorExceptions for errors which need to be handled.

	/**
	 * Return a JSONArray from the response. Throws Renbenor Exceptions on any network or JSON parse problems.
	 */
	public JSONArray getJsonArray() throws RenbenorException {
		String jsonString = getResponseString();
		if (jsonString == null )
		{
			return null;
		}
		RenbenorLogger.instance().i(LOG_TAG, "Result from request is: %s", jsonString);
		
		JSONArray jArray = null;
		try {
			jArray = new JSONArray(jsonString);
		} catch (JSONException exc) {
			// The raw body goes into the error message, so an unexpected response shows up in the
			// exception text.
			RenbenorException.throwException(exc, 711, "Expected JSONArray in response, found %s", jsonString);
		}
		return jArray;
	}

	/**
	 *  Return a JSONobject from the response. Throws Renbenor Exceptions on any network or JSON parse problems.
	 */
	public JSONObject getJsonObject() throws RenbenorException {
		String jsonString = getResponseString();
		if ( jsonString == null ) {
			return null;
		} else {
			JSONObject jObj = null;
			try {
				RenbenorLogger.instance().i(LOG_TAG, "Result from request is: %s", jsonString);
				jObj = new JSONObject(jsonString);
			} catch ( JSONException exc ) {
				RenbenorException.throwException(exc, 711, "Expected JSONObject in response, found %s", jsonString);
			}
			return jObj;
		}
	}

    /**
     * Get the XML body from the response
     */
    public Element getXmlDocument() throws RenbenorException {
        String strBody = getResponseString();
        if ( strBody == null ) {
            return null;
        }

        RenbenorLogger.instance().i(LOG_TAG, "Result from request is: %s", strBody);

        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        try {
            // reject DOCTYPE declarations so no external entities get resolved
            docFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch ( ParserConfigurationException exc ) {
            // the parser doesn't support this feature; keep its defaults
        }
        DocumentBuilder docBuilder = null;

        try {
            docBuilder = docFactory.newDocumentBuilder();
        } catch ( ParserConfigurationException exc ) {
            RenbenorException.throwException(exc, 714, "Cannot create newDocumentBuilder when trying to parse xml");
        }

        Document doc = null;
        try {
            doc = docBuilder.parse(new InputSource(new StringReader(strBody)));
        } catch ( SAXException exc ) {
            RenbenorException.throwException(exc, 715, "Error parsing xml \"%s\"", strBody);
        } catch ( IOException exc) {
            RenbenorException.throwException(exc, 716, "I/O exception parsing xml \"%s\"", strBody);
        }

        Element doc_element = doc.getDocumentElement();
        // Merges adjacent text nodes so callers can read an element's text as a single node.
        doc_element.normalize();
        return doc_element;
    }
    
    public String getNewAuthCookie() {
        // lazy load the cookie when it's asked for.
        if(!newAuthCookieParsed) { 
            // The flag is set before parsing, so a null cookie is cached too and never looked up
            // again.
            newAuthCookieParsed = true;
            newAuthCookie = RenbenorCookieHandler.getAuthCookieFromResponse(response);
        }
        return newAuthCookie;
    }
}
