package com.soldevel.passport.xdsdk;

import android.app.Activity;

public class GameInfo {
    /**
     * A partner account server's message in the player's language: the string resource named
     * by the message when there is one, else the message as it came.
     */
    public static String getXdLanguage(Activity ctx, String message) {
        int id = XDHelper.getIdentifier(ctx, message, "string");
        return id == 0 ? message : ctx.getString(id);
    }
}
