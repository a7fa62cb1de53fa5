/*
 * Shows a WebFragment for the URL and title passed as intent extras. The left toolbar button
 * closes the activity and the right one reloads the page. The fragment is created once and
 * recovered by tag after recreation, and back presses go to it first.
 */
package com.lorlavia.app.ui;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.lorlavia.app.R;
import com.lorlavia.app.ui.dashboard.WebFragment;

/**
 * Activity for showing web content.
 */
public class WebActivity extends BaseActivity {

    private WebFragment webFragment;

    /**
     * On API 21 through 25 the override configuration is dropped instead of being passed to the
     * base class; on every other level it is applied as usual.
     */
    @Override public void applyOverrideConfiguration(Configuration overrideConfiguration) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT <= 25) {

        } else {
            super.applyOverrideConfiguration(overrideConfiguration);
        }
    }


    @Override
    protected int getLayoutId() {
        return R.layout.activity_back;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        String title = getIntent().getStringExtra("arg.EXTRA_TITLE");
        String url = getIntent().getStringExtra("arg.EXTRA_URL");
        ImageView leftButton = findViewById(R.id.btn_left);
        leftButton.setImageResource(R.drawable.ic_close);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                finish();
            }
        });
        setTitleText(title);
        ImageView rightButton = findViewById(R.id.btn_right);
        rightButton.setImageResource(R.drawable.ic_sync);
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The null check covers a tag lookup after recreation that found no fragment.
                if (webFragment != null) {
                    webFragment.reloadPage();
                }
            }
        });

        if (savedInstanceState == null) {
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // The second argument is always true here; the third comes from the EXTRA_HAS_OVERVIEW
            // extra and defaults to true when absent.
            webFragment = WebFragment.newInstance(url, true, getIntent().getBooleanExtra("arg.EXTRA_HAS_OVERVIEW", true));
            transaction.add(R.id.fragment, webFragment, "WebFragment");
            transaction.commit();
        } else {
            webFragment = (WebFragment) getFragmentManager().findFragmentByTag("WebFragment");
        }
    }

    @Override public void onBackPressed() {
        // Back closes the activity only if there is no fragment or no page history; otherwise the
        // event is consumed, and handleBack handles going back in the web view.
        if (webFragment == null || !webFragment.handleBack()) {
            super.onBackPressed();
        }
    }
}
