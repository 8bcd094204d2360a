// Stand-in for the Google Analytics v3 EasyTracker (an analytics service is not rebuilt): it keeps
// and logs what it gets.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EasyTracker {
    private static EasyTracker sInstance;
    private final List<Map<String, String>> mHits = new ArrayList<Map<String, String>>();

    public static synchronized EasyTracker getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new EasyTracker();
        }
        return sInstance;
    }

    public synchronized void send(Map<String, String> params) {
        Log.i("EasyTracker", "hit " + params);
        mHits.add(params);
    }

    public void activityStart(Activity activity) {
        send(MapBuilder.createEvent("activity", "start", activity.getClass().getName(), null).build());
    }

    public void activityStop(Activity activity) {
        send(MapBuilder.createEvent("activity", "stop", activity.getClass().getName(), null).build());
    }

    public synchronized List<Map<String, String>> getHits() {
        return new ArrayList<Map<String, String>>(mHits);
    }
}
