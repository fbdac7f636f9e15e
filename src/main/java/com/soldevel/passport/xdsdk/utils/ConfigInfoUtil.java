/*
 * Reads the sign-in screen switches from the third-party settings through XDHelper.getThirdParty;
 * each boolean switch is true only for the exact text "true".
 */
package com.soldevel.passport.xdsdk.utils;

import android.app.Activity;

import com.soldevel.passport.xdsdk.XDHelper;

/**
 * The game's sign-in screen configuration, from its settings.
 */
public class ConfigInfoUtil {
    public static String getConfigDefaultLanguage(Activity ctx) {
        return XDHelper.getThirdParty(ctx, "txwysdk_default_language");
    }

    public static boolean isShowTwitter(Activity ctx) {
        // Calls equals on the setting itself, so getThirdParty must not return null here; "TRUE"
        // counts as false.
        return XDHelper.getThirdParty(ctx, "txwysdk_show_twitter").equals("true");
    }

    public static boolean isShowLineLogin(Activity ctx) {
        return XDHelper.getThirdParty(ctx, "txwysdk_show_line").equals("true");
    }

    public static boolean isOpenLoginHtml(Activity ctx) {
        return XDHelper.getThirdParty(ctx, "txwysdk_login_html").equals("true");
    }
}
