/*
 * Turns single points and clusters into marker icons for the cluster renderer it extends. A single
 * point is drawn by filling and measuring a reused inflated view and copying it into a bitmap. In
 * mode 0 that view is an image chosen by AQS band, and in any other mode it is a coloured badge
 * showing the AQS number. A cluster gets a ring icon coloured by its averaged value, cached per
 * value. Groups count as clusters only when shouldRenderAsCluster returns true, and the listener is told a point's id
 * each time its marker options are prepared.
 */
package com.lorlavia.app.ui.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorlavia.app.R;
import com.lorlavia.app.TheApp;
import com.lorlavia.app.ui.MapActivity;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.ui.IconGenerator;
import com.google.maps.android.ui.SquareTextView;

import java.lang.ref.WeakReference;

public class HeatmapRenderer extends com.google.maps.android.clustering.view.DefaultClusterRenderer<HeatmapPoint> {
  
  private final IconGenerator clusterIconGenerator;
  private final float density;
  
  private LayoutInflater inflater;
  /**
   * Inflated once and reused for every point. Each point's view is copied to a bitmap before the
   * next point overwrites it.
   */
  private View markerView;
  private View markerTextView;
  private TextView markerText;
  
  /**
   * The same ring is recoloured before each new cluster icon is generated, so the colour comes
   * from the value being rendered.
   */
  private ShapeDrawable ringDrawable;
  /**
   * Keyed by the averaged cluster value. Since the ring colour depends only on that value, a
   * cached icon always matches.
   */
  private SparseArray<BitmapDescriptor> iconCache = new SparseArray<>();
  /**
   * 0 selects the image markers, and any other value selects the numbered badge.
   */
  private int mode=0;
  
  
  /**
   * Held weakly, so the renderer does not keep the listener alive.
   */
  private WeakReference<HeatmapListener> listener;
  
  public interface HeatmapListener{
    void onStationSelected(String stationId);
  }
  
  public HeatmapRenderer(Context context, com.google.android.gms.maps.GoogleMap map, com.google.maps.android.clustering.ClusterManager<HeatmapPoint> clusterManager, HeatmapListener listener) {
    // Uses the application context. The passed context is used only to build the cluster text
    // view.
    super(TheApp.getAppContext(), map, clusterManager);
    
    inflater = LayoutInflater.from(TheApp.getAppContext());
    density = TheApp.getAppContext().getResources().getDisplayMetrics().density;
    
    markerView = inflater.inflate(R.layout.map_marker, null);
    markerTextView = inflater.inflate(R.layout.map_marker_text, null);
    markerText = markerTextView.findViewById(R.id.text);
    
    clusterIconGenerator = new IconGenerator(TheApp.getAppContext());
    clusterIconGenerator.setContentView(createClusterTextView(context));
    clusterIconGenerator.setTextAppearance(R.style.amu_ClusterIcon_TextAppearance);
    clusterIconGenerator.setBackground(createClusterBackground());
    
    this.listener = new WeakReference<>(listener);
  }
  
  private LayerDrawable createClusterBackground() {
    ringDrawable = new ShapeDrawable(new OvalShape());
    ShapeDrawable colorFilled = new ShapeDrawable(new OvalShape());
    colorFilled.getPaint().setColor(TheApp.getAppContext().getResources().getColor(R.color.white));
    final LayerDrawable background = new LayerDrawable(new Drawable[]{colorFilled, ringDrawable});
    // Insets the coloured ring by 4dp inside the white disc, which leaves a white border around
    // the coloured circle.
    int strokeWidth = (int) (4 * density);
    background.setLayerInset(1, strokeWidth, strokeWidth, strokeWidth, strokeWidth);
    return background;
  }
  
  private SquareTextView createClusterTextView(Context context) {
    SquareTextView textView = new SquareTextView(context);
    ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
    textView.setLayoutParams(layoutParams);
    // IconGenerator looks up the TextView with id amu_text to put the icon text in.
    textView.setId(R.id.amu_text);
    int padding = (int) (12 * density);
    textView.setPadding(padding, padding, padding, padding);
    return textView;
  }
  
