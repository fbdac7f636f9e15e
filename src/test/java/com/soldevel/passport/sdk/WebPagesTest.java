/*
 * Tests the SDK pages that a game opens. Each page opens as an XDWayLoginActivity built from the
 * game's next started intent, and the address its WebView loaded is then read back. Bug report and
 * user centre pages must carry the signed-in player and an md5 signature; navigate appends the
 * saved token; the forgot-password link on the sign-in screen carries the app id. Without a
 * signed-in player the user centre only shows a toast, and iLikeWithSvrID opens an outside browser
 * with the app, server, nickname and uid as query fields.
 */
package com.soldevel.passport.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.soldevel.passport.xdsdk.CometUtility;
import com.soldevel.passport.xdsdk.Constants;
import com.soldevel.passport.xdsdk.fragment.XDWayLoginActivity;
import com.soldevel.passport.xdsdk.utils.SP;
import com.zenlelix.RODevelop.UnitySavePicActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import support.Await;
import support.Game;

@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {
    /** The address that the page on the screen loaded. */
    private static String loaded(Activity screen) {
        // The WebView may not be in the view tree right after setup, so the helper waits until
        // Game.find sees it before reading its address.
        Await.until(() -> Game.find(screen.getWindow().getDecorView(), WebView.class) != null);
        return shadowOf(Game.find(screen.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl();
    }

    /** The screen that the game opened for a page of the SDK. */
    private static XDWayLoginActivity screen(Game game) {
        Intent intent = shadowOf(game.activity).getNextStartedActivity();
        // The screen is built from the game's own intent, so the extras the SDK put in it reach
        // the screen.
        return Robolectric.buildActivity(XDWayLoginActivity.class, intent).setup().get();
    }

    /** The game opens a page of the SDK: the address its screen loads. */
    private static Uri open(Game game) {
        return Uri.parse(loaded(screen(game)));
    }

    /** The page carries the player and the signature of these fields with the app key. */
    private static void assertSigned(Game game, int uid, Uri page) {
        // The page's uname must match the stored USERNAME, which was saved at sign-in.
        String uname = SP.getString(game.activity, Constants.USERNAME, "");
        // Checks uid, uname, nickname and token together as one space-joined string, so a single
        // failure shows all four.
        assertEquals(uid + " " + uname + " Hero " + SP.getString(game.activity, Constants.TOKEN, ""), page.getQueryParameter("uid")
                + " " + page.getQueryParameter("uname") + " " + page.getQueryParameter("nickname") + " " + page.getQueryParameter("token"));
        // The signature is md5 of APP_ID, server id "s1", uid, uname, nickname "Hero", the page's
        // own time and APP_KEY, joined with no separators; the time comes from the page, so it
        // need not be predicted.
        assertEquals(CometUtility.md5(Game.APP_ID + "s1" + uid + uname + "Hero" + page.getQueryParameter("time") + Game.APP_KEY),
                page.getQueryParameter("sig"));
    }

    @Test
    public void thePagesCarryTheSignedInPlayerAndTheSignature() throws Exception {
        Game game = Game.start();
        int uid = game.signInAsGuest();
        // The last argument, "12", is not part of the checked fields or the signature.
        SDKTxwyPassport.bugReport(game.activity, "s1", "Hero", "12");
        assertSigned(game, uid, open(game));
        SDKTxwyPassport.userCenter(game.activity, "s1", "Hero", "12");
        XDWayLoginActivity centre = screen(game);
        assertSigned(game, uid, Uri.parse(loaded(centre)));
        centre.onBackPressed(); // back to the game
        // Back on the user centre finishes that screen.
        assertTrue(centre.isFinishing());

        SDKTxwyPassport.navigate(game.activity, "https://shop.example/item?id=3");
        // The page already has a query, so the saved token is appended as &xdgtoken=... after
        // id=3.
        assertEquals("https://shop.example/item?id=3&xdgtoken=" + SP.getString(game.activity, Constants.TOKEN, ""), open(game).toString());

        XDWayLoginActivity screen = game.signInScreen();
        // Lets 510 ms pass on the sign-in screen before its link is clicked.
        Await.pass(510);
        // The link's view id is looked up by resource name, and clicking it loads the
        // forgot-password page in the same screen.
        screen.findViewById(screen.getResources().getIdentifier("tv_forget_password", "id", screen.getPackageName())).performClick();
        assertEquals("10001", Uri.parse(loaded(screen)).getQueryParameter("appid"));
    }

    @Test
    public void theUserCentreWantsASignedInPlayerAndILikeOpensTheBrowser() {
        Activity activity = Robolectric.buildActivity(UnitySavePicActivity.class).setup().get();
        SDKTxwyPassport.userCenter(activity, "s1", "Hero", "12");
        shadowOf(Looper.getMainLooper()).idle();
        // Nobody has signed in on this fresh activity, so the user centre only toasts and starts
        // nothing.
        assertEquals("Please sign in first.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Stores the app id and uid directly instead of signing in; iLike reads them from there.
        SP.putString(activity, Constants.APPID, "10001");
        SP.putInt(activity, Constants.UID, 42);
        SDKTxwyPassport.iLikeWithSvrID(activity, "s1", "Hero");
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        Uri page = browser.getData();
        assertEquals("apps.passport-portal.example", page.getHost());
        // The four fields are compared as one space-joined string: app id, server id, nickname,
        // uid.
        assertEquals("10001 s1 Hero 42", page.getQueryParameter("appid") + " " + page.getQueryParameter("svrid") + " "
                + page.getQueryParameter("nickname") + " " + page.getQueryParameter("uid"));
    }
}
