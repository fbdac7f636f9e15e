/*
 * Asks for the permissions passed to startActivityForResult, optionally after a non-cancelable
 * alert whose OK button starts the request; showing that alert records HAS_SHOW_PERMISSIONS_ALERT.
 * When the answers arrive, the screen finishes at once if the request is optional or fully
 * granted. A necessary request still missing any permission offers the app's settings page or a
 * cancel. Every path ends in done(), which rechecks the grants and returns RESULT_OK only when all
 * are granted, else RESULT_CANCELED.
 */
package com.soldevel.passport.xdsdk.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;

import com.soldevel.passport.xdsdk.Constants;
import com.soldevel.passport.xdsdk.XDHelper;
import com.soldevel.passport.xdsdk.utils.SP;

/**
 * The screen that asks the player for permissions, after an alert that tells why when asked. It
 * returns RESULT_OK when all are granted, else RESULT_CANCELED, to the caller's request code. A
 * necessary permission that is denied is offered in the app's settings first.
 */
public class PermissionsActivity extends Activity {
    private static final String EXTRA_SHOW_ALERT = "show_alert";
    private static final String EXTRA_NECESSARY = "necessary";
    private static final String EXTRA_PERMISSIONS = "permissions";
    /**
     * Request codes for this screen's own requests; neither code is checked when its result comes
     * back.
     */
    private static final int REQUEST_PERMISSIONS = 0;
    private static final int REQUEST_SETTINGS = 1;

    /**
     * The permissions array travels in the intent, and request() and done() both read it back from
     * there.
     */
    public static void startActivityForResult(Activity activity, boolean showAlert, boolean necessary, int requestCode, String[] permissions) {
        Intent intent = new Intent(activity, PermissionsActivity.class);
        intent.putExtra(EXTRA_SHOW_ALERT, showAlert);
        intent.putExtra(EXTRA_NECESSARY, necessary);
        intent.putExtra(EXTRA_PERMISSIONS, permissions);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the alert, the permission request starts at once.
        if (!getIntent().getBooleanExtra(EXTRA_SHOW_ALERT, false)) {
            request();
            return;
        }
        // The flag is saved as soon as the alert is shown, before the player taps OK.
        SP.putBoolean(this, Constants.HAS_SHOW_PERMISSIONS_ALERT, true);
        new AlertDialog.Builder(this)
                .setMessage(XDHelper.getIdentifier(this, "PERMISSIONS_ALERT_MESSAGE", "string"))
                .setPositiveButton(XDHelper.getIdentifier(this, "PERMISSIONS_ALERT_OK", "string"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        request();
                    }
                })
                .setCancelable(false)
                .show();
    }

    private String[] permissions() {
        return getIntent().getStringArrayExtra(EXTRA_PERMISSIONS);
    }

    private void request() {
        ActivityCompat.requestPermissions(this, permissions(), REQUEST_PERMISSIONS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Checks the intent's permissions instead of the callback's arrays, so the decision
        // follows the current grants. For a necessary pair where one permission is denied, the
        // settings alert appears.
        if (!getIntent().getBooleanExtra(EXTRA_NECESSARY, false) || !new PermissionsChecker(this).lacksPermissions(permissions())) {
            done();
            return;
        }
        new AlertDialog.Builder(this)
                .setMessage(XDHelper.getIdentifier(this, "PERMISSIONS_SETTINGS_MESSAGE", "string"))
                .setPositiveButton(XDHelper.getIdentifier(this, "PERMISSIONS_SETTINGS", "string"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens this app's details page in the system settings; whatever it
                        // returns arrives in onActivityResult.
                        startActivityForResult(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", getPackageName(), null)), REQUEST_SETTINGS);
                    }
                })
                .setNegativeButton(XDHelper.getIdentifier(this, "PERMISSIONS_CANCEL", "string"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        done();
                    }
                })
                .setCancelable(false)
                .show();
    }

    /** Back from the app's settings: whatever the player allowed there. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Neither code is read; done() checks the grants directly.
        done();
    }

    private void done() {
        // RESULT_CANCELED if any permission is still missing, else RESULT_OK, which is also the
        // answer for an empty array.
        setResult(new PermissionsChecker(this).lacksPermissions(permissions()) ? RESULT_CANCELED : RESULT_OK);
        finish();
    }
}
