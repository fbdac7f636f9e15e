package com.soldevel.passport.xdsdk.permission;

import android.app.Activity;

// TODO(issue 6)
public class PermissionsChecker {
    public PermissionsChecker(Activity activity) {
    }

    public String[] GetPermissionsList() {
        return new String[0];
    }

    public boolean lacksPermissions(String... permissions) {
        return false;
    }
}
