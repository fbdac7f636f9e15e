package com.soldevel.passport.sdk;

import android.app.Activity;

import com.soldevel.passport.sdk.billing.SkuDetails;

import java.util.List;

// TODO(issue 5)
public class ProductQuery {
    public interface ProductQueryListener {
        void onQuery(List<SkuDetails> skuDetails);
    }

    public static void getThirdInventory(Activity ctx, String appid, SDKTxwyPassport.ProductQueringListener listener) {
    }

    public static void queryProducts(Activity ctx, List<String> skuList, ProductQueryListener listener) {
    }
}
