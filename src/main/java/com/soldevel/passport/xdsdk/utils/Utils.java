/*
 * Helpers for the SDK screens: package and clipboard queries, the app's label and immersive mode.
 * Two flags read from SP decide whether the terms and the first guest warning are still due.
 */
package com.soldevel.passport.xdsdk.utils;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.Window;

import com.soldevel.passport.xdsdk.Constants;

public class Utils {
    public static boolean isInstalled(Activity ctx, String packageName) {
        try {
            ctx.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static String getClipboardContent(Activity ctx) {
        ClipboardManager clipboard = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = clipboard == null ? null : clipboard.getPrimaryClip();
        // Returns "" when there is no clipboard, no clip, no items, or a first item without text;
        // only the first item is ever read.
        if (clip == null || clip.getItemCount() == 0 || clip.getItemAt(0).getText() == null) {
            return "";
        }
        return clip.getItemAt(0).getText().toString();
    }

    /** The terms are shown when the server asks for them and the player has not agreed to these ones. */
    public static boolean isNeedTerms(Activity ctx) {
        // Both must hold: the server flag is exactly "true", and TERMS_AGREE is unset or false.
        // XDTermsFragment sets TERMS_AGREE when the player agrees.
        return "true".equals(SP.getString(ctx, Constants.SHOW_TERMS_BY_SERVER, ""))
                && !SP.getBoolean(ctx, Constants.TERMS_AGREE, false);
    }

    public static String getAppName(Activity ctx) {
        return ctx.getApplicationInfo().loadLabel(ctx.getPackageManager()).toString();
    }

    public static void setHideVirtualKey(Window window) {
        // Hides the navigation and status bars; with IMMERSIVE_STICKY they come back briefly on a
        // swipe and then hide again.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    /** Whether the first guest sign-in is still to be warned about. */
    public static boolean alertGuest(Activity ctx) {
        // Stays true until IS_ALERT_GUEST_LOGIN is saved as true.
        return !SP.getBoolean(ctx, Constants.IS_ALERT_GUEST_LOGIN, false);
    }
}
