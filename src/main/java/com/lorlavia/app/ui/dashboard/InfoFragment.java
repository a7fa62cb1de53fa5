/*
 * Builds a scrolling screen that explains air quality levels, adding a header and then one row per
 * level into a vertical container inside the ScrollView. The aqiMode argument picks the text
 * source: 0 uses the fixed resource-id tables in this class, and a positive value picks a country
 * suffix from countryCodes and looks up titles, values and descriptions by resource name at run
 * time. onCreate must read aqiMode before onCreateView builds the views, and onActivityCreated,
 * which runs after the views exist, can scroll to a tagged header once layout happens. The value
 * views of the PM rows are kept in levelValueViews, so the PM size selector can rewrite their
 * ranges in place.
 */
package com.lorlavia.app.ui.dashboard;

import android.app.Fragment;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lorlavia.app.R;
import com.lorlavia.app.TheApp;
import com.lorlavia.app.storage.GeneralPreferences;
import com.lorlavia.app.utils.AirQualityUtils;

import java.util.ArrayList;

@SuppressWarnings("ResourceType")
public class InfoFragment extends Fragment {

    /**
     * Each row is {title, description} for one section, and row order must match levelTables,
     * because onCreateView indexes both with the same headerIndex.
     */
    private final static int[][] headers = {{R.string.label_air_quality_score_title, R.string.label_info_air_quality_desc}, {R.string.label_info_voc, R.string.label_info_voc_desc},
            {R.string.label_info_pm_title, R.string.label_info_pm_section1}};

    /**
     * Each row is {name, description, value}. With only three entries no unit is shown, since
     * onCreateView adds a unit view only when a row has more than three entries.
     */
    private final static int[][] airQualityLevels = {{R.string.info_label_level_1, R.string.label_info_air_quality1, R.string.label_info_air_quality1_1}, {R.string.info_label_level_2, R.string.label_info_air_quality2, R.string.label_info_air_quality2_1},
            {R.string.info_label_level_3, R.string.label_info_air_quality3, R.string.label_info_air_quality3_1}, {R.string.info_label_level_4, R.string.label_info_air_quality4, R.string.label_info_air_quality4_1},
            {R.string.info_label_level_5, R.string.label_info_air_quality5, R.string.label_info_air_quality5_1}};

    /**
     * The index is the aqiMode value. Mode 0 uses the built-in tables, and mode 1, for example,
     * appends "us" to resource names such as label_aqi_title_us. A mode at or beyond the array
     * length throws ArrayIndexOutOfBoundsException.
     */
    public final static String[] countryCodes = {"aqs", "us", "eu", "uk", "cn", "ca", "au", "kr", "sg", "hk", "in"};

    /**
     * Rows are {name, description, value, unit}, and the fourth entry makes onCreateView show the
     * unit view.
     */
    private final static int[][] vocLevels = {{R.string.label_voc_level_1, R.string.label_info_voc1, R.string.label_info_voc1_1, R.string.voc_measure},
            {R.string.label_voc_level_2, R.string.label_info_voc2, R.string.label_info_voc2_1, R.string.voc_measure},
            {R.string.label_voc_level_3, R.string.label_info_voc3, R.string.label_info_voc3_1, R.string.voc_measure},
            {R.string.label_voc_level_4, R.string.label_info_voc4, R.string.label_info_voc4_1, R.string.voc_measure},
            {R.string.label_voc_level_5, R.string.label_info_voc5, R.string.label_info_voc5_1, R.string.voc_measure}};

    /**
     * The value entry is only the first text shown, because the PM selector then replaces each
     * row's value with an entry from one of the range arrays below.
     */
    private final static int[][] pmLevels = {{R.string.label_info_pm_level1_name, R.string.label_info_pm_level1_desc, R.string.label_ver_na, R.string.label_um_m3},
            {R.string.label_info_pm_level2_name, R.string.label_info_pm_level2_desc, R.string.label_ver_na, R.string.label_um_m3},
            {R.string.label_info_pm_level3_name, R.string.label_info_pm_level3_desc, R.string.label_ver_na, R.string.label_um_m3},
            {R.string.label_info_pm_level4_name, R.string.label_info_pm_level4_desc, R.string.label_ver_na, R.string.label_um_m3},
            {R.string.label_info_pm_level5_name, R.string.label_info_pm_level5_desc, R.string.label_ver_na, R.string.label_um_m3}};

