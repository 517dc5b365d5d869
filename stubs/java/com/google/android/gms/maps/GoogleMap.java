/* Stand-in for Google Maps for Android (not served): the members this project calls, enough for the Google path to compile and load. */
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/** A map model: it keeps its camera and type and hands out markers; it draws nothing. */
public class GoogleMap {

    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoContents(Marker marker);

        View getInfoWindow(Marker marker);
    }

    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 1);
    private int mapType = MAP_TYPE_NORMAL;
    private final UiSettings uiSettings = new UiSettings();
    private OnCameraChangeListener cameraListener;

    /**
     * Does nothing, unlike Google Maps, which adds the overlay to the map.
     */
    public void addGroundOverlay(GroundOverlayOptions options) {
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker(options);
    }

    /**
     * Does nothing, unlike Google Maps, which removes the markers and overlays.
     */
    public void clear() {
    }

    /**
     * Jumps at once through moveCamera, while Google Maps animates the move.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void moveCamera(CameraUpdate update) {
        camera = new CameraPosition(update.target != null ? update.target : camera.target,
                update.zoom >= 0 ? update.zoom : camera.zoom);
        if (cameraListener != null) {
            cameraListener.onCameraChange(camera);
        }
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** The visible region is taken as one degree around the camera target. */
    public Projection getProjection() {
        LatLng t = camera.target;
        return new Projection(new LatLngBounds(new LatLng(t.latitude - 0.5, t.longitude - 0.5),
                new LatLng(t.latitude + 0.5, t.longitude + 0.5)));
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraListener = listener;
    }

    /**
     * Ignored here, as are the two setters below, so these listeners and the adapter are never
     * called, unlike in Google Maps.
     */
    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
    }
}
