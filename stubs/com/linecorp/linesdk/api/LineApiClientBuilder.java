// Stand-in for the LINE SDK's LineApiClientBuilder (sign-in service). TODO(issue 4, providers)
package com.linecorp.linesdk.api;

import android.content.Context;

public class LineApiClientBuilder {
    public LineApiClientBuilder(Context context, String channelId) {
    }

    public LineApiClient build() {
        return null;
    }
}
