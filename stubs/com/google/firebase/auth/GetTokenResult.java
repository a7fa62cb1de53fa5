/*
 * Stand-in for com.google.firebase.auth.GetTokenResult (Firebase Auth, not served).
 * Holds an id token and its expiry time in seconds since the epoch, as the sign-in stand-in
 * issued them.
 */
package com.google.firebase.auth;

public class GetTokenResult {
    private final String token;
    private final long expirationTimestamp;

    public GetTokenResult(String token, long expirationTimestamp) {
        this.token = token;
        this.expirationTimestamp = expirationTimestamp;
    }

    public String getToken() {
        return token;
    }

    /** Seconds since the epoch. */
    public long getExpirationTimestamp() {
        return expirationTimestamp;
    }
}
