package com.renbenor.androidclient.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.renbenor.androidapp.R;

import java.util.Locale;

/**
* RenbenorException can be logged and displayed via processException.  This uses an error dictionary contained
* in string-array resources as lookup tables for error text, type and action.  RenbenorException instances are
* constructed using the throwException static helpers in order to guarantee proper logging, etc.
*/

public class RenbenorException extends Exception {
	
	//type of the error 
	private static enum Type {
		Warning,
		Error,
		Fatal
	}
	
	/**
	 * Continue means throwException logs and returns without throwing; the other actions throw.
	 */
	public static enum Action {
		Continue,
		Display,
		FinishActivity
	}
	

	private static final String LOG_TAG = "RenbenorException";
	
	private String mPublicDescription;
	
	private int mErrorCode;
	private Type mErrorType;
	private Action mErrorAction;

	/**
	 * Set by initialize(). processException and getExceptionInfo read resources through it, so it
	 * must be set first.
	 */
	private static Context sAppContext;

	private static final long serialVersionUID = 1151884845439299992L;

	public static void initialize(Context context)
	{
		sAppContext = context;
	}
	
	private RenbenorException(int errorCode, String comment, Object... params) {
		// With no extra arguments params is an empty array, not null. The comment still goes
		// through String.format, so a literal '%' must be written "%%".
		super(params == null || comment == null? 
				comment: String.format(comment, params));

		initializeClass(errorCode, params);
	}
	
	private RenbenorException(Throwable throwable, int errorCode, String comment, Object... params) {
		super(params == null || comment == null? 
				comment: String.format(comment, params), throwable);

		initializeClass(errorCode, params);
	}

	private void initializeClass(int errorCode, Object ... params)
	{
		mErrorCode = errorCode;				
		// The lookup runs in the constructor, so type and action are known before throwIfNeeded
		// decides whether to throw.
		lookupErrorInfoFromResources(errorCode, params);
	}
	
	public String getDescription() {
		return mPublicDescription;
	}
	
	// Formatted stack trace for the exception, including inner exceptions at arbitrary depth
	public ExceptionInfo getDetailedInfo() {
		return getExceptionInfo(true);
	}

	public boolean isFatal() {
		return mErrorType == Type.Fatal;
	}

	public static void throwException(int errorCode, String comment, Object... params) throws RenbenorException
	{
		RenbenorException pEx = new RenbenorException(errorCode, comment, params);
		pEx.throwIfNeeded();
	}
	
	public static void throwException(Throwable throwable, int errorCode, String comment, Object... params) throws RenbenorException
	{
		RenbenorException pEx = new RenbenorException(throwable, errorCode, comment, params);
		pEx.throwIfNeeded();			
	}
	
	private void throwIfNeeded() throws RenbenorException
	{
		RenbenorLogger.instance().e(LOG_TAG, "Throwing exception code %s - %s", 
				String.valueOf(mErrorCode), this.getMessage());
		
		// Every code is logged; analytics reporting and the throw happen only for non-Continue
		// actions.
		if (RenbenorException.needToThrow(mErrorAction))
		{
			RenbenorGoogleAnalytics.getInstance().reportException(this);
			throw this;
		}
	}
	
	private static boolean needToThrow(Action action)
	{
		return action != Action.Continue;
	}
	
	private void lookupErrorInfoFromResources(int errorCode, Object ... params)
	{	
		// Code 7 looks up the array "error007" and code 701 looks up "error701".
		String errorCodeKey = String.format(Locale.US, "error%03d", errorCode);
		RenbenorEnvironment env = RenbenorEnvironment.instance();
		
		// Grab the error from the resources
		String[] errorStrings = env.getStringArrayFromResources(errorCodeKey);
		if (errorStrings == null)
		{
			makeErrorError(errorCode, "Critical: Error code %d not found in resources");
			return;
		}

		// The description, type, and action are in entry 0, 1, 2 respectively								
		if (params == null) {
			mPublicDescription = errorStrings[0];
		} else {		
			// The public description is the first entry, formatted with the same params as the
			// comment.
			mPublicDescription = String.format(errorStrings[0], 
					params);
		}

		String type = errorStrings[1];
		String action = errorStrings[2];

		// Match type against the enum, if it is not defined, this is a critical error (logic bug)
		try 
		{
			// Type names must match the enum exactly and are case-sensitive: "Warning", "Error" or
			// "Fatal".
			mErrorType = Type.valueOf(type);
		} 
		catch (Exception e) 
		{
			makeErrorError(errorCode, "Critical: The error type String '" + type + "' for the error code %s is not one of the valid choices");
			return;
		}

		// Match action against the enum.  Default is to alert if this entry is null.  If not null and 
		// not a valid entry it is a critical error (logic bug)
		if ((action == null) || (action.length() == 0)) 
		{
			// A null or empty third entry means Display, so the error is thrown and shown.
			mErrorAction = Action.Display;
		} 
		else 
		{
			try 
			{
				mErrorAction = Action.valueOf(action);
			} 
			catch (Exception e) 
			{
				makeErrorError(errorCode, "Critical: The error action String '" + action + "' for the error code %s is not one of the valid choices");
				return;
			}			
		}
	}

