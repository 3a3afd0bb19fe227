// Stand-in for the Facebook SDK's AccessToken: holds a stored token string and its expiry date;
// nothing is checked with any server.
package com.facebook;

import java.util.Date;
import java.util.List;

public final class AccessToken {

    private final String token;
    private final Date expires;

    private AccessToken(String token, Date expires) {
        this.token = token;
        this.expires = expires;
    }

    /**
     * Wraps a token the app saved earlier. The refresh date, source and permissions are accepted
     * and ignored.
     */
    public static AccessToken createFromExistingAccessToken(String accessToken, Date expirationTime,
            Date lastRefreshTime, AccessTokenSource accessTokenSource, List<String> permissions) {
        return new AccessToken(accessToken, expirationTime == null ? null : new Date(expirationTime.getTime()));
    }

    String getToken() {
        return token;
    }

    Date getExpires() {
        return expires;
    }
}
