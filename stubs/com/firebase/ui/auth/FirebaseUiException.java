/*
 * Stand-in for com.firebase.ui.auth.FirebaseUiException (FirebaseUI Auth, see AuthUI): a sign-in
 * error with its code.
 */
package com.firebase.ui.auth;

public class FirebaseUiException extends Exception {
    private final int errorCode;

    public FirebaseUiException(int errorCode) {
        super("sign-in error " + errorCode);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
