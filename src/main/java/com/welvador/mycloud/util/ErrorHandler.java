/*
 * Logs errors at debug level under a "tag[pos]" tag, writing throwables as their toString() text.
 */
package com.welvador.mycloud.util;

import android.util.Log;

public class ErrorHandler {
	public static void handleError(String tag, int pos, Throwable ex) {
		ErrorHandler.handleError(tag, pos, ex.toString());
	}

	public static void handleError(String tag, int pos, String error) {
		Log.d(tag + "[" + pos + "]", error);
	}

}
