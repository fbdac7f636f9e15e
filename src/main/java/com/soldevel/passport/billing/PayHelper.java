/*
 * Drives Google Play in-app purchases through an IabHelper: it binds to the store, queries owned
 * items, asks a pay server for an order id, launches the purchase flow, has the server verify the
 * receipt and then consumes the item. startPayment starts a chain of callbacks. The inventory
 * query leads either to verifying an item that is already owned or to prepayment, order lookup and
 * launchPurchaseFlow. After the host forwards onActivityResult, verification and consumption
 * follow. One shared instance holds the current Product, the retry count and the retry interval,
 * and reports the outcome to the product's listener through invoke. Consumption and delayed
 * retries run through a Handler on a background HandlerThread, while server calls and log uploads
 * run on their own threads.
 */
package com.soldevel.passport.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.soldevel.passport.billing.util.IabException;
import com.soldevel.passport.billing.util.IabHelper;
import com.soldevel.passport.billing.util.IabResult;
import com.soldevel.passport.billing.util.Inventory;
import com.soldevel.passport.billing.util.Purchase;
import com.soldevel.passport.sdk.SDKTxwyPassport;
import com.soldevel.passport.sdk.billing.SkuDetails;
import com.soldevel.passport.xdsdk.CometOptions;
import com.soldevel.passport.xdsdk.CometPassport;
import com.soldevel.passport.xdsdk.CometUtility;
import com.soldevel.passport.xdsdk.Constants;
import com.soldevel.passport.xdsdk.ThirdParty;
import com.soldevel.passport.xdsdk.XDHelper;
import com.soldevel.passport.xdsdk.httpUrlConnectionUtil.HttpUrlConnectioHelper;
import com.soldevel.passport.xdsdk.httpUrlConnectionUtil.callback.HttpCallbackModelListener;
import com.soldevel.passport.xdsdk.httpUrlConnectionUtil.callback.HttpCallbackStringListener;
import com.soldevel.passport.xdsdk.utils.LogUtil;
import com.soldevel.passport.xdsdk.utils.SP;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * 谷歌支付帮助类，需要单例
 */
public class PayHelper {
    /**
     * Log tag for most messages here; a few calls pass the same literal directly.
     */
    private final String TAG = "SDK PayHelper";

    /**
     * Null until a non-empty public key is found, and set back to null by onDestroy; startPayment,
     * remedy, remedyOnce, onActivityResult and the purchase listener all test it before use.
     */
    private IabHelper mIabHelper;
    /**
     * Request code handed to launchPurchaseFlow; the host must pass results with this code to
     * onActivityResult so that IabHelper can finish the purchase.
     */
    public static final int PURCHASE_REQUEST_CODE = 999;
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built instance
     * to other threads.
     */
    static volatile PayHelper instance;
    /**
     * Static and replaced on every getInstance call, so later dialogs, toasts and server calls use
     * whichever activity called getInstance last.
     */
    public static Activity activity;

    /**
     * Runs on myHandlerThread's looper, so consumption and retries are handled off the UI thread;
     * created only when initIabHelper finds a public key.
     */
    private Handler mHandler;
    /**
     * Message codes understood by the handler built in initHandler and produced only by
     * sendMessage.
     */
    private final int WHAT_CONSUME = 1;
    private final int WHAT_REMEDY_ONCE = 2;
    private final int WHAT_REMEDY = 3;
    /**
     * Product of the flow in progress; invokeCancle and a finished verification clear it, after
     * which invoke does nothing.
     */
    private Product mProduct;
    /**
     * Retries left; getOrderID sets it to REMEDY_TIMES when the server sends a positive interval,
     * and remedy lowers it by one per started query.
     */
    private int mTimes = 0;
    /**
     * With the server's interval clamped to at least 20 seconds, ten retries spread over about 200
     * seconds or more.
     */
    public static final int REMEDY_TIMES = 10;
    /**
     * Seconds between automatic retries, taken from the order response; zero or a negative value
     * turns off timed retries, because remedy and sendMessage both require interval greater than
     * 0.
     */
    private int interval;
    private HandlerThread myHandlerThread;
    /**
     * True only while an inventory query started by startPayment is in progress; it tells a failed
     * verification with no retries left to show the retry toast and cancel.
     */
    private boolean isBuy = false;
    /**
     * Used instead of the host-built URLs when the stored APPID equals the literal checked in
     * getOrderID and verifyDeveloperPayload.
     */
    private final String TEST_URL2 = "https://testpay.example/srv/getorder.ashx?";
    private final String TEST_URL3 = "https://testpay.example/pay/googleplay/callback.ashx?format=json&";
    /**
     * Static, so the setup result outlives an instance; set by a successful bindGooglePlay and
     * cleared by onDestroy.
     */
    private static boolean isSetupScuccess = false;
    /**
     * Static single slot, so each setupPayHelper call that needs a new setup replaces the previous
     * listener; setup results and onDestroy report to it.
     */
    private static OnSetupPayHelperListener onSetupPayHelperListener;
    /**
     * Kept so that showDiaolog can dismiss the previous dialog before it shows a new one.
     */
    private AlertDialog mDialog;

    public static boolean isClick = false;

    /**
     * Private so that instances are made only through getInstance; the static activity must
     * already be set because initIabHelper reads it.
     */
    private PayHelper(boolean isClick) {
        initIabHelper(isClick);
    }

    //获得单例
    public static PayHelper getInstance(Activity activity, boolean isClick) {
        // The activity and click flag are stored before the null check, so they are refreshed even
        // when the instance already exists; the constructor, and with it IabHelper setup, runs
        // only on the first call.
        LogUtil.d("SDK PayHelper", "PayHelper getInstance");
        PayHelper.activity = activity;
        PayHelper.isClick = isClick;
        if (instance == null) {
            synchronized (PayHelper.class) {
                if (instance == null) {
                    instance = new PayHelper(isClick);
                }
            }
        }
        return instance;
    }

