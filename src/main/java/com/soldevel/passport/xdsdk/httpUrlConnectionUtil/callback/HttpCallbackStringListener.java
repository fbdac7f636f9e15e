/*
 * Gets, on the UI thread, the raw response text or the failure.
 */
package com.soldevel.passport.xdsdk.httpUrlConnectionUtil.callback;

public interface HttpCallbackStringListener {
    void onFinish(String response);

    void onError(Exception e);
}
