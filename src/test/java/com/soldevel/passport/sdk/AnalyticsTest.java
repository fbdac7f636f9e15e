package com.soldevel.passport.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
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

import support.Game;
import support.Settings;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    private static final String GAME = "com.zenlelix.RODevelop.UnitySavePicActivity";

    /** What the TyrantDB stand-in was given. */
    private static List<String> tracked() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TyrantdbGameTracker")) {
            lines.add(item.msg);
        }
        return lines;
    }

    private static void trackEvents(Activity activity) {
        SDKTxwyPassport.trackAccount(activity, "s1", 12);
        SDKTxwyPassport.evtCompletedTutorial(activity);
        SDKTxwyPassport.evtUnlockedAchievement(activity);
        SDKTxwyPassport.evtTrack(activity, "boss_down");
    }

    /** The game's activity comes up, the game tracks its events, then the activity goes to the background. */
    private static UnitySavePicActivity play() {
        // setup takes the activity through create, start and resume, which gives the onResume
        // line; pause and stop then give the onStop line.
        ActivityController<UnitySavePicActivity> game = Robolectric.buildActivity(UnitySavePicActivity.class).setup();
        trackEvents(game.get());
        game.pause().stop();
        return game.get();
    }

    @Test
    public void theStartSignInAndEventsReachTheTrackerWhenItsIdIsSet() throws Exception {
        Settings.set("txwysdk_tyrant", "tyrant-app-1");
        Game game = Game.start();
        int uid = game.signInAsGuest();
        trackEvents(game.activity);
        // Expected order: resume, init with the app id and gateway, the signed-in user, server and
        // level from trackAccount, then the three events as sent.
        assertEquals("[onResume " + GAME + ", init tyrant-app-1 gateway-1, setUser " + uid + ", setServer s1, setLevel 12, "
                + "onEvent completed_tutorial, onEvent unlocked_achievement, onEvent boss_down]", tracked().toString());
    }

    @Test
    public void theGamesOwnLifecycleReachesTheTracker() {
        Settings.set("txwysdk_tyrant", "tyrant-app-1");
        play();
        List<String> tracked = tracked();
        // Only the first and last lines are compared; anything logged between them is not checked.
        assertEquals("[onResume " + GAME + ", onStop " + GAME + "]", List.of(tracked.get(0), tracked.get(tracked.size() - 1)).toString());
    }

    @Test
    public void withoutTheIdNothingIsTrackedAndPermissionResultsStillReachTheSdk() {
        // No Settings.set here, so the tracker id is unset for this test.
        UnitySavePicActivity activity = play();
        assertEquals("[]", tracked().toString());
        activity.onRequestPermissionsResult(5, new String[] {"android.permission.CAMERA"}, new int[] {PackageManager.PERMISSION_GRANTED});
        // A non-empty custom device id afterwards shows that the permission result reached the
        // SDK.
        assertFalse(SP.getString(activity, Constants.CUSTOM_DEVICE_ID, "").isEmpty());
    }
}
