/*
 * Stand-in for com.firebase.ui.auth.AuthUI (FirebaseUI Auth; sign-in is a service we don't have,
 * and the real library needs Firebase Auth, which is not served). The sign-in intent it builds
 * opens KickoffActivity of this stand-in, which signs a user in with a uid and an id token through
 * the FirebaseAuth stand-in and returns an IdpResponse.
 */
package com.firebase.ui.auth;

import android.content.Intent;

import com.lorlavia.app.TheApp;

import java.util.ArrayList;
import java.util.List;

public class AuthUI {
    static final String EXTRA_PROVIDERS = "com.firebase.ui.auth.EXTRA_PROVIDERS";

    private static final AuthUI instance = new AuthUI();

    public static AuthUI getInstance() {
        return instance;
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    /** One sign-in method offered on the sign-in screen, named by its provider id. */
    public static class IdpConfig {
        private final String providerId;

        IdpConfig(String providerId) {
            this.providerId = providerId;
        }

        public String getProviderId() {
            return providerId;
        }

        public static class EmailBuilder {
            public IdpConfig build() {
                return new IdpConfig("password");
            }
        }

        public static class GoogleBuilder {
            public IdpConfig build() {
                return new IdpConfig("google.com");
            }
        }

        public static class AnonymousBuilder {
            public IdpConfig build() {
                return new IdpConfig("anonymous");
            }
        }
    }

    public class SignInIntentBuilder {
        private final ArrayList<String> providers = new ArrayList<>();
        private int theme;
        private int logo;
        private String tosUrl;
        private String privacyPolicyUrl;

        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> idpConfigs) {
            providers.clear();
            for (IdpConfig config : idpConfigs) {
                providers.add(config.getProviderId());
            }
            return this;
        }

        public SignInIntentBuilder setTheme(int theme) {
            this.theme = theme;
            return this;
        }

        public SignInIntentBuilder setLogo(int logo) {
            this.logo = logo;
            return this;
        }

        public SignInIntentBuilder setTosAndPrivacyPolicyUrls(String tosUrl, String privacyPolicyUrl) {
            this.tosUrl = tosUrl;
            this.privacyPolicyUrl = privacyPolicyUrl;
            return this;
        }

        public Intent build() {
            Intent intent = new Intent(TheApp.getAppContext(), KickoffActivity.class);
            intent.putStringArrayListExtra(EXTRA_PROVIDERS, providers);
            intent.putExtra("com.firebase.ui.auth.EXTRA_THEME", theme);
            intent.putExtra("com.firebase.ui.auth.EXTRA_LOGO", logo);
            intent.putExtra("com.firebase.ui.auth.EXTRA_TOS_URL", tosUrl);
            intent.putExtra("com.firebase.ui.auth.EXTRA_PRIVACY_POLICY_URL", privacyPolicyUrl);
            return intent;
        }
    }
}
