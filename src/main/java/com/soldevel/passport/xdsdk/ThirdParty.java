package com.soldevel.passport.xdsdk;

import android.app.Activity;
import android.text.TextUtils;

/**
 * The game's platform (a setting) and the analytics that the SDK forwards.
 */
public class ThirdParty {
    /** Whether the game runs on the partner platform of that name ("zenlelix", "wegames"). */
    public static boolean isPlatform(Activity ctx, String platform) {
        return XDHelper.getThirdParty(ctx, "txwysdk_platform").equals(platform);
    }

    public static boolean hasTyrantdbID(Activity ctx) {
        return !TextUtils.isEmpty(XDHelper.getThirdParty(ctx, "txwysdk_tyrant"));
    }

    // TODO(issue 6): forward the events to the TyrantDB tracker when hasTyrantdbID.
    public static void startUp(Activity ctx, String fuid) {
    }

    public static void didSignIn(Activity ctx) {
    }

    public static void paymentSuccess(Activity ctx, String sku, Integer price, String orderId, String currency) {
    }

    public static void trackAccount(Activity ctx, String svrId, Integer roleLevel) {
    }

    public static void eventCompletedTutorial(Activity ctx) {
    }

    public static void eventUnlockedAchievement(Activity ctx) {
    }

    public static void evtTrack(Activity ctx, String evtName) {
    }
}
