/*
 * Supplies thumbnail views for the playbar and tracks which thumbnail is highlighted. Each row is
 * a PlaybarThumbnailView. It takes its selected state from mPreviousSelectionIndex and starts
 * loading its image from the session id and the event's object identifier and sequence number.
 * Selection takes two steps: getIndexForTime maps a playback time to an index, and
 * setSelectedThumbnail stores that index and returns the old one.
 */
package com.renbenor.androidclient.player.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.renbenor.androidclient.common.RenbenorAdapterBase;
import com.renbenor.androidclient.data.ThumbnailEvent;
import com.renbenor.androidclient.data.TimedEvent;
import com.renbenor.androidclient.data.VideoParameters;
import com.renbenor.androidclient.player.PlaybarThumbnailView;
import com.renbenor.androidclient.util.RenbenorConfig;
import com.renbenor.androidclient.util.RenbenorLogger;
import com.renbenor.androidclient.util.RenbenorPerformance;
import com.renbenor.androidclient.util.RenbenorPerformance.PerfCounter;

import java.util.ArrayList;

public class AdapterPlaybarThumbnail extends RenbenorAdapterBase
{
    private static final String LOG_TAG = "AdapterPlaybarThumbnail";

    /**
     * Returned by setSelectedThumbnail when the index is unchanged. Its value of -2 differs from
     * -1, which getIndexForTime returns for an empty list, and from every valid index.
     */
    public final static int SELECTION_UNCHANGED = -2;

    private ArrayList<ThumbnailEvent> mEventList;

    /**
     * Starts at 0, so the first thumbnail is highlighted before any selection is made.
     */
    private int mPreviousSelectionIndex = 0;

    private VideoParameters mVideoParameters;
    private Context mContext;

    public AdapterPlaybarThumbnail(Context mainContext, ArrayList<ThumbnailEvent> eventList, VideoParameters videoParameters)
    {
        mEventList = eventList;
        mVideoParameters = videoParameters;
        mContext = mainContext;
    }

    @Override
    public int getCount()
    {
        // Have two or more stops to show the thumbnails
        return (mEventList != null && mEventList.size() > 1) ? mEventList.size() : 0;
    }

    @Override
    public Object getItem(int position)
    {
        return mEventList.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ThumbnailEvent item = mEventList.get(position);

        View rowView = convertView;

        if (rowView == null)
        {   // if it's not recycled, initialize some attributes
            // Rows are built in code rather than inflated, using the context passed to the
            // constructor.
            rowView = new PlaybarThumbnailView(mContext);
        }

        // The selected state is applied before the image download starts, on both new and recycled
        // views.
        highlightSelectedItem(position, rowView);

        PlaybarThumbnailView itemView = (PlaybarThumbnailView)rowView;

        initiateImageDownload(item, itemView);

        return itemView;
    }

    private void initiateImageDownload(ThumbnailEvent item, PlaybarThumbnailView itemView)
    {
        // Read on each bind, so mVideoParameters and its delivery data must be present before any
        // view is bound.
        String sessionId = mVideoParameters.getTabletDeliveryData().mDeliveryData.mSessionPublicId;
        String objectIdentifier = item.getObjectIdentifier();
        int sequenceNumber = item.getSequenceNumber();

        itemView.startImageDownload(sessionId, objectIdentifier, sequenceNumber, this);
    }

    private void highlightSelectedItem(int position, View rowView)
    {
        RenbenorLogger.instance().d(LOG_TAG, "Select: Adapter pos:%d selPos:%d selected:%b",
                position, mPreviousSelectionIndex, position == mPreviousSelectionIndex);

        (rowView).setSelected( position == mPreviousSelectionIndex);
    }

    /**
     * Searches only and changes no state. It returns -1 for null or empty data. Otherwise it
     * returns the last index whose time is reached with the configured delta added, and falls back
     * to 0. With delta 0 and thumbnails at 0, 10 and 20, a timeLapse of 15 gives 1.
     */
    public int getIndexForTime(double timeLapse)
    {
        int selectedThumbnail = -1;

        if (mEventList == null || mEventList.size() == 0) return selectedThumbnail;

        // Falls back to the first thumbnail if none matches
        selectedThumbnail = 0;

        try
        {
            RenbenorPerformance.instance().start(PerfCounter.ThumbnailListSearch);

            // iterate backwards and find the timeStamP <= given timeLapse
            for (int i = mEventList.size() - 1; i >= 0; i--)
            {
                TimedEvent item = mEventList.get(i);
                if (timeLapse + RenbenorConfig.instance().getEventTimeMatchDelta() >= item.getTime())
                {
                    selectedThumbnail = i;
                    break;
                }
            }
        }
        finally
        {
            RenbenorPerformance.instance().stop(PerfCounter.ThumbnailListSearch);
        }

        return selectedThumbnail;
    }

    /**
     * Returns the previous index when the selection moves, or SELECTION_UNCHANGED otherwise. It
     * does not notify the adapter, so a view shows the new state only when getView next binds it.
     */
    public int setSelectedThumbnail(int newIndex)
    {
        if (mPreviousSelectionIndex != newIndex)
        {
            int prevSelectedIndex = mPreviousSelectionIndex;
            mPreviousSelectionIndex = newIndex;
            return prevSelectedIndex;
        }
        return SELECTION_UNCHANGED;
    }
}
