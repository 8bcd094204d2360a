/*
 * Shows search hits as rows of time and event text, and marks the hit reached by the playback
 * time. getView fills each row, while setSelectedTime finds the index for a time, stores it and
 * asks the list to rebind so that the marker moves.
 */
package com.renbenor.androidclient.player.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renbenor.androidapp.R;
import com.renbenor.androidclient.activity.ActivityBase;
import com.renbenor.androidclient.common.RenbenorAdapterBase;
import com.renbenor.androidclient.data.parsing.VideoEventsSimpleTimestampData;
import com.renbenor.androidclient.util.RenbenorConfig;
import com.renbenor.androidclient.util.RenbenorLogger;
import com.renbenor.androidclient.util.RenbenorPerformance;
import com.renbenor.androidclient.util.RenbenorPerformance.PerfCounter;
import com.renbenor.androidclient.util.RenbenorTimeUtils;

import java.util.ArrayList;

/**
 * Search-result adapter. It uses the same row layout and view IDs as the chapter list, with the
 * event text shown through showHighlightedText.
 */
public class AdapterSearchEventList extends RenbenorAdapterBase
{
    public static final String LOG_TAG = "AdapterSearchEventList";
    
    /**
     * Held as passed in. setSelectedTime assumes the items are ordered by ascending time.
     */
    private ArrayList<VideoEventsSimpleTimestampData> mEventList;

    // -1 selection - unselected
    private int mPreviousSelectionIndex = -1;

    public AdapterSearchEventList(ArrayList<VideoEventsSimpleTimestampData> eventList)
    {
        mEventList = eventList;
    }

    @Override
    public int getCount()
    {
        int result = 0;

        result = mEventList != null ? mEventList.size() : 0;
        // Logs the size on every call, not only when the data changes.
        RenbenorLogger.instance().d(LOG_TAG, "Adapter has %d items", result);

        return result;
    }

    @Override
    public Object getItem(int position)
    {
        if (mEventList != null && position >= 0 && position < mEventList.size()) return mEventList.get(position);

        return null;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View rowView = convertView;

        if (rowView == null)
        {   // if it's not recycled, initialize some attributes
            LayoutInflater inflater = ActivityBase.getCurrentActivity().getLayoutInflater();
            rowView = inflater.inflate(R.layout.item_video_event_list, parent, false);
        }

        TextView eventTimeView = (TextView) rowView.findViewById(R.id.EventList_TimeText);
        TextView eventTextView = (TextView) rowView.findViewById(R.id.EventList_EventText);
        View selectionView = rowView.findViewById(R.id.EventList_ItemSelection);

        VideoEventsSimpleTimestampData item = mEventList.get(position);

        // A recycled row carries the old visibility, so it is reset on each bind.
        selectionView.setVisibility(position == mPreviousSelectionIndex ? View.VISIBLE : View.INVISIBLE);

        eventTimeView.setText(RenbenorTimeUtils.formatDoubleTime(item.getTime(), false));
        showHighlightedText(eventTextView, item.getEventText());

        return rowView;
    }

    /**
     * Returns the new index, -1 when it equals the stored one, or 0 for null or empty data with no
     * state change. A time before every hit also yields 0, which then marks the first row. With
     * delta 1 and hits at 5 and 40, a timeLapse of 39.2 reaches 40 and gives index 1.
     */
    public int setSelectedTime(double timeLapse)
    {
        int selectedEvent = 0;

        if (mEventList == null || mEventList.size() == 0) return selectedEvent;

        try
        {
            // Uses the same performance counter as AdapterEventList's search.
            RenbenorPerformance.instance().start(PerfCounter.EventListSearch);

            // iterate backwards and find the timeStamP <= given timeLapse
            for (int i = mEventList.size() - 1; i >= 0; i--)
            {
                VideoEventsSimpleTimestampData item = mEventList.get(i);
                if (timeLapse + RenbenorConfig.instance().getEventTimeMatchDelta() >= item.getTime())
                {
                    selectedEvent = i;
                    break;
                }
            }
        }
        finally
        {
            RenbenorPerformance.instance().stop(PerfCounter.EventListSearch);
        }

        // Do not trigger event if its not changed
        if (mPreviousSelectionIndex != selectedEvent)
        {
            // Rebinds the visible rows so that getView moves the marker to the new index.
            notifyDataSetChanged();
            mPreviousSelectionIndex = selectedEvent;
        }
        else
        {
            selectedEvent = -1;
        }

        return selectedEvent;
    }
}
