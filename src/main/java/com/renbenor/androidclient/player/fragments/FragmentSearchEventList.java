/*
 * Shows a list of timed events returned by a search and ties it to playback. setSearchEventList
 * builds a fresh adapter once the fragment's view exists. Tapping a row highlights it through
 * setSelectedTime, then fires a SeekVideo command with the row's time. setSelectedTime can also be
 * called from outside to move the highlight.
 */
package com.renbenor.androidclient.player.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

import com.renbenor.androidapp.R;
import com.renbenor.androidclient.common.FragmentBase;
import com.renbenor.androidclient.data.parsing.VideoEventsSimpleTimestampData;
import com.renbenor.androidclient.player.adapters.AdapterSearchEventList;
import com.renbenor.androidclient.util.BounceListView;
import com.renbenor.androidclient.util.CommandManager;
import com.renbenor.androidclient.util.RenbenorException;
import com.renbenor.androidclient.util.RenbenorLogger;

import java.util.ArrayList;

public class FragmentSearchEventList extends FragmentBase {
	private static final String LOG_TAG = "FragmentSearchEventList";	
	private AdapterSearchEventList mAdapter;
	private BounceListView mEventsListView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_video_event_list, container, false);
		
		mEventsListView = (BounceListView) rootView.findViewById(R.id.EventList_ListView);
		mEventsListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
				// Positions come from the adapter built in setSearchEventList, so this cast relies
				// on that adapter holding VideoEventsSimpleTimestampData items.
				VideoEventsSimpleTimestampData data = (VideoEventsSimpleTimestampData) mAdapter.getItem(position);
				setSelectedTime(data.mTime);
				
				try {
					// The highlight is set before the command fires, so the list updates even if
					// firing the command throws.
					CommandManager.instance().fireCommand(CommandManager.Commands.SeekVideo,
										data.mTime, true);
				} catch (RenbenorException e) {
					e.processException();
				}
			}
		});
		
		return rootView;
	}

	public void setSearchEventList(ArrayList<VideoEventsSimpleTimestampData> events) {
		if (getView() == null) {
			// No view yet, so there is no list to fill.
			return;
		}
		
		if (events != null) {
			RenbenorLogger.instance().i(LOG_TAG, "Search events %d", events.size());
		}
		// Each call replaces the adapter, which drops any earlier selection.
		mAdapter = new AdapterSearchEventList(events);
		mEventsListView.setAdapter(mAdapter);
	}

	public void setSelectedTime(double time) {
		if (mAdapter != null) {
			// The adapter returns -1 when no row matches, and only a real index scrolls the list.
			int index = mAdapter.setSelectedTime(time);
			if (index != -1) {
				RenbenorLogger.instance().i(LOG_TAG, "Setting selection to index %d", index);
				mEventsListView.setSelection(index);
			}
		}
	}
}
