/*
 * Runs the login entry screen: it picks a layout from configuration and platform, routes each
 * login button to its sign-in helper, and hosts the account-login and terms fragments in the
 * fl_content container. When it is started with a non-empty "type" extra, it hides the buttons and
 * runs that passport action instead. A local "SIGNIN_WITH_QUEUE" broadcast replays a login through
 * triggerClick, which reuses the view saved in clickView or falls back to token sign-in. onResume
 * auto-signs-in from the saved login type when the intent carries autologin "true". Receivers are
 * registered in onResume and unregistered in onPause, tracked by receiversRegistered, and the
 * public static isFromQueue makes one onResume skip auto sign-in.
 */
package com.soldevel.passport.xdsdk.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.soldevel.passport.billing.PayHelper;
import com.soldevel.passport.xdsdk.CometOptions;
import com.soldevel.passport.xdsdk.CometPassport;
import com.soldevel.passport.xdsdk.CometUtility;
import com.soldevel.passport.xdsdk.Constants;
import com.soldevel.passport.xdsdk.DeviceHelper;
import com.soldevel.passport.xdsdk.FacebookHelper;
import com.soldevel.passport.xdsdk.GoogleHelper;
import com.soldevel.passport.xdsdk.ILoginEventListener;
import com.soldevel.passport.xdsdk.LineHelper;
import com.soldevel.passport.xdsdk.LocaleChangeReceiver;
import com.soldevel.passport.xdsdk.ThirdParty;
import com.soldevel.passport.xdsdk.TwitterHelper;
import com.soldevel.passport.xdsdk.ViewFactory;
import com.soldevel.passport.xdsdk.XDHelper;
import com.soldevel.passport.xdsdk.ui.BaseLayout;
import com.soldevel.passport.xdsdk.ui.TxwyStopServiceLayout;
import com.soldevel.passport.xdsdk.utils.ConfigInfoUtil;
import com.soldevel.passport.xdsdk.utils.LogUtil;
import com.soldevel.passport.xdsdk.utils.SP;
import com.soldevel.passport.xdsdk.utils.TxwyLayout;
import com.soldevel.passport.xdsdk.utils.Utils;

import java.util.Locale;

/**
 * 主导航登录界面
 *
 */
public class XDWayLoginActivity extends FragmentActivity implements View.OnClickListener {
    /**
     * Built in initSigninWitehQueueReceiver and registered through LocalBroadcastManager, so only
     * broadcasts sent inside this process reach it.
     */
    private BroadcastReceiver mQueueBroadcastReceiver;
    private LocaleChangeReceiver mLocaleChangeReceiver;
    private IntentFilter intentFilter;
    private IntentFilter localeChangeFilter;
    /**
     * True from onResume until onPause; onPause clears it before unregistering, so the next
     * onResume registers both receivers again.
     */
    private boolean receiversRegistered;

    /**
     * Layout variants differ, so any of these views can be null after initView, and every wiring
     * step checks for null before use.
     */
    ImageView lineLogin, fblogin, gglogin, twitterLogin, xdlogin, yklogin;
    RelativeLayout contentLayout;
    RelativeLayout main;
    RelativeLayout close;
    ImageView logo;
    TextView forgetPwd, guestLoginText;
    XDVerifyFragmentV4 mXDVerifyFragmentV4;
    View guestBtnLayoutView, accountBtnLayoutView;
    private TxwyStopServiceLayout txwyStopServiceLayout;

    XDLoginFragment xdloginfragment;
    /**
     * Shared by onCreate and gotoLogin; it only holds the most recently begun transaction.
     */
    FragmentTransaction transaction;

    /**
     * These values are saved under Constants.INTYPE and Constants.LOGIN_TYPE and matched in
     * triggerClick, onResume and autoLoginInitClickView, so changing one stops saved values from
     * matching.
     */
    public static final String LOGIN_TYPE_GUEST = "guest";
    public static final String LOGIN_TYPE_FACEBOOK = "facebook";
    public static final String LOGIN_TYPE_TWITTER = "twitter";
    public static final String LOGIN_TYPE_LINE = "line";
    public static final String LOGIN_TYPE_GOOGLE = "google";
    public static final String LOGIN_TYPE_PHONE_NUMBER = "phonenumber";
    public static final String LOGIN_TYPE_TXWY = "txwy";

    public static long splashLineClick = 0;
    static final String TAG = "XDWayLoginActivity";

