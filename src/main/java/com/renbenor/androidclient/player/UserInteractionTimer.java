/*
 * Reports whether the user has touched the screen recently. Touch down, move and up events restart
 * a timer built from the configured timeout, converted from seconds to milliseconds.
 * isUserInteracting is true while that timer is still running. Events arrive either through the
 * listener from getTouchListener or through processTouchEvent.
 */
package com.renbenor.androidclient.player;

import android.view.MotionEvent;
import android.view.View;

import com.renbenor.androidclient.util.RenbenorConfig;
import com.renbenor.androidclient.util.SimpleTimer;

public class UserInteractionTimer
{
    protected static final String LOG_TAG = "UserInteractionTimer";
    
    private SimpleTimer mTimer;
    
    private View.OnTouchListener mOnTouchListener = new View.OnTouchListener() 
    {
        @Override
        public boolean onTouch(View v, MotionEvent event) 
        {
            resetTimerIfNeeded(event);
            // Returning false leaves the event unconsumed, so the view it is attached to still
            // handles it.
            return false;
        }
    };
    
    public UserInteractionTimer()
    {
        // No callback is given; only the timer's running state is read.
        mTimer = new SimpleTimer(null, RenbenorConfig.instance().getUserInteractionTimeoutinSeconds()*1000, false);
    }
    
    public View.OnTouchListener getTouchListener()
    {
        return mOnTouchListener;
    }
    
    private void resetTimer()
    {
        mTimer.restart();
    }
    
    public boolean isUserInteracting()
    {
        return mTimer.isRunning();
    }

    public void processTouchEvent(MotionEvent ev) 
    {
        resetTimerIfNeeded(ev);
    }
    
    private void resetTimerIfNeeded(MotionEvent ev)
    {
        // Only these three actions restart the timer; any other action, such as a cancel, leaves
        // it as it is.
        switch(ev.getAction())
        {
        case MotionEvent.ACTION_MOVE:
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_DOWN:
            resetTimer();
            break;
        }
    }
    
}
