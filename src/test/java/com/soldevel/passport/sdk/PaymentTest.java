package com.soldevel.passport.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.android.vending.billing.BillingStandIn;
import com.android.vending.billing.InAppBilling;
import com.soldevel.passport.sdk.billing.SkuDetails;
import com.soldevel.passport.xdsdk.Constants;
import com.soldevel.passport.xdsdk.fragment.XDWayLoginActivity;
import com.soldevel.passport.xdsdk.utils.SP;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.Passport;
import standin.StandInServer;
import support.Await;
import support.Game;
import txwy.xdsdk.R;

/** The game pays and asks for products after signing in, with Google Play's billing service there. */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    private final List<String> events = new ArrayList<>();
    private final BillingStandIn billing = new BillingStandIn();
    private Game game;

    private final SDKTxwyPassport.PassportPayDelegete delegete = new SDKTxwyPassport.PassportPayDelegete() {
        @Override
        public void txwyWillPay(String productID, Number price, String currency, Number gold) {
        }

        @Override
        public void txwyDidPay(String productID, Number price, String currency, Number gold, String mark) {
            events.add("paid " + productID + " " + price + " " + currency + " " + mark);
        }

        @Override
        public void txwyDidBindAdExchange(String productID, Number price, String currency, Number gold) {
        }

        @Override
        public void txwyPayCancelled(String mark) {
            events.add("cancelled " + mark);
        }
    };

    /** The game starts with Google Play's billing service on the device, and the player signs in as a guest. */
    private Activity signIn() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(InAppBilling.ACTION).setPackage(InAppBilling.PACKAGE),
                new ComponentName(InAppBilling.PACKAGE, BillingStandIn.class.getName()), billing);
        game = Game.start();
        game.signInAsGuest();
        Await.pass(500); // the player pays a moment later: the billing service connected, the sign-in's remedy ended
        return game.activity;
    }

    @After
    public void tearDown() {
        SDKTxwyPassport.signOut(game.activity);
        BillingStandIn.paid = false;
        Passport.reset();
    }

    private void pay(String product, int level) {
        SDKTxwyPassport.payWithProductIDv2(game.activity, product, "s1", "role7", level, delegete);
    }

    /** The next screen the SDK opens from the game's activity. */
    private Intent nextScreen() {
        Await.until(() -> shadowOf(game.activity).peekNextStartedActivity() != null);
        return shadowOf(game.activity).getNextStartedActivity();
    }

    /** The player goes through Google Play's purchase screen, which the SDK opened. */
    private Activity purchaseScreen() {
        return Robolectric.buildActivity(BillingStandIn.PurchaseScreen.class, nextScreen()).create().get();
    }

    /** Google Play's answer comes back to the game's activity. */
    private void handBack(Activity screen) {
        shadowOf(game.activity).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    private static String toast() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    private static String describe(List<SkuDetails> products) {
        List<String> texts = new ArrayList<>();
        for (SkuDetails product : products) {
            texts.add(product.getSku() + " " + product.getAmount() + " " + product.getCur());
        }
        return texts.toString();
    }

    /** Unpaid, the purchase is cancelled; paid, it goes through order, verification and consume to the product. */
    @Test
    public void purchaseIsCancelledUnpaidAndDeliveredPaid() throws Exception {
        signIn();
        pay("gems_60", 1);
        handBack(purchaseScreen());
        Await.until(() -> events.size() == 1);
        BillingStandIn.paid = true;
        pay("gems_60", 1);
        handBack(purchaseScreen());
        Await.until(() -> events.size() == 2 && billing.getPurchases("").isEmpty());
        assertEquals("[cancelled role7, paid gems_60 30.0 TWD role7]", events.toString());
    }

    /** An unknown product, and a missing public key, each end in a cancel. */
    @Test
    public void purchaseWithoutProductOrPubkeyIsCancelled() throws Exception {
        signIn();
        pay("no_such_item", 1);
        Await.until(() -> events.size() == 1);
        SDKTxwyPassport.signOut(game.activity);
        SP.putString(game.activity, Constants.PUBKEY, "");
        pay("gems_60", 1);
        Await.until(() -> events.size() == 2);
        assertEquals("[cancelled role7, cancelled role7]", events.toString());
        assertTrue(toast().contains("04"));
    }

    /** A purchase answer whose signature does not verify is refused: nothing is delivered. */
    @Test
    public void forgedPurchaseIsRefused() throws Exception {
        BillingStandIn.paid = true;
        signIn();
        pay("gems_60", 1);
        Activity screen = purchaseScreen();
        long verifications = verifications();
        Intent data = shadowOf(screen).getResultIntent();
        data.putExtra(InAppBilling.PURCHASE_DATA, data.getStringExtra(InAppBilling.PURCHASE_DATA).replace("gems_60", "gems_330"));
        handBack(screen);
        Await.until(() -> events.size() == 1);
        assertEquals("[cancelled role7]", events.toString());
        assertTrue(toast().contains("02--1003"));
        assertEquals(verifications, verifications());
        String[] owned = billing.getPurchases("").get(0);
        billing.consumePurchase("", new JSONObject(owned[0]).getString("purchaseToken"));
    }

    private static long verifications() {
        return StandInServer.seen().stream().filter(url -> url.contains("/pay/googleplay/callback.ashx")).count();
    }

    /** A purchase whose answer never reached the game is delivered and consumed by the remedy after the next sign-in. */
    @Test
    public void remedyAfterSignInDeliversAndConsumes() throws Exception {
        BillingStandIn.paid = true;
        Passport.freeGuestsPerDevice = 2;
        signIn();
        pay("gems_60", 1);
        purchaseScreen(); // paid, but the game closes before Google Play's answer arrives
        SDKTxwyPassport.signOut(game.activity);
        game.signInAsGuest();
        Await.until(() -> billing.getPurchases("").isEmpty());
        assertEquals(game.activity.getString(R.string.ERROR_PAY_AGAIN), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /**
     * Thirdpay 2 and payWithWeb open the charge page with the player's order fields; back there
     * is a cancel and paying there a payment, each closing the page; isSupportWebPayment follows web_payment_level.
     */
    @Test
    public void webPaymentOpensTheChargePage() throws Exception {
        Passport.thirdpay = 2;
        Passport.webPaymentLevel = 10;
        Activity activity = signIn();
        SDKTxwyPassportInfo player = SDKTxwyPassport.getPassportInfo(activity);
        String order = "&username=" + player.uname + "&passportid=" + player.uid + "&source=sdk&token="
                + SP.getString(activity, Constants.TOKEN, "");
        pay("gems_60", 12);
        XDWayLoginActivity screen = chargeScreen();
        assertEquals("https://thirdpay.passport-portal.example/charge.ashx?t=10001&s=s1&mark=role7&level=12&l=en" + order, shadowOf(chargePage(screen)).getLastLoadedUrl());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        SDKTxwyPassport.payWithWeb(activity, "s2", "role8", 3, delegete);
        screen = chargeScreen();
        assertEquals("https://thirdpay.passport-portal.example/charge.ashx?t=10001&s=s2&mark=&level=1&l=en" + order, shadowOf(chargePage(screen)).getLastLoadedUrl());
        payFor("gems_60", chargePage(screen));
        assertTrue(screen.isFinishing());
        assertEquals("[cancelled role7, paid  0  role8]", events.toString());
        assertFalse(SDKTxwyPassport.isSupportWebPayment(activity, 9));
        assertTrue(SDKTxwyPassport.isSupportWebPayment(activity, 10));
    }

    private XDWayLoginActivity chargeScreen() {
        XDWayLoginActivity screen = Robolectric.buildActivity(XDWayLoginActivity.class, nextScreen()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private static WebView chargePage(XDWayLoginActivity screen) {
        return Game.find(screen.getWindow().getDecorView(), WebView.class);
    }

    /** The player pays for the product on the charge page, which then goes where the pay server's answer sends it. */
    private static void payFor(String product, WebView page) throws Exception {
        URL charge = new URL(shadowOf(page).getLastLoadedUrl());
        Matcher pay = Pattern.compile("href=\"([^\"]*&pay=" + product + ")\"").matcher(read(charge));
        assertTrue(pay.find());
        Matcher paid = Pattern.compile("href=\"(txwysdk://[^\"]*)\"").matcher(read(new URL(charge, pay.group(1))));
        assertTrue(paid.find());
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, paid.group(1)));
    }

    private static String read(URL page) throws Exception {
        try (InputStream in = page.openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Thirdpay 1 above its level: the player chooses the web page or Google Play, and that way is taken. */
    @Test
    public void payOptionsAboveTheLevel() throws Exception {
        Passport.thirdpay = 1;
        Passport.thirdpayLevel = 5;
        signIn();
        pay("gems_60", 6);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent web = nextScreen();
        assertEquals(XDWayLoginActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("thirdPay role7 6", web.getStringExtra("type") + " " + web.getStringExtra("mark") + " " + web.getIntExtra("level", 0));
        pay("gems_60", 6);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        handBack(purchaseScreen());
        Await.until(() -> events.size() == 1);
        assertEquals("[cancelled role7]", events.toString());
    }

    /** Google Play's details of the known products; none goes to txwyDidInventory(); thirdpay 2 lists the pay server's products. */
    @Test
    public void productQueries() throws Exception {
        Passport.freeGuestsPerDevice = 2;
        Activity activity = signIn();
        SDKTxwyPassport.queryWithProducts(activity, Arrays.asList("gems_330", "no_such_item", "gems_60"), products -> events.add(describe(products)));
        SDKTxwyPassport.googleInventory(activity, "1", Arrays.asList("no_such_item"), "", new SDKTxwyPassport.InventoryDelegete() {
            @Override
            public void txwyDidInventory(List<SkuDetails> products) {
                events.add(describe(products));
            }

            @Override
            public void txwyDidInventory() {
                events.add("none");
            }
        });
        Await.until(() -> events.size() == 2);
        SDKTxwyPassport.signOut(activity);
        Passport.thirdpay = 2;
        game.signInAsGuest();
        SDKTxwyPassport.queryWithProducts(activity, Arrays.asList("gems_60"), products -> events.add(describe(products)));
        Await.until(() -> events.size() == 3);
        assertTrue(events.containsAll(Arrays.asList("[gems_330 150.0 TWD, gems_60 30.0 TWD]", "none")));
        assertEquals("[gems_60 30 TWD, gems_330 150 TWD]", events.get(2));
    }
}
