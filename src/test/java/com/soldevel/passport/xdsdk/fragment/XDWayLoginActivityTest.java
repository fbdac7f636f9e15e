package com.soldevel.passport.xdsdk.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldevel.passport.sdk.SDKTxwyPassport;
import com.soldevel.passport.xdsdk.Constants;
import com.soldevel.passport.xdsdk.DeviceHelper;
import com.soldevel.passport.xdsdk.ui.TxwyStopServiceLayout;
import com.soldevel.passport.xdsdk.utils.LogUtil;
import com.soldevel.passport.xdsdk.utils.SP;
import com.soldevel.passport.xdsdk.utils.Utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

import standin.Accounts;
import standin.Passport;
import standin.StandInServer;
import support.Await;
import support.Game;
import support.Settings;

/** The sign-in screen as the game opens it, and what its buttons and pages do. */
@RunWith(RobolectricTestRunner.class)
public class XDWayLoginActivityTest {
    @After
    public void tearDown() {
        Passport.reset();
        XDWayLoginActivity.isFromQueue = false;
        LogUtil.isOutLog = false;
    }

    /**
     * The id is resolved by name in the screen's own package, so tests address views by their
     * layout names.
     */
    private static View view(FragmentActivity screen, String id) {
        return screen.findViewById(screen.getResources().getIdentifier(id, "id", screen.getPackageName()));
    }

    private static Fragment top(FragmentActivity screen) {
        // Await.pass(0) first runs pending main-looper work, such as fragment transactions, so the
        // fragment just added or removed is reflected.
        Await.pass(0);
        return screen.getSupportFragmentManager().findFragmentById(screen.getResources().getIdentifier("fl_content", "id", screen.getPackageName()));
    }

    /** A player's click: the screen takes no second click within half a second. */
    private static void click(FragmentActivity screen, String id) {
        // 510 ms is just over the half-second guard, so a helper click counts even right after the
        // screen opens or after a previous click.
        Await.pass(510);
        view(screen, id).performClick();
        Await.pass(0);
    }

    private static int sent(String path) {
        // This counts every URL seen so far that contains the path. Earlier requests stay in the
        // list, so tests compare the count before and after an action.
        return (int) StandInServer.seen().stream().filter(url -> url.contains(path)).count();
    }

