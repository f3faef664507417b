/*
 * Logs under one tag. i formats only when arguments are given, so a bare message containing % is
 * logged unchanged.
 */
package com.w.ads;

import android.util.Log;

public class Logger {

    public static final String TAG = "WAds";

    public static void i(String format, Object... args) {
        Log.i(TAG, args.length == 0 ? format : String.format(format, args));
    }

    public static void w(String message) {
        Log.w(TAG, message);
    }
}
