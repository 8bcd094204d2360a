/*
 * Shows a video's captions as a list in which each run of adjacent captions sharing one minute
 * value is preceded by a header row, and marks the caption reached by the playback time. The
 * constructor builds a list with null entries as headers. getItemViewType, getView and the two row
 * builders all treat null as a header and anything else as a caption. setSelectedTime searches
 * that same list and stores the chosen index, which getView later reads to place the selection
 * marker.
 */
package com.renbenor.androidclient.player.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renbenor.androidapp.R;
import com.renbenor.androidclient.activity.ActivityBase;
import com.renbenor.androidclient.common.RenbenorAdapterBase;
import com.renbenor.androidclient.data.CaptionEvent;
import com.renbenor.androidclient.util.RenbenorConfig;
import com.renbenor.androidclient.util.RenbenorPerformance;
import com.renbenor.androidclient.util.RenbenorPerformance.PerfCounter;
import com.renbenor.androidclient.util.RenbenorTimeUtils;

import java.util.ArrayList;

public class AdapterCaptionList extends RenbenorAdapterBase
{
    /**
     * Captions interleaved with null header entries; every null is directly followed by at least
     * one caption, and createMinuteHeader relies on that.
     */
    private ArrayList<CaptionEvent> mCaptionList;

    // -1 selection - unselected
    private int mPreviousSelectionIndex = -1;

    public AdapterCaptionList(ArrayList<CaptionEvent> captionList)
    {
        mCaptionList = insertSeparators(captionList);
    }

    /**
     * Walks the input once and adds a null before each run of adjacent captions with equal
     * doubleTimeToMinutes. With minute values 0, 0, 1 the result is [null, c0, c1, null, c2]. A
     * minute value that comes back later, after a different one, gets a new header of its own.
     * Null or empty input is returned as it is.
     */
    private ArrayList<CaptionEvent> insertSeparators(ArrayList<CaptionEvent> captionList)
    {
        if (captionList == null || captionList.size() < 1)
        {
            return captionList;
        }
        else
        {
            // Add null at places where minutes change
            int index = 0;
            ArrayList<CaptionEvent> result = new ArrayList<CaptionEvent>();
            while (index < captionList.size())
            {
                int minutesOfCurrentCaption = RenbenorTimeUtils.doubleTimeToMinutes(captionList.get(index).getTime());
                result.add(null);
                // The do-while always adds the caption that started the run, so no header is left
                // without a caption after it.
                do
                {
                    result.add(captionList.get(index));
                    index++;
                }
                while ( index < captionList.size()
                        && RenbenorTimeUtils.doubleTimeToMinutes(captionList.get(index).getTime()) == minutesOfCurrentCaption );
            }
            return result;
        }
    }

    @Override
    public int getCount()
    {
        return mCaptionList != null ? mCaptionList.size() : 0;
    }

    @Override
    public Object getItem(int position)
    {
        if (mCaptionList != null && position >= 0 && position < mCaptionList.size()) return mCaptionList.get(position);

        return null;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public int getViewTypeCount()
    {
        return 2;
    }

    /**
     * 0 marks a header row and 1 a caption row. With two view types, the ListView only hands a
     * convertView from a row of the same type, so each builder can reuse it without checking its
     * layout.
     */
    @Override
    public int getItemViewType(int position)
    {
        CaptionEvent captionItem = (CaptionEvent) getItem(position);
        return captionItem == null ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        CaptionEvent captionItem = mCaptionList.get(position);

        View rowView = null;
        // Check first if list has separator
        if (captionItem == null)
        {
            rowView = createMinuteHeader(convertView, parent, position);
        }
        else
        {
            rowView = createCaptionRow(position, convertView, parent, captionItem);
        }
        return rowView;
    }

    private View createMinuteHeader(View convertView, ViewGroup parent, int position)
    {
        View rowView = convertView;

        if (rowView == null)
        {   // if it's not recycled, initialize some attributes
            LayoutInflater inflater = ActivityBase.getCurrentActivity().getLayoutInflater();
            rowView = inflater.inflate(R.layout.item_video_caption_minute_separator, parent, false);
        }

        TextView timeView = (TextView)rowView.findViewById(R.id.CaptionList_CaptionHeaderText);
        // position + 1 stays in range and is never null, because insertSeparators puts a caption
        // after every header; the header shows the time of the first caption in its run.
        CaptionEvent nextCaption = mCaptionList.get(position + 1);
        timeView.setText(RenbenorTimeUtils.formatDoubleTimeHHMM00(nextCaption.getTime(), false));

        return rowView;
    }

    private View createCaptionRow(int position, View convertView, ViewGroup parent, CaptionEvent captionItem)
    {
        View rowView = convertView;

        if (rowView == null)
        {   // if it's not recycled, initialize some attributes
            LayoutInflater inflater = ActivityBase.getCurrentActivity().getLayoutInflater();
            rowView = inflater.inflate(R.layout.item_video_caption_list, parent, false);
        }

        TextView captionTextView = (TextView)rowView.findViewById(R.id.CaptionList_CaptionText);
        View selectionView = rowView.findViewById(R.id.CaptionList_ItemSelection);
        // Set on every bind, including to INVISIBLE, because a recycled row keeps the marker state
        // of the row it showed before.
        selectionView.setVisibility(position == mPreviousSelectionIndex ? View.VISIBLE : View.INVISIBLE);

        captionTextView.setText(captionItem.getCaptionText());
        return rowView;
    }

    /**
     * Returns the newly selected index into the list with headers, or -1 when the selection did
     * not change. Null or empty data returns 0 without touching the stored index.
     */
    public int setSelectedTime(double timeLapse)
    {
        int selectedCaption = 0;

        if (mCaptionList == null || mCaptionList.size() == 0) return selectedCaption;

        try
        {
            RenbenorPerformance.instance().start(PerfCounter.CaptionListSearch);

            // iterate backwards and find the timeStamP <= given timeLapse
            for (int i = mCaptionList.size() - 1; i >= 0; i--)
            {
                CaptionEvent captionItem = mCaptionList.get(i);
                // Headers are skipped. The delta lets a caption count as reached slightly early:
                // with delta 0.5, a timeLapse of 19.6 selects a caption at 20.0. With captions in
                // ascending time, the first hit from the end is the latest caption reached. If no
                // caption is reached, index 0 is kept, and that index is always the first header.
                if (captionItem != null && timeLapse + RenbenorConfig.instance().getEventTimeMatchDelta() >= captionItem.getTime())
                {
                    selectedCaption = i;
                    break;
                }
            }
        }
        finally
        {
            RenbenorPerformance.instance().stop(PerfCounter.CaptionListSearch);
        }

        // Do not trigger event if its not changed
        if (mPreviousSelectionIndex != selectedCaption)
        {
            // Rebinds the visible rows so that getView can move the marker to the new index.
            notifyDataSetChanged();
            mPreviousSelectionIndex = selectedCaption;
        }
        else
        {
            selectedCaption = -1;
        }

        return selectedCaption;
    }
}
