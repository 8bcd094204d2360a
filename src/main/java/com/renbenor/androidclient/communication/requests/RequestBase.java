package com.renbenor.androidclient.communication.requests;

import com.renbenor.androidclient.communication.async.RenbenorAsyncTask;
import com.renbenor.androidclient.util.RenbenorException;
import com.renbenor.androidclient.util.RenbenorLogger;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;
import org.w3c.dom.Element;

/** 
 * Renbenor request base class
 * 
 * Common functionality for renbenor service calls.
 */
public class RequestBase {
	
	/**
	 * Flattens params with convertHashParams into a request body. No charset is passed here, so
	 * StringEntity uses the library default, unlike makeStringEntity below.
	 */
	protected static AbstractHttpEntity makeEntityFromHashTable(Hashtable<String, String> params) 
		throws RenbenorException  {
		
		StringEntity strEntity = null;
		String commaSeparatedParams =  RenbenorAsyncTask.convertHashParams(params);
		RenbenorLogger.instance().d("RequestBase", "commaSeparatedParams : %s", commaSeparatedParams);
		try {
			strEntity = new StringEntity(commaSeparatedParams);
		} catch (UnsupportedEncodingException e) {
			// Encoding failure is reported with code 708, and strEntity is still null at this
			// point.
			RenbenorException.throwException(e, 708, "Unsupported encoding when creating string entity for \"%s\"", 
				commaSeparatedParams);
		}
		
		return strEntity;
		
	}
	
	protected static AbstractHttpEntity makeStringEntity(String stringToEntity) 
			throws RenbenorException  {
			
			StringEntity strEntity = null;
		
			// Only the length is logged, since a login body carries credentials.
			RenbenorLogger.instance().d("RequestBase", "EntiryParams : %d characters", stringToEntity.length());
			try {
				// UTF-8 is given explicitly, so non-ASCII text in the body survives encoding.
				strEntity = new StringEntity(stringToEntity, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				RenbenorException.throwException(e, 708, "Unsupported encoding when creating string entity for \"%s\"", 
					stringToEntity);
			}
			
			return strEntity;
	}

	
	/** 
	 * Helper for getting the parameters from the jSON object to data object.
	 */
	public void parseJSONToObject(JSONObject jSONObject, Object obj) throws RenbenorException  {
		// Field mapping is delegated to ValueParserJson. This class only adds the shared entry
		// point for subclasses.
		ValueParserJson.parseJSONToObject(jSONObject, obj);
	}
	
	/** 
	 * Helper for getting the parameters from the XML object to data object.
	 */
	public void parseXMLToObject(Element element, Object obj) throws RenbenorException  {
		ValueParserXml.parseXmlToObject(element, obj);
	}	
	
}
