package com.soldevel.passport.billing.util;

// TODO(issue 5)
public class Purchase {
    public String getOrderId() {
        return "";
    }

    public String getDeveloperPayload() {
        return "";
    }

    public String getOriginalJson() {
        return "";
    }

    public String getSignature() {
        return "";
    }

    public String getSku() {
        return "";
    }
}
