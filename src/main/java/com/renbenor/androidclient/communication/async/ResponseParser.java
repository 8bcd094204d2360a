package com.renbenor.androidclient.communication.async;

/**
 * Interface defining a caller for RenbenorAsyncTask to call back with a RenbenorResponseHandler
 *
 */
public interface ResponseParser {
    /**
     * Called when response is processed.
     */
    public void onResponse(RenbenorResponseHandler responseHandler);
}
