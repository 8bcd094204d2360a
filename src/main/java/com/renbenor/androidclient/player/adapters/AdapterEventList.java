/*
 * Lists chapter events with their time and name and marks the chapter reached by the current
 * playback time. setSelectedTime finds that chapter with a backward search, stores its index in
 * mPreviousSelectionIndex and asks the list to rebind. After that, getView shows the marker on
 * that row only.
 */
package com.renbenor.androidclient.player.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renbenor.androidapp.R;
import com.renbenor.androidclient.activity.ActivityBase;
import com.renbenor.androidclient.common.RenbenorAdapterBase;
import com.renbenor.androidclient.data.ChapterEvent;
import com.renbenor.androidclient.util.RenbenorConfig;
import com.renbenor.androidclient.util.RenbenorLogger;
import com.renbenor.androidclient.util.RenbenorPerformance;
import com.renbenor.androidclient.util.RenbenorPerformance.PerfCounter;
import com.renbenor.androidclient.util.RenbenorTimeUtils;

import java.util.ArrayList;

public class AdapterEventList extends RenbenorAdapterBase
{
    private static final String LOG_TAG = "AdapterEventList";
    
    /**
     * Stored as given. setSelectedTime picks the latest reached chapter only if the items are in
     * ascending time order.
     */
    private ArrayList<ChapterEvent> mEventList;

    // -1 selection - unselected
    private int mPreviousSelectionIndex = -1;

    public AdapterEventList(ArrayList<ChapterEvent> eventList)
    {
        mEventList = eventList;
    }

    @Override
    public int getCount()
    {
        return mEventList != null ? mEventList.size() : 0;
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
        // Logs every bind, so one message appears for each row the ListView draws.
        RenbenorLogger.instance().d(LOG_TAG, "GetView called for position %d", position);
        
        View rowView = convertView;

        if (rowView == null)
        {   // if it's not recycled, initialize some attributes
            LayoutInflater inflater = ActivityBase.getCurrentActivity().getLayoutInflater();
            rowView = inflater.inflate(R.layout.item_video_event_list, parent, false);
        }

        TextView eventTimeView = (TextView)rowView.findViewById(R.id.EventList_TimeText);
        TextView eventTextView = (TextView)rowView.findViewById(R.id.EventList_EventText);
        View selectionView = rowView.findViewById(R.id.EventList_ItemSelection);

        ChapterEvent item = mEventList.get(position);

        // Set on each bind because a recycled row keeps the visibility of the row it showed
        // before.
        selectionView.setVisibility(position == mPreviousSelectionIndex ? View.VISIBLE : View.INVISIBLE);

        eventTimeView.setText(RenbenorTimeUtils.formatDoubleTime(item.getTime(), false));
        eventTextView.setText(item.getEventName());

        return rowView;
    }

    /**
     * Returns the new index, or -1 if it equals the stored one. Null or empty data returns 0 and
     * changes no state. Example with delta 0 and chapters at 0, 60, 120: a timeLapse of 90 stops
     * the backward scan at index 1. A time below the first chapter's time matches nothing, so 0 is
     * kept.
     */
    public int setSelectedTime(double timeLapse)
    {
        int selectedEvent = 0;

        if (mEventList == null || mEventList.size() == 0) return selectedEvent;

        try
        {
            RenbenorPerformance.instance().start(PerfCounter.EventListSearch);

            // iterate backwards and find the timeStamP <= given timeLapse
            for (int i = mEventList.size() - 1; i >= 0; i--)
            {
                ChapterEvent item = mEventList.get(i);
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
            // Only a change rebinds the rows, so repeated calls with the same result cause no
            // redraw.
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
