package com.zenlelix.RODevelop;

import android.Manifest;

import com.unity3d.player.UnityPlayer;
import com.xd.util.PermissionUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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
    }
}
