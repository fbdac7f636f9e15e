// Stand-in for iFlytek's speech SDK (MSC): the SDK's set-up with the app's parameters
// ("appid=..."). No service is reached here, so there is nothing to set up.
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility {
    public static SpeechUtility createUtility(Context context, String params) {
        return new SpeechUtility();
    }
}
