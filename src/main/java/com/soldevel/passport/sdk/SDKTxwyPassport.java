/*
 * A static facade that a game calls into for sign-in, payment, product queries, store review,
 * sharing, event tracking and permission prompts. Each entry point logs its arguments and then
 * forwards to helper singletons (CometPassport, FacebookHelper, PayHelper, ThirdParty and others),
 * or starts XDWayLoginActivity with a "type" extra that picks the screen it shows. Payment and
 * product queries choose their route from integers stored through SP, chiefly Constants.THIRD_PAY.
 * Web payments report back through the single static slot CometOptions.m_payment_delegete. The
 * host activity must forward its activity results, permission results and onResume/onStop here so
 * the helpers and the tracker receive them.
 */
package com.soldevel.passport.sdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.soldevel.passport.billing.PayHelper;
import com.soldevel.passport.xdsdk.fragment.XDWayLoginActivity;
import com.soldevel.passport.sdk.billing.SkuDetails;
import com.soldevel.passport.xdsdk.CometOptions;
import com.soldevel.passport.xdsdk.CometPassport;
import com.soldevel.passport.xdsdk.CometUtility;
import com.soldevel.passport.xdsdk.Constants;
import com.soldevel.passport.xdsdk.CustomDeviceIdHelper;
import com.soldevel.passport.xdsdk.FacebookHelper;
import com.soldevel.passport.xdsdk.GoogleHelper;
import com.soldevel.passport.xdsdk.LineHelper;
import com.soldevel.passport.xdsdk.ThirdParty;
import com.soldevel.passport.xdsdk.TwitterHelper;
import com.soldevel.passport.xdsdk.XDHelper;
import com.soldevel.passport.xdsdk.permission.PermissionsActivity;
import com.soldevel.passport.xdsdk.permission.PermissionsChecker;
import com.soldevel.passport.xdsdk.share.ShareHelper;
import com.soldevel.passport.xdsdk.share.kakao.KakaoHelper;
import com.soldevel.passport.xdsdk.utils.LogUtil;
import com.soldevel.passport.xdsdk.utils.SP;
import com.soldevel.passport.xdsdk.utils.Utils;
import com.zenlelix.tyrantdb.TyrantdbGameTracker;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Every member is static, so callers never create an instance; the only mutable state kept here is
 * the pair of static click timestamps.
 */
public class SDKTxwyPassport {
    public static final String TAG = "SDK";
    private static long mClickTime = 0L;

    /**
     * Applies the language before the app id, key and gateway are handed to the CometPassport
     * singleton. The deprecated four-argument overload further down skips the language step.
     */
    public static final void setAppInfo(Activity ctx, @NonNull String appID, @NonNull String appKey, @NonNull String gateway,
                                        @NonNull String lang)
    {
        LogUtil.d(TAG, String.format("setAppInfo(%s, %s, %s , %s)", appID, appKey, gateway, lang));
        setLanguage(ctx, lang);
        CometPassport.model().setAppInfo(ctx, appID, appKey, gateway);
    }


