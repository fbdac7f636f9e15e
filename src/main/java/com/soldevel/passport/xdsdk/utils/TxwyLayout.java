package com.soldevel.passport.xdsdk.utils;

import android.app.Activity;

// TODO(issue 4, screens)
public class TxwyLayout {
    public static void init(Activity ctx) {
    }
}
