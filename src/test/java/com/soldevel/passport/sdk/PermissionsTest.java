package com.soldevel.passport.sdk;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.INTERNET;
import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Looper;
import android.provider.Settings;

import com.soldevel.passport.xdsdk.Constants;
import com.soldevel.passport.xdsdk.permission.PermissionsActivity;
import com.soldevel.passport.xdsdk.utils.SP;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** The permission screen started for the request code. */
    private PermissionsActivity openScreen(int requestCode) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        return Robolectric.buildActivity(PermissionsActivity.class, started.intent).setup().get();
    }

    /** The player answers the platform's request. */
    private static void answer(PermissionsActivity screen, String permission, boolean grant) {
        assertArrayEquals(new String[] {permission}, shadowOf(screen).getLastRequestedPermission().requestedPermissions);
        shadowOf(screen).clearNextStartedActivities();
        if (grant) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        }
        screen.onRequestPermissionsResult(0, new String[] {permission},
                new int[] {grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    }

    private static void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aLackingPermissionOpensTheScreenWhoseAnswerReturnsToTheRequestCode() {
        SDKTxwyPassport.requstPermissionForResult(activity, CAMERA, 7, false);
        PermissionsActivity screen = openScreen(7);
        answer(screen, CAMERA, true);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());

        SDKTxwyPassport.requstPermissionForResult(activity, RECORD_AUDIO, 8, false);
        screen = openScreen(8);
        answer(screen, RECORD_AUDIO, false);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());

        SDKTxwyPassport.requstPermissionForResult(activity, CAMERA, 9, false);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    /** The manifest's dangerous permissions, after an alert shown once; a necessary one denied is offered in the settings. */
    @Test
    public void theAlertComesOnceAndANecessaryDenialOffersTheSettings() {
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        pm.getInternalMutablePackageInfo(activity.getPackageName()).requestedPermissions = new String[] {INTERNET, CAMERA};
        for (String name : new String[] {INTERNET, CAMERA}) {
            PermissionInfo info = new PermissionInfo();
            info.name = name;
            info.protectionLevel = name.equals(CAMERA) ? PermissionInfo.PROTECTION_DANGEROUS : PermissionInfo.PROTECTION_NORMAL;
            pm.addPermissionInfo(info);
        }
        SDKTxwyPassport.startPermissionsAlert(activity, 3, true);
        PermissionsActivity screen = openScreen(3);
        assertTrue(SP.getBoolean(activity, Constants.HAS_SHOW_PERMISSIONS_ALERT, false));
        SDKTxwyPassport.startPermissionsAlert(activity, 3, true);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        click(AlertDialog.BUTTON_POSITIVE);
        answer(screen, CAMERA, false);
        click(AlertDialog.BUTTON_POSITIVE);
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }
}
