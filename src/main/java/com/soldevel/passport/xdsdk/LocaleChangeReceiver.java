package com.soldevel.passport.xdsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// TODO(issue 4, screens)
public class LocaleChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
