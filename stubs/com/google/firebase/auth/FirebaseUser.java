/*
 * Stand-in for com.google.firebase.auth.FirebaseUser (Firebase Auth, not served).
 * A signed-in user of the local sign-in stand-in: uid, email, display name, whether the
 * account is anonymous, and the id token the user holds. getIdToken(true) issues a fresh
 * token valid for one hour.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseUser {
    /** Lifetime of an issued id token, in seconds. */
    static final long TOKEN_LIFETIME = 3600;

    private final String uid;
    private final String email;
    private final String displayName;
    private final boolean anonymous;
    private GetTokenResult idToken;

    FirebaseUser(String uid, String email, String displayName, boolean anonymous, String idToken) {
        this.uid = uid;
        this.email = email;
        this.displayName = displayName;
        this.anonymous = anonymous;
        this.idToken = new GetTokenResult(idToken, System.currentTimeMillis() / 1000 + TOKEN_LIFETIME);
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean isAnonymous() {
        return anonymous;
    }

    /**
     * Returns the current token, or a newly issued one when forceRefresh is set or the current
     * one has expired.
     */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        synchronized (this) {
            if (forceRefresh || System.currentTimeMillis() / 1000 >= idToken.getExpirationTimestamp()) {
                idToken = new GetTokenResult(uid + "." + UUID.randomUUID(),
                        System.currentTimeMillis() / 1000 + TOKEN_LIFETIME);
            }
            return Tasks.forResult(idToken);
        }
    }
}
