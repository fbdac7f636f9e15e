/*
 * Sends blocking HTTP requests with the Apache client and turns each outcome into a JSONObject or
 * a JSON string. post, postByte, get and getWithString each build a fresh DefaultHttpClient with a
 * 10-second connection timeout and read the body as UTF-8 in 1000-char chunks. All but
 * getWithString then pass the body through JsonFilter and parse it as an object. A non-200 status
 * or a caught exception yields a fallback object with ret 1, a localized network-error message
 * found by getIdentifier, and httpaction set to the marker below. postQueue first asks
 * isNeedQueue, which reads the saved login state and init time from SP, and can return a queue
 * result without sending anything.
 */
package com.soldevel.passport.xdsdk;

import android.app.Activity;
import android.util.Log;

import com.soldevel.passport.xdsdk.utils.LogUtil;
import com.soldevel.passport.xdsdk.utils.SP;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 发送Http请求和返回类
 */
@SuppressWarnings("deprecation")
public class HttpHelper {

    private static final String TAG = "SDK HttpHelper";
    /**
     * Marker stored under "httpaction" in each error object this class builds itself; objects
     * parsed from a server reply do not get it added.
     */
    public static final String httpHelper = "help";

    /**
     * 发送http的post请求，参数作为Body传递。
     *
     * @param url     http请求的Url
     * @param postStr 参数串
     */
    @Deprecated
    public static JSONObject post(String url, String postStr, Activity ctx) {

        JSONObject retjson = null;
        try {
            final HttpClient httpClient = new DefaultHttpClient();
            // Only the connection timeout is set here; once connected, how long a read may wait is
            // left to the client's defaults.
            HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 10000);
            final HttpPost post = new HttpPost(url);
            // 入参
            final StringEntity se = new StringEntity(postStr, "utf-8");
            // The header declares form encoding, but postStr is sent as given, with no escaping
            // here, only encoded as UTF-8 to match the declared charset.
            post.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            post.setEntity(se);

            final HttpResponse response = httpClient.execute(post);
            //调用成功
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                final BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));// 返回json格式：
                final StringBuilder sb = new StringBuilder();
                final char[] buf = new char[1000];

                // l starts at 0 so the first append copies nothing; each later pass appends what
                // the previous read returned, and read returning -1 at end of stream ends the loop
                // before a negative length reaches append.
                int l = 0;
                //读取返回数据
                while (l >= 0) {
                    sb.append(buf, 0, l);
                    l = in.read(buf);
                }
                in.close();

                // A body with no '{' makes JsonFilter throw, and a reply that parses to anything
                // other than an object fails the cast; both land in the catch below and become the
                // network-error object.
                final String jsonstr = JsonFilter(sb.toString());

                //解析返回数据
                final JSONTokener jsonParser = new JSONTokener(jsonstr);
                retjson = (JSONObject) jsonParser.nextValue();
            } else {
                // Every non-200 status is treated alike: ret 1 with the same localized message,
                // with no status code kept.
                retjson = new JSONObject();
                retjson.put("ret", 1);
                retjson.put("msg", ctx.getString(getIdentifier(ctx, "ERROR_NETWORD_FAILED", "string")));
                retjson.put("httpaction", httpHelper);
            }
            httpClient.getConnectionManager().shutdown();
        } catch (final Exception e) {
            // Any failure (connect, timeout, read, filter, cast) replaces retjson with the same
            // shape as the non-200 case, so callers see one error format.
            retjson = new JSONObject();

            try {
                retjson.put("ret", 1);
                retjson.put("msg", ctx.getString(getIdentifier(ctx, "ERROR_NETWORD_FAILED", "string")));
                retjson.put("httpaction", httpHelper);
            } catch (final JSONException e1) {
                e1.printStackTrace();
            }
        }

        return retjson;
    }

    /**
     * 需要排队时直接返回排队结果，否则发送post请求
     */
    @Deprecated
    public static JSONObject postQueue(String url, String postStr, Activity ctx) {
        JSONObject retjson = null;
        // When queuing applies, no request is sent; the result carries ret 32204, the same code
        // isNeedQueue looks for in the saved login state, with the generic network-error message.
        if (isNeedQueue(ctx)) {
            retjson = new JSONObject();
            try {
                retjson.put("ret", 32204);
                retjson.put("msg", ctx.getString(getIdentifier(ctx, "ERROR_NETWORD_FAILED", "string")));
                retjson.put("httpaction", httpHelper);
            } catch (final JSONException e) {
                e.printStackTrace();
            }
            LogUtil.d(TAG, "强制排队...");
        } else {
            retjson = post(url, postStr, ctx);
        }
        return retjson;
    }

    /**
     * 是否是排队版本
     *
     * @return true：排队，false：不排队
     */
    public static final boolean isNeedQueue(Activity ctx) {
        // Queuing needs the saved login state to be "32204" and fewer than 60 000 ms since
        // INIT_TIME. With the defaults ("-1" and 0) it is never true, since an INIT_TIME of 0
        // makes the elapsed time roughly the whole epoch.
        boolean ret = false;
        String retCode = SP.getString(ctx, Constants.LOGIN_STATE, "-1");
        if (retCode.equals("32204")) {
            // 初始化后1分钟内需要排队
            long oldTime = SP.getLong(ctx, Constants.INIT_TIME, 0L);
            long nowTime = System.currentTimeMillis();
            long t = nowTime - oldTime;
            if (t < 1 * 60 * 1000) {
                ret = true;
                LogUtil.d(TAG, "需要排队。。。");
                // Resetting INIT_TIME to 0 makes the check one-shot. Init at T, call at T+30 s
                // returns true and clears it; a call at T+40 s then measures from 0 and returns
                // false.
                SP.putLong(ctx, Constants.INIT_TIME, 0L);
            }
        }
        return ret;
    }

    /**
     * 发送http的post请求，参数作为Body传递。
     *
     * @param url
     * @param postByte
     */
    public static JSONObject postByte(String url, byte[] postByte, Activity ctx) {
        // Same flow as post, except raw bytes go out unchanged, and the status code and any
        // exception message are written to the error log.
        JSONObject retjson = null;
        try {
            final HttpClient httpClient = new DefaultHttpClient();
            HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 10000);
            final HttpPost post = new HttpPost(url);
            // 入参
            final ByteArrayEntity se = new ByteArrayEntity(postByte);

            // ByteArrayEntity applies no encoding, so the bytes are sent exactly as the caller
            // serialized them under the form-urlencoded header.
            post.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            post.setEntity(se);

            final HttpResponse response = httpClient.execute(post);
            Log.e("HttpHelper", response.getStatusLine().getStatusCode() + "");
            //调用成功
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                final BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));// 返回json格式：
                final StringBuilder sb = new StringBuilder();
                final char[] buf = new char[1000];

                int l = 0;
                //读取返回数据
                while (l >= 0) {
                    sb.append(buf, 0, l);
                    l = in.read(buf);
                }
                in.close();

                final String jsonstr = JsonFilter(sb.toString());
                //解析返回数据
                final JSONTokener jsonParser = new JSONTokener(jsonstr);
                retjson = (JSONObject) jsonParser.nextValue();
            } else {
                retjson = new JSONObject();
                retjson.put("ret", 1);
                retjson.put("msg", ctx.getString(getIdentifier(ctx, "ERROR_NETWORD_FAILED", "string")));
                retjson.put("httpaction", httpHelper);
            }
            httpClient.getConnectionManager().shutdown();
        } catch (final Exception e) {
            // String.valueOf turns a null localized message into the text "null" before it is
            // logged.
            Log.e("HttpHelper", String.valueOf(e.getLocalizedMessage()));
            retjson = new JSONObject();
            try {
                retjson.put("ret", 1);
                retjson.put("msg", ctx.getString(getIdentifier(ctx, "ERROR_NETWORD_FAILED", "string")));
                retjson.put("httpaction", httpHelper);
            } catch (final JSONException e1) {
                e1.printStackTrace();
            }
        }
        return retjson;
    }

    /**
     * 发送http的get请求，返回Json类型的结果值
     *
     * @param url 要连接的地址
     * @return Json形式的结果
     */
    @Deprecated
    public static JSONObject get(final String url, Activity ctx) {
        // GET with no body, so any parameters must already be in url; response handling matches
        // post.
        JSONObject obj = null;
        try {
            final HttpGet httpRequest = new HttpGet(url);
            final HttpClient httpClient = new DefaultHttpClient();
            HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 10000);
            final HttpResponse response = httpClient.execute(httpRequest);
            final int statusCode = response.getStatusLine().getStatusCode();

            if (statusCode == HttpStatus.SC_OK) {
                final BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));// 返回json格式：
                final StringBuilder sb = new StringBuilder();
                final char[] buf = new char[1000];

                int l = 0;
                while (l >= 0) {
                    sb.append(buf, 0, l);
                    l = reader.read(buf);
                }
                reader.close();
                final String jsonstr = JsonFilter(sb.toString());
                final JSONTokener jsonParser = new JSONTokener(jsonstr);
                obj = (JSONObject) jsonParser.nextValue();
            } else {
                obj = new JSONObject();
                Log.e("statusCode", "" + statusCode);
                obj.put("ret", 1);
                obj.put("msg", ctx.getString(getIdentifier(ctx, "ERROR_NETWORD_FAILED", "string")));
                obj.put("httpaction", httpHelper);
            }
            httpClient.getConnectionManager().shutdown();
        } catch (final Exception e) {
            e.printStackTrace();
            obj = new JSONObject();
            try {
                obj.put("ret", 1);
                obj.put("msg", ctx.getString(getIdentifier(ctx, "ERROR_NETWORD_FAILED", "string")));
                obj.put("httpaction", httpHelper);
            } catch (final JSONException e1) {
                e1.printStackTrace();
            }
        }

        return obj;
    }

    @Deprecated
    public static String getWithString(final String url, Activity ctx) {
        // Returns the raw body without JsonFilter or parsing, so text before the first '{' and
        // non-JSON replies are kept. Failures return the serialized error object, so a caller may
        // get either the server's text or that JSON.
        String ret;
        try {
            final HttpGet httpRequest = new HttpGet(url);
            final HttpClient httpClient = new DefaultHttpClient();
            HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 10000);
            final HttpResponse response = httpClient.execute(httpRequest);
            final int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode == HttpStatus.SC_OK) {
                final BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));// 返回json格式：
                final StringBuilder sb = new StringBuilder();
                final char[] buf = new char[1000];

                int l = 0;
                while (l >= 0) {
                    sb.append(buf, 0, l);
                    l = reader.read(buf);
                }
                reader.close();
                ret = sb.toString();
            } else {
                JSONObject obj;
                obj = new JSONObject();
                Log.e("statusCode", "" + statusCode);
                obj.put("ret", 1);
                obj.put("msg", ctx.getString(getIdentifier(ctx, "ERROR_NETWORD_FAILED", "string")));
                obj.put("httpaction", httpHelper);
                ret = obj.toString();
            }
            httpClient.getConnectionManager().shutdown();
        } catch (final Exception e) {
            e.printStackTrace();
            JSONObject obj = new JSONObject();
            try {
                obj.put("ret", 1);
                obj.put("msg", ctx.getString(getIdentifier(ctx, "ERROR_NETWORD_FAILED", "string")));
                obj.put("httpaction", httpHelper);
            } catch (final JSONException e1) {
                e1.printStackTrace();
            }
            ret = obj.toString();
        }
        return ret;
    }

    // 过滤非标准字符。
    public static String JsonFilter(final String jsonstr) {
        // Cuts everything before the first '{', then turns CRLF into LF; a lone CR is left as is.
        // For example "ab{\"x\":1}" becomes "{\"x\":1}". A reply starting with '[' loses that
        // bracket. With no '{', indexOf gives -1 and substring(-1) throws
        // StringIndexOutOfBoundsException to the caller.
        String rt;
        // 把非标准字符过滤掉。
        // 如果不过滤掉可能会在json的解析的过程中错误。
        final int i = jsonstr.indexOf("{");
        rt = jsonstr.substring(i);
        //String移除换行符\r和\n
        rt = rt.replace("\r\n", "\n");
        return rt;
    }

    public static int getIdentifier(Activity ctx, final String key, final String type) {
        // Looks the name up in the app's own package and returns 0 when no such resource exists;
        // ctx.getString(0) then throws Resources.NotFoundException, from the catch blocks above as
        // well.
        return ctx.getApplicationContext().getResources().getIdentifier(key, type, ctx.getPackageName());
    }
}
