/*
 * Checks that the Firebase message switch reads as on for a fresh activity, and that after it is
 * set off and then on again, each read returns the value written last.
 */
package com.soldevel.passport.sdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.zenlelix.RODevelop.UnitySavePicActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageSwitchTest {
    @Test
    public void theSwitchReadsBackWhatWasSetAndIsOnByDefault() {
        Activity activity = Robolectric.buildActivity(UnitySavePicActivity.class).setup().get();
        // Nothing has been written yet, so this reads the default.
        assertTrue(SDKTxwyPassport.isFirbaseMessageSwitchOpen(activity));
        SDKTxwyPassport.firebaseMessageSwitch(activity, false);
        assertFalse(SDKTxwyPassport.isFirbaseMessageSwitchOpen(activity));
        SDKTxwyPassport.firebaseMessageSwitch(activity, true);
        assertTrue(SDKTxwyPassport.isFirbaseMessageSwitchOpen(activity));
    }
}
