/*
 * Runs the account layer of a game SDK through one shared instance. setAppInfo stores app ids and
 * device ids in SP and starts the social and platform helpers. On a worker thread it fetches the
 * advertising id and then calls init to pull server settings. Most login and register methods read
 * those SP values, post a parameter map through HttpUrlConnectioHelper and pass the JSON reply to
 * processSignin. processSignin checks an MD5 signature, saves the session with saveSP or reacts to
 * the ret code, and a success reaches loginCallback through alertDialog. SP is the shared state
 * between all steps, so setAppInfo must run before any request, and signOut with clearSP removes
 * the session keys.
 */
package com.soldevel.passport.xdsdk;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.firebase.iid.FirebaseInstanceId;
import com.soldevel.passport.billing.PayHelper;
import com.soldevel.passport.xdsdk.fragment.XDWayLoginActivity;
import com.soldevel.passport.sdk.SDKTxwyPassport;
import com.soldevel.passport.sdk.SDKTxwyPassportInfo;
import com.soldevel.passport.xdsdk.fragment.WebViewsShow;
import com.soldevel.passport.xdsdk.httpUrlConnectionUtil.HttpUrlConnectioHelper;
import com.soldevel.passport.xdsdk.httpUrlConnectionUtil.callback.HttpCallbackModelListener;
import com.soldevel.passport.xdsdk.pull.JobSchedulerManager;
import com.soldevel.passport.xdsdk.utils.ConfigInfoUtil;
import com.soldevel.passport.xdsdk.utils.LogUtil;
import com.soldevel.passport.xdsdk.utils.SP;
import com.soldevel.passport.xdsdk.utils.Utils;
import com.soldevel.passport.xdsdk.wight.CustomProgressDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CometPassport {

    private static final String TAG = "SDK CometPassport";

    /**
     * Only written to the log by setAppInfo. It is public and static, so any caller can read or
     * replace it.
     */
    public static String SDK_Ver = "2019-5-23 14:50:00";


    /**
     * Activity passed to the last setAppInfo or showSignIn call. loginCallback and loginSuccess
     * use this field rather than their own argument for PayHelper and the review prompt, so one of
     * those two methods must have run before any login completes.
     */
    private Activity mBaseAct;
    /**
     * Gets stopService when processSignin receives ret 32203. When it is null that code is
     * ignored.
     */
    ILoginEventListener mILoginEventListener;
    /**
     * Asked for a verification code when processSignin receives ret 8899, and then set to null. A
     * caller that expects that code again must register the listener again before the next
     * request.
     */
    IVerifyListener mIVerifyListener;

    private static CometPassport m_obj = null;

    /**
     * Creates the shared instance on first use. The request callbacks call processSignin on m_obj,
     * not on this, so replies always reach the shared object and its listeners.
     */
    public static CometPassport model() {
        if (m_obj != null) {
            return m_obj;
        }
        m_obj = new CometPassport();
        return m_obj;
    }

    /**
     * 初始化SDK，设置appid、key 和 fuid
     *
     * @param ctx     上下文
     * @param appId   appid
     * @param appKey  app key
     * @param fuid    fuid
     */


    public void setAppInfo(final Activity ctx, String appId, String appKey, String fuid) {

        // Non-empty values that XDHelper.getThirdParty returns for these two keys replace the
        // appId and fuid arguments. An empty result keeps the argument as passed.
        String set_appid = XDHelper.getThirdParty(ctx, "txwysdk_config_appid");
        String set_fuid = XDHelper.getThirdParty(ctx, "txwysdk_config_fuid");

        if (!TextUtils.isEmpty(set_appid)) {
            appId = set_appid;
        }

        if (!TextUtils.isEmpty(set_fuid)) {
            fuid = set_fuid;
        }

        // The configured default language is applied only when no language has been stored yet, so
        // a language chosen on an earlier launch is kept across restarts.
        String language = SP.getString(ctx, Constants.LANGUAGE, "");
        if (TextUtils.isEmpty(language)) {
            String defaultLanguage = ConfigInfoUtil.getConfigDefaultLanguage(ctx);
            if (!TextUtils.isEmpty(defaultLanguage)) {
                CometUtility.setLanguage(ctx, defaultLanguage);
            }
        }

        // Activity.runOnUiThread runs the task at once when the caller is already on the UI
        // thread. In that case initLogUtilClip runs before saveInit below and checks the APPID
        // stored on an earlier launch.
        ctx.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                initLogUtilClip(ctx);
            }
        });


        LogUtil.d(TAG, "sdk date:" + SDK_Ver);
        LogUtil.d(TAG, "sdk appid:" + appId);
        // Later callbacks such as loginCallback and loginSuccess read this field.
        mBaseAct = ctx;

        // saveInit must come before the worker thread below. init reads APPID, FUID and DEVICEID
        // from SP to build its request, and starting it first could post empty or stale values.
        saveInit(ctx, appId, appKey, fuid);

        // If SP still holds no language at this point, CometOptions.lang is set to traditional
        // Chinese before setDefaultLanguage runs.
        if (SP.getString(ctx, Constants.LANGUAGE, "").isEmpty()) {
            CometOptions.lang = Locale.TRADITIONAL_CHINESE;
        }
        CometUtility.setDefaultLanguage(ctx);
        // This overwrites the FACKBOOK_APP_ID that saveInit just read from the string resources
        // with the value getThirdParty returns for facebook_app_id, even when that value is empty.
        // signWithFb later sends whatever ends up stored here.
        SP.putString(ctx, Constants.FACKBOOK_APP_ID, XDHelper.getThirdParty(ctx, "facebook_app_id"));
        // IS_SIGN is reset on every start. getPassportInfo therefore returns null until
        // loginCallback sets it again, even if a session from an earlier launch is still stored in
        // SP.
        SP.putBoolean(ctx, Constants.IS_SIGN, false);
        LogUtil.d(TAG, "IS_SIGN_SET:" + SP.getBoolean(ctx, Constants.IS_SIGN, false));

        //获取谷歌广告id，随后执行初始化请求
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The advertising id is requested only while none is stored, so later launches
                    // skip the Play services call. Each of the three caught exceptions is printed
                    // and ignored, and the init call after the try block still runs.
                    if (SP.getString(ctx, Constants.ADVERTISING_ID, "").length() == 0) {
                        AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(ctx.getApplicationContext());
                        if (adInfo != null) {
                            LogUtil.d(TAG, "adInfo.getId(): " + adInfo.getId());
                            SP.putString(ctx, Constants.ADVERTISING_ID, adInfo.getId());
                        } else {
                            LogUtil.e(TAG, "Warning：AdvertisingIdClient.Info getId is null !!!!!!");
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (GooglePlayServicesNotAvailableException e) {
                    e.printStackTrace();
                } catch (GooglePlayServicesRepairableException e) {
                    e.printStackTrace();
                }
                // init is called from this worker thread, after the advertising id lookup has
                // finished or failed, so the init request always starts after that lookup.
                CometPassport.this.init(ctx);
            }
        }).start();


        //获取 Facebook Hash Key
        String fbHashKey = CometUtility.getHashKey(ctx);
        LogUtil.d(TAG, "Facebook Hash Key:" + fbHashKey);

        // The Twitter and Line helpers are set up only when ConfigInfoUtil enables them. Facebook
        // and ThirdParty are started on every call.
        if (ConfigInfoUtil.isShowTwitter(ctx))
            TwitterHelper.getInstance().initialize(ctx);

        FacebookHelper.model().onCreate(ctx);
        // ThirdParty receives the fuid after any override from the configuration.
        ThirdParty.startUp(ctx, fuid);

        //cafesdk init
        try {
            // Any Throwable from the cafe setup is logged and swallowed, so the remaining setup
            // steps still run.
            initCafeSdk(ctx);
        } catch (Throwable e) {
            LogUtil.d(TAG, "cafe exception :" + e.toString());
        }

        //保存游戏自定义设备id
        CustomDeviceIdHelper.saveCustomDeviceId(ctx);

        if (ConfigInfoUtil.isShowLineLogin(ctx))
            LineHelper.model().initLine(ctx);
        // All steps above run on the calling thread except the log switch and the advertising id
        // and init request, so this line can print before init has replied.
        LogUtil.d(TAG, "setAppInfo over");
    }

    /**
     * Turns LogUtil output on when the clipboard text equals the given phrase or the stored APPID
     * is one of the two listed values. It never sets isOutLog back to false, so an earlier switch
     * stays on.
     */
    private void initLogUtilClip(Activity ctx) {
        String appid = SP.getString(ctx, Constants.APPID, "");
        if (TextUtils.equals(Utils.getClipboardContent(ctx), "DEBUG_LOG_PASSPHRASE") || TextUtils.equals(appid, "10000000") || TextUtils.equals(appid, "32204")) {
            LogUtil.isOutLog = true;
            LogUtil.d(TAG, "输出日志");
        }
    }

    /**
     * 初始化 cafesdk
     */
    public static void initCafeSdk(Activity ctx) {

    }


    public void userControllerGlink() {
    }

    /**
     * Captures the window's root view through its drawing cache and writes it as a JPEG at quality
     * 100 into the app's private files directory as screenshot plus the current milliseconds. The
     * path is set right after the file is created, so an exception while compressing still returns
     * it, while a failure creating the file returns an empty string. The drawing cache is turned
     * off again in both cases.
     */
    private static String screenshot(Activity activity) {
        View view = activity.getWindow().getDecorView().findViewById(android.R.id.content).getRootView();
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache(true);
        Bitmap screenshot = view.getDrawingCache(true);
        String filename = "screenshot" + System.currentTimeMillis() + ".jpeg";
        String fileUri = "";
        /*截屏，质量压缩*/
        try {
            File f = new File(activity.getFilesDir(), filename);
            f.createNewFile();
            fileUri = f.getPath();
            OutputStream outStream = new FileOutputStream(f);
            screenshot.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
            outStream.close();
        } catch (IOException e) {
            LogUtil.d(TAG, "发生错误：");
            e.printStackTrace();
        }
        view.setDrawingCacheEnabled(false);
        return fileUri;
    }

    /**
     * 显示登录界面
     *
     * @param ctx        上下文
     * @param delegete   回掉
     * @param reviewMode 审核模式
     */

    public void showSignIn(Activity ctx, SDKTxwyPassport.SignInDelegete delegete, boolean reviewMode) {
        // Stored so that loginCallback, which runs after this screen, can set up PayHelper with
        // this activity.
        mBaseAct = ctx;
        String sid = SP.getString(ctx, Constants.SID, "");
        String msg = SP.getString(ctx, Constants.LOGIN_MSG, "");
        // The delegate is kept in CometOptions, and loginCallback calls txwyDidPassport on it when
        // a login completes.
        CometOptions.m_signin_delegete = delegete;
        LogUtil.d(TAG, "sdk IS_SIGN_SHOW:" + SP.getBoolean(ctx, Constants.IS_SIGN, false));
        // Auto-login needs both: no terms still waiting to be accepted and a stored session id.
        if (!Utils.isNeedTerms(ctx) && !TextUtils.isEmpty(sid)) {
            //上次登录时间距离现在不超过 84600 秒时直接自动登录
            long now = System.currentTimeMillis() / 1000;
            // TIMESTAMP holds the request time in seconds that saveSP stored at the last login,
            // and 100 is used when none is stored, which makes elapsed very large. Example: stored
            // 1000000 and now 1050000 give an elapsed time of 50000, which is at most 84600. The
            // stored login message is then toasted and loginCallback runs without any network
            // call.
            long elapsed = now - SP.getLong(ctx, Constants.TIMESTAMP, 100L);
            if (elapsed <= 84600) {
                XDHelper.showToast(ctx, msg);
                model().loginCallback(ctx);
                return;
            }
        }
        //自动登录失败，弹登录界面
        Intent intent = new Intent(ctx, XDWayLoginActivity.class);
        intent.putExtra("autologin", "true");
        intent.putExtra("reviewMode", reviewMode);
        ctx.startActivityForResult(intent, 1);
    }

    /***
     * 用于测试的 token 登录
     * @param ctx
     * @param testToken 测试的 token
     */
    public void testTokenSignin(final Activity ctx, String testToken) {
        LogUtil.d(TAG, "testTokenSignin");
        String m_appid = SP.getString(ctx, Constants.APPID, "");
        String m_fuid = SP.getString(ctx, Constants.FUID, "");
        String dev_id = SP.getString(ctx, Constants.DEVICEID, "");
        final long timestamp = System.currentTimeMillis() / 1000;
        Map<String, Object> postParms = new HashMap<String, Object>();
        postParms.put("appid", CometUtility.urlencode(m_appid));
        postParms.put("ver", CometOptions.version);
        postParms.put("time", timestamp);
        postParms.put("token", CometUtility.urlencode(testToken));
        postParms.put("fuid", CometUtility.urlencode(m_fuid));
        postParms.put("device_id", CometUtility.urlencode(dev_id));
        postParms.put("binding", "1");
        String url = String.format(Locale.CHINESE, "https://%s/%s/speciallogin", CometOptions.getHost(ctx), CometOptions.getApi(ctx));
        HttpUrlConnectioHelper.doPostQueue(ctx, url, new HttpCallbackModelListener() {
            @Override
            public void onFinish(Object response) {
                if (response != null) {
                    if (response instanceof JSONObject) {
                        JSONObject json = (JSONObject) response;
                        m_obj.processSignin(ctx, json, timestamp, "", "");
                    }
                }
            }

            @Override
            public void onError(Exception e) {
                LogUtil.e(TAG, "signWithGuest Exception e: " + e.toString());
                showNetworkFailTip(ctx);
            }
        }, postParms, "");
    }

    /**
     * 根据传入登录类型、uid、token 直接自动登录
     *
     * @param ctx    上下文
     * @param inType 登录类型
     * @param uid    用户uid
     * @param token  登录 token
     */
    public void autoSignin(final Activity ctx, String inType, int uid, String token) {
        LogUtil.d(TAG, "autoSignin");
        final Dialog mDialog = CustomProgressDialog.createLoadingDialog(ctx,
                ctx.getString(CometPassport.getIdentifier(ctx, "MSG_LOADING", "string")));
        // The dialog is created fresh just above, so this check only guards against a dialog that
        // shows itself on creation.
        if (!mDialog.isShowing())
            mDialog.show();
        String m_appid = SP.getString(ctx, Constants.APPID, "");
        String m_fuid = SP.getString(ctx, Constants.FUID, "");
        String dev_id = SP.getString(ctx, Constants.DEVICEID, "");
        final long timestamp = System.currentTimeMillis() / 1000;
        Map<String, Object> postParms = new HashMap<String, Object>();
        postParms.put("appid", CometUtility.urlencode(m_appid));
        postParms.put("ver", CometOptions.version);
        postParms.put("time", timestamp);
        postParms.put("uid", uid);
        postParms.put("token", CometUtility.urlencode(token));
        postParms.put("fuid", CometUtility.urlencode(m_fuid));
        postParms.put("device_id", CometUtility.urlencode(dev_id));
        postParms.put("binding", 1);
        String url = String.format(Locale.CHINESE, "https://%s/%s/auth", CometOptions.getHost(ctx), CometOptions.getApi(ctx));
        HttpUrlConnectioHelper.doPostQueue(ctx, url, new HttpCallbackModelListener() {
            @Override
            public void onFinish(Object response) {
                if (response != null) {
                    if (response instanceof JSONObject) {
                        JSONObject json = (JSONObject) response;
                        // Replies that are not JSON objects are ignored, but the dialog below is
                        // still dismissed.
                        m_obj.processSignin(ctx, json, timestamp, inType, "");
                    }
                }
                CometPassport.this.dismissDialog(ctx, mDialog);
            }

            @Override
            public void onError(Exception e) {
                LogUtil.e(TAG, "signWithGuest Exception e: " + e.toString());
                showNetworkFailTip(ctx);
                CometPassport.this.dismissDialog(ctx, mDialog);
            }
        }, postParms, "");
    }

    /**
     * 自动登录
     *
     * @param ctx    上下文
     * @param inType 登录类型
     */
    public void autoSigninAgain(final Activity ctx, final String inType) {
        // Repeats the login route recorded in inType. processSignin calls this on ret 8898, and
        // unknown types fall into default and do nothing.
        switch (inType) {
            case "guest":
                model().signWithGuest(ctx, "", "1");
                break;

            case "google":
                GoogleHelper.getUsername(ctx);
                break;
            case "facebook":
                // islogin is set before doLogin so that FacebookHelper can tell this call apart
                // from a binding flow.
                FacebookHelper.islogin = true;
                FacebookHelper.model().doLogin(ctx);
                break;
            case "twitter":
                TwitterHelper.getInstance().login(ctx);
                break;
            case "line":
                LineHelper.model().Login(ctx, LineHelper.REQUEST_CODE);
                break;
            case "txwy":
                // When verifyPassword passes, the stored username and password are sent again
                // through signIn and the case breaks. When it fails there is no break, so control
                // falls into the phonenumber case and opens the phone login page.
                if (CometUtility.verifyPassword(ctx)) {
                    String username = SP.getString(ctx, Constants.LOGIN_UNAME, "");
                    //获取已加密的密码
                    String password = SP.getString(ctx, Constants.LOGIN_PASSWORD_TEXT, "");
                    //判断是否已经加密，如果没加密，则加密
                    if (!TextUtils.isEmpty(password) && password.length() < 32) {
                        // A stored password shorter than 32 characters is treated as plain text
                        // and hashed as md5 of appid followed by the password, while 32 or more
                        // characters are sent unchanged as a hash. Example: a stored abc123 with
                        // appid 7 becomes md5 of 7abc123. With no stored appid the method returns
                        // silently.
                        String appid = SP.getString(ctx, Constants.APPID, "");
                        if (TextUtils.isEmpty(appid)) {
                            return;
                        }
                        password = CometUtility.md5(appid + password);
                    }

                    if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
                        // signIn is called only when both values are non-empty, with an empty
                        // captcha, identifier 0 and autologin 1.
                        model().signIn(ctx, username, password, "", "", 0, "1");
                    }
                    break;
                }
                // 密码校验未通过时继续执行手机号登录
            case "phonenumber":
                // The phone page needs a FragmentActivity, so with any other activity type this
                // case does nothing.
                if (ctx instanceof FragmentActivity) {
                    CometUtility.openPhoneNumberHtml((FragmentActivity) ctx);
                }
                break;
            default:
                break;
        }

    }

    /**
     * 登录请求
     *
     * @param ctx           上下文
     * @param username      用户名
     * @param md5Password   MD5 加密后的密码
     * @param verifycode    验证码
     * @param captcha       从服务器申请的 captcha
     * @param captcha_identifier 申请 captcha 所用的id
     * @param autologin     是否需要自动登录
     */
    public void signIn(final Activity ctx, final String username, final String md5Password, final String verifycode, final String captcha, final int captcha_identifier, final String autologin) {
        LogUtil.d(TAG, "signIn");
        final Dialog mDialog = CustomProgressDialog.createLoadingDialog(ctx,
                ctx.getString(CometPassport.getIdentifier(ctx, "MSG_LOADING", "string")));
        // The dialog is shown only when the platform is not zenlelix and the username does not
        // start with @. The zenlelix route and the @ route therefore run without a visible dialog,
        // and dismissDialog then does nothing for them.
        if (!ThirdParty.isPlatform(ctx, "zenlelix") && username.indexOf("@") != 0) {
            mDialog.show();
        }
        SP.putString(ctx, Constants.LOGIN_PASSWORD_TEXT, md5Password);
        if (ThirdParty.isPlatform(ctx, "zenlelix") && (username.indexOf("@") != 0)) {
            LogUtil.d(TAG, "signIn with zenlelix");


            // The zenlelix login is a GET with the credentials in the query string. remember_me is
            // always true, twoauth always false, and captcha_identifier is formatted as a decimal
            // number.
            String query = String.format(Locale.CHINESE, "data[User][username]=%s&data[User][password]=%s&data[User][remember_me]=%s&" +
                            "captcha=%s&captcha_identifier=%d&twoauth=%s",
                    CometUtility.urlencode(username), CometUtility.urlencode(md5Password), true, CometUtility.urlencode(captcha), captcha_identifier, false);


            String url = "https://api.partner-account.example/users/loginService?" + query;
            HttpUrlConnectioHelper.doGet(ctx, url, new HttpCallbackModelListener() {
                @Override
                public void onFinish(Object response) {
                    if (response != null && response instanceof JSONObject) {
                        JSONObject json = (JSONObject) response;
                        // A captcha request is recognised only when needCaptcha and error are both
                        // present and error equals the exact captcha text. The credentials are
                        // then kept under temporary SP keys so that the captcha dialog can send
                        // them again. Any other error is translated through GameInfo and toasted.
                        // Without an error, the returned user id goes on to zenleLix.
                        try {
                            //判断是否需要验证码
                            if (json.has("needCaptcha") && json.has("error") && json.getString("error").contentEquals("验证码错误")) {
                                //显示验证码框
                                SP.putString(ctx, "xd_temp_uname", username);
                                SP.putString(ctx, "xd_temp_password", md5Password);
                                XDCaptcha.getInstance(ctx).show("login");
                            } else if (json.has("error")) {
                                XDHelper.showToast(ctx, GameInfo.getXdLanguage(ctx, json.getString("error")));
                                // This return skips the log lines and dismissDialog below. The
                                // zenlelix route never showed its dialog, so nothing is left on
                                // screen.
                                return;
                            } else {
                                zenleLix(ctx, json.getString("user"), username);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        LogUtil.d(TAG, "success");
                        LogUtil.d_permission(TAG, response.toString());
                        // Only replies that are JSON objects reach this call. Other replies leave
                        // the dialog as it was.
                        CometPassport.this.dismissDialog(ctx, mDialog);
                    }
                }

                @Override
                public void onError(Exception e) {
                    LogUtil.e(TAG, "signIn-zenlelix Exception e: " + e.toString());
                    CometPassport.this.dismissDialog(ctx, mDialog);
                }
            });
        } else if (ThirdParty.isPlatform(ctx, "wegames") && (username.indexOf("@") != 0)) {
            LogUtil.d(TAG, "signIn with wegame");
            // The dialog shown above is passed on, and signWithWegames and then wegamesPassport
            // keep it visible until their final reply arrives.
            signWithWegames(ctx, username, md5Password, mDialog);
        } else {
            LogUtil.d(TAG, "signIn with txwy");
            String m_appid = SP.getString(ctx, Constants.APPID, "");
            String m_fuid = SP.getString(ctx, Constants.FUID, "");
            String dev_id = SP.getString(ctx, Constants.DEVICEID, "");
            final long timestamp = System.currentTimeMillis() / 1000;
            // An empty string when Firebase is not enabled in the configuration, see
            // getFirebaseToken.
            String firebase_token = getFirebaseToken(ctx);
            Map<String, Object> postParms = new HashMap<String, Object>();
            postParms.put("appid", CometUtility.urlencode(m_appid));
            postParms.put("ver", CometOptions.version);
            postParms.put("time", timestamp);
            // Example: @alice is sent as alice, and a name without a leading @ is sent unchanged.
            postParms.put("username", CometUtility.urlencode(username.indexOf("@") == 0 ? username.substring(1, username.length()) : username));
            postParms.put("password", CometUtility.urlencode(md5Password));
            postParms.put("fuid", CometUtility.urlencode(m_fuid));
            postParms.put("device_id", CometUtility.urlencode(dev_id));
            postParms.put("binding", 1);
            postParms.put("autologin", CometUtility.urlencode(autologin));
            postParms.put("device_token", CometUtility.urlencode(firebase_token));
            // captcha is added only when a verification code was entered. Unlike the other fields
            // it is put in the map without url-encoding.
            if (!verifycode.isEmpty()) {
                postParms.put("captcha", verifycode);
            }

            String url = String.format(Locale.CHINESE, "https://%s/%s/signin", CometOptions.getHost(ctx), CometOptions.getApi(ctx));
            HttpUrlConnectioHelper.doPostQueue(ctx, url, new HttpCallbackModelListener() {
                @Override
                public void onFinish(Object response) {
                    if (response != null) {
                        if (response instanceof JSONObject) {
                            JSONObject json = (JSONObject) response;
                            // Logins on the own-server route are recorded as txwy, which makes
                            // saveSP store the username as the last login name.
                            m_obj.processSignin(ctx, json, timestamp, "txwy", "");
                        }
                    }
                    CometPassport.this.dismissDialog(ctx, mDialog);
                }

                @Override
                public void onError(Exception e) {
                    LogUtil.e(TAG, "signIn-txwy Exception e: " + e.toString());
                    showNetworkFailTip(ctx);
                    CometPassport.this.dismissDialog(ctx, mDialog);
                }
            }, postParms, "");
        }
    }

    /**
     * 号码登录请求
     *
     * @param ctx         上下文
     * @param phoneNumber 手机号
     * @param code        短信验证码
     */
    public void signInWithPhoneNumber(final Activity ctx, String phoneNumber, String code) {
        final Dialog mDialog = CustomProgressDialog.createLoadingDialog(ctx,
                ctx.getString(CometPassport.getIdentifier(ctx, "MSG_LOADING", "string")));
        mDialog.show();
        String m_appid = SP.getString(ctx, Constants.APPID, "");
        String m_fuid = SP.getString(ctx, Constants.FUID, "");
        String dev_id = SP.getString(ctx, Constants.DEVICEID, "");
        final long timestamp = System.currentTimeMillis() / 1000;
        Map<String, Object> postParmas = new HashMap<>();
        postParmas.put("appid", CometUtility.urlencode(m_appid));
        postParmas.put("ver", CometOptions.version);
        postParmas.put("time", timestamp);
        postParmas.put("num", CometUtility.urlencode(phoneNumber));
        postParmas.put("code", CometUtility.urlencode(code));
        postParmas.put("fuid", CometUtility.urlencode(m_fuid));
        postParmas.put("device_id", CometUtility.urlencode(dev_id));
        postParmas.put("binding", 1);
        String url = String.format(Locale.CHINESE, "https://%s/%s/phonelogin", CometOptions.getHost(ctx), CometOptions.getApi(ctx));
        HttpUrlConnectioHelper.doPostQueue(ctx, url, new HttpCallbackModelListener() {
            @Override
            public void onFinish(Object response) {
                if (response != null) {
                    if (response instanceof JSONObject) {
                        JSONObject json = (JSONObject) response;
                        m_obj.processSignin(ctx, json, timestamp, "phonenumber", "");
                    }
                }
                CometPassport.this.dismissDialog(ctx, mDialog);
            }

            @Override
            public void onError(Exception e) {
                LogUtil.e(TAG, "signInWithPhoneNumber Exception e: " + e.toString());
                showNetworkFailTip(ctx);
                CometPassport.this.dismissDialog(ctx, mDialog);
            }
        }, postParmas, "");
    }

    /**
     * Exchanges the user id returned by the zenlelix service for a session on the own server's
     * api2/zenlelix endpoint. uid is sent as an empty string. The reply is processed with type
     * zenlelix and the openid as the third id, so saveSP stores it as XD_OPENID and requires
     * xd_uname in the reply.
     */
    public void zenleLix(final Activity ctx, final String openid, final String username) {
        final Dialog mDialog = CustomProgressDialog.createLoadingDialog(ctx,
                ctx.getString(CometPassport.getIdentifier(ctx, "MSG_LOADING", "string")));
        mDialog.show();
        String appid = SP.getString(ctx, Constants.APPID, "");
        String fuid = SP.getString(ctx, Constants.FUID, "");
        String device_id = SP.getString(ctx, Constants.DEVICEID, "");
        final long timestamp = System.currentTimeMillis() / 1000;
        String uid = "";
        Map<String, Object> postParmas = new HashMap<>();
        postParmas.put("appid", CometUtility.urlencode(appid));
        postParmas.put("ver", CometOptions.version);
        postParmas.put("time", timestamp);
        postParmas.put("fuid", CometUtility.urlencode(fuid));
        postParmas.put("device_id", CometUtility.urlencode(device_id));
        postParmas.put("uid", uid);
        postParmas.put("openid", CometUtility.urlencode(openid));
        postParmas.put("username", CometUtility.urlencode(username));
        postParmas.put("binding", 1);
        // This URL uses the fixed api2 path instead of CometOptions.getApi, as signWithDevice and
        // wegamesPassport do.
        String url = String.format(Locale.CHINESE, "https://%s/api2/zenlelix?", CometOptions.getHost(ctx));
        HttpUrlConnectioHelper.doPost(ctx, url, new HttpCallbackModelListener() {
            @Override
            public void onFinish(Object response) {
                if (response != null) {
                    if (response instanceof JSONObject) {
                        JSONObject json = (JSONObject) response;
                        // On success this saves the session under type zenlelix. The caller's own
                        // dialog was never shown, so only this dialog needs closing.
                        m_obj.processSignin(ctx, json, timestamp, "zenlelix", openid);
                    }
                }
                CometPassport.this.dismissDialog(ctx, mDialog);
            }

            @Override
            public void onError(Exception e) {
                LogUtil.e(TAG, "signInWithPhoneNumber Exception e: " + e.toString());
                showNetworkFailTip(ctx);
                CometPassport.this.dismissDialog(ctx, mDialog);
            }
        }, postParmas, "");
    }

    /**
     * 发起注册
     *
     * @param ctx         上下文
     * @param username    注册用户名
     * @param password    注册密码
     * @param captcha     验证码
     * @param confirm     确认密码
     */
    public void registSubmit(final Activity ctx, final String username, final String password, String captcha, final String confirm) {
        final Dialog mDialog = CustomProgressDialog.createLoadingDialog(ctx,
                ctx.getString(CometPassport.getIdentifier(ctx, "MSG_LOADING", "string")));
        // Uses the same visibility rule as signIn: no dialog on zenlelix and none for a username
        // starting with @.
        if (!ThirdParty.isPlatform(ctx, "zenlelix") && username.indexOf("@") != 0) {
            mDialog.show();
        }
        if (ThirdParty.isPlatform(ctx, "zenlelix")) {
            LogUtil.d(TAG, "registSubmit -- zenlelix");

            String query = String.format(Locale.CHINESE, "username=%s&password=%s&confirm=%s",
                    CometUtility.urlencode(username), CometUtility.urlencode(password), CometUtility.urlencode(confirm));

            String url = "https://api.partner-account.example/users/registerService?" + query;
            HttpUrlConnectioHelper.doGet(ctx, url, new HttpCallbackModelListener() {
                @Override
                public void onFinish(Object response) {
                    // The dialog is dismissed before the reply is inspected, so it closes even
                    // when the reply is not a JSON object.
                    CometPassport.this.dismissDialog(ctx, mDialog);
                    if (response != null && response instanceof JSONObject) {
                        JSONObject json = (JSONObject) response;
                        // On a captcha request only the username and the confirmation value are
                        // kept, under temporary keys, and the captcha dialog opens in register
                        // mode. A success signs in at once through zenleLix with the returned
                        // user.
                        try {
                            //判断是否需要验证码
                            if (json.has("needCaptcha") && json.has("error") && json.getString("error").contentEquals("验证码错误")) {
                                //显示验证码框
                                SP.putString(ctx, "xd_temp_uname", username);
                                SP.putString(ctx, "xd_temp_confirm", confirm);
                                XDCaptcha.getInstance(ctx).show("register");
                            } else if (json.has("error")) {
                                XDHelper.showToast(ctx, GameInfo.getXdLanguage(ctx, json.getString("error")));
                            } else {
                                zenleLix(ctx, json.getString("user"), username);
                            }
                        } catch (JSONException e) {
                            LogUtil.e(TAG, "registSubmit-zenlelix--onFinish-> Exception e: " + e.toString());
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onError(Exception e) {
                    LogUtil.e(TAG, "registSubmit-zenlelix--onError-> Exception e: " + e.toString());
                    // This branch closes the dialog directly instead of through dismissDialog, so
                    // it does not check whether the activity is finishing.
                    if (mDialog != null && mDialog.isShowing()) {
                        mDialog.dismiss();
                    }
                }
            });
        } else if (ThirdParty.isPlatform(ctx, "wegames")) {
            LogUtil.d(TAG, "registSubmit -- wegame");
            // The dialog created above is passed on and closed in registWegames.
            registWegames(ctx, username, password, mDialog);
        } else {
            LogUtil.d(TAG, "registSubmit -- txwy");

            String m_appid = SP.getString(ctx, Constants.APPID, "");
            String m_fuid = SP.getString(ctx, Constants.FUID, "");
            String dev_id = SP.getString(ctx, Constants.DEVICEID, "");
            final long timestamp = System.currentTimeMillis() / 1000;
            Map<String, Object> postParams = new HashMap<>();
            postParams.put("appid", CometUtility.urlencode(m_appid));
            postParams.put("ver", CometOptions.version);
            postParams.put("time", timestamp);
            // A leading @ is removed as in signIn. Example: @bob is registered as bob.
            postParams.put("username", CometUtility.urlencode(username.indexOf("@") == 0 ? username.substring(1, username.length()) : username));
            // The password is sent exactly as the caller passed it. No hashing happens on this
            // route.
            postParams.put("password", CometUtility.urlencode(password));
            postParams.put("fuid", CometUtility.urlencode(m_fuid));
            postParams.put("device_id", CometUtility.urlencode(dev_id));
            postParams.put("binding", 1);
            if (!captcha.isEmpty()) {
                postParams.put("captcha", captcha);
            }
            String url = String.format(Locale.CHINESE, "https://%s/%s/reg", CometOptions.getHost(ctx), CometOptions.getApi(ctx));
            HttpUrlConnectioHelper.doPost(ctx, url, new HttpCallbackModelListener() {
                @Override
                public void onFinish(Object response) {
                    if (response != null) {
                        if (response instanceof JSONObject) {
                            JSONObject json = (JSONObject) response;
                            // A successful registration reply is handled like a login and saved
                            // under type txwy.
                            m_obj.processSignin(ctx, json, timestamp, "txwy", "");
                        }
                    }
                    CometPassport.this.dismissDialog(ctx, mDialog);
                }

                @Override
                public void onError(Exception e) {
                    LogUtil.e(TAG, "registSubmit-txwy--onError-> Exception e: " + e.toString());
                    showNetworkFailTip(ctx);
                    CometPassport.this.dismissDialog(ctx, mDialog);
                }
            }, postParams, "");
        }
    }

    /**
     * 发起注册请求（wegames）
     *
     * @param ctx         上下文
     * @param username    用户名
     * @param password    密码
     * @param mDialog     进度条弹窗
     */
    private void registWegames(Activity ctx, String username, String password, Dialog mDialog) {
        LogUtil.d(TAG, "CometPassport-->registWegames");
        long timestamp = System.currentTimeMillis() / 1000;
        String md5Password = CometUtility.md5(CometUtility.urlencode(password)); //增加url编码
        Map<String, Object> postParams = new HashMap<>();
        postParams.put("wg_game_code", CometOptions.getWegamesGameCode(ctx));
        postParams.put("wg_method", "user.register");
        postParams.put("wg_password", md5Password);
        postParams.put("wg_time", timestamp);
        postParams.put("wg_username", CometUtility.urlencode(username.indexOf("@") == 0 ? username.substring(1, username.length()) : username));
        String url = String.format(Locale.CHINESE, "https://api.wegames.com.tw/api/");
        HttpUrlConnectioHelper.doPost(ctx, url, new HttpCallbackModelListener() {
            @Override
            public void onFinish(Object response) {
                if (response != null) {
                    if (response instanceof JSONObject) {
                        JSONObject json = (JSONObject) response;
                        // parseWegamesRegisted runs before this dialog is closed. On success it
                        // starts signWithWegames with null, which creates and shows a second
                        // loading dialog for the login.
                        m_obj.parseWegamesRegisted(ctx, json, md5Password);
                    }
                }
                CometPassport.this.dismissDialog(ctx, mDialog);
            }

            @Override
            public void onError(Exception e) {
                LogUtil.e(TAG, "registWegames-wegames--onError-> Exception e: " + e.toString());
                CometPassport.this.dismissDialog(ctx, mDialog);
            }
        }, postParams, HttpUrlConnectioHelper.TYPE_WEGAMES);
    }

    /**
     * 用wegames 账号登录
     *
     * @param ctx         上下文
     * @param username    用户名
     * @param md5Password md5 密码
     * @param mDialog     进度条弹窗
     */
    public void signWithWegames(Activity ctx, final String username, String md5Password, Dialog mDialog) {
        LogUtil.d(TAG, "CometPassport-->signWithWegames");
        if (mDialog == null) {
            mDialog = CustomProgressDialog.createLoadingDialog(ctx,
                    ctx.getString(CometPassport.getIdentifier(ctx, "MSG_LOADING", "string")));
        }
        if (!mDialog.isShowing())
            mDialog.show();
        long timestamp = System.currentTimeMillis() / 1000;
        Map<String, Object> postParams = new HashMap<>();
        postParams.put("wg_game_code", CometOptions.getWegamesGameCode(ctx));
        postParams.put("wg_method", "user.login");
        postParams.put("wg_password", md5Password);
        postParams.put("wg_time", timestamp);
        // The username is sent without url-encoding here, unlike in registWegames.
        postParams.put("wg_username", username);
        String url = String.format(Locale.CHINESE, "https://api.wegames.com.tw/api/");
        final Dialog finalMDialog = mDialog;
        HttpUrlConnectioHelper.doPost(ctx, url, new HttpCallbackModelListener() {
            @Override
            public void onFinish(Object response) {
                if (response != null) {
                    if (response instanceof JSONObject) {
                        JSONObject json = (JSONObject) response;
                        try {
                            // status must be an Integer in the JSON because it is cast directly.
                            // Status 1 passes the platform uid and the open dialog on to
                            // wegamesPassport, which closes it. Status 0 toasts the server message
                            // and closes the dialog. A missing msg, data, platform_uid or
                            // existThisGame field throws JSONException, which is only printed and
                            // leaves the dialog open.
                            int status = (int) json.get("status");
                            String msg = json.get("msg").toString();
                            if (status == 1) {
                                JSONObject obj = json.getJSONObject("data");
                                String platform_uid = obj.get("platform_uid").toString();
                                obj.get("existThisGame").toString();
                                CometPassport.this.wegamesPassport(ctx, platform_uid, username, "", finalMDialog);
                            }
                            if (status == 0) {
                                int errcode = json.getInt("errcode");
                                LogUtil.d(TAG, "parseWegamesSign --errcode:" + errcode);
                                XDHelper.showToast(ctx, msg);
                                CometPassport.this.dismissDialog(ctx, finalMDialog);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            public void onError(Exception e) {
                LogUtil.d(TAG, "signWithWegames Exception :" + e.toString());
                showNetworkFailTip(ctx);
                CometPassport.this.dismissDialog(ctx, finalMDialog);
            }
        }, postParams, HttpUrlConnectioHelper.TYPE_WEGAMES);

    }

    /**
     * wegames 账号通行证
     *
     * @param ctx      上下文
     * @param openid   通行证 id
     * @param username wegames 用户名
     * @param type     通行证类型
     * @param mDialog  进度条弹窗
     */
    public void wegamesPassport(final Activity ctx, final String openid, final String username, String type, Dialog mDialog) {
        LogUtil.d(TAG, "CometPassport-->wegamesPassport");
        // A null dialog is replaced with a new one, so this method can be called directly or as
        // the second step of signWithWegames and wegameThirdPassport.
        if (mDialog == null) {
            mDialog = CustomProgressDialog.createLoadingDialog(ctx,
                    ctx.getString(CometPassport.getIdentifier(ctx, "MSG_LOADING", "string")));
        }
        if (!mDialog.isShowing())
            mDialog.show();
        String appid = SP.getString(ctx, Constants.APPID, "");
        String fuid = SP.getString(ctx, Constants.FUID, "");
        String device_id = SP.getString(ctx, Constants.DEVICEID, "");
        final long timestamp = System.currentTimeMillis() / 1000;
        String uid = "";
        Map<String, Object> postParams = new HashMap<>();
        postParams.put("appid", CometUtility.urlencode(appid));
        postParams.put("ver", CometOptions.version);
        postParams.put("time", timestamp);
        postParams.put("fuid", CometUtility.urlencode(fuid));
        postParams.put("device_id", CometUtility.urlencode(device_id));
        postParams.put("uid", uid);
        postParams.put("openid", CometUtility.urlencode(openid));
        postParams.put("username", CometUtility.urlencode(username));
        postParams.put("binding", 1);
        postParams.put("type", CometUtility.urlencode(type));
        String url = String.format(Locale.CHINESE, "https://%s/api2/wegames?", CometOptions.getHost(ctx));
        final Dialog finalMDialog = mDialog;
        HttpUrlConnectioHelper.doPost(ctx, url, new HttpCallbackModelListener() {
            @Override
            public void onFinish(Object response) {
                if (response != null) {
                    if (response instanceof JSONObject) {
                        JSONObject json = (JSONObject) response;
                        m_obj.processSignin(ctx, json, timestamp, "wegames", openid);
                    }
                }
                CometPassport.this.dismissDialog(ctx, finalMDialog);
            }

            @Override
            public void onError(Exception e) {
                LogUtil.e(TAG, "wegamesPassport--onError-> Exception e: " + e.toString());
                showNetworkFailTip(ctx);
                CometPassport.this.dismissDialog(ctx, finalMDialog);
            }
        }, postParams, "");
    }

    /**
     * wegames 第三方通行证
     *
     * @param ctx the activity's reference for using Context methods
     * @param thirdSource
     */
    public void wegameThirdPassport(final Activity ctx, String thirdSource) {
        final Dialog mDialog = CustomProgressDialog.createLoadingDialog(ctx,
                ctx.getString(CometPassport.getIdentifier(ctx, "MSG_LOADING", "string")));
        mDialog.show();
        LogUtil.d(TAG, "CometPassport-->wegameThirdPassport");
        long timestamp = System.currentTimeMillis() / 1000;
        String uniqueId = "", open_id = "";
        if (TextUtils.equals(thirdSource, "facebook")) {
            uniqueId = SP.getString(ctx, Constants.FACEBOOK_TOKEN_FOR_BUSINESS, "");
            open_id = SP.getString(ctx, Constants.FACEBOOK_ID, "");
        }
        if (TextUtils.equals(thirdSource, "google")) {
            uniqueId = SP.getString(ctx, Constants.EMAIL, "");
            open_id = SP.getString(ctx, Constants.GOOGLE_OPENID, "");
        }

        Map<String, Object> postParams = new HashMap<>();
        postParams.put("wg_game_code", CometOptions.getWegamesGameCode(ctx));
        postParams.put("wg_method", "user.third");
        postParams.put("wg_open_id", open_id);
        postParams.put("wg_source", thirdSource);
        postParams.put("wg_time", timestamp);
        postParams.put("wg_unique_id", uniqueId);
        postParams.put("wg_version", 1);
        String url = String.format(Locale.CHINESE, "https://api.wegames.com.tw/api/");
        HttpUrlConnectioHelper.doPost(ctx, url, new HttpCallbackModelListener() {
            @Override
            public void onFinish(Object response) {
                if (response != null && response instanceof JSONObject) {
                    JSONObject json = (JSONObject) response;
                    try {
                        // Only statuses 1 and 0 are handled. A missing status or a JSONException
                        // leaves the dialog open.
                        int status = json.getInt("status");

                        if (status == 1) {
                            String platform_uid = json.getJSONObject("data").get("platform_uid").toString();
                            // The same dialog is passed to wegamesPassport together with an empty
                            // username and the source as its type.
                            CometPassport.this.wegamesPassport(ctx, platform_uid, "", thirdSource, mDialog);
                        }
                        if (status == 0) {
                            int errcode = json.getInt("errcode");
                            LogUtil.d(TAG, "parseWegamesSign --errcode:" + errcode);
                            XDHelper.showToast(ctx, json.get("msg").toString());
                            CometPassport.this.dismissDialog(ctx, mDialog);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onError(Exception e) {
                showNetworkFailTip(ctx);
                CometPassport.this.dismissDialog(ctx, mDialog);
            }
        }, postParams, HttpUrlConnectioHelper.TYPE_WEGAMES);

    }

    /**
     * 游客登录
     *
     * @param ctx        上下文
     * @param verifyCode 验证码
     * @param autologin  是否需要自动登录
     */
    public void signWithGuest(final Activity ctx, String verifyCode, String autologin) {
        final Dialog mDialog = CustomProgressDialog.createLoadingDialog(ctx,
                ctx.getString(CometPassport.getIdentifier(ctx, "MSG_LOADING", "string")));
        mDialog.show();
        String appid = SP.getString(ctx, Constants.APPID, "");
        String fuid = SP.getString(ctx, Constants.FUID, "");
        String device_id = SP.getString(ctx, Constants.DEVICEID, "");
        SP.getString(ctx, Constants.CUSTOM_DEVICE_ID, "");
        String firebase_token = getFirebaseToken(ctx);
        final long timestamp = System.currentTimeMillis() / 1000;
        int uid = SP.getInt(ctx, Constants.UID, 0);
        Map postParms = new HashMap();
        postParms.put("appid", CometUtility.urlencode(appid));
        postParms.put("ver", CometOptions.version);
        postParms.put("time", timestamp);
        postParms.put("fuid", CometUtility.urlencode(fuid));
        postParms.put("device_id", CometUtility.urlencode(device_id));
        postParms.put("uid", uid);
        postParms.put("autologin", CometUtility.urlencode(autologin));
        postParms.put("device_token", CometUtility.urlencode(firebase_token));
        // As in signIn, the verification code is added only when non-empty and is sent without
        // url-encoding.
        if (!verifyCode.isEmpty()) {
            postParms.put("captcha", verifyCode);
        }
        LogUtil.d(TAG, "signWithGuest:PostParms : " + postParms.toString());
        String url = String.format(Locale.CHINESE, "https://%s/%s/guest", CometOptions.getHost(ctx), CometOptions.getApi(ctx));
        HttpUrlConnectioHelper.doPostQueue(ctx, url, new HttpCallbackModelListener() {
            @Override
            public void onFinish(Object response) {
                LogUtil.d(TAG, "signWithGuest--onFinish : " + response);
                if (response != null) {
                    if (response instanceof JSONObject) {
                        JSONObject json = (JSONObject) response;
                        m_obj.processSignin(ctx, json, timestamp, "guest", "");
                    }
                }
                CometPassport.this.dismissDialog(ctx, mDialog);
            }

            @Override
            public void onError(Exception e) {
                LogUtil.e(TAG, "signWithGuest Exception e: " + e.toString());
                showNetworkFailTip(ctx);
                CometPassport.this.dismissDialog(ctx, mDialog);
            }
        }, postParms, "");
    }

    //设备登录
    public void signWithDevice(final Activity ctx) {
        final Dialog mDialog = CustomProgressDialog.createLoadingDialog(ctx,
                ctx.getString(CometPassport.getIdentifier(ctx, "MSG_LOADING", "string")));
        mDialog.show();
        String appid = SP.getString(ctx, Constants.APPID, "");
        String fuid = SP.getString(ctx, Constants.FUID, "");
        String device_id = SP.getString(ctx, Constants.DEVICEID, "");
        final long timestamp = System.currentTimeMillis() / 1000;
        int uid = SP.getInt(ctx, Constants.UID, 0);
        Map<String, Object> postParmas = new HashMap<String, Object>();
        postParmas.put("appid", CometUtility.urlencode(appid));
        postParmas.put("ver", CometOptions.version);
        postParmas.put("time", timestamp);
        postParmas.put("fuid", CometUtility.urlencode(fuid));
        postParmas.put("device_id", CometUtility.urlencode(device_id));
        postParmas.put("uid", uid);
        postParmas.put("type", CometUtility.urlencode("txwy"));

        String url = String.format(Locale.CHINESE, "https://%s/api2/device", CometOptions.getHost(ctx));
        HttpUrlConnectioHelper.doPost(ctx, url, new HttpCallbackModelListener() {
            @Override
            public void onFinish(Object response) {
                if (response != null) {
                    if (response instanceof JSONObject) {
                        JSONObject json = (JSONObject) response;
                        m_obj.processSignin(ctx, json, timestamp, "txwy", "");
                    }
                }
                CometPassport.this.dismissDialog(ctx, mDialog);
            }

            @Override
            public void onError(Exception e) {
                LogUtil.e(TAG, "signWithDevice Exception e: " + e.toString());
                showNetworkFailTip(ctx);
                CometPassport.this.dismissDialog(ctx, mDialog);
            }
        }, postParmas, "");
    }

    /**
     * google 登录
     *
     * @param ctx     上下文
     * @param mEmail  邮箱
     */
    public void signWithGoogle(final Activity ctx, final String mEmail) {
        LogUtil.d(TAG, "signWithGoogle");
        if (ThirdParty.isPlatform(ctx, "wegames")) {
            wegameThirdPassport(ctx, "google");
        } else {
            String google_openid = SP.getString(ctx, Constants.GOOGLE_OPENID, "");
            String appid = SP.getString(ctx, Constants.APPID, "");
            String fuid = SP.getString(ctx, Constants.FUID, "");
            String dev_id = SP.getString(ctx, Constants.DEVICEID, "");
            // The stored LOGIN_TYPE value is sent unchanged as isguest.
            String is_guest = SP.getString(ctx, Constants.LOGIN_TYPE, "");
            String firebase_token = getFirebaseToken(ctx);
            String googleToken = SP.getString(ctx, Constants.GOOGLE_ID_TOKEN, "");
            final long timestamp = System.currentTimeMillis() / 1000;
            Map<String, Object> postParams = new HashMap<String, Object>();
            postParams.put("id", CometUtility.urlencode(google_openid));
            postParams.put("appid", CometUtility.urlencode(appid));
            postParams.put("ver", CometOptions.version);
            postParams.put("time", timestamp);
            postParams.put("email", CometUtility.urlencode(mEmail));
            postParams.put("fuid", CometUtility.urlencode(fuid));
            postParams.put("device_id", CometUtility.urlencode(dev_id));
            postParams.put("binding", 1);
            postParams.put("isguest", CometUtility.urlencode(is_guest));
            postParams.put("device_token", CometUtility.urlencode(firebase_token));
            postParams.put("idToken", CometUtility.urlencode(googleToken));
            String url = String.format(Locale.CHINESE, GoogleHelper.getGoogleApi(ctx), CometOptions.getHost(ctx), CometOptions.getApi(ctx));
            HttpUrlConnectioHelper.doPostQueue(ctx, url, new HttpCallbackModelListener() {
                @Override
                public void onFinish(Object response) {
                    if (response != null) {
                        if (response instanceof JSONObject) {
                            JSONObject json = (JSONObject) response;
                            m_obj.processSignin(ctx, json, timestamp, "google", mEmail);
                        }
                    }
                }

                @Override
                public void onError(Exception e) {
                    LogUtil.e(TAG, "signWithGoogle Exception e: " + e.toString());
                    showNetworkFailTip(ctx);
                }
            }, postParams, "");
        }
    }

    /**
     * Posts the Line id to the line endpoint without a loading dialog. A successful reply stores
     * the id as LINE_ID through saveSP.
     */
    public void signWithLine(Activity ctx, final String id) {
        LogUtil.d(TAG, "signWithLine");

        String appid = SP.getString(ctx, Constants.APPID, "");
        String fuid = SP.getString(ctx, Constants.FUID, "");
        String dev_id = SP.getString(ctx, Constants.DEVICEID, "");
        String firebase_token = getFirebaseToken(ctx);
        final long timestamp = System.currentTimeMillis() / 1000;
        Map<String, Object> postParams = new HashMap<String, Object>();
        postParams.put("id", CometUtility.urlencode(id));
        postParams.put("appid", CometUtility.urlencode(appid));
        postParams.put("ver", CometOptions.version);
        postParams.put("time", timestamp);
        postParams.put("fuid", CometUtility.urlencode(fuid));
        postParams.put("device_id", CometUtility.urlencode(dev_id));
        postParams.put("binding", 1);
        postParams.put("device_token", CometUtility.urlencode(firebase_token));

        String url = String.format(Locale.CHINESE, "https://%s/%s/line?", CometOptions.getHost(ctx), CometOptions.getApi(ctx));
        HttpUrlConnectioHelper.doPostQueue(ctx, url, new HttpCallbackModelListener() {
            @Override
            public void onFinish(Object response) {
                if (response != null) {
                    if (response instanceof JSONObject) {
                        JSONObject json = (JSONObject) response;
                        m_obj.processSignin(ctx, json, timestamp, "line", id);
                    }
                }
            }

            @Override
            public void onError(Exception e) {
                LogUtil.e(TAG, "signWithLine Exception e: " + e.toString());
                showNetworkFailTip(ctx);
            }
        }, postParams, "");

    }

    /**
     * Posts the Twitter id to the twitter endpoint without a loading dialog. A successful reply
     * stores the id as TWITTER_ID through saveSP.
     */
    public void signWithTwitter(Activity ctx, final String id) {
        String appid = SP.getString(ctx, Constants.APPID, "");
        String fuid = SP.getString(ctx, Constants.FUID, "");
        String dev_id = SP.getString(ctx, Constants.DEVICEID, "");
        String firebase_token = getFirebaseToken(ctx);
        final long timestamp = System.currentTimeMillis() / 1000;
        Map<String, Object> postParams = new HashMap<String, Object>();
        postParams.put("id", CometUtility.urlencode(id));
        postParams.put("appid", CometUtility.urlencode(appid));
        postParams.put("ver", CometOptions.version);
        postParams.put("time", timestamp);
        postParams.put("fuid", CometUtility.urlencode(fuid));
        postParams.put("device_id", CometUtility.urlencode(dev_id));
        postParams.put("binding", 1);
        postParams.put("device_token", CometUtility.urlencode(firebase_token));

        String url = String.format(Locale.CHINESE, "https://%s/%s/twitter?", CometOptions.getHost(ctx), CometOptions.getApi(ctx));
        HttpUrlConnectioHelper.doPostQueue(ctx, url, new HttpCallbackModelListener() {
            @Override
            public void onFinish(Object response) {
                if (response != null) {
                    if (response instanceof JSONObject) {
                        JSONObject json = (JSONObject) response;
                        m_obj.processSignin(ctx, json, timestamp, "twitter", id);
                    }
                }
            }

            @Override
            public void onError(Exception e) {
                LogUtil.e(TAG, "signWithTwitter Exception e: " + e.toString());
                showNetworkFailTip(ctx);
            }
        }, postParams, "");

    }

    /**
     * On wegames the Facebook login goes to wegameThirdPassport, which reads the Facebook id from
     * SP and does not use id or accesstoken. Otherwise the id, the access token and the stored
     * Facebook app id are posted to the fb endpoint, and the id is saved as FACEBOOK_ID on
     * success.
     */
    public void signWithFb(Activity ctx, final String id, final String accesstoken) {

        if (ThirdParty.isPlatform(ctx, "wegames")) {
            CometPassport.model().wegameThirdPassport(ctx, "facebook");
        } else {
            String m_fackbook_app_id = SP.getString(ctx, Constants.FACKBOOK_APP_ID, "");
            String appid = SP.getString(ctx, Constants.APPID, "");
            String fuid = SP.getString(ctx, Constants.FUID, "");
            String device_id = SP.getString(ctx, Constants.DEVICEID, "");
            String firebase_token = getFirebaseToken(ctx);
            final long timestamp = System.currentTimeMillis() / 1000;
            Map<String, Object> postParms = new HashMap<String, Object>();
            postParms.put("appid", CometUtility.urlencode(appid));
            postParms.put("ver", CometOptions.version);
            postParms.put("time", timestamp);
            postParms.put("fbid", CometUtility.urlencode(id));
            postParms.put("fuid", CometUtility.urlencode(fuid));
            postParms.put("device_id", CometUtility.urlencode(device_id));
            postParms.put("binding", 1);
            postParms.put("accesstoken", CometUtility.urlencode(accesstoken));
            postParms.put("fbappid", CometUtility.urlencode(m_fackbook_app_id));
            postParms.put("device_token", CometUtility.urlencode(firebase_token));
            String url = String.format(Locale.CHINESE, "https://%s/%s/fb", CometOptions.getHost(ctx), CometOptions.getApi(ctx));
            HttpUrlConnectioHelper.doPostQueue(ctx, url, new HttpCallbackModelListener() {
                @Override
                public void onFinish(Object response) {
                    if (response != null) {
                        if (response instanceof JSONObject) {
                            JSONObject json = (JSONObject) response;
                            m_obj.processSignin(ctx, json, timestamp, "facebook", id);
                        }
                    }
                }

                @Override
                public void onError(Exception e) {
                    LogUtil.e(TAG, "signWithFb Exception e: " + e.toString());
                    showNetworkFailTip(ctx);
                }
            }, postParms, "");
        }
    }

    /**
     * 打开第三方支付网页
     * @param ctx activity
     * @param svrId 服务器 id
     * @param golds 未使用
     * @param totalfee 未使用
     * @param mark  自定义信息
     * @param level 传给支付网页的 level 参数
     * @param delegete 回掉
     */
    public void thirdPay(FragmentActivity ctx, String svrId, Integer golds, Double totalfee, String mark, Integer level, SDKTxwyPassport.PaymentListener delegete) {
        String appid = SP.getString(ctx, Constants.APPID, "");
        String language = SP.getString(ctx, Constants.LANGUAGE, "");
        int uid = SP.getInt(ctx, Constants.UID, 0);
        String uname = SP.getString(ctx, Constants.USERNAME, "");
        String token = SP.getString(ctx, Constants.TOKEN, "");
        CometOptions.m_payment_delegete = delegete;
        String url = String.format(Locale.CHINESE,
                "https://%s/charge.ashx?t=%s&s=%s&mark=%s&level=%d&l=%s&username=%s&passportid=%d&source=sdk&token=%s",
                CometOptions.getThirdPayHost(ctx), CometUtility.urlencode(appid), CometUtility.urlencode(svrId),
                CometUtility.urlencode(mark), level, CometUtility.urlencode(language), CometUtility.urlencode(uname), uid, CometUtility.urlencode(token));
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        CometUtility.webView(ctx, bundle);
    }

    /**
     * Starts binding the current guest account to a social account. google asks GoogleHelper for
     * an email. facebook loads the profile first and binds only when that succeeds. twitter and
     * line hand over to their helpers, and any other value does nothing.
     */
    public static void guestbinding(final Activity ctx, String thirdparty) {
        LogUtil.d(TAG, "sdk:guestbinding" + thirdparty);
        if (thirdparty.equals("google")) {
            GoogleHelper.geteEmail(ctx);
        } else {
            if (thirdparty.equals("facebook")) {
                FacebookHelper.model().me(ctx, new FacebookHelper.FacebookInviteListener() {
                    @Override
                    public void onFinish(boolean success) {
                        if (success) {
                            CometPassport.model().guestbindingwithFB(ctx);
                        }
                    }
                });
            }
            if (thirdparty.equals("twitter")) {
                TwitterHelper.getInstance().bindTwitter(ctx);
            }

            if (thirdparty.equals("line")) {
                LineHelper.model().bindLine(ctx);
            }
        }
    }

    /**
     * Binds the stored UID to the stored Google openid and id token plus the given email. The
     * device id is read from DeviceHelper, not from SP. The server's msg is toasted and network
     * errors are only logged. Nothing is written to SP here.
     */
    public void guestbindingwithGoogle(final Activity ctx, String email) {
        String m_appid = SP.getString(ctx, Constants.APPID, "");
        String m_google_openid = SP.getString(ctx, Constants.GOOGLE_OPENID, "");
        String m_google_id_token = SP.getString(ctx, Constants.GOOGLE_ID_TOKEN, "");
        String m_fuid = SP.getString(ctx, Constants.FUID, "");
        int m_uid = SP.getInt(ctx, Constants.UID, 0);
        int ver = CometOptions.version;

        long timestamp = System.currentTimeMillis() / 1000;
        String dev_id = DeviceHelper.getDeviceID(ctx);
        Map postParams = new HashMap();
        postParams.put("appid", CometUtility.urlencode(m_appid));
        postParams.put("ver", ver);
        postParams.put("time", timestamp);
        postParams.put("openid", "" + CometUtility.urlencode(m_google_openid));
        postParams.put("uid", m_uid);
        postParams.put("fuid", CometUtility.urlencode(m_fuid));
        postParams.put("device_id", CometUtility.urlencode(dev_id));
        postParams.put("email", CometUtility.urlencode(email));
        postParams.put("idToken", CometUtility.urlencode(m_google_id_token));
        String url = String.format(Locale.CHINESE, "https://%s/%s/guestbindgoogle2", CometOptions.getHost(ctx), CometOptions.getApi(ctx));
        HttpUrlConnectioHelper.doPost(ctx, url, new HttpCallbackModelListener() {
            @Override
            public void onFinish(Object response) {
                if (response != null) {
                    if (response instanceof JSONObject) {
                        JSONObject json = (JSONObject) response;
                        try {
                            String msg = json.getString("msg");
                            XDHelper.showToast(ctx, msg);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            public void onError(Exception e) {
                LogUtil.e(TAG, "guestbindingwithGoogle Exception e: " + e.toString());
            }
        }, postParams, "");

    }

    /**
     * Works like guestbindingwithGoogle for Twitter and sends the id as openid to the bindtwitter
     * endpoint.
     */
    public void guestbindingwithTwitter(final Activity ctx, String twiiterId) {
        String m_appid = SP.getString(ctx, Constants.APPID, "");
        String m_fuid = SP.getString(ctx, Constants.FUID, "");
        int m_uid = SP.getInt(ctx, Constants.UID, 0);
        int ver = CometOptions.version;

        long timestamp = System.currentTimeMillis() / 1000;
        String dev_id = DeviceHelper.getDeviceID(ctx);
        Map postParams = new HashMap();
        postParams.put("appid", CometUtility.urlencode(m_appid));
        postParams.put("ver", ver);
        postParams.put("time", timestamp);
        postParams.put("openid", "" + CometUtility.urlencode(twiiterId));
        postParams.put("uid", m_uid);
        postParams.put("fuid", CometUtility.urlencode(m_fuid));
        postParams.put("device_id", CometUtility.urlencode(dev_id));
        String url = String.format(Locale.CHINESE, "https://%s/%s/bindtwitter", CometOptions.getHost(ctx), CometOptions.getApi(ctx));
        HttpUrlConnectioHelper.doPost(ctx, url, new HttpCallbackModelListener() {
            @Override
            public void onFinish(Object response) {
                if (response != null) {
                    if (response instanceof JSONObject) {
                        JSONObject json = (JSONObject) response;
                        try {
                            String msg = json.getString("msg");
                            XDHelper.showToast(ctx, msg);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            public void onError(Exception e) {
                LogUtil.e(TAG, "guestbindingwithTwitter Exception e: " + e.toString());
            }
        }, postParams, "");

    }

    /**
     * Works like guestbindingwithGoogle for Line and sends the id as openid to the bindline
     * endpoint.
     */
    public void guestbindingwithLine(final Activity ctx, String lineId) {
        String m_appid = SP.getString(ctx, Constants.APPID, "");
        String m_fuid = SP.getString(ctx, Constants.FUID, "");
        int m_uid = SP.getInt(ctx, Constants.UID, 0);
        int ver = CometOptions.version;

        long timestamp = System.currentTimeMillis() / 1000;
        String dev_id = DeviceHelper.getDeviceID(ctx);
        Map postParams = new HashMap();
        postParams.put("appid", CometUtility.urlencode(m_appid));
        postParams.put("ver", ver);
        postParams.put("time", timestamp);
        postParams.put("openid", "" + CometUtility.urlencode(lineId));
        postParams.put("uid", m_uid);
        postParams.put("fuid", CometUtility.urlencode(m_fuid));
        postParams.put("device_id", CometUtility.urlencode(dev_id));
        String url = String.format(Locale.CHINESE, "https://%s/%s/bindline", CometOptions.getHost(ctx), CometOptions.getApi(ctx));
        HttpUrlConnectioHelper.doPost(ctx, url, new HttpCallbackModelListener() {
            @Override
            public void onFinish(Object response) {
                if (response != null) {
                    if (response instanceof JSONObject) {
                        JSONObject json = (JSONObject) response;
                        try {
                            String msg = json.getString("msg");
                            XDHelper.showToast(ctx, msg);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            public void onError(Exception e) {
                LogUtil.e(TAG, "guestbindingwithLine Exception e: " + e.toString());
            }
        }, postParams, "");

    }

    /**
     * Works like guestbindingwithGoogle for Facebook and sends the stored FACEBOOK_ID as fid to
     * the guestbinding endpoint.
     */
    public void guestbindingwithFB(final Activity ctx) {
        String m_appid = SP.getString(ctx, Constants.APPID, "");
        String m_facebook_id = SP.getString(ctx, Constants.FACEBOOK_ID, "");
        String m_fuid = SP.getString(ctx, Constants.FUID, "");
        int m_uid = SP.getInt(ctx, Constants.UID, 0);
        int ver = CometOptions.version;

        long timestamp = System.currentTimeMillis() / 1000;
        String dev_id = DeviceHelper.getDeviceID(ctx);
        Map postParams = new HashMap();
        postParams.put("appid", CometUtility.urlencode(m_appid));
        postParams.put("ver", ver);
        postParams.put("time", timestamp);
        postParams.put("fid", "" + CometUtility.urlencode(m_facebook_id));
        postParams.put("uid", m_uid);
        postParams.put("fuid", CometUtility.urlencode(m_fuid));
        postParams.put("device_id", CometUtility.urlencode(dev_id));
        String url = String.format(Locale.CHINESE, "https://%s/%s/guestbinding", CometOptions.getHost(ctx), CometOptions.getApi(ctx));
        HttpUrlConnectioHelper.doPost(ctx, url, new HttpCallbackModelListener() {
            @Override
            public void onFinish(Object response) {
                if (response != null) {
                    if (response instanceof JSONObject) {
                        JSONObject json = (JSONObject) response;
                        try {
                            String msg = json.getString("msg");
                            XDHelper.showToast(ctx, msg);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            public void onError(Exception e) {
                LogUtil.e(TAG, "guestbindingwithFB Exception e: " + e.toString());
            }
        }, postParams, "");

    }

    /**
     * Opens the support page in an in-app web view, with the session and device details in its
     * query. The server id is stored first. The signature from CometUtility.getBugReportSig covers
     * server id, nickname, time, appid, uid and uname, so those values must match what is sent.
     */
    public void bugReport(FragmentActivity ctx, String svrId, String nickname, String version) {
        SP.putString(ctx, Constants.SERVER_ID, svrId);
        long timestamp = System.currentTimeMillis() / 1000;
        String appid = SP.getString(ctx, Constants.APPID, "");
        // An absent UID becomes the string 0, and XD_UID below is handled the same way.
        String uid = SP.getInt(ctx, Constants.UID, 0) + "";
        String uname = SP.getString(ctx, Constants.USERNAME, "");
        String fuid = SP.getString(ctx, Constants.FUID, "");
        String language = SP.getString(ctx, Constants.LANGUAGE, "");
        String xd_uname = SP.getString(ctx, Constants.XD_UNAME, "");
        String xd_uid = SP.getInt(ctx, Constants.XD_UID, 0) + "";
        String platform_uid = SP.getString(ctx, Constants.WEGAMES_PLATFORM_UID, "");
        String platform_uname = SP.getString(ctx, Constants.WEGAMES_PLATFORM_USERNAME, "");
        String token = SP.getString(ctx, Constants.TOKEN, "");
        String appver = String.format(Locale.CHINESE, "%s", CometUtility.getVersion(ctx));
        String buildnumber = String.format(Locale.CHINESE, "%s", CometUtility.getVersionCode(ctx));
        String sig = CometUtility.getBugReportSig(ctx, svrId, nickname, timestamp, appid, uid, uname);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ctx.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Example: a 1080 by 1920 display gives 1080_1920.
        String fbl = String.format(Locale.CHINESE, "%d_%d", displayMetrics.widthPixels, displayMetrics.heightPixels);
        String os = String.format(Locale.CHINESE, "%s %s(%s)", Build.MODEL, Build.VERSION.RELEASE, Build.VERSION.CODENAME);
        String cpu = String.format(Locale.CHINESE, "%s", Build.CPU_ABI);
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        String m_info = "";
        String deviceID = DeviceHelper.getDeviceID(ctx);
        try {
            // The pipe-separated device summary is url-encoded here and encoded a second time by
            // urlencode when it is placed in the query. The mem slot is filled with 0.
            m_info = URLEncoder.encode(String.format(Locale.CHINESE,
                    "system=ANDROID|fbl=%s|deviceID=%s|fuid=%s|os=%s|cpu=%s|mem=%s|ver=%s",
                    fbl, deviceID, fuid, os, cpu, 0, version), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        final String info = m_info;
        // The URL is built and the web view requested on a new thread. All values it uses were
        // captured above as final locals.
        new Thread() {
            @Override
            public void run() {
                String url = String.format(Locale.CHINESE, "https://%s/?appid=%s&s=%s&uid=%s&uname=%s&nickname=%s&sig=%s" +
                                "&time=%d&i=%s&l=%s&xd_uname=%s&xd_uid=%s&platform_uid=%s&platform_uname=%s&appver=%s&buildnumber=%s" +
                                "&gname=%s&sys=%s&token=%s&device_id=%s",
                        CometOptions.getServiceCenterHost(ctx), CometUtility.urlencode(appid), CometUtility.urlencode(svrId),
                        uid, CometUtility.urlencode(uname), CometUtility.urlencode(nickname), CometUtility.urlencode(sig), timestamp,
                        CometUtility.urlencode(info), CometUtility.urlencode(language), CometUtility.urlencode(xd_uname), CometUtility.urlencode(xd_uid),
                        CometUtility.urlencode(platform_uid), CometUtility.urlencode(platform_uname), CometUtility.urlencode(appver), CometUtility.urlencode(buildnumber),
                        CometUtility.urlencode(Utils.getAppName(ctx)), CometUtility.urlencode("android"), CometUtility.urlencode(token), CometUtility.urlencode(deviceID));
                Bundle bundle = new Bundle();
                bundle.putString("url", url);
                CometUtility.webView(ctx, bundle);
            }
        }.start();
    }


    /**
     * Sends the same request as bugReport to the user-center host and adds the system locale to
     * the device summary.
     */
    public void userCenter(FragmentActivity ctx, String svrId, String nickname, String version) {
        SP.putString(ctx, Constants.SERVER_ID, svrId);
        long timestamp = System.currentTimeMillis() / 1000;
        String appid = SP.getString(ctx, Constants.APPID, "");
        String uid = SP.getInt(ctx, Constants.UID, 0) + "";
        String uname = SP.getString(ctx, Constants.USERNAME, "");
        String fuid = SP.getString(ctx, Constants.FUID, "");
        String language = SP.getString(ctx, Constants.LANGUAGE, "");
        String xd_uname = SP.getString(ctx, Constants.XD_UNAME, "");
        String xd_uid = SP.getInt(ctx, Constants.XD_UID, 0) + "";
        String sig = CometUtility.getBugReportSig(ctx, svrId, nickname, timestamp, appid, uid, uname);
        String platform_uid = SP.getString(ctx, Constants.WEGAMES_PLATFORM_UID, "");
        String platform_uname = SP.getString(ctx, Constants.WEGAMES_PLATFORM_USERNAME, "");
        String appver = String.format(Locale.CHINESE, "%s", CometUtility.getVersion(ctx));
        String buildnumber = String.format(Locale.CHINESE, "%s", CometUtility.getVersionCode(ctx));
        String token = SP.getString(ctx, Constants.TOKEN, "");
        String deviceID = DeviceHelper.getDeviceID(ctx);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ctx.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        String fbl = String.format(Locale.CHINESE, "%d_%d", displayMetrics.widthPixels, displayMetrics.heightPixels);
        String os = String.format(Locale.CHINESE, "%s %s(%s)", Build.MODEL, Build.VERSION.RELEASE, Build.VERSION.CODENAME);
        String cpu = String.format(Locale.CHINESE, "%s", Build.CPU_ABI);
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        Locale locale = ctx.getResources().getConfiguration().locale;
        // Example: language zh in country TW gives zh_TW.
        String sysln = locale.getLanguage() + "_" + locale.getCountry();
        String m_info = "";
        try {
            m_info = URLEncoder.encode(String.format(Locale.CHINESE,
                    "system=ANDROID|fbl=%s|deviceID=%s|fuid=%s|os=%s|cpu=%s|mem=%s|ver=%s|sysln=%s",
                    fbl, deviceID, fuid, os, cpu, 0, version, sysln), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        final String info = m_info;
        new Thread() {
            @Override
            public void run() {
                String url = String.format(Locale.CHINESE, "https://%s?appid=%s&s=%s&uid=%s&uname=%s&nickname=%s&sig=%s" +
                                "&time=%d&i=%s&l=%s&xd_uname=%s&xd_uid=%s&platform_uid=%s&platform_uname=%s&appver=%s&buildnumber=%s" +
                                "&gname=%s&sys=%s&token=%s&device_id=%s",
                        CometOptions.getUserCenterHost(ctx), CometUtility.urlencode(appid), CometUtility.urlencode(svrId),
                        uid, CometUtility.urlencode(uname), CometUtility.urlencode(nickname), CometUtility.urlencode(sig), timestamp,
                        CometUtility.urlencode(info), CometUtility.urlencode(language), CometUtility.urlencode(xd_uname), CometUtility.urlencode(xd_uid),
                        CometUtility.urlencode(platform_uid), CometUtility.urlencode(platform_uname), CometUtility.urlencode(appver), CometUtility.urlencode(buildnumber),
                        CometUtility.urlencode(Utils.getAppName(ctx)), CometUtility.urlencode("android"), CometUtility.urlencode(token), CometUtility.urlencode(deviceID));
                Bundle bundle = new Bundle();
                bundle.putString("url", url);
                CometUtility.webView(ctx, bundle);
            }
        }.start();

    }


    /**
     * Opens an event page in the external browser. sign is md5 of appid, uid, seconds and a fixed
     * suffix joined as text. Example: appid 7, uid 42 and time 1000 give md5 of 7421000 followed
     * by that suffix.
     */
    public void iLikeWithSvrID(Activity ctx, String svrId, String nickname) {
        String m_appid = SP.getString(ctx, Constants.APPID, "");
        String language = SP.getString(ctx, Constants.LANGUAGE, "");
        int uid = SP.getInt(ctx, Constants.UID, 0);
        long timestamp = System.currentTimeMillis() / 1000;
        String sign = CometUtility.md5(m_appid + uid + timestamp + "LIKE_SIGN_SALT_PLACEHOLDER");
        String url = "";
        try {
            url = String.format(Locale.CHINESE, "https://apps.passport-portal.example/interfaces/fb_hd.aspx?appid=%s&svrid=%s&nickname=%s&l=%s&time=%d&uid=%d&sign=%s",
                    m_appid, svrId, CometUtility.urlencode(nickname), language, timestamp, uid, CometUtility.urlencode(sign));
        } catch (Exception e) {
            e.printStackTrace();
        }
        LogUtil.d_permission(TAG, "url:" + url);
        Uri uri = Uri.parse(url);
        CometUtility.startBrower(ctx, uri);
    }

    /**
     * Fetches server settings for this app at start-up and stores them in SP. INIT_TIME is stored
     * in milliseconds, while the request time below is in seconds.
     */
    public void init(final Activity ctx) {
        LogUtil.d(TAG, "----init----");
        SP.putLong(ctx, Constants.INIT_TIME, System.currentTimeMillis());
        ctx.getPackageManager();
        long timestamp = System.currentTimeMillis() / 1000;
        String sid = SP.getString(ctx, Constants.SID, "");

        Map<String, Object> postParms = new HashMap<String, Object>();

        postParms.put("appid", CometUtility.urlencode(SP.getString(ctx, Constants.APPID, "")));
        postParms.put("ver", CometOptions.version);
        postParms.put("time", timestamp);
        postParms.put("fuid", CometUtility.urlencode(SP.getString(ctx, Constants.FUID, "")));
        postParms.put("device_id", CometUtility.urlencode(SP.getString(ctx, Constants.DEVICEID, "")));
        // The stored session id is sent, and the reply check below decides whether it is kept.
        postParms.put("sid", CometUtility.urlencode(sid));
        postParms.put("gdpr", "1");
        String url = String.format(Locale.CHINESE, "https://%s/%s/init", CometOptions.getHost(ctx), CometOptions.getApi(ctx));
        HttpUrlConnectioHelper.doPost(ctx, url, new HttpCallbackModelListener() {
            @Override
            public void onFinish(Object response) {
                if (response != null) {
                    if (response instanceof JSONObject) {
                        JSONObject json = (JSONObject) response;
                        try {
                            // An empty ret together with an empty sid drops the stored session.
                            // The current UID is copied to TOKEN_UID before clearSP removes UID,
                            // so the last user id survives the clearing.
                            if (json.getString("ret").equals("") && TextUtils.isEmpty(json.getString("sid"))) {
                                SP.remove(ctx, Constants.SID);
                                SP.putInt(ctx, Constants.TOKEN_UID, SP.getInt(ctx, Constants.UID, 0));
                                clearSP(ctx);
                            }
                            // Each field is stored only when present, so values from an earlier
                            // launch stay in SP when the server leaves them out. alertDialog reads
                            // UPDATE_CODE after every login.
                            if (json.has("update_code")) {
                                SP.putInt(ctx, Constants.UPDATE_CODE, Integer.parseInt(json.get("update_code").toString()));
                            }
                            if (json.has("update_url")) {
                                SP.putString(ctx, Constants.UPDATE_URL, json.get("update_url").toString());
                            }
                            if (json.has("update_msg")) {
                                SP.putString(ctx, Constants.UPDATE_MSG, json.get("update_msg").toString());
                            }
                            if (json.has("pubkey")) {
                                String pubkey = json.get("pubkey").toString();
                                SP.putString(ctx, Constants.PUBKEY, pubkey);
                                LogUtil.d(TAG, "init--" + "pubKey: " + pubkey);
                            }
                            if (json.has("thirdpay")) {
                                SP.putInt(ctx, Constants.THIRD_PAY, json.getInt("thirdpay"));
                            }
                            if (json.has("thirdpaylevel")) {
                                SP.putInt(ctx, Constants.THIRD_PAY_LEVEL, json.getInt("thirdpaylevel"));
                            }
                            if (json.has("xd_uid")) {
                                SP.putInt(ctx, Constants.XD_UID, json.getInt("xd_uid"));
                            }
                            if (json.has("web_payment_level")) {
                                SP.putInt(ctx, Constants.WEB_PAYMENT_LEVEL, json.getInt("web_payment_level"));
                            }
                            if (json.has("login_state")) {
                                String loginState = json.getString("login_state");
                                LogUtil.d(TAG, "init-->loginstate: " + loginState);
                                SP.putString(ctx, Constants.LOGIN_STATE, loginState);
                            }
                            if (json.has("login_state_expiration")) {
                                int loginStateExpiration = json.getInt("login_state_expiration");
                                LogUtil.d(TAG, "init-->loginStateExpiration : " + loginStateExpiration);
                                SP.putInt(ctx, Constants.LOGIN_STATE_EXPIRATION, loginStateExpiration);
                            }
                            // This can only set SHOW_TERMS_BY_SERVER to true. A later reply
                            // without gdpr does not reset it.
                            if (json.has("gdpr") && TextUtils.equals(json.getString("gdpr"), "1")) {
                                SP.putString(ctx, Constants.SHOW_TERMS_BY_SERVER, "true");
                            }
                            //增加条约校验
                            if (json.has("md5terms")) {
                                // A changed terms hash clears TERMS_AGREE and stores the new hash,
                                // so the terms are asked for again. An equal hash leaves the
                                // earlier agreement untouched.
                                String md5terms = json.getString("md5terms");
                                LogUtil.d_permission(TAG, "md5terms : " + md5terms);
                                if (md5terms == null) {
                                    md5terms = "";
                                }
                                String oldMd5terms = SP.getString(ctx, Constants.MD5_TERMS, "");
                                LogUtil.d_permission(TAG, "oldMd5terms : " + oldMd5terms);
                                if (!TextUtils.equals(md5terms, oldMd5terms)) {
                                    LogUtil.d(TAG, "md5terms 不一致，需弹出条款 ");
                                    SP.putBoolean(ctx, Constants.TERMS_AGREE, false);
                                    SP.putString(ctx, Constants.MD5_TERMS, json.getString("md5terms"));
                                }
                            }
                            // Update code 1 shows a prompt with confirm and cancel, and code 2
                            // shows confirm only. Confirm opens the stored update URL in a
                            // browser. Any other non-zero code shows nothing here.
                            if (SP.getInt(ctx, Constants.UPDATE_CODE, 0) != 0) {
                                if (SP.getInt(ctx, Constants.UPDATE_CODE, 0) == 1) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                                    builder.setTitle(ctx.getString(CometPassport.getIdentifier(ctx, "MESSAGE_UPDATE_VERSION", "string")))
                                            .setMessage(SP.getString(ctx, Constants.UPDATE_MSG, ""))
                                            .setCancelable(true)
                                            .setPositiveButton(ctx.getString(CometPassport.getIdentifier(ctx, "MESSAGE_UPDATE_CONFIRM", "string")), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialoginterface, int i) {
                                                    CometUtility.startBrower(ctx, Uri.parse(SP.getString(ctx, Constants.UPDATE_URL, "")));
                                                }
                                            })
                                            .setNegativeButton(ctx.getString(CometPassport.getIdentifier(ctx, "MESSAGE_UPDATE_CANCEL", "string")), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialoginterface, int i) {

                                                }
                                            });
                                    AlertDialog mDialog = builder.create();
                                    mDialog.setCanceledOnTouchOutside(false);
                                    mDialog.show();
                                } else if (SP.getInt(ctx, Constants.UPDATE_CODE, 0) == 2) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                                    builder.setTitle(ctx.getString(CometPassport.getIdentifier(ctx, "MESSAGE_UPDATE_VERSION", "string")))
                                            .setMessage(SP.getString(ctx, Constants.UPDATE_MSG, ""))
                                            .setCancelable(true)
                                            .setPositiveButton(ctx.getString(CometPassport.getIdentifier(ctx, "MESSAGE_UPDATE_CONFIRM", "string")), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialoginterface, int i) {
                                                    CometUtility.startBrower(ctx, Uri.parse(SP.getString(ctx, Constants.UPDATE_URL, "")));
                                                }
                                            });
                                    AlertDialog mDialog = builder.create();
                                    mDialog.setCanceledOnTouchOutside(false);
                                    mDialog.show();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            public void onError(Exception e) {
                LogUtil.e(TAG, "init Exception e: " + e.toString());
            }
        }, postParms, "");
    }

    /**
     * Copies the session fields of a login reply into SP. Most keys are written only when present.
     * INTYPE and TIMESTAMP are written whenever no earlier step threw. Any exception ends the
     * method, leaving the keys written so far in place and skipping the rest.
     */
    private void saveSP(Activity ctx, JSONObject json, String inType, Long timestamp, String third_id) {
        try {
            if (json.has("uid")) {
                // uid must be a JSON string here, and an empty string is stored as 0 in both UID
                // and TOKEN_UID. A uid of another JSON type makes the cast throw, and the catch at
                // the end then skips every later key.
                String uidStr = (String) json.get("uid");
                int uid = 0;
                if (!TextUtils.isEmpty(uidStr)) {
                    uid = Integer.parseInt(uidStr);
                }
                SP.putInt(ctx, Constants.UID, uid);
                SP.putInt(ctx, Constants.TOKEN_UID, uid);
            }
            if (json.has("thirdpay")) {
                SP.putInt(ctx, Constants.THIRD_PAY, json.getInt("thirdpay"));
            }
            if (json.has("thirdpaylevel")) {
                SP.putInt(ctx, Constants.THIRD_PAY_LEVEL, json.getInt("thirdpaylevel"));
            }
            if (json.has("xd_uname")) {
                SP.putString(ctx, Constants.XD_UNAME, json.getString("xd_uname"));
            }
            if (json.has("xd_uid")) {
                SP.putInt(ctx, Constants.XD_UID, json.getInt("xd_uid"));
            }
            if (json.has("web_payment_level")) {
                SP.putInt(ctx, Constants.WEB_PAYMENT_LEVEL, json.getInt("web_payment_level"));
            }
            if (json.has("username")) {
                SP.putString(ctx, Constants.USERNAME, json.getString("username"));
            }
            if (json.has("sid")) {
                SP.putString(ctx, Constants.SID, json.getString("sid"));
            }
            // nickname is written after username to the same USERNAME key, so when both are
            // present the nickname is kept.
            if (json.has("nickname")) {
                SP.putString(ctx, Constants.USERNAME, json.getString("nickname"));
            }
            if (json.has("isBindPhoneNum")) {
                SP.putBoolean(ctx, Constants.IS_BINDPHONENUM, json.getBoolean("isBindPhoneNum"));
            }
            if (json.has("pubkey")) {
                String pubkey = json.getString("pubkey");
                SP.putString(ctx, Constants.PUBKEY, pubkey);
                LogUtil.d(TAG, "saveSP--pubKey: " + pubkey);
            }
            if (json.has("msg")) {
                SP.putString(ctx, Constants.LOGIN_MSG, json.getString("msg"));
            }
            if (json.has("storeReview")) {
                SP.putInt(ctx, Constants.STORE_REVIEW, json.getInt("storeReview"));
            }
            //wegames 相关字段
            if (json.has("platform_uid")) {
                SP.putString(ctx, Constants.WEGAMES_PLATFORM_UID, json.getString("platform_uid"));
            }
            if (json.has("platform_uname")) {
                SP.putString(ctx, Constants.WEGAMES_PLATFORM_USERNAME, json.getString("platform_uname"));
            }

            if (json.has("pay_host")) {
                SP.putString(ctx, Constants.PAY_HOST, json.getString("pay_host"));
            }

            if (json.has("third_pay_host")) {
                SP.putString(ctx, Constants.THIRD_PAY_HOST, json.getString("third_pay_host"));
            }

            SP.putString(ctx, Constants.INTYPE, inType);
            // This is the login time that showSignIn compares against to decide on auto-login.
            SP.putLong(ctx, Constants.TIMESTAMP, timestamp);
            // 保存绑定第三方的 id
            if (inType.equals("google")) {
                SP.putString(ctx, Constants.EMAIL, third_id);
            }
            if (inType.equals("facebook")) {
                SP.putString(ctx, Constants.FACEBOOK_ID, third_id);
            }
            if (inType.equals("twitter")) {
                SP.putString(ctx, Constants.TWITTER_ID, third_id);
            }
            if (inType.equals("line")) {
                SP.putString(ctx, Constants.LINE_ID, third_id);
            }
            // For zenlelix, xd_uname is required. Without it getString throws and every later key,
            // including TOKEN, is skipped.
            if (inType.equals("zenlelix")) {
                SP.putString(ctx, Constants.XD_OPENID, third_id);
                SP.putString(ctx, Constants.LOGIN_UNAME, json.getString("xd_uname"));
                SP.putString(ctx, Constants.LAST_LOGIN_NAME, json.getString("xd_uname"));
            }
            if (inType.equals("txwy") && json.has("username")) {
                SP.putString(ctx, Constants.LOGIN_UNAME, json.getString("username"));
                SP.putString(ctx, Constants.LAST_LOGIN_NAME, json.getString("username"));

                if (json.has("sid")) {
                    // LOGIN_PASSWORD holds a value that calcBind derives from the new sid, not the
                    // password the user typed.
                    SP.putString(ctx, Constants.LOGIN_PASSWORD, CometUtility.calcBind(json.getString("sid")));
                }
            }
            // endsWith matches wegames and any type ending in it. platform_uname is required on
            // this path.
            if (inType.endsWith("wegames")) {
                SP.putString(ctx, Constants.LAST_LOGIN_NAME, json.getString("platform_uname"));
            }
            if (inType.equals("phonenumber")) {
                if (json.has("phone")) {
                    SP.putString(ctx, Constants.PHONENUMBER, json.getString("phone"));
                }
            }
            // token
            if (json.has("token")) {
                SP.putString(ctx, Constants.TOKEN, json.getString("token"));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 退出登录
     *
     * @param ctx
     */
    public void signOut(Activity ctx) {
        // clearSP keeps INTYPE, so the login type can still be read below to decide on the Line
        // logout. INTYPE is removed only after that check, and Google sign-out runs unless the
        // google_login_way config value is old.
        clearSP(ctx);
        //再次判断是否为line平台
        String inType = SP.getString(ctx, Constants.INTYPE, "");
        if (TextUtils.equals(inType, "line")) {
            LineHelper.model().LoginOut(ctx);
        }

        SP.remove(ctx, Constants.INTYPE);
        FacebookHelper.model().logout();

        //google登录后退出需要调用signOut
        if (!TextUtils.equals(XDHelper.getThirdParty(ctx, "google_login_way"), "old")) {
            GoogleHelper.logout(ctx);
        }
        LogUtil.d(TAG, "SIGN_OUT");
        // PayHelper is released last, after all SP keys and social sessions have been cleared.
        PayHelper.getInstance(ctx, false).onDestroy();
    }

    /**
     * Removes the session keys but keeps INTYPE, TIMESTAMP, TOKEN, LOGIN_UNAME, LOGIN_PASSWORD,
     * app ids and device ids. Without SID, the auto-login check in showSignIn fails, while the
     * last login name stays available to the login screen.
     */
    private void clearSP(Activity ctx) {
        SP.remove(ctx, Constants.NOTFIRST);
        SP.remove(ctx, Constants.THIRD_PAY);
        SP.remove(ctx, Constants.THIRD_PAY_LEVEL);
        SP.remove(ctx, Constants.GOOGLE_THIRDPAY);
        SP.remove(ctx, Constants.WEB_PAYMENT_LEVEL);
        SP.remove(ctx, Constants.SID);
        SP.remove(ctx, Constants.USERNAME);
        SP.remove(ctx, Constants.UID);
        SP.remove(ctx, Constants.PASSPORT);
        SP.remove(ctx, Constants.IS_BINDPHONENUM);
        SP.remove(ctx, Constants.XD_UID);
        SP.remove(ctx, Constants.XD_UNAME);
        SP.remove(ctx, Constants.INVITER_UID);
        SP.remove(ctx, Constants.STORE_REVIEW);
        SP.remove(ctx, Constants.IS_GUEST_LOGIN);
        SP.remove(ctx, Constants.WEGAMES_PLATFORM_UID);
        SP.remove(ctx, Constants.WEGAMES_PLATFORM_USERNAME);
        SP.remove(ctx, Constants.LOGIN_PASSWORD_TEXT);

    }

    /**
     * 获取登录相关的 sdk 信息，sdk 登录成功后才有值
     * @param ctx
     * @return
     */
    public SDKTxwyPassportInfo getPassportInfo(Activity ctx) {
        SDKTxwyPassportInfo m_passport_info = null;
        if (ctx == null) {
            LogUtil.d(TAG, "ctx == null");
        }
        if (SP.getInt(ctx, Constants.UID, 0) != 0) {
            LogUtil.d(TAG, "sdk IS_SIGN_GET:" + SP.getBoolean(ctx, Constants.IS_SIGN, false));
            if (SP.getBoolean(ctx, Constants.IS_SIGN, false)) {
                m_passport_info = new SDKTxwyPassportInfo();
                m_passport_info.sid = SP.getString(ctx, Constants.SID, "");
                m_passport_info.uid = SP.getInt(ctx, Constants.UID, 0);
                m_passport_info.uname = SP.getString(ctx, Constants.USERNAME, "");
                m_passport_info.isGuest = SP.getBoolean(ctx, Constants.IS_GUEST_LOGIN, false);
                m_passport_info.isBindPhoneNum = SP.getBoolean(ctx, Constants.IS_BINDPHONENUM, false);
                //获取对外账号id
                m_passport_info.platform_uid = SP.getString(ctx, Constants.WEGAMES_PLATFORM_UID, "");
                LogUtil.d(TAG, "getPassportInfo--platform_uid: " + m_passport_info.platform_uid);
            }
        }
        return m_passport_info;
    }

    /**
     * Stores the app ids and a device id from DeviceHelper. The Facebook app id comes from the
     * string resource facebook_app_id. If that resource is missing, getIdentifier returns 0 and
     * getString throws.
     */
    private void saveInit(Activity ctx, String appId, String appKey, String fuid) {
        String m_fackbook_app_id = ctx.getString(CometPassport.getIdentifier(ctx, "facebook_app_id", "string"));
        String dev_id = DeviceHelper.getDeviceID(ctx);
        SP.putString(ctx, Constants.APPID, appId);
        SP.putString(ctx, Constants.APPKEY, appKey);
        SP.putString(ctx, Constants.FUID, fuid);
        SP.putString(ctx, Constants.DEVICEID, dev_id);
        SP.putString(ctx, Constants.FACKBOOK_APP_ID, m_fackbook_app_id);
    }

    /**
     * Looks up a resource id by name and type in the host app's package. A result of 0 means the
     * resource was not found.
     */
    public static int getIdentifier(Activity ctx, String name, String defType) {
        return ctx.getApplicationContext().getResources().getIdentifier(name, defType, ctx.getPackageName());
    }


    public void setIVerifyListener(IVerifyListener listener) {
        mIVerifyListener = listener;
    }

    public void setILoginEventListener(ILoginEventListener loginEventListener) {
        mILoginEventListener = loginEventListener;
    }

    /**
     * Handles every login reply. It parses ret, with an empty string counting as 0, and reads the
     * account fields for the success-like codes. Codes 32204 to 32300 may open a help page.
     * Otherwise the reply signature is checked before the code is acted on.
     */
    private void processSignin(Activity ctx, JSONObject json, long timestamp, String inType, String third_id) {
        String ret, msg, sign = "", uid = "", time = "", uname = "", pid = "", passport = "", httpaction;
        int m_ret;

        httpaction = "false";
        try {
            ret = json.get("ret").toString();
            // An empty ret means success, and for a guest login it also sets IS_ALERT_GUEST_LOGIN.
            // A non-numeric ret throws NumberFormatException and ends in the network-failure toast
            // below.
            if (ret.length() == 0) {
                m_ret = 0;
                if (TextUtils.equals(inType, "guest")) {
                    SP.putBoolean(ctx, Constants.IS_ALERT_GUEST_LOGIN, true);
                }
            } else {
                m_ret = Integer.parseInt(ret);
            }
            // msg is required for every reply. Without it the JSONException ends processing with
            // the network-failure toast.
            msg = json.get("msg").toString();
            if (json.has("sign")) {
                sign = json.get("sign").toString();
            }
            if (json.has("time")) {
                time = json.get("time").toString();
            }
            if (json.has("httpaction")) {
                httpaction = json.get("httpaction").toString();
            }
            // For codes 0, 92001 and 32203, uid, username, pid and passport must all be present,
            // or the JSONException ends processing with the network-failure toast. An empty pid
            // marks the session as a guest login.
            if (m_ret == 0 || m_ret == 92001 || m_ret == 32203) {
                uid = json.get("uid").toString();
                uname = json.get("username").toString();
                pid = json.get("pid").toString();
                passport = json.get("passport").toString();
                if (TextUtils.isEmpty(pid)) {
                    SP.putBoolean(ctx, Constants.IS_GUEST_LOGIN, true);
                }
            } else if (m_ret >= 32204 && m_ret <= 32300) {
                if (ctx instanceof FragmentActivity) {
                    String uuid = "";
                    if (json.has("uid")) {
                        uuid = json.get("uid").toString();
                    }
                    FragmentManager fm = ((FragmentActivity) ctx).getSupportFragmentManager();
                    FragmentTransaction t = fm.beginTransaction();
                    WebViewsShow webShow = new WebViewsShow(true);
                    // The page gets its own query, finished by CometUtility.setPost, and the code
                    // itself is part of the page path.
                    String post = String.format(Locale.CHINESE, "appid=%s&ver=%s&time=%d&fuid=%s&device_id=%s&uid=%s&inType=%s",
                            CometUtility.urlencode(SP.getString(ctx, Constants.APPID, "")),
                            CometOptions.version, timestamp,
                            CometUtility.urlencode(SP.getString(ctx, Constants.FUID, "")),
                            CometUtility.urlencode(SP.getString(ctx, Constants.DEVICEID, "")),
                            CometUtility.urlencode(uuid), inType);
                    post = CometUtility.setPost(ctx, post);
                    Bundle bundle = new Bundle();
                    bundle.putString("url", "http://help.passport-portal.example/r/sdk/" + m_ret + "?" + post);
                    bundle.putInt("ret", m_ret);
                    webShow.setArguments(bundle);
                    t.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    t.add(XDHelper.getIdentifier(ctx, "fl_content", "id"), webShow);
                    t.addToBackStack(null);
                    // No commit happens on a finishing activity. commitAllowingStateLoss does not
                    // throw when called after the activity state has been saved.
                    if (!ctx.isFinishing()) {
                        t.commitAllowingStateLoss();
                    }
                    //某些状态码(需要显示网页)同样需要保存sp
                    if (m_ret != 32204) {
                        saveSP(ctx, json, inType, timestamp, third_id);
                    }
                    return;
                }
            }
        } catch (NumberFormatException | JSONException e1) {
            XDHelper.showToast(ctx, ctx.getResources().getString(XDHelper.getIdentifier(ctx, "ERROR_NETWORD_FAILED", "string")));
            e1.printStackTrace();
            return;
        }

        // The expected sign is md5 of the md5 of request time, server time, ret, uid, uname, pid
        // and passport joined, followed by the fixed salt. Example: timestamp 1000, time 1002, ret
        // 0, uid 42, uname ann, an empty pid and passport p give 10001002042annp before the first
        // hash. For other codes uid, uname, pid and passport stay empty in this string.
        String signContent = String.format(Locale.CHINESE, "%d%s%s%s%s%s%s", timestamp, time, ret, uid, uname, pid, passport);
        String md5_signContent = CometUtility.md5(signContent);
        String md5_serverSalt = "SIGNIN_SALT_PLACEHOLDER";
        String md5_sendSalt = String.format(Locale.CHINESE, "%s%s", md5_signContent, md5_serverSalt);
        signContent = CometUtility.md5(md5_sendSalt);
        // A mismatch only shows an error toast and nothing is saved. An httpaction of help skips
        // the check.
        if (!signContent.equals(sign) && !httpaction.equals("help")) {
            XDHelper.showToast(ctx, ctx.getString(CometPassport.getIdentifier(ctx, "ERROR_SIGNAUTH_FAILED", "string")));
        } else {
            // Only ret 0 saves the session and continues into alertDialog, which completes the
            // login.
            if (m_ret == 0) {
                saveSP(ctx, json, inType, timestamp, third_id);
                alertDialog(ctx, msg);
            } else if (m_ret == 92001) {
                // For 92001 the confirm button of this dialog ends the process.
                new AlertDialog.Builder(ctx, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                        .setMessage(ctx.getString(CometPassport.getIdentifier(ctx, "ERROR_QUIT_INFO", "string")))
                        .setPositiveButton(ctx.getString(CometPassport.getIdentifier(ctx, "ERROR_CONFIRM", "string")), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                System.exit(0);
                            }
                        }).create().show();
            } else if (m_ret == 32203) {
                if (mILoginEventListener != null) {
                    mILoginEventListener.stopService(msg);
                }
            } else {
                // For 8899 the verify listener is asked for a code and then cleared. Because 8899
                // is not 8898, the server message is then toasted as well.
                if (m_ret == 8899) {
                    if (mIVerifyListener != null) {
                        mIVerifyListener.requestVerifyCode(true);
                    }
                    mIVerifyListener = null; // 释放
                }
                // For 8898 the same login route is retried through autoSigninAgain. Every other
                // code shows the server message when it is not empty.
                if (m_ret == 8898) {
                    autoSigninAgain(ctx, inType);
                } else {
                    try {
                        String alertMsg = json.get("msg").toString();
                        if (!TextUtils.isEmpty(alertMsg))
                            XDHelper.showToast(ctx, alertMsg);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }


    /**
     * Handles the wegames register reply. Status 1 signs in with the returned username and the
     * same hash, passing null so signWithWegames creates its own dialog. Status 0 with errcode
     * 1003 shows the signature error text, and any other errcode shows the server message. status
     * must be an Integer in the JSON, and msg, data and platform_uid must be present.
     */
    private void parseWegamesRegisted(Activity ctx, JSONObject json, String md5Password) {
        try {
            int status = (int) json.get("status");
            json.get("msg").toString();
            if (status == 1) {
                JSONObject obj = json.getJSONObject("data");
                obj.get("platform_uid").toString();
                String username = obj.get("username").toString();
                signWithWegames(ctx, username, md5Password, null);
            }
            if (status == 0) {
                int errcode = json.getInt("errcode");
                if (errcode == 1003) {
                    XDHelper.showToast(ctx, ctx.getString(CometPassport.getIdentifier(ctx, "ERROR_SIGNAUTH_FAILED", "string")));
                } else {
                    XDHelper.showToast(ctx, json.get("msg").toString());
                }
            }
        } catch (JSONException e) {
            XDHelper.showToast(ctx, ctx.getResources().getString(XDHelper.getIdentifier(ctx, "ERROR_NETWORD_FAILED", "string")));
            e.printStackTrace();
        }
    }

    /**
     * Finishes a successful login according to the stored UPDATE_CODE. Code 0 completes at once.
     * Code 1 shows an update prompt where either button completes the login, and confirm also
     * opens the update URL. Code 2 offers only confirm, which opens the URL without completing the
     * login. Any other code does nothing.
     */
    private void alertDialog(final Activity ctx, final String msg) {
        final AlertDialog mDialog;
        final int m_update_code = SP.getInt(ctx, Constants.UPDATE_CODE, 0);
        final String m_update_url = SP.getString(ctx, Constants.UPDATE_URL, "");
        String m_update_msg = SP.getString(ctx, Constants.UPDATE_MSG, "");
        if (m_update_code == 0) {
            model().loginCallback(ctx);
            model().loginSuccess(ctx, msg);
        } else if (m_update_code == 1) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setTitle(ctx.getString(CometPassport.getIdentifier(ctx, "MESSAGE_UPDATE_VERSION", "string")))
                    .setMessage(m_update_msg)
                    .setCancelable(true)
                    .setPositiveButton(ctx.getString(CometPassport.getIdentifier(ctx, "MESSAGE_UPDATE_CONFIRM", "string")), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialoginterface, int i) {
                            CometUtility.startBrower(ctx, Uri.parse(m_update_url));
                            model().loginCallback(ctx);
                            model().loginSuccess(ctx, msg);
                        }
                    })
                    .setNegativeButton(ctx.getString(CometPassport.getIdentifier(ctx, "MESSAGE_UPDATE_CANCEL", "string")), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialoginterface, int i) {
                            model().loginCallback(ctx);
                            model().loginSuccess(ctx, msg);
                        }
                    });
            mDialog = builder.create();
            mDialog.setCanceledOnTouchOutside(false);
            mDialog.show();
        } else if (m_update_code == 2) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setTitle(ctx.getString(CometPassport.getIdentifier(ctx, "MESSAGE_UPDATE_VERSION", "string")))
                    .setMessage(m_update_msg)
                    .setCancelable(true)
                    .setPositiveButton(ctx.getString(CometPassport.getIdentifier(ctx, "MESSAGE_UPDATE_CONFIRM", "string")), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialoginterface, int i) {
                            CometUtility.startBrower(ctx, Uri.parse(m_update_url));
                        }
                    });
            mDialog = builder.create();
            mDialog.setCanceledOnTouchOutside(false);
            mDialog.show();
        }
    }

    /**
     * Marks the session as signed in: it tells ThirdParty, sets IS_SIGN for getPassportInfo,
     * fetches push data and calls the game's delegate from showSignIn. Without a delegate only an
     * error toast appears. PayHelper is set up with mBaseAct, not ctx, and runs remedyOnce once
     * setup reports success.
     */
    public void loginCallback(Activity ctx) {
        ThirdParty.didSignIn(ctx);
        SP.putBoolean(ctx, Constants.IS_SIGN, true);
        getPushContent(ctx);
        LogUtil.d(TAG, "sdk txwyDidPassport start");
        if (CometOptions.m_signin_delegete != null) {
            CometOptions.m_signin_delegete.txwyDidPassport();
        } else {
            XDHelper.showToast(ctx, ctx.getString(CometPassport.getIdentifier(ctx, "ERROR_QUIT_INFO", "string")));
        }
        PayHelper.getInstance(mBaseAct, false).setupPayHelper(false, new PayHelper.OnSetupPayHelperListener() {
            @Override
            public void onSetupLister(boolean success) {
                if (success) {
                    LogUtil.d(TAG, "登录回调 ，Payhelper设置成功，开始执行一次补单");
                    PayHelper.getInstance(mBaseAct, false).remedyOnce(false);
                } else {
                    LogUtil.d(TAG, "登录回调 ，Payhelper设置失败");
                }
            }
        });
        LogUtil.d(TAG, "sdk txwyDidPassport end");
    }

    /**
     * Shows the store review prompt when the login reply stored STORE_REVIEW as 1, then finishes
     * ctx and toasts the server message with it.
     */
    public void loginSuccess(Activity ctx, String msg) {
        if (mBaseAct != null && SP.getInt(mBaseAct, Constants.STORE_REVIEW, 0) == 1) {
            XDHelper.showReviewAlert(mBaseAct, false);
        }
        if (ctx != null) {
            ctx.finish();
        }
        XDHelper.showToast(ctx, msg);
    }

    /**
     * Fetches push data for the signed-in user with a GET. The query is finished by setPost and
     * signed by getSig with the stored APPKEY, and the result is appended as sig. A JSON reply is
     * stored as PUSH_CONTENT and a job is built through JobSchedulerManager. Errors are ignored.
     */
    private void getPushContent(final Activity ctx) {
        if (ctx == null) {
            return;
        }
        String appid = SP.getString(ctx, Constants.APPID, "");
        String fuid = SP.getString(ctx, Constants.FUID, "");
        String device_id = SP.getString(ctx, Constants.DEVICEID, "");
        long timestamp = System.currentTimeMillis() / 1000;
        int uid = SP.getInt(ctx, Constants.UID, 0);
        // ver and uid use %d here, so both are sent as plain decimal numbers.
        String post = String.format(Locale.CHINESE, "appid=%s&ver=%d&time=%d&fuid=%s&device_id=%s&uid=%d",
                CometUtility.urlencode(appid), CometOptions.version, timestamp, CometUtility.urlencode(fuid),
                CometUtility.urlencode(device_id), uid);
        post = CometUtility.setPost(ctx, post);
        String sig = CometUtility.getSig(post, SP.getString(ctx, Constants.APPKEY, ""));
        post = post + "&sig=" + sig;
        String url = String.format("%s?%s", "http://push.passport-portal.example/opts/data.php", post);
        HttpUrlConnectioHelper.doGet(ctx, url, new HttpCallbackModelListener() {
            @Override
            public void onFinish(Object response) {
                if (response != null && response instanceof JSONObject) {
                    String content = ((JSONObject) response).toString();
                    LogUtil.d("sdk push", content);
                    SP.putString(ctx, Constants.PUSH_CONTENT, content);
                    JobSchedulerManager.getInstance(ctx.getApplicationContext()).buildJob();
                }
            }

            @Override
            public void onError(Exception e) {

            }
        });
    }

    /**
     * Returns the Firebase instance token only when the config value txwysdk_firebase is exactly
     * true. Otherwise, or when the token is null or empty, it returns an empty string, which
     * callers still url-encode and send as device_token.
     */
    private String getFirebaseToken(Activity activity) {
        String firebase_token = "";
        boolean firebase_txwysdk = false;
        String firebaseValue = XDHelper.getThirdParty(activity, "txwysdk_firebase");
        if (firebaseValue.equals("true")) {
            firebase_txwysdk = true;
        }
        if (firebase_txwysdk) {
            firebase_token = TextUtils.isEmpty((FirebaseInstanceId.getInstance().getToken())) ? "" : FirebaseInstanceId.getInstance().getToken();
        }
        return firebase_token;
    }

    /**
     * Ends the app process.
     */
    public static void exist() {
        System.exit(0);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Toasts the localized network-failure text only when the string resource resolves to
     * non-empty text.
     */
    private void showNetworkFailTip(Activity ctx) {
        String alertMsg = ctx.getString(CometPassport.getIdentifier(ctx, "ERROR_NETWORD_FAILED", "string"));
        if (!TextUtils.isEmpty(alertMsg)) {
            XDHelper.showToast(ctx, alertMsg);
        }
    }

    /**
     * 接入跳转到三方网页的操作，附带登录 token
     * @param activity 上下文
     * @param url      目标网页地址
     */
    public void navigate(final FragmentActivity activity, String url) {
        LogUtil.d(TAG, "navigate paramas url：" + url);
        if (!TextUtils.isEmpty(url)) {
            String token = SP.getString(activity, Constants.TOKEN, "");
            String newUrl;
            if (url.contains("?")) {
                newUrl = String.format(Locale.CHINESE, "%s&xdgtoken=%s", url, CometUtility.urlencode(token));
            } else {
                newUrl = String.format(Locale.CHINESE, "%s?xdgtoken=%s", url, CometUtility.urlencode(token));
            }
            Bundle bundle = new Bundle();
            bundle.putString("url", newUrl);
            LogUtil.d(TAG, "navigate url:" + url);
            CometUtility.webView(activity, bundle);
        }
    }

    /**
     * Dismisses only when the activity is not finishing and the dialog is non-null and showing. An
     * exception from dismiss is logged rather than thrown, so callers can use it on every success
     * and error path.
     */
    private void dismissDialog(Activity activity, Dialog mDialog) {
        if (!activity.isFinishing() && mDialog != null && mDialog.isShowing()) {
            try {
                mDialog.dismiss();
            } catch (Exception e) {
                LogUtil.e(TAG, "sdk dismissDialog has error : " + e.toString());
            }
        }
    }
}
