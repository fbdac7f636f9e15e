/*
 * Drives the sign-in screen with four social providers under Robolectric. A test taps the
 * provider's button, takes the activity the screen started for a result, and feeds it a canned
 * answer built by account(). It then waits for the game's count of completed sign-ins to rise.
 * PROVIDERS, BUTTONS and IDS are read by the same provider number as the switch in account(), so
 * their order must match it. setUp turns on the Twitter and LINE buttons before Game.start so that
 * all four are shown.
 */
package com.soldevel.passport.xdsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.soldevel.passport.sdk.SDKTxwyPassport;
import com.soldevel.passport.sdk.SDKTxwyPassportInfo;
import com.soldevel.passport.xdsdk.fragment.XDWayLoginActivity;
import com.soldevel.passport.xdsdk.utils.SP;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Accounts;
import standin.StandInServer;
import support.Await;
import support.Game;
import support.Settings;
import txwy.xdsdk.R;

/** Sign-in with Facebook, Google, Twitter and LINE, and a guest binding them. */
@RunWith(RobolectricTestRunner.class)
public class SignInProvidersTest {
    /**
     * The position in these arrays is the provider number used by account() and signIn(): 0
     * Facebook, 1 Google, 2 Twitter, 3 LINE.
     */
    private static final String[] PROVIDERS = {"facebook", "google", "twitter", "line"};
    private static final String[] BUTTONS = {"iv_fb_login", "iv_gg_login", "iv_twitter_login", "iv_line_login"};
    /** How each provider's account ids begin (Twitter's are numbers). */
    private static final String[] IDS = {"fb", "g", "", "U"};
    private Game game;

    @Before
    public void setUp() throws Exception {
        // These are set before Game.start because the screen's button row follows them; the screen
        // test shows Twitter and LINE hidden without them.
        Settings.set("txwysdk_show_twitter", "true");
        Settings.set("txwysdk_show_line", "true");
        game = Game.start();
    }

    /** What the provider's screen answers for the player's account there (the stand-ins' forms). */
    private static Intent account(int provider, long player) {
        // For player 7 this gives "fb7" for Facebook, "g7" for Google, "7" for Twitter and "U7"
        // for LINE.
        String id = IDS[provider] + player;
        switch (provider) {
            case 0:
                return new Intent().putExtra("access_token", "token" + id).putExtra("id", id)
                        .putExtra("token_for_business", "business" + id);
            case 1:
                return new Intent().putExtra("id", id).putExtra("email", id + "@mail.example").putExtra("id_token", "token" + id);
            case 2:
                // Twitter's answer carries the player as a long, not the prefixed string. It still
                // matches IDS[2] + player in guestBindsEachProvider only because IDS[2] is empty.
                return new Intent().putExtra("user_id", player);
            default:
                return new Intent().putExtra("user_id", id);
        }
    }

    /** The game opens the sign-in screen and the player taps the provider's button. */
    private XDWayLoginActivity tap(String button) {
        XDWayLoginActivity screen = game.signInScreen();
        Await.pass(500); // past the double-click guard
        screen.findViewById(XDHelper.getIdentifier(screen, button, "id")).performClick();
        return screen;
    }

    /** The provider's screen, started for a result by the host, answers; the host hands it on. */
    private static void answer(Activity host, int resultCode, Intent data) {
        // getNextStartedActivityForResult takes the request off the queue, so each answer uses up
        // the one activity that a tap started. Its intent is what routes the result back to the
        // host's handler.
        ShadowActivity.IntentForResult asked = shadowOf(host).getNextStartedActivityForResult();
        shadowOf(host).receiveResult(asked.intent, resultCode, data);
    }

    private SDKTxwyPassportInfo signIn(int provider, long player) {
        answer(tap(BUTTONS[provider]), Activity.RESULT_OK, account(provider, player));
        // It waits for one more sign-in than already counted, so each round of a loop waits for
        // its own sign-in and not an earlier one.
        game.awaitSignIns(game.signIns + 1);
        return SDKTxwyPassport.getPassportInfo(game.activity);
    }

