/*
 * Supplies app-wide fixed settings from one shared instance: timeouts, delays, page sizes, server
 * defaults and the login page address, most of them plain constants. It also builds log file
 * locations on external storage, resolving the log directory once and caching it for later names.
 * It composes the user agent and login URL from values held by RenbenorEnvironment and
 * AppParameters.
 */
package com.renbenor.androidclient.util;

import android.os.Environment;

import com.renbenor.androidclient.data.AppParameters;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class RenbenorConfig {

	
	private static final RenbenorConfig sInstance = new RenbenorConfig();
	
	private RenbenorConfig()
	{
		//empty
	}
	
	public static RenbenorConfig instance()
	{
		return sInstance;
	}
	
	
	/**
	 * Cached log directory; it stays null until a lookup succeeds, so a failed lookup is retried
	 * on the next call.
	 */
	private File sLogDirectory = null;
	private static final SimpleDateFormat sDATE_FORMAT_FOR_LOG_FILES = 
		new SimpleDateFormat("yyyy-MM-dd_HHmmss", Locale.US);
	
	/**
	 * Returns a file in the log directory named "log_", the current time in the yyyy-MM-dd_HHmmss
	 * pattern, "_", the counter and ".xml"; for a counter of 3 the name ends in "_3.xml". Returns
	 * null when the directory cannot be found or created.
	 */
	public File getLogFileName(int numberOfLogs)
	{
		synchronized(RenbenorConfig.class) {
			if(sLogDirectory == null) {
				sLogDirectory = getLogDirectory();
				if(sLogDirectory == null)
					return null;
			}
		}

		Calendar now = Calendar.getInstance();
		String dateTime;
		// The formatter is shared and not thread safe
		synchronized(RenbenorConfig.class) {
			dateTime = sDATE_FORMAT_FOR_LOG_FILES.format(now.getTime() );
		}
		String fileName = String.format(Locale.US, "log_%s_%d.xml", dateTime, numberOfLogs);
		return new File(sLogDirectory, fileName);
	}
	
	/**
	 * Resolves the app-name/logs folder under external storage, creating missing parents too;
	 * returns null if creation fails.
	 */
	public File getLogDirectory()
	{
		File folder = Environment.getExternalStorageDirectory();
		String directoryName = getLogDirectoryName();
		File f = new File( folder.getAbsoluteFile() , directoryName );
		
		if( !f.exists() ) {
			if( !f.mkdirs() )
				return null;
		}
		return f;
	}
	
	private String getLogDirectoryName() {
		return RenbenorEnvironment.instance().getAppName()+ File.separator + "logs";
	}
	
	public long getPositionUpdateDelayInMS() {
		return 1000;
	}
	
	public int getBeforeSearchPauseTimeInMS() {
		return 1500;
	}
	
	public long getVideoUIShowTimeoutInMs() {
		return 5000;
	}
	
	public int getMaxLogFileSize() {
		return 500000; 
	}
	
	public int getMaxLogCommitIntervalInMinutes() {
		return 15;
	}
	
	public double getEventTimeMatchDelta() {
		return 0.05;
	}
	
	public int getSessionsRequestPageSize() {
		return 100;
	}
	
	/**
	 * Yields "appName/appVersion Android release"; throws when getAppVersion cannot read the
	 * package info and its error is configured to throw.
	 */
	public String getUserAgentString() throws RenbenorException {
		String appVersion = RenbenorEnvironment.instance().getAppVersion();
		String androidVersion = RenbenorEnvironment.instance().getAndroidVersion();
		String appName = RenbenorEnvironment.instance().getAppName();
		return String.format(Locale.US, "%s/%s Android %s", appName, appVersion, androidVersion);
	}
	
	public int getSocketTimeout() {
		return 90;
	}
	
	public int getConnectionTimeout() {
		return 40;
	}
	
	public String getDefaultServerUrl() {
		return "https://panoptomobile.example";
	}
	
	public String getDefaultServerVersion() {
		return "0.0.0";
	}
	
	public double getEarlySeekOffset() {
		return 5.0;
	}
	
	public int getSeekBackTimeInS() {
		return 12;
	}
	
	public long getServerKeepAlive()
	{
		return 60; 
	}
	
	public long getUserInteractionTimeoutinSeconds()
	{
		return 5;
	}
	
	public int getLogicalVideoWidth() {
		return 1024;
	}
	
	public boolean inServiceMode() {
		return true;
	}
	
	public long getUIAnimationTimeInMS() {
		return 200;
	}
	
	public boolean measurePerformanceEnabled() {
		return false;
	}
	
	/**
	 * Appends the login path and, as ReturnUrl, the success scheme URL to the server base. If no
	 * "https:" appears anywhere, each "http:" is rewritten to "https:", so a plain http base is
	 * upgraded and an https base is left alone.
	 */
	public String getLoginHtmlUrl()
	{
		String url = AppParameters.getInstance().getServerBaseUrl();
		String parms =  "/Renbenor/Pages/Auth/Login.aspx?androidapp=true&ReturnUrl=";
		url += parms + getLoginSuccessUrl();
		//make it https if needed
		if(!url.contains("https:")) 
			url = url.replace("http:", "https:");
		return url;
	}
	
	public String getLoginSuccessUrl()
	{
		return "renbenor://auth/success";
	}
	 
}
