// Stand-in for the TyrantDB game analytics tracker, an analytics service that can't be had here:
// it writes what it is given to android.util.Log (tag TyrantdbGameTracker).
package com.zenlelix.tyrantdb;

import android.app.Activity;
import android.util.Log;

import java.util.Arrays;

public class TyrantdbGameTracker {
    private static final String TAG = "TyrantdbGameTracker";

    public static void onResume(Activity activity) {
        Log.i(TAG, "onResume " + activity.getLocalClassName());
    }

    public static void onStop(Activity activity) {
        Log.i(TAG, "onStop " + activity.getLocalClassName());
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.i(TAG, "onRequestPermissionsResult " + requestCode + " " + Arrays.toString(permissions) + " " + Arrays.toString(grantResults));
    }

    public static void init(Activity activity, String appId, String channel) {
        Log.i(TAG, "init " + appId + " " + channel);
    }

    public static void setUser(String userId) {
        Log.i(TAG, "setUser " + userId);
    }

    public static void setServer(String server) {
        Log.i(TAG, "setServer " + server);
    }

    public static void setLevel(int level) {
        Log.i(TAG, "setLevel " + level);
    }

    public static void onChargeSuccess(String orderId, String product, long amount, String currency) {
        Log.i(TAG, "onChargeSuccess " + orderId + " " + product + " " + amount + " " + currency);
    }

    public static void onEvent(String eventCode) {
        Log.i(TAG, "onEvent " + eventCode);
    }
}
