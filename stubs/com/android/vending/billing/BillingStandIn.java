// Stand-in for Google Play's in-app billing service (plain): a Binder that the host lets
// bindService reach (under Robolectric: ShadowApplication.setComponentNameAndServiceForBindServiceForIntent
// with the intent InAppBilling.ACTION in InAppBilling.PACKAGE). Its products are the data file
// catalogue.json beside it. It answers unpaid: its purchase screen ends canceled, unless a test
// sets paid. A paid purchase stays owned until consumed and is signed with standin.PlayKey, whose
// public half the stand-in server sends as the app's pubkey. One store per process.
package com.android.vending.billing;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import standin.PlayKey;

public class BillingStandIn extends Binder implements InAppBilling {
    /** Whether the purchase screen takes the payment. Only tests set it. */
    public static boolean paid;
    /** Owned purchases by token: {purchase data, signature}. */
    private static final Map<String, String[]> OWNED = new LinkedHashMap<>();
    private static int orders;

    public BillingStandIn() {
        attachInterface(this, DESCRIPTOR);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    private static JSONObject product(String sku) {
        try (InputStream in = BillingStandIn.class.getResourceAsStream("catalogue.json")) {
            JSONArray catalogue = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (int i = 0; i < catalogue.length(); i++) {
                if (catalogue.getJSONObject(i).getString("productId").equals(sku)) {
                    return catalogue.getJSONObject(i);
                }
            }
            return null;
        } catch (Exception e) {
            throw new IllegalStateException("catalogue.json", e);
        }
    }

    @Override
    public List<String> getSkuDetails(String packageName, List<String> skus) {
        List<String> details = new ArrayList<>();
        for (String sku : skus) {
            JSONObject product = product(sku);
            if (product != null && !details.contains(product.toString())) {
                details.add(product.toString());
            }
        }
        return details;
    }

    @Override
    public List<String[]> getPurchases(String packageName) {
        synchronized (OWNED) {
            return new ArrayList<>(OWNED.values());
        }
    }

    @Override
    public Intent getBuyIntent(String packageName, String sku, String developerPayload) {
        if (product(sku) == null) {
            return null;
        }
        return new Intent().setComponent(new ComponentName(packageName, PurchaseScreen.class.getName()))
                .putExtra("packageName", packageName).putExtra("sku", sku).putExtra("developerPayload", developerPayload);
    }

    @Override
    public int consumePurchase(String packageName, String purchaseToken) {
        synchronized (OWNED) {
            return OWNED.remove(purchaseToken) != null ? RESPONSE_OK : RESPONSE_ITEM_NOT_OWNED;
        }
    }

    /** Google Play's purchase screen: takes the payment when paid is set, else the player leaves it unpaid. */
    public static class PurchaseScreen extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Intent buy = getIntent();
            if (!paid) {
                setResult(RESULT_CANCELED, new Intent().putExtra(RESPONSE_CODE, RESPONSE_USER_CANCELED));
            } else {
                try {
                    String token = UUID.randomUUID().toString();
                    String data = new JSONObject()
                            .put("orderId", String.format("GPA.0000-%04d", ++orders))
                            .put("packageName", buy.getStringExtra("packageName"))
                            .put("productId", buy.getStringExtra("sku"))
                            .put("purchaseTime", System.currentTimeMillis())
                            .put("purchaseState", 0)
                            .put("developerPayload", buy.getStringExtra("developerPayload"))
                            .put("purchaseToken", token).toString();
                    String signature = PlayKey.sign(data);
                    synchronized (OWNED) {
                        OWNED.put(token, new String[]{data, signature});
                    }
                    setResult(RESULT_OK, new Intent().putExtra(RESPONSE_CODE, RESPONSE_OK)
                            .putExtra(PURCHASE_DATA, data).putExtra(DATA_SIGNATURE, signature));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
            finish();
        }
    }
}
