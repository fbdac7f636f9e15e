/*
 * Runs Google sign-in through GoogleSignInClient. The request code that starts the account screen
 * tells onActivityResult whether the outcome is a sign-in or a guest binding. The host activity
 * must forward its results here. Every success stores the account through saveAccount before
 * CometPassport is called.
 */
package com.soldevel.passport.xdsdk;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.soldevel.passport.xdsdk.utils.LogUtil;
import com.soldevel.passport.xdsdk.utils.SP;

/**
 * Google sign-in: the account screen's answer signs in (signWithGoogle) or binds a guest
 * (guestbindingwithGoogle).
 */
public class GoogleHelper {
    private static final String TAG = "GoogleHelper";

    /**
     * Both codes are matched in onActivityResult, so they must not clash with other request codes
     * the host activity uses.
     */
    public static final int REQUEST_CODE = 9001;
    public static final int REQUEST_CODE_BY_GUEST_BIND = 9002;

    private static GoogleSignInClient getClient(Activity ctx) {
        return GoogleSignIn.getClient(ctx, GoogleSignInOptions.DEFAULT_SIGN_IN);
    }

    public static void getUsername(Activity ctx) {
        LogUtil.d(TAG, "--getUsername--");
        ctx.startActivityForResult(getClient(ctx).getSignInIntent(), REQUEST_CODE);
    }

    /** The format of the Google sign-in URL: host, then api. */
    public static String getGoogleApi(Activity ctx) {
        return "https://%s/%s/google";
    }

    /** Binds the guest to the signed-in Google account, asking for one first when there is none. */
    public static void geteEmail(Activity ctx) {
        // An account that is already signed in is reused without showing the account screen.
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(ctx);
        if (account == null) {
            ctx.startActivityForResult(getClient(ctx).getSignInIntent(), REQUEST_CODE_BY_GUEST_BIND);
        } else {
            saveAccount(ctx, account);
            CometPassport.model().guestbindingwithGoogle(ctx, account.getEmail());
        }
    }

    public static void logout(Activity ctx) {
        getClient(ctx).signOut();
    }

    public static boolean onActivityResult(Activity ctx, int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE && requestCode != REQUEST_CODE_BY_GUEST_BIND) {
            // false lets the host pass the result on to other handlers.
            return false;
        }
        try {
            // getResult throws ApiException when sign-in fails or is cancelled.
            GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class);
            saveAccount(ctx, account);
            if (requestCode == REQUEST_CODE) {
                CometPassport.model().signWithGoogle(ctx, account.getEmail());
            } else {
                CometPassport.model().guestbindingwithGoogle(ctx, account.getEmail());
            }
        } catch (ApiException e) {
            // A failure is only logged, and CometPassport is not called.
            LogUtil.e(TAG, "Google sign-in failed: " + e.getStatusCode());
        }
        // true even on failure, because the request code belonged to this helper.
        return true;
    }

    /** What signWithGoogle, guestbindingwithGoogle and the wegames path read. */
    private static void saveAccount(Activity ctx, GoogleSignInAccount account) {
        SP.putString(ctx, Constants.GOOGLE_OPENID, account.getId());
        SP.putString(ctx, Constants.GOOGLE_ID_TOKEN, account.getIdToken());
        SP.putString(ctx, Constants.EMAIL, account.getEmail());
    }
}
