/*
 * Calls the sign-in model behind CometPassport directly on an opened sign-in screen, instead of
 * tapping buttons, for guest, phone-number, device and clipboard test-token sign-in. Each test
 * starts its own Game and waits with game.awaitSignIns on the running count of completed sign-ins.
 * Correct verify codes are read back from Passport.codeSentTo or Game.textCodeTo, and only the
 * literal "wrong" is typed as a bad one. tearDown resets Passport so that settings a test changes
 * do not carry over into the next.
 */
package com.soldevel.passport.xdsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.soldevel.passport.sdk.SDKTxwyPassport;
import com.soldevel.passport.sdk.SDKTxwyPassportInfo;
import com.soldevel.passport.xdsdk.fragment.XDWayLoginActivity;
import com.soldevel.passport.xdsdk.utils.SP;
import com.soldevel.passport.xdsdk.utils.Utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import standin.Accounts;
import standin.Passport;
import support.Await;
import support.Game;

/** Guest, phone-number, device and test-token sign-in, as the sign-in screen asks for them. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    @After
    public void tearDown() {
        Passport.reset();
    }

    private static void awaitToast(String text) {
        Await.until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void guestSignsIn() throws Exception {
        Game game = Game.start();
        XDWayLoginActivity screen = game.signInScreen();
        // A device's first guest signs in with an empty code. The next test shows a later guest on
        // the same device being asked for one.
        CometPassport.model().signWithGuest(screen, "", "");
        game.awaitSignIns(1);
        SDKTxwyPassportInfo info = SDKTxwyPassport.getPassportInfo(game.activity);
        assertTrue(info.isGuest && info.uid > 0 && !info.sid.isEmpty());
        assertFalse("the first-time alert is not shown again", Utils.alertGuest(game.activity));
        // A successful sign-in finishes the sign-in screen, which hands control back to the game.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void anotherNewGuestOfTheDeviceTypesTheVerifyCode() throws Exception {
        Game game = Game.start();
        // After one guest has signed in on this device, a new guest call asks for a verify code
        // instead of signing in. The listener records each such request.
        int first = game.signInAsGuest();
        SDKTxwyPassport.signOut(game.activity);
        XDWayLoginActivity screen = game.signInScreen();
        List<Boolean> asked = new ArrayList<>();
        CometPassport.model().setIVerifyListener(asked::add);
        CometPassport.model().signWithGuest(screen, "", "");
        // Only the first call, which has no code, reaches the listener; the later calls carry a
        // code.
        Await.until(() -> asked.size() == 1);
        CometPassport.model().signWithGuest(screen, "wrong", "");
        awaitToast("Wrong verify code");
        // This is the code the server sent for this device id, so this call passes. It makes a new
        // guest, whose uid differs from the first.
        CometPassport.model().signWithGuest(screen, Passport.codeSentTo(DeviceHelper.getDeviceID(screen)), "");
        game.awaitSignIns(2);
        assertNotEquals(first, SDKTxwyPassport.getPassportInfo(game.activity).uid);
    }

    @Test
    public void phoneNumberSignsInWithTheCodeSent() throws Exception {
        Game game = Game.start();
        // The remainder of nanoTime gives a number not yet used in this run. A remainder of 456789
        // gives "0912456789"; a smaller one gives a shorter number.
        String number = "0912" + System.nanoTime() % 1000000;
        // The code texted to the number is fetched before the screen opens, so the third call can
        // use it.
        String code = Game.textCodeTo(number);
        XDWayLoginActivity screen = game.signInScreen();
        CometPassport.model().signInWithPhoneNumber(screen, number, "wrong");
        awaitToast("Wrong verify code");
        CometPassport.model().signInWithPhoneNumber(screen, number, code);
        game.awaitSignIns(1);
        assertTrue(SDKTxwyPassport.getPassportInfo(game.activity).isBindPhoneNum);
        // A successful phone sign-in marks the passport as bound to a phone and saves the number
        // under PHONENUMBER.
        assertEquals(number, SP.getString(game.activity, Constants.PHONENUMBER, ""));
    }

    /** The device signs in to its own account each time. */
    @Test
    public void deviceSignsInToItsAccount() throws Exception {
        Game game = Game.start();
        CometPassport.model().signWithDevice(game.signInScreen());
        game.awaitSignIns(1);
        int uid = SDKTxwyPassport.getPassportInfo(game.activity).uid;
        SDKTxwyPassport.signOut(game.activity);
        CometPassport.model().signWithDevice(game.signInScreen());
        game.awaitSignIns(2);
        // The same uid after a sign-out shows that the device's account is found again, not
        // created anew.
        assertEquals(uid, SDKTxwyPassport.getPassportInfo(game.activity).uid);
    }

    /** The tester copies a test token; the sign-in screen signs in with it. */
    @Test
    public void testTokenFromTheClipboardSignsIn() throws Exception {
        Game game = Game.start();
        Accounts.Account tester = Accounts.create("tester" + System.nanoTime());
        // The pid is filled in before testToken reads the account.
        tester.pid = "p" + tester.uid;
        ClipboardManager clipboard = (ClipboardManager) game.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("token", Passport.testToken(tester)));
        XDWayLoginActivity screen = game.signInScreen();
        // The token goes through the clipboard and Utils.getClipboardContent, the same source the
        // screen's logo uses in XDWayLoginActivityTest.
        CometPassport.model().testTokenSignin(screen, Utils.getClipboardContent(screen));
        game.awaitSignIns(1);
        assertEquals(tester.uid, SDKTxwyPassport.getPassportInfo(game.activity).uid);
    }
}
