/*
 * Lists chapter events and keeps the row that matches the playing time selected, in the same way
 * as the caption list. A row tap highlights that chapter and fires SeekVideo with its time.
 * setSelectedTime, driven by position updates, asks the adapter for the row at a time and scrolls
 * there only while the touch timer says the user is idle, keeping a pending row otherwise.
 */
package com.renbenor.androidclient.player.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.renbenor.androidapp.R;
import com.renbenor.androidclient.common.FragmentBase;
import com.renbenor.androidclient.data.ChapterEvent;
import com.renbenor.androidclient.player.UserInteractionTimer;
import com.renbenor.androidclient.player.adapters.AdapterEventList;
import com.renbenor.androidclient.util.BounceListView;
import com.renbenor.androidclient.util.CommandManager;
import com.renbenor.androidclient.util.RenbenorException;
import com.renbenor.androidclient.util.RenbenorLogger;

import java.util.ArrayList;

public class FragmentChapterEventList extends FragmentBase {

	private static final String LOG_TAG = "FragmentChapterEventList";

	private BounceListView mEventsListView; 
	/**
	 * Created per setChapterEventList call; null until a list arrives after the view exists.
	 */
	private AdapterEventList mAdapter;
	private UserInteractionTimer mUserInteractionTimer = new UserInteractionTimer();
	/**
	 * Pending selection, -1 for none; it starts at the int default 0.
	 */
	private int mIndexToSelect;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View handle = inflater.inflate(R.layout.fragment_video_event_list, container, false);
		mEventsListView = (BounceListView) handle.findViewById(R.id.EventList_ListView);
		mEventsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// The cast assumes the adapter returns ChapterEvent items; unlike the caption
				// list, a null item here is not replaced by the next row.
				ChapterEvent e = (ChapterEvent) mAdapter.getItem(position);
				double time = e.getTime();
				setSelectedTime(time);
				try {
					// Seek uses the same time just used for the highlight, in the same units that
					// setSelectedTime receives.
					CommandManager.instance().fireCommand(CommandManager.Commands.SeekVideo, time);
				} catch (RenbenorException ex) {
					ex.processException();
				}
			}
		});
		// Lets the timer see touches, so automatic scrolling pauses while the user drags the list.
		mEventsListView.setOnTouchListener(mUserInteractionTimer.getTouchListener());
		return handle;
	}

	public void setChapterEventList(ArrayList<ChapterEvent> eventList) {
		// The size is logged before the view check, so a null list throws NullPointerException
		// even when the view is absent.
		RenbenorLogger.instance().i(LOG_TAG, "Chapter events %d", eventList.size());
		if (getView() == null) {
			return;
		}
		// A new adapter per call resets any selection state the old one held.
		mAdapter = new AdapterEventList(eventList);
		mEventsListView.setAdapter(mAdapter);
	}

	public void setSelectedTime(double videoTime) {
		if (mAdapter != null) {
			int indexToSelect = mAdapter.setSelectedTime(videoTime);
			// Example: adapter returns 4 while the user is touching, so 4 is stored; a later tick
			// returning -1 while idle then selects the stored 4.
			if (indexToSelect != -1 || mIndexToSelect != -1) {
				if (!mUserInteractionTimer.isUserInteracting()) {
					RenbenorLogger.instance().i(LOG_TAG, "Setting selection to index %d", indexToSelect);
					if (indexToSelect == -1) {
						//We have a valid selection pending, use that instead
						indexToSelect = mIndexToSelect;
					}
					mEventsListView.setSelection(indexToSelect);
					mIndexToSelect = -1;
				} else {
					//If we're selecting and not moving to anything, keep the old selection well the user is interacting
					if (indexToSelect != -1) {
						// A -1 result never overwrites a pending row during interaction.
						mIndexToSelect = indexToSelect;
					}
					RenbenorLogger.instance().i(LOG_TAG, "Not updating selection to %d as user is interacting with view", indexToSelect);
				}
			}
		}
	}
}
