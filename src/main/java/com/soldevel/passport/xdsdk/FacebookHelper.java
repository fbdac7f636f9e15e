package com.soldevel.passport.xdsdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.soldevel.passport.sdk.SDKTxwyPassport;

// TODO(issue 4, providers; issue 6 feeds)
public class FacebookHelper {
    public static boolean islogin = false;
    private static FacebookHelper m_obj;

    public interface FacebookInviteListener {
        void onFinish(boolean success);
    }

    public static FacebookHelper model() {
        if (m_obj == null) {
            m_obj = new FacebookHelper();
        }
        return m_obj;
    }

    public static void instagramFeed(Activity ctx, Bitmap bitmap) {
    }

    public void onCreate(Activity ctx) {
    }

    public void doLogin(Activity ctx) {
    }

    public void me(Activity ctx, FacebookInviteListener listener) {
    }

    public void logout() {
    }

    public boolean onActivityResult(Activity ctx, int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void feedWithLink(Activity ctx, String text, String link, SDKTxwyPassport.feedDelegete delegete) {
    }

    public void feedWithImage(Activity ctx, Bitmap bitmap, SDKTxwyPassport.feedDelegete delegete) {
    }
}
