package com.renbenor.androidclient.communication.async;

import android.net.Uri;

import com.renbenor.androidclient.util.RenbenorException;
import com.renbenor.androidclient.util.RenbenorLogger;

import java.util.Hashtable;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * A PUT task started through setupService, which stores the body entity and then starts the call
 * the same way the other tasks do.
 */
public class RenbenorAsyncPutTask extends RenbenorAsyncTask<String, Void, Integer>
{
    /**
     * The entity containing the contents of the PUT request.
     */
    private HttpEntity mEntity;

    /**
     * This gets called to setup the actual object used in the PUT request and
     * sets up the put with the entity.
     */
    protected HttpRequestBase setupMethod(Uri fullUri) throws RenbenorException
    {
        // This should only be called with a string and nothing null...assuming this
        // in the details below.
        HttpPut httpPut = new HttpPut(fullUri.toString());
        setupMethodCommon(httpPut);
        // addDataToRequest attaches the entity unconditionally; with a null entity the PUT is sent
        // without a body.
        addDataToRequest(httpPut);
        RenbenorLogger.instance().i(mRequestName, "Do a PUT on \"%s\"", mFullUri);
        return httpPut;
    }

    /**
     * This sets up the entity used by the Http Put.
     * 
     * @param httpPut The httpPut object to set up and configure for the put request.
     */
    protected void addDataToRequest(HttpPut httpPut)
    {
        // Add in the entity that goes in the body of the request.
        httpPut.setEntity(mEntity);
    }

    /**
     * This sets up the service call and starts it.
     */
    public void setupService(String baseUrl, String serviceName, Hashtable<String, String> queryParameterTable,
        Hashtable<String, String> headerParamTable, HttpEntity httpEntity, boolean isSecure, String callLabel,
        ResponseParser responseParser, RenbenorAsyncTaskListener listener) throws RenbenorException
    {
        // Stored before starting, since setupMethod reads mEntity on the background thread once
        // execute runs.
        mEntity = httpEntity;
        super.startServiceCall(baseUrl, serviceName, queryParameterTable, headerParamTable, isSecure, callLabel,
            responseParser, listener);
    }

    @Override
    protected String getVerb()
    {
        return "PUT";
    }
}
