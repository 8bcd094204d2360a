package com.renbenor.androidclient.communication.async;

import com.renbenor.androidclient.util.RenbenorException;

/**
 * Interface defining a caller for RenbenorAsyncTask to call back with a RenbenorResponseHandler
 *
 */
public interface ResponseParser {
    /**
     * Called when response is processed. A RenbenorException thrown here fails the call.
     */
    public void onResponse(RenbenorResponseHandler responseHandler) throws RenbenorException;
}
