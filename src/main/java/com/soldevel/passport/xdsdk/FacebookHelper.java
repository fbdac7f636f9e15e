package com.soldevel.passport.xdsdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.soldevel.passport.sdk.SDKTxwyPassport;
import com.soldevel.passport.xdsdk.utils.LogUtil;
import com.soldevel.passport.xdsdk.utils.SP;

import org.json.JSONObject;

import java.util.Arrays;

/**
 * Facebook sign-in: a login with islogin set signs in (signWithFb); me() saves the account's ids
 * (logging in first when there is no token) for a guest binding and the wegames path.
 */
// TODO(issue 6 feeds)
public class FacebookHelper {
    private static final String TAG = "FacebookHelper";
    public static boolean islogin = false;
    private static FacebookHelper m_obj;
    private CallbackManager callbackManager;
    private Activity activity;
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

    public static void instagramFeed(Activity ctx, Bitmap bitmap) {
    }

    public void onCreate(Activity ctx) {
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult result) {
                FacebookInviteListener listener = pendingMe;
                if (islogin) {
                    islogin = false;
                    final String token = result.getAccessToken().getToken();
                    listener = new FacebookInviteListener() {
                        @Override
                        public void onFinish(boolean success) {
                            CometPassport.model().signWithFb(activity, SP.getString(activity, Constants.FACEBOOK_ID, ""), token);
                        }
                    };
                }
                if (listener != null) {
                    me(activity, listener);
                }
            }

            @Override
            public void onCancel() {
                LogUtil.d(TAG, "Facebook login canceled");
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
        pendingMe = token == null ? listener : null;
        if (token == null) {
            doLogin(ctx);
            return;
        }
        GraphRequest request = GraphRequest.newMeRequest(token, new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {
                SP.putString(ctx, Constants.FACEBOOK_ID, object.optString("id"));
                SP.putString(ctx, Constants.FACEBOOK_TOKEN_FOR_BUSINESS, object.optString("token_for_business"));
                listener.onFinish(true);
            }
        });
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,token_for_business");
        request.setParameters(parameters);
        request.executeAsync();
    }

    public void logout() {
        LoginManager.getInstance().logOut();
    }

    public boolean onActivityResult(Activity ctx, int requestCode, int resultCode, Intent data) {
        return callbackManager != null && callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    public void feedWithLink(Activity ctx, String text, String link, SDKTxwyPassport.feedDelegete delegete) {
    }

    public void feedWithImage(Activity ctx, Bitmap bitmap, SDKTxwyPassport.feedDelegete delegete) {
    }
}
