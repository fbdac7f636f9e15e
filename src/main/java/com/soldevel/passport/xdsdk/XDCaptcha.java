package com.soldevel.passport.xdsdk;

import android.app.Activity;

// TODO(issue 4)
public class XDCaptcha {
    public static XDCaptcha getInstance(Activity ctx) {
        return new XDCaptcha();
    }

    public void show(String type) {
    }
}
