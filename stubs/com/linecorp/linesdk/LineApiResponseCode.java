// Stand-in for the LINE SDK's LineApiResponseCode (sign-in service).
package com.linecorp.linesdk;

public enum LineApiResponseCode {
    SUCCESS,
    CANCEL
}
