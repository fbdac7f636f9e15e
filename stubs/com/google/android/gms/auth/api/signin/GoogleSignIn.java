// Stand-in for Google Sign-In's GoogleSignIn (sign-in service). The client's sign-in Intent opens
// Google's account screen (action com.google.android.gms.auth.GOOGLE_SIGN_IN); the host hands its
// answer back, and getSignedInAccountFromIntent reads it:
//   signed in: an Intent holding the String extras "id" (the Google account id), "email" and
//              "id_token";
//   cancelled: no Intent, or one without "id": the Task fails with ApiException 12501 (canceled).
// The account read is the last signed-in one (getLastSignedInAccount) until the client signs out.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.app.ActivityThread;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {
    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String id = data == null ? null : data.getStringExtra("id");
        if (id == null) {
            return new Task<>(null, new ApiException(12501));
        }
        store(ActivityThread.currentApplication()).edit().putString("id", id)
                .putString("email", data.getStringExtra("email"))
                .putString("id_token", data.getStringExtra("id_token")).apply();
        return new Task<>(getLastSignedInAccount(ActivityThread.currentApplication()), null);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        SharedPreferences sp = store(context);
        String id = sp.getString("id", null);
        return id == null ? null : new GoogleSignInAccount(id, sp.getString("email", null), sp.getString("id_token", null));
    }

    static SharedPreferences store(Context context) {
        return context.getSharedPreferences("stand-in.google_sign_in", Context.MODE_PRIVATE);
    }
}
