// Stand-in for the Facebook SDK's AccessToken (sign-in service): the token of the last login, kept on
// the device until LoginManager.logOut, with the account that Facebook's login screen answered.
package com.facebook;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

public class AccessToken {
    private final String token;
    private final String userId;
    final String tokenForBusiness;

    /**
     * Unlike the SDK's constructor, which also takes an application id, permissions and expiry,
     * this one takes a token_for_business, which the SDK's token lacks.
     */
    public AccessToken(String token, String userId, String tokenForBusiness) {
        this.token = token;
        this.userId = userId;
        this.tokenForBusiness = tokenForBusiness;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public static AccessToken getCurrentAccessToken() {
        SharedPreferences sp = store();
        String userId = sp.getString("id", null);
        return userId == null ? null
                : new AccessToken(sp.getString("access_token", ""), userId, sp.getString("token_for_business", ""));
    }

    public static void setCurrentAccessToken(AccessToken token) {
        SharedPreferences.Editor editor = store().edit().clear();
        if (token != null) {
            editor.putString("access_token", token.token).putString("id", token.userId)
                    .putString("token_for_business", token.tokenForBusiness);
        }
        editor.apply();
    }

    private static SharedPreferences store() {
        return ActivityThread.currentApplication().getSharedPreferences("stand-in.facebook", Context.MODE_PRIVATE);
    }
}
