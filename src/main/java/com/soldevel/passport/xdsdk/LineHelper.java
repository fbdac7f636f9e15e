/*
 * Wraps the LINE SDK login flow behind a singleton. Login builds a profile-scope login intent,
 * through the LINE app when it is installed and through web login otherwise, and starts it for a
 * result. The host activity must pass results to onActivityResult, which reads the LineLoginResult
 * and, on success, hands the user id to CometPassport. Depending on the request code, that id
 * either signs the user in or binds a guest account. A static LineApiClient, built from the
 * line_channel_id read through XDHelper, serves logout and profile lookups. bindLine uses the id
 * from an existing profile when it can fetch one, and otherwise starts login with the bind code.
 */
package com.soldevel.passport.xdsdk;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.linecorp.linesdk.LineProfile;
import com.linecorp.linesdk.Scope;
import com.linecorp.linesdk.api.LineApiClient;
import com.linecorp.linesdk.api.LineApiClientBuilder;
import com.linecorp.linesdk.auth.LineAuthenticationParams;
import com.linecorp.linesdk.auth.LineLoginApi;
import com.linecorp.linesdk.auth.LineLoginResult;
import com.soldevel.passport.xdsdk.utils.LogUtil;
import com.soldevel.passport.xdsdk.utils.Utils;

import java.util.Arrays;

/**
 * @describe 对Line的封装
 */
public class LineHelper {
    private static final String TAG = "LineHelper";

    /**
     * 请求授权并登录
     */
    public static final int REQUEST_CODE = 1012;
    /**
     * These two codes decide what a successful login leads to; onActivityResult ignores every
     * other code.
     */
    public static final int REQUEST_CODE_BY_GUEST_BIND = 1013;

    /**
     * Static and so shared by all instances; initLine replaces it on every call, while
     * getLineApiClient builds it only while it is still null.
     */
    private static LineApiClient lineApiClient;
    private static LineHelper m_obj = null;
    private static final String linePackageName = "jp.naver.line.android";

    /**
     * Creates the instance on the first call and returns that same instance afterward.
     */
    public static LineHelper model() {
        if (m_obj != null) {
            return m_obj;
        } else {
            m_obj = new LineHelper();
            return m_obj;
        }
    }

    /**
     * 初始化LINE
     */
    public void initLine(final Activity activity) {
        LogUtil.d(TAG, "--initLine--");

        final String channelId = getChannelId(activity);
        final LineApiClientBuilder apiClientBuilder =
                new LineApiClientBuilder(activity, channelId);
        lineApiClient = apiClientBuilder.build();
    }

    public LineApiClient getLineApiClient(Activity activity) {
        LogUtil.d(TAG, "--getLineApiClient--");

        if (lineApiClient == null) {
            initLine(activity);
        }

        return lineApiClient;
    }

    public void Login(final Activity activity, int requestCode) {
        LogUtil.d(TAG, "--Login--");

        final String channelId = getChannelId(activity);
        LogUtil.d_permission(TAG, "Login-->channelId:" + channelId);

        try {
            // This flag picks the intent: true uses LINE app authentication, false uses the login
            // that skips the app.
            final boolean isInstallLine = Utils.isInstalled(activity, linePackageName);
            LogUtil.d(TAG, "Login-->isInstallLine:" + isInstallLine);

            final LineAuthenticationParams params = new LineAuthenticationParams.Builder()
                    .scopes(Arrays.asList(Scope.PROFILE))
                    .build();
            final Intent loginIntent = getLoginIntent(activity, isInstallLine, channelId, params);
            // The result arrives later in the activity's onActivityResult, which must call this
            // class's onActivityResult with the same requestCode. Exceptions here, such as no
            // activity to handle the intent, are only logged, so the caller gets no signal.
            activity.startActivityForResult(loginIntent, requestCode);

        } catch (Exception e) {
            LogUtil.d(TAG, e.toString());
        }
    }

