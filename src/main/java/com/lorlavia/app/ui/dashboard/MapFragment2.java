/*
 * Map fragment whose onCreateView wraps MapFragment's map view in an ItemView and returns the
 * wrapper, while getView returns the inner map view; newInstance stores the GoogleMapOptions under
 * "MapOptions".
 */
package com.lorlavia.app.ui.dashboard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorlavia.app.ui.view.ItemView;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapFragment;

public class MapFragment2  extends MapFragment  {

    public ItemView mapContainer;
    public View contentView;


    @Override
    public View getView() {
        // Returns the inner map view rather than the ItemView wrapper; null until onCreateView has
        // run.
        return contentView;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        contentView = super.onCreateView(layoutInflater, viewGroup, bundle);

        mapContainer = new ItemView(getActivity());
        mapContainer.addView(contentView);

        return mapContainer;
    }

    public static MapFragment2 newInstance(GoogleMapOptions mapOptions) {
        MapFragment2 fragment = new MapFragment2();
        Bundle args = new Bundle();
        args.putParcelable("MapOptions", mapOptions);
        fragment.setArguments(args);
        return fragment;
    }
}
