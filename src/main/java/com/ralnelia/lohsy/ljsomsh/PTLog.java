/*
 * Logs under one tag. info formats its message with String.format, while error logs its text as
 * is.
 */
package com.ralnelia.lohsy.ljsomsh;

import android.util.Log;

public class PTLog {
    private static final String TAG = "MOSDK";

    public static void info(String format, Object... args) {
        Log.i(TAG, String.format(format, args));
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }
}
