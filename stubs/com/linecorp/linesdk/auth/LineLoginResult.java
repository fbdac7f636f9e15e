// Stand-in for the LINE SDK's LineLoginResult (sign-in service). TODO(issue 4, providers)
package com.linecorp.linesdk.auth;

import com.linecorp.linesdk.LineApiError;
import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.LineProfile;

public class LineLoginResult {
    public LineApiResponseCode getResponseCode() {
        return LineApiResponseCode.CANCEL;
    }

    public LineProfile getLineProfile() {
        return null;
    }

    public LineApiError getErrorData() {
        return new LineApiError();
    }
}
