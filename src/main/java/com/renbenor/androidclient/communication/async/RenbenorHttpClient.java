package com.renbenor.androidclient.communication.async;

import com.renbenor.androidclient.util.RenbenorConfig;
import com.renbenor.androidclient.util.RenbenorException;
import com.renbenor.androidclient.util.RenbenorLogger;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;

/**
 * One DefaultHttpClient shared by all service calls, created on first use and reused for the life
 * of the process.
 */
public class RenbenorHttpClient
{
    private static final String LOG_TAG = "RenbenorHttpClient";

    protected HttpContext mLocalContext;
    private DefaultHttpClient mClient;
    private static RenbenorHttpClient mInstance = null;

    /**
     * This returns an instance of this class. The intent however is to always use this
     * so the resources can be reused over and over across each call.
     * 
     * @return The singleton instance of this class.
     * @throws RenbenorException 
     */
    public static synchronized RenbenorHttpClient getInstance() throws RenbenorException
    {
        // getInstance is synchronized so two threads cannot both create a client.
        if (mInstance == null)
            mInstance = new RenbenorHttpClient();
        return mInstance;
    }
    
    /**
     * Private constructor since the resources are reused by the entire application.
     * @throws RenbenorException 
     * 
     */
    private RenbenorHttpClient() throws RenbenorException
    {
        mClient = createAndConfigureClient();
    }

    public void clearCookies() {
        mClient.getCookieStore().clear();
    }

    /**
     * Executes the HTTP request.
     * 
     * @param requestBase The specific service method to call.
     * @return The http response associated with the http request including headers.
     * @throws ClientProtocolException
     * @throws IOException If an error occurs during execution of the service method call.
     */
    public HttpResponse execute(HttpRequestBase requestBase) throws ClientProtocolException, IOException
    {
        try {
            // The finally block runs after failures too. Cookies set by a response are never kept
            // for the next request, so the login cookie reaches the server only through the
            // explicit Cookie header the tasks add. The client creates a new empty store when it
            // next needs one.
            return mClient.execute(requestBase, this.mLocalContext);
        } finally {
            // Remove the cookies to avoid possiblly having to concurrently access the same cookies using different clients.
            // Although possible that two clients could do on separate threads with cookies, all that really goes on here is a 
            // reference to a cookie is taken and removed but the object lives on until the class disposes of it. At the same time,
            // a server may also save the same cookie and would loose track of what it had issued outside the clients session. If this
            // would happen, its the server that would somehow need to synchronize the saving/updating of its cookies. It's possible to
            // get a race condition here but its doubtful that a series of service calls would occur where Client B starts running and
            // needs to make service call and a cookie, while Client A relies on a exchange of cookies for one of its calls. Since we don't
            // have a use case for this, its not worth the synchronization and wiring that its involves.
            mClient.setCookieStore(null);
        }
    }
    
    /**
     * This handles creating a putting in the common properties such as default timeouts and a keep alive
     * strategy so that further processing happens more efficiently.
     * 
     * @throws RenbenorException 
     */
    private DefaultHttpClient createAndConfigureClient() throws RenbenorException
    {
        DefaultHttpClient client = new DefaultHttpClient();
        addConnectionParameters(client);

        // The keep-alive duration value comes from getServerKeepAlive in RenbenorConfig.
        client.setKeepAliveStrategy(new ConnectionKeepAliveStrategy()
        {
            public long getKeepAliveDuration(HttpResponse response,
                HttpContext context)
            {
                // The same duration is returned for every response, whatever keep-alive the server
                // sends. The library reads it as milliseconds.
                return (RenbenorConfig.instance().getServerKeepAlive());
            }
        });
        
        return client;
    }

    /**
     * Sets up basic parameters that are used with every Http request.
     */
    private void addConnectionParameters(HttpClient client) throws RenbenorException
    {
    	// Setup the connection and socket timeouts
        HttpParams httpParms = client.getParams();
        // The config values are multiplied by 1000, so they are in seconds: 30 gives 30000 ms.
        HttpConnectionParams.setConnectionTimeout(httpParms, RenbenorConfig.instance().getConnectionTimeout() * 1000);
        HttpConnectionParams.setSoTimeout(httpParms, RenbenorConfig.instance().getSocketTimeout() * 1000);
        
        // Set the content-encoding.
        HttpProtocolParams.setContentCharset(httpParms, "UTF-8");
        
        // Add the correct user-agent string.  With the useragent now being set in the httpClient parameters
        // we can be sure that it will be set for any service call made using this client.
        String userAgentString = RenbenorConfig.instance().getUserAgentString();
        RenbenorLogger.instance().i(LOG_TAG, "Setting httpClient useragent to \"%s\"", userAgentString);
        // Set on the client parameters, so every request from this client carries it without the
        // tasks adding it.
        HttpProtocolParams.setUserAgent(httpParms, userAgentString);
    }
}
