package com.renbenor.androidclient.communication;

import com.renbenor.androidclient.communication.async.RenbenorAsyncTask;
import com.renbenor.androidclient.util.RenbenorException;

/**
 * Interface to be implemented when a new request is to be made for processing.
 */
public interface RequestInvoker
{
    /**
     * Called to actually perform the request for the underlying code/operation.
     * 
     * @param listener The object that will receive notification of call completion
     * @return The reference to the call in progress in case it needs to be canceled
     * @throws RenbenorException
     */
    RenbenorAsyncTask<String, Void, Integer> onInvoke(RequestResultsListener listener) throws RenbenorException;
}
