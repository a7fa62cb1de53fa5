/*
 * Common abstract root for the map tile providers, adding nothing to TileProvider.
 */
package com.lorlavia.app.ui.map;

import com.google.android.gms.maps.model.TileProvider;

public abstract class BaseTileProvider implements TileProvider {
  
}
