package com.soldevel.passport.xdsdk.fragment;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

/**
 * The back key on the sign-in screen closes the page on top (account form, web page, terms...).
 */
public class BackHandlerHelper {
    /** Closes the page on top, if any; the page is still current until the close has run. */
    public static boolean handleBackPress(FragmentActivity activity) {
        FragmentManager fm = activity.getSupportFragmentManager();
        if (fm.getBackStackEntryCount() == 0) {
            return false;
        }
        fm.popBackStack();
        return true;
    }
}
