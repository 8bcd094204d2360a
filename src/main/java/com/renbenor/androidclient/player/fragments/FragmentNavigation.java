/*
 * Runs the navigation panel shown beside the video on tablets: a toolbar child fragment and three
 * child lists for chapter events, captions and search results, with one list visible at a time.
 * Toolbar callbacks switch tabs, run a server search, or fire PausePlayback when search mode
 * changes. Position broadcasts from CommandManager are converted to seconds and passed to the
 * caption or chapter list, whichever was last shown, and are ignored during search.
 * setChapterEventList should come before setCaptionEventList, because the caption call reads
 * mHasEvents to decide whether to show captions alone. On non-tablets the whole view is hidden.
 */
package com.renbenor.androidclient.player.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.renbenor.androidapp.R;
import com.renbenor.androidclient.activity.VideoPlayerActivity;
import com.renbenor.androidclient.common.FragmentBase;
import com.renbenor.androidclient.communication.RenbenorClient;
import com.renbenor.androidclient.communication.RequestResultsListener;
import com.renbenor.androidclient.communication.ResponseResults;
import com.renbenor.androidclient.data.CaptionEvent;
import com.renbenor.androidclient.data.ChapterEvent;
import com.renbenor.androidclient.data.VideoParameters;
import com.renbenor.androidclient.data.parsing.VideoEventSearchResultsData;
import com.renbenor.androidclient.data.parsing.VideoEventsSimpleTimestampData;
import com.renbenor.androidclient.player.OnNavigationToolbarEvent;
import com.renbenor.androidclient.util.CommandManager;
import com.renbenor.androidclient.util.ICommandListener;
import com.renbenor.androidclient.util.RenbenorConfig;
import com.renbenor.androidclient.util.RenbenorEnvironment;
import com.renbenor.androidclient.util.RenbenorException;
import com.renbenor.androidclient.util.RenbenorGoogleAnalytics;
import com.renbenor.androidclient.util.RenbenorLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FragmentNavigation extends FragmentBase {

	private static final String LOG_TAG = "FragmentNavigation";
	private FragmentNavigationToolbar mNavigationToolbarFragment;
	private FragmentChapterEventList mChapterEventListFragment;
	private FragmentSearchEventList mSearchEventListFragment;
	private FragmentCaptionList mCaptionEventListFragment;
	private ProgressBar mProgressBar;
	/**
	 * True only while the search results list is shown; it blocks position-driven selection.
	 */
	private boolean mInSearchMode;
	private View mDividerView;
	/**
	 * Remembers which normal tab to restore when leaving search, and which list receives position
	 * updates.
	 */
	private boolean mLastScreenWasCaptions;
	/**
	 * True only on a tablet with a non-empty chapter list; set by setChapterEventList.
	 */
	private boolean mHasEvents;
	private boolean mHasCaptions;
	
	/**
	 * arg1 is the position in seconds as a Double; it is turned into whole milliseconds and back,
	 * so 12.3456 s reaches the lists as 12.345 s.
	 */
	private ICommandListener mCommandListener = new ICommandListener() {
		@Override
		public boolean processCommand(CommandManager.Commands command, Object arg1, Object arg2) throws RenbenorException {
			double videoPositionInMilliseconds = (Double)arg1 * 1000;
			FragmentNavigation.this.setProgressTime((int)videoPositionInMilliseconds);
			return false;
		}
	};
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered here and unregistered in onDestroy, so the listener lives as long as the
		// fragment, not just its view.
		CommandManager.instance().registerCommandListener(CommandManager.Commands.NotifyNewVideoPostion, mCommandListener);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		RenbenorLogger.instance().d(LOG_TAG, "OnCreateView");
		View handle = inflater.inflate(R.layout.fragment_video_navigation, container, false);
		mProgressBar = (ProgressBar) handle.findViewById(R.id.VideoPlayer_NavigationProgress); 
		// Must run before switchToEvents, because it assigns mNavigationToolbarFragment from the
		// inflated layout's child fragments.
		setupFragments();
		mNavigationToolbarFragment.switchToEvents();
		return handle;
	}

	private void setupFragments() {
		FragmentManager fm = getChildFragmentManager();
		// The child fragments come from the layout through the child fragment manager, looked up
		// by their ids.
		mChapterEventListFragment = (FragmentChapterEventList) fm.findFragmentById(R.id.VideoPlayer_EventListFragment);
		mCaptionEventListFragment = (FragmentCaptionList) fm.findFragmentById(R.id.VideoPlayer_CaptionListFragment);
		mSearchEventListFragment = (FragmentSearchEventList) fm.findFragmentById(R.id.VideoPlayer_SearchResultsFragment);
		mNavigationToolbarFragment = (FragmentNavigationToolbar) fm.findFragmentById(R.id.VideoPlayer_NavigationToolbarFragment);
		mNavigationToolbarFragment.setOnNavigationToolbarButton(new OnNavigationToolbarEvent() {
			@Override
			public void searchRequested(String searchString) throws RenbenorException {
				performSearch(searchString);
			}

			@Override
			public void eventsButtonClicked() {
				switchToEventsTab();
			}

			@Override
			public void captionsButtonClicked() {
				switchToCaptionsTab();
			}

			@Override
			public void switchedToSearchMode(boolean inSearchMode) throws RenbenorException {
				// Fired both when search mode is entered and when it is left, with the new mode as
				// the first argument.
				CommandManager.instance().fireCommand(CommandManager.Commands.PausePlayback, inSearchMode, true);
				if (inSearchMode) {
					switchToSearchResultsTab();
				} else {
					// Leaving search restores the tab shown before it was entered.
					if (mLastScreenWasCaptions) {
						switchToCaptionsTab();
					} else {
						switchToEventsTab();
					}
					// Clears the results list so stale hits are not shown on the next search.
					mSearchEventListFragment.setSearchEventList(null);
				}
			}
		});
	}
	
	protected void switchToSearchResultsTab() {
		RenbenorLogger.instance().i(LOG_TAG, "Siwtching to search results list");
		// Set before the lists are swapped so setProgressTime stops moving selections right away.
		mInSearchMode = true;
		RenbenorGoogleAnalytics.getInstance().sendEvent(RenbenorGoogleAnalytics.Category.UI, "SwitchToSearchResultEvents");
		mSearchEventListFragment.getView().setVisibility(View.VISIBLE);
		mChapterEventListFragment.getView().setVisibility(View.GONE);
		mCaptionEventListFragment.getView().setVisibility(View.GONE);
	}

	private void switchToCaptionsTab() {
		RenbenorLogger.instance().i(LOG_TAG, "Siwtching to captions list");
		mLastScreenWasCaptions = true;
		// Switching to a normal tab always ends search mode.
		mInSearchMode = false;
		RenbenorGoogleAnalytics.getInstance().sendEvent(RenbenorGoogleAnalytics.Category.UI, "SwitchToCaptions");
		mCaptionEventListFragment.getView().setVisibility(View.VISIBLE);
		mChapterEventListFragment.getView().setVisibility(View.GONE);
		mSearchEventListFragment.getView().setVisibility(View.GONE);
	}

	private void switchToEventsTab() {
		RenbenorLogger.instance().i(LOG_TAG, "Switching to chapter events list");
		mLastScreenWasCaptions = false;
		mInSearchMode = false;
		RenbenorGoogleAnalytics.getInstance().sendEvent(RenbenorGoogleAnalytics.Category.UI, "SwitchToChapterEvents");
		mChapterEventListFragment.getView().setVisibility(View.VISIBLE);
		mCaptionEventListFragment.getView().setVisibility(View.GONE);
		mSearchEventListFragment.getView().setVisibility(View.GONE);
	}
	
	private void performSearch(String searchString) throws RenbenorException {
		RenbenorGoogleAnalytics.getInstance().sendEvent(RenbenorGoogleAnalytics.Category.UI, "PerformSearch");
		// Any earlier search still in flight is cancelled first, so only the latest query fills
		// the list; a cancelled response returns early at the isCancelled check.
		RenbenorClient.getInstance().cancelRequestVideoSearchResults();
		mProgressBar.setVisibility(View.VISIBLE);
		// The delivery id comes from the host activity, so this fragment must be hosted by
		// VideoPlayerActivity or the cast fails.
		RenbenorClient.getInstance().startRequestVideoSearchResults(((VideoPlayerActivity)getActivity()).getVideoParameters().getDeliveryId(), 
			searchString, new RequestResultsListener() {
			@Override
			public void onComplete(ResponseResults results) throws RenbenorException {
				// The spinner is hidden on every completion, including failure and cancellation,
				// before the early return.
				mProgressBar.setVisibility(View.GONE);
				if (!results.hasSucceeded() || results.isCancelled()) {
					RenbenorLogger.instance().i(LOG_TAG, "Search request was not performed");
					return;
				}
				VideoEventSearchResultsData searchResults = (VideoEventSearchResultsData)results.getObjectValue(ResponseResults.ResponseParamName.VideEventSearchResults);
				int resultsCount = searchResults.mSimpleTimestamps.size();
				RenbenorLogger.instance().v(LOG_TAG, "Results count %d", resultsCount);
				showSearchResults(searchResults);
			}
		});		
	}

	protected void showSearchResults(VideoEventSearchResultsData results) {
		ArrayList<VideoEventsSimpleTimestampData> units = results.mSimpleTimestamps;
		// Sorts the hits in place by ascending time, so 40.0, 5.5, 12.0 becomes 5.5, 12.0, 40.0;
		// the caller's list itself is reordered.
		Collections.sort(units, new Comparator<VideoEventsSimpleTimestampData>() {
			@Override
			public int compare(VideoEventsSimpleTimestampData unit1, VideoEventsSimpleTimestampData unit2) {
				return Double.compare(unit1.getTime(), unit2.getTime());
			}
		});
		
		mSearchEventListFragment.setSearchEventList(units);
	}

	@Override
	public void onStart() {
		super.onStart();
		// The panel starts hidden until event or caption lists arrive; on non-tablets it stays
		// hidden.
		showNavigation(false);		
		mProgressBar.setVisibility(View.GONE);
	}

	public void setChapterEventList(ArrayList<ChapterEvent> eventList) {
		mChapterEventListFragment.setChapterEventList(eventList);
		// Reset first, so a replacement empty list clears an earlier true.
		mHasEvents = false;
		if (eventList.size() > 0 && RenbenorEnvironment.instance().isTablet()) {
			mHasEvents = true;
		}
	}

	public void setCaptionEventList(ArrayList<CaptionEvent> captionEventList) {
		mCaptionEventListFragment.setCaptionEventList(captionEventList);
		if (captionEventList.size() > 0 && RenbenorEnvironment.instance().isTablet()) {
			// With captions but no chapter events, the toolbar is put on captions and its buttons
			// hidden, since there is only one list to choose.
			if (!mHasEvents) {
				//Switch to captions only screen
				mNavigationToolbarFragment.switchToCaptions();
				mNavigationToolbarFragment.hideButtons();
			}
			mHasCaptions = true;
		} else {
			mHasCaptions = false;
			// Without captions the buttons are hidden as well, leaving only the chapter list
			// reachable.
			mNavigationToolbarFragment.hideButtons();
		}
		// The panel is shown if either list has content; both flags are false on non-tablets, so
		// it stays hidden there.
		if (!mHasEvents && !mHasCaptions) {
			showNavigation(false);
		} else {
			showNavigation(true);
		}
	}

	/**
	 * Non-tablets hide the whole fragment view with GONE; tablets keep it and toggle the toolbar
	 * and content with INVISIBLE, which keeps their layout space.
	 */
	private void showNavigation(boolean visible) {
		View outerView = getView();
		//Exit early for non-tablets
		if (!RenbenorEnvironment.instance().isTablet()) {
			outerView.setVisibility(View.GONE);
			return;
		}
		//Tablets can show/hide their inner views
		outerView.setVisibility(View.VISIBLE);
		RenbenorLogger.instance().i(LOG_TAG, "Setting navigation visibility to %b", visible);
		View navigationToolbar = getView().findViewById(R.id.VideoPlayer_NavigationToolbarFragment);
		View navigationContent = getView().findViewById(R.id.VideoPlayer_NavigationContent);
		navigationToolbar.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		navigationContent.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}

	private void setProgressTime(int videoPositionInMilliseconds) {
		double videoPositionInSeconds = videoPositionInMilliseconds/1000.0;
		// In search mode position updates are dropped so the results list is not scrolled away.
		if (!mInSearchMode) {
			if (mLastScreenWasCaptions) {
				mCaptionEventListFragment.setSelectedTime(videoPositionInSeconds);
			} else {
				mChapterEventListFragment.setSelectedTime(videoPositionInSeconds);
			}
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		CommandManager.instance().unregisterCommandListener(CommandManager.Commands.NotifyNewVideoPostion, mCommandListener);		
	}

	public void reconfigureUI(VideoParameters parameters) {
		// Captions are offered only when tablet delivery data exists and the parameters report
		// captions.
		boolean hasCaptions = false;
		if (parameters.getTabletDeliveryData() != null) {
			hasCaptions = parameters.hasCaptions();
		}
		RenbenorLogger.instance().i(LOG_TAG, "Setting caption button to enabled=%b", hasCaptions);
		mNavigationToolbarFragment.enableCaptionsButton(hasCaptions);
	}

	public void setSizeAndMargins(final double rightMarginValue, final double topMarginValue, int width, int height) {
		// The divider lives in the activity's layout, so it is found once through the decor view
		// and cached.
		if (mDividerView == null) {
			mDividerView = getActivity().getWindow().getDecorView().findViewById(R.id.VideoPlayer_PrimarySecondarySeparator);
		}
		//Exit early for non-tablets
		if (!RenbenorEnvironment.instance().isTablet()) {
			mDividerView.setVisibility(View.GONE);
			return;
		}
		
		final FrameLayout.LayoutParams layoutparams = (FrameLayout.LayoutParams)getView().getLayoutParams();  
		final int oldRightMargin = layoutparams.rightMargin;
		final int oldTopMargin = layoutparams.topMargin;
		// Shows or hides the panel from the flags that the setChapterEventList and
		// setCaptionEventList calls leave behind.
		if (mHasEvents || mHasCaptions) {
			showNavigation(true);
		} else {
			showNavigation(false);
		}
		
		// Width and height take effect at once; only the margins are animated.
		layoutparams.width = width;
		layoutparams.height = height;
		// When both current margins are zero there is nothing to animate from, so the new margins
		// are applied directly.
		if (oldRightMargin == 0 && oldTopMargin == 0) {
			// No previous margins, apply the new ones right away
			layoutparams.setMargins(0, (int)topMarginValue, (int)rightMarginValue, 0);
			getView().requestLayout();
			return;
		}
		Animation a = new Animation() {
		    @Override
		    protected void applyTransformation(float interpolatedTime, Transformation t) {
		        super.applyTransformation(interpolatedTime, t);
		        // Linear blend from old to new margins: old top 100, new 300 at interpolatedTime
		        // 0.5 gives 200; the left and bottom margins stay 0.
		        layoutparams.setMargins(0, (int)((topMarginValue)*interpolatedTime + oldTopMargin*(1.0-interpolatedTime)), (int)((rightMarginValue)*interpolatedTime + oldRightMargin*(1.0f-interpolatedTime)), 0);
		        FragmentNavigation.this.getView().setLayoutParams(layoutparams);
		    }
		};
		// The animation length comes from the app configuration, in milliseconds.
		a.setDuration(RenbenorConfig.instance().getUIAnimationTimeInMS());
		getView().startAnimation(a);
	}
}
