package com.soldevel.passport.xdsdk.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.soldevel.passport.xdsdk.CometPassport;
import com.soldevel.passport.xdsdk.CometUtility;
import com.soldevel.passport.xdsdk.XDHelper;

/**
 * Asks for the verification code the server wants (answer 8899), then signs in as guest again
 * with it.
 */
public class XDVerifyFragmentV4 extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Activity ctx = getActivity();
        View view = inflater.inflate(XDHelper.getIdentifier(ctx, "txwy_verify", "layout"), container, false);
        final EditText code = (EditText) view.findViewById(XDHelper.getIdentifier(ctx, "et_verify_code", "id"));
        view.findViewById(XDHelper.getIdentifier(ctx, "btn_verify_submit", "id")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
                CometUtility.setVerifycodeListener(ctx);
                CometPassport.model().signWithGuest(ctx, code.getText().toString().trim(), "");
            }
        });
        return view;
    }
}
