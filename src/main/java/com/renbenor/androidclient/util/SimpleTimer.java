/*
 * Runs a Runnable after a fixed delay on the Handler of the constructing thread, repeating while
 * autoStart is set. restart cancels any pending post and schedules a new one, and stop removes it.
 * The two-argument constructor starts the timer at once with repetition.
 */
package com.renbenor.androidclient.util;

import android.os.Handler;

public class SimpleTimer {
    
    private long mUpdateTimeInMS;
    private Runnable mRunnable;
    private boolean mAutoStart;
    private Handler mHandler;
    boolean mRunning;
    
    public SimpleTimer(Runnable runnable, long updateTimeInMS, boolean autoStart) {
        // Handler() binds to the current thread's Looper, so the constructing thread must have
        // one, and the runnable runs on that thread.
        mHandler = new Handler();
        mRunning = false;
        mUpdateTimeInMS = updateTimeInMS;
        mRunnable = runnable;
        mAutoStart = autoStart;
        if (mAutoStart) {
            restart();
        }
    }
    
    public SimpleTimer(Runnable runnable, long updateTimeInMS) {
        this(runnable, updateTimeInMS, true);
    }
    
    public void restart() {
        if (mRunning) {
            stop();
        }
        mRunning = true;
        // Each period is counted from restart, which runs after the runnable, so the effective
        // interval is the delay plus the runnable's run time.
        mHandler.postDelayed(mLocalRunnable, mUpdateTimeInMS);
    }
    
    public void stop() {
        mHandler.removeCallbacks(mLocalRunnable);
        mRunning = false;
    }
    
    public boolean isRunning() {
        return mRunning;
    }
    
    private Runnable mLocalRunnable = new Runnable(){
        @Override
        public void run() {
            if (mRunning)
            {
                if (mRunnable != null) {
                    mRunnable.run();
                }
                // A runnable that stopped the timer ends it.
                if (mAutoStart && mRunning) {
                    restart();
                } else {
                    // A one-shot timer ends here, and isRunning then reports false.
                    mRunning = false;
                }
            }
        }
    };
    
}
