/*
 * Handles Twitter sign-in and guest binding for the game through one shared instance from
 * getInstance. Both login and bindTwitter go through authorize, and the bind flag decides which
 * CometPassport call receives the user id. The auth client comes from initialize or is created
 * lazily, so authorize works even if initialize was never called.
 */
package com.soldevel.passport.xdsdk;

import android.app.Activity;

import com.soldevel.passport.xdsdk.utils.LogUtil;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

/**
 * Twitter sign-in: the authorized session signs in (signWithTwitter) or binds a guest
 * (guestbindingwithTwitter).
 */
public class TwitterHelper {
    private static final String TAG = "TwitterHelper";
    private static TwitterHelper instance;
    private TwitterAuthClient authClient;

    public static TwitterHelper getInstance() {
        if (instance == null) {
            instance = new TwitterHelper();
        }
        return instance;
    }

    public void initialize(Activity ctx) {
        // Replaces any client that already exists.
        authClient = new TwitterAuthClient();
    }

    public void login(Activity ctx) {
        authorize(ctx, false);
    }

    public void bindTwitter(Activity ctx) {
        authorize(ctx, true);
    }

    private void authorize(final Activity ctx, final boolean bind) {
        getTwitterAuthClient().authorize(ctx, new Callback<TwitterSession>() {
            @Override
            public void success(Result<TwitterSession> result) {
                // The numeric user id is passed on as a decimal string.
                String id = String.valueOf(result.data.getUserId());
                if (bind) {
                    CometPassport.model().guestbindingwithTwitter(ctx, id);
                } else {
                    CometPassport.model().signWithTwitter(ctx, id);
                }
            }

            @Override
            public void failure(TwitterException exception) {
                // A failure is only logged, and no CometPassport call is made.
                LogUtil.e(TAG, "Twitter authorize failed: " + exception.getMessage());
            }
        });
    }

    /**
     * Creates the client lazily so that authorize does not need initialize to have run first.
     */
    public TwitterAuthClient getTwitterAuthClient() {
        if (authClient == null) {
            authClient = new TwitterAuthClient();
        }
        return authClient;
    }
}
