/*
 * Wraps the default SharedPreferences for app settings: log level, log saving, current and
 * previous server, server version, a verification flag and per-server login cookies. initialize
 * must run before any other method, because every getter and setter uses mPreferences, which is
 * null until then. Server names are stored without a protocol, and getCurrentServerUrl adds one
 * back through RenbenorUrlUtils. Cookies are stored as one key per server under a fixed prefix, so
 * loadCookieList can rebuild the map by scanning all preferences.
 */
package com.renbenor.androidclient.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

import java.util.HashMap;
import java.util.Map;

public class RenbenorPreferences {
	private static final String LOG_TAG = "RenbenorPreferences";
    
    private static final String KEY_LOGLEVEL = "log_level";
    private static final String KEY_LOGSAVEDISABLED = "disable_sd_logging";
    
    /**
     * Verbose is used whenever no level has been stored.
     */
    private static final String LOGLEVEL_DEFAULT_VALUE = LOG_LEVEL.Verbose.name();

    private static final RenbenorPreferences sInstance = new RenbenorPreferences();
    
    private SharedPreferences mPreferences;

    private RenbenorPreferences() {
    }

    public static RenbenorPreferences instance() {
        return sInstance;
    }
    
    public void initialize(Context context) {
    	mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    
        // Normalize the stored server names so they are kept without a protocol.
    	String current = mPreferences.getString(KEY_CURRENTSERVER, RenbenorConfig.instance().getDefaultServerUrl()); 
    	String previous = mPreferences.getString(KEY_PREVIOUSSERVER, null);
    	Editor editor = mPreferences.edit();
    	
    	try{

            // Names that already lack a protocol come back from stripProtocol unchanged, so
            // running this at every start keeps them stable.
            editor.putString(KEY_CURRENTSERVER, RenbenorUrlUtils.stripProtocol(current));
            if (previous != null){
                editor.putString(KEY_PREVIOUSSERVER, RenbenorUrlUtils.stripProtocol(previous));
            }

    	} catch (RenbenorException e) {
            // The editor is still committed afterwards, so if only the previous name is malformed,
            // the stripped current name is saved anyway.
            e.processException();
    	}
        
    	editor.commit();
    }
    
    public LOG_LEVEL getLogLevel() {
    	// Enum.valueOf requires the stored text to match a constant name exactly, such as "Debug",
    	// and throws IllegalArgumentException otherwise.
    	return LOG_LEVEL.valueOf(LOG_LEVEL.class, 
    	    mPreferences.getString(KEY_LOGLEVEL, LOGLEVEL_DEFAULT_VALUE));
    }
    
    public boolean logSavingDisabled() {
    	return mPreferences.getBoolean(KEY_LOGSAVEDISABLED, false);
    }

    public String getCurrentServerUrl() {
        return RenbenorUrlUtils.addProtocol(getCurrentServerName());
    }

    private String getCurrentServerName() {
        return mPreferences.getString(KEY_CURRENTSERVER,
                RenbenorConfig.instance().getDefaultServerUrl());
    }
    
    public void setCurrentServerNameFromUrl(String newServerName) throws RenbenorException {
        newServerName = RenbenorUrlUtils.stripProtocol(newServerName);
        setCurrentServerName(newServerName);
    }

    //Always set server names with setCurrentServerNameFromUrl
    private void setCurrentServerName(String newServerName) throws RenbenorException {

        // Read before the edit so the previous key records the server being replaced.
        String previousServer = getCurrentServerName();

    	Editor editor = mPreferences.edit();
    	editor.putString(KEY_CURRENTSERVER, newServerName.trim());
    	editor.putString(KEY_PREVIOUSSERVER, previousServer.trim());
    	editor.commit();
        // Registers the name with the login manager so it shows in the server list before any
        // login.
        RenbenorLoginManager.instance().ensureServerName(newServerName);
    }

    public String restorePreviousServerName() throws RenbenorException {
        String previousServer = mPreferences.getString(KEY_PREVIOUSSERVER, null);

        if (previousServer == null){
            return null;
        }

        Editor editor = mPreferences.edit();
        // Only the current key is rewritten; the previous key stays, so a second call returns the
        // same name again.
        editor.putString(KEY_CURRENTSERVER, previousServer.trim());
        editor.commit();
        return previousServer;
    }
    
    /**
     * Each server's cookie lives under this prefix plus its name, e.g. the prefix followed by
     * "host:8443".
     */
    private static final String COOKIE_LIST_PREFIX = "c00kieList_";
    
    public void saveCookieList(Map<String, String> cookieList) {
        Editor editor = mPreferences.edit();

        for (Map.Entry<String, String> entry : cookieList.entrySet()) {
            String server = entry.getKey();
            String cookie = entry.getValue();
            // A null cookie makes SharedPreferences drop the key, so servers without a cookie are
            // not persisted.
            editor.putString(COOKIE_LIST_PREFIX + server, cookie);
        }

        editor.commit();
        RenbenorLogger.instance().i(LOG_TAG, "Saved %d server - cookieset associations to shared preferences", cookieList.size());
    }

    public Map<String, String> loadCookieList() {
        Map<String, String> cookieList = new HashMap<String, String>(10);
        Map<String, ?> prefs = mPreferences.getAll();

        for (Map.Entry<String, ?> entry : prefs.entrySet()) {
            String key = entry.getKey();
            // Only keys with the prefix are taken; each such value must be a String or the cast
            // throws ClassCastException.
            if (key.startsWith(COOKIE_LIST_PREFIX)) {
                String server = key.substring(COOKIE_LIST_PREFIX.length());
                String cookie = (String)entry.getValue();
                cookieList.put(server, cookie);
            }
        }
        
        RenbenorLogger.instance().i(LOG_TAG, "Loaded %d server - cookieset associations from shared preferences", cookieList.size());

        return cookieList;
    }

    private static final String KEY_CURRENTSERVERVERSION = 
        "current_server_version";

    public String getServerVersion()
    {
        // Falls back to the configured default version until setServerVersion has stored one.
        return mPreferences.getString(KEY_CURRENTSERVERVERSION,
                RenbenorConfig.instance().getDefaultServerVersion());
    }
    
    public void setServerVersion(String version)
    {
        Editor editor = mPreferences.edit();
        editor.putString(KEY_CURRENTSERVERVERSION, version);
        editor.commit();
    }
    
    private static final String KEY_PREVIOUSSERVER = "previous_server";
    
    private static final String KEY_CURRENTSERVER = "current_server";
    
    private static final String KEY_ALWAYSVERIFYDOWNLOADS = "pref_always_verify_downloads";
    
    public boolean getAlwaysVerifySessions() {
        return mPreferences.getBoolean(KEY_ALWAYSVERIFYDOWNLOADS, false);
    }

    public enum LOG_LEVEL { 
        @SuppressWarnings("unused") Error, 
        @SuppressWarnings("unused") Warning, 
        @SuppressWarnings("unused") Info, 
        @SuppressWarnings("unused") Debug, 
        @SuppressWarnings("unused") Verbose 
    };
}
