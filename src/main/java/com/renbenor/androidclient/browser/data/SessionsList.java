/*
 * Keeps a paged local copy of the server's session list for one query and sort order, requesting
 * one page at a time and appending each page's results. updateList resets the state and loads page
 * 0, first fetching server capabilities if the server version is unknown. loadNextPage asks for
 * the following page. Both go through startLoadingNextPage, whose callback stores the page with
 * saveSessionsData and then reports to the stored listener. The mIsLoading flag, guarded by this
 * object's monitor, lets only one request run at a time. If the server's total changes between
 * pages, the list is cleared and paging restarts from page 0.
 */
package com.renbenor.androidclient.browser.data;

import com.renbenor.androidclient.communication.RenbenorClient;
import com.renbenor.androidclient.communication.RequestResultsListener;
import com.renbenor.androidclient.communication.ResponseResults;
import com.renbenor.androidclient.data.AppParameters;
import com.renbenor.androidclient.data.parsing.GetSessionsData_5_7;
import com.renbenor.androidclient.data.parsing.GetSessionsHeader;
import com.renbenor.androidclient.util.RenbenorConfig;
import com.renbenor.androidclient.util.RenbenorException;
import com.renbenor.androidclient.util.RenbenorLogger;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

public class SessionsList
{
    private static final String LOG_TAG = "SessionsList";
    
    /**
     * -1 means no accepted response has reported a total yet; once set, it is compared with each
     * later response's total to detect that the list changed.
     */
    private int mTotalSessionCount = -1;
    /**
     * Set by cancel and never cleared here; it is read under the monitor.
     */
    private boolean mCanceled;
    private List<GetSessionsData_5_7> mSessionsList = new ArrayList<GetSessionsData_5_7>();
    /**
     * Null when the caller passed null or whitespace-only text.
     */
    private String mQueryString;
    private SessionsSortOrder mSortBy = SessionsSortOrder.Date;
    
    /**
     * Replaced on every updateList call, so it reports only for the most recent query.
     */
    private RequestResultsListener mRequestResultListener;
    
    /**
     * Zero-based index of the next page to request; it advances only after a page has been
     * accepted.
     */
    private int mCurrentPage = 0;
    /**
     * True from the moment a caller claims a load until its response is handled or the load is
     * abandoned.
     */
    private boolean mIsLoading = false;
    
    public enum SessionsSortOrder 
    {
        Date, Relevance
    }
    
    /**
     * When the server version is unknown, the load starts only from the capabilities callback, and
     * only if that request succeeded and the list was not canceled meanwhile. If the capabilities
     * request fails, requestResultListener is never called.
     */
    public void updateList(final String queryString, final SessionsSortOrder sortBy, final RequestResultsListener requestResultListener) 
            throws RenbenorException 
    {
        if (AppParameters.getInstance().getServerVersion() == null)
        {
            AppParameters.getInstance().updateServerCapabilities(new RequestResultsListener() 
            {   
                @Override
                public void onComplete(ResponseResults results) throws RenbenorException 
                {
                    if (results.hasSucceeded() && !mCanceled) 
                    {
                        startUpdateSessionsList(queryString, sortBy, requestResultListener);
                    }
                }
            });
        }
        else 
        {
            startUpdateSessionsList(queryString, sortBy, requestResultListener);
        }
    }
    
    private void startUpdateSessionsList(final String queryString, final SessionsSortOrder sortBy,
            final RequestResultsListener requestResultListener) throws RenbenorException 
    {
        synchronized (this) 
        {
            // A canceled list throws error 721 here.
            if (mCanceled)
            {
                // a canceled list should not be updated again
                RenbenorException.throwException(721,
                        "Internal error: Should not try to update a canceled session list");
            }
            
            // The flag is claimed before any state is reset. If a page is still loading, this call
            // returns without effect and the new query is not applied.
            if (mIsLoading)
            {
                RenbenorLogger.instance().d(LOG_TAG, "Still trying to load previous page");
                return;
            }
            mIsLoading = true;
        }
        
        // A query of only spaces becomes null, so it is sent the same way as no query.
        String queryStr = (queryString != null && queryString.trim().length() != 0) ? queryString : null;
        mCurrentPage = 0;
        mSessionsList.clear();
        mTotalSessionCount = -1;
        mQueryString = queryStr;
        mSortBy = sortBy;
        mRequestResultListener = requestResultListener;
        
        startLoadingNextPage();
    }
    
    public void loadNextPage() throws RenbenorException 
    {
        synchronized (this) 
        {
            if (mCanceled)
            {
                // a canceled list should not be updated again
                RenbenorException.throwException(721,
                        "Internal error: Should not try to update a canceled session list");
            }
            
            if (mIsLoading)
            {
                RenbenorLogger.instance().d(LOG_TAG, "Still trying to load previous page");
                return;
            }
            
            mIsLoading = true;
        }
        
        // An unknown total (-1) always lets the request proceed. Example with a page size of 20
        // and a total of 45: after pages 0 to 2, mCurrentPage is 3 and 60 > 45, so nothing is
        // requested. With a total of 40, page 2 gives 40 > 40, which is false, so page 2 is still
        // requested.
        if (mTotalSessionCount != -1 
                && (mCurrentPage * RenbenorConfig.instance().getSessionsRequestPageSize() > mTotalSessionCount)) 
        {
            // trying to load past last page, do not do anything
            RenbenorLogger.instance().d(LOG_TAG, "Trying to load past last page");
            synchronized (this)
            {
                // The flag claimed above has to be released here, or every later call would return
                // early as still loading.
                mIsLoading = false;
            }
            return;
        }
        
        startLoadingNextPage();
    }
    
