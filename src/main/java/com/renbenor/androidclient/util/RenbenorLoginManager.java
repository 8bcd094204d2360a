package com.renbenor.androidclient.util;

import android.webkit.CookieManager;

import com.renbenor.androidclient.data.AppParameters;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RenbenorLoginManager {
    private static final String LOG_TAG = "RenbenorLoginManager";

    private static final RenbenorLoginManager sInstance = new RenbenorLoginManager();
    /**
     * Null until the first loadCookieListIfNeeded call; every method that reads it calls that
     * first.
     */
    private Map<String, String> mCookieList = null;

    public static RenbenorLoginManager instance() {
        return sInstance;
    }

    public static String stripProtocol(String url) throws RenbenorException {
        return RenbenorUrlUtils.stripProtocol(url);
    }

    /**
     * Stores the whole cookie string the web view holds for the server, as setLoginCookie does.
     */
    public void setLoginCookies(String url, String cookies) throws RenbenorException {
        setLoginCookie(url, cookies);
    }

    public void setLoginCookie(String serverUrl, String cookieString) throws RenbenorException {
        loadCookieListIfNeeded();

        if(ChkArg.IsNullOrEmpty(cookieString)) {
            RenbenorException.throwException(701, "Invalid cookie string is passed to setLoginCookie for %s", serverUrl);
        }

        String serverName = RenbenorUrlUtils.stripProtocol(serverUrl);
        mCookieList.put(serverName, cookieString);

        saveCookieList();
    }

    public void ensureServerName(String serverName) throws RenbenorException {
        loadCookieListIfNeeded();

        String sn = RenbenorUrlUtils.stripProtocol(serverName);

        // An existing entry keeps its cookie; only an unknown server gets a null placeholder.
        if(!mCookieList.containsKey(sn)) {
            mCookieList.put(sn, null);
        }

        saveCookieList();
    }

    public String getLoginCookie(String serverUrl) throws RenbenorException {
        loadCookieListIfNeeded();

        String serverName = RenbenorUrlUtils.stripProtocol(serverUrl);

        if (mCookieList.containsKey(serverName)) {
            return mCookieList.get(serverName);
        }

        return null;
    }

    public void removeLoginCookie(String serverUrl) throws RenbenorException {
        loadCookieListIfNeeded();

        String serverName = RenbenorUrlUtils.stripProtocol(serverUrl);
        // Putting null rather than removing keeps the server in getServerList for this session.
        // SharedPreferences treats putString with null as a removal, so the entry is gone after a
        // reload.
        mCookieList.put(serverName, null);
        saveCookieList();
        // Removes every WebView cookie, not only this server's.
        clearWebViewCookies();
    }

    private void saveCookieList(){

        if(mCookieList != null){
            RenbenorPreferences.instance().saveCookieList(mCookieList);
        }
    }

    public List<String> getServerList() throws RenbenorException {
        loadCookieListIfNeeded();
        // Copies the keys into a new list so callers cannot change the map through it; order
        // follows the HashMap and is unspecified.
        List<String> serverNameList = new ArrayList<String>(10);
        Iterator<String> iter = mCookieList.keySet().iterator();

        while(iter.hasNext()) {
            serverNameList.add(iter.next());
        }

        return serverNameList;
    }

    private void loadCookieListIfNeeded() {
        if (mCookieList == null) {
            mCookieList = RenbenorPreferences.instance().loadCookieList();
        }
    }

    /**
     * True only when a non-null cookie is stored for the current base URL; a server added by
     * ensureServerName counts as logged out.
     */
    public boolean isUserLoggedIn() throws RenbenorException {
        loadCookieListIfNeeded();
        String currentServerUrl =  AppParameters.getInstance().getServerBaseUrl();

        if(mCookieList == null) {
            return false;
        }

        return  getLoginCookie(currentServerUrl) != null;
    }

    public void setupWebViewLoginCookie() {
        // Clearing first means a previous server's cookie never stays in the WebView when no
        // cookie is found for the current one.
        clearWebViewCookies();
        String currentServerUrl = AppParameters.getInstance().getServerBaseUrl();
        String webviewCookie = null;

        try {
            // A URL that stripProtocol rejects is treated as having no cookie and only logged as a
            // warning.
            webviewCookie = getLoginCookie(currentServerUrl);
        } catch (RenbenorException e) {
            // Ignored; handled below as "no cookie available".
        }

        if (!ChkArg.IsNullOrEmpty(webviewCookie)){
            CookieManager.getInstance().setCookie(currentServerUrl, webviewCookie);
        }
        else {

            RenbenorLogger.instance().w(LOG_TAG, "setupWebViewLoginCookie is called, but no cookie was available.");
        }
    }

    public static void clearWebViewCookies(){
        CookieManager.getInstance().removeAllCookie();
    }

}
