// Stand-in for iFlytek's speech SDK (MSC): its result codes.
package com.iflytek.cloud;

public class ErrorCode {
    public static final int SUCCESS = 0;
    /** The microphone could not be read or the recording could not be written. */
    public static final int ERROR_AUDIO_RECORD = 1;
}
