package com.soldevel.passport.xdsdk.utils;

import android.util.Log;

/**
 * The SDK's log. Debug lines are written when isOutLog is on; errors always.
 */
public class LogUtil {
    public static boolean isOutLog = false;
    private static final String TAG = "SDK";

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        if (isOutLog) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    /** Lines that may hold private values (urls with tokens, keys): written only when isOutLog is on. */
    public static void d_permission(String tag, String msg) {
        d(tag, msg);
    }
}