		// Make this a critical 999 error for an error resource configuration error.  This error
		// has fatal failure severity to insure that it displays
	private void makeErrorError(int errorCode, String errorText)
	{
		// Code 999 replaces the original code, which survives only inside the description text.
		mErrorCode = 999;
		mErrorType = Type.Fatal;
		mErrorAction = Action.Display;
		mPublicDescription = String.format(errorText, errorCode);			
	}

	public synchronized void processException() 
	{
		// The detailed trace goes only to the log; the alert shows the short description.
		try
		{
			// Log the detailed exception info
			logException(getExceptionInfo(true), getCause());
		
			// Handle display, if needed
			ExceptionInfo exceptionInfo = getExceptionInfo(false); 
			ExceptionAlert alert = new ExceptionAlert(sAppContext);
			alert.showException(exceptionInfo);
		}
		catch (RenbenorException e)
		{
			Log.e("Application","ProcessException thew an excpetion!", e);
		}
	}

	private void logException(ExceptionInfo info, Throwable cause) throws RenbenorException
	{
		RenbenorLogger.instance().logException(mErrorCode, mErrorType.toString(), mErrorAction.toString(),
				info.title, info.body, info.comment);
	}

	// Title, body, comment and action describing an exception
	static class ExceptionInfo {
		public String body;
		public String comment;
		public Action action;
		public String title;
	}

	private ExceptionInfo getExceptionInfo(boolean detailed) {
		ExceptionInfo exceptionInfo = new ExceptionInfo();

		// exceptionInfo.body contains the exception trace for detailed exceptions
		exceptionInfo.body = "";
		exceptionInfo.title = "";
		exceptionInfo.action = mErrorAction;
		exceptionInfo.comment = this.getMessage();

		// The detailed body holds type, description, action and comment, then this stack, then
		// each cause's message and stack down the whole chain.
		if (detailed) {	
			int initialSize = 4000;
			StringBuilder messageBuilder = new StringBuilder(initialSize);

			appendLineToString(messageBuilder, "Error type: " + mErrorType);
			appendLineToString(messageBuilder, mPublicDescription);				
			appendLineToString(messageBuilder, "Action: " + mErrorAction.toString());
			appendLineToString(messageBuilder, "Comment: " + exceptionInfo.comment);
			appendLineToString(messageBuilder, "Stack: ");

			addStackTraceFromException(messageBuilder, this);

			Throwable inner = this.getCause();
			while(inner	!= null) {
				appendLineToString(messageBuilder, "  ...caused by");

				if (inner.getMessage() != null) {
					appendLineToString(messageBuilder, inner.getMessage());
				}

				appendLineToString(messageBuilder, "Inner Exception Stack: ");
				addStackTraceFromException(messageBuilder, inner);

				inner = inner.getCause(); 
			}

			exceptionInfo.body = messageBuilder.toString();
		}else {
			// The non-detailed body is only the public description, with no trace.
			exceptionInfo.body = mPublicDescription;
		}

		// use the exception type to retrieve a title from the resources to put in the alert box 
		String alertTitle = null;

		Resources resources = sAppContext.getResources();
		if (resources != null) {
			int titleId = 0;
			switch (mErrorType) {
			case Warning:
				titleId = R.string.error_warningtitle;
				break;
			case Error:
				titleId = R.string.error_errortitle;
				break;
			case Fatal:
				titleId = R.string.error_fataltitle;
				break;
			default:
				break;
			}

			if (titleId != 0) {
				alertTitle = resources.getString(titleId);
			}
		}

		// Falls back to "Fatal Error" when no title resource was chosen.
		if (alertTitle == null) {
			alertTitle = "Fatal Error";
		}

		// Append the error code to the alert title
		alertTitle +=  ":" + Integer.toString(mErrorCode);

		// A fatal title with code 999 ends in ":999".
		exceptionInfo.title = alertTitle;
		return exceptionInfo;
	}

	private static void appendLineToString(StringBuilder builder, String line) {
		builder.append(line);
		builder.append("\n");
	}

	private static void addStackTraceFromException(StringBuilder builder, 
			Throwable throwable) {
		StackTraceElement[] trace = throwable.getStackTrace();
		for(StackTraceElement element: trace) {
			appendLineToString(builder, element.toString());
		}		
	}
}