    /**
     * Each range array has five entries, one per pmLevels row in order. The selector writes entry
     * i to the i-th collected value view, so the lengths must agree.
     */
    private final static int[] pm1Ranges = {R.string.level_pm1_range_good, R.string.level_pm1_range_moderate, R.string.level_pm1_range_high, R.string.level_pm1_range_very_high,
            R.string.level_pm1_range_hazardous};
    private final static int[] pm25Ranges = {R.string.level_pm25_range_good, R.string.level_pm25_range_moderate, R.string.level_pm25_range_high, R.string.level_pm25_range_very_high,
            R.string.level_pm25_range_hazardous};
    private final static int[] pm10Ranges = {R.string.level_pm10_range_good, R.string.level_pm10_range_moderate, R.string.level_pm10_range_high, R.string.level_pm10_range_very_high,
            R.string.level_pm10_range_hazardous};

    /**
     * Indexed by headerIndex: 0 is air quality, 1 is VOC and 2 is PM.
     */
    private final static int[][][] levelTables = new int[][][]{airQualityLevels, vocLevels, pmLevels};

    /**
     * The inflated root view; container is the layout inside it that holds the headers and rows.
     */
    private ScrollView scrollView;
    private LinearLayout container;
    /**
     * 0 selects the built-in tables, and any other value is an index into countryCodes.
     */
    private int aqiMode;
    /**
     * Value TextViews of the PM rows in display order. It is cleared at each onCreateView so a
     * rebuilt view does not keep rows from an earlier one.
     */
    private ArrayList<TextView> levelValueViews = new ArrayList<>();
    /**
     * Explanation text in the PM selector view, swapped for each PM size in built-in mode and
     * hidden in country mode.
     */
    private TextView pmDescription;

