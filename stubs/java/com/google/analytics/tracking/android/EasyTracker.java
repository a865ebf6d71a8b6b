// Stand-in for Google Analytics for Android v2's EasyTracker
// (com.google.analytics.tracking.android.EasyTracker), written for running this app here. It only
// logs; nothing is sent anywhere.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class EasyTracker {

    static final String TAG = "EasyTracker";

    private static final EasyTracker INSTANCE = new EasyTracker();
    private static final Tracker TRACKER = new Tracker();

    private Context mContext;

    private EasyTracker() {
    }

    public static EasyTracker getInstance() {
        return INSTANCE;
    }

    public static Tracker getTracker() {
        return TRACKER;
    }

    public void setContext(Context context) {
        mContext = context;
        Log.d(TAG, "setContext " + context);
    }

    public void activityStart(Activity activity) {
        // Only logs, where the library's EasyTracker would send a screen view.
        Log.d(TAG, "activityStart " + activity.getClass().getName());
    }

    public void activityStop(Activity activity) {
        Log.d(TAG, "activityStop " + activity.getClass().getName());
    }
}
