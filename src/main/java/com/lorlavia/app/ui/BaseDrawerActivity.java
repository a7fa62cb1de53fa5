/*
 * Builds the left navigation drawer. buildNavItems picks item ids 0 to 9 from stored preferences
 * and the elapsed time since first run, and populateNavItems inflates one view per id into two
 * lists. A tap closes the drawer and then calls the overridable onNavItemAction after a delay.
 * When hasDrawer is true, onPostCreate runs the build, fades the main content in, wires the burger
 * button and sets the title from getTitleRes. On top of the base dialog handling it adds codes
 * 100, 6008 and 2222, plus a firmware-outdated check and launchers for the support and
 * firmware-update screens.
 */
package com.lorlavia.app.ui;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.lorlavia.app.R;
import com.lorlavia.app.TheApp;
import com.lorlavia.app.actions.IntentFactory;
import com.lorlavia.app.data.FirmwareVersion;
import com.lorlavia.app.storage.GeneralPreferences;
import com.lorlavia.app.ui.dashboard.SettingsFragment;
import com.lorlavia.app.ui.dialog.DialogResultListener;
import com.lorlavia.app.utils.AnalyticsEvents;
import com.lorlavia.app.utils.MenuItem;
import com.lorlavia.app.utils.SocialLinks;

import java.util.ArrayList;

/**
 * A class that implements sliding drawer.
 */
public abstract class BaseDrawerActivity extends BaseActivity implements DialogResultListener, DrawerLayout.DrawerListener {
    /**
     * Assigned in buildNavItems; closeDrawer, the burger button and onNavItemSelected all use it,
     * so they depend on a build having run first.
     */
    protected DrawerLayout drawerLayout;
    private TextView supportLabel;
    /**
     * Holds one view per entry of navItemIds, in the same order, and is recreated on every
     * populate.
     */
    protected View[] navItemViews = null;

    /**
     * Item ids in display order. Each id indexes the label table in createNavItem, and ids above 6
     * go to the second list with the small layout.
     */
    protected ArrayList<Integer> navItemIds = new ArrayList();

    /**
     * Created with the looper of the constructing thread; it runs the delayed navigation actions.
     */
    protected Handler handler = new Handler();

    /**
     * Populates the navigation drawer with the appropriate items.
     */
    private void populateNavItems() {
        ViewGroup navDrawerItems = findViewById(R.id.navdrawer_items_list);
        ViewGroup navDrawerItems2 = findViewById(R.id.navdrawer_items_list2);
        // If either container is missing from the layout, nothing is rebuilt and navItemViews
        // keeps its previous value.
        if (navDrawerItems == null || navDrawerItems2 == null) {
            return;
        }
        navItemViews = new View[navItemIds.size()];
        navDrawerItems.removeAllViews();
        navDrawerItems2.removeAllViews();
        int i = 0;
        // Example: ids 0, 1, 2, 3, 4, 6, 7, 8, 9 put 0 to 4 and 6 in the first list, and 7, 8 and
        // 9 in the second.
        for (int itemId : navItemIds) {
            navItemViews[i] = createNavItem(itemId, navDrawerItems);
            if (itemId > 6) {
                navDrawerItems2.addView(navItemViews[i]);
            } else {
                navDrawerItems.addView(navItemViews[i]);

            }
            ++i;
        }

        findViewById(R.id.close_btn).setOnClickListener((v) -> closeDrawer(v));
    }

    private void closeDrawer(View v) {
        drawerLayout.closeDrawer(GravityCompat.START);
    }

    private void onInstagramClicked(View v) {
        AnalyticsEvents.logMenuClick(MenuItem.INSTAGRAM);
        SocialLinks.openInstagram(this);
    }

    private void onTwitterClicked(View v) {
        AnalyticsEvents.logMenuClick(MenuItem.TWITTER);
        SocialLinks.openTwitter(this);
    }

    private void onYoutubeClicked(View v) {
        AnalyticsEvents.logMenuClick(MenuItem.YOUTUBE);
        SocialLinks.openYoutube(this);
    }

    private void onFacebookClicked(View v) {
        AnalyticsEvents.logMenuClick(MenuItem.FACEBOOK);
        SocialLinks.openFacebook(this);
    }

