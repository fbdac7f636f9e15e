package com.soldevel.passport.sdk;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import support.Settings;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** What the TyrantDB stand-in was given. */
    private static List<String> tracked() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TyrantdbGameTracker")) {
            lines.add(item.msg);
        }
        return lines;
    }

    private void trackAll() {
        SDKTxwyPassport.trackAccount(activity, "s1", 12);
        SDKTxwyPassport.evtCompletedTutorial(activity);
        SDKTxwyPassport.evtUnlockedAchievement(activity);
        SDKTxwyPassport.evtTrack(activity, "boss_down");
    }

    @Test
    public void eventsReachTheTrackerWhenItsIdIsSet() {
        Settings.set("txwysdk_tyrant", "tyrant-app-1");
        trackAll();
        assertEquals("[setServer s1, setLevel 12, onEvent completed_tutorial, onEvent unlocked_achievement, onEvent boss_down]",
                tracked().toString());
    }

    @Test
    public void withoutTheIdNothingIsTracked() {
        trackAll();
        assertEquals("[]", tracked().toString());
    }
}
