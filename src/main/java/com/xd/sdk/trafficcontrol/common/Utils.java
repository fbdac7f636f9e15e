/*
 * Runs work either on a new thread named XDTrafficControl or on the main thread, through one
 * shared main-looper handler.
 */
package com.xd.sdk.trafficcontrol.common;

import android.os.Handler;
import android.os.Looper;

public class Utils {
    private static final Handler UI_HANDLER = new Handler(Looper.getMainLooper());

    public static void runOnAsync(Runnable runnable) {
        new Thread(runnable, "XDTrafficControl").start();
    }

    public static void runOnUIThread(Runnable runnable) {
        UI_HANDLER.post(runnable);
    }
}
