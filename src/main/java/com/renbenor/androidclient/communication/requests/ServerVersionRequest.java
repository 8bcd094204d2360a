/*
 * Asks the server for its version with a POST service call and hands the result to a
 * RequestResultsListener. initiateGetServerVersion starts the task with default JSON headers and
 * attaches two callbacks. The ResponseParser stores the parsed version in mServerVersion, but only
 * for a 200 status. The task listener then packs the response code and that field into
 * ResponseResults. With any other status the field keeps its empty initial value, and that empty
 * string is what gets reported.
 */
package com.renbenor.androidclient.communication.requests;

import com.renbenor.androidclient.communication.RequestResultsListener;
import com.renbenor.androidclient.communication.ResponseResults;
import com.renbenor.androidclient.communication.async.RenbenorAsyncPostTask;
import com.renbenor.androidclient.communication.async.RenbenorAsyncTask;
import com.renbenor.androidclient.communication.async.RenbenorAsyncTaskListener;
import com.renbenor.androidclient.communication.async.RenbenorResponseHandler;
import com.renbenor.androidclient.communication.async.ResponseParser;
import com.renbenor.androidclient.util.RenbenorException;
import com.renbenor.androidclient.util.RenbenorLogger;

import java.net.HttpURLConnection;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerVersionRequest extends RequestBase {

    private static final String LOG_TAG = "ServerVersionRequest";

    /**
     * Shared by the two callbacks: the parser writes it and postExecute reads it. It starts as ""
     * so a non-200 reply reports an empty version.
     */
    private String mServerVersion = "";

    /**
     * Returns the task that was just started, so the caller can keep a handle to it. The listener
     * is final because the anonymous postExecute captures it.
     */
    public RenbenorAsyncTask<String, Void, Integer> initiateGetServerVersion(String url, final RequestResultsListener requestResultsListener) throws RenbenorException {

        RenbenorAsyncPostTask task = new RenbenorAsyncPostTask();

        Hashtable<String, String> headerParamTable = RenbenorAsyncTask.getDefaultHeaders(RenbenorAsyncTask.ContentType.CONTENT_TYPE_JSON);

        task.startServiceCall(url,
                "Renbenor/PublicAPI/4.2/Auth.svc/json/GetServerVersion",
                null,
                headerParamTable,
                null,
                false,
                "GetServerVersionRequest",
                new ResponseParser() {
                    @Override
                    public void onResponse(RenbenorResponseHandler responseHandler) throws RenbenorException {

                        // Only HTTP 200 is parsed. For example, a 500 reply skips parsing and
                        // leaves mServerVersion at "".
                        if (responseHandler.getStatusCode() == HttpURLConnection.HTTP_OK) {
                            try {
                                mServerVersion = parseVersionFromJSON(responseHandler);
                            } catch (RenbenorException e) {
                                // Parse errors are passed on, so the listener is told the call
                                // failed.
                                throw e;
                            }
                        }
                    }
                },
                new RenbenorAsyncTaskListener() {
                    @Override
                    public void postExecute(int responseValue) throws RenbenorException {
                        RenbenorLogger.instance().i(LOG_TAG, "Done with code %s", responseValue);
                        // The listener gets both the numeric response code and the version string,
                        // so it can tell a failed call from an empty version.
                        ResponseResults results = new ResponseResults(responseValue);
                        results.addResponseResult(ResponseResults.ResponseParamName.ServerVersion, mServerVersion);
                        requestResultsListener.onComplete(results);
                    }
                }
        );

        return task;
    }

    /**
     * Name of the JSON member that carries the version string in the response object.
     */
    private static final String JSONKEY_SERVER_VERSION_KEY = "d";

    /**
     * Has two failure paths, each reported through RenbenorException with its own code. A null
     * JSON object gives code 710. A JSONException, such as when getString finds no "d" member, is
     * wrapped with code 709.
     */
    private String parseVersionFromJSON(RenbenorResponseHandler responseHandler) throws RenbenorException {

        String serverVersion = "";

        try {

            JSONObject jsonObject = responseHandler.getJsonObject();

            // Tested before getString so an empty body is reported as its own error rather than
            // failing inside the JSON lookup.
            if(jsonObject == null)
            {
                RenbenorException.throwException(
                        710,
                        "GetServerVersion request failed: empty response was returned from the server");
            }

            serverVersion = jsonObject.getString(JSONKEY_SERVER_VERSION_KEY);

        } catch (JSONException e) {
            RenbenorException.throwException(e, 709,
                    "GetServerVersion request failed: illegal JSON was returned");
        }

        return serverVersion;
    }

}
