package com.soldevel.passport.xdsdk;

import android.app.Activity;
import android.text.TextUtils;

import com.soldevel.passport.xdsdk.utils.SP;
import com.zenlelix.tyrantdb.TyrantdbGameTracker;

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

    /** The game's start, sign-in, purchases and events go to TyrantDB when its id is set. */
    public static void startUp(Activity ctx, String fuid) {
        if (hasTyrantdbID(ctx)) {
            TyrantdbGameTracker.init(ctx, XDHelper.getThirdParty(ctx, "txwysdk_tyrant"), fuid);
        }
    }

    public static void didSignIn(Activity ctx) {
        if (hasTyrantdbID(ctx)) {
            TyrantdbGameTracker.setUser(String.valueOf(SP.getInt(ctx, Constants.UID, 0)));
        }
    }

    public static void paymentSuccess(Activity ctx, String sku, Integer price, String orderId, String currency) {
        if (hasTyrantdbID(ctx)) {
            TyrantdbGameTracker.onChargeSuccess(orderId, sku, price, currency);
        }
    }

    public static void trackAccount(Activity ctx, String svrId, Integer roleLevel) {
        if (hasTyrantdbID(ctx)) {
            TyrantdbGameTracker.setServer(svrId);
            TyrantdbGameTracker.setLevel(roleLevel);
        }
    }

    public static void eventCompletedTutorial(Activity ctx) {
        evtTrack(ctx, "completed_tutorial");
    }

    public static void eventUnlockedAchievement(Activity ctx) {
        evtTrack(ctx, "unlocked_achievement");
    }

    public static void evtTrack(Activity ctx, String evtName) {
        if (hasTyrantdbID(ctx)) {
            TyrantdbGameTracker.onEvent(evtName);
        }
    }
}
