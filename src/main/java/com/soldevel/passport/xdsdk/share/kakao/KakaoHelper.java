/*
 * Posts a bitmap to KakaoStory and logs the outcome. requestPostPhoto turns the bitmap into a Uri
 * through ShareHelper and passes it, with the description and the kakao_app_key setting, to
 * StoryPost.post. The host activity must forward its activity results to onActivityResult so that
 * StoryPost.handleResult can report success or failure.
 */
package com.soldevel.passport.xdsdk.share.kakao;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.kakao.story.StoryPost;
import com.soldevel.passport.xdsdk.XDHelper;
import com.soldevel.passport.xdsdk.share.ShareHelper;
import com.soldevel.passport.xdsdk.utils.LogUtil;

import java.io.IOException;

/**
 * The photo post to KakaoStory, under the game's Kakao app key (the kakao_app_key setting).
 */
public class KakaoHelper {
    public static final String TAG = "KakaoHelper";

    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        StoryPost.handleResult(requestCode, resultCode, data, new StoryPost.Callback() {
            @Override
            public void onSuccess() {
                LogUtil.d(TAG, "post photo: success");
            }

            @Override
            public void onFailure(String message) {
                LogUtil.e(TAG, "post photo failed: " + message);
            }
        });
    }

    public static void requestPostPhoto(Activity activity, Bitmap bitmap, String description) {
        Uri image = null;
        try {
            image = ShareHelper.getImgUri(activity, bitmap);
        } catch (IOException e) {
            LogUtil.e(TAG, "image: " + e);
        }
        // If the image could not be made, the method stops here with an error log and no post.
        if (image == null) {
            LogUtil.e(TAG, "post photo failed: no image");
            return;
        }
        StoryPost.post(activity, XDHelper.getThirdParty(activity, "kakao_app_key"), image, description);
    }
}
