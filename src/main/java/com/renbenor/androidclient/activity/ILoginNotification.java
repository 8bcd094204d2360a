/*
 * Callback that reports whether a login succeeded and whether the server changed.
 */
package com.renbenor.androidclient.activity;

import com.renbenor.androidclient.util.RenbenorException;

public interface ILoginNotification {
    void loggedIn(boolean success, boolean serverChanged) throws RenbenorException;
}
