package com.soldevel.passport.xdsdk.permission;

import android.app.Activity;

// TODO(issue 6)
public class PermissionsActivity extends Activity {
    public static void startActivityForResult(Activity activity, boolean showAlert, boolean necessary, int requestCode, String[] permissions) {
    }
}
