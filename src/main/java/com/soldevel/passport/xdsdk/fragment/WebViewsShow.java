package com.soldevel.passport.xdsdk.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.soldevel.passport.sdk.billing.SkuDetails;
import com.soldevel.passport.xdsdk.CometOptions;
import com.soldevel.passport.xdsdk.CometUtility;

/**
 * A web page of the SDK over the sign-in screen: the "url" argument. The page asks the sign-in
 * screen to sign in by going to txwysdk://signin?inType=TYPE (the phone page adds num and code):
 * the queue page (with "ret") when the queue lets the player in, the phone page when the player
 * has typed the number and the code. The charge page goes to txwysdk://paid once the player has
 * paid: the payment listener hears it and the screen closes.
 */
public class WebViewsShow extends Fragment {
    private boolean queue;

    public WebViewsShow() {
    }

    public WebViewsShow(boolean queue) {
        this.queue = queue;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = new WebView(getActivity());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return follow(Uri.parse(url));
            }
        });
        webView.loadUrl(getArguments().getString("url"));
        return webView;
    }

    private boolean follow(Uri link) {
        if (!"txwysdk".equals(link.getScheme())) {
            return false;
        }
        if ("paid".equals(link.getHost())) {
            // The web flow gives no product details.
            if (CometOptions.m_payment_delegete != null) {
                CometOptions.m_payment_delegete.onPayment(new SkuDetails());
            }
            getActivity().finish();
            return true;
        }
        String number = link.getQueryParameter("num");
        String code = link.getQueryParameter("code");
        if (number != null && code != null) {
            CometUtility.tempPhoneNumber = number;
            CometUtility.tempCode = code;
        }
        String inType = link.getQueryParameter("inType");
        XDWayLoginActivity.isFromQueue = queue;
        getFragmentManager().popBackStack();
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("SIGNIN_WITH_QUEUE").putExtra("inType", inType == null ? "" : inType));
        return true;
    }
}
