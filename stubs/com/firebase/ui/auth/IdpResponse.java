/*
 * Stand-in for com.firebase.ui.auth.IdpResponse (FirebaseUI Auth, see AuthUI): the result of the
 * sign-in screen, carried in the result Intent: the provider used, or the error.
 */
package com.firebase.ui.auth;

import android.content.Intent;

public class IdpResponse {
    private static final String EXTRA_PROVIDER = "com.firebase.ui.auth.EXTRA_PROVIDER";
    private static final String EXTRA_ERROR_CODE = "com.firebase.ui.auth.EXTRA_ERROR_CODE";

    private final String providerType;
    private final FirebaseUiException error;

    IdpResponse(String providerType, FirebaseUiException error) {
        this.providerType = providerType;
        this.error = error;
    }

    /** Returns null when the Intent carries no sign-in result. */
    public static IdpResponse fromResultIntent(Intent resultIntent) {
        if (resultIntent == null) {
            return null;
        }
        if (resultIntent.hasExtra(EXTRA_ERROR_CODE)) {
            return new IdpResponse(null, new FirebaseUiException(resultIntent.getIntExtra(EXTRA_ERROR_CODE, 0)));
        }
        if (resultIntent.hasExtra(EXTRA_PROVIDER)) {
            return new IdpResponse(resultIntent.getStringExtra(EXTRA_PROVIDER), null);
        }
        return null;
    }

    public String getProviderType() {
        return providerType;
    }

    public FirebaseUiException getError() {
        return error;
    }

    public Intent toIntent() {
        Intent intent = new Intent();
        if (error != null) {
            intent.putExtra(EXTRA_ERROR_CODE, error.getErrorCode());
        } else {
            intent.putExtra(EXTRA_PROVIDER, providerType);
        }
        return intent;
    }
}