    public void onActivityResult(final Activity activity, int requestCode, int resultCode, Intent data) {
        LogUtil.d(TAG, "--onActivityResult--");

        // Checks the code first so results meant for other flows are not read as LINE results.
        if ((requestCode != REQUEST_CODE) && (requestCode != REQUEST_CODE_BY_GUEST_BIND)) {
            LogUtil.e(TAG, "not line Request");
            return;
        }
        LineLoginResult result = LineLoginApi.getLoginResultFromIntent(data);
        switch (result.getResponseCode()) {
            case SUCCESS:
                // userId stays "" when the result has no profile, and that empty id is still
                // passed on to CometPassport.
                String userId = "";
                if (result != null && result.getLineProfile() != null) {
                    userId = result.getLineProfile().getUserId();
                }
                // requestCode holds one value, so at most one of these two CometPassport calls
                // runs.
                if (requestCode == REQUEST_CODE) {
                    loginTxwy(activity, userId);
                }

                if (requestCode == REQUEST_CODE_BY_GUEST_BIND) {
                    CometPassport.model().guestbindingwithLine(activity, userId);
                }

                LogUtil.d(TAG, "授权ID++++++" + userId);
                LogUtil.d(TAG, "授权成功++++++" + result.getLineProfile().toString());
                break;

            case CANCEL:
                if (result != null) {
                    LogUtil.e(TAG, "1+ERROR-LINE Login Canceled by user: " + result.toString());
                    if (result.getErrorData() != null) {
                        LogUtil.e(TAG, "2+ERROR-LINE Login Canceled by user: " + result.getErrorData().toString());
                    }
                }
                LogUtil.e(TAG, "ERROR-LINE Login Canceled by user." + result.getErrorData().getMessage());
                break;

            // Covers every response code other than SUCCESS and CANCEL; these are only logged and
            // nothing reaches CometPassport.
            default:
                LogUtil.e(TAG, "ERROR--Login FAILED!");
                LogUtil.e(TAG, "ERROR--" + result.getErrorData().toString());
                break;
        }
    }

    public void LoginOut(final Activity activity) {
        LogUtil.d(TAG, "--LoginOut--");

        if (getLineApiClient(activity) != null) {
            // logout runs on a new thread rather than the caller's, and its response is discarded.
            final Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    getLineApiClient(activity).logout();
                }
            });
            thread.start();
        }
    }

    /**
     * 登录
     */
    private void loginTxwy(final Activity activity, String lineId) {
        LogUtil.d(TAG, "loginTxwy");
        CometPassport.model().signWithLine(activity, lineId);
    }

    private static Intent getLoginIntent(
            @NonNull Activity activity,
            boolean isLineAppAuthEnabled,
            @NonNull String channelId,
            @NonNull LineAuthenticationParams params) {
        Intent intent = null;
        if (isLineAppAuthEnabled) {
            intent = LineLoginApi.getLoginIntent(activity, channelId, params);
        } else {
            intent = LineLoginApi.getLoginIntentWithoutLineAppAuth(activity, channelId, params);
        }

        return intent;
    }

    private static String getChannelId(Activity activity) {
        // The channel id is read from third-party config on each call, by both Login and initLine.
        return XDHelper.getThirdParty(activity, "line_channel_id");
    }


    private String getId(Activity activity) {
        // Each later check calls client.getProfile() again, so a full lookup makes four profile
        // calls; any null or failed step returns "".
        LineApiClient client = getLineApiClient(activity);
        if (client == null) {
            return "";
        }
        if (client.getProfile() == null) {
            return "";
        }
        if (!client.getProfile().isSuccess()) {
            return "";
        }
        if (client.getProfile().getResponseData() == null) {
            return "";
        }
        return client.getProfile().getResponseData().getUserId();
    }

    public void bindLine(Activity activity) {
        LogUtil.d(TAG, "开始绑定Twitter");
        // An empty id (no client, no profile, or a failed request) starts login with the bind
        // code, so the bind happens later in onActivityResult; otherwise it binds at once with the
        // fetched id.
        String id = getId(activity);
        LogUtil.d(TAG, "line user id:++++" + id);
        if (TextUtils.isEmpty(id)) {
            model().Login(activity, LineHelper.REQUEST_CODE_BY_GUEST_BIND);
        } else {
            LogUtil.d(TAG, "已经授权 直接绑定");
            CometPassport.model().guestbindingwithLine(activity, id);
        }
    }
}
