// Stand-in for Google Analytics for Android v2's Tracker
// (com.google.analytics.tracking.android.Tracker), written for running this app here. It only
// logs; nothing is sent anywhere.
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker {

    Tracker() {
    }

    /**
     * Only logs; the library queues an exception hit.
     */
    public void sendException(String description, boolean fatal) {
        Log.d(EasyTracker.TAG, "exception (fatal=" + fatal + "): " + description);
    }

    public void sendEvent(String category, String action, String label, Long value) {
        Log.d(EasyTracker.TAG, "event " + category + "/" + action + "/" + label + "/" + value);
    }
}
