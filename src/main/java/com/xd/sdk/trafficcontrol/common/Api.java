/*
 * Minimal HTTP client. get and post each run a blocking HttpURLConnection exchange inside a
 * Runnable passed to Utils.runOnAsync, read the whole response body line by line, and hand the
 * outcome to the caller's ApiCallback through Utils.runOnUIThread. A status from 200 to 399 has
 * its body parsed as a JSONObject and sent to onSuccess. Any other status sends a ServerError with
 * the error-stream text and status code to onError. Any exception thrown on the way, including a
 * JSON parse error, also goes to onError.
 */
package com.xd.sdk.trafficcontrol.common;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONObject;

public class Api {

    public interface ApiCallback<T> {
        void onSuccess(T data);

        void onError(Throwable error);
    }

    /**
     * User-Agent value sent on every request from both get and post.
     */
    private static final String getUA() {
        return "XDTrafficControl 0.0.1";
    }

    public static void get(final String url, final ApiCallback<JSONObject> callback) {
        Utils.runOnAsync(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection urlConnection;

                BufferedReader reader = null;
                try {
                    URL httpurl = new URL(url);

                    urlConnection = (HttpURLConnection) httpurl.openConnection();
                    urlConnection.setRequestMethod("GET");
                    urlConnection.addRequestProperty("User-Agent", getUA());

                    // getResponseCode sends the request and blocks until the status arrives;
                    // connection failures throw here and end up in the catch block.
                    int resCode = urlConnection.getResponseCode();

                    final StringBuilder builder = new StringBuilder();
                    String line;

                    // Example: 404 takes the error branch, while 204 takes this branch, where the
                    // empty body makes the JSONObject constructor throw, so the caller gets
                    // onError.
                    if (resCode >= HttpURLConnection.HTTP_OK && resCode < HttpURLConnection.HTTP_BAD_REQUEST) {
                        reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                        while ((line = reader.readLine()) != null) {
                            // readLine strips line terminators, so each line is re-terminated with
                            // "\n"; JSON parsing ignores that whitespace.
                            builder.append(line).append("\n");
                        }

                        final JSONObject json = new JSONObject(builder.toString());
                        notifyResult(callback, json);
                    } else {
                        // If the server sent no error body, getErrorStream returns null and the
                        // reader constructor throws, so the caller gets onError with that
                        // exception instead of a ServerError.
                        reader = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
                        while ((line = reader.readLine()) != null) {
                            builder.append(line).append("\n");
                        }

                        Throwable error = new ServerError(builder.toString(), resCode);
                        notifyError(callback, error);
                    }
                } catch (final Exception e) {
                    // Exceptions are posted through runOnUIThread like results, so every outcome
                    // reaches the callback by the same route.
                    Utils.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(e);
                        }
                    });
                } finally {
                    // reader is still null when the failure came before any body stream was
                    // opened.
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    /**
     * Same flow as get, but form-style params are written as the request body before the status is
     * read.
     */
    public static void post(final String url, final HashMap<String, String> params, final ApiCallback<JSONObject> callback) {
        Utils.runOnAsync(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection urlConnection;

                BufferedReader reader = null;
                OutputStream outputStream = null;
                try {
                    URL httpurl = new URL(url);

                    urlConnection = (HttpURLConnection) httpurl.openConnection();
                    // setDoOutput must come before getOutputStream, which otherwise refuses to
                    // open for writing.
                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestMethod("POST");
                    urlConnection.addRequestProperty("User-Agent", getUA());
                    urlConnection.setUseCaches(false);

                    // The output stream is opened even when params is null or empty, so the POST
                    // goes out with an empty body.
                    outputStream = urlConnection.getOutputStream();
                    if (params != null && params.size() > 0) {
                        StringBuilder body = new StringBuilder();
                        // HashMap iteration order is unspecified, so the order of pairs in the
                        // body can vary between calls.
                        Set<String> keys = params.keySet();
                        int index = 0;
                        for (String key : keys) {
                            // Only values go through Uri.encode; keys are written as given.
                            // Example: {a: "x y"} produces a=x%20y.
                            body.append(key + "=" + Uri.encode(params.get(key)));
                            index++;
                            // separator only between pairs
                            if (index != params.size()) {
                                body.append("&");
                            }
                        }
                        outputStream.write(body.toString().getBytes("UTF-8"));
                        outputStream.flush();
                    }

                    int resCode = urlConnection.getResponseCode();

                    final StringBuilder builder = new StringBuilder();
                    String line;

                    if (resCode >= HttpURLConnection.HTTP_OK && resCode < HttpURLConnection.HTTP_BAD_REQUEST) {
                        reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                        while ((line = reader.readLine()) != null) {
                            builder.append(line).append("\n");
                        }

                        final JSONObject json = new JSONObject(builder.toString());
                        notifyResult(callback, json);
                    } else {
                        reader = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
                        while ((line = reader.readLine()) != null) {
                            builder.append(line).append("\n");
                        }

                        Throwable error = new ServerError(builder.toString(), resCode);
                        notifyError(callback, error);
                    }
                } catch (final Exception e) {
                    Utils.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(e);
                        }
                    });
                } finally {
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // Closed after the reader; each close has its own catch, so a failure closing
                    // one does not skip the other.
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    /**
     * Takes the raw ApiCallback type, so get and post can share it for any callback.
     */
    private static void notifyError(final ApiCallback callback, final Throwable error) {
        Utils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                callback.onError(error);
            }
        });
    }

    /**
     * Counterpart of notifyError for parsed success bodies, posted the same way.
     */
    private static void notifyResult(final ApiCallback callback, final JSONObject result) {
        Utils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(result);
            }
        });
    }
}
