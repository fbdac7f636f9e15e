/*
 * Shows the account form, prefilled with the last signed-in name, and handles its two buttons
 * through one listener: the submit button signs in and the other registers. Either button does
 * nothing while the name or the password is empty. Otherwise both values are first saved to SP,
 * and the call then depends on whether the wegames platform is set. With wegames, submit signs in
 * directly with an md5 of the url-encoded password; without it, submit reruns the auto sign-in
 * under "txwy".
 */
package com.soldevel.passport.xdsdk.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.soldevel.passport.xdsdk.CometPassport;
import com.soldevel.passport.xdsdk.CometUtility;
import com.soldevel.passport.xdsdk.Constants;
import com.soldevel.passport.xdsdk.ThirdParty;
import com.soldevel.passport.xdsdk.XDHelper;
import com.soldevel.passport.xdsdk.utils.SP;

/**
 * The account form: user name and password, to sign in or to register.
 */
public class XDLoginFragment extends Fragment implements View.OnClickListener {
    /**
     * Kept as a field so onClick can tell the submit button from the register button by identity.
     */
    Button btnSubmit;
    private EditText username, password;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Activity ctx = getActivity();
        View view = inflater.inflate(XDHelper.getIdentifier(ctx, "txwy_login", "layout"), container, false);
        username = (EditText) view.findViewById(XDHelper.getIdentifier(ctx, "et_username", "id"));
        password = (EditText) view.findViewById(XDHelper.getIdentifier(ctx, "et_password", "id"));
        // Falls back to an empty name when nothing is stored under LAST_LOGIN_NAME.
        username.setText(SP.getString(ctx, Constants.LAST_LOGIN_NAME, ""));
        btnSubmit = (Button) view.findViewById(XDHelper.getIdentifier(ctx, "btn_submit", "id"));
        btnSubmit.setOnClickListener(this);
        view.findViewById(XDHelper.getIdentifier(ctx, "btn_register", "id")).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        Activity ctx = getActivity();
        String name = username.getText().toString().trim();
        String text = password.getText().toString();
        // Only the name is trimmed, so a name of spaces stops here while a password of spaces goes
        // through.
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(text)) {
            return;
        }
        // Kept as the auto sign-in reads them: it hashes the password as each platform wants it.
        SP.putString(ctx, Constants.LOGIN_UNAME, name);
        SP.putString(ctx, Constants.LOGIN_PASSWORD_TEXT, text);
        boolean wegames = ThirdParty.isPlatform(ctx, "wegames");
        if (v == btnSubmit && wegames) {
            CometPassport.model().signIn(ctx, name, CometUtility.md5(CometUtility.urlencode(text)), "", "", 0, "");
        } else if (v == btnSubmit) {
            CometPassport.model().autoSigninAgain(ctx, "txwy");
        } else {
            // wegames hashes the password itself; the others register it as they sign in with it.
            String sent = wegames ? text : CometUtility.md5(SP.getString(ctx, Constants.APPID, "") + text);
            // The same value fills two arguments of registSubmit. Without wegames it is md5 of the
            // saved APPID followed by the password: APPID "10" and password "ab" hash "10ab".
            CometPassport.model().registSubmit(ctx, name, sent, "", sent);
        }
    }
}
