/*
 * Abstract base for a screen that shares an air-quality score at a place and time. onCreateView
 * binds the views. onActivityCreated reads the score, coordinates, zoom and timestamp from the
 * arguments, starts a reverse-geocode lookup when a location is present, and lets the subclass
 * build its content through initContent. It then tints and fills the views. The share button logs
 * an analytics event and calls the subclass's startShare. ShareImageTask waits for a
 * subclass-supplied bitmap, draws a snapshot of the share card over it, saves a JPEG and opens a
 * share chooser through FileProvider.
 */
package com.lorlavia.app.ui.dashboard;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.lorlavia.app.R;
import com.lorlavia.app.TheApp;
import com.lorlavia.app.ui.dialog.DialogResultListener;
import com.lorlavia.app.utils.AirQualityUtils;
import com.lorlavia.app.utils.AnalyticsEvents;
import com.lorlavia.app.utils.MediaUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public abstract class ShareFragment2 extends BaseFragment implements DialogResultListener {

    protected Handler handler = new Handler();
    protected double latitude;
    protected double longitude;
    protected long timestamp;
    protected int zoom;
    protected int aqs;
    protected View rootView;
    protected View shareItem;
    protected TextView statusText;
    protected TextView addressText;
    protected TextView shareTimeText;
    protected Button shareButton;
    protected View mapPopup;
    protected View bottomView;
    protected TextView aqsValue;
    protected boolean shareInProgress;
    /**
     * Uses the default locale. The space in the output is what onActivityCreated splits on to put
     * the date and time on separate lines.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm");

    protected abstract void initContent(Bundle savedInstanceState);

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Bundle returns 0 for a missing key, so a missing latitude or longitude reads as 0.0, not
        // as the -1000 marker.
        aqs = getArguments().getInt("arg.aqs");
        latitude = getArguments().getDouble("arg.lat");
        longitude = getArguments().getDouble("arg.lon");
        zoom = getArguments().getInt("arg.zoom");
        timestamp = getArguments().getLong("arg.ts");

        // -1000 in either coordinate marks that there is no location, and the lookup is skipped.
        if (latitude != -1000 && longitude != -1000) {
            fetchAddress();
        }

        // The subclass runs after the arguments are read and before the views are tinted, so it
        // can rely on those fields.
        initContent(savedInstanceState);

        final int levelColor = AirQualityUtils.getAqiColorById(aqs);
        // SRC_ATOP paints the level color only where the background is opaque, so the shape is
        // kept and its color replaced.
        mapPopup.getBackground().setColorFilter(levelColor, PorterDuff.Mode.SRC_ATOP);
        aqsValue.setText(String.valueOf(aqs));
        aqsValue.setTextColor(levelColor);

        bottomView.getBackground().setColorFilter(levelColor, PorterDuff.Mode.SRC_ATOP);
        bottomView.setAlpha(0.9f);

        statusText.setText(TheApp.getAppContext().getString(R.string.label_level_aqs, AirQualityUtils.getAqiLevelName(aqs, false)));

        // The lookup's result is posted to this same UI thread, so it can only arrive after this
        // placeholder is set.
        addressText.setText(TheApp.getAppContext().getResources().getString(R.string.label_unknown_address));

        Date date = new Date();
        date.setTime(timestamp);

        String dateString = dateFormat.format(date);
        // The formatted value is split on whitespace: the first part becomes the top line and the
        // second part the bottom line.
        String datePart = dateString.split("\\s+")[0];
        String time = dateString.split("\\s+")[1];

        shareTimeText.setText(datePart + "\n" + time);

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsEvents.logShare(aqs);
                startShare();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_share, container, false);

        rootView = view;
        shareItem = view.findViewById(R.id.share_item);
        statusText = view.findViewById(R.id.status);
        addressText = view.findViewById(R.id.address);
        shareTimeText = view.findViewById(R.id.share_time);
        shareButton = view.findViewById(R.id.btn_share);
        mapPopup = view.findViewById(R.id.map_popup);
        bottomView = view.findViewById(R.id.bottom_view);

        // The score text is looked up inside the map popup, not the root view.
        aqsValue = mapPopup.findViewById(R.id.aqs_value);

        return view;
    }

    @Override
    public void onCancel(int requestCode, Object result) {
    }

    public abstract void startShare();

    protected void fetchAddress() {
        new LocationLookupTask().execute();
    }

    protected class LocationLookupTask extends AsyncTask<Void, Void, Address> {

        @Override
        protected Address doInBackground(Void... voids) {
            // Uses the configuration locale. An I/O error or out-of-range coordinates give a null
            // list, and the task returns no address.
            Geocoder geocoder = new Geocoder(TheApp.getAppContext(), TheApp.getAppContext().getResources().getConfiguration().locale);
            List<Address> addressList = null;

            try {
                addressList = geocoder.getFromLocation(latitude, longitude, 1);
            } catch (IOException | IllegalArgumentException ignored) {
            }

            if (addressList != null && addressList.size() != 0) {
                return addressList.get(0);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Address address) {
            // With no address, the unknown-address placeholder stays.
            if (address == null) {
                return;
            }

            StringBuilder buffer = new StringBuilder();

            // Only the first address line is displayed. The buffer is then reused for a locality
            // summary.
            buffer.append(address.getAddressLine(0));

            addressText.setText(buffer);
            buffer.setLength(0);

            String city = address.getLocality();
            if (!TextUtils.isEmpty(city)) {
                buffer.append(city);
            }

            String region = address.getAdminArea();

            // The region is left out when it equals the city, so city "A", region "A" and country
            // "B" give "A, B". Each part after the first is preceded by ", ".
            if (!TextUtils.isEmpty(region) && !TextUtils.equals(city, region)) {
                if (buffer.length() > 0) {
                    buffer.append(", ");
                }
                buffer.append(region);
            }

            String country = address.getCountryName();
            if (!TextUtils.isEmpty(country)) {
                if (buffer.length() > 0) {
                    buffer.append(", ");
                }
                buffer.append(country);
            }

            String postal = address.getPostalCode();
            if (!TextUtils.isEmpty(postal)) {
                if (buffer.length() > 0) {
                    buffer.append(", ");
                }
                buffer.append(postal);
            }
        }
    }

    /**
     * doInBackground blocks on bitmapLock until shareBitmap is set and the lock notified, or for
     * up to 10 seconds. All view access happens in onPreExecute and onPostExecute on the UI
     * thread.
     */
    protected class ShareImageTask extends AsyncTask<Void, Void, File> {

        protected Bitmap shareBitmap;
        protected final Object bitmapLock = new Object();
        private Bitmap previewBitmap;
        /**
         * Shown on any failure unless the save step replaces it with a file-creation error.
         */
        private String errorMessage = TheApp.getAppContext().getString(R.string.label_unknown_error);

        @Override
        protected File doInBackground(Void... voids) {

            // Wait until the share bitmap is provided, at most 10 seconds
            synchronized (bitmapLock) {
                try {
                    if (shareBitmap == null) {
                        // Waits only when no bitmap has arrived yet. An interrupt ends the wait
                        // early, and the null check below handles it.
                        bitmapLock.wait(10000);
                    }
                } catch (InterruptedException ex) {

                }
            }

            // If no bitmap arrived in time, the task returns null and the unknown-error toast is
            // shown.
            if (shareBitmap == null) {
                return null;
            }

            final Canvas canvas = new Canvas(shareBitmap);
            if (!shareBitmap.isRecycled()) {
                canvas.drawBitmap(shareBitmap, 0, 0, null);
            }
            // The card snapshot is drawn at the origin over the share bitmap, so the card overlays
            // its top-left corner.
            if (!previewBitmap.isRecycled()) {
                canvas.drawBitmap(previewBitmap, 0, 0, null);
            }

            // The snapshot is freed here once it is drawn. onPostExecute then destroys the drawing
            // cache it came from.
            previewBitmap.recycle();

            File imageFile = new File(TheApp.getAppContext().getExternalFilesDir(null), "share.jpg");

            // Saved as share.jpg at quality 90 in the external files directory, replacing any
            // earlier file.
            if (MediaUtils.saveBitmap(shareBitmap, imageFile, Bitmap.CompressFormat.JPEG, 90) == null) {
                errorMessage = TheApp.getAppContext().getString(R.string.label_error_file_creation);
                return null;
            }

            return imageFile;
        }

        @Override
        protected void onPreExecute() {
            shareItem.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
            shareItem.buildDrawingCache();
            // The card is captured here on the UI thread, before the background work starts.
            previewBitmap = shareItem.getDrawingCache();

            showProgressDialog();
        }

        @Override
        protected void onPostExecute(File file) {
            hideProgressDialog();

            // The share bitmap is recycled and cleared, so a later run of this task starts without
            // it.
            if (shareBitmap != null) {
                shareBitmap.recycle();
                shareBitmap = null;
            }
            shareItem.destroyDrawingCache();

            if (file == null) {
                Activity activity = getActivity();
                if (activity != null) {
                    Toast.makeText(activity, errorMessage, Toast.LENGTH_SHORT).show();
                }
            } else {
                Intent intent = new Intent(Intent.ACTION_SEND);

                // The authority is the package name plus ".fileprovider", and it must match the
                // provider declared in the manifest.
                Uri contentUri = FileProvider.getUriForFile(TheApp.getAppContext(), TheApp.getAppContext().getPackageName() + ".fileprovider", file);

                intent.putExtra(Intent.EXTRA_STREAM, contentUri);

                intent.putExtra(Intent.EXTRA_TEXT, "#airsensor");
                intent.setType("image/jpeg");

                // The app that receives the share gets temporary read access to the content URI.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                Activity activity = getActivity();
                // The chooser opens only while the fragment is still attached to an activity.
                if (activity != null) {
                    activity.startActivity(Intent.createChooser(intent, "Share Image"));
                }
            }
        }


    }
}
