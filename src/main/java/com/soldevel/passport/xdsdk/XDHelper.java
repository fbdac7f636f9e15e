package com.soldevel.passport.xdsdk;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.soldevel.passport.sdk.SDKTxwyPassport;

/**
 * Settings, resources and toasts for the SDK's screens.
 */
public class XDHelper {
    private static final long DOUBLE_CLICK_TIME = 500;
    private static long lastClickTime = 0;

    /**
     * A setting: the application's meta-data of that name, as a String; "" when absent.
     */
    public static String getThirdParty(Context ctx, String key) {
        try {
            ApplicationInfo info = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
            Object value = info.metaData == null ? null : info.metaData.get(key);
            return value == null ? "" : String.valueOf(value);
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static int getIdentifier(Activity ctx, String name, String defType) {
        return ctx.getApplicationContext().getResources().getIdentifier(name, defType, ctx.getPackageName());
    }

    /**
     * Shows the text as a toast on the UI thread, whatever thread calls it.
     */
    public static void showToast(Activity ctx, final String msg) {
        if (ctx == null || TextUtils.isEmpty(msg)) {
            return;
        }
        final Context app = ctx.getApplicationContext();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(app, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * True for a second click within half a second of the one before.
     */
    public static boolean isDoubleClick() {
        long now = System.currentTimeMillis();
        boolean isDouble = now - lastClickTime < DOUBLE_CLICK_TIME;
        lastClickTime = now;
        return isDouble;
    }

    // TODO(issue 6): the store review alert.
    public static void setStoreReviewListener(SDKTxwyPassport.storeReviewListener listener) {
    }

    public static void showReviewAlert(Activity ctx, boolean fromGame) {
    }

    public static void openReviewAlert(Activity ctx) {
    }
}