  private Bitmap viewToBitmap(View v){
    // The view must already be measured and laid out. A zero measured size would make createBitmap
    // fail.
    Bitmap bmp = Bitmap.createBitmap(v.getMeasuredWidth(), v.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
    Canvas c = new Canvas(bmp);
    v.draw(c);
    return bmp;
  }
  
  private View renderMarkerView(HeatmapPoint point){
    int aqs = point.getAqs();
  
    if(mode == 0) {
      int w = TheApp.getAppContext().getResources().getDimensionPixelSize(R.dimen.marker_small_width);
      int h = TheApp.getAppContext().getResources().getDimensionPixelSize(R.dimen.marker_small_height);
      
      int iconId = -1;
      // AQS bands are 0 to 20, 21 to 40, 41 to 60, 61 to 80 and above 80. For example, 55 falls in
      // the polluted band.
      if(aqs <= 20) {
        iconId = R.drawable.marker_severely_polluted;
      } else if (aqs <= 40) {
        iconId = R.drawable.marker_very_polluted;
      } else if (aqs <= 60) {
        iconId = R.drawable.marker_polluted;
      } else if (aqs <= 80) {
        iconId = R.drawable.marker_moderate;
      } else
        iconId = R.drawable.marker_good;
  
      ((ImageView)markerView).setImageResource(iconId);
  
      // EXACTLY forces the view to the marker dimensions before it is laid out at the origin for
      // drawing.
      int usedMeasureSpec = View.MeasureSpec.EXACTLY;
      markerView.measure(View.MeasureSpec.makeMeasureSpec(w, usedMeasureSpec), View.MeasureSpec.makeMeasureSpec(h, usedMeasureSpec));
      markerView.layout(0, 0, markerView.getMeasuredWidth(), markerView.getMeasuredHeight());
      
      return markerView;
    } else {
      int w = TheApp.getAppContext().getResources().getDimensionPixelSize(R.dimen.marker_small2_width);
      int h = TheApp.getAppContext().getResources().getDimensionPixelSize(R.dimen.marker_small2_height);
  
      int bgId = -1;
      int txtColorId = -1;
      // Uses the same AQS bands as the image markers, choosing a background and a matching text
      // colour. For example, 72 gets bg_marker_moderate with seafoam_blue text.
      if(aqs <= 20) {
        bgId = R.drawable.bg_marker_severely_polluted;
        txtColorId = R.color.pinkish_red;
      } else {

      if (aqs <= 40) {
        bgId = R.drawable.bg_marker_very_polluted;
        txtColorId = R.color.tomato;

      } else {

      if (aqs <= 60) {
        bgId = R.drawable.bg_marker_polluted;
        txtColorId = R.color.squash;

      } else {

      if (aqs <= 80) {
        bgId = R.drawable.bg_marker_moderate;
        txtColorId = R.color.seafoam_blue;

      } else {
        bgId = R.drawable.bg_marker_good;
        txtColorId = R.color.tealish;
      }

      }

      }



      }
      markerText.setBackgroundResource(bgId);
      markerText.setTextColor(TheApp.getAppContext().getResources().getColor(txtColorId));
      markerText.setText(String.valueOf(aqs));
  
      int usedMeasureSpec = View.MeasureSpec.EXACTLY;
      markerTextView.measure(View.MeasureSpec.makeMeasureSpec(w, usedMeasureSpec), View.MeasureSpec.makeMeasureSpec(h, usedMeasureSpec));
      markerTextView.layout(0, 0, markerTextView.getMeasuredWidth(), markerTextView.getMeasuredHeight());
      return markerTextView;
    }
  }
  
  @Override
  protected int getBucket(com.google.maps.android.clustering.Cluster<HeatmapPoint> cluster) {
    // The cluster value comes from MapActivity.averageValue, truncated to an int.
    return (int) MapActivity.averageValue(cluster, 101);
  }

  @Override
  protected void onBeforeClusterRendered(com.google.maps.android.clustering.Cluster<HeatmapPoint> cluster, MarkerOptions markerOptions) {
    
    final int quantizedValue = getBucket(cluster);
    // Clusters with the same truncated average share one descriptor. For example, two clusters
    // averaging 63.2 and 63.9 both use the icon for 63.
    BitmapDescriptor descriptor = iconCache.get(quantizedValue);
    if (descriptor == null) {
      // The ring is coloured before makeIcon, because makeIcon draws the background in its current
      // state.
      ringDrawable.getPaint().setColor(com.lorlavia.app.utils.AirQualityUtils.getAqiColorById(quantizedValue));
      Bitmap bitmap = clusterIconGenerator.makeIcon(String.valueOf(quantizedValue));
      descriptor = BitmapDescriptorFactory.fromBitmap(bitmap);
      iconCache.put(quantizedValue, descriptor);
    }
    markerOptions.icon(descriptor);
    
  }
  
  @Override
  protected boolean shouldRenderAsCluster(com.google.maps.android.clustering.Cluster<HeatmapPoint> cluster) {
    // A group is shown as a cluster icon only when cluster.getSize() is above 4.
    return cluster.getSize() > 4;
  }
  
  @Override
  protected void onBeforeClusterItemRendered(HeatmapPoint point, MarkerOptions markerOptions) {
    
    // A new bitmap is made for every point, because each icon carries that point's own AQS.
    Bitmap bitmap = viewToBitmap(renderMarkerView(point));
  
    markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
    markerOptions.position(point.getPosition());
    
    // The station id is reported every time a point's marker options are prepared, not when the
    // marker is tapped.
    if(listener != null) {
      HeatmapListener listener = this.listener.get();
      if (listener != null)
        listener.onStationSelected(point.getId());
    }
    
  }
  
  @Override
  protected void onClusterItemRendered(HeatmapPoint point, com.google.android.gms.maps.model.Marker marker) {
  }
  
  @Override
  protected void onClusterRendered(com.google.maps.android.clustering.Cluster<HeatmapPoint> cluster, com.google.android.gms.maps.model.Marker marker) {
  }
  
  /**
   * Applies only to markers rendered after the call. Icons already on the map keep their style.
   */
  public void setMode(int mode) {
    this.mode = mode;
  }
}
