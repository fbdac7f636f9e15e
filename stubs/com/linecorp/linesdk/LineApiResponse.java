// Stand-in for the LINE SDK's LineApiResponse (sign-in service). TODO(issue 4, providers)
package com.linecorp.linesdk;

public class LineApiResponse<R> {
    public boolean isSuccess() {
        return false;
    }

    public R getResponseData() {
        return null;
    }
}