    /**
     * Creates a new nav drawer item view to represent an item with the given ID.
     */
    private View createNavItem(final int itemId, ViewGroup root) {
        getMenuRes();
        // Ids 7, 8 and 9 use the small item layout, matching the second list they are added to.
        int layoutToInflate = itemId > 6 ? R.layout.navdrawer_item_small : R.layout.navdrawer_item;
        View itemView = getLayoutInflater().inflate(layoutToInflate, root, false);

        TextView labelView = itemView.findViewById(R.id.text);
        // Array position equals item id, so its order must match the ids added in buildNavItems.
        // Only label 0 varies: the VOC-with-PM text for hardware version four or no device.
        final int[] navItemNames = new int[]{GeneralPreferences.isHwVersionFour() || GeneralPreferences.isWithoutDevice() ? R.string.navdrawer_item_voc_pm : R.string.navdrawer_item_voc, R.string.barometer_title,
                R.string.navdrawer_item_temperature, R.string.navdrawer_item_map, R.string.navdrawer_item_info,
                R.string.label_add_device, R.string.navdrawer_item_settings, R.string.navdrawer_item_blog, R.string.navdrawer_item_rate,
                R.string.navdrawer_item_support_zero};

        // Ids outside 0 to 9 give 0, which leaves the label with its layout text.
        int labelRes = itemId < 0 || itemId >= navItemNames.length ? 0 : navItemNames[itemId];

        if (labelRes > 0 && labelView != null) {
            labelView.setText(TheApp.getAppContext().getString(labelRes));
            // Item 5, which is only added when there is no device, is drawn in the tomato colour.
            if (itemId == 5) {
                labelView.setTextColor(TheApp.getAppContext().getResources().getColor(R.color.tomato));
            }
        }

        if (itemId == 9) {
            supportLabel = labelView;
        }

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onNavItemSelected(itemId);
            }
        });

        return itemView;
    }

    private void onNavItemSelected(final int itemId) {
        // The drawer starts closing at once, and the item's action runs 250 ms later through the
        // handler.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                onNavItemAction(itemId);
            }
        }, 250);

        // close the drawer
        drawerLayout.closeDrawer(GravityCompat.START);
    }

    /**
     * Empty hook that subclasses override to act on a chosen item id.
     */
    protected void onNavItemAction(int itemId) {

    }

    @Override
    public void onConfirm(int requestCode, Object object) {
        switch (requestCode) {
            // Code 100 is handled here, so the base mapping of 100 to info subtab 1 is never
            // reached from drawer screens.
            case 100:
                openSupport();
                break;
            case 6008:
                // The object must be an Integer; afterwards the list is rebuilt so it reflects the
                // current preferences.
                IntentFactory.handleChoice(this, (Integer) object);
                buildNavItems(true);
                break;

            default:
                super.onConfirm(requestCode, object);
                break;
        }
    }

    @Override
    public void onCancel(int requestCode, Object object) {
        // Only 2222 is acted on, with the object as the String for the share intent. Other codes
        // do nothing here, because super.onCancel is not called.
        switch (requestCode) {
            case 2222:
                startActivity(SettingsFragment.createShareIntent((String) object));

                break;
        }
    }

    protected abstract int getMenuRes();

    protected abstract int getTitleRes();

    public boolean isFirmwareOutdated() {
        FirmwareVersion fv = GeneralPreferences.getNewFirmware();
        String currentFw = GeneralPreferences.getCurrentFwVer();
        // Returns false when no new firmware is stored or the current version is empty. Otherwise
        // it compares case-insensitively: "V2.1" against "v2.1" counts as equal, so not outdated.
        return fv != null && !TextUtils.isEmpty(currentFw) && !TextUtils.equals(currentFw.toLowerCase(), fv.mVerStr.toLowerCase());
    }

    public void startFirmwareUpdate() {
        startActivity(IntentFactory.createFirmwareUpdateIntent());
    }

    public void openSupport() {
        startActivity(IntentFactory.createSupportIntent());
    }

    public void refreshNavItems() {
        buildNavItems(false);
    }

    public void buildNavItems(boolean force) {
        // Setup navigation drawer and other elements
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        this.drawerLayout = drawerLayout;
        drawerLayout.addDrawerListener(this);

        navItemIds.clear();

        // With no device, items 0 and 2 are left out and item 5 is added; item 1 appears only when
        // pressure use is allowed.
        if (!GeneralPreferences.isWithoutDevice())
            navItemIds.add(0);
        if (GeneralPreferences.canUsePressure()) {
            navItemIds.add(1);
        }
        if (!GeneralPreferences.isWithoutDevice())
            navItemIds.add(2);

        navItemIds.add(3);
        navItemIds.add(4);
        if(GeneralPreferences.isWithoutDevice()) {
            navItemIds.add(5);
        }
        navItemIds.add(6);
        navItemIds.add(7);

        // the rate item appears three days after the stored time
        if (System.currentTimeMillis() - GeneralPreferences.getFirstRunTime() >= 3 * 24 * 3600 * 1000) {
            navItemIds.add(8);
        }

        navItemIds.add(9);

        populateNavItems();

        // The social buttons are rebound on each build; each one logs its menu click and then
        // opens its link.
        findViewById(R.id.btn_instagram).setOnClickListener((v) -> onInstagramClicked(v));

        findViewById(R.id.btn_twitter).setOnClickListener((v) -> onTwitterClicked(v));

        findViewById(R.id.btn_youtube).setOnClickListener((v) -> onYoutubeClicked(v));

        findViewById(R.id.btn_fb).setOnClickListener((v) -> onFacebookClicked(v));
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // When hasDrawer returns false, all drawer setup is skipped and drawerLayout stays null.
        if (hasDrawer()) {
            refreshNavItems();

            View mainContent = findViewById(R.id.fragment);
            if (mainContent != null) {
                // Fades the content from alpha 0 to 1 over 300 ms.
                mainContent.setAlpha(0);
                mainContent.animate().alpha(1).setDuration(300);
            }

            // Setup burger button
            findViewById(R.id.btn_left).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    drawerLayout.openDrawer(GravityCompat.START);
                }
            });

            TextView titleView = findViewById(R.id.title);
            int titleRes = getTitleRes();

            // A titleRes of 0 or a missing title view leaves the title untouched.
            if (titleView != null && titleRes > 0) {
                titleView.setText(TheApp.getAppContext().getResources().getString(titleRes));
            }
        }
    }

    protected boolean hasDrawer() {
        return true;
    }

    @Override
    protected int getLayoutId() {
        // This layout must contain drawer_layout, both item lists, close_btn and the four social
        // buttons that buildNavItems looks up without null checks.
        return R.layout.activity_main;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onDrawerSlide(View view, float v) {

    }

    @Override
    public void onDrawerOpened(View view) {

    }

    @Override
    public void onDrawerClosed(View view) {

    }

    @Override
    public void onDrawerStateChanged(int i) {

    }
}
