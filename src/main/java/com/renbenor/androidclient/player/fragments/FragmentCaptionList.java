/*
 * Shows caption events in a list and keeps the highlighted row in step with the video position.
 * Tapping a row moves the highlight and fires a SeekVideo command through CommandManager.
 * setSelectedTime asks the adapter which row matches a time and scrolls to it, unless the touch
 * timer reports the user is interacting; in that case the row is held in mIndexToSelect and
 * applied on a later call. setCaptionEventList has no effect until onCreateView has built the list
 * view.
 */
package com.renbenor.androidclient.player.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.renbenor.androidapp.R;
import com.renbenor.androidclient.common.FragmentBase;
import com.renbenor.androidclient.data.CaptionEvent;
import com.renbenor.androidclient.player.UserInteractionTimer;
import com.renbenor.androidclient.player.adapters.AdapterCaptionList;
import com.renbenor.androidclient.util.BounceListView;
import com.renbenor.androidclient.util.CommandManager;
import com.renbenor.androidclient.util.RenbenorException;
import com.renbenor.androidclient.util.RenbenorLogger;

import java.util.ArrayList;

public class FragmentCaptionList extends FragmentBase {

	private static final String LOG_TAG = "FragmentCaptionList";

	private BounceListView mCaptionsListView; 
	/**
	 * Replaced on every setCaptionEventList call; stays null until the first call made after the
	 * view exists, which is why setSelectedTime checks it.
	 */
	private AdapterCaptionList mAdapter;
	/**
	 * Its touch listener is attached to the list in onCreateView, and that is what lets
	 * isUserInteracting report scrolling or touching.
	 */
	private UserInteractionTimer mUserInteractionTimer = new UserInteractionTimer();
	/**
	 * Row waiting to be selected once the user stops interacting, with -1 meaning none; as an int
	 * field it starts at 0, not -1.
	 */
	private int mIndexToSelect;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View handle = inflater.inflate(R.layout.fragment_video_caption_list, container, false);
		mCaptionsListView = (BounceListView) handle.findViewById(R.id.CaptionList_ListView);
		mCaptionsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				processItemClick(position);
			}
		});
		mCaptionsListView.setOnTouchListener(mUserInteractionTimer.getTouchListener());
		return handle;
	}

	public void setCaptionEventList(ArrayList<CaptionEvent> captionEventList) {
		// Before onCreateView, mCaptionsListView is null, so the list is dropped here rather than
		// kept for later.
		if (getView() == null) {
			return;
		}
		RenbenorLogger.instance().i(LOG_TAG, "Caption events %d", captionEventList.size());
		mAdapter = new AdapterCaptionList(captionEventList);
		mCaptionsListView.setAdapter(mAdapter);
	}
	
	private void processItemClick(int position) {
		// A click position with no caption falls through to the next row, so the click still seeks
		// somewhere.
		CaptionEvent e = (CaptionEvent) mAdapter.getItem(position);
		if (e == null) {
			//No item at this position, use the next one
			e = (CaptionEvent) mAdapter.getItem(position + 1);
		}
		double time = e.getTime();
		// The highlight is moved before the seek is fired, so the list reflects the tap at once.
		setSelectedTime(time);
		try {
			CommandManager.instance().fireCommand(CommandManager.Commands.SeekVideo, time);
		} catch (RenbenorException ex) {
			// A failed seek is handled here instead of propagating out of the click callback.
			ex.processException();
		}
	}

	public void setSelectedTime(double videoTime) {
		if (mAdapter != null) {
			int indexToSelect = mAdapter.setSelectedTime(videoTime);
			// Nothing happens only when the adapter finds no row (-1) and nothing is pending;
			// either one alone is enough to act on.
			if (indexToSelect != -1 || mIndexToSelect != -1) {
				if (!mUserInteractionTimer.isUserInteracting()) {
					RenbenorLogger.instance().i(LOG_TAG, "Setting selection to index %d", indexToSelect);
					if (indexToSelect == -1) {
						//We have a valid selection pending, use that instead
						indexToSelect = mIndexToSelect;
					}
					mCaptionsListView.setSelection(indexToSelect);
					// A pending row is consumed once applied, so it is not re-applied on later
					// ticks.
					mIndexToSelect = -1;
				} else {
					//If we're selecting and not moving to anything, keep the old selection well the user is interacting
					if (indexToSelect != -1) {
						mIndexToSelect = indexToSelect;
					}
					RenbenorLogger.instance().i(LOG_TAG, "Not updating selection to %d as user is interacting with view", indexToSelect);
				}
			}
		}
	}
}
