package com.soldevel.passport.xdsdk.ui;

import android.app.Activity;
import android.view.View;

// TODO(issue 4, screens)
public class BaseLayout {
    public static View getContentView(Activity ctx, String name) {
        return new View(ctx);
    }
}
