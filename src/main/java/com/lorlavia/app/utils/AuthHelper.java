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

/**
 * Static wrappers around the FirebaseAuth current user and FirebaseUI sign-in. Each getter returns
 * "" when no user is signed in.
 */
public class AuthHelper {

    public static boolean isAuthenticated() {
        return isSignedIn();
    }

    public static String getUserEmail() {
        FirebaseUser user = FirebaseAuth.getInstance().e();
        String email = "";
        if (user != null && !user.I1()) {
            email = user.z1();
        }
        return email;
    }

    /**
     * Returns the first space-separated token of the name; a name with no spaces is returned
     * whole.
     */
    public static String getFirstName() {
        FirebaseUser user = FirebaseAuth.getInstance().e();
        String name = "";
        if (user != null && user.y1() != null) {
            name = user.y1().split(" ")[0];
        }
        return name;
    }

    /**
     * Returns only the second token, so "A B C" gives "B". A single-word name gives "".
     */
    public static String getLastName() {
        FirebaseUser user = FirebaseAuth.getInstance().e();
        String name = "";
        if (user != null && user.y1() != null) {
            String[] parts = user.y1().split(" ");
            if (parts.length > 1)
                name = parts[1];
        }
        return name;
    }

    public static String getDisplayEmail() {
        String userName = "";
        FirebaseUser user = FirebaseAuth.getInstance().e();
        if (user != null) {
            if (user.I1())
                userName = TheApp.b().getString(R.string.label_anonymous);
            else userName = user.z1();
        }
        return userName;
    }

    public static String getUserId() {
        FirebaseUser user = FirebaseAuth.getInstance().e();
        String id = "";
        if (user != null) {
            id = user.H1();
        }
        return id;
    }

    public static String getDisplayName() {
        String userName = "";
        FirebaseUser user = FirebaseAuth.getInstance().e();
        if (user != null) {
            if (user.I1())
                userName = TheApp.b().getString(R.string.label_anonymous);
            else userName = user.y1();
        }
        return userName;
    }


    public static boolean isSignedIn() {
        return FirebaseAuth.getInstance().e() != null;
    }

    protected static boolean isNetworkUnavailable() {
        ConnectivityManager cm =
                (ConnectivityManager) TheApp.b().getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null
                || cm.getActiveNetworkInfo() == null
                || !cm.getActiveNetworkInfo().isConnectedOrConnecting();
    }

    /**
     * -1 is the value of Activity.RESULT_OK. On success this always returns true. On failure it
     * returns true only when no network is available.
     */
    public static boolean handleSignInResult(Activity activity, int requestCode, int resultCode, Intent data) {
        int result_OK = -1;
        IdpResponse response = IdpResponse.g(data);

        if (resultCode == result_OK) {
            // Successfully signed in
            if (response != null) {
                if (TextUtils.equals(response.o(), "password")) {
                    AnalyticsEvents.logLogin(LoginType.EMAIL);
                } else if (TextUtils.equals(response.o(), "google.com")) {
                    AnalyticsEvents.logLogin(LoginType.GOOGLE);
                } else if (TextUtils.equals(response.o(), "facebook.com")) {
                    AnalyticsEvents.logLogin(LoginType.FACEBOOK);
                } else {
                    GeneralPreferences.setSkipTime(8, System.currentTimeMillis());
                    AnalyticsEvents.logLogin(LoginType.ANONYMOUS);
                }
            }
            return true;
        } else {
            if (response != null && response.k() != null) {
                DialogFragment dialog = MessageDialogFragment.newInstance(0, 0, TheApp.b().getString(R.string.label_warning),
                        String.format(TheApp.b().getString(R.string.error_message_code), response.k().a()));
                dialog.setCancelable(false);
                // Errors from show are swallowed, so the method still returns a result.
                try {
                    dialog.show(activity.getFragmentManager(), "error");
                } catch (Exception e) {
                }
            }
            return isNetworkUnavailable();
        }
    }

    public static boolean isAnonymousUser() {
        FirebaseUser user = FirebaseAuth.getInstance().e();
        return user == null || user.I1();
    }


    public static void requestReview(Activity activity) {
        final com.google.android.play.core.review.c_2 manager = com.google.android.play.core.review.d_2.a(activity);
        // The rated flag is set as soon as the flow is launched, whether or not a review is left.
        manager.b().a(result -> {
            if (result.g()) {
                manager.a(activity, result.e());
                GeneralPreferences.setRated(true);
            }
        });
    }

    public static void signOut() {
        FirebaseAuth.getInstance().q();
    }

    public static void startSignIn(Activity activity) {
        List<AuthUI.IdpConfig> selectedProviders = Arrays.asList(
                new AuthUI.IdpConfig.e_2().b(),
                new AuthUI.IdpConfig.d_2().b(),
                new AuthUI.IdpConfig.b_2().b()
        );
        // The caller must check for request code 5456 in onActivityResult and pass the result to
        // handleSignInResult.
        activity.startActivityForResult(AuthUI.e().b()
                .c(selectedProviders)
                .f(R.style.AppThemeTitle)
                .d(R.style.AppThemeAuth)
                .e(R.drawable.start_text)
                .g(TheApp.b().getResources().getString(R.string.url_terms),
                        TheApp.b().getResources().getString(R.string.url_privacy)).a(), 5456);
    }

}