    /**
     * 接收权限回调
     */
    public static final void onRequestPermissionsResult(Activity ctx, int requestCode, String[] permissions, int[] grantResults)
    {
        LogUtil.d(TAG, "权限回调！onRequestPermissionsResult ");
        // Runs for every permission result, whatever requestCode it carries, and saves the custom
        // device id before the tracker is given the result.
        CustomDeviceIdHelper.saveCustomDeviceId(ctx);
        // The tracker only receives callbacks when a Tyrantdb id is configured; onResume and
        // onStop use the same guard.
        if (ThirdParty.hasTyrantdbID(ctx)) {
            TyrantdbGameTracker.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * 调用程序的 onResume 方法
     */
    public static final void onResume(final Activity ctx)
    {
        if( ThirdParty.hasTyrantdbID(ctx)) {
            TyrantdbGameTracker.onResume(ctx);
        }

    }

    /**
     * 调用程序的 onStop 方法
     */
    public static final void onStop(final Activity ctx)
    {
        if( ThirdParty.hasTyrantdbID(ctx)) {
            TyrantdbGameTracker.onStop(ctx);
        }

    }

    /**
     * Callback handed unchanged to CometPassport.showSignIn; this class never calls it itself.
     */
    public interface SignInDelegete
    {
        void txwyDidPassport();
    }

    public static final void signIn(
            Activity ctx, final SignInDelegete delegete)
    {
        LogUtil.d(TAG, "signIn");

        // The third argument false selects the normal sign-in flow; signInWithReviewMode passes
        // true.
        CometPassport.model().showSignIn(ctx, delegete, false);
    }

    public static final void signInWithReviewMode(Activity ctx, final SignInDelegete delegete)
    {
        LogUtil.d(TAG, "signIn");

        CometPassport.model().showSignIn(ctx, delegete, true);
    }

    public static final void signOut(Activity ctx)
    {
        LogUtil.d(TAG, "signOut");
        CometPassport.model().signOut(ctx);
    }

    public static final SDKTxwyPassportInfo getPassportInfo(Activity ctx)
    {
        LogUtil.d(TAG, "getPassportInfo");

        return CometPassport.model().getPassportInfo(ctx);
    }


    /**
     * Facebook is asked first. If it claims the result, no other helper sees it and the method
     * returns true. Otherwise Google, Line and Twitter each get the result, PayHelper only for its
     * purchase request code, and Kakao only when a kakao_app_key is configured. That branch always
     * returns false, even when one of those helpers used the result.
     */
    public static final boolean handleActivityResult(Activity activity, int requestCode, int resultCode, Intent data)
    {
        LogUtil.d(TAG, "SDKTxwyPassport : handleActivityResult");
        boolean ret = false;

        if (FacebookHelper.model().onActivityResult(
                activity, requestCode, resultCode, data)) {
            LogUtil.d("handleActivityResult : facebook return true");
            ret = true;
        }else {
            // A guest binding started from the game's activity (guestbinding) answers here.
            GoogleHelper.onActivityResult(activity, requestCode, resultCode, data);
            LineHelper.model().onActivityResult(activity, requestCode, resultCode, data);
            TwitterHelper.getInstance().getTwitterAuthClient().onActivityResult(requestCode, resultCode, data);

            if (requestCode == PayHelper.PURCHASE_REQUEST_CODE) {
               PayHelper.getInstance(activity, false).onActivityResult(requestCode, resultCode, data);
            }
            String kakaoAppKey = XDHelper.getThirdParty(activity, "kakao_app_key");
            if (!TextUtils.isEmpty(kakaoAppKey)) {
                // Any Throwable from the Kakao helper, including linkage errors, is printed and
                // swallowed, so the method still returns normally.
                try {
                    KakaoHelper.onActivityResult(activity,requestCode,resultCode,data);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }

        return ret;
    }

    /**
     * The three choices a user can make in the review alert, delivered through XDHelper.
     */
    public interface storeReviewListener {
        void onClickReview();
        void onClickWait();
        void onClickRefuse();
    }

    /**
     * On the UI thread, the listener is registered before the alert opens so the alert can report
     * the user's choice.
     */
    public static void openStoreReview(final Activity activity, final storeReviewListener listener) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                XDHelper.setStoreReviewListener(listener);
                XDHelper.openReviewAlert(activity);
            }
        });

    }


