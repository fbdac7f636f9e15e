// Stand-in for Twitter Kit's TwitterAuthClient (sign-in service). TODO(issue 4, providers)
package com.twitter.sdk.android.core.identity;

import android.content.Intent;

public class TwitterAuthClient {
    public int getRequestCode() {
        return 140;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
