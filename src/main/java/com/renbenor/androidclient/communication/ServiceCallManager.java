package com.renbenor.androidclient.communication;

import android.app.Activity;

import com.renbenor.androidclient.communication.async.RenbenorAsyncTask;
import com.renbenor.androidclient.util.RenbenorException;
import com.renbenor.androidclient.util.RenbenorLogger;
import com.renbenor.androidclient.util.ProgressSpinner;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * This class manages a collection of service calls and will return overall
 * results to those that requested the services.
 * <p>
 * Courses requests a series of service calls to get results Folder Contents
 * starting with an exchange to get login cookies, then get root folder and get
 * the contents of the folder. Running these asynchronously and using nested
 * callbacks is cumbersome and error prone, much easier to setup three service
 * call and get the results back at one time.
 * <p>
 * When used, the caller setups up one or more RequestInvoker and the results
 * listeners, then calls the run passing in a single listener that gets called
 * when all of the services are complete.
 * <p>
 * This manages an instance of AsyncTask so the same rules about threading
 * apply: creating instances of this manager must be on the UI thread.
 * <p>
 * This class is not static since starting and stopping the class stops all
 * other processing.
 */
public class ServiceCallManager {
    /**
     * Identifier used to find logging statements for this class.
     */
    private static final String LOG_TAG = "ServiceCallManager";

    /**
     * The collection of all of the service calls and the listeners associated
     * with them.
     */
    private final Queue<ServiceCallRecord> mServiceCallRecordCollection =
            new ConcurrentLinkedQueue<ServiceCallRecord>();

    /**
     * This is set true while the manager is processing items and false when
     * finished.
     */
    private boolean mIsRunning;

    /**
     * The final ResultsReadyListener to notify when the processing is totally
     * done and another service call won't be made.
     */
    private RequestResultsListener mTotallyDoneCallback;

    /**
     * This keeps the final http status code so it can be passed to the totally
     * done callback.
     */
    private int mFinalHttpStatus;

    /**
     * Pairs a RequestInvoker server call with a RequestResultsListener to
     * receive the results. This class can also associate running the call with
     * an AsyncTask so the call can be aborted.
     */
    private static class ServiceCallRecord {
        /**
         * The RequestInvoker getting the results of the service call.
         */
        private RequestInvoker mRequestInvoker;

        /**
         * The listener that gets the callback for the results when ready.
         */
        private RequestResultsListener mResultsReady;

        /**
         * A reference to the AsyncTask used for the service call.
         */
        private RenbenorAsyncTask<String, Void, Integer> mTask;

        /**
         * Either argument is stored as given, and the listener may be null. A null listener means
         * the run moves straight on after this call, whatever its status.
         */
        public ServiceCallRecord(RequestInvoker requestInvoker,
                RequestResultsListener resultsReady) {
            mRequestInvoker = requestInvoker;
            mResultsReady = resultsReady;
        }

        public RenbenorAsyncTask<String, Void, Integer> getTask() {
            return mTask;
        }

        /**
         * Set from what onInvoke returns, so it can be null when the invoker starts no task.
         * cancelFurtherProcessing checks for null before cancelling.
         */
        public void setTask(RenbenorAsyncTask<String, Void, Integer> task) {
            mTask = task;
        }

        public RequestInvoker getRequestInvoker() {
            return mRequestInvoker;
        }

        public RequestResultsListener getResultsReady() {
            return mResultsReady;
        }
    }

    /**
     * Adds a RequestInvoker along with its callback when the results are ready.
     * 
     * @param requestInvoker The invoker set up to call the server.
     * @param resultsReady The callback that will get the results.
     */
    public void addCallRequest(RequestInvoker requestInvoker,
            RequestResultsListener resultsReady) {
        // Records run in the order they are added. The queue is concurrent, and a record added
        // while a run is in progress can still be picked up by that same run.
        RenbenorLogger.instance().d(LOG_TAG,
                "A call request is added %s - %s", requestInvoker,
                resultsReady);
        ServiceCallRecord record =
                new ServiceCallRecord(requestInvoker, resultsReady);
        mServiceCallRecordCollection.add(record);
    }

    /**
     * Adds a RequestInvoker with no associated callback. This assumes the
     * RequestInvoker does what is needed since nothing gets called back.
     * 
     * @param requestInvoker The invoker set up to call the server.
     */
    public void addCallRequest(RequestInvoker requestInvoker) {
        addCallRequest(requestInvoker, null);
    }

