/*
 * Robolectric tests of PermissionUtil's request flow as the game drives it. setUp builds a
 * UnitySavePicActivity and registers a listener that records each callback as one "requestCode
 * permission grantResult notRemind" string in heard. A request first shows the game's own dialog.
 * Agreeing to it starts the platform permission screen, which answerPermission answers. A denial
 * then brings a rationale dialog, and a second denial brings a settings dialog, unless the
 * PERMISSIONTAG preferences already hold a refusal.
 */
package com.xd.util;

import static com.zenlelix.RODevelop.UnitySavePicActivityTest.answerPermission;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.zenlelix.RODevelop.UnitySavePicActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionUtilTest {
    /**
     * JUnit makes a new instance for each test, so every test starts with an empty list.
     */
    private final List<String> heard = new ArrayList<>();
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(UnitySavePicActivity.class).setup().get();
        PermissionUtil.initListener(new PermissionUtilListener() {
            @Override
            public void onRequestPermissionsResult(int requestCode, String permission, int grantResult, boolean notRemind) {
                heard.add(requestCode + " " + permission + " " + grantResult + " " + notRemind);
            }
        });
    }

    /**
     * Idles the main looper first so that a dialog posted there gets shown; if no dialog was ever
     * shown, getLatestAlertDialog returns null and the isShowing call fails.
     */
    private static AlertDialog shownDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling after the click lets work posted by the button's handler, such as starting the
        // permission screen, run before the test looks for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The script asks for the camera; the player agrees to the game's own dialog first. */
    private static void askCamera() {
        // Returns false because the camera is not granted yet; the dialog shown by this call is
        // the one pressed next.
        assertFalse(PermissionUtil.RequestPermissionsCamera(false));
        press(shownDialog(), DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void grantReachesListenerDenialsShowRationaleThenSettings() {
        assertFalse(PermissionUtil.RequestPermissionsAudio(false));
        press(shownDialog(), DialogInterface.BUTTON_POSITIVE);
        // Granting it in the shadow as well makes the app's own permission check agree with the
        // granted answer delivered next.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        answerPermission(activity, PackageManager.PERMISSION_GRANTED);
        // Exactly one callback, with grant result 0 (PERMISSION_GRANTED).
        assertEquals(Arrays.asList("456 android.permission.RECORD_AUDIO 0 true"), heard);

        askCamera();
        answerPermission(activity, PackageManager.PERMISSION_DENIED);
        AlertDialog rationale = shownDialog();
        assertTrue(shadowOf(rationale).getMessage().toString().startsWith("撮影した写真を保存するには"));
        press(rationale, DialogInterface.BUTTON_POSITIVE);
        answerPermission(activity, PackageManager.PERMISSION_DENIED);
        AlertDialog settings = shownDialog();
        assertEquals("設定する", settings.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The two camera denials added no callback, so only the earlier audio grant is in the
        // list.
        assertEquals(1, heard.size());
    }

    @Test
    public void grantedPermissionIsToldAtOnceWithoutDialog() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        assertTrue(PermissionUtil.RequestPermissionsAccount(false));
        // Already granted, so the call returns true and the listener hears it at once, before any
        // looper idling.
        assertEquals(Arrays.asList("345 android.permission.GET_ACCOUNTS 0 true"), heard);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void stateTellsGrantedAskableAndBlocked() {
        // Not granted and no rationale flag gives 3; with the flag set it gives 2; once granted it
        // gives 1.
        assertEquals(3, PermissionUtil.GetPermissionState(Manifest.permission.CAMERA));
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        assertEquals(2, PermissionUtil.GetPermissionState(Manifest.permission.CAMERA));
        assertFalse(PermissionUtil.hasPermission(Manifest.permission.CAMERA));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertEquals(1, PermissionUtil.GetPermissionState(Manifest.permission.CAMERA));
        assertTrue(PermissionUtil.hasPermission(Manifest.permission.CAMERA));
    }

    @Test
    public void refusedInAnEarlierRunGoesStraightToSettingsWhichOpensOrEndsTheGame() {
        // A stored true under the camera's permission name makes the first denial skip the
        // rationale, so the dialog pressed below is the settings one.
        activity.getSharedPreferences("PERMISSIONTAG", Activity.MODE_PRIVATE).edit()
                .putBoolean(Manifest.permission.CAMERA, true).commit();
        askCamera();
        answerPermission(activity, PackageManager.PERMISSION_DENIED);
        press(shownDialog(), DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The data is "package:" followed by the app's package name.
        assertEquals(Uri.parse("package:txwy.xdsdk"), settings.getData());
        assertTrue(activity.isFinishing());

        // The next request's permission screen is started from this newer activity, so
        // answerPermission must target again and not activity.
        Activity again = Robolectric.buildActivity(UnitySavePicActivity.class).setup().get();
        askCamera();
        answerPermission(again, PackageManager.PERMISSION_DENIED);
        // Declining the settings dialog also finishes the activity.
        press(shownDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(again.isFinishing());
    }
}
