package com.soldevel.passport.xdsdk.utils;

import android.app.Activity;
import android.view.Window;

/**
 * Prepares the SDK's screens before their content is set: full screen, no title bar.
 */
public class TxwyLayout {
    public static void init(Activity ctx) {
        ctx.requestWindowFeature(Window.FEATURE_NO_TITLE);
    }
}
