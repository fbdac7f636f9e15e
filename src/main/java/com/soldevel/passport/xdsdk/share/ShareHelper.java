/*
 * Shares content from an activity to Twitter or Kakao. For Twitter, the bitmap is written as a
 * JPEG under the cache's images folder and turned into a content Uri through FileProvider, using
 * an authority read from the third-party config. The composer then opens with the text, the link
 * and, if that Uri was obtained, the image. Kakao sharing is passed to KakaoHelper unchanged.
 */
package com.soldevel.passport.xdsdk.share;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.twitter.sdk.android.tweetcomposer.TweetComposer;
import com.soldevel.passport.xdsdk.XDHelper;
import com.soldevel.passport.xdsdk.share.kakao.KakaoHelper;
import com.soldevel.passport.xdsdk.utils.LogUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;

public class ShareHelper {
    public static final String TAG = "ShareHelper";

    public static void shareToTwitter(Activity activity, String description, URL url, Bitmap bitmap){
        LogUtil.d(TAG,"shareToTwitter");
        Uri imageUri = null;
        // A failure while writing or exposing the image leaves imageUri null, and the tweet is
        // then composed without an image instead of failing.
        try {
            imageUri = getImgUri(activity, bitmap);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        TweetComposer.Builder builder = (new TweetComposer.Builder(activity)).text(description).url(url);
        if(imageUri != null){
            builder.image(imageUri);
        }else {
            LogUtil.d(TAG, "get Image uri faile!");
        }
        builder.show();
    }

    public static Uri getImgUri(Activity activity, Bitmap bitmap) throws IOException {
        File imagesDir = new File(activity.getCacheDir(), "images");
        // The timestamped name gives each share its own file.
        File temp = new File(imagesDir, "temp_" + System.currentTimeMillis()+ ".jpg");
        File parentDir = temp.getParentFile();
        // Creates the images folder on first use.
        if (!parentDir.exists())
            parentDir.mkdirs();

        FileOutputStream fOut = null;
        try {
            fOut = new FileOutputStream(temp);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        try {
            // Quality 100 is the highest JPEG quality setting.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
            fOut.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                fOut.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Uri imageUri = null;
        try {
            // The authority comes from the twitter_provider_authorities config entry and must
            // match a FileProvider whose paths cover this file; otherwise getUriForFile throws and
            // null is returned.
            String authority = XDHelper.getThirdParty(activity, "twitter_provider_authorities");
            LogUtil.d(TAG, "fileprovider Path: " + authority);
            imageUri = FileProvider.getUriForFile(activity, authority, temp);
            LogUtil.d(TAG, "getImgUri-- " + imageUri);
        } catch (Throwable e) {
            LogUtil.d(TAG, e.getMessage());
        }
        return imageUri;
    }

    public static void shareToKakao(Activity activity, Bitmap bitmap, String description){
        LogUtil.d(TAG,"shareToKakao");
        KakaoHelper.requestPostPhoto(activity, bitmap, description);
    }
}
