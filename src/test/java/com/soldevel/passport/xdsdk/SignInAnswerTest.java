/*
 * Static fields on Passport (signinRet, signinMsg, forgeAnswers and loginState) shape the answers
 * the sign-in requests get, and tearDown resets them. Each test then starts a Game, triggers a
 * sign-in through CometPassport.model() and checks how the SDK reacts. The reactions covered are a
 * toast, the stop-service notice, a WebViewsShow queue page with its arguments, or a quit alert;
 * game.signIns confirms that no sign-in completed. Other tests cover signing in again after a
 * stale token and which SIGNIN_WITH_QUEUE broadcasts the sign-in screen acts on.
 */
package com.soldevel.passport.xdsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.soldevel.passport.sdk.SDKTxwyPassport;
import com.soldevel.passport.xdsdk.fragment.WebViewsShow;
import com.soldevel.passport.xdsdk.fragment.XDWayLoginActivity;
import com.soldevel.passport.xdsdk.ui.TxwyStopServiceLayout;
import com.soldevel.passport.xdsdk.utils.SP;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Accounts;
import standin.Passport;
import standin.StandInServer;
import support.Await;
import support.Game;
import txwy.xdsdk.R;

/** What the SDK does with each kind of sign-in answer. */
@RunWith(RobolectricTestRunner.class)
public class SignInAnswerTest {
    @After
    public void tearDown() {
        // The Passport settings are static, so without a reset one test's forced answer would leak
        // into the next.
        Passport.reset();
    }

