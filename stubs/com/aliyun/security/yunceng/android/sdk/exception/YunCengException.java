// Stand-in for Aliyun's game shield SDK (YunCeng): its error.
package com.aliyun.security.yunceng.android.sdk.exception;

public class YunCengException extends Exception {
    public YunCengException(String message) {
        super(message);
    }
}
