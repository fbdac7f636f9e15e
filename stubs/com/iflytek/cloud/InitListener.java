// Stand-in for iFlytek's speech SDK (MSC): told when the recogniser is ready.
package com.iflytek.cloud;

public interface InitListener {
    void onInit(int code);
}
