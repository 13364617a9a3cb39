/*
 * Sends messages to the Android system log at debug, info, warning or error level, all under one
 * shared tag that the other logging classes reuse.
 */
package com.ib.banking.logging;

import android.util.Log;

public class LogcatSink {
    public static final String LOG_TAG = "aBetting";

    protected void debug(String message) {
        Log.d(LOG_TAG, message);
    }

    protected void info(String message) {
        Log.i(LOG_TAG, message);
    }

    protected void warn(String message) {
        Log.w(LOG_TAG, message);
    }

    protected void error(String message, Throwable e) {
        Log.e(LOG_TAG, message, e);
    }
}