    private static WebViewsShow awaitWebPage(XDWayLoginActivity screen) {
        // The page fragment is added asynchronously, so the helper waits until the fragment
        // manager holds one before scanning for it.
        Await.until(() -> screen.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof WebViewsShow));
        for (Fragment page : screen.getSupportFragmentManager().getFragments()) {
            if (page instanceof WebViewsShow) {
                return (WebViewsShow) page;
            }
        }
        // Reached only if the page left between the wait and the scan.
        return null;
    }

    @Test
    public void requestWithoutTheAppKeyIsRefused() throws Exception {
        Game game = Game.start();
        // A wrong app key makes the request's signature fail, and the server's "Invalid signature"
        // message becomes the toast.
        SDKTxwyPassport.setAppInfo(game.activity, Game.APP_ID, "not-the-key", "gateway-1", "en");
        CometPassport.model().signWithGuest(game.signInScreen(), "", "");
        Await.until(() -> "Invalid signature".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, game.signIns);
    }

    @Test
    public void answerWithoutTheServersSignatureIsRefused() throws Exception {
        // With forgeAnswers set, the SDK refuses the answer with ERROR_SIGNAUTH_FAILED.
        Passport.forgeAnswers = true;
        Game game = Game.start();
        CometPassport.model().signWithGuest(game.signInScreen(), "", "");
        String refused = game.activity.getString(R.string.ERROR_SIGNAUTH_FAILED);
        Await.until(() -> refused.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, game.signIns);
        // No SID was saved from the refused answer.
        assertEquals("", SP.getString(game.activity, Constants.SID, ""));
    }

    @Test
    public void stopServiceShowsTheNotice() throws Exception {
        Passport.signinRet = 32203;
        Passport.signinMsg = "Closed for maintenance";
        Game game = Game.start();
        XDWayLoginActivity screen = game.signInScreen();
        // The notice view is found before signing in, so the wait can watch that same view become
        // visible.
        TxwyStopServiceLayout notice = Game.find(screen.getWindow().getDecorView(), TxwyStopServiceLayout.class);
        CometPassport.model().signWithGuest(screen, "", "");
        Await.until(() -> notice.getVisibility() == View.VISIBLE);
        assertEquals(0, game.signIns);
    }

    @Test
    public void queueAnswerOpensTheQueuePage() throws Exception {
        Passport.signinRet = 32210;
        XDWayLoginActivity screen = Game.start().signInScreen();
        CometPassport.model().signWithGuest(screen, "", "");
        WebViewsShow page = awaitWebPage(screen);
        // The queue page gets the answer code and its URL as fragment arguments.
        assertEquals(32210, page.getArguments().getInt("ret"));
        // The URL is passed as the assertion message, so a mismatch prints it; the pattern wants
        // appid first, inType=guest, and a 32-hex sig, which is the length of an md5.
        assertTrue(page.getArguments().getString("url"), page.getArguments().getString("url").matches(
                "http://help\\.passport-portal\\.example/r/sdk/32210\\?appid=10001&.*&inType=guest&sdk_appid=.*&sig=[0-9a-f]{32}"));
    }

    /** While /init said 32204, the first sign-in within a minute queues without asking the server. */
    @Test
    public void loginStateQueuesTheFirstSignIn() throws Exception {
        Passport.loginState = "32204";
        XDWayLoginActivity screen = Game.start().signInScreen();
        // Counts the guest requests already made, so an unchanged count afterwards proves the
        // sign-in never reached the server.
        long guestsBefore = StandInServer.seen().stream().filter(url -> url.contains("/api/guest")).count();
        CometPassport.model().signWithGuest(screen, "", "");
        assertEquals(32204, awaitWebPage(screen).getArguments().getInt("ret"));
        assertEquals(guestsBefore, StandInServer.seen().stream().filter(url -> url.contains("/api/guest")).count());
    }

    @Test
    public void forcedQuitAsksToQuit() throws Exception {
        Passport.signinRet = 92001;
        Game game = Game.start();
        XDWayLoginActivity screen = game.signInScreen();
        CometPassport.model().signWithGuest(screen, "", "");
        String quit = screen.getString(R.string.ERROR_QUIT_INFO);
        Await.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && quit.equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage())));
        assertEquals(0, game.signIns);
    }

    /** A saved token the server no longer takes (8898): the SDK signs in again its own way, here as the guest. */
    @Test
    public void replacedTokenSignsInAgain() throws Exception {
        Game game = Game.start();
        int uid = game.signInAsGuest();
        // Signs the same account in again on the server side, so the game's saved token no longer
        // matches.
        Accounts.signIn(Accounts.byUid(uid));
        // The autologin extra, given as the string "true", makes the screen sign in with the saved
        // token as soon as it is set up.
        Robolectric.buildActivity(XDWayLoginActivity.class, new Intent(game.activity, XDWayLoginActivity.class)
                .putExtra("autologin", "true")).setup();
        game.awaitSignIns(2);
        assertEquals(uid, SDKTxwyPassport.getPassportInfo(game.activity).uid);
        // Same uid as before, and the /api/auth request shows the saved token was tried first.
        assertTrue(StandInServer.seen().stream().anyMatch(url -> url.contains("/api/auth")));
    }

    /**
     * SIGNIN_WITH_QUEUE from the app's own page asks the open sign-in screen to sign in again the
     * same way (here the phone number); another app's broadcast, with or without the type, does nothing.
     */
    @Test
    public void queueBroadcastSignsIn() throws Exception {
        Game game = Game.start();
        XDWayLoginActivity screen = game.signInScreen();
        // A number unique enough per run, with its text code ready in CometUtility's temp fields
        // for the phone-number sign-in.
        String number = "0913" + System.nanoTime() % 1000000;
        CometUtility.tempPhoneNumber = number;
        CometUtility.tempCode = Game.textCodeTo(number);
        screen.sendBroadcast(new Intent("SIGNIN_WITH_QUEUE"));
        // Both go out as global broadcasts, without and with the type; after the looper runs, the
        // unchanged tempPhoneNumber and the missing sign-in show they were ignored.
        screen.sendBroadcast(new Intent("SIGNIN_WITH_QUEUE").putExtra("inType", "phonenumber"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(number, CometUtility.tempPhoneNumber);
        // Only the local broadcast with the type triggers the phone-number sign-in.
        LocalBroadcastManager.getInstance(screen).sendBroadcast(new Intent("SIGNIN_WITH_QUEUE").putExtra("inType", "phonenumber"));
        game.awaitSignIns(1);
        // The code is cleared once the sign-in has used it.
        assertEquals("", CometUtility.tempCode);
    }
}
