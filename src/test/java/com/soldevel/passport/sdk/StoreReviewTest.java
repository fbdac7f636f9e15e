/*
 * Tests storeReview's alert. Its positive, neutral and negative buttons call the listener's
 * review, wait and refuse methods, and the clicks list records their order. The storeReview helper
 * reports whether a new dialog appeared, which is how tests see that a later call stayed silent.
 * Review opens the app's page on the store and silences later calls; wait lets the alert come
 * back; refuse silences it. A false txwy_store_review_need_alert setting skips the alert and opens
 * the store directly. After XDHelper.showReviewAlert has shown the alert, the game's call shows it
 * again only once the stored STORE_REVIEW value is 3.
 */
package com.soldevel.passport.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.soldevel.passport.xdsdk.Constants;
import com.soldevel.passport.xdsdk.XDHelper;
import com.soldevel.passport.xdsdk.utils.SP;
import com.zenlelix.RODevelop.UnitySavePicActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import support.Settings;

@RunWith(RobolectricTestRunner.class)
public class StoreReviewTest {
    /**
     * Records which listener method each click reached, in order, e.g. "[wait, refuse]".
     */
    private final List<String> clicks = new ArrayList<>();
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(UnitySavePicActivity.class).setup().get();
    }

    /** Calls storeReview; true when it showed the alert. */
    private boolean storeReview() {
        // Counts the dialogs already shown, so only a dialog added by this call counts, because
        // earlier dialogs in the same test stay in the list.
        int shown = ShadowDialog.getShownDialogs().size();
        SDKTxwyPassport.storeReview(activity, new SDKTxwyPassport.storeReviewListener() {
            @Override
            public void onClickReview() {
                clicks.add("review");
            }

            @Override
            public void onClickWait() {
                clicks.add("wait");
            }

            @Override
            public void onClickRefuse() {
                clicks.add("refuse");
            }
        });
        // The alert may be posted to the main looper, so the looper runs before the dialogs are
        // counted again.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getShownDialogs().size() > shown;
    }

    private void click(int button) {
        // Runs the looper after the click, so the listener callback and any store launch have
        // happened before the test checks them.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertStorePageOpened() {
        Intent market = shadowOf(activity).getNextStartedActivity();
        // The market URI uses the app's id, txwy.xdsdk, and the intent is pinned to the Play Store
        // package.
        assertEquals("market://details?id=txwy.xdsdk", market.getDataString());
        assertEquals("com.android.vending", market.getPackage());
    }

    @Test
    public void reviewOpensTheStoreAndSilencesTheNextCall() {
        assertTrue(storeReview());
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("[review]", clicks.toString());
        assertStorePageOpened();
        // After review, a second call shows no alert.
        assertFalse(storeReview());
    }

    @Test
    public void waitAsksAgainAndRefuseSilences() {
        storeReview();
        click(AlertDialog.BUTTON_NEUTRAL);
        assertTrue(storeReview());
        click(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("[wait, refuse]", clicks.toString());
        // Neither wait nor refuse opened the store.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        assertFalse(storeReview());
    }

    @Test
    public void withoutAlertTheStorePageOpensDirectly() {
        // With the alert turned off, storeReview shows no dialog but still starts the store
        // intent.
        Settings.set("txwy_store_review_need_alert", "false");
        assertFalse(storeReview());
        assertStorePageOpened();
    }

    /** Once the SDK has shown the alert by itself, the game's call stays silent unless the server says 3. */
    @Test
    public void afterTheSdksOwnAlertOnlyValueThreeShowsIt() {
        // The SDK's own alert; clicking its neutral button dismisses it without review or refuse.
        XDHelper.showReviewAlert(activity, false);
        click(DialogInterface.BUTTON_NEUTRAL);
        assertFalse(storeReview());
        // Writing 3 to STORE_REVIEW plays the server's answer that lets the game's call show the
        // alert again.
        SP.putInt(activity, Constants.STORE_REVIEW, 3);
        assertTrue(storeReview());
    }
}
