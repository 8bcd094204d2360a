package com.renbenor.androidclient.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;

/**
 * Holds at most one dialog across all activities. Showing a new one dismisses the old one first.
 */
public class ProgressSpinner {
	private static final String LOG_TAG = "ProgressSpinner";
    
    private ProgressDialog progressDialog;
    
    private static ProgressSpinner sInstance;
    
    public static synchronized ProgressSpinner getInstance() {
        if (sInstance == null) {
        	sInstance = new ProgressSpinner();
        }
        
        return sInstance;
    }
    
    private ProgressSpinner() { }
    
    public void showWaitSpinner(Activity a, int textId) {
    	showWaitSpinner(a, textId, null);
    }

    /**
     * Shows a Wait Spinner with the text that is associated with the resource id 
     * @param a Activity to which the text and spinner are bound. Nothing is shown if it is null.
     * @param resourceId Resource id of the wait text.
     * @param cancelListener Listener called when the spinner is cancelled; the spinner is cancelable only if it is given.
     */
    public void showWaitSpinner(Activity a, int resourceId, DialogInterface.OnCancelListener cancelListener) {
    	// With a null activity, nothing is shown and any spinner already showing stays up.
    	if(a == null) {
    		return;
    	}
    	
    	hideWaitSpinner();
    	RenbenorLogger.instance().v(LOG_TAG, "Showing progress spinner with resourceId %d", resourceId);
    	progressDialog = new ProgressDialog(a);
        progressDialog.setOwnerActivity(a);

        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        // The text comes from the given activity, so it uses that activity's locale and resources.
        String message = a.getString(resourceId);
        progressDialog.setMessage(message);
        
        // cancelable only when a cancel listener is given
        progressDialog.setCancelable(cancelListener != null);

        progressDialog.show();
        
        if(cancelListener != null) {
        	progressDialog.setOnCancelListener(cancelListener);
        }
    }
    
    /**
     * Does nothing but log when no spinner is shown.
     */
    public void hideWaitSpinner() {
    	RenbenorLogger.instance().v(LOG_TAG, "Hiding progress spinner");
    	if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
