/*
 * Wraps Google Play's in-app billing service. startSetup binds the service and must succeed first,
 * because checkSetupDone gates every other operation on the bound service. The query, consume and
 * purchase operations each take the single async flag through flagStartAsync and release it with
 * flagEndAsync, so starting a second one meanwhile throws. Queries and consumption run on a new
 * thread and post their answer to the main thread, while a purchase holds the flag until the
 * activity result comes back through handleActivityResult. disposeWhenFinished unbinds the
 * service, or waits until the running operation ends.
 */
package com.soldevel.passport.billing.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.InAppBilling;
import com.soldevel.passport.sdk.billing.SkuDetails;
import com.soldevel.passport.xdsdk.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Google Play in-app billing through the bound billing service: setup, inventory queries, the
 * purchase flow and consumption. A purchase counts only when its signature verifies with the
 * app's public key. One asynchronous operation runs at a time; listeners are answered on the
 * main thread, except the purchase listener, which handleActivityResult calls directly.
 */
public class IabHelper {
    private static final String TAG = "SDK IabHelper";
    /**
     * Response codes of the billing service, as IabResult carries them; IabResult.isSuccess treats
     * only 0 as success.
     */
    private static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    private static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    /**
     * Codes for failures the helper detects itself; all are negative, so none equals the success
     * code 0.
     */
    private static final int IABHELPER_BAD_RESPONSE = -1002;
    private static final int IABHELPER_VERIFICATION_FAILED = -1003;
    private static final int IABHELPER_USER_CANCELLED = -1005;
    private static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    private static final int IABHELPER_MISSING_TOKEN = -1007;
    private static final int IABHELPER_UNKNOWN_ERROR = -1008;

    /**
     * Thrown by flagStartAsync when an operation starts while another holds the async flag.
     */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    /** Told false when an operation is asked for before setup succeeded; the operation is dropped. */
    public interface CheckSetupDoneLister {
        void onSetupDone(boolean done);
    }

    private final Context mContext;
    private final String mSignatureBase64;
    /**
     * Carries the async listeners' answers onto the main thread, whichever thread the operation
     * ran on.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog = false;
    /**
     * Set only when the service connected and returned the billing interface; dispose clears it.
     */
    private boolean mSetupDone = false;
    /**
     * Never reset once true, so late connections and pending posted answers are dropped after
     * dispose.
     */
    private boolean mDisposed = false;
    /**
     * Set by disposeWhenFinished while an operation runs; flagEndAsync then disposes.
     */
    private boolean mDisposeAfterAsync = false;
    /**
     * Changed only inside the synchronized flag methods; mAsyncOperation names the holder for the
     * exception message.
     */
    private boolean mAsyncInProgress = false;
    private String mAsyncOperation = "";
    private InAppBilling mService;
    private ServiceConnection mServiceConn;
    /**
     * Request code and listener of the pending purchase flow; handleActivityResult matches them
     * and then clears the listener.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;
    private CheckSetupDoneLister mCheckSetupDoneLister;

    public IabHelper(Activity ctx, String base64PublicKey) {
        // Binding and unbinding go through the application context, so the helper keeps no
        // reference to the activity.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    private void logDebug(String msg) {
        if (mDebugLog) {
            LogUtil.d(TAG, msg);
        }
    }

    /** Binds Google Play's billing service; the listener hears whether it is there. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        logDebug("Starting in-app billing setup.");
        // Kept in a field so dispose can unbind this connection.
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // A connection that arrives after dispose is ignored, and the listener is not
                // told.
                if (mDisposed) {
                    return;
                }
                // queryLocalInterface yields the object only when the binder holds a local
                // InAppBilling; a null binder or any other interface reports billing unavailable
                // (3).
                IInterface local = service == null ? null : service.queryLocalInterface(InAppBilling.DESCRIPTOR);
                if (!(local instanceof InAppBilling)) {
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                            "Billing service unavailable on device."));
                    return;
                }
                mService = (InAppBilling) local;
                // mSetupDone becomes true only here, after mService is set, so checkSetupDone sees
                // both together.
                mSetupDone = true;
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // With mService null, checkSetupDone fails every later operation until
                // onServiceConnected runs again.
                logDebug("Billing service disconnected.");
                mService = null;
            }
        };
        // The package is set, so the intent addresses InAppBilling.PACKAGE's service and not any
        // app answering the action.
        Intent serviceIntent = new Intent(InAppBilling.ACTION).setPackage(InAppBilling.PACKAGE);
        // A false return means nothing will connect, so the listener is answered at once, on the
        // calling thread, with 3.
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    public void setCheckSetupDoneLister(CheckSetupDoneLister lister) {
        mCheckSetupDoneLister = lister;
    }

    /**
     * Every public operation passes through here first. On failure it logs and tells the
     * CheckSetupDoneLister false, and the caller returns or throws without starting.
     */
    private boolean checkSetupDone(String operation) {
        if (mSetupDone && !mDisposed && mService != null) {
            return true;
        }
        LogUtil.e(TAG, "Illegal state for operation (" + operation + "): IAB helper is not set up.");
        if (mCheckSetupDoneLister != null) {
            mCheckSetupDoneLister.onSetupDone(false);
        }
        return false;
    }

