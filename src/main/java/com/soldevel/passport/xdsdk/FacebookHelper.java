package com.soldevel.passport.xdsdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.facebook.share.widget.ShareDialog;
import com.soldevel.passport.sdk.SDKTxwyPassport;
import com.soldevel.passport.xdsdk.share.ShareHelper;
import com.soldevel.passport.xdsdk.utils.LogUtil;

import java.io.IOException;

// TODO(issue 4, providers)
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

    /** The image to Instagram's share screen. */
    public static void instagramFeed(Activity ctx, Bitmap bitmap) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setPackage("com.instagram.android");
        intent.setType("image/jpeg");
        intent.putExtra(Intent.EXTRA_STREAM, imageUri(ctx, bitmap));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            ctx.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            LogUtil.e("FacebookHelper", "instagram not installed");
        }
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
        if (ShareDialog.onActivityResult(requestCode, resultCode, data)) {
            return true;
        }
        return false;
    }

    /** Facebook's share screen; its answer comes to the delegate as "success", "cancel" or "fail". */
    public void feedWithLink(Activity ctx, String text, String link, SDKTxwyPassport.feedDelegete delegete) {
        ShareDialog.show(ctx, text, link, null, feedCallback(delegete));
    }

    public void feedWithImage(Activity ctx, Bitmap bitmap, SDKTxwyPassport.feedDelegete delegete) {
        Uri image = imageUri(ctx, bitmap);
        if (image == null) {
            delegete.txwyDidFeed("fail");
            return;
        }
        ShareDialog.show(ctx, "", "", image, feedCallback(delegete));
    }

    private static ShareDialog.Callback feedCallback(final SDKTxwyPassport.feedDelegete delegete) {
        return new ShareDialog.Callback() {
            @Override
            public void onSuccess() {
                delegete.txwyDidFeed("success");
            }

            @Override
            public void onCancel() {
                delegete.txwyDidFeed("cancel");
            }

            @Override
            public void onError(String message) {
                LogUtil.e("FacebookHelper", "feed: " + message);
                delegete.txwyDidFeed("fail");
            }
        };
    }

    private static Uri imageUri(Activity ctx, Bitmap bitmap) {
        try {
            return ShareHelper.getImgUri(ctx, bitmap);
        } catch (IOException e) {
            LogUtil.e("FacebookHelper", "image: " + e);
            return null;
        }
    }
}
