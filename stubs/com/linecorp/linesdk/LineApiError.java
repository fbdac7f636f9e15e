// Stand-in for the LINE SDK's LineApiError (sign-in service). TODO(issue 4, providers)
package com.linecorp.linesdk;

public class LineApiError {
    public String getMessage() {
        return "";
    }
}
