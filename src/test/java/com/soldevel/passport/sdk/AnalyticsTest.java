package com.soldevel.passport.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.pm.PackageManager;

import com.soldevel.passport.xdsdk.Constants;
import com.soldevel.passport.xdsdk.utils.SP;
import com.zenlelix.RODevelop.UnitySavePicActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import support.Settings;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    /** What the TyrantDB stand-in was given. */
    private static List<String> tracked() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TyrantdbGameTracker")) {
            lines.add(item.msg);
        }
        return lines;
    }

    /** The game's activity comes up, tracks the player's account and events, then goes to the background. */
    private static UnitySavePicActivity play() {
        ActivityController<UnitySavePicActivity> game = Robolectric.buildActivity(UnitySavePicActivity.class).setup();
        UnitySavePicActivity activity = game.get();
        SDKTxwyPassport.trackAccount(activity, "s1", 12);
        SDKTxwyPassport.evtCompletedTutorial(activity);
        SDKTxwyPassport.evtUnlockedAchievement(activity);
        SDKTxwyPassport.evtTrack(activity, "boss_down");
        game.pause().stop();
        return activity;
    }

    @Test
    public void eventsAndTheGamesLifecycleReachTheTrackerWhenItsIdIsSet() {
        Settings.set("txwysdk_tyrant", "tyrant-app-1");
        play();
        assertEquals("[onResume com.zenlelix.RODevelop.UnitySavePicActivity, setServer s1, setLevel 12, onEvent completed_tutorial, "
                + "onEvent unlocked_achievement, onEvent boss_down, onStop com.zenlelix.RODevelop.UnitySavePicActivity]", tracked().toString());
    }

    @Test
    public void withoutTheIdNothingIsTrackedAndPermissionResultsStillReachTheSdk() {
        UnitySavePicActivity activity = play();
        assertEquals("[]", tracked().toString());
        activity.onRequestPermissionsResult(5, new String[] {"android.permission.CAMERA"}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertFalse(SP.getString(activity, Constants.CUSTOM_DEVICE_ID, "").isEmpty());
    }
}
