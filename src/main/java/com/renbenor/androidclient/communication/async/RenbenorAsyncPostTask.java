package com.renbenor.androidclient.communication.async;

import android.net.Uri;

import com.renbenor.androidclient.util.RenbenorException;
import com.renbenor.androidclient.util.RenbenorLogger;

import java.util.Hashtable;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * A POST task with its own public startServiceCall that takes the body entity. Each instance can
 * run only once, since AsyncTask allows a single execute.
 */
public class RenbenorAsyncPostTask extends RenbenorAsyncTask<String, Void, Integer>
{
    /**
     * The entity containing the contents of the POST request.
     */
    private HttpEntity mEntity;
    
    /**
     * This gets called to setup the actual object used in the POST request and
     * sets up the post with the optional entity.
     */
    protected HttpRequestBase setupMethod(Uri fullUri) throws RenbenorException
    {
        // This should only be called with a string and nothing null...assuming this
        // in the details below.
        HttpPost httpPost = new HttpPost(fullUri.toString());
        setupMethodCommon(httpPost);
        addDataToRequest(httpPost);
        RenbenorLogger.instance().i(mRequestName, "Do a POST on \"%s\"", mFullUri.toString());
        return httpPost;
    }
    
    /**
     * Adds the entity with the content to the request.
     * 
     * @param httpPost The post object to have the contents added.
     */
    protected void addDataToRequest(HttpPost httpPost)
    {
        // Add in the entity that goes in the body of the request, if there is one.
        if (mEntity != null) {
            httpPost.setEntity(mEntity);
        }
    }
    
    /**
     * This gets called in order to begin the POST operation. This will be executed in the background
     * thread so it is not on the UI thread.
     */
    public void startServiceCall(String baseUrl, String serviceName, Hashtable<String, String> queryParameterTable,
        Hashtable<String, String> headerParamTable, HttpEntity httpEntity, boolean isSecure, String callLabel,
        ResponseParser responseParser, RenbenorAsyncTaskListener listener) throws RenbenorException
    {
        // The entity must be stored before the base call, because execute starts doInBackground,
        // which calls setupMethod and reads mEntity on the background thread.
        mEntity = httpEntity;
        super.startServiceCall(baseUrl, serviceName, queryParameterTable, headerParamTable, isSecure, callLabel,
            responseParser, listener);
    }
    
    protected String getVerb()
    {
        return "POST";
    }
}
