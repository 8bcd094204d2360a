/*
 * Lays out adapter views left to right, starting from the item under the current scroll offset,
 * and rebuilds every child on each layout pass. Touch goes through a GestureDetector: drags move
 * mScrollX through scrollToX, which clamps it and requests a layout, and taps map the x coordinate
 * to a child and report an item click. Before each pass the current children go into mRecycled and
 * are handed back to getView as convertView. Item width is read from the first child, so scrolling
 * and setSelection treat all items as that width.
 */
package com.renbenor.androidclient.player;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import java.util.LinkedList;

/**
 * A horizontally scrolling list of adapter views, used for the playbar thumbnails. Views that
 * scroll out are kept and handed back to the adapter as convertView.
 */
public class HorizontalList extends AdapterView<ListAdapter> {

    private ListAdapter mAdapter;
    /**
     * Pixels scrolled past the left edge of item 0, kept by scrollToX between 0 and count times
     * item width minus the view width.
     */
    private int mScrollX = 0;
    /**
     * Adapter position of child 0, set on each layout; a child index plus this value gives its
     * adapter position.
     */
    private int mFirstPosition = 0;
    /**
     * Filled with the old children at the start of each layout and polled in order as convertView,
     * so one pass reuses them front to back.
     */
    private final LinkedList<View> mRecycled = new LinkedList<View>();
    private final GestureDetector mGestureDetector;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // Any adapter change only triggers a relayout; the scroll offset is kept.
            requestLayout();
        }
    };

    public HorizontalList(Context context) {
        this(context, null);
    }

    public HorizontalList(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // The detector needs the down event claimed to go on to deliver the scroll and the
                // tap.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceX is the old x minus the new one, so dragging 30 px to the left adds 30
                // to the offset.
                scrollToX(mScrollX + (int) distanceX);
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    if (e.getX() >= child.getLeft() && e.getX() < child.getRight()) {
                        int position = mFirstPosition + i;
                        performItemClick(child, position, mAdapter.getItemId(position));
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mObserver);
        }
        // A new adapter starts with no children, nothing to reuse and the offset back at 0.
        removeAllViewsInLayout();
        mRecycled.clear();
        mScrollX = 0;
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    /**
     * Scrolls so that the item at this position is in view.
     */
    @Override
    public void setSelection(int position) {
        // Nothing happens before a layout has placed a child, since the width comes from child 0.
        int itemWidth = getItemWidth();
        if (itemWidth == 0 || position < 0) {
            return;
        }
        // Example: items 100 px wide in a 360 px view at offset 0; item 5 spans 500 to 600, past
        // 360, so the offset becomes 600 - 360 = 240 and its right edge meets the view's.
        int left = position * itemWidth;
        if (left < mScrollX) {
            scrollToX(left);
        } else if (left + itemWidth > mScrollX + getWidth()) {
            scrollToX(left + itemWidth - getWidth());
        }
    }

    /**
     * The child showing this adapter position, or null when it is not on screen.
     */
    public View getChildAtAbsolutePosition(int position) {
        int index = position - mFirstPosition;
        return (index >= 0 && index < getChildCount()) ? getChildAt(index) : null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mGestureDetector.onTouchEvent(event);
    }

    private int getItemWidth() {
        return getChildCount() > 0 ? getChildAt(0).getWidth() : 0;
    }

    private void scrollToX(int x) {
        int itemWidth = getItemWidth();
        // Example: 10 items of 100 px in a 360 px view allow offsets up to 640; a list narrower
        // than the view gets 0.
        int max = mAdapter == null ? 0 : Math.max(0, mAdapter.getCount() * itemWidth - getWidth());
        mScrollX = Math.max(0, Math.min(x, max));
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Children are collected before removal so the loop below can hand them to getView instead
        // of inflating new ones.
        for (int i = 0; i < getChildCount(); i++) {
            mRecycled.add(getChildAt(i));
        }
        removeAllViewsInLayout();
        if (mAdapter == null || mAdapter.getCount() == 0) {
            return;
        }
        int height = bottom - top;
        int itemWidth = 0;
        int position = 0;
        int x = 0;
        // On the first pass there is no earlier width, so layout starts at position 0 and x 0
        // whatever mScrollX holds.
        if (!mRecycled.isEmpty() && mRecycled.getFirst().getWidth() > 0) {
            itemWidth = mRecycled.getFirst().getWidth();
            // Example: offset 250 with 100 px items gives position 2 and x = -50, so item 2 starts
            // half a width off the left edge.
            position = mScrollX / itemWidth;
            x = position * itemWidth - mScrollX;
        }
        mFirstPosition = position;
        // Adds items until one reaches past the right edge or the adapter runs out.
        while (position < mAdapter.getCount() && x < right - left) {
            View child = mAdapter.getView(position, mRecycled.poll(), this);
            LayoutParams params = child.getLayoutParams();
            if (params == null) {
                params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            }
            addViewInLayout(child, -1, params, true);
            // First measure gives the child's own width capped at the height; a zero width falls
            // back to the height, making a square item.
            child.measure(MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            int width = child.getMeasuredWidth() > 0 ? child.getMeasuredWidth() : height;
            child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            child.layout(x, 0, x + width, height);
            x += width;
            position++;
        }
    }
}
