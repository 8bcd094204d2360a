/*
 * Holds the relative service paths that request classes pass, with a server name, as the function
 * name to the async tasks. Most use PublicAPI 4.1; the login check uses 4.2, capabilities uses a
 * REST path, and two point at page or service endpoints.
 */
package com.renbenor.androidclient.communication.requests;

/** 
 * Renbenor request conversation helper class
 * 
 * This class keeps all the constants that are commonly used in communication request/response. 
 *
 */
public class RequestConstants {

	/** Renbenor service call specific functions */
	public static final String FUNCTION_REFRESH_AUTH_COOKIE =
			"Renbenor/PublicAPI/4.1/RefreshAuthCookie";
	public static final String FUNCTION_USER_ACCESS =
			"Renbenor/PublicAPI/4.1/UserAccess";
	public static final String FUNCTION_TABLET_DELIVERY_INFO =
			"Renbenor/PublicAPI/4.1/TabletDeliveryInfo";
	
	public static final String FUNCTION_SESSION_AVAILABILITY =
			"Renbenor/PublicAPI/4.1/SessionAvailability";
	
	/**
	 * A viewer page path, not a PublicAPI function.
	 */
	public static final String FUNCTION_VIDEO_EVENT_SEARCH =
			"Renbenor/Pages/Viewer/Search/Results.aspx";
	public static final String FUNCTION_GET_SESSIONS =
				"Renbenor/PublicAPI/4.1/GetSessions";
	/**
	 * A separate path from FUNCTION_GET_SESSIONS; the two are not interchangeable.
	 */
	public static final String FUNCTION_SESSIONS =
			"Renbenor/PublicAPI/4.1/Sessions";
	public static final String FUNCTION_BASIC_OAUTH_LOGIN =
			"Renbenor/Services/Recorder.asmx";
	public static final String FUNCTION_ANALYTICS_SPAN =
			"Renbenor/PublicAPI/4.1/AnalyticsSpan";
	public static final String FUNCTION_ANALYTICS_SPAN_DURATION =
			"Renbenor/PublicAPI/4.1/AnalyticsSpanDuration";
	public static final String FUNCTION_CAPTIONS =
			"Renbenor/PublicAPI/4.1/Captions";
	/**
	 * Sent as a POST with a JSON body by the login-validity check.
	 */
	public static final String FUNCTION_LOGIN_CHECK =
			"Renbenor/PublicAPI/4.2/Auth.svc/json/LogOnWithPassword";
	public static final String FUNCTION_SERVER_CAPABILITIES =
			"Renbenor/PublicAPI/REST/Capabilities";
}
