package com.soldevel.passport.xdsdk;

import android.app.Activity;
import android.view.View;

// TODO(issue 4, screens)
public class ViewFactory {
    public enum TypeView {
        JP_RO_LOGIN,
        MAIN_LOGIN
    }

    public static View getLoginLayout(Activity ctx, TypeView type) {
        return new View(ctx);
    }
}
