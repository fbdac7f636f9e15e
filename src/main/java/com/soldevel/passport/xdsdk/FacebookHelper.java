/*
 * Facebook login and Graph state lives in one instance from model(). onCreate must run before any
 * login so that callbackManager exists for onActivityResult to pass results to it. me() either
 * queries the Graph API at once or, without a token, parks its listener in pendingMe and calls
 * doLogin. The login callback then resumes me(), or turns the result into a sign-in when islogin
 * is set. The host activity has to route its results through onActivityResult for either the share
 * screen or the login callback to fire.
 */
package com.soldevel.passport.xdsdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.widget.ShareDialog;
import com.soldevel.passport.sdk.SDKTxwyPassport;
import com.soldevel.passport.xdsdk.share.ShareHelper;
import com.soldevel.passport.xdsdk.utils.LogUtil;
import com.soldevel.passport.xdsdk.utils.SP;

import org.json.JSONObject;

import java.io.IOException;
import java.util.Arrays;

/**
 * Facebook sign-in: a login with islogin set signs in (signWithFb); me() saves the account's ids
 * (logging in first when there is no token) for a guest binding and the wegames path. The feeds
 * go through Facebook's share screen, instagramFeed through Instagram's.
 */
public class FacebookHelper {
    private static final String TAG = "FacebookHelper";
    /**
     * Read and cleared by the login callback: when it is true at success, the login becomes a
     * sign-in and pendingMe is not used.
     */
    public static boolean islogin = false;
    private static FacebookHelper m_obj;
    private CallbackManager callbackManager;
    /**
     * Set only by doLogin; the login callback uses this Activity, not the one passed to onCreate.
     */
    private Activity activity;
    /**
     * Listener of a me() call that had to log in first; the cancel and error callbacks clear it.
     */
    private FacebookInviteListener pendingMe;

    public interface FacebookInviteListener {
        void onFinish(boolean success);
    }

    public static FacebookHelper model() {
        if (m_obj == null) {
            m_obj = new FacebookHelper();
        }
        return m_obj;
    }

    /** The image to Instagram's share screen. */
    public static void instagramFeed(Activity ctx, Bitmap bitmap) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The package restriction sends the share straight to Instagram rather than to a chooser.
        intent.setPackage("com.instagram.android");
        intent.setType("image/jpeg");
        intent.putExtra(Intent.EXTRA_STREAM, imageUri(ctx, bitmap));
        // Lets Instagram read the content URI that imageUri produced.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            ctx.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No result is reported to the game here; a missing app is only logged.
            LogUtil.e(TAG, "instagram not installed");
        }
    }

    public void onCreate(Activity ctx) {
        // Without this, onActivityResult skips the callback manager, and none of the callbacks
        // below ever run.
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult result) {
                // By default a successful login resumes the me() call that started it.
                FacebookInviteListener listener = pendingMe;
                if (islogin) {
                    islogin = false;
                    // The token is taken now because the listener runs only after the Graph
                    // request completes.
                    final String token = result.getAccessToken().getToken();
                    listener = new FacebookInviteListener() {
                        @Override
                        public void onFinish(boolean success) {
                            // FACEBOOK_ID is read when the listener runs, after me() has saved it.
                            CometPassport.model().signWithFb(activity, SP.getString(activity, Constants.FACEBOOK_ID, ""), token);
                        }
                    };
                }
                // With neither islogin nor a pending listener, a successful login triggers nothing
                // more.
                if (listener != null) {
                    // A current token now exists, so me() queries the Graph API and resets
                    // pendingMe to null.
                    me(activity, listener);
                }
            }

            @Override
            public void onCancel() {
                LogUtil.d(TAG, "Facebook login canceled");
                // Both are cleared so that a later, unrelated login does not resume an abandoned
                // request.
                islogin = false;
                pendingMe = null;
            }

            @Override
            public void onError(FacebookException error) {
                LogUtil.e(TAG, "Facebook login failed: " + error.getMessage());
                islogin = false;
                pendingMe = null;
            }
        });
    }

    public void doLogin(Activity ctx) {
        activity = ctx;
        LoginManager.getInstance().logInWithReadPermissions(ctx, Arrays.asList("public_profile"));
    }

    /** Saves FACEBOOK_ID and FACEBOOK_TOKEN_FOR_BUSINESS of the account, then tells the listener. */
    public void me(final Activity ctx, final FacebookInviteListener listener) {
        AccessToken token = AccessToken.getCurrentAccessToken();
        // Set only when a login is needed; a call that already has a token drops any older pending
        // listener.
        pendingMe = token == null ? listener : null;
        if (token == null) {
            doLogin(ctx);
            // The listener is called later, from the login callback's onSuccess via a second me()
            // call.
            return;
        }
        GraphRequest request = GraphRequest.newMeRequest(token, new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {
                // optString stores an empty string when a field is missing from the response.
                SP.putString(ctx, Constants.FACEBOOK_ID, object.optString("id"));
                SP.putString(ctx, Constants.FACEBOOK_TOKEN_FOR_BUSINESS, object.optString("token_for_business"));
                // Always reports true once the response arrives.
                listener.onFinish(true);
            }
        });
        Bundle parameters = new Bundle();
        // Only the two fields that are saved are requested.
        parameters.putString("fields", "id,token_for_business");
        request.setParameters(parameters);
        request.executeAsync();
    }

    public void logout() {
        LoginManager.getInstance().logOut();
    }

    public boolean onActivityResult(Activity ctx, int requestCode, int resultCode, Intent data) {
        // The share screen gets the first chance at the result; the login callback gets it only if
        // the share screen did not take it and onCreate has run.
        return ShareDialog.onActivityResult(requestCode, resultCode, data)
                || callbackManager != null && callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /** Facebook's share screen; its answer comes to the delegate as "success", "cancel" or "fail". */
    public void feedWithLink(Activity ctx, String text, String link, SDKTxwyPassport.feedDelegete delegete) {
        // A link share passes no image.
        ShareDialog.show(ctx, text, link, null, feedCallback(delegete));
    }

    public void feedWithImage(Activity ctx, Bitmap bitmap, SDKTxwyPassport.feedDelegete delegete) {
        Uri image = imageUri(ctx, bitmap);
        // If the bitmap could not be turned into a URI, the game gets "fail" and no share screen
        // opens.
        if (image == null) {
            delegete.txwyDidFeed("fail");
            return;
        }
        ShareDialog.show(ctx, "", "", image, feedCallback(delegete));
    }

    private static ShareDialog.Callback feedCallback(final SDKTxwyPassport.feedDelegete delegete) {
        return new ShareDialog.Callback() {
            @Override
            public void onSuccess() {
                delegete.txwyDidFeed("success");
            }

            @Override
            public void onCancel() {
                delegete.txwyDidFeed("cancel");
            }

            @Override
            public void onError(String message) {
                LogUtil.e(TAG, "feed: " + message);
                delegete.txwyDidFeed("fail");
            }
        };
    }

    /**
     * Returns null if the image cannot be written, and logs the error.
     */
    private static Uri imageUri(Activity ctx, Bitmap bitmap) {
        try {
            return ShareHelper.getImgUri(ctx, bitmap);
        } catch (IOException e) {
            LogUtil.e(TAG, "image: " + e);
            return null;
        }
    }
}
