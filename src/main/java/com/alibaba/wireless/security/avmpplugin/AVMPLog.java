/*
 * Passes each message straight to android.util.Log at error or info level, with no buffering,
 * filtering or formatting.
 */
package com.alibaba.wireless.security.avmpplugin;

import android.util.Log;

/**
 * The plugin's log, under one tag.
 */
public class AVMPLog {

    private static final String TAG = "AVMP";

    public static void logError(String message) {
        Log.e(TAG, message);
    }

    public static void logInfo(String message) {
        Log.i(TAG, message);
    }
}
