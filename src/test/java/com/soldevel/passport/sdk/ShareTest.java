/*
 * Robolectric tests that call the SDK's share entry points from a game activity and read each
 * launched intent from the shadow activity's queue. They check the target package, the text and
 * the shared image file. setUp resets the static lastClick time and clears FileProvider's static
 * cache, so every test starts without an earlier click or another test's data folder. Shares
 * within three seconds of each other are dropped, so tests reset lastClick between throttled
 * shares. Results go back to the activity through receiveResult, and the strings the feed delegate
 * receives are collected in answers.
 */
package com.soldevel.passport.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.soldevel.passport.xdsdk.share.ShareHelper;
import com.zenlelix.RODevelop.UnitySavePicActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import support.Settings;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    /**
     * An 8x8 image that every share writes out; the tests only check that its file is not empty.
     */
    private final Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
    /**
     * Holds the delegate's answers in call order, so one toString compares the whole sequence,
     * e.g. "[success, cancel]".
     */
    private final List<String> answers = new ArrayList<>();
    private final SDKTxwyPassport.feedDelegete delegete = new SDKTxwyPassport.feedDelegete() {
        @Override
        public void txwyDidFeed(String ret) {
            answers.add(ret);
        }
    };
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(UnitySavePicActivity.class).setup().get();
        // The field is static, so a click time left by an earlier test could make this test's
        // first share fall inside the three-second window and be dropped.
        SDKTxwyPassport.lastClick = 0;
        // Each test has its own data folder, and FileProvider keeps the first one's in a static cache.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // The field is private and static, so it needs setAccessible and is read with a null
        // instance.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * Registers the package with the shadow package manager, so the SDK's installed check passes;
     * without it LINE and Twitter shares only show a toast.
     */
    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    /**
     * Pops the next started intent, or null when nothing was started, which tests use to prove
     * that a share was blocked.
     */
    private Intent next() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The shared image is a file under cacheDir/images, given through the app's FileProvider. */
    private void assertSharedImage(Intent intent) {
        Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("txwy.xdsdk.fileprovider", uri.getAuthority());
        // The URI's last segment must name a non-empty file under cacheDir/images, which proves
        // the bitmap was actually written.
        assertTrue(new File(new File(activity.getCacheDir(), "images"), uri.getLastPathSegment()).length() > 0);
    }

    @Test
    public void eachShareReachesItsScreenWithTheTextAndImage() throws Exception {
        install("jp.naver.line.android");
        SDKTxwyPassport.shareImageToLine(activity, bitmap);
        // The LINE intent is not started directly; it travels inside the started intent's
        // EXTRA_INTENT.
        Intent line = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("jp.naver.line.android", line.getComponent().getPackageName());
        assertSharedImage(line);

        install("com.twitter.android");
        SDKTxwyPassport.twitterFeed(activity, "My castle", new URL("https://game.example/castle"), bitmap);
        Intent tweet = next();
        assertEquals("com.twitter.android", tweet.getPackage());
        // The tweet text is the message and the URL joined by a single space.
        assertEquals("My castle https://game.example/castle", tweet.getStringExtra(Intent.EXTRA_TEXT));
        assertSharedImage(tweet);

        // Nothing is installed for Facebook, yet the intent still targets its package, and no
        // lastClick reset is needed after the LINE and Twitter shares.
        SDKTxwyPassport.feedWithLink(activity, "Join me", delegete);
        Intent facebook = next();
        assertEquals("com.facebook.katana", facebook.getPackage());
        assertEquals("Join me", facebook.getStringExtra(Intent.EXTRA_TEXT));

        // feedWithLink just set the click time, so without this reset feedWithImage would be
        // dropped.
        SDKTxwyPassport.lastClick = 0;
        SDKTxwyPassport.feedWithImage(activity, bitmap, delegete);
        assertSharedImage(next());

        SDKTxwyPassport.lastClick = 0;
        SDKTxwyPassport.shareWithInstagram(activity, bitmap);
        Intent instagram = next();
        assertEquals("com.instagram.android", instagram.getPackage());
        assertSharedImage(instagram);

        // Follows Instagram with no reset, so the three-second rule did not block the Kakao share
        // here.
        ShareHelper.shareToKakao(activity, bitmap, "Look");
        Intent kakao = next();
        assertEquals("com.kakao.story", kakao.getPackage());
        assertEquals("Look", kakao.getStringExtra(Intent.EXTRA_TEXT));
        assertSharedImage(kakao);
    }

    @Test
    public void withoutLineOrTwitterAToastAsksToInstallIt() throws Exception {
        SDKTxwyPassport.shareImageToLine(activity, bitmap);
        // The toast is posted to the main looper, so the looper must run before the latest toast
        // text can be read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Please install LINE first.", ShadowToast.getTextOfLatestToast());
        SDKTxwyPassport.twitterFeed(activity, "My castle", new URL("https://game.example/castle"), bitmap);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Please install Twitter first.", ShadowToast.getTextOfLatestToast());
        // Neither share started any activity.
        assertNull(next());
    }

    @Test
    public void theFacebookMarkerSendsATweetToFacebook() throws Exception {
        // Twitter is not installed, but the FEED_WITH_FACEBOOK fragment sends the tweet to
        // Facebook instead, with the full URL and fragment kept in the text.
        SDKTxwyPassport.twitterFeed(activity, "My castle", new URL("https://game.example/castle#FEED_WITH_FACEBOOK"), bitmap);
        Intent facebook = next();
        assertEquals("com.facebook.katana", facebook.getPackage());
        assertEquals("My castle https://game.example/castle#FEED_WITH_FACEBOOK", facebook.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** The share screens answer through the result that the game's activity gets back. */
    @Test
    public void facebookAnswersTheDelegateAndKakaoGetsItsResultWithItsKey() {
        SDKTxwyPassport.feedWithLink(activity, "Join me", delegete);
        // Delivers a result for the started intent to the activity; RESULT_OK reaches the delegate
        // as "success" and RESULT_CANCELED as "cancel".
        shadowOf(activity).receiveResult(next(), Activity.RESULT_OK, null);
        SDKTxwyPassport.lastClick = 0;
        SDKTxwyPassport.feedWithImage(activity, bitmap, delegete);
        shadowOf(activity).receiveResult(next(), Activity.RESULT_CANCELED, null);
        assertEquals("[success, cancel]", answers.toString());

        ShareHelper.shareToKakao(activity, bitmap, "Look");
        Intent kakao = next();
        shadowOf(activity).receiveResult(kakao, Activity.RESULT_CANCELED, null);
        // Before kakao_app_key is set, a Kakao result logs nothing under KakaoHelper.
        assertTrue(ShadowLog.getLogsForTag("KakaoHelper").isEmpty());
        Settings.set("kakao_app_key", "kakao-key-1");
        // The same cancelled result, delivered once the key is set, logs the failure.
        shadowOf(activity).receiveResult(kakao, Activity.RESULT_CANCELED, null);
        assertEquals("post photo failed: canceled", ShadowLog.getLogsForTag("KakaoHelper").get(0).msg);
    }

    @Test
    public void sharesWithinThreeSecondsOfEachOtherAreDropped() {
        SDKTxwyPassport.feedWithLink(activity, "Join me", delegete);
        // Consumes the Facebook intent, so any later next() only sees what the throttled calls
        // started.
        next();
        SDKTxwyPassport.shareWithInstagram(activity, bitmap);
        SDKTxwyPassport.feedWithImage(activity, bitmap, delegete);
        // Both calls came within three seconds of feedWithLink, so neither started anything.
        assertNull(next());
    }
}
