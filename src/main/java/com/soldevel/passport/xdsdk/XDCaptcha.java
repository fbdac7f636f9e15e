/*
 * Shows a captcha dialog for the partner account server and retries sign-in or registration with
 * what the user types. Each getInstance call returns a new object tied to one Activity. show draws
 * a random identifier and loads the matching picture with it. On confirm, the same identifier and
 * the typed text go to CometPassport, along with account values read from SP at the moment of the
 * click. The dialog opens at once, and the picture fills in when the request finishes.
 */
package com.soldevel.passport.xdsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.soldevel.passport.xdsdk.httpUrlConnectionUtil.HttpUrlConnectioHelper;
import com.soldevel.passport.xdsdk.httpUrlConnectionUtil.callback.HttpCallbackModelListener;
import com.soldevel.passport.xdsdk.utils.LogUtil;
import com.soldevel.passport.xdsdk.utils.SP;

import org.json.JSONObject;

import java.util.Locale;
import java.util.Random;

/**
 * The partner platform's captcha: a dialog with the captcha picture and an input, then the sign-in
 * (or registration) that asked for it, again with the typed captcha. The account comes from the
 * xd_temp_* values that CometPassport saved just before.
 */
public class XDCaptcha {
    private static final String TAG = "SDK XDCaptcha";
    /**
     * %d takes the captcha identifier, so the picture and the later sign-in refer to the same
     * captcha.
     */
    private static final String CAPTCHA_URL = "https://api.partner-account.example/users/captcha?captcha_identifier=%d";

    private final Activity ctx;

    private XDCaptcha(Activity ctx) {
        this.ctx = ctx;
    }

    public static XDCaptcha getInstance(Activity ctx) {
        return new XDCaptcha(ctx);
    }

    public void show(final String type) {
        // nextInt(Integer.MAX_VALUE) gives 0 to 2147483646, so the identifier is never negative.
        final int identifier = new Random().nextInt(Integer.MAX_VALUE);
        final ImageView picture = new ImageView(ctx);
        final EditText input = new EditText(ctx);
        LinearLayout layout = new LinearLayout(ctx);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(picture);
        layout.addView(input);
        // Locale.ENGLISH keeps the digits of the identifier ASCII whatever the device language is.
        showPicture(ctx, String.format(Locale.ENGLISH, CAPTCHA_URL, identifier), picture);
        new AlertDialog.Builder(ctx)
                .setTitle(ctx.getString(XDHelper.getIdentifier(ctx, "CAPTCHA_TITLE", "string")))
                .setView(layout)
                .setPositiveButton(ctx.getString(XDHelper.getIdentifier(ctx, "ERROR_CONFIRM", "string")), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // SP values are read at click time, so they reflect whatever CometPassport
                        // saved last.
                        String uname = SP.getString(ctx, "xd_temp_uname", "");
                        String captcha = input.getText().toString().trim();
                        // Only the exact type "register" takes the registration path; any other
                        // value, including null, signs in.
                        if ("register".equals(type)) {
                            String confirm = SP.getString(ctx, "xd_temp_confirm", "");
                            // The registration call carries only the typed captcha, not the
                            // identifier.
                            CometPassport.model().registSubmit(ctx, uname, confirm, captcha, confirm);
                        } else {
                            // The identifier from this dialog is sent along so the server can
                            // check the typed captcha against the picture it served.
                            CometPassport.model().signIn(ctx, uname, SP.getString(ctx, "xd_temp_password", ""), "", captcha, identifier, "");
                        }
                    }
                })
                .setNegativeButton(ctx.getString(XDHelper.getIdentifier(ctx, "MESSAGE_UPDATE_CANCEL", "string")), null)
                .show();
    }

    /** Shows the server's picture of a code (a base64 PNG under "image") in the view. */
    public static void showPicture(Activity ctx, String url, final ImageView picture) {
        HttpUrlConnectioHelper.doGet(ctx, url, new HttpCallbackModelListener() {
            @Override
            public void onFinish(Object response) {
                // Any response that is not a JSONObject leaves the picture blank.
                if (response instanceof JSONObject) {
                    byte[] png = Base64.decode(((JSONObject) response).optString("image"), Base64.DEFAULT);
                    picture.setImageBitmap(BitmapFactory.decodeByteArray(png, 0, png.length));
                }
            }

            @Override
            public void onError(Exception e) {
                // An error is only logged; the dialog stays open with no picture, and the user can
                // still cancel.
                LogUtil.e(TAG, "captcha picture: " + e);
            }
        });
    }
}
