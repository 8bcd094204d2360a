package com.renbenor.androidclient.browser.search;

import android.content.Context;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.SearchView;

import com.renbenor.androidclient.activity.ActivityBase;
import com.renbenor.androidclient.browser.adapters.AdapterVideoList;
import com.renbenor.androidclient.browser.data.SessionsList;
import com.renbenor.androidclient.browser.fragments.FragmentVideoList;
import com.renbenor.androidclient.communication.RequestResultsListener;
import com.renbenor.androidclient.communication.ResponseResults;
import com.renbenor.androidclient.data.AppParameters;
import com.renbenor.androidclient.data.parsing.GetSessionsData_5_7;
import com.renbenor.androidclient.util.RenbenorException;
import com.renbenor.androidclient.util.RenbenorGoogleAnalytics;
import com.renbenor.androidclient.util.RenbenorLogger;

import java.util.List;

/**
 * Helps with the search operation in FragmentVideoList
 */
public class SearchHelper {
  /**
   * Listeners are attached in setupEvents only after every field below is assigned, since each
   * callback reads them.
   */
  private static final String LOG_TAG = "SearchHelper";

  //Used to get context and callbacks
  private FragmentVideoList mFragment;

  //Used to update the UI state
  private AdapterVideoList mVideoListAdapter;

  //The search view being handled
  private SearchView mSearchView;

  //Used to close the search view
  private MenuItem mSearchMenuItem;

  //Keeps track of the current sessionList
  private SessionsList mCurrentSessionList;

  //Whether we are in "search videos" state now
  private boolean mInSearchMode;

  /**
   * Creates instance of SearchHelper
   *
   * @param fragment        reference to the hosting fragment
   * @param searchView      reference to the SearchView instance
   * @param videoListAdapter reference to the list view adapter
   * @param searchMenuItem  reference to the search menu item
   */
  public SearchHelper(FragmentVideoList fragment, SearchView searchView, AdapterVideoList videoListAdapter, MenuItem searchMenuItem) {
    mFragment = fragment;
    mVideoListAdapter = videoListAdapter;
    mSearchView = searchView;
    mSearchMenuItem = searchMenuItem;

    setupEvents(searchView);
  }

  /**
   * Shows all available videos
   */
  public void showAllVideos() {
    // Set before acquireSessionList because a cached list reaches setVideoListData synchronously,
    // and that method reads this flag to decide whether to show it.
    mInSearchMode = false;
    mVideoListAdapter.setItems(null, false, false, "");
    mFragment.setSearchMode(false);

    try {
      acquireSessionList(AppParameters.getInstance().getAllSessionsList(), null, SessionsList.SessionsSortOrder.Date);
    } catch (RenbenorException e) {
      e.processException();
    }
  }

  /**
   * Close the search view
   */
  public void closeSearchView() {
    mSearchMenuItem.collapseActionView();
    mSearchView.onActionViewCollapsed();
  }

  /**
   * @return true if the current session list has more data to load, otherwise false
   */
  public boolean hasMoreSessions() {
    if (mCurrentSessionList == null) {
      return false;
    }

    // An empty list reports no more sessions even if it is not marked complete, so callers do not
    // ask for another page of an empty result.
    if (mCurrentSessionList.getSessions().size() == 0) {
      return false;
    }

    return !mCurrentSessionList.hasAllData();
  }

  private void searchVideos(String queryString) {
    mVideoListAdapter.setItems(null, false, false, "");
    // Must be set before the list is acquired; setVideoListData discards non-default lists while
    // this flag is false.
    mInSearchMode = true;
    mFragment.setSearchMode(true);

    try {
      AppParameters.getInstance().clearLastSessionsList();
      acquireSessionList(AppParameters.getInstance().getLastSearchSessionsList(), queryString, SessionsList.SessionsSortOrder.Relevance);
    }
    catch (RenbenorException e) {
      e.processException();
    }
  }

  /**
   * queryString is null for the all-videos list. sortOrder matters only when a request is actually
   * made.
   */
  private void acquireSessionList(SessionsList sessionList, String queryString, SessionsList.SessionsSortOrder sortOrder) throws RenbenorException {
    // Recorded before any request starts, so hasMoreSessions and loadNextPage act on this list
    // while its first page is still pending.
    mCurrentSessionList = sessionList;
    boolean hasAllData = sessionList.hasAllData();

    // A fully loaded list is reused without a request; otherwise results arrive later through the
    // listener.
    if ( !hasAllData ) {
      RenbenorLogger.instance().i(LOG_TAG, "Requesting sessionList");
      startRequestSessions(sessionList, queryString, sortOrder);
    }
    else {
      // A null or empty query counts as not searching, matching the check in the request callback.
      boolean inSearch = (queryString != null && queryString.length() != 0);
      RenbenorLogger.instance().i(LOG_TAG, "Using cached sessionList");

      List<GetSessionsData_5_7> sessions = sessionList.getSessions();
      setVideoListData(sessions, hasAllData, !inSearch, queryString);
    }
  }

