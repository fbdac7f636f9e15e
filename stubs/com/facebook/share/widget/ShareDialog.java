// Stand-in for the Facebook SDK's share dialog (sharing service): show() starts the Facebook app's
// share screen for a result; the answer comes back in the result Intent that the host returns,
// which onActivityResult hands to the waiting callback.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

public class ShareDialog {
    public static final int REQUEST_CODE = 0xfb5;
    private static Callback pending;

    public interface Callback {
        void onSuccess();

        void onCancel();

        void onError(String message);
    }

    public static void show(Activity activity, String text, String link, Uri image, Callback callback) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setPackage("com.facebook.katana");
        intent.putExtra(Intent.EXTRA_TEXT, TextUtils.isEmpty(link) ? text : text + " " + link);
        intent.setType("text/plain");
        if (image != null) {
            intent.putExtra(Intent.EXTRA_STREAM, image);
            intent.setType("image/jpeg");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        pending = callback;
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    /** True when the result is the share screen's answer. */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE || pending == null) {
            return false;
        }
        Callback callback = pending;
        pending = null;
        if (resultCode == Activity.RESULT_OK) {
            callback.onSuccess();
        } else if (data != null && data.hasExtra("error")) {
            callback.onError(data.getStringExtra("error"));
        } else {
            callback.onCancel();
        }
        return true;
    }
}
