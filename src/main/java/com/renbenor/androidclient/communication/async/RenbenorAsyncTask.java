package com.renbenor.androidclient.communication.async;

import android.net.Uri;
import android.os.AsyncTask;

import com.renbenor.androidclient.data.AppParameters;
import com.renbenor.androidclient.util.ChkArg;
import com.renbenor.androidclient.util.RenbenorException;
import com.renbenor.androidclient.util.RenbenorGoogleAnalytics;
import com.renbenor.androidclient.util.RenbenorLogger;
import com.renbenor.androidclient.util.RenbenorLoginManager;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * This is the base async task class that provides all common functionality for
 * making server calls. This includes making calls with GET, including login
 * cookies, URL encoding and setup any standard http headers needed.
 */
public abstract class RenbenorAsyncTask<params, progress, results> extends
        AsyncTask<String, Void, Integer>
{
    /**
     * This is the request method used in calling the server.
     */
    HttpRequestBase mHttpRequestMethod;

    /**
     * This keeps a reference to the listener that gets called back when the call is complete.
     */
    protected RenbenorAsyncTaskListener mAsyncTaskListener;

    /**
     * This is constructed sentence like label that identifies the type of call being made. Its used primarily for
     * logging so someone can trace the code that for the service call and what is going on.
     */
    protected String mRequestName;

    /**
     * This is the full uri of the complete server call including the base path along with the query string.
     */
    protected Uri mFullUri;

    /**
     * This is the hash table of parameters to add as headers to the http request.
     */
    protected Hashtable<String, String> mHeaderParamTable;

    /**
     * This object is used to callback and read and parse the response body.
     */
    protected ResponseParser mResponseParser;

    /**
     * This must be implemented by the parent classes that will do something unique and specific. Any derived class
     * must implement this to create each method unique to POST, GET, DELETE, PUT. This is an abstract method that the children
     * must implement.
     * 
     * @param methodToSetup The full url that is used by all calls to identify the call.
     * @return This will be the Http method request associated infron of each type of http call.
     */
    protected abstract HttpRequestBase setupMethod(Uri methodToSetup) throws RenbenorException;

    /**
     * This gets called to start the service call. After calling this, an instance of this task is still need in order
     * to attempt to abort the request.
     * 
     * @param baseUrl The base string that identifies the starting root of the course server.
     * @param serviceName The name of the services being called along with the path leading to it.
     * @param queryParameterTable The query parameters on the url in the form of name/value pairs
     * @param headerParamTable The headers in the HTTP request that consists of name/value pairs.
     * @param isSecure True if the https is used.
     * @param callLabel An human name of the type of call that is being made. This is used for logging only.
     * @param responseParser In derived types the reponse may need to be handled in different ways. The response
     *            parser is used to attach a handler to an event when the reponse arrives to process it properly.
     * @param asyncTaskListener A listener that will be executed right away to a callback when done.
     */
    protected void startServiceCall(String baseUrl, String serviceName, Hashtable<String, String> queryParameterTable,
        Hashtable<String, String> headerParamTable, boolean isSecure, String callLabel,
        ResponseParser responseParser, RenbenorAsyncTaskListener asyncTaskListener) throws RenbenorException
    {
        // The listener is only called from onPostExecute, which AsyncTask skips for a cancelled
        // task, so a cancelled call never reports to it.
        mAsyncTaskListener = asyncTaskListener;

        // Create the full call with all parts.
        String queryString =
            (queryParameterTable != null ? RenbenorAsyncTask.convertHashParams(queryParameterTable) : null);
        // mFullUri must be built before the analytics call and execute, since both of them read
        // it.
        makeFullUrl(baseUrl, isSecure, serviceName, queryString);

        mHeaderParamTable = headerParamTable;
        mRequestName = callLabel;
        mResponseParser = responseParser;

        // Now kick off the operation on a background thread, this does not
        // complete right away.
        RenbenorGoogleAnalytics.getInstance().trackServiceCall(serviceName, getVerb(), mFullUri.getPath());
        // AsyncTask allows execute only once per instance and expects it on the UI thread. A
        // second start on the same task throws IllegalStateException.
        super.execute((String[])null);
    }

    /**
     * This is a set of headers that are common for all common requests.
     * 
     * @param httpRequestBase The base method request for the end point to setup for.
     */
    protected void setupMethodCommon(HttpRequestBase httpRequestBase) throws RenbenorException
    {
        // Always request gzip format and include headers that correctly setup
        // the input/output mime types for all services.
        httpRequestBase.setHeader("Accept-Encoding", "gzip");
        httpRequestBase.setHeader("Accept", "*/*");
        // setHeader replaces earlier values, so a table entry named Accept or Accept-Encoding
        // overrides the defaults above. The Cookie header set last overrides one from the table.
        setupHeadersFromHeaderTable(httpRequestBase);
        addLoginCookies(httpRequestBase);
    }

    /**
     * If a login cookie exist, it should be added to the header to pass it to
     * the endpoint.
     */
    private void addLoginCookies(HttpRequestBase httpRequestBase) throws RenbenorException
    {
        String serverBaseUrl = AppParameters.getInstance().getServerBaseUrl();
        // The cookie is looked up by the configured server base URL, not by the host in mFullUri,
        // so every request carries the cookie for that server.
        String headerValue = RenbenorLoginManager.instance().getLoginCookie(serverBaseUrl);
        if (!ChkArg.IsNullOrEmpty(headerValue))
            httpRequestBase.setHeader("Cookie", headerValue);
    }

    /**
     * If the caller passes headers as a simple list of name/value parameters,
     * this writes the headers out into the request before sending anything out
     * to the server.
     * 
     * @param httpRequestBase The base request to be setup.
     */
    private void setupHeadersFromHeaderTable(HttpRequestBase httpRequestBase) throws RenbenorException
    {
        // Skip anything not there
        if (mHeaderParamTable == null)
            return;

        // Add each header parameter to the Http request.
        Enumeration<String> headerKeys = mHeaderParamTable.keys();
        while (headerKeys.hasMoreElements()) {
            String nextHeader = headerKeys.nextElement();
            String headerValue = mHeaderParamTable.get(nextHeader);
            // Hashtable rejects null keys and values, so every header set here has a non-null name
            // and value.
            httpRequestBase.setHeader(nextHeader, headerValue);
        }
    }

    /**
     * This method does all of the actual work of sending and receiving and
     * processing the response from the server.
     * 
     * @param args Any strings that the AsyncTask needs to process or null. This
     *            does work and is ignored.
     * @return The status result associated with the server call.
     */
    @Override
    protected Integer doInBackground(String... args)
    {
        HttpResponse response = null;
        Integer httpStatusCode;

        // Any RenbenorException, including one from the response parser, is handled here and turned
        // into status 400. The listener sees 400 for a failed connection and for a parsing error
        // alike.
        try {
            response = executeServiceCall();
            // The status returned by processResponse is not used; it is read from the response
            // again below.
            processResponse(response);
        } catch (RenbenorException e) {
            e.processException();
            response = null;
        }

        // This is the status line from the server call.
        if (response != null)
            httpStatusCode = response.getStatusLine().getStatusCode();
        else
            // If something went wrong, report it as a bad request.
            httpStatusCode = HttpStatus.SC_BAD_REQUEST;
        logResponseValue(httpStatusCode, mRequestName);
        return httpStatusCode;
    }

    /**
     * This executes the service call by making the server call.
     * 
     * @throws RenbenorException If any unanticipated problems occur.
     */
    private HttpResponse executeServiceCall() throws RenbenorException
    {
        // The request is built here on the background thread. Until this runs, mHttpRequestMethod
        // is null and cancelTaskAndRequest has nothing to abort.
        mHttpRequestMethod = setupMethod(mFullUri);
        logHeaders(mHttpRequestMethod);
        HttpResponse response = null;
        try
        {
            // The shared client executes calls from all tasks and clears its cookie store after
            // each one.
            response = RenbenorHttpClient.getInstance().execute(mHttpRequestMethod);
        } 
        catch (SocketException ex) {
            // This happens when the request is interrupted; the result will be null.
        	RenbenorLogger.instance().i(mRequestName, "Socket Exception:Request was interrupted");
        	// A null return leads to status 400 in doInBackground, the same code used for any
        	// failure.
        	return null;
        } 
        catch (Exception ex) {
            RenbenorException.throwException(
                ex, 705, "AsyncPostTask threw an exception when connecting to the server %s", mFullUri);
        }

        return response;
    }

    /**
     * This prints all headers associated with the request to the log. The value
     * of the cookie header is left out.
     */
    private void logHeaders(HttpRequestBase httpRequestMethod)
    {
        Header[] allHeaders = httpRequestMethod.getAllHeaders();
        RenbenorLogger.instance().v(mRequestName, "Logging request headers==============");
        for (int cnt = 0; cnt < allHeaders.length; ++cnt) {
            Header curr = allHeaders[cnt];
            // The Cookie value is masked because it carries the login session, and the name
            // comparison ignores case.
            String value = "Cookie".equalsIgnoreCase(curr.getName()) ? "<hidden>" : curr.getValue();
            RenbenorLogger.instance().v(mRequestName, "Header: \"%s\", Value: \"%s\"", curr.getName(), value);
        }
    }

    /**
     * This method formats the basic server url format which in the production environment is something http://host/../service?query=qvalue
     * and stores it in mFullUri.
     * 
     * @param baseUrl The starting base url
     * @param isSecure Whether the service call is a secure call; not used in building the url.
     * @param webServiceName The actual name of the service.
     * @param queryString The list of query parameters in string format.
     */
    protected void makeFullUrl(String baseUrl, boolean isSecure, String webServiceName, String queryString)
    {
        String urlWithParams;
        
        // If it doesn't end with a slash, add it. Then we can just append the service name.
        if(baseUrl.endsWith(File.separator)) {
            urlWithParams = baseUrl + webServiceName;
        }else {
            urlWithParams = baseUrl + File.separator + webServiceName;
        }
        
        // Now add on an optional query string.
        if (queryString != null) {
            urlWithParams += "?" + queryString;
        }

        mFullUri = Uri.parse(urlWithParams);
    }

    /**
     * This is used a UrlEncoder for all of the Http calls in case values contain invalid url characters.
     * 
     * @param queryValue This is the query value that gets added in the query parameter list.
     * @throws RenbenorException IF a runtime exception occurs.
     */
    public static String urlEncode(String queryValue) throws RenbenorException
    {
        String result = null;
        try {
            // URLEncoder uses form encoding, so a space becomes "+": "a b&c" becomes "a+b%26c". A
            // null value throws NullPointerException, not the RenbenorException.
            result = URLEncoder.encode(queryValue, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            RenbenorException.throwException(ex, 704, "Unsupported encoding when doing UrlEncode");
            return null;
        }
        return result;
    }

    /**
     * This gets called when a response stream arrives. It handles reading the free params from the
     * body of the request. It also logs the general status of the operation.
     * 
     * @param response The http response to process.
     */
    protected int processResponse(HttpResponse response) throws RenbenorException
    {
        int httpStatusCode;
        if (response != null)
        {
            // Take the best guess at the response result and log it with
            // basic info traceable to the source so we know what this
            // response is going to be used for.
            httpStatusCode = response.getStatusLine().getStatusCode();
            RenbenorLogger.instance().i(mRequestName, "Service call \"%s\" returned with status code \"%s\"", mFullUri, httpStatusCode);

            // First make sure not canceled instead the processing could be wasted.
            if(isCancelled())
            	return httpStatusCode;
            
            consumeResponse(response);
        } 
        else
        {
        	httpStatusCode = HttpStatus.SC_BAD_REQUEST;
            
            // This happens when the exchange simply does not have a response; it is logged as a warning.
        	RenbenorLogger.instance().w(mRequestName, "Service call to  \"%s\" returned an null response", mFullUri);
        }

        return httpStatusCode;
    }

    /**
     * Once the response comes back and it has been processed, this gets called to do any post notification
     * cleanup and make any callbacks.
     * @param httpStatus The http status code of the processing request.
     */
    @Override
    protected void onPostExecute(Integer httpStatus) 
    {
        super.onPostExecute(httpStatus);
        
        // Just clean up, there is no reason to keep around the http request method. 
        mHttpRequestMethod = null;
        // Runs on the UI thread. The request reference is dropped first so a later abort cannot
        // reach a finished request.
        reportResults(httpStatus);
    }

    /**
     * This calls back to the listener to report that the operation is done and provides the status result
     * to go along with the results.
     * 
     * @param httpStatus The final status code gotten from the service call.
     */
    private void reportResults(Integer httpStatus)
    {
        // Notify the listener that the result has been processed and notify with the
        // final http status result.
        if (mAsyncTaskListener != null)
        {
            try {
                // A RenbenorException from the listener is handled here so it does not escape
                // onPostExecute on the UI thread.
                mAsyncTaskListener.postExecute(httpStatus);
            } 
            catch (RenbenorException ex) {
            	ex.processException();
            }
        }
    }

    /**
     * This hands the response to the response parser, if any, and then consumes it.
     * 
     * @param response This is the http response from the server. This variable will only be used to read and process a response if one is return from the server.
     * @throws RenbenorException If any processing of the stream fails.
     */
    protected void consumeResponse(HttpResponse response) throws RenbenorException
    {
        // Just hook onto the response and allow custom processing to happen.
        RenbenorResponseHandler responseHandler = new RenbenorResponseHandler(response);
        // The parser runs before consume, and consume is called whether or not a parser is set
        // and whether or not it throws.
        try {
            if (mResponseParser != null)
                mResponseParser.onResponse(responseHandler);
        } finally {
            responseHandler.consume();
        }
    }

    public static String convertHashParams(Hashtable<String, String> hashParms) throws RenbenorException
    {
        if (hashParms == null)
            return null;

        // This is supposed to be like name1=value1&name2=value2 where they are all encoded. A StringBuilder would be
        // appropriate here when the length is of the set is very large. However since this doesn't go on super long,
        // just using the + operator over and over for strings is going to come out with similar results since the Java compiler
        // converts it to a StringBuilder anyway.
        Enumeration<String> allKeys = hashParms.keys();
        // For example, {a="1 2", b="x"} gives "a=1+2&b=x" or "b=x&a=1+2", since Hashtable keys
        // come out in no fixed order. An empty table gives an empty string, not null.
        String retVal = "";
        while (allKeys.hasMoreElements()) {
            // Every query parameter after the first one needs a prepended & before to separate it
            // from an earlier parameter.
            if (retVal.length() != 0)
                retVal += "&";

            // Only the values are encoded, the keys are used as they are.
            String nextKey = allKeys.nextElement();
            retVal += nextKey + "=" + urlEncode(hashParms.get(nextKey));
        }

        return retVal;
    }

    /**
     * This simply logs the resulting return of the call. What is important here is that it doesn't actually do anything 
     * with the response since any of the values returned could be good or bad and the caller must still handle the success
     * case and anything less.
     * 
     * @param httpStatusCode The http status value that is going to be recorded as a result.
     * @param label A label that is used in creating the logging statement.
     */
    protected void logResponseValue(int httpStatusCode, String label)
    {
        // 304 and 204 are tested before the general below-400 case so they get their own messages.
        // 401 is logged at info level only, unlike other codes of 400 and up.
        if (httpStatusCode == HttpStatus.SC_NOT_MODIFIED)
        {
        	RenbenorLogger.instance().i(mRequestName,
                "%s web service call returned that information has not changed since last update",
                label);
        }
        else if (httpStatusCode == HttpStatus.SC_NO_CONTENT)
        {
        	RenbenorLogger.instance().i(mRequestName, "%s service returned no information availalable", label);
        }
        else if (httpStatusCode < HttpStatus.SC_BAD_REQUEST)
        {
        	RenbenorLogger.instance().i(mRequestName, "%s service call succeeded", label);
        }
        else if (httpStatusCode == HttpStatus.SC_UNAUTHORIZED)
        {
            // Unauthorized user not returned as an error, user should always check the http status
            // code.
        	RenbenorLogger.instance().i(mRequestName, "%s unauthorized user", label);
        }
        else
        {
        	RenbenorLogger.instance().w(mRequestName,
                "%s service call failed with http status code \"%s\" on url \"%s\"", 
                label, httpStatusCode, mFullUri);
        }
    }
    
    /**
     * Abstract method that forces that the parent to alert which type of HTTP verb is used.
     * @return The type of HTTP verb, i.e. GET POST etc.
     */
    abstract protected String getVerb();
    
    /**
     * This enumeration that alerts what type of content is associated with the request.
     */
    public static enum ContentType
    {
        CONTENT_TYPE_JSON,
        CONTENT_TYPE_FORM,
        CONTENT_TYPE_XML
    }
    /**
     * This is a utility method that creates a standard set of headers that will normally used in doing a POST request depending on what
     * type or content is used.
     * 
     * @param headerType The format type of the input content.
     * 
     * @return The headers set up as name/value pairs, this currently sets the content type header only.
     */
    static public Hashtable<String, String> getDefaultHeaders(ContentType headerType) {
        
        // A new table is made on each call, so callers can add headers without affecting others. A
        // null headerType throws NullPointerException at the switch.
        Hashtable<String, String> headerTable = new Hashtable<String, String>();
        
        switch (headerType) {
        
        case CONTENT_TYPE_FORM:
            // Set in the form input type and make sure the utf8 charset is used.
            headerTable.put("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            break;
        case CONTENT_TYPE_JSON:
            // Set in the JSON input type and make sure the utf8 charset is used.
            headerTable.put("Content-Type", "application/json; charset=utf-8");
            break;  
        case CONTENT_TYPE_XML:
            // Set in the XML input type and make sure the utf8 charset is used.
            headerTable.put("Content-Type", "text/xml; charset=utf-8");
            break;  
        default:
            
            // This will have no processing since headers are not added for anything but the cases listed above.
            break;
        }
        
        return headerTable;
    }
    
    public void cancelTaskAndRequest() {
        // cancel(true) makes AsyncTask skip onPostExecute, so the listener is not called for this
        // task. Interrupting the thread does not stop blocking socket I/O, hence the abort below.
        cancel(true);
        
        // Null before doInBackground has built the request and after onPostExecute has cleared it.
        if(mHttpRequestMethod != null) {
            RenbenorLogger.instance().i(mRequestName, "Aborting request");
            // Even if the abort is called on the request method, if its not streaming anything yet, the abort may be meaningless.
            mHttpRequestMethod.abort();
        }
    }
    
 }