  /**
   * The listener runs when the request completes, and the fragment may have been detached by then.
   */
  private void startRequestSessions(final SessionsList sessionsList, final String queryString, SessionsList.SessionsSortOrder sortOrder) throws RenbenorException {
    sessionsList.updateList(queryString, sortOrder, new RequestResultsListener() {
      @Override
      public void onComplete(ResponseResults response) throws RenbenorException {
        if ( response.hasSucceeded() ) {
          // Results can arrive after the fragment is gone. Stopping here keeps the adapter and
          // getView() below from being used without a live fragment.
          if ( !mFragment.isFragmentAlive() ) {
            RenbenorLogger.instance().d(LOG_TAG, "Fragment was detached when the request results arrived, ignoring them");
            return;
          }

          boolean isEmptySearchString = (queryString == null || queryString.length() == 0);

          if ( response.hasSucceeded() ) {
            boolean hasAllData = sessionsList.hasAllData();

            List<GetSessionsData_5_7> sessions = sessionsList.getSessions();
            setVideoListData(sessions, hasAllData, isEmptySearchString, queryString);
          }
          else {
            setVideoListData(null, true, isEmptySearchString, queryString);
          }

          //Hide the keyboard as the user has explicitly created a search request
          if (!isEmptySearchString) {
            InputMethodManager imm = (InputMethodManager)ActivityBase.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mFragment.getView().getWindowToken(), 0);
            RenbenorLogger.instance().i(LOG_TAG, "Hiding the keyboard");
            // Dropping focus as well keeps the search field from holding the keyboard open.
            mSearchView.clearFocus();
          }
        } else {
          // A failed response surfaces as a RenbenorException thrown from the listener, not as an
          // empty list.
          RenbenorException.throwException(705, "Communication to server failed");
        }
      }
    });
  }

  /**
   * isEmptySearch is true for the all-videos list. The fragment is notified on every call, whether
   * or not the adapter changes.
   */
  private void setVideoListData(List<GetSessionsData_5_7> sessions, boolean hasAllData, boolean isEmptySearch, String searchString) {
    //Check that user hasn't managed to change the list while server was producing the results
    boolean shouldUpdate = !(sessions == AppParameters.getInstance().getAllSessionsList().getSessions() ? mInSearchMode : !mInSearchMode);

    if (shouldUpdate) {
      mVideoListAdapter.setItems(sessions, hasAllData, isEmptySearch, searchString);
    } else {
      RenbenorLogger.instance().i(LOG_TAG, "Not updating adapter as the user has switched to showing another list");
    }

    mFragment.onSessionLoadComplete();
  }

  private void setupEvents(SearchView searchView) {
    searchView.setOnCloseListener(new SearchView.OnCloseListener() {
      @Override
      public boolean onClose() {
        RenbenorLogger.instance().v(LOG_TAG, "searchView onClose");
        RenbenorLogger.instance().i(LOG_TAG, "Seach closed, showing all videos");

        mVideoListAdapter.setItems(null, false, false, "");

        showAllVideos();

        // Returning false lets the SearchView carry out its default close behaviour of clearing
        // and dismissing itself.
        return false;
      }
    });

    searchView.setOnSearchClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        RenbenorLogger.instance().v(LOG_TAG, "searchView onSearchClickListener");
      }
    });

    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
      @Override
      public boolean onQueryTextSubmit(String queryText) {
        RenbenorLogger.instance().v(LOG_TAG, "searchView setOnQueryTextListener onQueryTextSubmit with query:%s", queryText);

        RenbenorLogger.instance().i(LOG_TAG, "Seach requested with parameter %s", queryText);
        RenbenorGoogleAnalytics.getInstance().sendEvent(RenbenorGoogleAnalytics.Category.ACTION, "SearchVideos", queryText);

        mVideoListAdapter.setItems(null, false, false, queryText);

        searchVideos(queryText);

        // Returning false lets the SearchView also perform its default submit action.
        return false;
      }

      @Override
      public boolean onQueryTextChange(String queryText) {
        RenbenorLogger.instance().v(LOG_TAG, "searchView setOnQueryTextListener onQueryTextChange with query:%s", queryText);

        //Returning false lets the search view handle the change itself
        return false;
      }
    });
  }

  public void cancelCurrentRequests() {
    AppParameters.getInstance().invalidateSessionsLists();
    RenbenorLogger.instance().d(LOG_TAG, "Cancelling requests");
    // Unlike the resets that precede a load, this one marks the data complete, since no results
    // are expected once the lists are invalidated.
    mVideoListAdapter.setItems(null, true, false, "");
  }

  public void onErrorMessageClosed() {
    mVideoListAdapter.setEmptyIfPending();
  }

  /**
   * Loads next page of data from the server
   * @throws RenbenorException if the request cannot be started
   */
  public void loadNextPage() throws RenbenorException {
    // Null means no list has been acquired yet. A canceled list is not paged further.
    if (mCurrentSessionList != null && !mCurrentSessionList.isCanceled()) {
      mCurrentSessionList.loadNextPage();
    }
  }
}
