// Stand-in for the LINE SDK's LineApiClientBuilder (sign-in service): a client over the session that
// LineLoginApi keeps on the device.
package com.linecorp.linesdk.api;

import android.content.Context;

import com.linecorp.linesdk.LineApiResponse;
import com.linecorp.linesdk.LineProfile;
import com.linecorp.linesdk.auth.LineLoginApi;

public class LineApiClientBuilder {
    private final Context context;

    /**
     * Ignores channelId, unlike the SDK; getProfile reads the stored user id rather than calling
     * LINE's servers.
     */
    public LineApiClientBuilder(Context context, String channelId) {
        this.context = context.getApplicationContext();
    }

    public LineApiClient build() {
        return new LineApiClient() {
            @Override
            public void logout() {
                LineLoginApi.session(context).edit().clear().apply();
            }

            @Override
            public LineApiResponse<LineProfile> getProfile() {
                String userId = LineLoginApi.session(context).getString(LineLoginApi.EXTRA_USER_ID, null);
                return new LineApiResponse<>(userId == null ? null : new LineProfile(userId));
            }
        };
    }
}
