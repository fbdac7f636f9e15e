package com.soldevel.passport.xdsdk;

import android.app.Activity;
import android.content.Intent;

// TODO(issue 4, providers)
public class GoogleHelper {
    public static void getUsername(Activity ctx) {
    }

    /** The format of the Google sign-in URL: host, then api. */
    public static String getGoogleApi(Activity ctx) {
        return "https://%s/%s/google";
    }

    public static void geteEmail(Activity ctx) {
    }

    public static void logout(Activity ctx) {
    }

    public static boolean onActivityResult(Activity ctx, int requestCode, int resultCode, Intent data) {
        return false;
    }
}
