/*
 * Writes debug-level messages to the Android log, all under one tag so a single log filter shows
 * them.
 */
package com.welvador.mycloud.util;

import android.util.Log;

/**
 * Debug logging for the store code.
 */
public class Logger {
    public static final String TAG = "MyCloud";

    private Logger() {
    }

    /** Logs the message at debug level; a null message is logged as "null". */
    public static void logToConsole(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }
}
