/*
 * Shows the video list in a BounceListView, starts playback when a row is tapped, and asks a
 * SearchHelper for more sessions as the user scrolls near the end. Either setSearchView or
 * setToOfflineMode installs an AdapterVideoList on the list view. setSearchView also creates the
 * SearchHelper that the refresh, cancel, error-message and scroll paths call into.
 * mNextPageLoading is set when a scroll starts a page request and cleared by
 * onSessionLoadComplete, so only one scroll-triggered request runs at a time. In offline mode,
 * scrolling loads nothing and the search-related methods return early.
 */
package com.renbenor.androidclient.browser.fragments;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.SearchView;

import com.renbenor.androidapp.R;
import com.renbenor.androidclient.activity.ActivityBase;
import com.renbenor.androidclient.activity.VideoPlayerActivity;
import com.renbenor.androidclient.browser.adapters.AdapterVideoList;
import com.renbenor.androidclient.browser.data.VideoListItemData;
import com.renbenor.androidclient.browser.data.VideoListItemInfo;
import com.renbenor.androidclient.browser.search.SearchHelper;
import com.renbenor.androidclient.common.CommonConstants;
import com.renbenor.androidclient.common.FragmentBase;
import com.renbenor.androidclient.data.AppParameters;
import com.renbenor.androidclient.util.BounceListView;
import com.renbenor.androidclient.util.RenbenorConfig;
import com.renbenor.androidclient.util.RenbenorException;
import com.renbenor.androidclient.util.RenbenorLogger;

/**
 * This class represents the Video List Tab Fragment
 */
public class FragmentVideoList extends FragmentBase
{
	protected static final String LOG_TAG = "FragmentVideoList";
	/**
	 * Number of rows before the end of the list at which the next page is requested.
	 */
	private static final int VISIBLE_THRESHOLD = 20;
	
	private BounceListView mVideoListView;
    private boolean mIsOfflineMode;
    private boolean mInSearchMode;
    /**
     * Blocks repeated scroll events from firing more requests while one is in flight.
     */
    private boolean mNextPageLoading = false;
    private SearchHelper mSearchHelper;
	
