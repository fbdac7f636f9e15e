// Stand-in for the LINE SDK's LineApiClient (sign-in service). TODO(issue 4, providers)
package com.linecorp.linesdk.api;

import com.linecorp.linesdk.LineApiResponse;
import com.linecorp.linesdk.LineProfile;

public interface LineApiClient {
    LineApiResponse<?> logout();

    LineApiResponse<LineProfile> getProfile();
}
