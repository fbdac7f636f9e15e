/*
 * A RelativeLayout with a mostly opaque black background and one centered white text view, whose
 * text setMessage sets.
 */
package com.soldevel.passport.xdsdk.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * The stop-service notice over the sign-in screen: the server's message on a dark veil.
 */
public class TxwyStopServiceLayout extends RelativeLayout {
    private final TextView message;

    public TxwyStopServiceLayout(Context context) {
        super(context);
        // ARGB color: black at alpha 0xdd (221 of 255), so the screen below shows through faintly.
        setBackgroundColor(0xdd000000);
        message = new TextView(context);
        message.setTextColor(Color.WHITE);
        message.setTextSize(18);
        message.setGravity(Gravity.CENTER);
        // The padding is in raw pixels, while the text size above is in sp.
        message.setPadding(48, 48, 48, 48);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(CENTER_IN_PARENT);
        addView(message, params);
    }

    public void setMessage(String text) {
        message.setText(text);
    }
}
