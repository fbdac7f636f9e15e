package com.soldevel.passport.xdsdk;

import android.app.Activity;
import android.view.View;

import com.soldevel.passport.xdsdk.ui.BaseLayout;

/**
 * The sign-in screens of the wegames platform and of LINE sign-in.
 */
public class ViewFactory {
    public enum TypeView {
        /** The screen with the third-party buttons and LINE. */
        JP_RO_LOGIN,
        /** The screen with the third-party buttons. */
        MAIN_LOGIN
    }

    public static View getLoginLayout(Activity ctx, TypeView type) {
        View view = BaseLayout.getContentView(ctx, "third");
        if (type == TypeView.JP_RO_LOGIN) {
            BaseLayout.show(ctx, view, "iv_line_login");
        }
        return view;
    }
}
