/*
 * Runs each request on its own new thread with HttpURLConnection and posts the text or the failure
 * to the main looper, so listeners run on the UI thread. The public calls wrap their listener in
 * an Answer. model() hands over a JSONObject when the text parses and the raw String otherwise,
 * while the String variant of doGet passes the text through unchanged. Parameter maps are sorted
 * by key, joined into a form body and signed either by setPost or, for wegames, with an md5
 * wg_sign. The Activity argument is used only to build bodies and for the queue check.
 */
package com.soldevel.passport.xdsdk.httpUrlConnectionUtil;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.soldevel.passport.xdsdk.CometUtility;
import com.soldevel.passport.xdsdk.Constants;
import com.soldevel.passport.xdsdk.HttpHelper;
import com.soldevel.passport.xdsdk.httpUrlConnectionUtil.callback.HttpCallbackModelListener;
import com.soldevel.passport.xdsdk.httpUrlConnectionUtil.callback.HttpCallbackStringListener;
import com.soldevel.passport.xdsdk.utils.SP;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.TreeMap;

/**
 * HTTP over HttpURLConnection on a worker thread; every answer reaches the listener on the UI
 * thread. Parameter values come url-encoded from the callers.
 */
public class HttpUrlConnectioHelper {
    /** Sends the wg_ fields to the wegames API, signed with wg_sign instead of the passport's sig. */
    public static final String TYPE_WEGAMES = "wegames";

    /**
     * Used for both the connect timeout and the read timeout, in milliseconds.
     */
    private static final int TIMEOUT = 15000;
    /**
     * Every listener call is posted through this handler, whichever worker thread finished the
     * request.
     */
    private static final Handler UI = new Handler(Looper.getMainLooper());

    /**
     * The link between send and the public listeners; each request calls exactly one of its two
     * methods.
     */
    private interface Answer {
        void onText(String text);

        void onError(Exception e);
    }

    public static void doGet(Activity ctx, String url, HttpCallbackModelListener listener) {
        send(url, null, model(listener));
    }

    public static void doGet(Activity ctx, String url, final HttpCallbackStringListener listener) {
        send(url, null, new Answer() {
            @Override
            public void onText(String text) {
                listener.onFinish(text);
            }

            @Override
            public void onError(Exception e) {
                listener.onError(e);
            }
        });
    }

    /** Posts a body that already carries its fields and signature. */
    public static void doPost(Activity ctx, String url, String body, HttpCallbackModelListener listener) {
        send(url, body, model(listener));
    }

    /** Posts the parameters with the common fields and the app-key signature (or wegames' own). */
    public static void doPost(Activity ctx, String url, HttpCallbackModelListener listener, Map<String, Object> params, String type) {
        send(url, body(ctx, params, type), model(listener));
    }

    /** As doPost, but while the sign-in queue holds, answers the queue result without sending. */
    public static void doPostQueue(Activity ctx, String url, final HttpCallbackModelListener listener, Map<String, Object> params, String type) {
        // While the queue holds, nothing is sent. A made-up answer with ret 32204, the
        // network-failed message and HttpHelper.httpHelper as httpaction is posted instead, so the
        // listener still hears on the UI thread after this call returns.
        if (HttpHelper.isNeedQueue(ctx)) {
            final JSONObject queue = new JSONObject();
            try {
                queue.put("ret", 32204);
                queue.put("msg", ctx.getString(HttpHelper.getIdentifier(ctx, "ERROR_NETWORD_FAILED", "string")));
                queue.put("httpaction", HttpHelper.httpHelper);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            UI.post(new Runnable() {
                @Override
                public void run() {
                    listener.onFinish(queue);
                }
            });
        } else {
            doPost(ctx, url, listener, params, type);
        }
    }

    private static String body(Activity ctx, Map<String, Object> params, String type) {
        StringBuilder body = new StringBuilder();
        // The TreeMap orders the fields by key, so the same map always gives the same body and
        // signature: {b=2, a=1} becomes "a=1&b=2". Values are appended as they are, and an empty
        // map gives an empty body.
        for (Map.Entry<String, Object> field : new TreeMap<String, Object>(params).entrySet()) {
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(field.getKey()).append('=').append(field.getValue());
        }
        String appKey = SP.getString(ctx, Constants.APPKEY, "");
        // The wegames signature is md5 of the joined body followed by the app key: body "a=1" with
        // key K signs "a=1K" and sends "a=1&wg_sign=" plus that hash.
        if (TYPE_WEGAMES.equals(type)) {
            return body + "&wg_sign=" + CometUtility.md5(body + appKey);
        }
        return CometUtility.setPost(ctx, body.toString());
    }

    private static Answer model(final HttpCallbackModelListener listener) {
        return new Answer() {
            @Override
            public void onText(String text) {
                Object response = text;
                try {
                    // Any failure, in JsonFilter or in parsing, keeps the raw text as the
                    // response, so listeners must accept both a JSONObject and a String.
                    response = new JSONObject(HttpHelper.JsonFilter(text));
                } catch (Exception e) {
                    // Not JSON: the text itself is the answer.
                }
                listener.onFinish(response);
            }

            @Override
            public void onError(Exception e) {
                listener.onError(e);
            }
        };
    }

    private static void send(final String url, final String body, final Answer answer) {
        // A new thread is made for every call, with no pool and no limit, and it ends once its
        // result is posted.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Any exception from request, including the IOException for a bad status, goes
                    // to onError instead of onText.
                    final String text = request(url, body);
                    UI.post(new Runnable() {
                        @Override
                        public void run() {
                            answer.onText(text);
                        }
                    });
                } catch (final Exception e) {
                    UI.post(new Runnable() {
                        @Override
                        public void run() {
                            answer.onError(e);
                        }
                    });
                }
            }
        }).start();
    }

    private static String request(String url, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            // Having a body switches the request to POST; without one the connection keeps its
            // default GET.
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes("UTF-8"));
                }
            }
            int status = connection.getResponseCode();
            // Only 2xx and 3xx statuses are read. Any other status throws, for example 404 gives
            // "HTTP 404 " followed by the url.
            if (status < HttpURLConnection.HTTP_OK || status >= HttpURLConnection.HTTP_BAD_REQUEST) {
                throw new IOException("HTTP " + status + " " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // Reads 4 KB at a time until read reports the end of the stream.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    text.write(buffer, 0, n);
                }
                // Decoded as UTF-8 whatever charset the response declares.
                return text.toString("UTF-8");
            }
        } finally {
            // Runs after success and after failure alike, once the streams are closed.
            connection.disconnect();
        }
    }
}
