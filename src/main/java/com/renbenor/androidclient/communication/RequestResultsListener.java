package com.renbenor.androidclient.communication;

import com.renbenor.androidclient.util.RenbenorException;

/**
 * Interface that is implemented by anybody wishing to receive notification of a service call completion.
 * The ResponseResults class is ultimately returned, to be introspected by the receiver in order to extract
 * call outcome.
 */
public interface RequestResultsListener
{
    /**
     * Called to by the async mechanism to notify the interested party of call completion. The results
     * of the request are wrapped in the ResponseResults object, used to extract the response data.
     * @param results A wrapper for the call data
     * @throws RenbenorException
     */
    void onComplete(ResponseResults results) throws RenbenorException;
}
