/*
 * Checks the traffic-control queue that XDTrafficControl.check runs against the server for an app
 * id. The result comes back through a Callback as finished, failed with a message, or canceled.
 * setUp starts the server, builds a plain Activity to host the queue dialog, and records each
 * callback in events, so a test can assert the exact sequence. fillPeriod sends two direct check
 * requests, so the test's own check has to wait behind a dialog.
 */
package com.xd.sdk.trafficcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;
import support.Await;

@RunWith(RobolectricTestRunner.class)
public class XDTrafficControlTest {
    private static final String APP = "10001";
    /**
     * A new instance of the test class, with an empty list, is made for each test, so events holds
     * only that test's callbacks.
     */
    private final List<String> events = new ArrayList<>();
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        XDTrafficControl.setCallback(new XDTrafficControl.Callback() {
            @Override
            public void onQueueingFinished() {
                events.add("finished");
            }

            @Override
            public void onQueueingFailed(String msg) {
                events.add("failed " + msg);
            }

            @Override
            public void onQueueingCanceled() {
                events.add("canceled");
            }
        });
        // Let the queue start a fresh period.
        Thread.sleep(1100);
    }

    /** Other players take this period's places, so the next one waits. */
    private static void fillPeriod() throws Exception {
        for (int i = 0; i < 2; i++) {
            // Each plain request takes a place in the current period, so the two together fill it.
            try (InputStream in = new URL("https://traffic-control.example/traffic_control/check?appid=" + APP + "&origin_time=-1").openStream()) {
                in.readAllBytes();
            }
        }
    }

    private void checkUntilDialog() {
        XDTrafficControl.check(activity, APP);
        // The wait holds until a dialog exists and is showing, so callers can take it as the queue
        // dialog.
        Await.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    }

    private void checkUntilAnswer(String appid) {
        XDTrafficControl.check(activity, appid);
        // The wait returns at the first callback; tests then check that it is the only one.
        Await.until(() -> !events.isEmpty());
    }

    @Test
    public void admittedPlayerFinishesAtOnce() {
        checkUntilAnswer(APP);
        assertEquals("[finished]", events.toString());
    }

    @Test
    public void waitingPlayerSeesTheDialogThenFinishes() throws Exception {
        fillPeriod();
        checkUntilDialog();
        // No callback arrives while the dialog is waiting.
        assertTrue(events.isEmpty());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Await.until(() -> !events.isEmpty());
        assertEquals("[finished]", events.toString());
        // The dialog is closed once the queue reports finished.
        assertTrue(!dialog.isShowing());
    }

    @Test
    public void unknownAppFails() {
        // The server does not know this app id, so exactly one callback arrives: a failure whose
        // message names the unknown appid.
        checkUntilAnswer("20002");
        assertEquals(1, events.size());
        assertTrue(events.get(0), events.get(0).startsWith("failed") && events.get(0).contains("unknown appid"));
    }

    @Test
    public void cancelButtonEndsInCanceled() throws Exception {
        fillPeriod();
        checkUntilDialog();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button cancels the wait.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Await.until(() -> !events.isEmpty());
        // The dialog's own wait ran out meanwhile; nothing follows the cancel.
        Await.pass(1500);
        // Only the cancel is recorded; no finished or failed event follows it.
        assertEquals("[canceled]", events.toString());
    }
}