    /**
     * When true, the next onResume clears it and skips auto sign-in once; onClick also reads it to
     * skip the guest warning dialog.
     */
    public static boolean isFromQueue = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before any content view is set or inflated.
        TxwyLayout.init(XDWayLoginActivity.this);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The saved language, defaulting to "en", is applied before setContentView, so the chosen
        // layout is built with it already in place.
        CometUtility.setLanguage(this, SP.getString(this, Constants.LANGUAGE, "en"));
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		// Layout choice: the Line-login config wins; otherwise the first platform string gets its
		// own layout, and the second platform string gets the same layout as the Line case when
		// its default language is "jp" and the main login layout otherwise; every other case uses
		// the "third" content view.
		if (ConfigInfoUtil.isShowLineLogin(this)) {
            setContentView(ViewFactory.getLoginLayout(this, ViewFactory.TypeView.JP_RO_LOGIN));
        } else {
            if (ThirdParty.isPlatform(this, "zenlelix")) {
                setContentView(XDHelper.getIdentifier(this, "txwy_main", "layout"));
            } else if (ThirdParty.isPlatform(this, "wegames")) {
                String language = ConfigInfoUtil.getConfigDefaultLanguage(this);
                if (TextUtils.equals("jp", language)) {
                    setContentView(ViewFactory.getLoginLayout(this, ViewFactory.TypeView.JP_RO_LOGIN));
                } else {
                    setContentView(ViewFactory.getLoginLayout(this, ViewFactory.TypeView.MAIN_LOGIN));
                }
            } else {
                setContentView(BaseLayout.getContentView(this, "third"));
            }
        }