    private void startLoadingNextPage() throws RenbenorException 
    {
        // Precondition: the caller has already claimed mIsLoading. Otherwise error 704 is thrown.
        synchronized (this) 
        {
            if (!mIsLoading) 
            {
                RenbenorException.throwException(704,
                        "Internal error: startLoadingNextPage() called without setting mIsLoading");
            }
        }
        
        RenbenorLogger.instance().i(LOG_TAG, "Requesting page number %d. We currently have %d out of %d sessions",
                mCurrentPage, mSessionsList.size(), mTotalSessionCount);
        
        RenbenorClient.getInstance().startRequestGetSessions(mCurrentPage, mQueryString, mSortBy, 
            new RequestResultsListener() 
        {
            @Override
            public void onComplete(ResponseResults results) throws RenbenorException 
            {
                synchronized (SessionsList.this) 
                {
                    // A response that arrives after cancel is dropped, and the listener is not
                    // notified.
                    if (mCanceled) 
                    {
                        return;
                    }
                }
                
                GetSessionsHeader sessionsData = (GetSessionsHeader)
                        results.getObjectValue(ResponseResults.ResponseParamName.GetSessionsData);
                
                // A partial (206) response, a failure or missing data is not saved, and the page
                // does not advance. The flag is still cleared and the listener still notified, so
                // the next loadNextPage asks for the same page.
                if (results.hasSucceeded() && results.getResponseCode() != HttpURLConnection.HTTP_PARTIAL
                        && sessionsData != null) 
                {
                    // False means the total changed and the state was reset to page 0, so page 0
                    // is requested again while mIsLoading stays set; its response is the one
                    // handled and reported.
                    boolean dataValid = saveSessionsData(sessionsData);
                    if (!dataValid)
                    {
                        // Session count changed, restart loading from the first page
                        startLoadingNextPage();
                        return;
                    }
                    else
                    {
                        // The page index advances only here, once the page has been accepted.
                        ++mCurrentPage;
                    }
                }
                
                synchronized (SessionsList.this) 
                {
                    mIsLoading = false;
                }
                
                // Called for every handled response, including failures, but not for the response
                // that triggered a restart.
                mRequestResultListener.onComplete(results);
            }
        });
    }
    
    /**
     * Returns false when the response's total differs from the recorded one. Example: recorded 45,
     * page reports 47, so the list is cleared, the page goes back to 0, the total goes back to -1
     * and the result is false. Otherwise the new total is recorded and the results are appended.
     */
    private boolean saveSessionsData(GetSessionsHeader sessionsData) throws RenbenorException 
    {
        int responseTotalSessionCount = sessionsData.mTotalNumber;
        
        RenbenorLogger.instance().i(LOG_TAG, "Received %d session in response", responseTotalSessionCount);
        
        // sanity check, total session count should always be the same
        if (mTotalSessionCount != -1 && mTotalSessionCount != responseTotalSessionCount) 
        {
            // the session list has changed since the last time we checked
            RenbenorLogger.instance().w(LOG_TAG, "Number of sessions changed from %d to %d, restarting the query",
                                       mTotalSessionCount, responseTotalSessionCount);
            mSessionsList.clear();
            mCurrentPage = 0;
            mTotalSessionCount = -1;
            return false;
        }
        
        mTotalSessionCount = responseTotalSessionCount;
        
        // Once the list already holds the full total, results from any further page are not
        // appended.
        if (mSessionsList.size() < mTotalSessionCount) 
        {
            // A non-empty page is required while data is still missing. An empty one clears the
            // flag first so the list is not left stuck as loading, then throws error 723.
            if (sessionsData.mResults.size() == 0) 
            {
                // We do not have all the data, we should have more data in the returned list
                synchronized (this)
                {
                    mIsLoading = false;
                }
                RenbenorException.throwException(723,
                                 "GetSessionsRequest: Do not have the whole data, should not get an empty list");
                return false;
            }
            
            mSessionsList.addAll(sessionsData.mResults);
        }
        return true;
    }
    
    public boolean hasAllData() 
    {
        // False while the total is unknown (-1), including after cancel or a restart.
        return mTotalSessionCount == mSessionsList.size();
    }
    
    public List<GetSessionsData_5_7> getSessions() 
    {
        // Returns the internal list itself, which updateList, cancel and restarts clear and refill
        // in place.
        return mSessionsList;
    }
    
    public void cancel() 
    {
        synchronized (this) 
        {
            // Only the flag is set under the lock. After this, updateList and loadNextPage throw
            // error 721.
            mCanceled = true;
        }
        mTotalSessionCount = -1;
        mSessionsList.clear();
        mCurrentPage = 0;
    }
    
    public synchronized boolean isCanceled() 
    {
        return mCanceled;
    }
}
