/*
 * Stand-in for the sign-in screen of FirebaseUI Auth (com.firebase.ui.auth.KickoffActivity).
 * It shows nothing: it signs a user in at once with the provider named by the system property
 * "firebaseui.provider" (default: the first provider offered), a new uid and a new id token,
 * and finishes with RESULT_OK and the IdpResponse. With no provider offered it finishes with
 * RESULT_CANCELED and an IdpResponse carrying an error.
 */
package com.firebase.ui.auth;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;
import java.util.UUID;

public class KickoffActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<String> providers = getIntent().getStringArrayListExtra(AuthUI.EXTRA_PROVIDERS);
        String provider = System.getProperty("firebaseui.provider");
        if (provider == null && providers != null && !providers.isEmpty()) {
            provider = providers.get(0);
        }
        if (provider == null || (providers != null && !providers.contains(provider))) {
            setResult(RESULT_CANCELED, new IdpResponse(null, new FirebaseUiException(3)).toIntent());
        } else {
            boolean anonymous = "anonymous".equals(provider);
            String uid = UUID.randomUUID().toString();
            String email = anonymous ? null : System.getProperty("firebaseui.email");
            FirebaseAuth.getInstance().signIn(uid, email, System.getProperty("firebaseui.name"), anonymous,
                    uid + "." + UUID.randomUUID());
            setResult(RESULT_OK, new IdpResponse(provider, null).toIntent());
        }
        finish();
    }
}
