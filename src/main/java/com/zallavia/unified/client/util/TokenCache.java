/*
 * Holds one token and the instant after which it counts as expired, set ten seconds before the
 * real expiry.
 */
package com.zallavia.unified.client.util;

import java.time.Instant;

public class TokenCache {

    private String token;
    private Instant expirationTime;
    private static final long BUFFER_SECONDS = 10;  // Buffer time to avoid borderline expiration

    public String getToken() {
        return token;
    }

    public void setToken(String token, long expiresInSeconds) {
        this.token = token;
        // For expiresInSeconds 3600 the token counts as expired after 3590 seconds; at 10 or less
        // it expires at once.
        this.expirationTime = Instant.now().plusSeconds(expiresInSeconds - BUFFER_SECONDS);
    }

    public boolean isTokenExpired() {
        // Before any setToken, expirationTime is null, so the cache reports expired.
        return expirationTime == null || Instant.now().isAfter(expirationTime);
    }
}
