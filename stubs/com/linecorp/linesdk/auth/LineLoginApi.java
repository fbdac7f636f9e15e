// Stand-in for the LINE SDK's LineLoginApi (sign-in service). The login Intent opens LINE's login
// screen (action com.linecorp.linesdk.auth.LOGIN; in the LINE app, package jp.naver.line.android, when
// it is installed); the host hands its answer back, and getLoginResultFromIntent reads it:
//   signed in: an Intent holding the String extra "user_id" (the LINE user id);
//   cancelled: no Intent, or one without "user_id".
// The user id read is kept as the SDK's session (LineApiClient.getProfile) until LineApiClient.logout.
package com.linecorp.linesdk.auth;

import android.app.ActivityThread;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.linecorp.linesdk.LineApiError;
import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.LineProfile;

public class LineLoginApi {
    public static final String EXTRA_USER_ID = "user_id";

    public static LineLoginResult getLoginResultFromIntent(Intent intent) {
        String userId = intent == null ? null : intent.getStringExtra(EXTRA_USER_ID);
        if (TextUtils.isEmpty(userId)) {
            return new LineLoginResult(LineApiResponseCode.CANCEL, null, new LineApiError("Login canceled"));
        }
        session(ActivityThread.currentApplication()).edit().putString(EXTRA_USER_ID, userId).apply();
        return new LineLoginResult(LineApiResponseCode.SUCCESS, new LineProfile(userId), null);
    }

    public static Intent getLoginIntent(Context context, String channelId, LineAuthenticationParams params) {
        return getLoginIntentWithoutLineAppAuth(context, channelId, params).setPackage("jp.naver.line.android");
    }

    public static Intent getLoginIntentWithoutLineAppAuth(Context context, String channelId, LineAuthenticationParams params) {
        return new Intent("com.linecorp.linesdk.auth.LOGIN").putExtra("channel_id", channelId);
    }

    /** The session the SDK keeps on the device: the user id of the last login. */
    public static SharedPreferences session(Context context) {
        return context.getSharedPreferences("stand-in.line_sdk", Context.MODE_PRIVATE);
    }
}
