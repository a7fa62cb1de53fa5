/*
 * Stand-in for com.google.firebase.auth.FirebaseAuth (Firebase Auth, a sign-in service that is
 * not served). It keeps the one signed-in user of the process; the FirebaseUI stand-in
 * (com.firebase.ui.auth) signs users in through signIn(...), signOut() forgets the user.
 */
package com.google.firebase.auth;

public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();

    private volatile FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }

    /**
     * Signs in a user with the given uid and id token and makes it the current user.
     */
    public FirebaseUser signIn(String uid, String email, String displayName, boolean anonymous, String idToken) {
        FirebaseUser user = new FirebaseUser(uid, email, displayName, anonymous, idToken);
        currentUser = user;
        return user;
    }
}
