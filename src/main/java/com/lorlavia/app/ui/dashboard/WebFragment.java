/*
 * Shows a web page in a fragment: newInstance packs the URL, a refresh flag and an overview flag
 * into the arguments. onCreateView finds the container and progress bar, and onActivityCreated
 * uses them to build and configure a fresh WebView. It then clears cookies, history, form data and
 * cache before loading the URL. The inner client logs page events, sorts load errors into
 * categories for ErrorReporter, and turns mailto links into a mail intent. The host can call
 * handleBack and reloadPage, and onDestroy tears the WebView down.
 */
package com.lorlavia.app.ui.dashboard;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.lorlavia.app.R;
import com.lorlavia.app.utils.AppLog;
import com.lorlavia.app.utils.ErrorReporter;
import com.lorlavia.app.utils.ExceptionWithErrorCode;

/**
 * is used to display rich content inside the webview
 */

public class WebFragment extends BaseFragment {
    /**
     * Read from the arguments just before loading, so it holds the last URL passed to loadUrl.
     */
    private String url;
    /**
     * Null until onActivityCreated and again after onDestroy; handleBack, reloadPage and
     * setWebVisibility check for that.
     */
    private WebView webView;
    /**
     * Set in onCreateView; onActivityCreated adds the WebView to it, which depends on onCreateView
     * running first.
     */
    private ViewGroup container;
    private ProgressBar progressBar;

    /**
     * Builds an ACTION_SEND intent typed message/rfc822, so the chooser offers email apps.
     * EXTRA_EMAIL and EXTRA_CC are put as one-element String arrays because those extras expect
     * arrays.
     */
    private Intent buildEmailIntent(final String aTo, final String aSubject, final String aBody, final String aCc) {
        final Intent sendMail =
                new Intent(Intent.ACTION_SEND);
        sendMail.putExtra(Intent.EXTRA_EMAIL, new String[]{aTo});
        sendMail.putExtra(Intent.EXTRA_TEXT, aBody);
        sendMail.putExtra(Intent.EXTRA_SUBJECT, aSubject);
        // A mailto URL without a cc yields a null extra instead of an array holding null.
        sendMail.putExtra(Intent.EXTRA_CC, aCc == null ? null : new String[]{aCc});
        sendMail.setType("message/rfc822");
        return sendMail;
    }

    /**
     * Logs page start, finish and auth requests and otherwise keeps the default behaviour. It
     * reports load errors to the user and diverts mailto links to a mail app.
     */
    private class PageWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(final WebView view, final String url) {
            AppLog.logDebug(32, url);
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
            AppLog.logDebug(32, url);
            super.onPageStarted(view, url, favicon);
        }

        /**
         * Logs the error, keeps the default handling, then wraps the code, description and failing
         * URL in an ExceptionWithErrorCode and shows it through ErrorReporter.
         */
        @Override
        public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
            AppLog.logError(32, errorCode, description, failingUrl);
            super.onReceivedError(view, errorCode, description, failingUrl);

            final ExceptionWithErrorCode errorWithCode = new ExceptionWithErrorCode();