    /**
     * @param listener 供外部注册支付帮助类,必须接口
     */
    public void setupPayHelper(boolean isClick, OnSetupPayHelperListener listener) {
        // When an earlier setup has succeeded, the listener is answered at once. Otherwise it is
        // stored and setup runs again, which builds a new IabHelper and a new HandlerThread.
        LogUtil.d(TAG, "----setupPayHelper----");
        if (isSetupScuccess) {
            listener.onSetupLister(true);
        } else {
            onSetupPayHelperListener = listener;
            initIabHelper(isClick);
        }
    }

    private void initIabHelper(boolean isClick) {
        LogUtil.d(TAG, "----initIabHelper----");
        // An empty key means purchases cannot be verified, so the helper tears itself down.
        // onDestroy also reports false to any stored setup listener, which lets a waiting
        // startPayment cancel.
        String pubkey = CometUtility.getIABPubkey(activity);
        LogUtil.d(TAG, "initIabHelper-->PubKey:" + " " + pubkey);
        if (TextUtils.isEmpty(pubkey)) {
            LogUtil.d("SDK PayHelper", "initIabHelper-->pubkey is empty!");
            // isClick limits the toast to flows the user started by tapping; background setups
            // fail without a message.
            if (isClick) {
                LogUtil.d(TAG, "initIabHelper-->pubkey is empty,showFail(04)!");
                showFail("04");
            }
            onDestroy();
        } else {
            mIabHelper = new IabHelper(activity, pubkey);
            mIabHelper.enableDebugLogging(false);
            // Setup continues asynchronously; initHandler runs right after startSetup returns,
            // without waiting for the store to answer.
            bindGooglePlay(isClick);
            initHandler();
        }
    }