    /**
     * headerId picks the section to scroll to. Values 1 and 2 match the tags set in onCreateView,
     * and 0 scrolls nowhere.
     */
    public static InfoFragment newInstance(int headerId, int aqiMode) {
        InfoFragment fragment = new InfoFragment();
        Bundle args = new Bundle();
        args.putInt("arg.headerId", headerId);
        args.putInt("arg.aqi_mode", aqiMode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final int headerId = getArguments().getInt("arg.headerId");
        // Header 0 never gets a tag, so only positive ids can match.
        if (headerId > 0) {
            // Scroll to the requested header once the layout is ready
            container.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // Looks for the child tagged "header"+headerId, for example "header2" for the
                    // PM section, and scrolls so that its top sits at the top of the viewport.
                    for (int i = 0; i < container.getChildCount(); i++) {
                        View view = container.getChildAt(i);
                        if (TextUtils.equals((String) view.getTag(), "header" + headerId)) {
                            scrollView.scrollTo(0, view.getTop());
                            break;
                        }
                    }
                    // The listener removes itself after the first layout change, whether or not a
                    // match was found, so later relayouts do not move the scroll position again.
                    container.removeOnLayoutChangeListener(this);
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read here because onCreateView, which runs after onCreate, depends on it.
        aqiMode = getArguments().getInt("arg.aqi_mode");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_info, container, false);
        scrollView = (ScrollView) v;
        levelValueViews.clear();
        this.container = v.findViewById(R.id.linear_layout);
        int headerIndex = 0;
        for (int[] headerKeys : headers) {
            // In country mode the loop stops before the VOC section, so only the air quality
            // section is built.
            if(aqiMode > 0 && headerIndex == 1) {
                break;
            }
            // The PM section is added only on hardware version four or in demo mode; otherwise the
            // loop ends after VOC.
            if(headerIndex == 2 && !GeneralPreferences.isHwVersionFour() && ! GeneralPreferences.isDemoMode()) {
                break;
            }

            View header = inflater.inflate(R.layout.item_info_header, this.container, false);
            // The tags "header1" and "header2" let onActivityCreated find these headers for
            // scrolling.
            if (headerIndex > 0)
                header.setTag("header" + headerIndex);

            TextView headerText = header.findViewById(R.id.text_label);
            if (aqiMode == 0) {
                headerText.setText(TheApp.getAppContext().getResources().getString(headerKeys[0]));
            } else if (headerIndex == 0) {
                // The title comes from a string named with the country suffix. getIdentifier
                // returns 0 when no such string exists, and the layout's own text is then kept.
                int aqiTitleId = TheApp.getAppContext().getResources().getIdentifier("label_aqi_title_" + countryCodes[aqiMode], "string", TheApp.getAppContext().getPackageName());
                if (aqiTitleId > 0) {
                    headerText.setText(TheApp.getAppContext().getResources().getString(aqiTitleId));
                }
            } else if(headerIndex == 2){
                headerText.setText(R.string.label_info_pm_title_aqi);
            }

            // Only the first header gets extra space above it.
            if (headerIndex == 0) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) headerText.getLayoutParams();
                params.setMargins(0, (int) TheApp.getAppContext().getResources().getDimension(R.dimen.info_header_margin_top), 0, 0);
                header.setLayoutParams(params);
            }

            TextView descriptionText = header.findViewById(R.id.text_info);
            // In built-in mode descriptions may hold HTML markup and are parsed with
            // Html.fromHtml. In country mode only the first section keeps a fixed description, and
            // the others hide it.
            if (aqiMode == 0) {
                descriptionText.setText(Html.fromHtml(TheApp.getAppContext().getResources().getString(headerKeys[1])));
            } else if (headerIndex == 0) {
                descriptionText.setText(R.string.label_info_air_quality_desc_aqi);
            } else {
                descriptionText.setVisibility(View.GONE);
            }
            this.container.addView(header);

            RadioGroup radioGroup = null;
            if (headerIndex == 2) {
                // The PM section gets an extra view holding the PM size selector and its
                // explanation, placed between the PM header and its level rows.
                View pmHeader = inflater.inflate(R.layout.item_info_header_pm, this.container, false);
                radioGroup = pmHeader.findViewById(R.id.pm_selector);
                pmDescription = pmHeader.findViewById(R.id.text_info);
                radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        // Reads the group's current checked id to pick a description and a range
                        // array; the default branch covers PM1.
                        if (aqiMode == 0) {
                            int[] ranges;
                            switch (group.getCheckedRadioButtonId()) {
                                case R.id.filter_pm25:
                                    pmDescription.setText(Html.fromHtml(TheApp.getAppContext().getString(R.string.label_info_pm_section3)));
                                    ranges = pm25Ranges;
                                    break;
                                case R.id.filter_pm10:
                                    pmDescription.setText(Html.fromHtml(TheApp.getAppContext().getString(R.string.label_info_pm_section2)));
                                    ranges = pm10Ranges;
                                    break;
                                default:
                                    pmDescription.setText(Html.fromHtml(TheApp.getAppContext().getString(R.string.label_info_pm_section4)));
                                    ranges = pm1Ranges;
                                    break;
                            }
                            // Relies on levelValueViews holding exactly the PM rows, added in
                            // level order below, so row i gets ranges[i].
                            int i = 0;
                            for (TextView levelValue : levelValueViews) {
                                levelValue.setText(ranges[i++]);
                            }
                        } else {
                            pmDescription.setVisibility(View.GONE);
                            int resourceId;
                            // Any choice other than PM10 loads the PM2.5 ranges named with the
                            // country suffix. If that array resource is missing, the values stay
                            // as they are.
                            if (group.getCheckedRadioButtonId() != R.id.filter_pm10) {
                                resourceId = TheApp.getAppContext().getResources().getIdentifier("level_aqi_pm25_levels_" + countryCodes[aqiMode], "array", TheApp.getAppContext().getPackageName());
                            } else {
                                resourceId = TheApp.getAppContext().getResources().getIdentifier("level_aqi_pm10_levels_" + countryCodes[aqiMode], "array", TheApp.getAppContext().getPackageName());
                            }
                            if(resourceId > 0) {
                                String[] ranges = TheApp.getAppContext().getResources().getStringArray(resourceId);
                                int i = 0;
                                for (TextView levelValue : levelValueViews) {
                                    levelValue.setText(ranges[i++]);
                                }
                            }
                        }
                    }
                });
                // PM1 is not offered in country mode.
                if(aqiMode > 0) {
                    pmHeader.findViewById(R.id.filter_pm1).setVisibility(View.GONE);
                }
                this.container.addView(pmHeader);
            }

            if (aqiMode == 0) {
                int levelIndex = 0;
                // Each row gets its name, description and value. The value colour comes from the
                // current mode's palette at the row's position, so the palette needs at least as
                // many entries as the table has levels.
                for (int[] level : levelTables[headerIndex]) {
                    View levelView = inflater.inflate(R.layout.item_info_level, this.container, false);
                    TextView levelText = levelView.findViewById(R.id.text_level);
                    levelText.setText(TheApp.getAppContext().getResources().getString(level[0]));
                    TextView levelValueText = levelView.findViewById(R.id.text_level_value);
                    levelValueText.setTextColor(AirQualityUtils.palettes[aqiMode][levelIndex]);
                    levelValueText.setText(TheApp.getAppContext().getResources().getString(level[2]));
                    TextView levelDescriptionText = levelView.findViewById(R.id.text_level_description);
                    levelDescriptionText.setText(TheApp.getAppContext().getResources().getString(level[1]));
                    if (level.length > 3) {
                        TextView levelUnit = levelView.findViewById(R.id.text_level_value_units);
                        levelUnit.setText(TheApp.getAppContext().getResources().getString(level[3]));
                        levelUnit.setVisibility(View.VISIBLE);
                    }
                    levelIndex++;
                    // Only PM rows are collected, because only those are rewritten by the
                    // selector.
                    if (headerIndex == 2) {
                        levelValueViews.add(levelValueText);
                    }
                    this.container.addView(levelView);
                }
            } else {
                // Three arrays are looked up by name for the chosen country: level titles, values
                // and optional descriptions. The titles set the row count, so the values and the
                // palette need at least as many entries.
                int levelTitlesId = TheApp.getAppContext().getResources().getIdentifier("label_aqi_level_" + countryCodes[aqiMode], "array", TheApp.getAppContext().getPackageName());
                int levelValuesId = TheApp.getAppContext().getResources().getIdentifier("label_aqi_info_levels_" + countryCodes[aqiMode], "array", TheApp.getAppContext().getPackageName());
                int levelDescriptionsId = TheApp.getAppContext().getResources().getIdentifier("label_aqi_info_" + countryCodes[aqiMode], "array", TheApp.getAppContext().getPackageName());
                String[] levelTitles = TheApp.getAppContext().getResources().getStringArray(levelTitlesId);
                String[] levelValues = TheApp.getAppContext().getResources().getStringArray(levelValuesId);
                // Descriptions are optional, and when the array is absent each row hides its
                // description view.
                String[] levelDescriptions = levelDescriptionsId > 0 ? TheApp.getAppContext().getResources().getStringArray(levelDescriptionsId) : null;
                int levelIndex = 0;
                for (String title : levelTitles) {
                    View levelView = inflater.inflate(R.layout.item_info_level, this.container, false);
                    TextView levelText = levelView.findViewById(R.id.text_level);
                    levelText.setText(title);
                    TextView levelValueText = levelView.findViewById(R.id.text_level_value);
                    levelValueText.setTextColor(AirQualityUtils.palettes[aqiMode][levelIndex]);
                    levelValueText.setText(levelValues[levelIndex]);
                    TextView levelDescriptionText = levelView.findViewById(R.id.text_level_description);
                    if(levelDescriptions != null) {
                        levelDescriptionText.setText(levelDescriptions[levelIndex]);
                    } else {
                        levelDescriptionText.setVisibility(View.GONE);
                    }
                    if (headerIndex == 2) {
                        // PM rows always show the microgram-per-cubic-metre unit and are collected
                        // for the selector.
                        TextView levelUnit = levelView.findViewById(R.id.text_level_value_units);
                        levelUnit.setText(R.string.label_um_m3);
                        levelUnit.setVisibility(View.VISIBLE);
                        levelValueViews.add(levelValueText);
                    }
                    this.container.addView(levelView);
                    levelIndex++;
                }
            }
            // The check runs after the rows are added, so the change listener it triggers finds
            // every value view and fills in the ranges. PM2.5 is the default in country mode and
            // PM1 in built-in mode.
            if (headerIndex == 2) {
                if(aqiMode > 0) {
                    radioGroup.check(R.id.filter_pm25);
                } else {
                    radioGroup.check(R.id.filter_pm1);
                }
            }
            headerIndex++;
        }

        return v;
    }
}
