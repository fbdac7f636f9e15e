package com.soldevel.passport.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Google Play purchase: the purchase data as the billing service gave it, and its signature.
 */
public class Purchase {
    private final String mOriginalJson;
    private final String mSignature;
    private final JSONObject mJson;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        mJson = new JSONObject(jsonPurchaseInfo);
    }

    /** Google's order id, "" when the purchase has none. */
    public String getOrderId() {
        return mJson.optString("orderId");
    }

    public String getDeveloperPayload() {
        return mJson.optString("developerPayload");
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    public String getSku() {
        return mJson.optString("productId");
    }

    String getToken() {
        return mJson.optString("purchaseToken");
    }

    @Override
    public String toString() {
        return "PurchaseInfo:" + mOriginalJson;
    }
}
