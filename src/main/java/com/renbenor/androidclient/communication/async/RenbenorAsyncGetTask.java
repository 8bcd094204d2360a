package com.renbenor.androidclient.communication.async;

import android.net.Uri;

import com.renbenor.androidclient.util.RenbenorException;
import com.renbenor.androidclient.util.RenbenorLogger;

import java.util.Hashtable;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;

public class RenbenorAsyncGetTask extends RenbenorAsyncTask<String, Void, Integer>
{
    /**
     * This gets called initiate the GET service call. This just triggers the service call on a background
     * thread so that it is not on the UI thread.
     */
    @Override
    public void startServiceCall(String baseUrl, String serviceName, Hashtable<String, String> queryParameterTable,
        Hashtable<String, String> headerParamTable, boolean isSecure, String callLabel, ResponseParser responseParser,
        RenbenorAsyncTaskListener listener) throws RenbenorException
    {
        // This override only widens the base method from protected to public so callers outside
        // the package can start a GET. It adds no behavior of its own.
        super.startServiceCall(baseUrl, serviceName, queryParameterTable, headerParamTable, isSecure, callLabel,
            responseParser, listener);
    }

    /**
     * This gets called to setup the actual object used in the GET request
     * with the common headers; the GET method sends no body.
     * */
    protected HttpRequestBase setupMethod(Uri fullUri) throws RenbenorException
    {
        // Runs on the background thread from doInBackground. The common headers and the login
        // cookie are set before the request is logged.
        HttpRequestBase httpRequestBase = new HttpGet(fullUri.toString());
        setupMethodCommon(httpRequestBase);
        RenbenorLogger.instance().i(mRequestName, "Doing a GET on \"%s\"", mFullUri);
        return httpRequestBase;
    }

    /**
     * Returns the name of the HTTP verb used in making this server call. For
     * this, the result would just be GET.
     */
    @Override
    protected String getVerb()
    {
        return "GET";
    }
}
