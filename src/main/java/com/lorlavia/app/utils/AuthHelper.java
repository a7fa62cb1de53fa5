/*
 * Reads the current Firebase Auth user to answer sign-in questions and to give name, e-mail and
 * id, with empty strings when there is no user. startSignIn launches the FirebaseUI sign-in screen
 * with e-mail, Google and anonymous providers. The hosting activity must pass the returned result
 * to handleSignInResult, which logs the provider to analytics or shows an error dialog. Several
 * public methods are aliases that delegate to isSignedIn, isAnonymousUser, startSignIn or
 * getUserEmail. requestReview separately starts the Play in-app review flow.
 */
package com.lorlavia.app.utils;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.text.TextUtils;

import com.lorlavia.app.R;
import com.lorlavia.app.TheApp;
import com.lorlavia.app.storage.GeneralPreferences;
import com.lorlavia.app.ui.dialog.MessageDialogFragment;
import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.IdpResponse;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.util.Arrays;
import java.util.List;

public class AuthHelper {

    public static boolean isAuthenticated() {
        return isSignedIn();
    }

    public static boolean isLoggedIn() {
        return isSignedIn();
    }

    // No user, or an anonymous one: the dashboard offers the login card.
    public static boolean needsLogin() {
        return isAnonymousUser();
    }

    public static void openLogin(Activity activity) {
        startSignIn(activity);
    }

    public static String getEmail() {
        return getUserEmail();
    }

    /**
     * Anonymous users count as having no e-mail and get an empty string.
     */
    public static String getUserEmail() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        String email = "";
        if (user != null && !user.isAnonymous()) {
            email = user.getEmail();
        }
        return email;
    }

    /**
     * Takes the text before the first space of the display name. "First Second Third" gives
     * "First", and a name without spaces is returned whole.
     */
    public static String getFirstName() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        String name = "";
        if (user != null && user.getDisplayName() != null) {
            name = user.getDisplayName().split(" ")[0];
        }
        return name;
    }

    /**
     * Only the second space-separated part is returned, so "First Second Third" gives "Second". A
     * single-word name gives an empty string.
     */
    public static String getLastName() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        String name = "";
        if (user != null && user.getDisplayName() != null) {
            String[] parts = user.getDisplayName().split(" ");
            if (parts.length > 1)
                name = parts[1];
        }
        return name;
    }

    /**
     * Unlike getUserEmail, an anonymous user gets a localized placeholder label instead of an
     * empty string.
     */
    public static String getDisplayEmail() {
        String email = "";
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null) {
            if (user.isAnonymous())
                email = TheApp.getAppContext().getString(R.string.label_anonymous);
            else email = user.getEmail();
        }
        return email;
    }

    public static String getUserId() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        String id = "";
        if (user != null) {
            id = user.getUid();
        }
        return id;
    }

    public static String getDisplayName() {
        String userName = "";
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null) {
            if (user.isAnonymous())
                userName = TheApp.getAppContext().getString(R.string.label_anonymous);
            else userName = user.getDisplayName();
        }
        return userName;
    }


    /**
     * True for anonymous users as well; use isAnonymousUser to tell them apart.
     */
    public static boolean isSignedIn() {
        return FirebaseAuth.getInstance().getCurrentUser() != null;
    }

    /**
     * True when there is no connectivity service, no active network, or the active network is
     * neither connected nor connecting.
     */
    protected static boolean isNetworkUnavailable() {
        ConnectivityManager cm =
                (ConnectivityManager) TheApp.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null
                || cm.getActiveNetworkInfo() == null
                || !cm.getActiveNetworkInfo().isConnectedOrConnecting();
    }

    /**
     * requestCode is not checked, so callers must route only sign-in results here. On success the
     * method returns true even when the response is null, in which case nothing is logged.
     */
    public static boolean handleSignInResult(Activity activity, int requestCode, int resultCode, Intent data) {
        IdpResponse response = IdpResponse.fromResultIntent(data);

        if (resultCode == Activity.RESULT_OK) {
            // Successfully signed in
            if (response != null) {
                if (TextUtils.equals(response.getProviderType(), "password")) {
                    AnalyticsEvents.logLogin(LoginType.EMAIL);
                } else if (TextUtils.equals(response.getProviderType(), "google.com")) {
                    AnalyticsEvents.logLogin(LoginType.GOOGLE);
                } else if (TextUtils.equals(response.getProviderType(), "facebook.com")) {
                    AnalyticsEvents.logLogin(LoginType.FACEBOOK);
                } else {
                    // Any provider not matched above, including the anonymous one, stores the
                    // current time under skip slot 8 before being logged as anonymous.
                    GeneralPreferences.setSkipTime(8, System.currentTimeMillis());
                    AnalyticsEvents.logLogin(LoginType.ANONYMOUS);
                }
            }
            return true;
        } else {
            if (response != null && response.getError() != null) {
                // The dialog shows the FirebaseUI error code formatted into a localized message,
                // and it cannot be dismissed by back or outside taps.
                DialogFragment dialog = MessageDialogFragment.newInstance(0, 0, TheApp.getAppContext().getString(R.string.label_warning),
                        String.format(TheApp.getAppContext().getString(R.string.error_message_code), response.getError().getErrorCode()));
                dialog.setCancelable(false);
                // Any exception from showing the dialog is ignored, so the method still reaches
                // its return value.
                try {
                    dialog.show(activity.getFragmentManager(), "error");
                } catch (Exception e) {
                }
            }
            // After a failed or cancelled sign-in, the result is true only when the device is
            // offline.
            return isNetworkUnavailable();
        }
    }

    public static boolean isAnonymousUser() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // A missing user counts as anonymous, so this is true both before any sign-in and after an
        // anonymous one.
        return user == null || user.isAnonymous();
    }


    public static void requestReview(Activity activity) {
        final com.google.android.play.core.review.ReviewManager manager = com.google.android.play.core.review.ReviewManagerFactory.create(activity);
        manager.requestReviewFlow().addOnCompleteListener(result -> {
            if (result.isSuccessful()) {
                // The preference is marked as rated as soon as the flow is launched, without
                // waiting for the flow to finish; it is left unset when the review request fails.
                manager.launchReviewFlow(activity, result.getResult());
                GeneralPreferences.setRated(true);
            }
        });
    }

    public static void signOut() {
        FirebaseAuth.getInstance().signOut();
    }

    public static void startSignIn(Activity activity) {
        List<AuthUI.IdpConfig> selectedProviders = Arrays.asList(
                new AuthUI.IdpConfig.EmailBuilder().build(),
                new AuthUI.IdpConfig.GoogleBuilder().build(),
                new AuthUI.IdpConfig.AnonymousBuilder().build()
        );
        // The activity receives the outcome in onActivityResult under this fixed request code, and
        // that result is then meant for handleSignInResult.
        activity.startActivityForResult(AuthUI.getInstance().createSignInIntentBuilder()
                .setAvailableProviders(selectedProviders)
                .setTheme(R.style.AppThemeTitle)
                .setTheme(R.style.AppThemeAuth)
                .setLogo(R.drawable.start_text)
                .setTosAndPrivacyPolicyUrls(TheApp.getAppContext().getResources().getString(R.string.url_terms),
                        TheApp.getAppContext().getResources().getString(R.string.url_privacy)).build(), 5456);
    }

}
