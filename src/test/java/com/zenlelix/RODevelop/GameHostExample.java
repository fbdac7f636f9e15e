package com.zenlelix.RODevelop;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.soldevel.passport.sdk.SDKTxwyPassport;
import com.soldevel.passport.sdk.SDKTxwyPassportInfo;
import com.soldevel.passport.xdsdk.CometUtility;
import com.soldevel.passport.xdsdk.fragment.XDWayLoginActivity;
import com.unity3d.player.UnityPlayer;
import com.xd.util.PermissionUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

import standin.StandInServer;
import support.Await;

/**
 * The game's host example: the host launches the game's activity (Robolectric stands in for the
 * device), then the Unity scripts' part: call its helpers and print what comes back.
 * Run with: mvn test -Dtest=GameHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class GameHostExample {
    @Test
    public void run() throws Exception {
        StandInServer.start();
        UnitySavePicActivity activity = Robolectric.buildActivity(UnitySavePicActivity.class).setup().get();

        System.out.println("package: " + UnitySavePicActivity.GetPackageName());
        System.out.println("screen brightness: " + activity.GetSysScreenBrightness());
        System.out.println("config.properties: " + Arrays.toString(activity.GetAllKeyValueFromApkToolWriting()));
        System.out.println("camera permission state: " + PermissionUtil.GetPermissionState(Manifest.permission.CAMERA));
        System.out.println("copy to clipboard: " + Clipboard.CopyToClipBoard("party code 42"));
        UnitySavePicActivity.getNextIpByGroupName("game", "AliGate");
        Await.until(() -> !ShadowLog.getLogsForTag(UnityPlayer.TAG).isEmpty());
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            System.out.println("to Unity: " + item.msg);
        }

        // The passport: set the SDK up, the player signs in as a guest on the sign-in screen, print the passport.
        SDKTxwyPassport.setAppInfo(activity, "10001", "stand-in-app-key-10001", "gateway-1", "en");
        Await.until(() -> !CometUtility.getIABPubkey(activity).isEmpty());
        boolean[] signedIn = {false};
        SDKTxwyPassport.signIn(activity, () -> signedIn[0] = true);
        XDWayLoginActivity screen = Robolectric.buildActivity(XDWayLoginActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        screen.findViewById(screen.getResources().getIdentifier("iv_guest_login", "id", screen.getPackageName())).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // first guest: go on
        Await.until(() -> signedIn[0]);
        SDKTxwyPassportInfo info = SDKTxwyPassport.getPassportInfo(activity);
        System.out.println("passport: uid " + info.uid + ", uname " + info.uname + ", guest " + info.isGuest + ", sid " + info.sid);
    }
}
