/*
 * Looks up products and prices from two sources. getThirdInventory fetches the pay server's list
 * through a signed GET. queryProducts sets up a one-off IabHelper, asks Google Play for the given
 * ids and disposes the helper in its callback. An empty list or null stands for failure.
 */
package com.soldevel.passport.sdk;

import android.app.Activity;

import com.soldevel.passport.billing.util.IabHelper;
import com.soldevel.passport.billing.util.IabResult;
import com.soldevel.passport.billing.util.Inventory;
import com.soldevel.passport.sdk.billing.SkuDetails;
import com.soldevel.passport.xdsdk.CometOptions;
import com.soldevel.passport.xdsdk.CometUtility;
import com.soldevel.passport.xdsdk.httpUrlConnectionUtil.HttpUrlConnectioHelper;
import com.soldevel.passport.xdsdk.httpUrlConnectionUtil.callback.HttpCallbackModelListener;
import com.soldevel.passport.xdsdk.utils.LogUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The products on sale with their prices: Google Play's (queryProducts) or, for web payment, the
 * pay server's (getThirdInventory).
 */
public class ProductQuery {
    private static final String TAG = "SDK ProductQuery";

    public interface ProductQueryListener {
        void onQuery(List<SkuDetails> skuDetails);
    }

    /** The pay server's products of the app; an empty list when they can't be had. */
    public static void getThirdInventory(Activity ctx, String appid, final SDKTxwyPassport.ProductQueringListener listener) {
        // The query string is the app id plus the common fields and the signature that setPost
        // appends.
        String url = String.format("https://%s/inventory.ashx?", CometOptions.getThirdPayHost(ctx));
        HttpUrlConnectioHelper.doGet(ctx, url + CometUtility.setPost(ctx, "appid=" + CometUtility.urlencode(appid)),
                new HttpCallbackModelListener() {
                    @Override
                    public void onFinish(Object response) {
                        List<SkuDetails> products = new ArrayList<SkuDetails>();
                        // A response that is not a JSON object, or that has no products array,
                        // yields an empty list.
                        JSONArray list = response instanceof JSONObject ? ((JSONObject) response).optJSONArray("products") : null;
                        for (int i = 0; list != null && i < list.length(); i++) {
                            JSONObject product = list.optJSONObject(i);
                            // The amount keeps whatever number type the JSON holds, integer or
                            // decimal.
                            products.add(new SkuDetails(product.optString("sku"), (Number) product.opt("amount"),
                                    product.optString("currency")));
                        }
                        listener.onQuery(products);
                    }

                    @Override
                    public void onError(Exception e) {
                        LogUtil.e(TAG, "getThirdInventory: " + e);
                        // Errors are logged and reported as an empty list, the same as no
                        // products.
                        listener.onQuery(new ArrayList<SkuDetails>());
                    }
                });
    }

    /** Google Play's details of the known ones among skuList; null when Google Play can't be asked. */
    public static void queryProducts(Activity ctx, final List<String> skuList, final ProductQueryListener listener) {
        // A fresh helper for each call; it is disposed once setup fails or the query answers.
        final IabHelper helper = new IabHelper(ctx, CometUtility.getIABPubkey(ctx));
        helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (result.isFailure()) {
                    LogUtil.e(TAG, "queryProducts: " + result);
                    // No operation is running yet, so disposeWhenFinished unbinds at once, before
                    // the listener hears null.
                    helper.disposeWhenFinished();
                    listener.onQuery(null);
                    return;
                }
                try {
                    // skuList goes in as moreItemSkus, so details are fetched for it and for any
                    // owned products.
                    helper.queryInventoryAsync(true, skuList, null, new IabHelper.QueryInventoryFinishedListener() {
                        @Override
                        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                            // flagEndAsync ran before this answer was posted, so disposal here is
                            // immediate.
                            helper.disposeWhenFinished();
                            List<SkuDetails> products = null;
                            if (result.isSuccess()) {
                                products = new ArrayList<SkuDetails>();
                                // Results follow skuList's order. Ids Google Play did not return
                                // are skipped, and owned products outside skuList are left out.
                                for (String sku : skuList) {
                                    if (inv.getSkuDetails(sku) != null) {
                                        products.add(inv.getSkuDetails(sku));
                                    }
                                }
                            }
                            listener.onQuery(products);
                        }
                    });
                } catch (IabHelper.IabAsyncInProgressException e) {
                    // Reported as null, the same as a setup or query failure.
                    listener.onQuery(null);
                }
            }
        });
    }
}
