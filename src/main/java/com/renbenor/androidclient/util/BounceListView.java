/*
 * Lets the list overscroll vertically by up to 100 pixels by replacing the vertical limit the
 * framework passes to overScrollBy.
 */
package com.renbenor.androidclient.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A ListView that lets the list be pulled a little past its ends and springs back.
 */
public class BounceListView extends ListView {
    private static final int MAX_OVERSCROLL_Y = 100;

    public BounceListView(Context context) {
        super(context);
    }

    public BounceListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BounceListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX,
            int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        // The caller's maxOverScrollY is ignored; the horizontal limit and all other arguments go
        // through unchanged.
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
                maxOverScrollX, MAX_OVERSCROLL_Y, isTouchEvent);
    }
}