    private void bindGooglePlay(final boolean isClick) {
        LogUtil.d(TAG, "----bindGooglePlay----");
        mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                // On failure the stored setup listener hears false first, so startPayment can
                // cancel before the toast and the remote log.
                if (result.isFailure()) {
                    if (onSetupPayHelperListener != null) {
                        onSetupPayHelperListener.onSetupLister(false);
                    }
                    LogUtil.d("SDK PayHelper", "bindGooglePlay-->IabHelper statSetp is fail." + result);
                    //未检测到google play可用。
                    if (isClick) {
                        LogUtil.d("SDK PayHelper", "bindGooglePlay-->IabHelper statSetp is fail,showFail(001)!");
                        showFail("001");
                    }
                    LogUtil.d(TAG, "bindGooglePlay-->" + "mProductID:" + "pubkey:"
                            + CometUtility.getIABPubkey(activity) +
                            result.getMessage() + "---" + result.getResponse());
                    iabLog("error001:",
                            "mProductID:"
                                    + "pubkey:" + CometUtility.getIABPubkey(activity) +
                                    result.getMessage() + "---" + result.getResponse(), "");
                } else {
                    // Only this branch sets the static flag that lets later setupPayHelper calls
                    // skip the store binding.
                    isSetupScuccess = true;
                    if (onSetupPayHelperListener != null) {
                        onSetupPayHelperListener.onSetupLister(true);
                    }
                    LogUtil.d(TAG, "bindGooglePlay-->成功：Google play Setup success,Querying inventory");
                }
            }
        });
    }

    /**
     * 给外部对象调用的，执行支付流程
     *
     * @param product 进行支付的商品
     */
    public void startPayment(@NonNull final Product product, final boolean isClick) {
        LogUtil.d(TAG, "---startPayment---");
        // All of the work is posted to the UI thread, so the method may be called from any thread,
        // and the product check and the store query happen later.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final String logHead = "startPayment-->";
                if (product == null) {
                    LogUtil.d(TAG, logHead + "product is null, Check your product!");
                    return;
                }
                mProduct = product;
                // With no helper yet, setup runs first and this method calls itself again once
                // setup succeeds; failure cancels through the product listener set on mProduct
                // just above.
                if (mIabHelper == null) {
                    LogUtil.d(TAG, logHead + "mIabHelper is null");
                    setupPayHelper(isClick, new OnSetupPayHelperListener() {
                        @Override
                        public void onSetupLister(boolean setupSuccess) {
                            if (setupSuccess) {
                                startPayment(product, isClick);
                            } else {
                                invokeCancle();
                            }
                        }
                    });
                    return;
                }
                //点击了支付
                LogUtil.d(TAG, logHead + "点击支付");
                if (mIabHelper != null) {
                    // Clears any async operation still marked from an earlier flow, so that
                    // queryInventoryAsync does not throw IabAsyncInProgressException when a new
                    // payment starts.
                    mIabHelper.flagEndAsync();
                    // A new payment starts with no pending retries; getOrderID may set them again
                    // later.
                    resetTimes(0);

                    mIabHelper.setCheckSetupDoneLister(checkSetupDoneLister);
                    LogUtil.d(TAG, logHead + "Product Info:");
                    LogUtil.d(TAG, logHead + "mOrderId: " + mProduct.mOrderId);
                    LogUtil.d(TAG, logHead + "mProductID: " + mProduct.mProductID);
                    LogUtil.d(TAG, logHead + "mMark: " + mProduct.mMark);
                    LogUtil.d(TAG, logHead + "mSvrID: " + mProduct.mSvrID);
                    LogUtil.d(TAG, logHead + "mLevel: " + mProduct.mLevel);
                    try {
                        // The wanted SKU is queried along with owned items.
                        // queryInventoryFinishedListener then either handles an owned purchase or
                        // goes on to Prepayment for this product.
                        List<String> additionalSkuList = new ArrayList<String>();
                        additionalSkuList.add(product.mProductID);
                        isBuy = true;
                        mIabHelper.queryInventoryAsync(true, additionalSkuList, null,
                                queryInventoryFinishedListener);
                    } catch (IabHelper.IabAsyncInProgressException e) {
                        e.printStackTrace();
                    }
                    LogUtil.d(TAG, logHead + "startPayment end");
                }
            }
        });
    }

    /**
     * 重设补单次数
     */
    public void resetTimes(int n) {
        // Setting 0 stops the timed retry chain, because remedy and sendMessage both need mTimes
        // greater than 0.
        mTimes = n;
        LogUtil.d(TAG, "resetTimes-->" + "补单次数:" + mTimes
                + " 补单间隔:" + interval);
    }

    /**
     * 补单
     *
     * @param needCallback 是否需要回调invoke执行商品通知或取消对话框
     */
    public void remedy(boolean needCallback) {
        LogUtil.d(TAG, "----remedyOnce----");
        if (null != mIabHelper) {
            String logHead = "remedy-->";
            // CAN_REPAYMENT is stored as "false" only after a consumption fails with response
            // -1010. Until a later consumption result stores "true" again, retries cancel instead
            // of querying.
            String canRepayment = SP.getString(activity, Constants.CAN_REPAYMENT, "true");
            if (canRepayment.equals("false")) {
                if (needCallback) invokeCancle();
                return;
            }

            // With no logged-in user, the interval and count are both cleared, which ends any
            // retry chain without a callback.
            int uid = SP.getInt(activity, Constants.UID, 0);
            if (uid == 0) {
                interval = 0;
                mTimes = 0;
                LogUtil.d("SDK","remedy user not login");
                return;
            }

            LogUtil.d(TAG, logHead +
                    "开始补单。--补单次数:" + mTimes);
            // Each pass starts one inventory query and lowers mTimes by one. If verification fails
            // again, the query listener schedules the next pass through sendMessage(WHAT_REMEDY),
            // so with mTimes 10 the chain runs at most ten queries.
            if (mTimes > 0 && interval > 0) {
                LogUtil.d(TAG, logHead + "补单次数:" + mTimes);
                try {
                    mIabHelper.queryInventoryAsync(true, queryInventoryFinishedListener);
                    mTimes--;
                    iabLog("rePayment", "", "");
                } catch (IabHelper.IabAsyncInProgressException e) {
                    if (needCallback) invokeCancle();
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 重试一次
     *
     * @param needCallBack 是否需要回调invoke执行商品通知或取消对话框
     */
    public void remedyOnce(boolean needCallBack) {
        LogUtil.d(TAG, "----remedyOnce----");
        if (null != mIabHelper) {
            // Same repayment switch as remedy, but there is no login check and no count: a single
            // query whose listener verifies and consumes any owned purchase.
            String canRepayment = SP.getString(activity, Constants.CAN_REPAYMENT, "true");
            if (canRepayment.equals("false")) {
                if (needCallBack) invokeCancle();
                return;
            }
            try {
                mIabHelper.queryInventoryAsync(true, queryInventoryFinishedListener);
            } catch (IabHelper.IabAsyncInProgressException e) {
                if (needCallBack) invokeCancle();
                e.printStackTrace();
            }
        }
    }

    /**
     * Each call starts a new thread named "handler-thread" and replaces mHandler; onDestroy quits
     * only the thread saved last.
     */
    private void initHandler() {
        LogUtil.d(TAG, "----initHandler----");
        myHandlerThread = new HandlerThread("handler-thread");
        myHandlerThread.start();
        mHandler = new Handler(myHandlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Consumption is started from the handler thread, and its result arrives in
                // mConsumeFinishedListener.
                if (msg.what == WHAT_CONSUME) {//消费商品
                    Purchase purchase = (Purchase) msg.obj;
                    try {
                        mIabHelper.consumeAsync(purchase, mConsumeFinishedListener);
                    } catch (IabHelper.IabAsyncInProgressException e) {
                        LogUtil.d(TAG, "消费商品异常");
                        e.printStackTrace();
                    }
                } else if (msg.what == WHAT_REMEDY_ONCE) {//补单一次
                    // Both retry codes pass true, so when the repayment switch is off or a query
                    // is already running, the product listener is told of the cancel.
                    remedyOnce(true);
                } else if (msg.what == WHAT_REMEDY) {//补单
                    remedy(true);
                }
            }
        };
    }

    private void sendMessage(int what, Purchase purchase) {
        // Every message type is dropped when no user is logged in, and pending retries are cleared
        // as well.
        int uid = SP.getInt(activity, Constants.UID, 0);
        if (uid == 0) {
            LogUtil.d("SDK","rePayment user not login");
            resetTimes(0);
            return;
        }

        LogUtil.d(TAG, "sendMessage-->" + "what:" + what);
        // A new Message is built for each call, so a delayed retry never reuses one that is
        // already queued.
        final Message message = new Message();
        switch (what) {
            case WHAT_CONSUME://消费商品
                message.what = WHAT_CONSUME;
                message.obj = purchase;
                mHandler.sendMessage(message);
                break;
            case WHAT_REMEDY_ONCE://补单一次
                message.what = WHAT_REMEDY_ONCE;
                mHandler.sendMessage(message);
                break;
            case WHAT_REMEDY://补单
                // The delay happens on a new plain thread before the message is posted: with
                // interval 20 it sleeps 20 × 1000 = 20,000 ms. Nothing is sent unless both
                // interval and mTimes are positive.
                if (interval > 0 && mTimes > 0) {
                    new Thread() {
                        public void run() {
                            LogUtil.d(TAG, "interval : " + interval);
                            LogUtil.d(TAG, "mTimes : " + mTimes);
                            try {
                                Thread.sleep(interval * 1000);
                                message.what = WHAT_REMEDY;
                                mHandler.sendMessage(message);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }.start();
                }
                break;
        }
    }

    /**
     * 预支付，
     * 查询欲购买商品的信息后向服务器获取订单号
     */
    private void Prepayment(Product product) {
        // Called from the inventory listener when nothing is owned: a blocking query fetches
        // SkuDetails for the price and currency, and then the server is asked for an order id.
        LogUtil.d(TAG, "----Prepayment----");
        String logHead = "Prepayment-->";
        LogUtil.d(TAG, logHead + "预支付开始");
        if (null == product) {
            return;
        }
        LogUtil.d(TAG, logHead + "商品ID: " + product.mProductID);
        SkuDetails skuDetails = null;
        try {
            List<String> additionalSkuList = new ArrayList<String>();
            additionalSkuList.add(product.mProductID);
            // A blocking query, unlike the async query that led here. If it throws, skuDetails
            // stays null and getOrderID cancels.
            Inventory inventory = mIabHelper.queryInventory(true, additionalSkuList, null);
            if (null == inventory) {
                LogUtil.d(TAG, logHead + "库存中查询欲购买商品失败");
                showFail("10");
                iabLog("error10:", "", product.mOrderId);
                //通知回调中止流程
                invokeCancle();
                return;
            }
            skuDetails = inventory.getSkuDetails(product.mProductID);
        } catch (IabException e) {
            e.printStackTrace();
        }
        getOrderID(skuDetails, product);
    }

    /**
     * 向服务器获取订单id
     */
    private void getOrderID(final SkuDetails details, final Product product) {
        LogUtil.d(TAG, "----getOrderID----");
        // A null SkuDetails means the SKU was not returned by the store, so the flow ends with a
        // cancel and no server call.
        if (null == details) {
            LogUtil.d(TAG, "getOrderID-->details is null ," +
                    "return");
            invokeCancle();
        } else {
            LogUtil.d(TAG, "getOrderID-->开始从服务器获得订单号");
            // Builds the query string from the SKU price and currency, the stored app, user and
            // device values, and the product's server, mark, level and id. paytype is fixed at 47,
            // and text values are URL-encoded.
            String post = String.format(CometOptions.lang,
                    "amount=%s&currency=%s&gameId=%s&serverId=%s" +
                            "&passportid=%s&username=%s&xd_uname=%s" +
                            "&paytype=47&mark=%s&level=%d&sdkver=%s" +
                            "&version=%d&device_id=%s&pid=%s",
                    details.getAmount(),
                    CometUtility.urlencode(details.getCur()),
                    SP.getString(activity, Constants.APPID, ""),
                    CometUtility.urlencode(product.mSvrID),
                    "" + SP.getInt(activity, Constants.UID, 0),
                    CometUtility.urlencode(SP.getString(activity, Constants.USERNAME, "")),
                    SP.getString(activity, Constants.XD_UNAME, ""),
                    CometUtility.urlencode(product.mMark),
                    product.mLevel,
                    CometUtility.urlencode(CometPassport.SDK_Ver),
                    CometOptions.version,
                    CometUtility.urlencode(SP.getString(activity, Constants.DEVICEID, "")),
                    CometUtility.urlencode(product.mProductID)
            );
            post = CometUtility.setPost(activity, post);
            // The host comes from CometOptions.getPayHost, unless the stored APPID equals the
            // literal below, in which case TEST_URL2 is used instead.
            String url = String.format("https://%s/srv/getorder.ashx?", CometOptions.getPayHost(activity));
            if (SP.getString(activity, Constants.APPID, "").equals("10000000")) {
                url = TEST_URL2;
            }
            LogUtil.d(TAG, "getOrderID-->" + url + post);
            HttpUrlConnectioHelper.doGet(activity, url + post, new HttpCallbackModelListener() {
                @Override
                public void onFinish(Object object) {
                    // Only a JSONObject result is handled; any other result, and onError, end the
                    // flow without calling the product listener.
                    if (object != null && object instanceof JSONObject) {
                        JSONObject response = (JSONObject) object;
                        LogUtil.d(TAG, "getOrderID-->" + response.toString());
                        PayHelper.this.iabLog("get order" + response.toString(), "", "");
                        // ret defaults to 0, and a "code" key overrides "ret" when both are
                        // present. So a reply with neither key counts as success, unlike in
                        // verifyDeveloperPayload.
                        int ret = 0;
                        if (response.has("ret")) {
                            try {
                                ret = response.getInt("ret");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        if (response.has("code")) {
                            try {
                                ret = response.getInt("code");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // Interval clamp: a value of 0 or less is kept as is, a value above 20 is
                        // kept, and 1 through 20 becomes 20. So 5 gives 20 and 30 gives 30. Any
                        // positive result also resets mTimes to REMEDY_TIMES; a value of 0 or less
                        // leaves mTimes unchanged.
                        if (response.has("interval")) {
                            try {
                                if (response.getInt("interval") <= 0) {
                                    interval = response.getInt("interval");
                                } else if (response.getInt("interval") > 20) {
                                    interval = response.getInt("interval");
                                } else {
                                    interval = 20;
                                }
                                if (interval > 0) {
                                    mTimes = REMEDY_TIMES;
                                }
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                        }
                        // "Msg" overrides "msg" when both are present. On success the message
                        // carries the order id, not text to show.
                        String msg = "";
                        if (response.has("msg")) {
                            try {
                                msg = response.getString("msg");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        if (response.has("Msg")) {
                            //如果有消息内容
                            try {
                                msg = response.getString("Msg");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // invoke(false, null) here does not clear mProduct, unlike invokeCancle.
                        if (ret != 0) {
                            XDHelper.showToast(activity, msg);
                            invoke(false, null);
                        } else {
                            if (msg.isEmpty()) {
                                invoke(false, null);
                            } else {
                                // The server's message becomes the order id, which executePayment
                                // places in the developer payload.
                                product.mOrderId = msg;
                                executePayment(product);
                            }
                        }
                    }
                }

                @Override
                public void onError(Exception e) {

                }
            });
        }
    }

    /**
     * 前期准备工作结束，开始支付流程
     */
    private void executePayment(Product product) {
        LogUtil.d(TAG, "----executePayment----");
        String logHead = "executePayment-->";
        LogUtil.d(TAG, logHead + "begin");
        // If onDestroy has nulled the helper while the order request was running, the flow cancels
        // here.
        if (null == mIabHelper || null == product) {
            invokeCancle();
            LogUtil.d(TAG, logHead + "购买失败，有空对象");
            return;
        }
        LogUtil.d(TAG, logHead + "订单ID：" + product.mOrderId);
        //生成开发者相关信息
        JSONObject objPayload = new JSONObject();
        try {
            objPayload.put("orderid", product.mOrderId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String strPayload = objPayload.toString();

        // The result reaches mPurchaseFinishedListener only after the host passes the activity
        // result to onActivityResult.
        try {
            LogUtil.d(TAG, logHead + "执行购买launchPurchaseFlow");
            mIabHelper.launchPurchaseFlow(activity, product.mProductID,
                    PURCHASE_REQUEST_CODE, mPurchaseFinishedListener, strPayload);
        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
        }
    }

    private void showDiaolog() {
        // Shown after an owned purchase has been verified; its only button cancels the current
        // product through invokeCancle.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Dismissing the previous dialog first keeps at most one of these dialogs on
                // screen.
                if (mDialog != null) {
                    mDialog.dismiss();
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                builder.setMessage(activity.getString(XDHelper.getIdentifier(activity, "ERROR_PAY_AGAIN", "string")))
                        .setCancelable(true)
                        .setPositiveButton(activity.getString(XDHelper.getIdentifier(activity, "ERROR_CONFIRM", "string")), new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                invokeCancle();
                            }
                        });
                mDialog = builder.create();
                mDialog.setCanceledOnTouchOutside(false);
                mDialog.show();
            }
        });
    }

    /**
     * 购买商品流程的后台日志
     */
    void iabLog(final String info, final String ggid, final String orderId) {
        // Remote log upload: the three values are URL-encoded into a GET on a separate thread, so
        // callers on any thread do not wait; the reply is only written to the local log.
        LogUtil.d(TAG, "iabLog--->" + info);
        new Thread() {
            @Override
            public void run() {
                String post = String.format(CometOptions.lang,
                        "info=%s&orderid=%s&ggid=%s",
                        CometUtility.urlencode(info),
                        CometUtility.urlencode(orderId),
                        CometUtility.urlencode(ggid)
                );
                String url = "https://api-log.example/lablog.php";
                LogUtil.d("iabLog sdk", url + "?" + post);
                HttpUrlConnectioHelper.doGet(activity, url + "?" + post, new HttpCallbackStringListener() {
                    @Override
                    public void onFinish(String response) {
                        LogUtil.d("iabLog sdk re", response);
                    }

                    @Override
                    public void onError(Exception e) {
                        LogUtil.d("iabLog sdk re error ", e.toString());
                    }
                });
            }
        }.start();
    }

    /**
     * The host activity must call this from its own onActivityResult. The return value comes from
     * IabHelper.handleActivityResult, and it is false when the helper has already been released.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.d(TAG, "PayHelper : onActivityResult");
        if (mIabHelper != null) {
            Log.d(TAG, String.format("onActivityResult-->requestCode: %d  resultCode: %d", requestCode,
                    resultCode));
            Log.d(TAG, "onActivityResult-->Intent data: " + data);
            return mIabHelper.handleActivityResult(requestCode, resultCode, data);
        }
        return false;
    }

    /**
     * Releases the helper and the handler thread and clears the static setup flag, so the next
     * setupPayHelper binds again. The stored setup listener hears false, which cancels a
     * startPayment that is waiting on setup.
     */
    public void onDestroy() {
        LogUtil.d(TAG, "----onDestroy----");
        if (mIabHelper != null) {
            LogUtil.d(TAG, "onDestroy-->IabHelper 解除");
            mIabHelper.disposeWhenFinished();
            mIabHelper = null;
        }
        isSetupScuccess = false;

        if (myHandlerThread != null) {
            myHandlerThread.quit();
        }
        if (onSetupPayHelperListener != null) {
            onSetupPayHelperListener.onSetupLister(false);
        }
    }

    //显示错误信息
    private void showFail(String tag) {
        // ERROR_INFO is used as a format string, and the short code fills its placeholder, for
        // example "04" or "02-" followed by the response code.
        String info = activity.getResources().getString(XDHelper.getIdentifier(activity, "ERROR_INFO", "string"));
        XDHelper.showToast(activity, String.format(info, tag));
    }

    //获取谷歌的订单号
    private String getGoogelOrderId(Purchase purchase) {
        LogUtil.d(TAG, "----getGoogelOrderId----");
        // Play's order id is preferred; when it is empty, the order id placed in the developer
        // payload by executePayment is used, and a payload that does not parse leaves the empty
        // id.
        String mOrderId = purchase.getOrderId(); //获取订单号
        if (mOrderId.isEmpty()) {
            try {
                //解析开发者相关信息
                JSONObject objPayload = new JSONObject(
                        purchase.getDeveloperPayload());
                if (objPayload.has("orderid")) {
                    mOrderId = objPayload.getString("orderid");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return mOrderId;
    }

    /**
     * 取消支付，回调onCancel()并释放商品引用
     */
    private void invokeCancle() {
        // Clearing mProduct after the callback means later invoke calls for this flow return
        // early, so the listener hears about the cancel at most once.
        invoke(false, null);
        mProduct = null;
    }

    /**
     * 调用实现好的支付流程
     *
     * @param paySuccess true：支付成功  false：支付失败或取消支付
     * @param details    被购买的商品，在支付成功的时候读取
     */
    private void invoke(boolean paySuccess, SkuDetails details) {
        LogUtil.d(TAG, "----invoke----");
        // Both null checks end the call silently, so the outcome is reported only while a product
        // with a listener is current.
        if (null == mProduct) {
            LogUtil.e(TAG, "invoke-->mProduct is null, return ！");
            return;
        }
        if (null == mProduct.mListener) {
            LogUtil.e(TAG, "invoke-->mProduct mListener  is null, return ！");
            return;
        }
        if (paySuccess) {
            LogUtil.d(TAG, "invoke-->onPayment start");
            mProduct.mListener.onPayment(details);
            LogUtil.d(TAG, "invoke-->onPayment end");
        } else {
            LogUtil.d(TAG, "invoke-->onCancel start");
            mProduct.mListener.onCancel();
            LogUtil.d(TAG, "invoke-->onCancel end");
        }
    }

    /**
     * 将Purchase中的receipt和signature传给后台进行验证，
     * 验证成功后才能消费商品
     */
    void verifyDeveloperPayload(final Purchase purchase,
                                final SkuDetails skuDetails, final OnVerifyListener listener) {
        LogUtil.d(TAG, "----verifyDeveloperPayload----");
        // Everything runs on a new thread. A null purchase or SkuDetails fails at once with an
        // empty message, and the caller then falls back to its default retry text.
        new Thread() {
            public void run() {

                if (purchase == null) {
                    LogUtil.d(TAG, "verifyDeveloperPayload-->Purchase is null" +
                            " . return false");
                    listener.onVerifyFinished(false, "");
                    return;
                }
                if (skuDetails == null) {
                    LogUtil.d(TAG, "verifyDeveloperPayload-->SkuDetails is null" +
                            " . return false");
                    listener.onVerifyFinished(false, "");
                    return;
                }
                String payload = purchase.getDeveloperPayload();
                LogUtil.d(TAG, "payload: " + payload);
                String receipt = "";
                try {
                    // The receipt wraps Play's purchase JSON and signature under the two fixed
                    // keys and is sent as one URL-encoded form field.
                    JSONObject json = new JSONObject();
                    json.put("INAPP_PURCHASE_DATA", purchase.getOriginalJson());
                    json.put("INAPP_DATA_SIGNATURE", purchase.getSignature());
                    receipt = json.toString();
                    LogUtil.d(TAG, "receipt: " + receipt);

                } catch (JSONException e) {
                    e.printStackTrace();
                    iabLog("fail:" + purchase.getOriginalJson(), "", "");
                    listener.onVerifyFinished(false, "");
                    showFail("06");
                    return;
                }
                String orderId = getGoogelOrderId(purchase);
                String productId = purchase.getSku();
                LogUtil.d(TAG, "success: " + purchase.getOriginalJson());
                LogUtil.d(TAG, "orderId: " + orderId);
                LogUtil.d(TAG, "productId: " + productId);
                // The remote log receives Play's order id as ggid and the server order id of the
                // current product, if any.
                iabLog("success:" + purchase.getOriginalJson(),
                        purchase.getOrderId(), mProduct != null ? mProduct.mOrderId : "");
                // sandbox is 1 only for the static test SKU android.test.purchased, and 0
                // otherwise.
                String post = String.format(CometOptions.lang,
                        "receipt=%s&sandbox=%d",
                        CometUtility.urlencode(receipt),
                        productId.equals("android.test.purchased") ? 1 : 0
                );
                post = CometUtility.setPost(activity, post);
                String url = String.format("https://%s/pay/googleplay/callback.ashx?format=json&",
                        CometOptions.getPayHost(activity));
                // Same literal APPID switch as getOrderID, here choosing TEST_URL3.
                if (SP.getString(activity, Constants.APPID, "").equals("10000000")) {
                    url = TEST_URL3;
                }

                HttpUrlConnectioHelper.doPost(activity, url, post, new HttpCallbackModelListener() {
                    @Override
                    public void onFinish(Object object) {
                        if (object != null && object instanceof JSONObject) {
                            JSONObject response = (JSONObject) object;
                            LogUtil.d(TAG, "verifyDeveloperPayload " +
                                    "SDK return json:" + response.toString());
                            iabLog("SDK return json:" + response.toString(),
                                    "", mProduct != null ? mProduct.mOrderId : "");

                            // ret defaults to 1, so a reply with neither "ret" nor "code" counts
                            // as failed verification; "code" overrides "ret" when both appear.
                            int ret = 1;
                            if (response.has("ret")) {
                                try {
                                    ret = response.getInt("ret");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            if (response.has("code")) {
                                try {
                                    ret = response.getInt("code");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            // The fallback message is "00" followed by the retry string; a server
                            // "msg" or "Msg" replaces it, and "Msg" wins when both are present.
                            String msg = "00" + activity.getString(
                                    XDHelper.getIdentifier(activity, "ERROR_PAY_RETRY", "string"));
                            if (response.has("msg")) {
                                try {
                                    msg = response.getString("msg");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            if (response.has("Msg")) {
                                try {
                                    msg = response.getString("Msg");
                                    LogUtil.d(TAG, "--msg--: " + msg);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            if (ret != 0) {
                                LogUtil.d(TAG, "verifyDeveloperPayload " +
                                        "ret:" + ret);
                                listener.onVerifyFinished(false, msg);
                            } else {
                                // A storeReview value of 1 shows the review prompt, posted to the
                                // UI thread because this callback runs off it.
                                boolean storeReview = false;
                                if (response.has("storeReview")) {
                                    try {
                                        storeReview = response.getInt("storeReview") == 1;
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    if (storeReview) {
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                XDHelper.showReviewAlert(activity, false);
                                            }
                                        });

                                    }
                                }
                                String currency = "USD";
                                if (response.has("currency")) {
                                    try {
                                        currency = response.getString("currency");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                String currency_ui = currency;
                                String price = "ok";
                                if (response.has("price")) {
                                    try {
                                        price = response.getString("price");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // The default "ok" means no price was sent. Any other value
                                    // must parse as an integer: for example "499" is reported,
                                    // while "4.99" throws inside the try and is only logged.
                                    if (!price.equals("ok")) {
                                        try {
                                            ThirdParty.paymentSuccess(activity, purchase.getSku(), Integer.valueOf(price), purchase.getOrderId(), currency_ui);
                                        } catch (Exception e) {
                                            LogUtil.e(TAG, e.getLocalizedMessage());
                                        }
                                    }
                                }

                                // Success is reported only when ret is 0; every failure path above
                                // passes false along with the message.
                                listener.onVerifyFinished(true, "");
                                //回调结束
                            }
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        // On a transport error the listener is never called, so neither invoke nor
                        // consumption follow.
                        LogUtil.d(TAG, "verifyDeveloperPayload - onError:" + e.toString());
                    }
                });
                // The logged URL includes the full post body, receipt included.
                LogUtil.d(TAG, "SDK url:" + (url + post));
                iabLog("SDK url:" + (url + post), "", mProduct != null ? mProduct.mOrderId : "");

            }
        }.start();


    }

    /**
     * 消费完成的回调，消费失败时执行补单一次
     */
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase,
                                      IabResult result) {
            String logHead = "mConsumeFinishedListener-->";
            LogUtil.d(TAG, logHead + "Consumtion finished.Purchase: " + purchase + ", result: " + result);
            iabLog("Consumption finished:" + result, "",
                    mProduct != null ? mProduct.mOrderId : "");
            // On success the retry count is cleared. On failure the repayment switch is stored, so
            // that -1010 blocks later retries and any other code allows them, and then one retry
            // is queued.
            if (result.isSuccess()) {
                LogUtil.d(TAG, "消费成功！");
                resetTimes(0);
            } else {
                if (result.getResponse() == -1010) {
                    SP.putString(activity, Constants.CAN_REPAYMENT, "false");
                } else {
                    SP.putString(activity, Constants.CAN_REPAYMENT, "true");
                }
                LogUtil.d(TAG, logHead + "消费失败，执行一次开始补单");
                sendMessage(WHAT_REMEDY_ONCE, null);
            }
            LogUtil.d(TAG, logHead + "End consumption flow.");
        }
    };

    /**
     * 购买完成后，将购买信息传给服务器进行验证
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result,
                                          final Purchase info) {
            Log.d(TAG, "mPurchaseFinishedListener购买监听-->Purchase finished: " + result + ", purchase: "
                    + info);
            // After onDestroy the purchase result is ignored and the product listener is not
            // called.
            if (mIabHelper == null) return;

            if (result.isFailure()) {
                if (result.getResponse() == -1005) {
                    //判断是否是用户主动取消支付
                    //用户取消支付
                    invokeCancle();
                } else {
                    // A failure for the test SKU, or one with no purchase data, cancels without
                    // the toast or the remote log.
                    if (info != null && info.getSku() != null && !info.getSku().equals("android.test.purchased")) {
                        //支付失败
                        LogUtil.d(TAG, "mPurchaseFinishedListener购买监听-->" + "失败：error02:" + result.getMessage().toString()
                                + "---" + result.getResponse());
                        iabLog("error02:", result.getMessage().toString() + "---" + result.getResponse(),
                                mProduct != null ? mProduct.mOrderId : "");
                        showFail("02-" + result.getResponse());
                        invokeCancle();
                        return;
                    }
                    invokeCancle();
                    return;
                }
            } else {
                // A blocking query for the bought SKU supplies the SkuDetails that verification
                // needs; if it fails, the purchase is left for a later retry or inventory query to
                // pick up.
                List<String> additionalSkuList = new ArrayList<String>();
                additionalSkuList.add(info.getSku());
                Inventory inventory = null;
                try {
                    inventory = mIabHelper.queryInventory(true, additionalSkuList, null);
                } catch (IabException e) {
                    e.printStackTrace();
                }
                if (inventory == null) {
                    LogUtil.d(TAG, "++++inventory is null , return.Please agin");
                    invokeCancle();
                } else {
                    final SkuDetails details = inventory.getSkuDetails(info.getSku());
                    LogUtil.d(TAG, "mPurchaseFinishedListener购买监听-->" + "google付款成功！");
                    iabLog("pay success", "", mProduct != null ? mProduct.mOrderId : "");
                    LogUtil.d(TAG, "mPurchaseFinishedListener购买监听-->" + "服务端验证购买商品");

                    //验证购买是否正确
                    verifyDeveloperPayload(info, details, new OnVerifyListener() {
                        @Override
                        public void onVerifyFinished(boolean success, String message) {
                            LogUtil.d(TAG, "购买成功后，服务器验证是否成功：" + success);
                            // The listener hears the result first and mProduct is then cleared, so
                            // later invoke calls in this chain do nothing.
                            invoke(success, details);
                            mProduct = null;
                            if (!success) {
                                LogUtil.d(TAG, "mPurchaseFinishedListener购买监听-->" + "服务器校验失败，执行补单");
                                // With no retries configured, only a toast is shown. Otherwise a
                                // delayed WHAT_REMEDY message queues the retry chain and the same
                                // toast follows.
                                if (mTimes == 0 && interval == 0) {
                                    if (TextUtils.isEmpty(message)) {
                                        message = activity.getResources().getString(XDHelper.getIdentifier(activity, "ERROR_PAY_RETRY", "string"));
                                    }
                                    XDHelper.showToast(activity, message);
                                } else {
                                    LogUtil.d(TAG, "购买后验证失败，执行补单");
                                    sendMessage(WHAT_REMEDY, null);
                                    if (TextUtils.isEmpty(message)) {
                                        message = activity.getResources().getString(XDHelper.getIdentifier(activity, "ERROR_PAY_RETRY", "string"));
                                    }
                                    XDHelper.showToast(activity, message);
                                }
                            } else {
                                LogUtil.d(TAG, "购买成功，并通过验证，开始执行消费该商品");
                                XDHelper.showToast(activity, activity.getResources().getString(XDHelper.getIdentifier(activity, "MSG_PAY_SUCCESS", "string")));
                                // Consumption runs only after the server accepts the receipt, so a
                                // failed check leaves the item owned for a later retry.
                                sendMessage(WHAT_CONSUME, info);
                            }
                        }
                    });
                }
            }
        }
    };

    IabHelper.QueryInventoryFinishedListener queryInventoryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, final Inventory inventory) {
            final String logHead = "queryInventoryFinishedListener-->";
            LogUtil.d(TAG, logHead + "查询结束 Qurey inventory fineshed, result->Message: " + result.getMessage());
            LogUtil.d(TAG, logHead + "查询结束 Qurey inventory fineshed, result->Response: " + result.getResponse());

            // Used only for logging, so a query started by a retry with no current product still
            // logs an empty id.
            String mProductID = mProduct != null ? mProduct.mProductID : "";
            if (result.isFailure()) {
                int respose = result.getResponse();
                // Only response -1003 shows the "04" toast; every failure logs remotely and
                // cancels.
                if (-1003 == respose) {
                    showFail("04" + " " + result.getMessage());
                }
                LogUtil.d(TAG, logHead + "Failed to query inventory: " + result);
                //无法登陆商店
                iabLog("error04:", "mProductID:"
                        + mProductID + "pubkey:" + CometUtility.getIABPubkey(activity) + result.getMessage() + "---" + result.getResponse(), mProductID);
                invokeCancle();
                return;
            }
            if (null == inventory) {
                LogUtil.d(TAG, logHead + "invenroy is null !!!!!!!!");
                invokeCancle();
                return;
            }
            // No owned items means no earlier purchase is waiting, so the new product goes to
            // Prepayment; a retry query with mProduct null stops here.
            List<String> skus = inventory.getAllOwnedSkusXD();
            if (skus.isEmpty()) {
                LogUtil.d(TAG, "未查到拥有的商品");
                //对未发货的商品进行预支付
                if (null != mProduct) {
                    Prepayment(mProduct);
                }
                isBuy = false;
                return;
            }

            //只验证第一个有购买记录的商品
            for (final String sku : skus) {
                Purchase purchase = inventory.getPurchase(sku);
                if (purchase == null) {
                    continue;
                }
                verifyDeveloperPayload(purchase, inventory.getSkuDetails(sku), new OnVerifyListener() {
                    @Override
                    public void onVerifyFinished(boolean success, String message) {
                        // A verified earlier purchase is consumed and the dialog is shown; the
                        // dialog's button then cancels the product the user tapped.
                        if (success) {
                            LogUtil.d(TAG, logHead + "存在购买商品, 开始消费.");
                            sendMessage(WHAT_CONSUME, inventory.getPurchase(sku));
                            showDiaolog();
                        } else {
                            LogUtil.d(TAG, "服务端验证失败! 执行补单或提示重试");
                            // With retries left, the next delayed pass is queued. Otherwise, only
                            // a query started by startPayment shows the retry toast and cancels.
                            if (mTimes > 0 && interval > 0) {
                                //补单
                                LogUtil.d(TAG, "执行补单");
                                sendMessage(WHAT_REMEDY, null);
                            } else {
                                if (isBuy) {
                                    String msg = activity.getResources().getString(XDHelper.getIdentifier(activity, "ERROR_PAY_RETRY", "string"));
                                    XDHelper.showToast(activity, msg);
                                    invokeCancle();
                                    isBuy = false;
                                }
                            }
                        }
                    }
                });
                return;
            }
            // Reached only when owned SKUs exist but none has a Purchase object.
            isBuy = false;
        }
    };

    /**
     * Installed on the helper by startPayment; a report that setup is not done cancels the current
     * product.
     */
    IabHelper.CheckSetupDoneLister checkSetupDoneLister = new IabHelper.CheckSetupDoneLister() {
        @Override
        public void onSetupDone(boolean setupDone) {
            if (!setupDone) {
                LogUtil.d(TAG, "Google play SetupDone fail  ,please check account");
                LogUtil.d(TAG, "Google play 初始化失败，请检查账号");
                invokeCancle();
            }
        }
    };

    /**
     * Reports the outcome of server receipt verification; the message is empty on local failures
     * and carries the server message on server failures.
     */
    public interface OnVerifyListener {
        void onVerifyFinished(boolean success, String message);
    }

    /**
     * Receives the setup result: true from a successful bind or an earlier success, false from a
     * failed bind or from onDestroy.
     */
    public interface OnSetupPayHelperListener {
        void onSetupLister(boolean setupSuccess);
    }

    /**
     * Describes one purchase request; fields are read directly by PayHelper, and mOrderId stays
     * null until getOrderID fills it from the server reply.
     */
    public static class Product {
        private String mProductID;
        private String mOrderId;
        private int mLevel;
        private String mSvrID;
        private String mMark;
        /**
         * Receives onPayment with the SkuDetails after verification succeeds, or onCancel on any
         * failure, through invoke.
         */
        private SDKTxwyPassport.PaymentListener mListener;

        /**
         * @param svrID     商品所属的服务器ID
         * @param mark      商品所在服务器的角色id
         * @param productID 商品的唯一编号
         */
        public Product(String svrID, String mark, String productID,
                       int level, SDKTxwyPassport.PaymentListener listener) {
            this.mSvrID = svrID;
            this.mMark = mark;
            this.mProductID = productID;
            this.mLevel = level;
            this.mListener = listener;
        }

    }
}