    /**
     * Runs all of the outstanding server call requests without a completion
     * callback and shows a spinner until everything is done.
     * 
     * @param activity
     *            The activity context so the spinner can be shown/hidden on a
     *            UI thread.
     * @param waitSpinnerId
     *            The identifier of the wait spinner to show, or 0 for none.
     * @throws RenbenorException
     *             If the server manager is already running or any unanticipated
     *             problems starting or processing.
     */
    public void run(final Activity activity, final int waitSpinnerId)
            throws RenbenorException {
        run(activity, waitSpinnerId, null);
    }

    /**
     * Runs all of the outstanding server call requests and notifies the caller
     * when everything is done and displays a wait spinner while running.
     * <p>
     * If there is nothing in the list of calls, this is considered a no-op and
     * the final results listener will get called right away just to complete
     * the behavior of providing a callback.
     * 
     * @param activity The activity context used to run the spinner.
     * @param waitSpinnerId The identifier of the wait spinner to show.
     * @param totallyDoneCallback The listener that gets called when done.
     * @throws RenbenorException if the service call manager is already running
     * or any unanticipated exception occurs.
     */
    public void run(final Activity activity, final int waitSpinnerId,
            RequestResultsListener totallyDoneCallback)
            throws RenbenorException {
        // Throw an exception that any client can catch since this is not a
        // system problem so much as someone isn't guarding correctly calling
        // run and running results when the one is in progress already.
        if (mIsRunning) {
            // This check comes first, so the active run keeps its done callback and status.
            RenbenorException.throwException(704,
                    "The service manager is already running");
            return;
        }

        mTotallyDoneCallback = totallyDoneCallback;
        mFinalHttpStatus = 0;

        // If there is nothing to do, just consider this a noop and call the
        // complete callback for consistency.
        if (mServiceCallRecordCollection.isEmpty()) {
            // An empty queue completes at once with no spinner shown. The callback gets a
            // ResponseResults built from mFinalHttpStatus, which each run starts at 0.
            mIsRunning = false;
            RenbenorLogger.instance().w(LOG_TAG,
                    "Nothing to run, the queue is empty");
            RenbenorLogger.instance().d(LOG_TAG,
                    "Setting running to false");
            reportTotallyDone();
            return;
        }

        RenbenorLogger.instance().d(LOG_TAG, "Setting running to true");
        // Stays true until processNextItem finds the queue empty. Only that method and the
        // empty-queue branch of run clear it.
        mIsRunning = true;

        // Zero means no spinner is shown, but hideWaitSpinner is still called when a started run
        // ends.
        if (waitSpinnerId != 0) {
            // Show the busy spinner since something is running.
            ProgressSpinner.getInstance().showWaitSpinner(activity,
                    waitSpinnerId);
        }

        // Get the first record, the processNextItem method will keep picking
        // and removing one from the head.
        processNextItem();
    }

    /**
     * This gets called when all of the results have been called back and called
     * totally done on the last processing step. This also handles any cleanup
     * and calling of the final complete listener.
     * 
     * @throws RenbenorException Any unanticipated problem occurs.
     */
    private void reportTotallyDone() throws RenbenorException {
        // The status passed on is whatever cancelFurtherProcessing stored during this run, or 0
        // when the run ended without a failure.
        RenbenorLogger.instance().d(LOG_TAG,
                "Totally done with status code %d", mFinalHttpStatus);
        if (mTotallyDoneCallback != null) {
            RenbenorLogger.instance().i(LOG_TAG,
                    "Reporting totally done");
            ResponseResults results = new ResponseResults(mFinalHttpStatus);
            mTotallyDoneCallback.onComplete(results);
        }
    }

    /**
     * Looks at the next record item in the list, stops the busy spinner if
     * there are not more items and signals that the run is totally completed.
     * 
     * @throws RenbenorException If any unanticipated problems occur.
     */
    private void processNextItem() throws RenbenorException {
        if (mServiceCallRecordCollection.isEmpty()) {
            ProgressSpinner.getInstance().hideWaitSpinner();
            RenbenorLogger.instance().d(LOG_TAG,
                    "Setting running to false");
            mIsRunning = false;
            reportTotallyDone();
        } else {
            // The record is peeked, not removed. It stays at the head while its call runs and is
            // only polled when its result arrives, so a cancel during the call removes the running
            // record.
            processRequestFromRecord(mServiceCallRecordCollection.peek());
        }
    }

