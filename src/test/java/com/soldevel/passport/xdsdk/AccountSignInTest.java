/*
 * Each test starts a Game, registers through CometPassport.model().registSubmit on its sign-in
 * screen and waits on game.awaitSignIns for the running count of completed sign-ins. It then signs
 * out and signs in again, checking the stored names and getPassportInfo. The txwysdk_platform
 * setting picks the partner. On the passport a wrong password toasts the server's message. On
 * zenlelix a wrong password toasts, and the next attempt also asks for a captcha whose code comes
 * from Passport.codeSentTo. On wegames the password is sent as a plain md5, platform_uid stays the
 * same, and a network failure closes the loading dialog.
 */
package com.soldevel.passport.xdsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.soldevel.passport.sdk.SDKTxwyPassport;
import com.soldevel.passport.sdk.SDKTxwyPassportInfo;
import com.soldevel.passport.xdsdk.fragment.XDWayLoginActivity;
import com.soldevel.passport.xdsdk.utils.SP;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Passport;
import standin.StandInServer;
import support.Await;
import support.Game;
import support.Settings;
import txwy.xdsdk.R;

/** Registration and account sign-in, on the passport and on the partner platforms. */
@RunWith(RobolectricTestRunner.class)
public class AccountSignInTest {
    /**
     * The nanoTime suffix gives each run a fresh name, so registration does not hit an account
     * made by an earlier test.
     */
    private final String name = "player" + System.nanoTime() % 1000000000;
    /** The password as the account form sends it. */
    private final String password = CometUtility.md5(Game.APP_ID + "secret");

    private static void awaitToast(String text) {
        // Polls until the latest toast shows exactly this text.
        Await.until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private Game registerAndSignOut() throws Exception {
        Game game = Game.start();
        CometPassport.model().registSubmit(game.signInScreen(), name, password, "", password);
        // Waits for the registration's sign-in before signing out, so later sign-ins count from 2.
        game.awaitSignIns(1);
        SDKTxwyPassport.signOut(game.activity);
        return game;
    }

    @Test
    public void registeredAccountSignsInAndAWrongPasswordShowsTheServersMessage() throws Exception {
        Game game = registerAndSignOut();
        XDWayLoginActivity screen = game.signInScreen();
        // The wrong password is hashed the same way as the right one, so only its content differs.
        CometPassport.model().signIn(screen, name, CometUtility.md5(Game.APP_ID + "guess"), "", "", 0, "");
        awaitToast("Wrong password");
        CometPassport.model().signIn(screen, name, password, "", "", 0, "");
        // A count of 2 means the retry with the right password completed a sign-in.
        game.awaitSignIns(2);
        SDKTxwyPassportInfo info = SDKTxwyPassport.getPassportInfo(game.activity);
        assertEquals(name, info.uname);
        assertFalse(info.isGuest);
    }

    /** After a wrong password the partner also asks for the captcha, which XDCaptcha shows. */
    @Test
    public void zenlelixAccountSignsInThroughThePartnerWithItsCaptcha() throws Exception {
        Game game = Game.start();
        XDWayLoginActivity screen = game.signInScreen();
        // The platform is set after the screen opened and before the submit, so the submit goes to
        // zenlelix.
        Settings.set("txwysdk_platform", "zenlelix");
        CometPassport.model().registSubmit(screen, name, password, "", password);
        game.awaitSignIns(1);
        assertEquals(name, SP.getString(game.activity, Constants.LOGIN_UNAME, ""));
        SDKTxwyPassport.signOut(game.activity);
        // The platform is cleared while the next sign-in screen opens and set again before
        // submitting, so only the sign-in goes through the partner.
        Settings.set("txwysdk_platform", "");
        screen = game.signInScreen();
        Settings.set("txwysdk_platform", "zenlelix");
        CometPassport.model().signIn(screen, name, CometUtility.md5(Game.APP_ID + "guess"), "", "", 0, "");
        awaitToast("Wrong user name or password");
        CometPassport.model().signIn(screen, name, password, "", "", 0, "");
        // The captcha is an AlertDialog with an EditText, so the test waits for both before
        // touching it.
        Await.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && Game.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class) != null);
        AlertDialog captcha = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = Game.find(captcha.getWindow().getDecorView(), EditText.class);
        // The captcha picture is the first child of the input's parent; the wait on its drawable
        // makes sure the captcha request was sent.
        ImageView picture = (ImageView) ((ViewGroup) input.getParent()).getChildAt(0);
        Await.until(() -> picture.getDrawable() != null);
        // Takes the last captcha URL the server saw; reduce keeps the latest, and the text after
        // its first '=' is the key that codeSentTo is asked about.
        String asked = StandInServer.seen().stream().filter(url -> url.contains("/users/captcha?")).reduce((a, b) -> b).get();
        input.setText(Passport.codeSentTo("captcha " + asked.substring(asked.indexOf('=') + 1)));
        captcha.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the looper so the button's handler sends the sign-in with the code.
        shadowOf(Looper.getMainLooper()).idle();
        game.awaitSignIns(2);
        // After the partner sign-in, LAST_LOGIN_NAME holds the account name.
        assertEquals(name, SP.getString(game.activity, Constants.LAST_LOGIN_NAME, ""));
    }

    @Test
    public void wegamesAccountSignsInThroughWegames() throws Exception {
        // Both settings are in place before Game.start, so the whole game runs on wegames.
        Settings.set("txwysdk_platform", "wegames");
        Settings.set("wegames_game_code", "ro_tw");
        Game game = Game.start();
        // The wegames form gets the plain password here, unlike the passport form, which gets an
        // md5 of APP_ID plus the password.
        CometPassport.model().registSubmit(game.signInScreen(), name, "secret", "", "secret");
        game.awaitSignIns(1);
        String platformUid = SDKTxwyPassport.getPassportInfo(game.activity).platform_uid;
        SDKTxwyPassport.signOut(game.activity);
        // The wegames form sends md5 of the url-encoded password.
        CometPassport.model().signIn(game.signInScreen(), name, CometUtility.md5("secret"), "", "", 0, "");
        game.awaitSignIns(2);
        // Signing in again gives the same platform_uid that registration returned.
        assertEquals(platformUid, SDKTxwyPassport.getPassportInfo(game.activity).platform_uid);
        assertEquals(name, SP.getString(game.activity, Constants.LAST_LOGIN_NAME, ""));

        // When the network fails on the way, the loading dialog closes on the failure notice.
        StandInServer.DOWN.add("api.wegames.com.tw");
        // The finally brings the host back even if the wait fails, so later tests can still reach
        // it.
        try {
            CometPassport.model().signIn(game.signInScreen(), name, CometUtility.md5("secret"), "", "", 0, "");
            awaitToast(game.activity.getString(R.string.ERROR_NETWORD_FAILED));
        } finally {
            StandInServer.DOWN.remove("api.wegames.com.tw");
        }
        // The latest dialog is the loading dialog, which must be closed after the failure toast.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
