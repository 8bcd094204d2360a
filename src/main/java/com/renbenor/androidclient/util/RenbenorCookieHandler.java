/*
 * Extracts the .ASPXAUTH authentication cookie, as a "name=value" string, either from the
 * Set-Cookie headers of an HTTP response or from a semicolon-separated cookie string. Both entry
 * points feed each candidate header to one parser and stop at the first match, returning null when
 * none matches.
 */
package com.renbenor.androidclient.util;

import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.cookie.Cookie;
import org.apache.http.cookie.CookieOrigin;
import org.apache.http.cookie.CookieSpec;
import org.apache.http.cookie.MalformedCookieException;
import org.apache.http.impl.cookie.BrowserCompatSpec;
import org.apache.http.message.BasicHeader;

public class RenbenorCookieHandler {
		
    private final static String LOG_TAG = "CookieHandler";
    
    /**
     * Parsing needs an origin; a fixed one serves because only the cookie name and value are read.
     */
    private final static CookieOrigin DUMMY_ORIGIN =
    		new CookieOrigin("dummyorigin.example", 443, "/", true);

	private static final String AUTH_COOKIE_NAME = ".ASPXAUTH";
	
	public static String getAuthCookieFromResponse(HttpResponse response) 
	{
		String cookie = null;
		Header[] headers = response.getHeaders("Set-Cookie");
		for(Header header : headers)
		{
			cookie = RenbenorCookieHandler.getAuthCookie(header);
			if(cookie != null)
				break;
		}
		return cookie;
	}
	
	public static String getAuthCookieFromString(String cookieString) 
	{
		String cookie = null;
		// Each piece becomes its own Set-Cookie header, so "a=1;.ASPXAUTH=x" is tested as "a=1"
		// and then ".ASPXAUTH=x", and the second yields ".ASPXAUTH=x".
		String[] cookieStrings = cookieString.split(";");
		for(String s : cookieStrings)
		{
			Header header = new BasicHeader("Set-Cookie", s);
			cookie = RenbenorCookieHandler.getAuthCookie(header);
			if(cookie != null)
				break;
		}
		return cookie;
	}
	
	private static String getAuthCookie(Header header) 
	{
	    CookieSpec cookieSpec = new BrowserCompatSpec();
	    String authCookie = null;
	    try 
	    {
	        // A malformed header is logged and yields null, so the callers go on to the next
	        // header.
	        List<Cookie> cookies = cookieSpec.parse(header, DUMMY_ORIGIN);
	        for (Cookie cookie : cookies) 
	        {
	            if (cookie.getName().equals(AUTH_COOKIE_NAME)) 
	            {
	            	authCookie = cookie.getName()+"="+cookie.getValue();
	            	return authCookie;
	            }
	        }
	    } 
	    catch (MalformedCookieException e) 
	    {
	    	RenbenorLogger.instance().i(LOG_TAG, "Malformed cookie header: %s", header);
	    }

	    return authCookie;
	}
	
}