    /**
     * This calls the server with the associated record. This binds the server
     * call with the record that holds the inputs for the request and the
     * callback for any result that is gotten.
     * 
     * @param record The association with an input request and callback listener
     * for a result.
     * @throws RenbenorException If any unanticipated problems occur.
     */
    private void processRequestFromRecord(ServiceCallRecord record) throws RenbenorException {
        RequestInvoker requestInvoker = record.getRequestInvoker();
        // Each completion polls the head and only then starts the next record. The calls therefore
        // run one at a time in queue order, never in parallel.
        record.setTask(requestInvoker.onInvoke(new RequestResultsListener() {
            @Override
            public void onComplete(ResponseResults results) throws RenbenorException {
                RenbenorLogger.instance().i(LOG_TAG,
                        "Result is ready with %s", results.toString());
                // Get the head record while accounting for the race condition
                // of the user backing out of the activity while the server call
                // is in progress.
                ServiceCallRecord nextRecord = mServiceCallRecordCollection.poll();
                // nextRecord is null when cancelFurtherProcessing has already cleared the queue.
                // The run then goes to processNextItem, which finds the queue empty and completes.
                if (nextRecord != null) {
                    if (nextRecord.getResultsReady() != null) {
                        // A failure only ends the run when the record has a listener. A record
                        // added without one continues to the next item whatever its status.
                        if (results.hasFailed()) {
                            // Consider a failed result to be the final result
                            // and just skip processing the remaining requests.
                            cancelFurtherProcessing(results.getResponseCode());
                        }

                        // On failure this runs after cancelFurtherProcessing, so the overall done
                        // callback has already fired before this record's listener is told.
                        nextRecord.getResultsReady().onComplete(results);
                        // Returning keeps processNextItem from running a second time, since
                        // cancelFurtherProcessing already called it through
                        // clearRecordsAndReportDone.
                        if (results.hasFailed())
                            return;
                    }
                }
                RenbenorLogger.instance().v(LOG_TAG,
                        "Process next item", results.toString());
                processNextItem();
            }
        }));
    }

    /**
     * This is used by implementations of a RequestResultsListener to allow
     * a failed result from an earlier exchange to stop any of the remaining
     * service calls from running. This takes the final http status to set it
     * in the final calls info to the caller. This also stops the busy spinner.
     * 
     * @param finalHttpStatus The final http status code to set on the remaining
     * requests so this status will be the last one reported to the caller.
     * @throws RenbenorException If any unanticipated problems occur.
     */
    public void cancelFurtherProcessing(int finalHttpStatus)
            throws RenbenorException {
        // Not sure how this call is running or even if its running, but take
        // note of the http status to set on the overall result.
        mFinalHttpStatus = finalHttpStatus;

        // Called from the completion path, this takes the next record, which has not started; that
        // record's listener gets finalHttpStatus and its task is null. Called from elsewhere
        // during a call, it takes the running record.
        ServiceCallRecord serviceCallRecord =
                mServiceCallRecordCollection.poll();

        if (serviceCallRecord != null) {
            if (serviceCallRecord.getResultsReady() != null) {
                ResponseResults result =
                        new ResponseResults(finalHttpStatus);
                serviceCallRecord.getResultsReady().onComplete(result);
            }

            // Cancelling the task also aborts its HTTP request once that request object exists.
            if (serviceCallRecord.getTask() != null) {
                serviceCallRecord.getTask().cancelTaskAndRequest();
            }
            serviceCallRecord.setTask(null);
        }

        // Now finally clear out everything, stop the busy spinner and report
        // back the final status.
        clearRecordsAndReportDone();
    }

    /**
     * This gets called when another service call is a failure and there is no
     * point in making futher calls. At this point, it clears all of the queued
     * up requests and then reports and stops the busy spinner and calls the
     * totally done at this point since everything is complete.
     * 
     * @throws RenbenorException If any unanticipated problems occur.
     */
    private void clearRecordsAndReportDone() throws RenbenorException {
        // Clearing first makes processNextItem take its empty branch: hide the spinner, clear
        // mIsRunning and report done. Records behind the polled one get no callback.
        mServiceCallRecordCollection.clear();
        processNextItem();
    }
}