    @Test
    public void eachProviderSignsInFromTheAnswer() {
        for (int i = 0; i < PROVIDERS.length; i++) {
            assertNotNull(signIn(i, 7));
            // INTYPE records which provider the last sign-in used. The sign-out that follows
            // clears the session, so the next round's passport comes only from the next provider.
            assertEquals(PROVIDERS[i], SP.getString(game.activity, Constants.INTYPE, ""));
            SDKTxwyPassport.signOut(game.activity);
        }
    }

    @Test
    public void cancelSignsInNoOne() {
        for (String button : BUTTONS) {
            // A cancelled answer carries no data. All four buttons are tapped before the check, so
            // a sign-in from any one of them fails the test.
            answer(tap(button), Activity.RESULT_CANCELED, null);
        }
        // This grace period lets a wrongly started sign-in complete before the count is checked to
        // be zero.
        Await.pass(300);
        assertNull(SDKTxwyPassport.getPassportInfo(game.activity));
        assertEquals(0, game.signIns);
    }

    /**
     * SDKTxwyPassport has no guestbinding call: the game calls CometPassport.guestbinding; its activity
     * hands the provider's answer on to SDKTxwyPassport.handleActivityResult.
     */
    @Test
    public void guestBindsEachProvider() {
        // guest.bound maps a provider name to the account id the server recorded for this guest.
        Accounts.Account guest = Accounts.byUid(game.signInAsGuest());
        for (int i = 0; i < PROVIDERS.length; i++) {
            String provider = PROVIDERS[i];
            CometPassport.guestbinding(game.activity, provider);
            // The answer goes to the game's own activity, because guestbinding starts the
            // provider's screen from there and not from a sign-in screen.
            answer(game.activity, Activity.RESULT_OK, account(i, 8));
            // The toast is the signal that binding finished, so the wait checks for its text
            // naming this provider.
            Await.until(() -> ("Bound to " + provider).equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(IDS[i] + 8, guest.bound.get(provider));
        }
    }

    /** On wegames, Facebook and Google sign in through the wegames third-party passport. */
    @Test
    public void wegamesSignsInThroughItsThirdPartyPassport() {
        // Both settings apply to the screens opened after them, so the Facebook and Google rounds
        // both go through wegames.
        Settings.set("txwysdk_platform", "wegames");
        Settings.set("wegames_game_code", "ro_tw");
        // Only providers 0 and 1, Facebook and Google, take this route.
        for (int i = 0; i < 2; i++) {
            assertTrue(signIn(i, 9).platform_uid.length() > 0);
            assertEquals("wegames", SP.getString(game.activity, Constants.INTYPE, ""));
            SDKTxwyPassport.signOut(game.activity);
        }
        // seen() lists every URL requested so far, so this confirms that at least one sign-in
        // reached the wegames API.
        assertTrue(StandInServer.seen().contains("api.wegames.com.tw/api/"));
        // When the network fails on the way, the loading dialog closes on the failure notice.
        StandInServer.DOWN.add("api.wegames.com.tw");
        // The finally block makes the host reachable again even if the wait times out.
        try {
            answer(tap(BUTTONS[1]), Activity.RESULT_OK, account(1, 9));
            Await.until(() -> game.activity.getString(R.string.ERROR_NETWORD_FAILED).equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            StandInServer.DOWN.remove("api.wegames.com.tw");
        }
        // The failure toast alone would pass even if the loading dialog stayed open, so the dialog
        // is checked as well.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void signOutLeavesGoogleOnlyTheOldWay() {
        // By default, signing out also clears Google's own last signed-in account. With
        // google_login_way set to "old", that account is left in place.
        signIn(1, 10);
        SDKTxwyPassport.signOut(game.activity);
        assertNull(GoogleSignIn.getLastSignedInAccount(game.activity));
        Settings.set("google_login_way", "old");
        signIn(1, 10);
        SDKTxwyPassport.signOut(game.activity);
        assertNotNull(GoogleSignIn.getLastSignedInAccount(game.activity));
    }
}
