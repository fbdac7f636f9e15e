package com.soldevel.passport.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.soldevel.passport.xdsdk.CometOptions;
import com.soldevel.passport.xdsdk.CometUtility;
import com.soldevel.passport.xdsdk.Constants;
import com.soldevel.passport.xdsdk.fragment.XDWayLoginActivity;
import com.soldevel.passport.xdsdk.utils.SP;
import com.soldevel.passport.xdsdk.utils.Utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

import standin.Passport;
import standin.PlayKey;
import support.Game;

@RunWith(RobolectricTestRunner.class)
public class SDKTxwyPassportTest {
    @After
    public void tearDown() {
        // The Passport fields are static, so without this reset one test's flags would carry into
        // the next.
        Passport.reset();
    }

    /** The app, the device and /init's flags are saved; the language is applied. */
    @Test
    public void setAppInfoSavesTheAppAndTheServerFlags() throws Exception {
        Passport.thirdpay = 2;
        Passport.webPaymentLevel = 30;
        Passport.gdpr = "1";
        Activity game = Game.start().activity;
        assertEquals(Game.APP_ID, SP.getString(game, Constants.APPID, ""));
        assertEquals(Game.APP_KEY, SP.getString(game, Constants.APPKEY, ""));
        // gateway-1 is the same value that appears in the tracker's init line in AnalyticsTest.
        assertEquals("gateway-1", SP.getString(game, Constants.FUID, ""));
        assertTrue(!SP.getString(game, Constants.DEVICEID, "").isEmpty());
        assertEquals(PlayKey.PUBLIC, CometUtility.getIABPubkey(game));
        assertEquals(2, SP.getInt(game, Constants.THIRD_PAY, 0));
        assertEquals(30, SP.getInt(game, Constants.WEB_PAYMENT_LEVEL, 0));
        // gdpr set to "1" above is what makes the terms needed here.
        assertTrue(Utils.isNeedTerms(game));
        // The code "jp" is saved as given, while CometOptions.lang takes Locale.JAPANESE.
        SDKTxwyPassport.setLanguage(game, "jp");
        assertEquals("jp", SP.getString(game, Constants.LANGUAGE, ""));
        assertEquals(Locale.JAPANESE, CometOptions.lang);
    }

    @Test
    public void updatePromptOpensTheUpdatePage() throws Exception {
        Passport.updateCode = 1;
        Activity game = Game.start().activity;
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(Passport.updateMsg, shadowOf(prompt).getMessage().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs what the click posted, so the started page can be read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent page = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(Passport.updateUrl, page.getDataString());
    }

    @Test
    public void passportInfoIsNullBeforeSignIn() throws Exception {
        assertNull(SDKTxwyPassport.getPassportInfo(Game.start().activity));
    }

    /** After signOut there is no passport, and the next sign-in opens the sign-in screen. */
    @Test
    public void signOutClearsTheSession() throws Exception {
        Game game = Game.start();
        game.signInAsGuest();
        SDKTxwyPassport.signOut(game.activity);
        assertNull(SDKTxwyPassport.getPassportInfo(game.activity));
        // The saved SID reads back empty after signOut.
        assertEquals("", SP.getString(game.activity, Constants.SID, ""));
        // With no session left, signIn starts the XDWayLoginActivity screen, which the next line
        // checks.
        SDKTxwyPassport.signIn(game.activity, () -> game.signIns++);
        assertEquals(XDWayLoginActivity.class.getName(), shadowOf(game.activity).getNextStartedActivity().getComponent().getClassName());
    }
}
