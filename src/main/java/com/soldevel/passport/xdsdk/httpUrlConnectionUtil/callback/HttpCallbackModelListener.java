/*
 * Gets, on the UI thread, the parsed JSONObject or the raw String, or the failure.
 */
package com.soldevel.passport.xdsdk.httpUrlConnectionUtil.callback;

public interface HttpCallbackModelListener {
    void onFinish(Object response);

    void onError(Exception e);
}
