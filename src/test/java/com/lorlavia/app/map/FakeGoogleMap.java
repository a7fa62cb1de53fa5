/*
 * Test fixture (not app code): the Google map without Play services. Under Robolectric no map view
 * ever hands out a GoogleMap, so this builds the real GoogleMap class over java.lang.reflect.Proxy
 * stand-ins for its internal delegates (map, projection, ui settings, markers, tile overlays, camera
 * update and bitmap factories). Markers keep their options, position and info window state; camera
 * moves and tile overlays are recorded; a snapshot hands back a blank bitmap. Everything else
 * answers the type's default.
 */
package com.lorlavia.app.map;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zzi;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.zzbw;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

public class FakeGoogleMap {
    public final GoogleMap map;
    public CameraPosition camera;
    public final List<CameraPosition> cameraMoves = new ArrayList<>();
    public final List<TileOverlayOptions> tileOverlays = new ArrayList<>();

    interface Answer {
        Object answer(Object self, Method m, Object[] a);
    }

    public FakeGoogleMap(double lat, double lon, float zoom) {
        camera = new CameraPosition(new LatLng(lat, lon), zoom, 0, 0);
        CameraUpdateFactory.zza(proxy(ICameraUpdateFactoryDelegate.class, (s, m, a) -> m.getName().equals("newLatLngZoom")
                ? ObjectWrapper.wrap(new CameraPosition((LatLng) a[0], (Float) a[1], 0, 0)) : null));
        BitmapDescriptorFactory.zza(proxy(zzi.class, (s, m, a) -> ObjectWrapper.wrap(a == null ? null : a[0])));
        map = new GoogleMap(proxy(IGoogleMapDelegate.class, (s, m, a) -> {
            switch (m.getName()) {
                case "getCameraPosition":
                    return camera;
                case "moveCamera":
                case "animateCamera":
                    camera = ObjectWrapper.unwrap((IObjectWrapper) a[0]);
                    cameraMoves.add(camera);
                    return null;
                case "getProjection":
                    return proxy(com.google.android.gms.maps.internal.IProjectionDelegate.class, (ps, pm, pa) -> {
                        LatLng c = camera.target;
                        LatLngBounds bounds = new LatLngBounds(new LatLng(c.latitude - 0.5, c.longitude - 0.5), new LatLng(c.latitude + 0.5, c.longitude + 0.5));
                        switch (pm.getName()) {
                            case "getVisibleRegion":
                                return new VisibleRegion(bounds.southwest, new LatLng(bounds.southwest.latitude, bounds.northeast.longitude),
                                        new LatLng(bounds.northeast.latitude, bounds.southwest.longitude), bounds.northeast, bounds);
                            case "fromScreenLocation":
                                return c;
                            default:
                                return ObjectWrapper.wrap(new Point());
                        }
                    });
                case "addMarker":
                    return marker((MarkerOptions) a[0]);
                case "addTileOverlay":
                    tileOverlays.add((TileOverlayOptions) a[0]);
                    return null;
                case "snapshot":
                    // The map's picture: a blank bitmap of a phone screen's size.
                    try {
                        ((zzbw) a[0]).zzb(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
                    } catch (RemoteException e) {
                        throw new RuntimeException(e);
                    }
                    return null;
                default:
                    return null;
            }
        }));
    }

    /** A marker delegate (internal zzah: zzj position, zzw set position, zzD/zzn/zzH info window, zzz/zzi tag). */
    private static Object marker(MarkerOptions options) {
        Object[] state = {options.getPosition(), false, ObjectWrapper.wrap(null)};
        return proxy(com.google.android.gms.internal.maps.zzah.class, (s, m, a) -> {
            switch (m.getName()) {
                case "zzj": return state[0];
                case "zzw": state[0] = a[0]; return null;
                case "zzD": state[1] = true; return null;
                case "zzn": state[1] = false; return null;
                case "zzH": return state[1];
                case "zzz": state[2] = a[0]; return null;
                case "zzi": return state[2];
                case "zzI": return options.isVisible();
                case "zzE": return s == a[0];
                case "zzg": return System.identityHashCode(s);
                case "zzk": return "m" + System.identityHashCode(s);
                default: return null;
            }
        });
    }

    /** A proxy of the interface whose null answers become the return type's default. */
    @SuppressWarnings("unchecked")
    static <T> T proxy(Class<T> type, Answer answer) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (self, m, a) -> {
            if (m.getDeclaringClass() == Object.class) {
                switch (m.getName()) {
                    case "equals": return self == a[0];
                    case "hashCode": return System.identityHashCode(self);
                    default: return type.getSimpleName() + "@fake";
                }
            }
            Object value = answer.answer(self, m, a);
            if (value != null) {
                return value;
            }
            Class<?> r = m.getReturnType();
            if (r == boolean.class) return false;
            if (r == int.class) return 0;
            if (r == float.class) return 0f;
            if (r == long.class) return 0L;
            if (r == double.class) return 0d;
            if (r == IObjectWrapper.class) return ObjectWrapper.wrap(null);
            if (r.isInterface() && r != android.os.IBinder.class) return proxy(r, (s2, m2, a2) -> null);
            return null;
        });
    }
}
