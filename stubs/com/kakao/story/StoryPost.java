// Stand-in for the Kakao SDK's KakaoStory photo post (sharing service): post() starts the
// KakaoStory app's post screen for a result with the image and the text; the answer comes back in
// the result Intent that the host returns, which handleResult reads.
package com.kakao.story;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class StoryPost {
    public static final int REQUEST_CODE = 0x5a0;

    public interface Callback {
        void onSuccess();

        void onFailure(String message);
    }

    public static void post(Activity activity, String appKey, Uri image, String content) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setPackage("com.kakao.story");
        intent.setType("image/jpeg");
        intent.putExtra(Intent.EXTRA_STREAM, image);
        intent.putExtra(Intent.EXTRA_TEXT, content);
        intent.putExtra("app_key", appKey);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    /** True when the result is the post screen's answer. */
    public static boolean handleResult(int requestCode, int resultCode, Intent data, Callback callback) {
        if (requestCode != REQUEST_CODE) {
            return false;
        }
        if (resultCode == Activity.RESULT_OK) {
            callback.onSuccess();
        } else {
            callback.onFailure(data == null ? "canceled" : data.getStringExtra("error"));
        }
        return true;
    }
}
