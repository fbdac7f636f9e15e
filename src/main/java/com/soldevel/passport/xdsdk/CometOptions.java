package com.soldevel.passport.xdsdk;

import android.app.Activity;
import android.text.TextUtils;

import com.soldevel.passport.sdk.SDKTxwyPassport;
import com.soldevel.passport.xdsdk.utils.SP;

import java.util.Locale;

import txwy.xdsdk.BuildConfig;

/**
 * The SDK's options: version, language, the game's delegates and the server hosts. A host is
 * its setting when set, else the default name.
 */
public class CometOptions {
    public static int version = BuildConfig.VERSION_CODE;
    public static Locale lang = Locale.ENGLISH;
    public static SDKTxwyPassport.SignInDelegete m_signin_delegete;
    public static SDKTxwyPassport.PaymentListener m_payment_delegete;

    private static String setting(Activity ctx, String key, String defaultValue) {
        String value = XDHelper.getThirdParty(ctx, key);
        return TextUtils.isEmpty(value) ? defaultValue : value;
    }

    public static String getHost(Activity ctx) {
        return setting(ctx, "txwysdk_host", "api.passport-portal.example");
    }

    public static String getApi(Activity ctx) {
        return "api";
    }

    /** The pay host the server gave at sign-in. */
    public static String getPayHost(Activity ctx) {
        return SP.getString(ctx, Constants.PAY_HOST, setting(ctx, "txwysdk_pay_host", "pay.passport-portal.example"));
    }

    /** The web payment host the server gave at sign-in. */
    public static String getThirdPayHost(Activity ctx) {
        return SP.getString(ctx, Constants.THIRD_PAY_HOST, setting(ctx, "txwysdk_third_pay_host", "thirdpay.passport-portal.example"));
    }

    public static String getServiceCenterHost(Activity ctx) {
        return setting(ctx, "txwysdk_service_host", "service.passport-portal.example");
    }

    public static String getUserCenterHost(Activity ctx) {
        return setting(ctx, "txwysdk_user_center_host", "user.passport-portal.example");
    }

    public static String getForgetPasswordHost(Activity ctx) {
        return setting(ctx, "txwysdk_forget_password_host", "help.passport-portal.example/password");
    }

    public static String getWegamesGameCode(Activity ctx) {
        return XDHelper.getThirdParty(ctx, "wegames_game_code");
    }
}
