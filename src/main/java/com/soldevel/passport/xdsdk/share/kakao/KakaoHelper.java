package com.soldevel.passport.xdsdk.share.kakao;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

// TODO(issue 6)
public class KakaoHelper {
    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    public static void requestPostPhoto(Activity activity, Bitmap bitmap, String description) {
    }
}
