// Stand-in for Google Sign-In's GoogleSignInClient (sign-in service): see GoogleSignIn.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

public class GoogleSignInClient {
    private final Context context;

    GoogleSignInClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public Intent getSignInIntent() {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
    }

    /**
     * Returns no Task, unlike the SDK; it only clears the stored account.
     */
    public void signOut() {
        GoogleSignIn.store(context).edit().clear().apply();
    }
}
