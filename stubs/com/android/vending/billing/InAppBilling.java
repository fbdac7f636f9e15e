// Stand-in for the interface of Google Play's in-app billing service, as an app binds it: the
// intent ACTION in PACKAGE, then IBinder.queryLocalInterface(DESCRIPTOR). Its shape is this
// project's own (not the published one); its answers are Play's: JSON texts and response codes.
// BillingStandIn implements it.
package com.android.vending.billing;

import android.content.Intent;
import android.os.IInterface;

import java.util.List;

public interface InAppBilling extends IInterface {
    String ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    String PACKAGE = "com.android.vending";
    String DESCRIPTOR = "com.android.vending.billing.InAppBilling";

    int RESPONSE_OK = 0;
    int RESPONSE_USER_CANCELED = 1;
    int RESPONSE_ITEM_NOT_OWNED = 8;

    /** Extras of the purchase screen's result: a response code, the purchase data and its signature. */
    String RESPONSE_CODE = "RESPONSE_CODE";
    String PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    String DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";

    /** The details (JSON: productId, price_amount_micros, price_currency_code, ...) of the known ones among skus. */
    List<String> getSkuDetails(String packageName, List<String> skus);

    /** The owned purchases not consumed yet, each {purchase data (JSON), its signature}. */
    List<String[]> getPurchases(String packageName);

    /** The purchase screen for sku, to start for a result; null when the product is unknown. */
    Intent getBuyIntent(String packageName, String sku, String developerPayload);

    /** Consumes an owned purchase: RESPONSE_OK, else RESPONSE_ITEM_NOT_OWNED. */
    int consumePurchase(String packageName, String purchaseToken);
}