            // Request, file, SSL, redirect and authentication failures get category 2.
            switch (errorCode) {
                case WebViewClient.ERROR_TOO_MANY_REQUESTS:
                case WebViewClient.ERROR_FILE_NOT_FOUND:
                case WebViewClient.ERROR_FILE:
                case WebViewClient.ERROR_BAD_URL:
                case WebViewClient.ERROR_FAILED_SSL_HANDSHAKE:
                case WebViewClient.ERROR_UNSUPPORTED_SCHEME:
                case WebViewClient.ERROR_REDIRECT_LOOP:
                case WebViewClient.ERROR_PROXY_AUTHENTICATION:
                case WebViewClient.ERROR_AUTHENTICATION:
                case WebViewClient.ERROR_UNSUPPORTED_AUTH_SCHEME:
                    errorWithCode.setCategory(2);
                    break;

                // Timeouts, I/O, connection and host lookup failures get category 1.
                case WebViewClient.ERROR_TIMEOUT:
                case WebViewClient.ERROR_IO:
                case WebViewClient.ERROR_CONNECT:
                case WebViewClient.ERROR_HOST_LOOKUP:
                    errorWithCode.setCategory(1);
                    break;

                // Any other code, for example ERROR_UNKNOWN, falls back to category 13.
                default:
                    errorWithCode.setCategory(13);
                    break;
            }
            errorWithCode.setName(description);
            errorWithCode.setErrorCode(errorCode);
            errorWithCode.setDetail(failingUrl);
            // Runs even if the fragment is detached, in which case getActivity() is null.
            ErrorReporter.showError(getActivity(), "WebFragment", errorWithCode, null);
        }

        @Override
        public void onReceivedHttpAuthRequest(final WebView view, final HttpAuthHandler handler, final String host, final String realm) {
            AppLog.logDebug(32, host, realm);
            super.onReceivedHttpAuthRequest(view, handler, host, realm);
        }

        /**
         * Only mailto URLs are intercepted, and only while an activity is attached. Returning true
         * stops the WebView from navigating to the mailto URL itself. Every other URL, and a
         * mailto link with no activity, takes the default path.
         */
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            if (url.startsWith("mailto:")) {
                final Activity mailSender = getActivity();
                if (mailSender != null) {
                    // MailTo splits the URL into to, subject, body and cc, and buildEmailIntent
                    // maps each one to its intent extra.
                    final MailTo mailTo = MailTo.parse(url);
                    final Intent emailIntent = buildEmailIntent(mailTo.getTo(), mailTo.getSubject(), mailTo.getBody(), mailTo.getCc());
                    try {
                        mailSender.startActivity(emailIntent);
                    } catch (final ActivityNotFoundException e) {
                        // no mail app available
                    }
                    // True is returned even if no mail app handled the intent, so the link never
                    // loads in the WebView.
                    return true;
                }

            }
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    /**
     * Factory storing the arguments that onActivityCreated reads back under the same keys;
     * hasRefresh controls the options menu and hasOverview controls overview mode and wide
     * viewport.
     */
    public static WebFragment newInstance(final String url, final boolean hasRefresh, final boolean hasOverview) {
        final WebFragment fragment = new WebFragment();
        final Bundle bundle = new Bundle();
        bundle.putString("arg.EXTRA_URL", url);
        bundle.putBoolean("arg.EXTRA_HAS_REFRESH", hasRefresh);
        bundle.putBoolean("arg.EXTRA_HAS_OVERVIEW", hasOverview);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Lets the host's back handling step back through the page history. It returns false when
     * there is no WebView or no earlier page, so the host can run its own back behaviour.
     */
    public boolean handleBack() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    @Override
    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    public void onActivityCreated(final Bundle savedInstanceState) {
        AppLog.logVerbose(32);
        super.onActivityCreated(savedInstanceState);

        // The refresh flag decides whether this fragment contributes an options menu.
        setHasOptionsMenu(getArguments().getBoolean("arg.EXTRA_HAS_REFRESH"));

        // The fragment can create its view again while the instance lives on, so any older WebView
        // is destroyed before the new one replaces the field.
        if (webView != null) {
            webView.destroy();
        }
        webView = new WebView(getActivity());
        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setWebViewClient(new PageWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        // One flag drives both settings: with it, a wide page is zoomed out to fit; without it,
        // the page is laid out at device width.
        final boolean hasOverview = getArguments().getBoolean("arg.EXTRA_HAS_OVERVIEW");
        webView.getSettings().setLoadWithOverviewMode(hasOverview);
        webView.getSettings().setUseWideViewPort(hasOverview);
        // Pinch zoom is enabled while the on-screen zoom buttons stay hidden.
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        webView.getSettings().setSavePassword(false);
        webView.getSettings().setSaveFormData(false);
        webView.clearFormData();
        container.addView(webView);
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(final WebView view, final int newProgress) {
                // Progress callbacks can come after the fragment is detached, so the bar is only
                // updated while an activity is attached. It shows below 100 and hides at 100.
                if (getActivity() != null) {
                    progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
                    progressBar.setProgress(newProgress);
                }
            }
        });

        // Clears all cookies before the first load; any exception from the cookie managers is
        // swallowed so the page still loads.
        try {
            CookieSyncManager.createInstance(webView.getContext());
            CookieManager.getInstance().removeAllCookie();
        } catch (final Exception e) {
            // ignored
        }

        // Starts each WebView with no history, form data or cache, so handleBack only walks pages
        // opened here.
        webView.clearHistory();
        webView.clearFormData();
        webView.clearCache(true);
        // Makes the WebView visible and gives it focus before loading.
        setWebVisibility(true);
        // Loaded last, after the client, settings and cleanup are in place, so the first page
        // already uses them.
        url = getArguments().getString("arg.EXTRA_URL");
        AppLog.logDebug(32, url);
        webView.loadUrl(url);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup group,
            final Bundle savedInstanceState) {
        AppLog.logVerbose(32);
        final View result = inflater.inflate(R.layout.fragment_web, group, false);
        container = result.findViewById(R.id.auth_root);
        progressBar = result.findViewById(R.id.progress);
        return result;
    }

    /**
     * Destroys the WebView and nulls the field, so later calls to handleBack, reloadPage or
     * setWebVisibility do nothing.
     */
    @Override
    public void onDestroy() {
        AppLog.logVerbose(32);
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    /**
     * Does nothing before onActivityCreated or after onDestroy.
     */
    public void reloadPage() {
        if (webView != null) webView.reload();
    }

    /**
     * Hides or shows the WebView. Showing it also requests focus so it receives key input; without
     * a WebView this does nothing.
     */
    protected void setWebVisibility(final boolean show) {
        if (webView == null) return;
        webView.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            webView.requestFocus();
        }
    }
}