        // initView must come first, because initClickListener and the type branch below use the
        // views it looks up; the two receivers are only built here and get registered in onResume.
        initView();
        initLoginEventListener();
        initClickListener();
        initSigninWitehQueueReceiver();
        initLocaleChangeReceiver();
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // A non-empty "type" extra means the screen was opened for a service action rather than a
        // login, so the button area is hidden before the matching branch runs.
        if (null != bundle && bundle.getString("type", "").length() > 0) {
            contentLayout.setVisibility(View.GONE);
            String type = bundle.getString("type", "");

            if (type.equals("bugReport")) {
                CometPassport.model().bugReport(this, bundle.getString("svrId"),
                        bundle.getString("nickname"), bundle.getString("version"));
                // After the bug report opens, PayHelper is set up, and remedyOnce runs a single
                // time only when setup reports success; a failure is only logged.
                PayHelper payHelper = PayHelper.getInstance(XDWayLoginActivity.this, false);
                payHelper.setupPayHelper(false, new PayHelper.OnSetupPayHelperListener() {
                    @Override
                    public void onSetupLister(boolean success) {
                        if (success) {
                            LogUtil.d(TAG, "问题咨询，设置payhelper成功，执行一次补单");
                            PayHelper.getInstance(XDWayLoginActivity.this, false).remedyOnce(false);
                        } else {
                            LogUtil.d(TAG, "问题咨询，设置payhelper失败");
                        }
                    }
                });
            }

            //when login,show userCenter
            if (type.equals("userCenter")) {
                CometPassport.model().userCenter(this, bundle.getString("svrId"),
                        bundle.getString("nickname"), bundle.getString("version"));
                // Same PayHelper setup and single remedyOnce as the bug-report branch, this time
                // after the user center opens.
                PayHelper payHelper = PayHelper.getInstance(XDWayLoginActivity.this, false);
                payHelper.setupPayHelper(false, new PayHelper.OnSetupPayHelperListener() {
                    @Override
                    public void onSetupLister(boolean success) {
                        if (success) {
                            LogUtil.d(TAG, "用户中心，设置payhelper成功，执行一次补单");
                            PayHelper.getInstance(XDWayLoginActivity.this, false).remedyOnce(false);
                        } else {
                            LogUtil.d(TAG, "用户中心，设置payhelper失败");
                        }
                    }
                });
            }

            if (type.equals("navigate")) {
                String url = bundle.getString("url");
                CometPassport.model().navigate(this, url);
            }

            if (type.equals("thirdPay")) {
                // Amount arguments are passed as fixed 0 and 0.0; "level" comes from
                // Bundle.getInt, which yields 0 when the extra is absent.
                CometPassport.model().thirdPay(this, bundle.getString("svrId"), 0, 0.0, bundle.getString("mark")
                        , bundle.getInt("level"), CometOptions.m_payment_delegete);
            }

        } else {
			// On a normal login launch, the terms fragment goes into fl_content on the back stack
			// when terms are still needed; onBackPressed and onResume both check for this.
			if (Utils.isNeedTerms(this)) {
                XDTermsFragment terms = new XDTermsFragment();
                FragmentManager fm = getSupportFragmentManager();
                transaction = fm.beginTransaction();
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.replace(XDHelper.getIdentifier(this, "fl_content", "id"), terms);
                transaction.addToBackStack(null);
                transaction.commit();
            } else {
                // The window is only handed to setHideVirtualKey when no terms screen is shown.
                Utils.setHideVirtualKey(getWindow());
            }
        }
    }

    /**
     * The action string must match the sender's broadcast, and its "inType" extra picks which
     * login triggerClick replays.
     */
    private void initSigninWitehQueueReceiver() {
        intentFilter = new IntentFilter("SIGNIN_WITH_QUEUE");
        mQueueBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String inType = intent.getStringExtra("inType");
                triggerClick(inType);
            }
        };
    }

    /**
     * The system locale-change action is registered with the ordinary Context.registerReceiver in
     * onResume, not through LocalBroadcastManager.
     */
    private void initLocaleChangeReceiver() {
        localeChangeFilter = new IntentFilter("android.intent.action.LOCALE_CHANGED");
        mLocaleChangeReceiver = new LocaleChangeReceiver();
    }

    /**
     * 模拟触发点击事件
     * @param inType
     */
    private void triggerClick(String inType) {
        // Facebook and Google sign in directly when an id or email is already saved, and then
        // return. Otherwise the five button types replay clickView.performClick(), which re-enters
        // onClick and its double-click guard. For example, "facebook" with an empty FACEBOOK_ID
        // falls through and clicks the saved view, which starts FacebookHelper.doLogin again.
        LogUtil.d(TAG, "---triggerClick---" + inType);
        if (inType.equals(LOGIN_TYPE_FACEBOOK)) {
            LogUtil.d(TAG, "triggerClick-->facebook已经取得授权，直接登录");
            String facebookId = SP.getString(this, Constants.FACEBOOK_ID, "");
            if (!TextUtils.isEmpty(facebookId)) {
                CometPassport.model().signWithFb(this, facebookId, "");
                return;
            }
        }
        if (inType.equals(LOGIN_TYPE_GOOGLE)) {
            LogUtil.d(TAG, "triggerClick-->google已经取得授权，直接登录");
            String email = SP.getString(this, Constants.EMAIL, "");
            if (!TextUtils.isEmpty(email)) {
                CometPassport.model().signWithGoogle(this, email);
                return;
            }
        }

        //facebook,twitter,line,guest 保存页面按钮触发即可！！！
        if ((inType.equals(LOGIN_TYPE_GUEST) || inType.equals(LOGIN_TYPE_GOOGLE)
                || inType.equals(LOGIN_TYPE_FACEBOOK) || inType.equals(LOGIN_TYPE_TWITTER)
                || inType.equals(LOGIN_TYPE_LINE))
                && clickView != null) {
            // clickView is null until a login button has been clicked or autoLoginInitClickView
            // has set it, and in that case nothing is replayed.
            LogUtil.d(TAG, "+++clickView,trigger submit click");
            clickView.performClick();
        }
        //txwy 登录模拟事件
        if (inType.equals(LOGIN_TYPE_TXWY)) {
            // When the account-login fragment is showing, its submit button is pressed. Otherwise
            // the autologin extra and the saved INTYPE are set, isFromQueue is cleared, and
            // onResume runs so its token auto sign-in path fires.
            Fragment fragment = getSupportFragmentManager().findFragmentById(XDHelper.getIdentifier(this, "fl_content", "id"));
            if (fragment != null && fragment instanceof XDLoginFragment) {
                LogUtil.d(TAG, "+++txwy account login,trigger submit click");
                ((XDLoginFragment) fragment).btnSubmit.performClick();
            } else {
                LogUtil.d(TAG, "triggerClick-->txwy-->use token login");
                getIntent().putExtra("autologin", "true");
                SP.putString(this, Constants.INTYPE, inType);
                isFromQueue = false;
                onResume();
            }
        }

        //phoneNumber 登录模拟事件
        if (inType.equals(LOGIN_TYPE_PHONE_NUMBER)) {
            // The phone number and code come from static fields on CometUtility. They are cleared
            // after a sign-in, so a later broadcast with either value empty takes the token path
            // below.
            String number = CometUtility.tempPhoneNumber;
            String code = CometUtility.tempCode;

            if (!number.isEmpty() && !code.isEmpty()) {
                LogUtil.d(TAG, "number:" + number + "  code:" + code);
                CometPassport.model().signInWithPhoneNumber(this, number, code);
                CometUtility.tempPhoneNumber = "";
                CometUtility.tempCode = "";
            } else {
                LogUtil.d(TAG, "triggerClick-->phonenumeber-->use token login");
                getIntent().putExtra("autologin", "true");
                SP.putString(this, Constants.INTYPE, inType);
                isFromQueue = false;
                onResume();
            }
        }
    }

    /**
     * Holds the login view the user last clicked, or the one autoLoginInitClickView chose;
     * triggerClick replays it. It is only set for guest (when has_guest is not "true"), Google,
     * Facebook, Twitter and Line.
     */
    private View clickView;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //retuan twitter
        if (ConfigInfoUtil.isShowTwitter(this) && requestCode == TwitterHelper.getInstance().getTwitterAuthClient().getRequestCode()) {
            TwitterHelper.getInstance().getTwitterAuthClient().onActivityResult(
                    requestCode, resultCode, data
            );
        }
        //return google
        GoogleHelper.onActivityResult(this, requestCode, resultCode, data);

        LineHelper.model().onActivityResult(this, requestCode, resultCode, data);

        if (FacebookHelper.model().onActivityResult(this, requestCode, resultCode, data)) {
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The double-click guard covers every button except the logo, which is handled after the
        // guard, so quick repeated logo taps are not filtered.
        if (!XDHelper.isDoubleClick()) {
            if (id == XDHelper.getIdentifier(this, "iv_login", "id")
                    || id == XDHelper.getIdentifier(this, "login_account_btn_layout_id", "id")) {  //txwysdk account login
                gotoLogin();
            }
            else if (id == XDHelper.getIdentifier(this, "iv_guest_login", "id")
                    || id == XDHelper.getIdentifier(this, "login_guest_btn_layout_id", "id")
                    || id == XDHelper.getIdentifier(this, "text_guest_login", "id")) {
                // With has_guest "true", the guest login is saved as the login type and goes
                // through GoogleHelper.getUsername, the same call the Google button makes, and
                // clickView is not recorded. Otherwise the warning dialog is shown unless
                // Utils.alertGuest is false or the tap is a queue replay, in which case the guest
                // sign-in starts at once.
                if (XDHelper.getThirdParty(this, "has_guest").equals("true")) {
                    SP.putString(this, Constants.LOGIN_TYPE, LOGIN_TYPE_GUEST);
                    GoogleHelper.getUsername(this);
                } else {
                    boolean isAlert = Utils.alertGuest(this);
                    CometUtility.setVerifycodeListener(this);
                    if (isAlert && !isFromQueue) {
                        alertDialog(this);
                    } else {
                        CometPassport.model().signWithGuest(this, "", "");
                    }
                    clickView = v;
                }

            } else if (id == XDHelper.getIdentifier(this, "iv_gg_login", "id")) {
                SP.putString(this, Constants.LOGIN_TYPE, LOGIN_TYPE_GOOGLE);
                GoogleHelper.getUsername(this);
                clickView = v;
            } else if (id == XDHelper.getIdentifier(this, "iv_fb_login", "id")) {
                // The Facebook flag is set before doLogin starts the Facebook login.
                FacebookHelper.islogin = true;
                FacebookHelper.model().doLogin(this);
                clickView = v;
            } else if (id == XDHelper.getIdentifier(this, "iv_twitter_login", "id")) {
                TwitterHelper.getInstance().login(this);
                clickView = v;
            } else if (id == XDHelper.getIdentifier(this, "iv_line_login", "id")) {
                LineHelper.model().Login(this, LineHelper.REQUEST_CODE);
                clickView = v;
            } else if (id == XDHelper.getIdentifier(this, "btn_close", "id")) {
                // The sign-in delegate, if one is set, is told via txwyDidPassport before the
                // screen finishes.
                if (CometOptions.m_signin_delegete != null) {
                    LogUtil.d(TAG, "sdk txwyDidPassport start");
                    CometOptions.m_signin_delegete.txwyDidPassport();
                    LogUtil.d(TAG, "sdk txwyDidPassport end");
                }
                finish();
            } else if (id == XDHelper.getIdentifier(this, "tv_forget_password", "id")) {

                goToWebShow();
            }
            else if (id == XDHelper.getIdentifier(this, "button_twitter_login", "id")) {

            }
        }
        // Logo taps open the test-token or diagnostics path in splashClick.
        if (id == XDHelper.getIdentifier(this, "iv_logo", "id")) {
            splashClick();
        }
    }

    //指定弹框内容
    private void alertDialog(Context context) {
        // The positive button casts the context to Activity, so this must be given an Activity, as
        // onClick does with this. The negative button only dismisses, and touches outside the
        // dialog do not close it.
        AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setTitle(context.getString(getIdentifier("GUEST_FIRST_LOGON_INFO", "string")))
                .setMessage(context.getString(getIdentifier("GUEST_FIRST_LOGON_TEXT", "string")))
                .setPositiveButton(context.getString(getIdentifier("GUEST_FIRST_LOGON_LOGIN", "string")),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //guest登录
                                CometPassport.model().signWithGuest((Activity) context, "", "");
                            }
                        })
                .setNegativeButton(context.getString(getIdentifier("GUEST_FIRST_LOGON_CANEL", "string")), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private int getIdentifier(String name, String defType) {
        // Looks up a resource by name in this app's package; Resources.getIdentifier returns 0
        // when the name is missing.
        return getApplicationContext().getResources().getIdentifier(name, defType, getPackageName());
    }

    /**
     * account login
     */
    private void gotoLogin() {
        // When the login-HTML config is on, the phone-number page opens instead of the fragment.
        // Otherwise a new XDLoginFragment replaces fl_content on the back stack, and a back-stack
        // listener hides the button area while that fragment is visible and shows it again once
        // the stack is empty.
        if (ConfigInfoUtil.isOpenLoginHtml(this)) {
            CometUtility.openPhoneNumberHtml(this);
        } else {
            //替换账号登录布局
            final FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
                @Override
                public void onBackStackChanged() {
                    int count = fragmentManager.getBackStackEntryCount();
                    // This reads the xdloginfragment field, which is the instance created by the
                    // most recent gotoLogin call.
                    if (xdloginfragment.isVisible()) {
                        contentLayout.setVisibility(View.INVISIBLE);
                    } else if (count == 0) {
                        contentLayout.setVisibility(View.VISIBLE);
                    }
                }
            });

            transaction = fragmentManager.beginTransaction();
            xdloginfragment = new XDLoginFragment();
            transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
            transaction.replace(XDHelper.getIdentifier(this, "fl_content", "id"), xdloginfragment);
            transaction.addToBackStack(null);
            transaction.commit();
        }
    }


    /**
     * View ids are resolved by name at runtime, so a layout variant that lacks an id leaves that
     * field null instead of failing.
     */
    private void initView() {
        main = (RelativeLayout) findViewById(XDHelper.getIdentifier(this, "main", "id"));
        contentLayout = (RelativeLayout) findViewById(XDHelper.getIdentifier(this, "rl_main", "id"));
        twitterLogin = (ImageView) findViewById(XDHelper.getIdentifier(this, "iv_twitter_login", "id"));
        lineLogin = (ImageView) findViewById(XDHelper.getIdentifier(this, "iv_line_login", "id"));
        fblogin = (ImageView) findViewById(XDHelper.getIdentifier(this, "iv_fb_login", "id"));
        gglogin = (ImageView) findViewById(XDHelper.getIdentifier(this, "iv_gg_login", "id"));
        yklogin = (ImageView) findViewById(XDHelper.getIdentifier(this, "iv_guest_login", "id"));
        guestLoginText = (TextView) findViewById(XDHelper.getIdentifier(this, "text_guest_login", "id"));
        xdlogin = (ImageView) findViewById(XDHelper.getIdentifier(this, "iv_login", "id"));
        guestBtnLayoutView = findViewById(XDHelper.getIdentifier(this, "login_guest_btn_layout_id", "id"));
        accountBtnLayoutView = findViewById(XDHelper.getIdentifier(this, "login_account_btn_layout_id", "id"));
        close = (RelativeLayout) findViewById(XDHelper.getIdentifier(this, "btn_close", "id"));
        logo = (ImageView) findViewById(XDHelper.getIdentifier(this, "iv_logo", "id"));
        forgetPwd = (TextView) findViewById(XDHelper.getIdentifier(this, "tv_forget_password", "id"));
        // 启动页右上角关闭按钮：配置项为空，或者不等于true，都不显示关闭按钮,只有配置为true，才显示
        if (!XDHelper.getThirdParty(this, "txwysdk_main_close").equals("true")) {
            if(close != null)
            close.setVisibility(View.GONE);
        }

        //stop service layout
        txwyStopServiceLayout = new TxwyStopServiceLayout(this);
        // The stop-service overlay is added over the whole content at full size and starts hidden.
        // initLoginEventListener's stopService callback shows it, and a tap or Back hides it.
        txwyStopServiceLayout.setVisibility(View.GONE);
        txwyStopServiceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                txwyStopServiceLayout.setVisibility(View.GONE);
            }
        });
        addContentView(txwyStopServiceLayout, new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.MATCH_PARENT));

    }

    private String getTestToken() {
        // Clipboard text counts as a test token only when it starts with the "LoginXDOauth"
        // prefix; anything else gives "".
        String clipboardContents = Utils.getClipboardContent(this);
        if (!TextUtils.isEmpty(clipboardContents) && clipboardContents.startsWith("LoginXDOauth"))
            return clipboardContents;
        return "";
    }

    private void splashClick() {
        // test token登录检测
        String token = getTestToken();
        if (!TextUtils.isEmpty(token)) {
            LogUtil.isOutLog = true;
            CometPassport.model().testTokenSignin(this, token);
            return;
        }
        if (!LogUtil.isOutLog) {
            return;
        }
        String m_appid = SP.getString(this, Constants.APPID, "");
        String m_fuid = SP.getString(this, Constants.FUID, "");
        String m_fackbook_app_id = XDHelper.getThirdParty(this, "facebook_app_id");
        int ver = CometOptions.version;
        String dev_id = DeviceHelper.getDeviceID(this);
        String tapjoy_id = "";
        String trackid = XDHelper.getThirdParty(this, "ga_trackingId");
        String ChartboostID = "";
        String AFDev = XDHelper.getThirdParty(this, "txwysdk_appflyer");
        String tyrantID = XDHelper.getThirdParty(this, "txwysdk_tyrant");
        String metapsID = "";
        String kakao_appKey = XDHelper.getThirdParty(this, "kakao_app_key");
        String cafe_id = XDHelper.getThirdParty(this, "cafe_id");
        String wegames_game_code = XDHelper.getThirdParty(this, "wegames_game_code");
        String twitterId = XDHelper.getThirdParty(this, "com.twitter.sdk.android.CONSUMER_KEY");
        String lineChannelId = XDHelper.getThirdParty(this, "line_channel_id");
        // Saved ids and third-party config values fill an appcheck query string. Several slots are
        // sent as empty strings, and the fixed locale keeps the %d version free of device-locale
        // digit formatting.
        String get = String.format(Locale.CHINESE,
                "appid=%s&facebookappid=%s&ver=%d&talkingdata=%s&fuid=%s&packagename=%s&gatrackerid=%s&sdkver=%s&device_id=%s&tapjoy=%s&InternalAD=Support&ChartboostID=%s&appsflyerid=%s&ShortCut=Support&tyrant=%s&metaps=%s&kakao_appKey=%s&cafe_id=%s&wegames_game_code=%s&twitter_id=%s&line_channel_id=%s",
                m_appid,
                m_fackbook_app_id,
                ver,
                "",
                m_fuid,
                CometUtility.urlencode(getPackageName()),
                CometUtility.urlencode(trackid),
                CometUtility.urlencode(CometPassport.SDK_Ver),
                CometUtility.urlencode(dev_id),
                CometUtility.urlencode(tapjoy_id),
                CometUtility.urlencode(ChartboostID),
                CometUtility.urlencode(AFDev),
                CometUtility.urlencode(tyrantID),
                CometUtility.urlencode(metapsID),
                kakao_appKey,
                cafe_id,
                wegames_game_code,
                twitterId,
                lineChannelId
        );
        // The query is passed through CometUtility.setPost before being appended to the appcheck
        // path on the configured host and opened in the in-app web view.
        get = CometUtility.setPost(this, get);

        String url = String.format(Locale.CHINESE,
                "http://%s/internal/appcheck?%s",
                CometOptions.getHost(this), get);

        LogUtil.d_permission(TAG, "url" + url);
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        CometUtility.webView(this, bundle);
    }

    /**
     * 是否调用stop 的监听
     */
    private void initLoginEventListener() {
        // The listener is set on the shared CometPassport model; stopService puts the server's
        // message into the overlay and shows it.
        CometPassport.model().setILoginEventListener(new ILoginEventListener() {
            @Override
            public void stopService(String message) {
                if (txwyStopServiceLayout != null) {
                    txwyStopServiceLayout.setMessage(message);
                    txwyStopServiceLayout.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Only views the current layout actually contains are wired; every id not present is skipped
     * silently.
     */
    private void initClickListener() {
        if (twitterLogin != null)
            twitterLogin.setOnClickListener(this);
        if (lineLogin != null)
            lineLogin.setOnClickListener(this);
        if (fblogin != null)
            fblogin.setOnClickListener(this);
        if (gglogin != null)
            gglogin.setOnClickListener(this);

        if (guestBtnLayoutView != null)
            guestBtnLayoutView.setOnClickListener(this);
        if (accountBtnLayoutView != null)
            accountBtnLayoutView.setOnClickListener(this);

        if (yklogin != null)
            yklogin.setOnClickListener(this);
        if (guestLoginText != null)
            guestLoginText.setOnClickListener(this);
        if (xdlogin != null)
            xdlogin.setOnClickListener(this);
        if (close != null)
            close.setOnClickListener(this);
        if (logo != null)
            logo.setOnClickListener(this);
        if (forgetPwd != null)
            forgetPwd.setOnClickListener(this);
    }

    public void goToWebShow() {
        String device_id = DeviceHelper.getDeviceID(this);
        String appid = SP.getString(this, Constants.APPID, "");
        String ad_id = SP.getString(this, Constants.ADVERTISING_ID, "");

        // Builds the forgot-password page URL: appid is inserted as stored, while the device id,
        // advertising id and saved language are urlencoded, and the page opens in the in-app web
        // view.
        String url = String.format(Locale.CHINESE,
                "http://%s?appid=%s&deviceid=%s&adid=%s&l=%s",
                CometOptions.getForgetPasswordHost(this),
                appid,
                CometUtility.urlencode(device_id),
                CometUtility.urlencode(ad_id),
                CometUtility.urlencode(SP.getString(this, Constants.LANGUAGE, ""))
        );
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        CometUtility.webView(this, bundle);
    }

    @Override
    public void onBackPressed() {
        LogUtil.d(TAG, "onBackPressed0");
        // Back first closes a visible stop-service overlay and does nothing else.
        if (txwyStopServiceLayout != null && txwyStopServiceLayout.getVisibility() == View.VISIBLE) {
            txwyStopServiceLayout.setVisibility(View.GONE);
        } else {
            // When BackHandlerHelper.handleBackPress returns true and the current fragment is not
            // the terms screen, the delegate is notified only if txwy_back_need_did is "true".
            if (BackHandlerHelper.handleBackPress(this)) {
                LogUtil.d(TAG, "onBackPressed1");
                Fragment curFragment = getSupportFragmentManager().findFragmentById(XDHelper.getIdentifier(this, "fl_content", "id"));
                if (curFragment == null || !(curFragment instanceof XDTermsFragment)) {
                    String backNeeddid = XDHelper.getThirdParty(this, "txwy_back_need_did");
                    if (TextUtils.equals(backNeeddid, "true") && CometOptions.m_signin_delegete != null) {
                        LogUtil.d(TAG, "sdk txwyDidPassport start");
                        CometOptions.m_signin_delegete.txwyDidPassport();
                        LogUtil.d(TAG, "sdk txwyDidPassport end");
                    }
                }
            } else {
                // With txwy_login_backpressed_no_dialog set to "true", Back uses the default
                // activity behaviour; otherwise a quit dialog asks first.
                if (XDHelper.getThirdParty(this, "txwy_login_backpressed_no_dialog").equals("true")) {
                    super.onBackPressed();
                } else {
                    //退出游戏
                    Dialog alertDialog = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                            .setMessage(
                                    getString(XDHelper.getIdentifier(this, "MSG_QUIT_ALERT_INFO",
                                            "string"))
                            )
                            .setPositiveButton(
                                    getString(XDHelper.getIdentifier(this, "ERROR_CONFIRM",
                                            "string")),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Confirming launches the home screen, which moves the
                                            // app to the background without finishing this
                                            // activity; cancelling does nothing.
                                            Intent i = new Intent(Intent.ACTION_MAIN);
                                            i.addCategory(Intent.CATEGORY_HOME);
                                            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            startActivity(i);
                                        }
                                    }
                            )
                            .setNegativeButton(
                                    getString(
                                            XDHelper.getIdentifier(this, "MESSAGE_UPDATE_CANCEL",
                                                    "string")),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    }
                            )
                            .create();
                    alertDialog.show();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        LogUtil.d(TAG, "---onResume---");
        super.onResume();
        // triggerClick calls onResume while the screen is resumed: the receivers are registered once.
        if (!receiversRegistered) {
            // Only this app's own pages may ask for the queue sign-in.
            LocalBroadcastManager.getInstance(this).registerReceiver(mQueueBroadcastReceiver, intentFilter);
            registerReceiver(mLocaleChangeReceiver, localeChangeFilter);
        }
        receiversRegistered = true;

        // A queue replay sets isFromQueue so this one resume skips auto sign-in; the flag is
        // cleared so the next resume runs normally.
        if (isFromQueue) {
            isFromQueue = false;
        } else {
            // Auto sign-in needs three things: a saved INTYPE, the intent extra autologin "true",
            // and no pending terms. autoLoginInitClickView runs first so a later queue broadcast
            // has a view to replay.
            String inType = SP.getString(this, Constants.INTYPE, "");
            LogUtil.d(TAG, "------登录类型---：" + inType);

            Intent intent = getIntent();
            Bundle bundle = intent.getExtras();
            String autologin = "";
            if (null != bundle && bundle.getString("autologin", "").length() > 0) {
                autologin = bundle.getString("autologin", "");
            }
            if (!TextUtils.isEmpty(inType) && autologin.equals("true") && !Utils.isNeedTerms(this)) {
                LogUtil.d(TAG, "------autologin---：" + inType);
                autoLoginInitClickView(inType);
                switch (inType) {
                    case LOGIN_TYPE_GUEST:
                    case LOGIN_TYPE_GOOGLE:
                    case LOGIN_TYPE_FACEBOOK:
                    case LOGIN_TYPE_TWITTER:
                    case LOGIN_TYPE_LINE:
                    case LOGIN_TYPE_TXWY:
                    case LOGIN_TYPE_PHONE_NUMBER:
                        // The uid falls back from UID to TOKEN_UID, and each defaults to 0. For
                        // example, UID 0 with TOKEN_UID 12345 sends 12345 to autoSignin along with
                        // the saved token.
                        int uid = SP.getInt(this, Constants.UID, 0);
                        if (uid == 0) {
                            uid = SP.getInt(XDWayLoginActivity.this, Constants.TOKEN_UID, 0);
                        }
                        String token = SP.getString(XDWayLoginActivity.this, Constants.TOKEN, "");
                        CometPassport.model().autoSignin(XDWayLoginActivity.this, inType,
                                uid, token);
                        break;
                    // This platform string signs in with the saved openid and username rather than
                    // a token.
                    case "zenlelix":
                        // 新东登录
                        String openid = SP.getString(this, Constants.XD_OPENID, "");
                        String username = SP.getString(this, Constants.LOGIN_UNAME, "");
                        CometPassport.model().zenleLix(this, openid, username);
                        break;
                    case "wegames":
                        // WeGames登录
                        username = SP.getString(this, Constants.LOGIN_UNAME, "");
                        String password = SP.getString(this, Constants.LOGIN_PASSWORD_TEXT, "");

                        // A stored password shorter than 32 characters is treated as plain text
                        // and replaced by md5 of its urlencoded form; one of 32 or more characters
                        // is sent as stored. For example, "abc" becomes md5(urlencode("abc")).
                        // Sign-in only starts when both username and password are non-empty.
                        if (!TextUtils.isEmpty(password) && password.length() < 32)
                            password = CometUtility.md5(CometUtility.urlencode(password));

                        if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
                            CometPassport.model().signIn(
                                    this,
                                    username, password,
                                    "", "",
                                    0,
                                    ""
                            );
                        }
                        break;
                }
            }
        }
    }

    /**
     * Maps a saved login type to the button a replay should click. Guest prefers the icon, then
     * the button layout, then the text view. Types not listed, such as txwy and phone number,
     * leave clickView unchanged.
     */
    private void autoLoginInitClickView(String inType) {
        switch (inType) {
            case LOGIN_TYPE_GUEST:
                if (yklogin != null) {
                    clickView = yklogin;
                } else if (guestBtnLayoutView != null) {
                    clickView = guestBtnLayoutView;
                } else if(guestLoginText != null) {
                    clickView = guestLoginText;
                }

                break;
            case LOGIN_TYPE_GOOGLE:
                clickView = gglogin;
                break;
            case LOGIN_TYPE_FACEBOOK:
                clickView = fblogin;
                break;
            case LOGIN_TYPE_TWITTER:
                clickView = twitterLogin;
                break;
            case LOGIN_TYPE_LINE:
                clickView = lineLogin;
                break;
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        // The flag is cleared first so the next onResume registers both receivers again. Both
        // receivers are created in onCreate, so the null checks only matter if onCreate did not
        // get that far.
        receiversRegistered = false;
        if (mQueueBroadcastReceiver != null)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mQueueBroadcastReceiver);
        if (mLocaleChangeReceiver != null)
            unregisterReceiver(mLocaleChangeReceiver);
    }

    @Override
    protected void onDestroy() {
        // No cleanup is needed here because onPause has already unregistered both receivers.
        super.onDestroy();
    }
}
