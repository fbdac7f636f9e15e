// Stand-in for the Facebook SDK's LoginManager (sign-in service). A login opens Facebook's login
// screen (the Facebook app's ProxyAuth activity) for a result with request code 64206; the host hands
// its answer to the CallbackManager, which reads it:
//   signed in: RESULT_OK with an Intent holding the String extras "access_token", "id" (the Facebook
//              user id) and "token_for_business" (the user's id across one business's apps);
//   cancelled: RESULT_CANCELED; any other answer is an error.
// The token read is AccessToken.getCurrentAccessToken() until logOut; GraphRequest answers /me from it.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Collection;

public class LoginManager {
    private static final int REQUEST_CODE = 64206;
    private static LoginManager instance;

    public static LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        ((Callbacks) callbackManager).login = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        activity.startActivityForResult(new Intent().setClassName("com.facebook.katana", "com.facebook.katana.ProxyAuth")
                .putExtra("scope", TextUtils.join(",", permissions)), REQUEST_CODE);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    /** The CallbackManager that CallbackManager.Factory makes: it reads the login screen's answer. */
    public static class Callbacks implements CallbackManager {
        private FacebookCallback<LoginResult> login;

        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode != REQUEST_CODE || login == null) {
                return false;
            }
            if (resultCode == Activity.RESULT_CANCELED) {
                login.onCancel();
            } else if (resultCode != Activity.RESULT_OK || data == null || data.getStringExtra("id") == null) {
                login.onError(new FacebookException("Login failed"));
            } else {
                AccessToken token = new AccessToken(data.getStringExtra("access_token"), data.getStringExtra("id"),
                        data.getStringExtra("token_for_business"));
                AccessToken.setCurrentAccessToken(token);
                login.onSuccess(new LoginResult(token));
            }
            return true;
        }
    }
}
