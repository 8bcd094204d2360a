/*
 * Writes log lines to the Android log under the app name and, unless saving is disabled in
 * preferences, passes them to LogProcessor with their level name and tag. Each level method first
 * runs makeMessage, which drops the line when its level is above the configured one or the text is
 * null or empty, and otherwise yields "tag: text". The Throwable variants keep the short text for
 * the Android log but save the text with every cause's message and stack trace. logException skips
 * the level check.
 */
package com.renbenor.androidclient.util;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

public class RenbenorLogger {
	
	/**
	 * Evaluated when this class loads, so RenbenorEnvironment must already hold a context or class
	 * loading fails.
	 */
	public final static String LOG_ID = RenbenorEnvironment.instance().getAppName();
	
	private final static RenbenorLogger instance = new RenbenorLogger();
	
	private RenbenorLogger(){
		//empty - private
	}
	
	public static RenbenorLogger instance(){
		return instance;
	}
	
	public void d(String tag, String msg, Object ... params){
		msg = makeMessage(RenbenorPreferences.LOG_LEVEL.Debug, tag, msg, params);
		if(msg != null) {
			Log.d(LOG_ID, msg );
			if(!RenbenorPreferences.instance().logSavingDisabled())
				LogProcessor.addLog(RenbenorPreferences.LOG_LEVEL.Debug.toString(), tag, msg);
		}
	}
	
	public void e(String tag, String msg, Object ... params){
		msg = makeMessage(RenbenorPreferences.LOG_LEVEL.Error, tag, msg, params);
		if(msg != null) {
			Log.e(LOG_ID, msg );
			if(!RenbenorPreferences.instance().logSavingDisabled())	
				LogProcessor.addLog(RenbenorPreferences.LOG_LEVEL.Error.toString(), tag, msg);
		}		
	}
	
	public void e(Throwable t, String tag, String msg, Object ... params){
		msg = makeMessage(RenbenorPreferences.LOG_LEVEL.Error, tag, msg, params);
		if(msg != null) {
			// The Android log receives the throwable itself, so its own trace output is used
			// there.
			Log.e(LOG_ID, msg, t );
			if(!RenbenorPreferences.instance().logSavingDisabled()) {
				String message = getThrowableText(msg, t);
				LogProcessor.addLog(RenbenorPreferences.LOG_LEVEL.Error.toString(), tag, message);
			}
		}		
	}
	
	public void i(String tag, String msg, Object ... params){
		msg = makeMessage(RenbenorPreferences.LOG_LEVEL.Info, tag, msg, params);
		if(msg != null) {
			Log.i(LOG_ID, msg );
			if(!RenbenorPreferences.instance().logSavingDisabled())
				LogProcessor.addLog(RenbenorPreferences.LOG_LEVEL.Info.toString(), tag, msg);
		}		
	}
	
	public void v(String tag, String msg, Object ... params){
		msg = makeMessage(RenbenorPreferences.LOG_LEVEL.Verbose, tag, msg, params);
		if(msg != null) {
			Log.v(LOG_ID, msg );
			if(!RenbenorPreferences.instance().logSavingDisabled())
				LogProcessor.addLog(RenbenorPreferences.LOG_LEVEL.Verbose.toString(), tag, msg);
		}		
	}
	
	public void w(String tag, String msg, Object ... params){
		msg = makeMessage(RenbenorPreferences.LOG_LEVEL.Warning, tag, msg, params);
		if(msg != null) {
			Log.w(LOG_ID, msg );
			if(!RenbenorPreferences.instance().logSavingDisabled())
				LogProcessor.addLog(RenbenorPreferences.LOG_LEVEL.Warning.toString(), tag, msg);
		}		
	}
	
	public void w(Throwable t, String tag, String msg, Object ... params){
		msg = makeMessage(RenbenorPreferences.LOG_LEVEL.Warning, tag, msg, params);
		if(msg != null) {
			Log.w(LOG_ID, msg, t );
			if(!RenbenorPreferences.instance().logSavingDisabled()) {
				String message = getThrowableText(msg, t);
				LogProcessor.addLog(RenbenorPreferences.LOG_LEVEL.Warning.toString(), tag, message);
			}
		}		
	}
	
	
	public void logException(int errorCode,
							 String errorType,
							 String errorAction,
							 String errorTitle,
							 String errorMessage, 
							 String errorComment)
	{
		//always log errors
		Log.e(LOG_ID, errorMessage);
		// Unlike the level methods, no level filter applies here, and the error title stands in
		// for the tag in the saved entry.
		if(!RenbenorPreferences.instance().logSavingDisabled())
			LogProcessor.addLog(RenbenorPreferences.LOG_LEVEL.Error+"", errorTitle, errorMessage);
	}

	private  String getLogText(String tag, String msg, Object ... params){		
		String logText = "";
		
		// Formatting happens only when parameters are given, so a message containing "%" logged
		// without parameters is kept as written; tag "Net", message "code %s" and parameter "7"
		// give "Net: code 7".
		logText = tag+ ": "+
					(params == null || params.length <= 0 ? 
							msg : String.format(msg, params) );
		
		return logText;
	}
	
	private String makeMessage(
			final RenbenorPreferences.LOG_LEVEL level, 
			final String tag, 
			final String msg,
			final Object ...params) {
		
		// A level passes when its position in the LOG_LEVEL declaration is at or before the
		// configured level's position.
		boolean log = level.ordinal() <=  RenbenorPreferences.instance().getLogLevel().ordinal();
		log = log && msg != null && !msg.isEmpty();
		
		String messageBody = null;
		
		if(log) {
			messageBody = getLogText(tag, msg, params);
		}
		
		return messageBody;
	}
	
	private String getThrowableText(final String msg, final Throwable t)
	{
		final int capacity = 500;
		StringBuilder messageBuilder = new StringBuilder(capacity);
		final String separator = System.getProperty("line.separator");
		
		messageBuilder.append(msg);
		messageBuilder.append(separator);
		
		Throwable inner = t;
		
		// Walks the cause chain from t outward, adding a "MESSAGE:" line and the printed stack
		// trace for each throwable.
		while(inner != null) {
			messageBuilder.append("MESSAGE: ").append(inner.getMessage());
			messageBuilder.append(separator);
			
			final String stackTrace = getStackTraceAsString(inner); 
			
			messageBuilder.append(stackTrace);
			
			inner = inner.getCause();
		}
		
		return messageBuilder.toString();
	}
	
    private String getStackTraceAsString(Throwable t) {
    	
    	// Printing into a StringWriter captures the trace text instead of sending it to standard
    	// error.
    	final StringWriter sw = new StringWriter();
    	final PrintWriter pw = new PrintWriter(sw);
    	
    	t.printStackTrace(pw);
    	
    	return sw.toString();
    }
}
