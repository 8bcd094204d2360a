/*
 * Gives the app one shared access point to its application context, the UI thread and device
 * facts: resource strings and arrays looked up by id or by name, the app version, screen class,
 * display size, OS release and device model. initialize must run with a context before any
 * resource or version call, because these all go through that context. Version and tablet answers
 * are computed on first request and kept.
 */
package com.renbenor.androidclient.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;

import com.renbenor.androidapp.R;
import com.renbenor.androidclient.activity.ActivityBase;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

public class RenbenorEnvironment {

	private Context mAppContext;
	
	private static final RenbenorEnvironment sInstance = new RenbenorEnvironment();
	
	private Handler mUiThreadhandler;
	private Boolean mIsTablet;
	private Object mSyncObject;
	private String mAppVersion;
	
	private final static String LOG_TAG = "RenbenorEnvironment";
	
	
	
	private RenbenorEnvironment()
	{
		// The no-argument Handler binds to the Looper of the thread that first loads this class,
		// so runOnUiThread posts to the UI thread only if that thread is the main one.
		mUiThreadhandler = new Handler();
		mSyncObject = new Object();
	}
	
	public static RenbenorEnvironment instance()
	{
		return sInstance;
	}
	
	
	
	public void initialize(Context applicationContext)
	{
		mAppContext = applicationContext;
	}
	
	public String getAppName()
	{
		return getStringFromResources(R.string.app_name);
	}
	
	public String getStringFromResources(int resourceId, Object...params)
	{
		return mAppContext.getResources().getString(resourceId, params);
	}
	
	public String getStringFromResources(String name)
	{
		String packageName = mAppContext.getPackageName();
		// getIdentifier returns 0 for an unknown name, and fetching id 0 throws
		// Resources.NotFoundException rather than returning null; the array lookup below behaves
		// the same way.
		int id = mAppContext.getResources().getIdentifier(name, "string", 
															packageName);
		return mAppContext.getString(id);
	}
	
	public String[] getStringArrayFromResources(String name)
	{
		String packageName = mAppContext.getPackageName();
		int id = mAppContext.getResources().getIdentifier(name, "array", packageName);
		return mAppContext.getResources().getStringArray(id);
	}
	
	public String getAppVersion() throws RenbenorException
	{
		// Checked before taking the lock, so later calls return the cached text without locking; a
		// versionName of "2.1" with code 14 gives "2.1 (14)".
		if(mAppVersion == null)
		{
			synchronized(mSyncObject) 
			{			
				try
				{
					PackageInfo packageInfo =
							mAppContext.getPackageManager().getPackageInfo(mAppContext.getPackageName(), 0);
					 
					mAppVersion = String.format(Locale.US, "%s (%d)",
							packageInfo.versionName,
							packageInfo.versionCode);
		        }
		        catch (PackageManager.NameNotFoundException ex)
		        {
		        	RenbenorException.throwException(701,
		        			"Cannot get the app version");
		        	// Reached only when error 701 is configured with the Continue action, since
		        	// throwException otherwise throws.
		        	mAppVersion = "no_version";
		        }
			}
		}
		return mAppVersion;
	}
	
	public void runOnUiThread(Runnable r)
	{
		mUiThreadhandler.post(r);
	}
	
	public void assertUIThread() throws RenbenorException
	{
		if(Looper.myLooper() != Looper.getMainLooper())
		{
			RenbenorException.throwException(704,
					"This code should only be called from the UI thread");
		}
	}
		
	public boolean isTablet()
	{
		if (mIsTablet == null)
		{
			// Large and extra-large screen layouts both count as tablets; the Boolean stays null
			// until the first call computes and logs it.
			boolean xlarge = ((mAppContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) 
			                  == Configuration.SCREENLAYOUT_SIZE_XLARGE);
			boolean large = ((mAppContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) 
					 		   == Configuration.SCREENLAYOUT_SIZE_LARGE);
			mIsTablet = xlarge || large;
			RenbenorLogger.instance().i(LOG_TAG, "The device is tablet:%s", String.valueOf(mIsTablet));
		}
		return mIsTablet;
	}
	
	public Point getDisplaySize()
	{
		Activity currentActivity = ActivityBase.getCurrentActivity();
		
		// The size comes from the current activity's window, so null is returned when no activity
		// is current.
		if(currentActivity == null)
		{
			return null;
		}
		else
		{
			Display display = currentActivity.getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			return size;
		}
	}
	
	public String getAndroidVersion()
	{
		return android.os.Build.VERSION.RELEASE;
	}
	
	public static boolean isKindleFire()
	{
		String manufacturer = Build.MANUFACTURER;
		boolean isKindle = false;
		if (manufacturer.equals("Amazon")) {
			String model = Build.MODEL;
			// True only for maker "Amazon" with model "Kindle Fire" or a model starting with "KF".
			if ((model.equals("Kindle Fire"))
					|| (model.startsWith("KF")))
				isKindle = true;
		}
		return isKindle;
	}
	
	public static String readRawTextFile(Context context, int raw_file_id) 
			throws RenbenorException 
	{
	    InputStream inputStream = context.getResources().openRawResource(raw_file_id);
	    InputStreamReader inputreader = new InputStreamReader(inputStream);
	    BufferedReader buffreader = new BufferedReader(inputreader);
	    String line;
	    StringBuilder text = new StringBuilder();

	    try {
	        // Each line gets a trailing '\n', so a two-line file yields "a\nb\n"; a read error
	        // raises error 722, and if that error is not thrown the text read so far is returned.
	        while (( line = buffreader.readLine()) != null) {
	            text.append(line);
	            text.append('\n');
	        }
	    } catch (IOException e) {
	    	RenbenorException.throwException(e, 
	    			722, 
	    			"Error reading file from resources");
	    } finally {
	    	try {
	    		buffreader.close();
	    	} catch (IOException e) {
	    		// the text is read; the stream is closed as far as it can be
	    	}
	    }
	   
	    return text.toString();
	}
}
