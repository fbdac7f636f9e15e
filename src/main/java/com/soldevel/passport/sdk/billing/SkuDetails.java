/*
 * Holds one product's id, price and currency. The no-argument form leaves an empty id and currency
 * and a zero amount, and no member changes them afterwards.
 */
package com.soldevel.passport.sdk.billing;

/**
 * A product: its id, its price and the price's currency.
 */
public class SkuDetails {
    private String sku = "";
    private Number amount = 0;
    private String cur = "";

    public SkuDetails() {
    }

    public SkuDetails(String sku, Number amount, String cur) {
        this.sku = sku;
        this.amount = amount;
        this.cur = cur;
    }

    public String getSku() {
        return sku;
    }

    public Number getAmount() {
        return amount;
    }

    public String getCur() {
        return cur;
    }
}
