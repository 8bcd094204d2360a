package com.renbenor.androidclient.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.renbenor.androidapp.R;
import com.renbenor.androidclient.activity.ActivityBase;

/**
 * Class used to show exceptions to the user as alert dialogs
 */
public class ExceptionAlert {

	/**
	 * Logcat log tag
	 */
	private static final String LOG_TAG = "ExceptionAlert";

	/**
	 * Reference to the current application context
	 */
	private Context mAppContext;

	/**
	 * Reference to the alert dialog if displayed
	 */
	private static AlertDialog sAlertDialog = null;
	
	/**
     * Constructor
     * 
     * @param appContext
     *            The application context
     */
	public ExceptionAlert(Context appContext) {
		mAppContext = appContext;
	}

	/**
	 * Show an alert describing the exception
	 * @param exceptionInfo Contains information describing the exception.
	 */
	public void showException(final RenbenorException.ExceptionInfo exceptionInfo) {
		// sAlertDialog is static and shared by all instances, so only one alert is shown at a
		// time. An exception raised while one is on screen is only logged.
		if (sAlertDialog == null) {
			Runnable task = new Runnable() {
				@Override
				public void run() {
					// With no current activity nothing is shown and sAlertDialog stays null, so
					// later exceptions can still be displayed. An alert shown by a task posted
					// earlier keeps this one from showing.
					if (ActivityBase.getCurrentActivity()!= null && sAlertDialog == null) {
						AlertDialog.Builder builder = new AlertDialog.Builder(ActivityBase.getCurrentActivity());
						builder.setTitle(exceptionInfo.title);
						builder.setMessage(exceptionInfo.body + ".");
						builder.setPositiveButton(R.string.error_buttonclose, null);
						
						sAlertDialog = builder.show();
						
						// Take the necessary action once the alert is dismissed
						sAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {		
							@Override
							public void onDismiss(DialogInterface di) {
								// Cleared on every dismissal, including the close button and
								// dismissAlertDialog, so the next exception can show.
								sAlertDialog = null;
								
								// For FinishActivity, the current activity is told through
								// onErrorMessageClosed once the alert closes.
								if (exceptionInfo.action == RenbenorException.Action.FinishActivity) {
									ActivityBase.getCurrentActivity().onErrorMessageClosed();
								}
							}
						});
					}
				}
			};

			// The dialog is built through runOnUiThread because an AlertDialog must be shown from
			// the UI thread.
			RenbenorEnvironment.instance().runOnUiThread(task);
			
		} else {
			// If an alert is already displayed this exception will be discarded.
			// The new exception will be recorded in the logcat output.
			RenbenorLogger.instance().w(LOG_TAG, "Trying to show an exception while the previous one is still on screen");
		}
	}
	
	/**
	 * Dismiss any alert dialog.
	 */
	public static void dismissAlertDialog() {
		if (sAlertDialog != null) {
			sAlertDialog.dismiss();
			sAlertDialog = null;
		}
	}
}
