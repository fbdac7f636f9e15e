// Stand-in for the LINE SDK's LineApiClient (sign-in service): the session LineLoginApi keeps.
package com.linecorp.linesdk.api;

import com.linecorp.linesdk.LineApiResponse;
import com.linecorp.linesdk.LineProfile;

public interface LineApiClient {
    void logout();

    LineApiResponse<LineProfile> getProfile();
}
