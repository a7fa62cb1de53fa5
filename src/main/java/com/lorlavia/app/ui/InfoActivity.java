/*
 * Shows one of three kinds of information screen, picked by the integer "extra.type" passed in the
 * intent. Types 0, 1 and 2 open a three-page ViewPager with back and forward buttons, and pageType
 * then holds the index of the visible page. Types 100 and 102 show an InfoFragment under a fixed
 * title. Any other value shows a ShareFragment under the about title. getLayoutId and onCreate
 * both branch on pageType, so the layout they pick and the views onCreate looks up stay in step.
 */
package com.lorlavia.app.ui;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;
import androidx.viewpager.widget.ViewPager;

import com.lorlavia.app.R;
import com.lorlavia.app.TheApp;
import com.lorlavia.app.storage.GeneralPreferences;
import com.lorlavia.app.ui.dashboard.InfoFragment;
import com.lorlavia.app.ui.dashboard.InfoPageFragment;
import com.lorlavia.app.ui.dashboard.ShareFragment;

public class InfoActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Holds the screen type from the intent. In pager mode it becomes the current page index, 0 to
     * 2, which the buttons and onPageSelected keep equal to the pager's position.
     */
    private int pageType;

    private ViewPager pager;
    private View forwardButton;
    private View backButton;

    // The first page has no "back", the last page has no "forward"
    private void updateButtonStates() {
        // Disabled buttons are dimmed to half alpha. For example, page 1 enables both buttons at
        // full opacity. A value outside 0..2 leaves both buttons as they were.
        switch (pageType) {
            case 0:
                forwardButton.setEnabled(true);
                forwardButton.setAlpha(1.0f);
                backButton.setEnabled(false);
                backButton.setAlpha(0.5f);
                break;
            case 1:
                forwardButton.setEnabled(true);
                forwardButton.setAlpha(1.0f);
                backButton.setEnabled(true);
                backButton.setAlpha(1.0f);
                break;
            case 2:
                forwardButton.setEnabled(false);
                forwardButton.setAlpha(0.5f);
                backButton.setEnabled(true);
                backButton.setAlpha(1.0f);
                break;
        }
    }

    /**
     * Builds an InfoPageFragment for each position. The count of 3 must match the highest page
     * index, 2, that updateButtonStates handles.
     */
    private static class RecommendPagerAdapter extends FragmentPagerAdapter {

        public RecommendPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public androidx.fragment.app.Fragment getItem(int position) {
            return InfoPageFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            return 3;
        }
    }

    @Override
    protected int getLayoutId() {
        // Only the recommend layout contains the pager and the back and forward buttons that
        // onCreate looks up for types 0 to 2. Every other type gets the single-fragment layout.
        if (pageType == 0 || pageType == 1 || pageType == 2) {
            return R.layout.activity_recommend;
        } else {
            return R.layout.activity_info;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                // Each button is enabled only when a neighbouring page exists, so the index stays
                // within 0..2. onPageSelected then sets the same value and refreshes the buttons.
                pageType--;
                pager.setCurrentItem(pageType, true);
                break;
            case R.id.btn_forward:
                pageType++;
                pager.setCurrentItem(pageType, true);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate so pageType already holds the requested type if the base
        // setup calls getLayoutId.
        pageType = getIntent().getIntExtra("extra.type", 0);
        super.onCreate(savedInstanceState);
        setupCloseButton();
        if (pageType == 0 || pageType == 1 || pageType == 2) {
            pager = findViewById(R.id.pager_recommend_fragment);
            pager.setAdapter(new RecommendPagerAdapter(getSupportFragmentManager()));

            backButton = findViewById(R.id.btn_back);
            forwardButton = findViewById(R.id.btn_forward);
            backButton.setOnClickListener(this);
            forwardButton.setOnClickListener(this);
            pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }

                @Override
                public void onPageSelected(int position) {
                    // Swipes land here too, so pageType follows the pager whether the page changed
                    // by gesture or by button.
                    pageType = position;
                    updateButtonStates();
                }
            });
            // For type 0 the pager already sits on that page, so no selection callback may fire.
            // That is why the buttons are set explicitly afterwards.
            pager.setCurrentItem(pageType, true);
            updateButtonStates();
        } else if (pageType == 100 || pageType == 102) {
            // Type 102 passes the stored AQI mode; type 100 passes 0.
            InfoFragment infoFragment = InfoFragment.newInstance(
                    getIntent().getIntExtra("extra.headerId", 0),
                    pageType == 102 ? GeneralPreferences.getAqiMode() : 0);
            TextView title = findViewById(R.id.title);
            title.setText(TheApp.getAppContext().getResources().getString(R.string.label_information_title));
            View right = findViewById(R.id.btn_right);
            right.setVisibility(View.INVISIBLE);

            // After recreation the fragment manager restores the added fragment, so it is added
            // only on first creation to avoid a second copy.
            if (savedInstanceState == null) {
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();

                fragmentTransaction.add(R.id.fragment, infoFragment);

                fragmentTransaction.commit();
            }
        } else {
            Fragment shareFragment = ShareFragment.newInstance();
            ImageView right = findViewById(R.id.btn_right);
            right.setVisibility(View.VISIBLE);
            right.setImageResource(R.drawable.ic_share);
            // The handler calls share on the fragment instance created just above.
            right.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (shareFragment != null) {
                        ((ShareFragment) shareFragment).share();
                    }
                }
            });
            ImageView left = findViewById(R.id.btn_left);
            Drawable backIcon = VectorDrawableCompat.create(TheApp.getAppContext().getResources(), R.drawable.back, null);
            left.setImageDrawable(backIcon);
            TextView title = findViewById(R.id.title);
            title.setText(TheApp.getAppContext().getResources().getString(R.string.label_settings_about));
            right = findViewById(R.id.btn_right);
            right.setVisibility(View.INVISIBLE);

            // As in the info branch, adding only when there is no saved state keeps a restored
            // fragment from being duplicated.
            if (savedInstanceState == null) {
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();

                fragmentTransaction.add(R.id.fragment, shareFragment);

                fragmentTransaction.commit();
            }
        }
    }
}
