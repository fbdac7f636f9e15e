/*
 * Builds the captcha picture url from the configured host and API path, with the url-encoded
 * device id from SP passed through CometUtility.setPost as the query, and shows that picture. On
 * submit the fragment pops itself from the back stack, sets the verification-code listener, and
 * retries the guest sign-in with the trimmed text the player typed.
 */
package com.soldevel.passport.xdsdk.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.soldevel.passport.xdsdk.CometOptions;
import com.soldevel.passport.xdsdk.CometPassport;
import com.soldevel.passport.xdsdk.CometUtility;
import com.soldevel.passport.xdsdk.Constants;
import com.soldevel.passport.xdsdk.XDCaptcha;
import com.soldevel.passport.xdsdk.XDHelper;
import com.soldevel.passport.xdsdk.utils.SP;


import java.util.Locale;

/**
 * Asks for the verification code the server wants (answer 8899): shows the server's picture of
 * the code, then signs in as guest again with what the player types.
 */
public class XDVerifyFragmentV4 extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Activity ctx = getActivity();
        View view = inflater.inflate(XDHelper.getIdentifier(ctx, "txwy_verify", "layout"), container, false);
        final ImageView picture = (ImageView) view.findViewById(XDHelper.getIdentifier(ctx, "iv_verify_code", "id"));
        final EditText code = (EditText) view.findViewById(XDHelper.getIdentifier(ctx, "et_verify_code", "id"));
        // The query is the same signed text that setPost makes for the post bodies in
        // HttpUrlConnectioHelper, here holding only device_id.
        String url = String.format(Locale.ENGLISH, "https://%s/%s/captcha?%s", CometOptions.getHost(ctx), CometOptions.getApi(ctx),
                CometUtility.setPost(ctx, "device_id=" + CometUtility.urlencode(SP.getString(ctx, Constants.DEVICEID, ""))));
        XDCaptcha.showPicture(ctx, url, picture);
        view.findViewById(XDHelper.getIdentifier(ctx, "btn_verify_submit", "id")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is set before signWithGuest starts, so it is already in place when
                // the sign-in runs.
                getFragmentManager().popBackStack();
                CometUtility.setVerifycodeListener(ctx);
                CometPassport.model().signWithGuest(ctx, code.getText().toString().trim(), "");
            }
        });
        return view;
    }
}
