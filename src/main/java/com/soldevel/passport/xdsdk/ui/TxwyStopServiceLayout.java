package com.soldevel.passport.xdsdk.ui;

import android.content.Context;
import android.widget.RelativeLayout;

// TODO(issue 4, screens)
public class TxwyStopServiceLayout extends RelativeLayout {
    public TxwyStopServiceLayout(Context context) {
        super(context);
    }

    public void setMessage(String message) {
    }
}
