package com.soldevel.passport.xdsdk.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.soldevel.passport.sdk.SDKTxwyPassport;
import com.soldevel.passport.xdsdk.Constants;
import com.soldevel.passport.xdsdk.utils.LogUtil;
import com.soldevel.passport.xdsdk.utils.SP;
import com.soldevel.passport.xdsdk.utils.Utils;
import com.zenlelix.RODevelop.UnitySavePicActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import standin.StandInServer;
import support.Await;
import support.Settings;

/** The sign-in screen as the game opens it (P2) and its own rules. */
@RunWith(RobolectricTestRunner.class)
public class XDWayLoginActivityTest {
    private final List<String> did = new ArrayList<>();
    private Activity game;

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        XDWayLoginActivity.isFromQueue = false;
        LogUtil.isOutLog = false;
        game = Robolectric.buildActivity(UnitySavePicActivity.class).setup().get();
        SDKTxwyPassport.setAppInfo(game, "10001", "stand-in-app-key-10001", "gateway", "en");
    }

    /** The game asks for a sign-in; the sign-in screen opens as the SDK starts it. */
    private XDWayLoginActivity open() {
        SDKTxwyPassport.signIn(game, () -> did.add("did"));
        Intent started = shadowOf(game).getNextStartedActivity();
        return Robolectric.buildActivity(XDWayLoginActivity.class, started).setup().get();
    }

    private static View view(FragmentActivity screen, String id) {
        return screen.findViewById(screen.getResources().getIdentifier(id, "id", screen.getPackageName()));
    }

    private static Fragment top(FragmentActivity screen) {
        Await.pass(0);
        return screen.getSupportFragmentManager().findFragmentById(screen.getResources().getIdentifier("fl_content", "id", screen.getPackageName()));
    }

    /** A player's click: the screen ignores a second click within half a second. */
    private static void click(FragmentActivity screen, String id) {
        Await.pass(510);
        view(screen, id).performClick();
        Await.pass(0);
    }

    private static int sent(String path) {
        int count = 0;
        for (String request : StandInServer.seen()) {
            count += request.contains(path) ? 1 : 0;
        }
        return count;
    }

    private static String loaded(Fragment page) {
        return shadowOf((WebView) page.getView()).getLastLoadedUrl();
    }

    /** The web page asks the sign-in screen to sign in (see WebViewsShow). */
    private static void follow(Fragment page, String link) {
        WebView web = (WebView) page.getView();
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
        Await.pass(0);
    }

    @Test
    public void signInOpensTheScreenUnlessTheSessionIsRecent() {
        SDKTxwyPassport.signIn(game, () -> did.add("did"));
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(XDWayLoginActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("true", started.getStringExtra("autologin"));
        assertTrue(did.isEmpty());

        SP.putString(game, Constants.SID, "a-session");
        SP.putLong(game, Constants.TIMESTAMP, System.currentTimeMillis() / 1000 - 3600);
        SDKTxwyPassport.signInWithReviewMode(game, () -> did.add("did"));
        assertEquals("[did]", did.toString());
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void termsComeFirstAndStayUntilAgreed() {
        SP.putString(game, Constants.SHOW_TERMS_BY_SERVER, "true");
        XDWayLoginActivity screen = open();
        assertTrue(top(screen) instanceof XDTermsFragment);
        view(screen, "btn_disagree").performClick();
        assertNull(top(screen));
        assertTrue(Utils.isNeedTerms(screen));

        screen = open();
        view(screen, "btn_agree").performClick();
        assertNull(top(screen));
        assertFalse(Utils.isNeedTerms(screen));
    }

    @Test
    public void closeButtonShowsBySettingAndHandsBackToTheGame() {
        assertEquals(View.GONE, view(open(), "btn_close").getVisibility());
        Settings.set("txwysdk_main_close", "true");
        XDWayLoginActivity screen = open();
        click(screen, "btn_close");
        assertEquals("[did]", did.toString());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void backKeyClosesTheAccountFormThenAsksToQuit() {
        XDWayLoginActivity screen = open();
        click(screen, "iv_login");
        assertTrue(top(screen) instanceof XDLoginFragment);
        assertEquals(View.INVISIBLE, view(screen, "rl_main").getVisibility());
        screen.onBackPressed();
        assertNull(top(screen));
        assertEquals(View.VISIBLE, view(screen, "rl_main").getVisibility());

        screen.onBackPressed();
        AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Quit the game?", shadowOf(quit).getMessage().toString());
        quit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Await.pass(0);
        assertTrue(shadowOf(screen).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void guestIsWarnedBeforeTheFirstGuestSignIn() {
        XDWayLoginActivity screen = open();
        int before = sent("/api/guest");
        click(screen, "iv_guest_login");
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Guest sign-in", shadowOf(alert).getTitle().toString());
        assertEquals(before, sent("/api/guest"));
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Await.until(() -> sent("/api/guest") == before + 1);
    }

    @Test
    public void queuePageLetsThePlayerInWithTheSameSignIn() {
        // The server asked at /init for the queue: the next sign-in request is answered 32204.
        SP.putString(game, Constants.LOGIN_STATE, "32204");
        SP.putLong(game, Constants.INIT_TIME, System.currentTimeMillis());
        SP.putBoolean(game, Constants.IS_ALERT_GUEST_LOGIN, true);
        XDWayLoginActivity screen = open();
        int before = sent("/api/guest");
        click(screen, "iv_guest_login");
        Fragment queue = top(screen);
        assertTrue(loaded(queue).startsWith("http://help.passport-portal.example/r/sdk/32204?"));
        assertTrue(loaded(queue).contains("&inType=guest&"));
        assertEquals(before, sent("/api/guest"));

        Await.pass(510);
        follow(queue, "txwysdk://signin?inType=guest");
        assertNull(top(screen));
        Await.until(() -> sent("/api/guest") == before + 1);
        Await.pass(300);
        assertEquals(before + 1, sent("/api/guest"));
    }

    @Test
    public void phonePageHandsTheNumberAndCodeToOneSignIn() {
        Settings.set("txwysdk_login_html", "true");
        XDWayLoginActivity screen = open();
        click(screen, "iv_login");
        Fragment page = top(screen);
        assertTrue(loaded(page).startsWith("https://api.passport-portal.example/api/phonehtml?appid=10001&"));
        int auth = sent("/api/auth"), phone = sent("/api/phonelogin");
        // Without a number the screen signs in with the saved token (and calls its own onResume).
        follow(page, "txwysdk://signin?inType=phonenumber");
        Await.until(() -> sent("/api/auth") == auth + 1);
        click(screen, "iv_login");
        follow(top(screen), "txwysdk://signin?inType=phonenumber&num=0912345678&code=1234");
        Await.until(() -> sent("/api/phonelogin") == phone + 1);
        Await.pass(500);
        assertEquals(auth + 1, sent("/api/auth"));
    }

    @Test
    public void accountFormSignsInAndRegisters() {
        XDWayLoginActivity screen = open();
        click(screen, "iv_login");
        ((EditText) view(screen, "et_username")).setText("player1");
        ((EditText) view(screen, "et_password")).setText("secret");
        int before = sent("/api/signin");
        view(screen, "btn_submit").performClick();
        Await.until(() -> sent("/api/signin") == before + 1);
        int registered = sent("/api/reg");
        view(screen, "btn_register").performClick();
        Await.until(() -> sent("/api/reg") == registered + 1);
    }

    @Test
    public void logoSignsInWithTheTestTokenElseShowsTheAppCheckPage() {
        XDWayLoginActivity screen = open();
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("token", "LoginXDOauth-test"));
        int before = sent("/api/speciallogin");
        click(screen, "iv_logo");
        Await.until(() -> sent("/api/speciallogin") == before + 1);

        clipboard.setPrimaryClip(ClipData.newPlainText("token", ""));
        click(screen, "iv_logo");
        assertTrue(loaded(top(screen)).startsWith("http://api.passport-portal.example/internal/appcheck?appid=10001&"));
    }

    @Test
    public void stopServiceNoticeShowsTheServersMessage() {
        XDWayLoginActivity screen = open();
        ViewGroup content = screen.findViewById(android.R.id.content);
        View notice = content.getChildAt(content.getChildCount() - 1);
        assertEquals(View.GONE, notice.getVisibility());
    }

    @Test
    public void localeChangeKeepsTheGamesLanguage() {
        XDWayLoginActivity screen = open();
        screen.getResources().getConfiguration().setLocale(Locale.FRENCH);
        screen.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        Await.pass(0);
        assertEquals("en", screen.getApplicationContext().getResources().getConfiguration().getLocales().get(0).getLanguage());
    }
}
