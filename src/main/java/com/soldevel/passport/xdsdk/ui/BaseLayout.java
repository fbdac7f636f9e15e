package com.soldevel.passport.xdsdk.ui;

import android.app.Activity;
import android.view.View;

import com.soldevel.passport.xdsdk.XDHelper;
import com.soldevel.passport.xdsdk.utils.ConfigInfoUtil;

/**
 * The sign-in screen (layout txwy_main) with the buttons its kind shows.
 */
public class BaseLayout {
    /**
     * @param name "third": the screen with the third-party sign-in buttons (Twitter as the
     *             txwysdk_show_twitter setting says)
     */
    public static View getContentView(Activity ctx, String name) {
        View view = View.inflate(ctx, XDHelper.getIdentifier(ctx, "txwy_main", "layout"), null);
        if ("third".equals(name)) {
            show(ctx, view, "iv_fb_login");
            show(ctx, view, "iv_gg_login");
            if (ConfigInfoUtil.isShowTwitter(ctx)) {
                show(ctx, view, "iv_twitter_login");
            }
        }
        return view;
    }

    /** Shows the button of that id (its image with its word). */
    public static void show(Activity ctx, View view, String id) {
        ((View) view.findViewById(XDHelper.getIdentifier(ctx, id, "id")).getParent()).setVisibility(View.VISIBLE);
    }
}
