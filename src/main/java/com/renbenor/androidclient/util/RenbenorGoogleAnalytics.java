/*
 * Sends events, activity start and stop notices, and exception reports to Google Analytics through
 * EasyTracker, logging each event first. One shared instance holds the context that every
 * EasyTracker lookup uses, so initialize must run before any call. The shorter sendEvent overloads
 * fill in a null label and a zero value.
 */
package com.renbenor.androidclient.util;

import android.app.Activity;
import android.content.Context;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.Map;

//starts tracking or ends tracking an activity
//sends events and exceptions to Google Analytics

public class RenbenorGoogleAnalytics
{
	public enum Category { UI, REQUEST, ACTION }
	
	private static final String LOG_TAG = "Analytics";
	
	private static final RenbenorGoogleAnalytics sInstance = new RenbenorGoogleAnalytics();
	private Context mContext;
	
	private RenbenorGoogleAnalytics() {
		
	}
	
	public static RenbenorGoogleAnalytics getInstance()
	{
		return sInstance;
	}
	
	public void initialize(Context context)
	{
		mContext = context;
	}
	
	public void sendEvent(Category category, String action, String label, long value)
	{
		RenbenorLogger.instance().d(LOG_TAG, "TrackEvent - Cat: %s, Act: %s, Lbl: %s, Val: %s", category, action, label, value);
		// The category enum's name is sent as the category, e.g. REQUEST.
		Map<String,String> eventData = MapBuilder.createEvent(category.toString(), action, label, value).build();
		EasyTracker tracker = EasyTracker.getInstance(mContext);
		tracker.send(eventData);
	}
	
	public void sendEvent(Category category, String action, String label)
	{
		sendEvent(category, action, label, 0);
	}
	
	public void sendEvent(Category category, String action)
	{
		sendEvent(category, action, null, 0);
	}
	
	public void trackActivity(Activity activity, boolean activityStart)
	{
		if(activityStart)
		{
			EasyTracker tracker = EasyTracker.getInstance(mContext);
			tracker.activityStart(activity); 
			RenbenorLogger.instance().v(LOG_TAG, "Tracking started for activity %s", activity.toString());
		}
		else
		{
			EasyTracker tracker = EasyTracker.getInstance(mContext);
			tracker.activityStop(activity);
			RenbenorLogger.instance().v(LOG_TAG, "Tracking stopped for activity %s", activity.toString());
		}
	}
	
	public void reportException(RenbenorException e)
	{
		// The detailed body, with the stack trace and cause chain, is sent as the description,
		// flagged fatal when the error type is Fatal; RenbenorException calls this just before it
		// throws.
		String userMessage = e.getDetailedInfo().body;
		boolean fatal = e.isFatal();

		MapBuilder eventDataBuilder = MapBuilder.createException(userMessage, fatal);
		EasyTracker tracker = EasyTracker.getInstance(mContext);

		tracker.send(eventDataBuilder.build());
	}
	
	public void trackServiceCall(String action, String className, String methodName)
	{
		// The label joins class and method names with a colon, e.g. "Client:getSessions".
		sendEvent(Category.REQUEST, action, className + ":" + methodName);
	}
}