	@Override 
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance)
    {
        View view = inflater.inflate(R.layout.fragment_browser_video_list, container, false);
        
        mVideoListView = (BounceListView) view.findViewById(R.id.Browser_VideoListView);
        
        mVideoListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    processItemClick(position);
                }
            });
        
        mVideoListView.setOnScrollListener(new AbsListView.OnScrollListener()
            {
                // VISIBLE_THRESHOLD is used so that we can load the sessions list before the user 
                // actually gets to the end.
                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                        int totalItemCount)
                {
                    if (!mIsOfflineMode) // loading only occurs if this is not the offline mode
                    {
                        // Example: with 45 rows loaded, 10 visible from position 15 gives 15 + 10
                        // + 20 = 45 >= 45, which triggers a load. Starting from position 14 it
                        // would not.
                        if (firstVisibleItem + visibleItemCount + VISIBLE_THRESHOLD >= totalItemCount
                                && mSearchHelper != null
                                && mSearchHelper.hasMoreSessions()
                                && !mNextPageLoading)
                        {
                            try
                            {
                                mSearchHelper.loadNextPage();
                                RenbenorLogger.instance().d(LOG_TAG, "load!");
                                // The flag is set only when loadNextPage returns normally. On an
                                // exception the flag stays clear, so the next scroll event
                                // retries.
                                mNextPageLoading = true;
                            }
                            catch (RenbenorException e)
                            {
                                e.processException();
                                mNextPageLoading = false;
                            }
                        }
                    }
                }
    
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState)
                {
                }
            });
        
        return view;
    }

	@Override
	public void onStart() 
	{
		super.onStart();
	}

	@Override
	public void onDestroy() 
	{
		super.onDestroy();

	}
	
	public boolean isFragmentAlive()
	{
		// False when there is no app context, or when the fragment is being removed, is detached
		// or is not added.
		if (ActivityBase.getAppContext() == null || isRemoving() || isDetached() || !isAdded())
		{
			return false;
		}
		return true;
	}

	/**
	 * This function defines what happens when a user clicks on a video
	 */
	private void processItemClick(int which) 
	{
		AdapterVideoList videoListAdapter = ((AdapterVideoList) mVideoListView.getAdapter());
		// The adapter is null until setSearchView or setToOfflineMode installs one, and taps do
		// nothing before then.
		if (videoListAdapter != null) 
	    {
		    VideoListItemInfo itemInfo = videoListAdapter.getVideoListItem(which);
	        // Rows whose info or data is null are ignored.
	        if (itemInfo != null && itemInfo.videoListItemData != null)
	        {
	            VideoListItemData videoItem = itemInfo.videoListItemData;
	            //start video player
	            startVideoPlayer(videoItem);
	        }
		}
	}
	
	private void startVideoPlayer(VideoListItemData videoItem) 
    {
	    Intent intent = new Intent();
	    intent.setAction(Intent.ACTION_VIEW);
	    intent.putExtra(CommonConstants.INTENT_PARAM_DELIVERY_ID, videoItem.mDeliveryID);
        intent.putExtra(CommonConstants.INTENT_PARAM_FROM_OFFLINE_VIEW, mIsOfflineMode);
	    
        double earlySeekOffset = RenbenorConfig.instance().getEarlySeekOffset();
        // Only child items carry a start time. The player starts earlySeekOffset before it,
        // clamped at 0. Example: a time of 100 with an offset of 5 gives 95, and a time of 3 gives
        // 0.
        double itemTime = videoItem.mIsChildItem ? videoItem.mTime : 0.0;
        double seekTime = itemTime > earlySeekOffset ? (itemTime - earlySeekOffset) : 0.0;
	    intent.putExtra(CommonConstants.INTENT_PARAM_SEEK_TIME, seekTime);
	    intent.setClass(getActivity(), VideoPlayerActivity.class);
	    startActivity(intent);
    }
	
	public void setSearchMode(boolean inSearchMode) 
	{
	    // Does nothing when the fragment has no activity.
	    if (getActivity() == null)
	    {
	        return;
	    }
	    
	    mInSearchMode = inSearchMode;
	    ActionBar actionBar = getActivity().getActionBar();
	    actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
	    if (inSearchMode) 
	    {
	        actionBar.setTitle(R.string.video_list_search_title);
	    } 
	    else 
	    {
	        actionBar.setTitle(R.string.action_bar_all_session);
	    }
	}
	
	private AdapterVideoList getAdapter() 
	{
	    return (AdapterVideoList) mVideoListView.getAdapter();
	}
	
	public AdapterVideoList setToOfflineMode() 
	{
	    mIsOfflineMode = true;
	    getActivity().getActionBar().setTitle(R.string.video_list_offline_title);
        
	    // Reuses an adapter already on the list view, so switching to offline mode keeps the same
	    // adapter instance.
	    AdapterVideoList adapter = getAdapter();
        if (adapter == null)
        {
            adapter = new AdapterVideoList(getActivity());
            mVideoListView.setAdapter(adapter);
        }
        return adapter;
	}
	
	/**
	 * Initialize the search helper with the search view and menu item, so we can handle the search
	 * operation in the video list fragment
	 */
	public void setSearchView(android.widget.SearchView searchView, MenuItem searchItem)
	{
	    AdapterVideoList adapter = getAdapter();
	    if (adapter == null)
	    {
	        adapter = new AdapterVideoList(getActivity());
	        mVideoListView.setAdapter(adapter);
	    }
	    // Each call replaces any earlier helper with a new one bound to this adapter.
	    mSearchHelper = new SearchHelper(this, searchView, adapter, searchItem);
	}
	
	/**
	 * Closes the search and returns to the original Video List
	 * @return Returns true to indicate that it successfully closed the search
	 */
	public boolean cancelSearchMode()
	{
	    // Returns false when nothing was closed, so the caller handles the event itself.
	    if (mIsOfflineMode)
	    {
	        // not handled
	        return false;
	    }
	    
	    if (mInSearchMode)
        {
            // We're currently showing the Search Results. Display the default Video List.
            mSearchHelper.closeSearchView();
            mSearchHelper.showAllVideos();
            return true;
        }
	    
	    // already showing the list, not handled
	    return false;
	}
	
	public void refreshList()
	{
	    if (mIsOfflineMode)
	    {
	        return;
	    }
	    
	    RenbenorLogger.instance().d(LOG_TAG, "Refreshing all video list");
	        
	    // need to re-fetch all data
	    AppParameters.getInstance().invalidateSessionsLists();
	        
	    mSearchHelper.showAllVideos();
	}
	
	public void cancelCurrentRequests() 
	{
	    if (mIsOfflineMode)
	    {
	        return;
	    }
	    mSearchHelper.cancelCurrentRequests();
	}
	
	public void onErrorMessageClosed() 
    {
        if (mIsOfflineMode)
        {
            return;
        }
        mSearchHelper.onErrorMessageClosed();
    }

    public boolean isInSearchMode() 
    {
        return mInSearchMode;
    }

	public void onSessionLoadComplete()
	{
	    // Expected to be called when the page started from the scroll listener finishes, which
	    // re-enables scroll-triggered loading.
	    mNextPageLoading = false;
	}
}
