/*
 * Shows a recommendations page for one device type: a header image, a title, a description and
 * lists of tips taken from string arrays. onCreateView reads the type, picks resources for type 1,
 * type 2 or any other value, and inflates a content layout whose first_block, second_block and
 * btn_more views it keeps. onActivityCreated runs after onCreateView and fills those blocks
 * through addRecommendationItems, using the stored inflater and type. Demo mode swaps each
 * resource for a demo variant, fills only the first block and makes the more button open an
 * upgrade page.
 */
package com.lorlavia.app.ui.dashboard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lorlavia.app.R;
import com.lorlavia.app.TheApp;
import com.lorlavia.app.actions.IntentFactory;
import com.lorlavia.app.storage.GeneralPreferences;
import com.lorlavia.app.ui.BaseActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

public class InfoPageFragment extends Fragment {

    private View moreButton;
    private LinearLayout firstBlock;
    private LinearLayout secondBlock;
    /**
     * Inflater kept from onCreateView for use by addRecommendationItems.
     */
    private LayoutInflater inflater;
    private WeakReference<BaseActivity> activityRef;

    /**
     * Clears the parent first, so refilling does not duplicate rows, then inflates one row per
     * string in order. Demo mode uses the demo row layout; otherwise type 0 uses item_recommend
     * and any other type uses item_recommend_pm.
     */
    private void addRecommendationItems(ArrayList<String> strings, LinearLayout parent) {
        int itemRes = GeneralPreferences.isDemoMode() ? R.layout.item_recommend_demo : (type == 0 ? R.layout.item_recommend : R.layout.item_recommend_pm);
        parent.removeAllViews();
        for (String recommendString : strings) {
            LinearLayout item = (LinearLayout) inflater.inflate(itemRes, parent, false);
            TextView recommendTextView = item.findViewById(R.id.text);
            recommendTextView.setText(recommendString);
            parent.addView(item);
        }
    }

    private void showUpgradeMessage(View view) {
        int resId;
        // Type 1 opens url_demo_pro, type 2 opens url_demo_plus and any other type opens
        // url_demo_mask, in a tab titled with the app name.
        switch (type) {
            case 1:
                resId = R.string.url_demo_pro;
                break;
            case 2:
                resId = R.string.url_demo_plus;
                break;
            default:
                resId = R.string.url_demo_mask;
                break;
        }
        IntentFactory.openUrlInTab(getActivity(),
                TheApp.getAppContext().getResources().getString(R.string.app_name),
                TheApp.getAppContext().getString(resId),
                -1);
    }

    /**
     * Set in onCreateView from "arg.type"; the methods above read it only after that.
     */
    private int type;

    public static InfoPageFragment newInstance(int type) {
        InfoPageFragment infoPageFragment = new InfoPageFragment();
        Bundle args = new Bundle();
        args.putInt("arg.type", type);
        infoPageFragment.setArguments(args);
        return infoPageFragment;
    }

