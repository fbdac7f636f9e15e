/*
 * Asks the traffic-control server whether the app identified by appid may proceed and maps the
 * JSON reply to succeed, pending or failed on the supplied Callback. The origin value from each
 * non-success reply is kept in private SharedPreferences and sent back as origin_time on the next
 * check. A success removes the saved value. Api.get performs the request and delivers the parsed
 * reply.
 */
package com.xd.sdk.trafficcontrol;

import android.content.Context;
import android.content.SharedPreferences;

import com.xd.sdk.trafficcontrol.common.Api;

import org.json.JSONObject;

public class XDTrafficControlHelper {
    private static final long TIME_EXPIRED = 1000 * 60 * 6;
    private static final String BASE_URL = "https://traffic-control.example";
    private static final String CHECK_URL = BASE_URL + "/traffic_control/check";
    private static final String SP_NAME = "com.xd.sdk.trafficcontrol.sp";
    private static final String ORIGIN_TIME_KEY = "origin_time";

    public interface Callback {
        void onSucceed();

        void onPending(long timeout);

        void onFailed(String msg);
    }

    public static void checkResult(Context context, final String appid, final Callback callback) {
        // With no callback there is nobody to report to, so no request is made.
        if (callback == null) {
            return;
        }

        // The editor is created before the request and captured by the response listener, which
        // writes through it later.
        SharedPreferences sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sp.edit();

        // -1 is sent when nothing is saved, which is the case on the first check and after a
        // success.
        long origin_time = sp.getLong(ORIGIN_TIME_KEY, -1);
        // Example: appid "abc" with nothing saved yields CHECK_URL?appid=abc&origin_time=-1.
        String url = CHECK_URL + "?" + "appid" + "=" + appid + "&" + "origin_time" + "=" + origin_time;

        Api.get(url, new Api.ApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data) {
                try {
                    int code = data.getInt("code");
                    // code is a field of the JSON body, separate from the HTTP status; any value
                    // other than 200 is reported as a failure with the whole body as the message.
                    if (code == 200) {
                        String result = data.getString("result");

                        if (result.equals("success")) {
                            callback.onSucceed();

                            // Success returns before the origin is stored, so the next check
                            // starts again with -1.
                            editor.remove(ORIGIN_TIME_KEY);
                            editor.apply();
                            return;
                        } else if (result.equals("pending")) {
                            long delay = data.getLong("delay");
                            callback.onPending(delay);
                        } else {
                            callback.onFailed(data.toString());
                        }

                        // The server's origin is saved for every other code-200 result and sent
                        // back as origin_time on the next check.
                        long response_origin_time = data.getLong("origin");
                        editor.putLong(ORIGIN_TIME_KEY, response_origin_time);
                        editor.apply();
                    } else {
                        callback.onFailed(data.toString());
                    }
                } catch (Exception e) {
                    // A missing key or wrong type makes a JSONObject getter throw, and the
                    // exception message becomes the failure text.
                    callback.onFailed(e.getMessage());
                }

            }

            @Override
            public void onError(Throwable error) {
                callback.onFailed(error.getMessage());
            }
        });
    }
}
