package com.soldevel.passport.billing.util;

import com.soldevel.passport.sdk.billing.SkuDetails;

import java.util.ArrayList;
import java.util.List;

// TODO(issue 5)
public class Inventory {
    public SkuDetails getSkuDetails(String sku) {
        return null;
    }

    public Purchase getPurchase(String sku) {
        return null;
    }

    public List<String> getAllOwnedSkusXD() {
        return new ArrayList<String>();
    }
}