    // Fills the recommendation blocks once the views have been created.
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activityRef = new WeakReference<>((BaseActivity) getActivity());
        if (GeneralPreferences.isDemoMode()) {
            int resId;
            // In demo mode type 1 gets the pro array and every other type, 0 and 2 included, gets
            // the plus array.
            switch (type) {
                case 1:
                    resId = R.array.recommend_demo_pro_array;
                    break;
                default:
                    resId = R.array.recommend_demo_plus_array;
            }
            ArrayList<String> demoStrings = new ArrayList<>(java.util.Arrays.asList(TheApp.getAppContext().getResources().getStringArray(resId)));
            // Only the first block is filled in demo mode, and only if the content layout has one.
            if (firstBlock != null) {
                addRecommendationItems(demoStrings, firstBlock);
            }
            moreButton.setOnClickListener(this::showUpgradeMessage);
        } else {
            // Type 0, and any value other than 1 or 2, keeps the household and other arrays; type
            // 1 gets outdoors and indoors, type 2 low and high.
            int first = R.array.recommend_household_array;
            int second = R.array.recommend_other_array;
            switch (type) {
                case 1:
                    first = R.array.recommend_outdoors_array;
                    second = R.array.recommend_indoors_array;
                    break;
                case 2:
                    first = R.array.recommend_low_array;
                    second = R.array.recommend_high_array;
                    break;
            }
            ArrayList<String> firstStrings = new ArrayList<>(java.util.Arrays.asList(TheApp.getAppContext().getResources().getStringArray(first)));
            ArrayList<String> secondStrings = new ArrayList<>(java.util.Arrays.asList(TheApp.getAppContext().getResources().getStringArray(second)));
            addRecommendationItems(firstStrings, firstBlock);
            addRecommendationItems(secondStrings, secondBlock);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The type is read here, before onActivityCreated uses it; newInstance must have supplied
        // the arguments.
        type = getArguments().getInt("arg.type");
        View view = inflater.inflate(R.layout.fragment_recommendations, container, false);
        ImageView imageView = view.findViewById(R.id.imageView);
        TextView title = view.findViewById(R.id.title_recommend);
        TextView desc = view.findViewById(R.id.recommend_desc);
        int recommendBackgroundResource;
        int titleStringResource;
        int descStringResource;
        int contentLayoutRes;
        boolean isDemo = GeneralPreferences.isDemoMode();
        // These defaults cover type 0 and any unknown type. The switch overrides all four choices
        // for types 1 and 2, each taking a demo or regular variant.
        recommendBackgroundResource = isDemo ? R.drawable.recommend_demo_mask : R.drawable.recommend_background_voc;
        titleStringResource = isDemo ? R.string.recommend_demo_mask_title : R.string.widget_recommendations_voc_desc;
        descStringResource = isDemo ? R.string.recommend_demo_mask_1 : R.string.recommend_1;
        contentLayoutRes = isDemo ? R.layout.layout_recommend_mask : R.layout.layout_recommend_voc;
        switch (type) {
            case 1:
                recommendBackgroundResource = isDemo ? R.drawable.recommend_demo_pro : R.drawable.recommend_background_pm;
                titleStringResource = isDemo? R.string.recommend_demo_pro_title : R.string.widget_recommendations_pm_desc;
                descStringResource = isDemo? R.string.recommend_demo_pro_1 : R.string.recommend_1_pm;
                contentLayoutRes = isDemo? R.layout.layout_recommend_pro : R.layout.layout_recommend_pm;
                break;
            case 2:
                recommendBackgroundResource = isDemo ? R.drawable.recommend_demo_plus : R.drawable.recommend_background_hum;
                titleStringResource = isDemo ? R.string.recommend_demo_plus_title : R.string.widget_recommendations_hum_desc;
                descStringResource = isDemo ? R.string.recommend_demo_plus_1 : R.string.recommend_1_hum;
                contentLayoutRes = isDemo ? R.layout.layout_recommend_plus : R.layout.layout_recommend_hum;
                break;
            default:
                break;
        }
        imageView.setBackgroundResource(recommendBackgroundResource);
        title.setText(TheApp.getAppContext().getResources().getString(titleStringResource));
        desc.setText(TheApp.getAppContext().getResources().getString(descStringResource));

        LinearLayout recommendLayout = view.findViewById(R.id.recommend_linear);
        // Inflated without attaching so the layout params come from recommendLayout, then added by
        // hand. The blocks and the button are looked up inside this content view.
        View contentLayout = inflater.inflate(contentLayoutRes, recommendLayout, false);
        recommendLayout.addView(contentLayout);
        firstBlock = contentLayout.findViewById(R.id.first_block);
        secondBlock = contentLayout.findViewById(R.id.second_block);
        moreButton = contentLayout.findViewById(R.id.btn_more);
        this.inflater = inflater;
        return view;
    }
}
