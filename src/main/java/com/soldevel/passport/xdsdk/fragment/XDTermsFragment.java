package com.soldevel.passport.xdsdk.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.soldevel.passport.xdsdk.Constants;
import com.soldevel.passport.xdsdk.XDHelper;
import com.soldevel.passport.xdsdk.utils.SP;
import com.soldevel.passport.xdsdk.utils.Utils;

/**
 * The terms the server asks for: agreeing keeps the answer and closes them; disagreeing closes
 * them as the back key does, and they come again until the player agrees.
 */
public class XDTermsFragment extends Fragment implements View.OnClickListener {
    private View agree;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Activity ctx = getActivity();
        View view = inflater.inflate(XDHelper.getIdentifier(ctx, "txwy_terms", "layout"), container, false);
        agree = view.findViewById(XDHelper.getIdentifier(ctx, "btn_agree", "id"));
        agree.setOnClickListener(this);
        view.findViewById(XDHelper.getIdentifier(ctx, "btn_disagree", "id")).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        Activity ctx = getActivity();
        if (v == agree) {
            SP.putBoolean(ctx, Constants.TERMS_AGREE, true);
            getFragmentManager().popBackStack();
            Utils.setHideVirtualKey(ctx.getWindow());
        } else {
            ctx.onBackPressed();
        }
    }
}