    /**
     * A config value of exactly "false" skips the alert and opens the store at once; any other
     * value, including a missing one, goes through the stored review state. State 2 suppresses the
     * alert. Otherwise the alert is shown unless the STORE_REVIEW_SDK flag is true and the state
     * is not 3. Example: state 0 with the flag false shows it; state 3 with the flag true shows
     * it; state 1 with the flag true does not.
     */
    public static void storeReview(final Activity activity, final storeReviewListener listener){
        LogUtil.d(TAG, "storeReview");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                String needAlert = XDHelper.getThirdParty(activity, "txwy_store_review_need_alert");
                if(TextUtils.equals("false",needAlert)){
                    goStoreReview(activity);
                }else{
                    LogUtil.d(TAG, "ui_storeReview");
                    int isReviewed = SP.getInt(activity, Constants.STORE_REVIEW, 0);
                    if(isReviewed == 2) {
                        LogUtil.d(TAG, "Don't open!!!");
                    } else {
                        boolean isSDKOpen = SP.getBoolean(activity, Constants.STORE_REVIEW_SDK, false);
                        if(isSDKOpen && isReviewed != 3) {
                            LogUtil.d(TAG, "SDK Don't open!!!");
                        } else {
                            XDHelper.setStoreReviewListener(listener);
                            XDHelper.showReviewAlert(activity, true);
                        }

                    }
                }

            }
        });
    }

    public static void goStoreReview(Activity activity) {
        try {

            Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
            Intent goMarket = new Intent(Intent.ACTION_VIEW,uri);

            goMarket.setPackage("com.android.vending");
            activity.startActivity(goMarket);
        } catch (ActivityNotFoundException e) {

            Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName());
            Intent goMarket = new Intent(Intent.ACTION_VIEW,uri);
            activity.startActivity(goMarket);
        }
    }

    /**
     * Runs on the UI thread and routes on the stored THIRD_PAY value, re-read for each test. 2
     * always opens the host activity's third-party payment. 1 or 3 apply only when payLevel is
     * above THIRD_PAY_LEVEL (default 0) and open the payment-options dialog or web payment
     * respectively. Anything else uses Google billing through PayHelper. Example: mode 1 with
     * THIRD_PAY_LEVEL 10 sends payLevel 10 to Google and payLevel 11 to the options dialog.
     */
    public static final void payWithProductID(final Activity ctx, final String app_sku_product_id, final String svrId, final String payload, final int payLevel,
                                              final PaymentListener delegete)
    {
        ctx.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LogUtil.d(TAG, String.format(Locale.CHINESE, "payWithProductID(%s, %s, %s, %d) With Google",
                        app_sku_product_id, svrId, payload, payLevel));
                if (SP.getInt(ctx, Constants.THIRD_PAY, 0) == 2) {
                    // The host activity reports this payment through this static slot, so it must
                    // be set before the activity starts.
                    CometOptions.m_payment_delegete = delegete;

                    Intent intent = new Intent(ctx, XDWayLoginActivity.class);
                    intent.putExtra("type", "thirdPay");
                    intent.putExtra("productid", app_sku_product_id);
                    intent.putExtra("svrId", svrId);
                    intent.putExtra("mark", payload);
                    intent.putExtra("level", payLevel);
                    // Request code 1 is used for every XDWayLoginActivity launch in this class.
                    ctx.startActivityForResult(intent, 1);
                } else if (SP.getInt(ctx, Constants.THIRD_PAY, 0) == 1 && payLevel > SP.getInt(
                        ctx, Constants.THIRD_PAY_LEVEL, 0)) {
                    CometUtility.passportShowPayOptions(ctx, app_sku_product_id, svrId, payload,
                            payLevel, delegete);
                } else if (SP.getInt(ctx, Constants.THIRD_PAY, 0) == 3 && payLevel > SP.getInt(
                        ctx, Constants.THIRD_PAY_LEVEL, 0)) {
                    // The web route is not given the product id. A success is reported to the
                    // caller as a fresh, empty SkuDetails, a cancel maps to onCancel, and the
                    // other two callbacks are ignored.
                    payWithWeb(ctx, svrId, payload, payLevel, new PassportPayDelegete() {

                        @Override
                        public void txwyWillPay(String productID, Number price, String Currency, Number gold) {

                        }

                        @Override
                        public void txwyDidPay(String productID, Number price, String Currency, Number gold, String mark) {
                            delegete.onPayment(new SkuDetails());
                        }

                        @Override
                        public void txwyDidBindAdExchange(String productID, Number price, String Currency, Number gold) {

                        }

                        @Override
                        public void txwyPayCancelled(String mark) {
                            delegete.onCancel();
                        }
                    });
                } else {
                    // Everything the billing flow needs is bundled, including the listener it
                    // reports to.
                    PayHelper.Product product =
                            new PayHelper.Product(svrId, payload, app_sku_product_id, payLevel, delegete);
                    PayHelper.getInstance(ctx, true).startPayment(
                            product
                            , true);
                }
            }
        });

    }

    public interface ProductQueringListener
    {
        void onQuery(List<SkuDetails> skuDetails);
    }

    /**
     * In THIRD_PAY mode 2 the skuList is ignored and the inventory is fetched for the stored
     * APPID. In every other mode the products are queried by id, and a null result is replaced by
     * an empty list before it reaches the caller.
     */
    public static final void queryWithProducts(
            final Activity context, final List<String> skuList, final ProductQueringListener delegete)
    {
        LogUtil.d(TAG, String.format("queryWithProducts(%s)", skuList));

        if (SP.getInt(context, Constants.THIRD_PAY, 0) == 2) {
            LogUtil.d(TAG, "getThirdInventory");

            ProductQuery.getThirdInventory(context, SP.getString(context, Constants.APPID, ""), delegete);
        } else {
            ProductQuery.queryProducts(context, skuList, new ProductQuery.ProductQueryListener() {
                @Override
                public void onQuery(List<SkuDetails> skuDetails) {
                    if (skuDetails == null) {
                        skuDetails = new ArrayList<SkuDetails>();
                    }
                    delegete.onQuery(skuDetails);
                }
            });
        }
    }


    /**
     * Opens the host activity in third-party payment mode with an empty mark, level 1 and no
     * product id. The outcome goes to whatever listener CometOptions.m_payment_delegete holds; the
     * five-argument overload fills that slot before calling this one.
     */
    public static final void payWithWeb(Activity activity, String svrID){
        LogUtil.d(TAG, String.format("payWithWeb(%s)", svrID));

        Intent intent = new Intent(activity, XDWayLoginActivity.class);
        intent.putExtra("type", "thirdPay");
        intent.putExtra("svrId", svrID);
        intent.putExtra("mark", "");
        intent.putExtra("level", 1);

        activity.startActivityForResult(intent, 1);
    }


    /**
     * True when level is at least the stored WEB_PAYMENT_LEVEL, which defaults to 0. Example: with
     * 5 stored, level 5 gives true and level 4 gives false. A null level fails when it is unboxed.
     */
    public static final boolean isSupportWebPayment(Activity context, Integer level) {
        LogUtil.d(TAG, String.format("isSupportWebPayment(%d)", level));
        if (level >= SP.getInt(context, Constants.WEB_PAYMENT_LEVEL, 0)) {
            return true;
        } else return false;
    }

    public static void evtCreateRole(Activity ctx){
    }

    public static void trackAccount(Activity ctx, String svrId, Integer roleLevel) {
        LogUtil.d(TAG, String.format("trackAccount(%s, %s)", svrId, roleLevel));
        // Stores the constant 1 under ROLE_LEVEL, then passes the server id and the actual level
        // to ThirdParty.
        SP.putInt(ctx,Constants.ROLE_LEVEL,1);
        ThirdParty.trackAccount(ctx,svrId, roleLevel);

    }

    public static void evtCompletedTutorial(Activity ctx){
        LogUtil.d(TAG, "evtCompletedTutorial");
        ThirdParty.eventCompletedTutorial(ctx);
    }

    public static void evtUnlockedAchievement(Activity ctx){
        LogUtil.d(TAG, "evtUnlockedAchievement");
        ThirdParty.eventUnlockedAchievement(ctx);
    }

    /**
     * The event name is passed through unchanged; no check is made here.
     */
    public static void evtTrack(Activity ctx, String evtName){
        LogUtil.d(TAG, "evtTrack -- evtName : " + evtName);
        ThirdParty.evtTrack(ctx, evtName);}

    public static void setLanguage(Activity ctx, String languageId)
    {
        LogUtil.d(TAG, String.format("setLanguage(%s)", languageId));

        CometUtility.setLanguage(ctx, languageId);
    }

    /**
     * The roleLevel argument is sent under the "version" extra; userCenter does the same.
     */
    public static final void bugReport(Activity ctx, String svrInfo, String nickName, String roleLevel)
    {
        LogUtil.d(TAG, String.format("bugReport(%s, %s, %s)", svrInfo, nickName, roleLevel));

        Intent intent = new Intent(ctx, XDWayLoginActivity.class);
        intent.putExtra("type", "bugReport");
        intent.putExtra("svrId", svrInfo);
        intent.putExtra("nickname", nickName);
        intent.putExtra("version", roleLevel);

        ctx.startActivityForResult(intent, 1);
    }

    public static final void userCenter(Activity ctx, String svrId, String nickName, String roleLevel)
    {
        LogUtil.d(TAG, String.format("userCenter(%s, %s, %s)", svrId, nickName, roleLevel));
        // A UID of 0, which is also the default when none is stored, counts as signed out. The
        // user then gets a localized toast, looked up by resource name, and no screen opens.
        if (SP.getInt(ctx,Constants.UID,0) == 0){
            XDHelper.showToast(ctx,ctx.getResources().getString(XDHelper.getIdentifier(ctx,"USER_NOT_LOGIN","string")));
        }else {
            Intent intent = new Intent(ctx, XDWayLoginActivity.class);
            intent.putExtra("type", "userCenter");
            intent.putExtra("svrId", svrId);
            intent.putExtra("nickname", nickName);
            intent.putExtra("version", roleLevel);

            ctx.startActivityForResult(intent, 1);
        }
    }

    public static void iLikeWithSvrID(Activity ctx, String svrId, String nickname) {
        LogUtil.d(TAG, String.format("iLikeWithSvrID(%s, %s)", svrId, nickname));
        CometPassport.model().iLikeWithSvrID(ctx,svrId,nickname);
    }

    /**
     * Without the Line app installed, only a toast naming the missing app is shown. Otherwise the
     * bitmap is turned into a content Uri by ShareHelper and sent straight to Line's chat-picker
     * activity. If that Uri cannot be made, through an IOException or a null result, the method
     * logs the failure and returns without starting anything.
     */
    public static void shareImageToLine(final Activity activity, final Bitmap imageBitmap) {
        LogUtil.d(TAG, "shareImageToLine");
        if (!Utils.isInstalled(activity, "jp.naver.line.android")) {
            LogUtil.d("shareImageToLine", "Line no installed");
            int identify = activity.getApplicationContext().getResources().getIdentifier(
                    "MUST_INSTALL_LINE", "string", activity.getPackageName());
            String alert = activity.getString(identify);
            XDHelper.showToast(activity, alert);

        } else {
            ComponentName cn = new ComponentName(
                    "jp.naver.line.android", "jp.naver.line.android.activity.selectchat.SelectChatActivityLaunchActivity");
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            Uri imageUri = null;
            try {
                imageUri = ShareHelper.getImgUri(activity, imageBitmap);
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (imageUri == null) {
                LogUtil.e(TAG, "shareImageToLine failed : imageUri == null");
                return;
            }
            shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
            shareIntent.setType("image/jpeg");
            shareIntent.setComponent(cn);
            // The chooser has an empty title and wraps an intent that already names its component.
            activity.startActivity(Intent.createChooser(shareIntent, ""));
            LogUtil.d(TAG, "shareImageToLine - end");
        }
    }

    public interface feedDelegete {
        void txwyDidFeed(String ret);
    }

    /**
     * Shared throttle, in whole seconds, for feedWithLink, both feedWithImage overloads and
     * shareWithInstagram. A call within 3 seconds of the last accepted call from any of them is
     * dropped silently, and its delegate is never called. Because the seconds are truncated, real
     * gaps can be shorter: calls at 100.9 s and 103.0 s become 100 and 103, a gap of 3, so the
     * second is accepted after 2.1 real seconds.
     */
    public static long lastClick = 0;

    public static final void feedWithLink(Activity ctx, String text, feedDelegete delegete) {
        LogUtil.d(TAG, "feedWithImage-onclick");

        long timestamp = System.currentTimeMillis() / 1000L;

        if (timestamp - lastClick < 3) {
            return;
        }
        lastClick = timestamp;
        // An empty string is passed as the link; twitterFeed passes a URL in the same position.
        FacebookHelper.model().feedWithLink(ctx, text, "", delegete);
    }

    /**
     * The webLink and text arguments are only accepted; the call behaves exactly like the
     * three-argument overload below.
     */
    @Deprecated
    public static final void feedWithImage(Activity ctx, URL webLink, String text, Bitmap bitmap, feedDelegete delegete)
    {
        LogUtil.d(TAG, "feedWithImage-onclick");

        long timestamp = System.currentTimeMillis() / 1000L;

        if (timestamp - lastClick < 3) {
            return;
        }
        lastClick = timestamp;
        FacebookHelper.model().feedWithImage(ctx, bitmap, delegete);
    }

    public static final void feedWithImage(Activity ctx, Bitmap bitmap, feedDelegete delegete)
    {
        LogUtil.d(TAG, "feedWithImage-onclick");

        long timestamp = System.currentTimeMillis() / 1000L;

        if (timestamp - lastClick < 3) {
            return;
        }
        lastClick = timestamp;
        FacebookHelper.model().feedWithImage(ctx, bitmap, delegete);
    }

    /**
     * Uses the same throttle, but the share goes through a static Facebook helper call and has no
     * completion callback.
     */
    public static final void shareWithInstagram(Activity ctx, Bitmap bitmap) {
        LogUtil.d(TAG, "shareWithInstagram-onclick");
        long timestamp = System.currentTimeMillis() / 1000L;

        if (timestamp - lastClick < 3) {
            return;
        }

        lastClick = timestamp;
        FacebookHelper.instagramFeed(ctx, bitmap);
    }

    /**
     * Callbacks for payWithProductIDv2 and the five-argument payWithWeb; neither adapter ever
     * calls txwyWillPay or txwyDidBindAdExchange.
     */
    public interface PassportPayDelegete
    {
        void txwyWillPay(String productID, Number price, String Currency, Number gold);
        void txwyDidPay(String productID, Number price, String Currency, Number gold, String mark);
        void txwyDidBindAdExchange(String productID, Number price, String Currency, Number gold);
        void txwyPayCancelled(String mark);
    }

    /**
     * Wraps the caller's delegate in a PaymentListener and reuses the routing in payWithProductID.
     * On success it reports the SkuDetails id, amount and currency, a gold value fixed at 1, and
     * the caller's mark. On the web route the SkuDetails is a fresh empty object, so those fields
     * keep its defaults.
     */
    public static final void payWithProductIDv2(Activity ctx, final String productid, final String svrId, final String mark, int level,
                                                final PassportPayDelegete delegete)
    {

        LogUtil.d(TAG, String.format(Locale.CHINESE, "payWithProductIDv2(%s, %s, %s, %d) With Google",
                productid, svrId, mark, level));
        payWithProductID(ctx, productid, svrId, mark, level, new PaymentListener() {
            @Override
            public void onPayment(SkuDetails skuDetail) {
                delegete.txwyDidPay(skuDetail.getSku(), skuDetail.getAmount(), skuDetail.getCur(), 1, mark);
            }

            @Override
            public void onCancel() {
                delegete.txwyPayCancelled(mark);
            }
        });
    }

    public interface PaymentListener
    {
        void onPayment(SkuDetails skuDetail);
        void onCancel();
    }


    /**
     * The no-argument form signals an empty result; the list form is used only when at least one
     * product came back.
     */
    public interface InventoryDelegete
    {
        void txwyDidInventory(List<SkuDetails> skuDetailJsonList);
        void txwyDidInventory();

    }

    /**
     * userID and mark are only logged. The product ids go through queryWithProducts, so the stored
     * THIRD_PAY mode decides where the inventory comes from.
     */
    public static final void googleInventory(
            final Activity ctx, String userID, List<String> productIDList, String mark, final InventoryDelegete delegete)
    {
        LogUtil.d(TAG, String.format(Locale.CHINESE, "googleInventory(%s, %s, %s) With Google", userID, productIDList, mark));
        queryWithProducts(ctx, productIDList, new ProductQueringListener() {
            @Override
            public void onQuery(List<SkuDetails> skuDetails) {
                if (skuDetails.isEmpty()) {
                    delegete.txwyDidInventory();
                } else {
                    delegete.txwyDidInventory(skuDetails);
                }
            }
        });
    }

    /**
     * Fills the single static delegate slot before the host activity starts, replacing any
     * listener already there, so only the latest web payment is reported. A success reports an
     * empty product id, price 0, an empty currency, gold 1 and the caller's mark.
     */
    public static final void payWithWeb(Activity ctx, String svrID, final String mark, Integer level, final PassportPayDelegete delegete) {
        LogUtil.d(TAG, "payWithWeb");
        CometOptions.m_payment_delegete = new PaymentListener() {
            @Override
            public void onPayment(SkuDetails skuDetail) {
                delegete.txwyDidPay("", 0,"", 1, mark);
            }

            @Override
            public void onCancel() {
                delegete.txwyPayCancelled(mark);
            }
        };
        payWithWeb(ctx, svrID);
    }

    public static void twitterFeed(Activity act, String text, URL imageUrl, Bitmap bitmap) {

        LogUtil.d(TAG, "twitterFeed-onclick");
        // The Facebook route is taken only when the marker appears after position 0; a URL that
        // starts with the marker falls through to Twitter. The full URL, marker included, is
        // passed to Facebook, and the result string is checked but not acted on.
        if( null != imageUrl
         && imageUrl.toString().indexOf("#FEED_WITH_FACEBOOK")>0
        ) {
            FacebookHelper.model().feedWithLink(act, text, imageUrl.toString(), new feedDelegete() {
                @Override
                public void txwyDidFeed(String ret) {
                    if (ret.equals("success")) {
                    }
                }
            });
        }else
        if (Utils.isInstalled(act, "com.twitter.android")) {
            LogUtil.d(TAG, "twitterFeed");
            ShareHelper.shareToTwitter(act, text, imageUrl, bitmap);
        } else {
            LogUtil.d(TAG, "twitter no installed");
            int identify = act.getApplicationContext().getResources()
                    .getIdentifier("MUST_INSTALL_TWITTER", "string", act.getPackageName());
            String alert = act.getString(identify);
            XDHelper.showToast(act, alert);
        }

    }

    public static void kakaoFeed(Activity act, String text, Bitmap bmp) {

    }

    public static void chatroom(Activity activity) {

    }

    /**
     * Does nothing below API 23. It prompts only when the stored HAS_SHOW_PERMISSIONS_ALERT flag
     * is still false and at least one permission from the checker's list is missing, then passes
     * the whole list to PermissionsActivity with its first flag set to true.
     */
    @Deprecated
    public static void startPermissionsAlert(Activity activity, int requestCode, boolean necessaryPermisson) {
        LogUtil.d(TAG, "startPermissionsAlert");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PermissionsChecker checker = new PermissionsChecker(activity);
            boolean hasShowPermissionAler=SP.getBoolean(activity,Constants.HAS_SHOW_PERMISSIONS_ALERT,false);
            String[] permissions = checker.GetPermissionsList();
            if (!hasShowPermissionAler && checker.lacksPermissions(permissions)) {
                  PermissionsActivity.startActivityForResult(activity, true, necessaryPermisson, requestCode, permissions);
            }
        }
    }

    /**
     * Unlike startPermissionsAlert, this ignores the stored alert flag, asks for just one
     * permission and passes false as the first flag; nothing happens when it is already granted or
     * below API 23.
     */
    public static void requstPermissionForResult(Activity activity, String permission, int requestCode, boolean necessaryPermisson) {
        LogUtil.d(TAG, "requstPermissionForResult");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PermissionsChecker checker = new PermissionsChecker(activity);
            String[] permissions = new String[] {permission};
            if (checker.lacksPermissions(permissions)) {
                  PermissionsActivity.startActivityForResult(activity, false, necessaryPermisson, requestCode , permissions);
            }
        }

    }

    /**
     * The stored value is read back by isFirbaseMessageSwitchOpen, which treats a missing entry as
     * on.
     */
    public static void firebaseMessageSwitch(Activity activity, boolean isOpen){
        LogUtil.d(TAG, "firebaseMessageSwitch: "+isOpen);
        SP.putBoolean(activity, Constants.FIREBASE_MESSAGE_SWITCH,isOpen);
    }

    public static boolean isFirbaseMessageSwitchOpen(Activity activity){
        return SP.getBoolean(activity, Constants.FIREBASE_MESSAGE_SWITCH,true) ;
    }

    /**
     * The url is passed to the host activity unchecked.
     */
    public static void navigate(Activity activity, String url){
        LogUtil.d(TAG, "navigate :" + url);
        Intent intent = new Intent(activity, XDWayLoginActivity.class);
        intent.putExtra("type", "navigate");
        intent.putExtra("url", url);
        activity.startActivityForResult(intent, 1);
    }


    /**
     * Unlike the five-argument form, this skips setLanguage and only forwards the app id, key and
     * gateway.
     */
    @Deprecated
    public static final void setAppInfo(Activity ctx, String appID, String appKey, String gateway)
    {
        LogUtil.d(TAG, String.format("setAppInfo(%s, %s, %s)", appID, appKey, gateway));

        CometPassport.model().setAppInfo(ctx, appID, appKey, gateway);
    }


}
