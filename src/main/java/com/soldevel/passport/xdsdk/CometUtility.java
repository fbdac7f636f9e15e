package com.soldevel.passport.xdsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Base64;

import com.soldevel.passport.billing.PayHelper;
import com.soldevel.passport.sdk.SDKTxwyPassport;
import com.soldevel.passport.xdsdk.fragment.WebViewsShow;
import com.soldevel.passport.xdsdk.fragment.XDVerifyFragmentV4;
import com.soldevel.passport.xdsdk.fragment.XDWayLoginActivity;
import com.soldevel.passport.xdsdk.utils.LogUtil;
import com.soldevel.passport.xdsdk.utils.SP;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Locale;

/**
 * Encoding, signatures, language and the SDK's web pages.
 */
public class CometUtility {
    private static final String TAG = "SDK CometUtility";

    /** The phone number and code the phone page hands over before it asks for a sign-in. */
    public static String tempPhoneNumber = "";
    public static String tempCode = "";

    public static String urlencode(String text) {
        if (text == null) {
            return "";
        }
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (Exception e) {
            return text;
        }
    }

    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format(Locale.ENGLISH, "%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The app-key signature of a request: md5 of everything before "&amp;sig=" and the app key.
     */
    public static String getSig(String post, String appKey) {
        return md5(post + appKey);
    }

    /**
     * Adds the fields every request carries (the app, the SDK version, the language) and signs
     * the whole with the app key.
     */
    public static String setPost(Activity ctx, String post) {
        String signed = String.format(Locale.ENGLISH, "%s&sdk_appid=%s&sdk_ver=%s&sdk_lang=%s", post,
                urlencode(SP.getString(ctx, Constants.APPID, "")), urlencode(CometPassport.SDK_Ver),
                urlencode(SP.getString(ctx, Constants.LANGUAGE, "")));
        return signed + "&sig=" + getSig(signed, SP.getString(ctx, Constants.APPKEY, ""));
    }

    public static String calcBind(String sid) {
        return md5(sid);
    }

    /** The public key of the Google Play purchases, as /init or sign-in gave it. */
    public static String getIABPubkey(Activity ctx) {
        return SP.getString(ctx, Constants.PUBKEY, "");
    }

    /** Facebook's key hash: base64 of the SHA-1 of the app's signing certificate. */
    public static String getHashKey(Activity ctx) {
        try {
            PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);
            if (info.signatures != null && info.signatures.length > 0) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(info.signatures[0].toByteArray());
                return Base64.encodeToString(md.digest(), Base64.NO_WRAP);
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "getHashKey: " + e);
        }
        return "";
    }

    /** Whether a saved account password can sign in again. */
    public static boolean verifyPassword(Activity ctx) {
        return !TextUtils.isEmpty(SP.getString(ctx, Constants.LOGIN_PASSWORD_TEXT, ""));
    }

    /**
     * Saves the language and applies it to CometOptions.lang and the app's locale.
     */
    public static void setLanguage(Activity ctx, String language) {
        if (TextUtils.isEmpty(language)) {
            return;
        }
        SP.putString(ctx, Constants.LANGUAGE, language);
        CometOptions.lang = toLocale(language);
        applyLocale(ctx, CometOptions.lang);
    }

    /** Applies the saved language, or CometOptions.lang when none is saved, to the app's locale. */
    public static void setDefaultLanguage(Context ctx) {
        String language = SP.getString(ctx, Constants.LANGUAGE, "");
        if (!TextUtils.isEmpty(language)) {
            CometOptions.lang = toLocale(language);
        }
        applyLocale(ctx, CometOptions.lang);
    }

    private static Locale toLocale(String language) {
        switch (language.toLowerCase(Locale.ENGLISH).replace('-', '_')) {
            case "tw":
            case "zh_tw":
            case "zh_hk":
                return Locale.TRADITIONAL_CHINESE;
            case "cn":
            case "zh":
            case "zh_cn":
                return Locale.SIMPLIFIED_CHINESE;
            case "jp":
            case "ja":
                return Locale.JAPANESE;
            case "kr":
            case "ko":
                return Locale.KOREAN;
            default:
                return new Locale(language);
        }
    }

    private static void applyLocale(Context ctx, Locale locale) {
        Resources resources = ctx.getApplicationContext().getResources();
        Configuration config = resources.getConfiguration();
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    public static void startBrower(Activity ctx, Uri uri) {
        try {
            ctx.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (Exception e) {
            LogUtil.e(TAG, "startBrower: " + e);
        }
    }

    public static String getVersion(Activity ctx) {
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getVersionCode(Activity ctx) {
        try {
            return String.valueOf(ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** The signature of the service and user centre pages, with the app key. */
    public static String getBugReportSig(Activity ctx, String svrId, String nickname, long time, String appid, String uid, String uname) {
        return md5(appid + svrId + uid + uname + nickname + time + SP.getString(ctx, Constants.APPKEY, ""));
    }

    /** Shows the web page of the bundle's "url" over the sign-in screen, whatever thread calls it. */
    public static void webView(final FragmentActivity ctx, final Bundle bundle) {
        ctx.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WebViewsShow page = new WebViewsShow(false);
                page.setArguments(bundle);
                showPage(ctx, page);
            }
        });
    }

    /** The phone-number sign-in page: it hands the number and the code back (see WebViewsShow). */
    public static void openPhoneNumberHtml(FragmentActivity ctx) {
        String post = String.format(Locale.ENGLISH, "appid=%s&fuid=%s&device_id=%s&time=%d",
                urlencode(SP.getString(ctx, Constants.APPID, "")), urlencode(SP.getString(ctx, Constants.FUID, "")),
                urlencode(SP.getString(ctx, Constants.DEVICEID, "")), System.currentTimeMillis() / 1000);
        Bundle bundle = new Bundle();
        bundle.putString("url", String.format(Locale.ENGLISH, "https://%s/%s/phonehtml?%s",
                CometOptions.getHost(ctx), CometOptions.getApi(ctx), setPost(ctx, post)));
        webView(ctx, bundle);
    }

    /** When the server wants a verification code, asks the player for it (XDVerifyFragmentV4). */
    public static void setVerifycodeListener(final Activity ctx) {
        CometPassport.model().setIVerifyListener(new IVerifyListener() {
            @Override
            public void requestVerifyCode(boolean needCode) {
                if (needCode && ctx instanceof FragmentActivity) {
                    showPage((FragmentActivity) ctx, new XDVerifyFragmentV4());
                }
            }
        });
    }

    /** Adds a page over the sign-in screen's content; the back key closes it. */
    private static void showPage(FragmentActivity ctx, Fragment page) {
        if (!ctx.isFinishing()) {
            ctx.getSupportFragmentManager().beginTransaction()
                    .add(XDHelper.getIdentifier(ctx, "fl_content", "id"), page)
                    .addToBackStack(null)
                    .commitAllowingStateLoss();
        }
    }

    /** The choice between Google Play and the web payment page, each then taken; leaving it is a cancel. */
    public static void passportShowPayOptions(final Activity ctx, final String sku, final String svrId, final String payload,
                                              final int level, final SDKTxwyPassport.PaymentListener listener) {
        String[] options = {ctx.getString(XDHelper.getIdentifier(ctx, "PAY_OPTION_GOOGLE", "string")),
                ctx.getString(XDHelper.getIdentifier(ctx, "PAY_OPTION_WEB", "string"))};
        new AlertDialog.Builder(ctx, 5)
                .setTitle(ctx.getString(XDHelper.getIdentifier(ctx, "PAY_OPTIONS_TITLE", "string")))
                .setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            PayHelper.getInstance(ctx, true).startPayment(
                                    new PayHelper.Product(svrId, payload, sku, level, listener), true);
                        } else {
                            CometOptions.m_payment_delegete = listener;
                            Intent intent = new Intent(ctx, XDWayLoginActivity.class);
                            intent.putExtra("type", "thirdPay");
                            intent.putExtra("svrId", svrId);
                            intent.putExtra("mark", payload);
                            intent.putExtra("level", level);
                            ctx.startActivityForResult(intent, 1);
                        }
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        listener.onCancel();
                    }
                })
                .show();
    }
}