    /**
     * Synchronized with flagEndAsync and disposeWhenFinished, so checking and setting
     * mAsyncInProgress cannot interleave across threads.
     */
    private synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (mAsyncInProgress) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
        mAsyncInProgress = true;
        logDebug("Starting async operation: " + operation);
    }

    /**
     * The async workers call this before posting their answer. If disposeWhenFinished deferred a
     * dispose, it happens here, and the posted answer is then dropped by its mDisposed check.
     */
    public synchronized void flagEndAsync() {
        logDebug("Ending async operation: " + mAsyncOperation);
        mAsyncOperation = "";
        mAsyncInProgress = false;
        if (mDisposeAfterAsync) {
            dispose();
        }
    }

    /**
     * The owned purchases (each verified) and, when querySkuDetails, the details of their
     * products and of moreItemSkus. There are no subscriptions: moreSubsSkus is not read.
     */
    public Inventory queryInventory(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus) throws IabException {
        // Read before the setup check; the calls below use this snapshot, not the field.
        InAppBilling service = mService;
        if (!checkSetupDone("queryInventory")) {
            throw new IabException(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "IAB helper is not set up."));
        }
        Inventory inv = new Inventory();
        List<String> skus = new ArrayList<String>();
        try {
            // Each owned entry is a pair: the purchase JSON and its signature.
            for (String[] owned : service.getPurchases(mContext.getPackageName())) {
                // The JSON is parsed first, so a malformed entry ends the query as
                // IABHELPER_BAD_RESPONSE through the catch below.
                Purchase purchase = new Purchase(owned[0], owned[1]);
                // One purchase that fails verification fails the whole query; no partial inventory
                // is returned.
                if (!verifyPurchase(owned[0], owned[1])) {
                    throw new IabException(new IabResult(IABHELPER_VERIFICATION_FAILED,
                            "Error refreshing inventory (querying owned items)."));
                }
                inv.addPurchase(purchase);
                // The owned products' ids are collected so their details are asked for along with
                // moreItemSkus.
                skus.add(purchase.getSku());
            }
            if (querySkuDetails) {
                if (moreItemSkus != null) {
                    // Ids found both here and among the owned products are not deduplicated;
                    // addSkuDetails keeps the last details for each id.
                    skus.addAll(moreItemSkus);
                }
                for (String details : service.getSkuDetails(mContext.getPackageName(), skus)) {
                    JSONObject json = new JSONObject(details);
                    // Prices arrive in micros; for example, 990000 micros becomes 0.99 as a
                    // double.
                    inv.addSkuDetails(new SkuDetails(json.getString("productId"),
                            json.getLong("price_amount_micros") / 1000000.0, json.getString("price_currency_code")));
                }
            }
        } catch (JSONException e) {
            throw new IabException(new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory."));
        }
        return inv;
    }

    /**
     * Runs queryInventory on a new thread and answers on the main thread; on failure the listener
     * gets the error result and a null inventory. If setup is not done, it returns without calling
     * the listener.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus, final List<String> moreSubsSkus,
                                    final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        if (!checkSetupDone("queryInventory")) {
            return;
        }
        flagStartAsync("refresh inventory");
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                Inventory inv = null;
                try {
                    inv = queryInventory(querySkuDetails, moreItemSkus, moreSubsSkus);
                } catch (IabException e) {
                    result = e.getResult();
                }
                // The flag is released before posting, so the listener can start another
                // operation.
                flagEndAsync();
                final IabResult finalResult = result;
                final Inventory finalInv = inv;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!mDisposed) {
                            listener.onQueryInventoryFinished(finalResult, finalInv);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * With querySkuDetails, asks for the details of the owned products only.
     */
    public void queryInventoryAsync(boolean querySkuDetails, QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        queryInventoryAsync(querySkuDetails, null, null, listener);
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
        // Snapshot taken before the check, as in queryInventory; the worker thread uses it.
        final InAppBilling service = mService;
        if (!checkSetupDone("consume")) {
            return;
        }
        flagStartAsync("consume");
        new Thread(new Runnable() {
            @Override
            public void run() {
                final IabResult result;
                // Without a purchase token the service is not called, and the result carries
                // IABHELPER_MISSING_TOKEN.
                if (TextUtils.isEmpty(purchase.getToken())) {
                    result = new IabResult(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + purchase.getSku());
                } else {
                    // The service's code is passed on unchanged, so IabResult counts any nonzero
                    // value as a failure.
                    int response = service.consumePurchase(mContext.getPackageName(), purchase.getToken());
                    result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                            ? "Successful consume of sku " + purchase.getSku() : "Error consuming sku " + purchase.getSku());
                }
                flagEndAsync();
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!mDisposed) {
                            listener.onConsumeFinished(purchase, result);
                        }
                    }
                });
            }
        }).start();
    }

    /** Opens Google Play's purchase screen; its answer comes back through handleActivityResult. */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
                                   String extraData) throws IabAsyncInProgressException {
        if (!checkSetupDone("launchPurchaseFlow")) {
            return;
        }
        flagStartAsync("launchPurchaseFlow");
        Intent buyIntent = mService.getBuyIntent(mContext.getPackageName(), sku, extraData);
        if (buyIntent == null) {
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE, "Unable to buy item"), null);
            return;
        }
        // Stored so handleActivityResult can tell this flow's result from others the activity
        // receives.
        mRequestCode = requestCode;
        mPurchaseListener = listener;
        // The activity must pass its activity results to handleActivityResult, or the async flag
        // stays held and later operations throw.
        act.startActivityForResult(buyIntent, requestCode);
    }

    /** Takes the purchase screen's answer; false when the result is not for the purchase flow. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A result is claimed only when the request code matches and a flow is pending; otherwise
        // the method returns false and changes nothing.
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        if (requestCode != mRequestCode || listener == null) {
            return false;
        }
        // The listener is cleared and the flag released before any answer, so a second delivery of
        // the same result returns false.
        mPurchaseListener = null;
        flagEndAsync();
        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }
        // A missing response code counts as OK, so resultCode alone then decides.
        int responseCode = data.getIntExtra(InAppBilling.RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        String purchaseData = data.getStringExtra(InAppBilling.PURCHASE_DATA);
        String dataSignature = data.getStringExtra(InAppBilling.DATA_SIGNATURE);
        // Success needs both the activity's RESULT_OK and the service's OK; for example, RESULT_OK
        // with code 7 takes the next branch and reports 7.
        if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
            if (purchaseData == null || dataSignature == null) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_ERROR,
                        "IAB returned null purchaseData or dataSignature"), null);
                return true;
            }
            Purchase purchase;
            try {
                purchase = new Purchase(purchaseData, dataSignature);
            } catch (JSONException e) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
                return true;
            }
            // A purchase that parses but fails verification is still handed over, with
            // IABHELPER_VERIFICATION_FAILED, so the listener must check the result.
            if (!verifyPurchase(purchaseData, dataSignature)) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED,
                        "Signature verification failed for sku " + purchase.getSku()), purchase);
                return true;
            }
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        } else if (resultCode == Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(responseCode, "Problem purchashing item."), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
        }
        return true;
    }

    /** Whether signature is the app key's SHA1withRSA signature of signedData. */
    private boolean verifyPurchase(String signedData, String signature) {
        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
            // The signature covers the exact UTF-8 bytes of the JSON string as received, so the
            // purchase text is verified exactly as the service sent it.
            sig.update(signedData.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            LogUtil.e(TAG, "Purchase signature verification failed: " + e);
            return false;
        }
    }

    /** Unbinds the billing service, at once or when the running operation ends. */
    public synchronized void disposeWhenFinished() {
        if (mAsyncInProgress) {
            mDisposeAfterAsync = true;
        } else {
            dispose();
        }
    }

    /**
     * Not synchronized itself; it is reached from disposeWhenFinished and flagEndAsync, which both
     * are.
     */
    private void dispose() {
        mSetupDone = false;
        mDisposed = true;
        if (mServiceConn != null) {
            // Unbinds only what startSetup bound; a helper that never started setup has no
            // connection.
            mContext.unbindService(mServiceConn);
        }
        mServiceConn = null;
        mService = null;
        // A pending purchase flow is forgotten, so handleActivityResult then returns false for it.
        mPurchaseListener = null;
    }
}
