/*
 * Robolectric tests of the permission flow. The SDK starts PermissionsActivity for a result from
 * the game's activity, and the test builds that screen from the started intent. It then answers
 * the platform's permission request by hand and reads the result code the screen sets. One test
 * covers a single permission that is granted, denied and then already held. The other covers the
 * one-time alert over the manifest's dangerous permissions and the route to the app's settings
 * when a necessary one is denied.
 */
package com.soldevel.passport.sdk;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.GET_ACCOUNTS;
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
import com.zenlelix.RODevelop.UnitySavePicActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {
    private Activity activity;

    @Before
    public void setUp() {
        // setup runs create, start and resume, so the SDK works on a resumed activity.
        activity = Robolectric.buildActivity(UnitySavePicActivity.class).setup().get();
    }

    /** The permission screen started for the request code. */
    private PermissionsActivity openScreen(int requestCode) {
        // When nothing was started for a result, started is null and reading its request code
        // fails the test.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        return Robolectric.buildActivity(PermissionsActivity.class, started.intent).setup().get();
    }

    /** The player answers the platform's request for these permissions. */
    private static void answer(PermissionsActivity screen, boolean grant, String... permissions) {
        // The screen must have asked for exactly these permissions, in this order.
        assertArrayEquals(permissions, shadowOf(screen).getLastRequestedPermission().requestedPermissions);
        // Clears what the screen started so far, so a later getNextStartedActivity sees only what
        // this answer starts, such as the settings page.
        shadowOf(screen).clearNextStartedActivities();
        if (grant) {
            // Granting in the application shadow makes later permission checks see the permission
            // as held; the result array alone would not change that.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        }
        int[] results = new int[permissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        screen.onRequestPermissionsResult(0, permissions, results);
    }

    private static void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idling the main looper runs whatever the click posted before the test reads the next
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aLackingPermissionOpensTheScreenWhoseAnswerReturnsToTheRequestCode() {
        SDKTxwyPassport.requstPermissionForResult(activity, CAMERA, 7, false);
        PermissionsActivity screen = openScreen(7);
        answer(screen, true, CAMERA);
        // Granted, the screen ends with RESULT_OK and finishes; denied, the next request ends with
        // RESULT_CANCELED.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());

        SDKTxwyPassport.requstPermissionForResult(activity, RECORD_AUDIO, 8, false);
        screen = openScreen(8);
        answer(screen, false, RECORD_AUDIO);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());

        SDKTxwyPassport.requstPermissionForResult(activity, CAMERA, 9, false);
        // CAMERA was granted above, so asking again under code 9 starts no screen.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    /**
     * The manifest's dangerous permissions, after an alert shown once; necessary ones denied are
     * offered in the settings. Of the manifest's permissions, this device defines CAMERA and GET_ACCOUNTS.
     */
    @Test
    public void theAlertComesOnceAndANecessaryDenialOffersTheSettings() {
        // Registers CAMERA as dangerous on this device so that it counts among the manifest's
        // dangerous permissions.
        PermissionInfo camera = new PermissionInfo();
        camera.name = CAMERA;
        camera.protectionLevel = PermissionInfo.PROTECTION_DANGEROUS;
        shadowOf(activity.getPackageManager()).addPermissionInfo(camera);
        SDKTxwyPassport.startPermissionsAlert(activity, 3, true);
        PermissionsActivity screen = openScreen(3);
        // The flag is saved once the alert has been shown, which is why the second call starts
        // nothing.
        assertTrue(SP.getBoolean(activity, Constants.HAS_SHOW_PERMISSIONS_ALERT, false));
        SDKTxwyPassport.startPermissionsAlert(activity, 3, true);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // After the alert's positive button, the screen has asked for CAMERA and GET_ACCOUNTS,
        // which answer checks.
        click(AlertDialog.BUTTON_POSITIVE);
        answer(screen, false, CAMERA, GET_ACCOUNTS);
        // The denial brings another alert, and its positive button opens the app details settings
        // page.
        click(AlertDialog.BUTTON_POSITIVE);
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // Both are granted before the settings page returns, so the screen reports RESULT_OK even
        // though the settings page itself returned RESULT_CANCELED.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA, GET_ACCOUNTS);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }
}