    /** How many alerts with that title or message were shown. */
    private static int alerts(String text) {
        // It matches on either title or message and counts every dialog shown so far, so repeats
        // of the same alert add up and 1 means shown exactly once.
        return (int) ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog
                && (text.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))
                || text.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())))).count();
    }

    private static void confirm(Dialog alert) {
        ((AlertDialog) alert).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Await.pass(0);
    }

    private static String loaded(Fragment page) {
        return shadowOf((WebView) page.getView()).getLastLoadedUrl();
    }

    /** The web page asks the sign-in screen to sign in (see WebViewsShow). */
    private static void follow(Fragment page, String link) {
        WebView web = (WebView) page.getView();
        // true means the screen handled the link itself instead of letting the WebView load it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
        Await.pass(0);
    }

    /** No session opens the screen; a session of the last day signs in at once; an older one through /auth. */
    @Test
    public void signInOpensTheScreenOrSignsInWithTheSavedSession() throws Exception {
        Game game = Game.start();
        // With no saved session, signIn starts the sign-in screen instead of calling back.
        SDKTxwyPassport.signIn(game.activity, () -> game.signIns++);
        assertEquals(XDWayLoginActivity.class.getName(), shadowOf(game.activity).getNextStartedActivity().getComponent().getClassName());
        int uid = game.signInAsGuest();
        // Right after the guest sign-in the session is fresh, so this call signs in directly: the
        // count goes from 1 to 2 and no screen is started.
        SDKTxwyPassport.signInWithReviewMode(game.activity, () -> game.signIns++);
        assertEquals(2, game.signIns);
        assertNull(shadowOf(game.activity).getNextStartedActivity());

        // The timestamp is in seconds and is moved back two days (2 × 86400 s). Opening the screen
        // then signs in through exactly one /api/auth request, keeping the same uid.
        SP.putLong(game.activity, Constants.TIMESTAMP, System.currentTimeMillis() / 1000 - 2 * 86400);
        int auth = sent("/api/auth");
        XDWayLoginActivity screen = game.signInScreen();
        game.awaitSignIns(3);
        assertEquals(auth + 1, sent("/api/auth"));
        assertEquals(uid, SDKTxwyPassport.getPassportInfo(game.activity).uid);
        assertTrue(screen.isFinishing());
    }

    /**
     * Builds the shown buttons' ids, in a fixed order and with "iv_" cut off by substring(3), into
     * one space-separated string, so one comparison checks the whole row.
     */
    private static String buttons(FragmentActivity screen) {
        StringBuilder shown = new StringBuilder();
        for (String id : new String[]{"iv_fb_login", "iv_gg_login", "iv_twitter_login", "iv_line_login", "iv_login", "iv_guest_login"}) {
            shown.append(view(screen, id).isShown() ? id.substring(3) + " " : "");
        }
        return shown.toString().trim();
    }

    @Test
    public void buttonsFollowThePlatformAndTheSettings() throws Exception {
        Game game = Game.start();
        // By default Twitter and LINE are hidden.
        assertEquals("fb_login gg_login login guest_login", buttons(game.signInScreen()));
        Settings.set("txwysdk_show_twitter", "true");
        Settings.set("txwysdk_show_line", "true");
        assertEquals("fb_login gg_login twitter_login line_login login guest_login", buttons(game.signInScreen()));
        Settings.set("txwysdk_show_line", "");
        // With LINE cleared and the platform set to zenlelix, all four provider buttons are
        // hidden, Twitter included.
        Settings.set("txwysdk_platform", "zenlelix");
        assertEquals("login guest_login", buttons(game.signInScreen()));
    }

    @Test
    public void termsComeFirstAndStayUntilAgreed() throws Exception {
        // With gdpr set to "1", the terms page is the first fragment the screen shows.
        Passport.gdpr = "1";
        Game game = Game.start();
        XDWayLoginActivity screen = game.signInScreen();
        assertTrue(top(screen) instanceof XDTermsFragment);
        // Disagreeing removes the page but leaves isNeedTerms true, so the next screen shows the
        // terms again; agreeing clears it.
        view(screen, "btn_disagree").performClick();
        assertNull(top(screen));
        assertTrue(Utils.isNeedTerms(screen));

        screen = game.signInScreen();
        view(screen, "btn_agree").performClick();
        assertNull(top(screen));
        assertFalse(Utils.isNeedTerms(screen));
    }

    @Test
    public void closeButtonShowsBySettingAndHandsBackToTheGame() throws Exception {
        Game game = Game.start();
        // Hidden unless txwysdk_main_close is set.
        assertEquals(View.GONE, view(game.signInScreen(), "btn_close").getVisibility());
        Settings.set("txwysdk_main_close", "true");
        XDWayLoginActivity screen = game.signInScreen();
        click(screen, "btn_close");
        // Closing calls the game back once even though nobody signed in.
        assertEquals(1, game.signIns);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void backKeyClosesTheAccountFormThenAsksToQuit() throws Exception {
        XDWayLoginActivity screen = Game.start().signInScreen();
        // The account form hides the main row by making rl_main invisible. The first back press
        // removes the form and shows the row again; the second asks to quit.
        click(screen, "iv_login");
        assertTrue(top(screen) instanceof XDLoginFragment);
        assertEquals(View.INVISIBLE, view(screen, "rl_main").getVisibility());
        screen.onBackPressed();
        assertNull(top(screen));
        assertEquals(View.VISIBLE, view(screen, "rl_main").getVisibility());

        screen.onBackPressed();
        assertEquals(1, alerts("Quit the game?"));
        confirm(ShadowAlertDialog.getLatestAlertDialog());
        // Confirming the quit starts the home screen.
        assertTrue(shadowOf(screen).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    /** On the screen, the first guest is warned; the server's verify code is asked for with its picture. */
    @Test
    public void guestIsWarnedOnceAndTypesTheVerifyCodeItIsShown() throws Exception {
        // With no free guests, even the device's first guest must type a verify code.
        Passport.freeGuestsPerDevice = 0;
        Game game = Game.start();
        XDWayLoginActivity screen = game.signInScreen();
        // The warning is shown before any request. Only after it is confirmed does the verify page
        // appear.
        click(screen, "iv_guest_login");
        assertEquals(1, alerts("Guest sign-in"));
        confirm(ShadowAlertDialog.getLatestAlertDialog());
        Await.until(() -> top(screen) instanceof XDVerifyFragmentV4);
        // The code picture loads after the page appears, so the test waits for it before typing.
        Await.until(() -> ((ImageView) view(screen, "iv_verify_code")).getDrawable() != null);
        ((EditText) view(screen, "et_verify_code")).setText(Passport.codeSentTo(DeviceHelper.getDeviceID(screen)));
        view(screen, "btn_verify_submit").performClick();
        game.awaitSignIns(1);
        assertTrue(SDKTxwyPassport.getPassportInfo(game.activity).isGuest);

        SDKTxwyPassport.signOut(game.activity);
        XDWayLoginActivity again = game.signInScreen();
        click(again, "iv_guest_login");
        Await.until(() -> top(again) instanceof XDVerifyFragmentV4);
        // The second guest on this device gets the verify page without another warning, so the
        // count stays at 1.
        assertEquals(1, alerts("Guest sign-in"));
    }

    /** The queue page lets the player in with the same sign-in, and the guest is not warned again. */
    @Test
    public void queuePageLetsThePlayerIn() throws Exception {
        // With this login state, the guest sign-in lands on a queue page whose URL carries the
        // same value, and /api/guest is not sent yet.
        Passport.loginState = "32204";
        Game game = Game.start();
        XDWayLoginActivity screen = game.signInScreen();
        int guests = sent("/api/guest");
        click(screen, "iv_guest_login");
        confirm(ShadowAlertDialog.getLatestAlertDialog());
        Fragment queue = top(screen);
        assertTrue(loaded(queue).startsWith("http://help.passport-portal.example/r/sdk/32204?"));
        assertEquals(guests, sent("/api/guest"));

        // Waits out the half-second click guard before the page asks for the sign-in.
        Await.pass(510);
        follow(queue, "txwysdk://signin?inType=guest");
        game.awaitSignIns(1);
        // Exactly one /api/guest is sent, and it is sent only once the page asks for it.
        assertEquals(guests + 1, sent("/api/guest"));
        // Still 1: going through the queue does not warn the guest a second time.
        assertEquals(1, alerts("Guest sign-in"));
    }

    /**
     * On the screen, the phone page hands the number and code to the sign-in. Later the server
     * queues the saved phone sign-in twice: each time the queue lets the player in, one /auth.
     */
    @Test
    public void phonePageSignsInAndTheQueueLetsThePhonePlayerBackIn() throws Exception {
        // With txwysdk_login_html set, the account button opens the phone web page instead of the
        // native form.
        Settings.set("txwysdk_login_html", "true");
        Game game = Game.start();
        SDKTxwyPassport.signIn(game.activity, () -> game.signIns++);
        // The screen is built from the intent that signIn started, so its controller can be
        // destroyed once the first part is done.
        ActivityController<XDWayLoginActivity> first = Robolectric.buildActivity(XDWayLoginActivity.class,
                shadowOf(game.activity).getNextStartedActivity()).setup();
        click(first.get(), "iv_login");
        Fragment page = top(first.get());
        assertTrue(loaded(page).startsWith("https://api.passport-portal.example/api/phonehtml?appid=10001&"));
        String number = "0915" + System.nanoTime() % 1000000;
        // The page passes the number and the texted code as query parameters of the sign-in link.
        follow(page, "txwysdk://signin?inType=phonenumber&num=" + number + "&code=" + Game.textCodeTo(number));
        game.awaitSignIns(1);
        assertTrue(SDKTxwyPassport.getPassportInfo(game.activity).isBindPhoneNum);
        first.pause().stop().destroy();

        // A timestamp of 0 makes the saved session old, so the next screen signs in through /auth.
        // signinRet 32210 makes that sign-in go to a web page instead.
        SP.putLong(game.activity, Constants.TIMESTAMP, 0);
        Passport.signinRet = 32210;
        int auth = sent("/api/auth");
        XDWayLoginActivity next = game.signInScreen();
        // Round 0 keeps 32210, so following the link shows the page again; round 1 sets 0, so it
        // succeeds. That makes three /auth requests: one on opening and one per round.
        for (int round = 0; round < 2; round++) {
            Await.until(() -> top(next) instanceof WebViewsShow);
            Passport.signinRet = round == 0 ? 32210 : 0;
            follow(top(next), "txwysdk://signin?inType=phonenumber");
        }
        game.awaitSignIns(2);
        // The extra wait gives any further /auth request time to be counted before the exact
        // check.
        Await.pass(300);
        assertEquals(auth + 3, sent("/api/auth"));
    }

    /** On the screen, the account form registers, then signs in with the last name filled in. */
    @Test
    public void accountFormRegistersThenSignsIn() throws Exception {
        Game game = Game.start();
        XDWayLoginActivity screen = game.signInScreen();
        click(screen, "iv_login");
        // The remainder of nanoTime gives a fresh name in each run.
        String name = "form" + System.nanoTime() % 1000000000;
        ((EditText) view(screen, "et_username")).setText(name);
        ((EditText) view(screen, "et_password")).setText("secret");
        view(screen, "btn_register").performClick();
        game.awaitSignIns(1);
        SDKTxwyPassport.signOut(game.activity);

        screen = game.signInScreen();
        click(screen, "iv_login");
        // The form opens with the last registered name already in the username field.
        assertEquals(name, ((EditText) view(screen, "et_username")).getText().toString());
        ((EditText) view(screen, "et_password")).setText("secret");
        view(screen, "btn_submit").performClick();
        game.awaitSignIns(2);
        assertEquals(name, SDKTxwyPassport.getPassportInfo(game.activity).uname);
    }

    /** The logo signs in with a test token from the clipboard; then, logs on, it shows the app-check page. */
    @Test
    public void logoSignsInWithTheTestTokenThenShowsTheAppCheckPage() throws Exception {
        Game game = Game.start();
        int uid = game.signInAsGuest();
        SDKTxwyPassport.signOut(game.activity);
        ClipboardManager clipboard = (ClipboardManager) game.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("token", Passport.testToken(Accounts.byUid(uid))));
        // The logo reads the token from the clipboard and signs in as the account it was made for.
        click(game.signInScreen(), "iv_logo");
        game.awaitSignIns(2);
        assertEquals(uid, SDKTxwyPassport.getPassportInfo(game.activity).uid);

        // With the clipboard emptied, a second logo tap loads the app-check page instead of
        // signing in.
        clipboard.setPrimaryClip(ClipData.newPlainText("token", ""));
        SDKTxwyPassport.signOut(game.activity);
        XDWayLoginActivity screen = game.signInScreen();
        click(screen, "iv_logo");
        assertTrue(loaded(top(screen)).startsWith("http://api.passport-portal.example/internal/appcheck?appid=10001&"));
    }

    /** The bug report page is opened from a plain thread; it shows on the screen all the same. */
    @Test
    public void bugReportPageOpensFromItsThread() throws Exception {
        Game game = Game.start();
        // bugReport starts the sign-in screen; the test builds that screen from the started
        // intent.
        SDKTxwyPassport.bugReport(game.activity, "s1", "hero", "7");
        XDWayLoginActivity screen = Robolectric.buildActivity(XDWayLoginActivity.class,
                shadowOf(game.activity).getNextStartedActivity()).setup().get();
        // The page is added from another thread, so the test waits for it to show on the screen.
        Await.until(() -> top(screen) instanceof WebViewsShow);
        assertTrue(loaded(top(screen)).startsWith("https://service.passport-portal.example/?appid=10001&s=s1&"));
    }

    @Test
    public void stopServiceNoticeShowsTheMessageUntilTheBackKey() throws Exception {
        // The sign-in answers 32203 with this message. The guest alert is marked as already shown,
        // so tapping guest goes straight to the request.
        Passport.signinRet = 32203;
        Passport.signinMsg = "Closed for maintenance";
        Game game = Game.start();
        SP.putBoolean(game.activity, Constants.IS_ALERT_GUEST_LOGIN, true);
        XDWayLoginActivity screen = game.signInScreen();
        TxwyStopServiceLayout notice = Game.find(screen.getWindow().getDecorView(), TxwyStopServiceLayout.class);
        click(screen, "iv_guest_login");
        Await.until(() -> notice.getVisibility() == View.VISIBLE);
        assertEquals("Closed for maintenance", Game.find(notice, TextView.class).getText().toString());
        // The back key hides the notice, and no quit alert follows.
        screen.onBackPressed();
        assertEquals(View.GONE, notice.getVisibility());
        assertEquals(0, alerts("Quit the game?"));
    }

    @Test
    public void localeChangeKeepsTheGamesLanguage() throws Exception {
        XDWayLoginActivity screen = Game.start().signInScreen();
        // The screen's configuration is switched to French and the locale broadcast is sent. The
        // screen then restores the game's language, English.
        screen.getResources().getConfiguration().setLocale(Locale.FRENCH);
        screen.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        Await.pass(0);
        assertEquals("en", screen.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }
}
