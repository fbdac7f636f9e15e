package com.soldevel.passport.xdsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * When the system's locale changes, the sign-in screen keeps the language the game chose.
 */
public class LocaleChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        CometUtility.setDefaultLanguage(context);
    }
}
