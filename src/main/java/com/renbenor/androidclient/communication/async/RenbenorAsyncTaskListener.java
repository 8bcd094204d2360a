package com.renbenor.androidclient.communication.async;

import com.renbenor.androidclient.util.RenbenorException;

/**
 * This interface must be implemented by any call that needs to do some additional processing of the response.
 */
public interface RenbenorAsyncTaskListener
{
    /**
     * This gets executed when the server processing all response data. Any new implementations must
     * implement this method.
     * 
     * @param httpStatus The http status result returned in the server call.
     * @throws RenbenorException Any unanticipated problems occur.
     */
    void postExecute(int httpStatus) throws RenbenorException;
}
