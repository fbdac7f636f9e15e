package com.soldevel.passport.xdsdk.wight;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;

public class CustomProgressDialog {
    /** A loading dialog with the message; the player can't dismiss it. */
    public static Dialog createLoadingDialog(Activity ctx, String msg) {
        ProgressDialog dialog = new ProgressDialog(ctx);
        dialog.setMessage(msg);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
