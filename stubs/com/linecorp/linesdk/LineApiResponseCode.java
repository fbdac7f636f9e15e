// Stand-in for the LINE SDK's LineApiResponseCode (sign-in service). TODO(issue 4, providers)
package com.linecorp.linesdk;

public enum LineApiResponseCode {
    SUCCESS,
    CANCEL,
    AUTHENTICATION_AGENT_ERROR
}
