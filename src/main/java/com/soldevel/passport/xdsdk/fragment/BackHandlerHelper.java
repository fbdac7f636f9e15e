package com.soldevel.passport.xdsdk.fragment;

import android.support.v4.app.FragmentActivity;

// TODO(issue 4, screens)
public class BackHandlerHelper {
    public static boolean handleBackPress(FragmentActivity activity) {
        return false;
    }
}
