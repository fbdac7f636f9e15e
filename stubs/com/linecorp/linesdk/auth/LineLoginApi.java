// Stand-in for the LINE SDK's LineLoginApi (sign-in service). TODO(issue 4, providers)
package com.linecorp.linesdk.auth;

import android.content.Context;
import android.content.Intent;

public class LineLoginApi {
    public static LineLoginResult getLoginResultFromIntent(Intent intent) {
        return new LineLoginResult();
    }

    public static Intent getLoginIntent(Context context, String channelId, LineAuthenticationParams params) {
        return new Intent();
    }

    public static Intent getLoginIntentWithoutLineAppAuth(Context context, String channelId, LineAuthenticationParams params) {
        return new Intent();
    }
}
