package com.soldevel.passport.xdsdk.fragment;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;

import com.soldevel.passport.xdsdk.CometOptions;

/**
 * The back key on the sign-in screen closes the page on top (account form, web page, terms...).
 * A page that the SDK opened on its own screen (the "type" extra) closes that screen: back to the
 * game; leaving the charge page cancels the payment.
 */
public class BackHandlerHelper {
    /** Closes the page on top, if any; the page is still current until the close has run. */
    public static boolean handleBackPress(FragmentActivity activity) {
        String type = activity.getIntent().getStringExtra("type");
        if (!TextUtils.isEmpty(type)) {
            if (type.equals("thirdPay") && CometOptions.m_payment_delegete != null) {
                CometOptions.m_payment_delegete.onCancel();
            }
            activity.finish();
            return true;
        }
        FragmentManager fm = activity.getSupportFragmentManager();
        if (fm.getBackStackEntryCount() == 0) {
            return false;
        }
        fm.popBackStack();
        return true;
    }
}
