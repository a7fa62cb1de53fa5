package com.lorlavia.app.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.lorlavia.app.R;
import com.lorlavia.app.actions.IntentFactory;
import com.lorlavia.app.ui.ErrorActivity;
import com.lorlavia.app.ui.WebActivity;
import com.lorlavia.app.utils.ExceptionWithErrorCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WebAndErrorScreenTest {

    private static String errorScreenMessage(Intent intent) {
        Robolectric.buildActivity(ErrorActivity.class, intent).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(R.id.message)).getText().toString();
    }

    @Test
    public void webScreenLoadsItsPageAndAFailedLoadOpensTheConnectionError() {
        String url = "http://127.0.0.1:9/privacy";
        WebActivity activity = Robolectric.buildActivity(WebActivity.class,
                IntentFactory.createWebIntent("Privacy", url, false)).setup().get();
        assertEquals("Privacy", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        ViewGroup root = activity.getFragmentManager().findFragmentByTag("WebFragment").getView().findViewById(R.id.auth_root);
        WebView web = (WebView) root.getChildAt(root.getChildCount() - 1);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        assertEquals(false, web.getSettings().getLoadWithOverviewMode());

        shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", url);
        Intent error = shadowOf(activity).getNextStartedActivity();
        assertEquals(ErrorActivity.class.getName(), error.getComponent().getClassName());
        assertEquals("Could not connect. Check your internet connection and try again.", errorScreenMessage(error));
    }

    @Test
    public void errorScreenShowsAnUncategorisedErrorWithItsCodeAndName() {
        ExceptionWithErrorCode e = new ExceptionWithErrorCode().setCategory(13).setErrorCode(-2).setName("net::ERR_FAILED");
        String message = errorScreenMessage(IntentFactory.createErrorIntent(e));
        assertEquals("An unknown error occurred.\nError code: -2\nnet::ERR_FAILED", message);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
