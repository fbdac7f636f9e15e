package com.soldevel.passport.xdsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.soldevel.passport.sdk.SDKTxwyPassport;
import com.soldevel.passport.xdsdk.utils.SP;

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

    private static SDKTxwyPassport.storeReviewListener storeReviewListener;

    public static void setStoreReviewListener(SDKTxwyPassport.storeReviewListener listener) {
        storeReviewListener = listener;
    }

    /**
     * The review alert. Once the SDK has shown it by itself (after a sign-in or a purchase), the
     * game's storeReview stays silent unless the server asks again (STORE_REVIEW 3).
     */
    public static void showReviewAlert(Activity ctx, boolean fromGame) {
        if (!fromGame) {
            SP.putBoolean(ctx, Constants.STORE_REVIEW_SDK, true);
        }
        openReviewAlert(ctx);
    }

    /**
     * Review opens the store page; review and refuse end the asking (STORE_REVIEW 2), wait leaves
     * it for another time.
     */
    public static void openReviewAlert(final Activity ctx) {
        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which != DialogInterface.BUTTON_NEUTRAL) {
                    SP.putInt(ctx, Constants.STORE_REVIEW, 2);
                }
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    SDKTxwyPassport.goStoreReview(ctx);
                }
                if (storeReviewListener == null) {
                    return;
                }
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    storeReviewListener.onClickReview();
                } else if (which == DialogInterface.BUTTON_NEUTRAL) {
                    storeReviewListener.onClickWait();
                } else {
                    storeReviewListener.onClickRefuse();
                }
            }
        };
        new AlertDialog.Builder(ctx)
                .setMessage(getIdentifier(ctx, "STORE_REVIEW_MESSAGE", "string"))
                .setPositiveButton(getIdentifier(ctx, "STORE_REVIEW_REVIEW", "string"), onClick)
                .setNeutralButton(getIdentifier(ctx, "STORE_REVIEW_WAIT", "string"), onClick)
                .setNegativeButton(getIdentifier(ctx, "STORE_REVIEW_REFUSE", "string"), onClick)
                .setCancelable(false)
                .show();
    }
}
