/*
 * Hosts the share screen. On first creation it builds a ShareFragment3 from five intent extras and
 * adds it under the tag "share". After recreation it looks that fragment up by the same tag
 * instead of adding a second copy. The title comes from a string resource, the right toolbar
 * button is hidden, and the ItemView touch callbacks do nothing.
 */
package com.lorlavia.app.ui;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorlavia.app.R;
import com.lorlavia.app.TheApp;
import com.lorlavia.app.ui.dashboard.ShareFragment3;
import com.lorlavia.app.ui.dialog.DialogResultListener;
import com.lorlavia.app.ui.view.ItemView;

import java.util.Date;

/**
 * Activity hosting the share screen.
 */
public class ShareActivity extends BaseActivity implements DialogResultListener, ItemView.ViewListener {

    private ShareFragment3 mFragment;
    private ImageView mRightButton;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_back;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupCloseButton();
        TextView title = findViewById(R.id.title);
        title.setText(TheApp.getAppContext().getResources().getString(R.string.label_share));
        mRightButton = findViewById(R.id.btn_right);
        // INVISIBLE rather than GONE keeps the button's space in the layout, so the views around
        // it do not shift.
        mRightButton.setVisibility(View.INVISIBLE);

        if (savedInstanceState == null) {
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // Absent extras fall back to defaults: -1 for the first int, -1000.0 for each
            // coordinate (outside any real latitude or longitude), zoom 16, and the current time
            // in milliseconds for the timestamp.
            mFragment = ShareFragment3.newInstance(getIntent().getIntExtra("extra.aqs", -1),
                    getIntent().getDoubleExtra("extra.lat", -1000.0), getIntent().getDoubleExtra("extra.lon", -1000.0),
                    getIntent().getIntExtra("extra.zoom", 16), getIntent().getLongExtra("extra.ts", new Date().getTime()));
            transaction.add(R.id.fragment, mFragment, "share");
            transaction.commit();
        } else {
            mFragment = (ShareFragment3) getFragmentManager().findFragmentByTag("share");
        }
    }

    @Override public void onTouchUp() {

    }

    @Override public void onTouchDown() {

    }
}
