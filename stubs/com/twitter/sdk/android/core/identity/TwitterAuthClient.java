// Stand-in for Twitter Kit's TwitterAuthClient (sign-in service). authorize opens Twitter's sign-in
// screen (the Twitter app's single sign-on activity) for a result with request code 140; the host
// hands its answer to onActivityResult:
//   signed in: RESULT_OK with an Intent holding the long extra "user_id" (the Twitter user id);
//   cancelled: any other answer.
// The callback then gets the session, or a TwitterException.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterAuthClient {
    private static final int REQUEST_CODE = 140;
    private Callback<TwitterSession> callback;

    public void authorize(Activity activity, Callback<TwitterSession> callback) {
        this.callback = callback;
        activity.startActivityForResult(new Intent().setClassName("com.twitter.android",
                "com.twitter.android.SingleSignOnActivity"), REQUEST_CODE);
    }

    public int getRequestCode() {
        return REQUEST_CODE;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Callback<TwitterSession> pending = callback;
        if (requestCode != REQUEST_CODE || pending == null) {
            return;
        }
        callback = null;
        if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra("user_id")) {
            pending.success(new Result<>(new TwitterSession(data.getLongExtra("user_id", 0))));
        } else {
            pending.failure(new TwitterException("Authorize failed: canceled"));
        }
    }
}
