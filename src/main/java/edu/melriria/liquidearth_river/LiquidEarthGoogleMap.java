/*
 * Drives a Google Maps view for the river map by wrapping the GoogleMap passed to setMap, which
 * must be called before nearly everything else here. Once setOnNavigateListener is installed, each
 * camera move clears the map and reschedules update after a delay. update reads the visible
 * bounds, asks the river API about that box, lays the returned image over it as a ground overlay,
 * rebuilds the markers list from the station JSON, and then adds those markers back to the map.
 */
package edu.melriria.liquidearth_river;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Handler;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import edu.melriria.liquidearth_common.v3.ClimateApiMethods;
import edu.melriria.liquidearth_common.v3.LiquidEarthHttpClient;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiquidEarthGoogleMap extends LiquidEarthMap {

    /**
     * Zoom applied by navigateToDefault; the other navigation paths take their zoom from the
     * caller or from the current camera.
     */
    private static final int DEFAULT_ZOOM_LEVEL = 6;

    /**
     * Station markers from the latest river reply, refilled by drawImageOverMap and redrawn by
     * restoreMarkers, so they survive gmap.clear().
     */
    private ArrayList<GoogleMapMarker> markers = new ArrayList<GoogleMapMarker>();
    /**
     * Null until setMap; most methods call into it without a check, so they throw until a map is
     * set.
     */
    private GoogleMap gmap = null;

    public LiquidEarthGoogleMap(Context context) {
        super(context);
        Log.i(TAG, "constructor : LiquidEarthGoogleMap(Context context)");
        provider = MapProvider.GOOGLE;

        // Milliseconds the camera must stay still before the debounced update runs.
        updateDelay = 500;
        api = new ClimateApiMethods(BASE_URL, true);
        httpClient = new LiquidEarthHttpClient();
        // Bound to the Looper of the constructing thread, so delayedUpdate runs on that thread,
        // along with the HTTP fetches inside update.
        updateHandler = new Handler();
    }

    @SuppressWarnings("deprecation")
    private static MarkerOptions createMarkerOptions(LatLng position, String title,
                                                     String data, Boolean vstat) {
        // A null vstat gives AZURE (210), true gives GREEN (120) and false gives BLUE (240);
        // drawImageOverMap passes true for virtual stations and false for in-situ ones.
        float hue = (vstat == null) ? AZURE : (vstat) ? GREEN : BLUE;
        // The snippet separates fields with '#' and pads labels with '$', which the info window
        // turns into line breaks and tabs; position (25.0, 88.5) gives "Lat:$$25#Lng:$$88.5#"
        // followed by data, because df4 drops trailing zeros.
        return new MarkerOptions().position(position)
                .snippet("Lat:$$" + df4.format(position.latitude)
                        + "#Lng:$$" + df4.format(position.longitude) + "#" + data)
                .icon(BitmapDescriptorFactory.defaultMarker(hue))
                .title(title);
    }

    @Override
    public void addLayer(Parcelable par) {
        // par must be a GroundOverlayOptions, or the cast throws ClassCastException.
        gmap.addGroundOverlay((GroundOverlayOptions) par);
    }

    @Override
    public void addMapMarker(Object mkopts) {
        gmap.addMarker((MarkerOptions) mkopts);
    }

    private void animateCamera(int zoom_level) {
        gmap.animateCamera(CameraUpdateFactory.zoomTo(zoom_level));
    }

    private void animateCamera(LatLng loc, float lvl) {
        gmap.animateCamera(CameraUpdateFactory.newLatLngZoom(loc, lvl));
    }

    @Override
    public void clearMap() {
        gmap.clear();
    }

    @SuppressWarnings("deprecation")
    private void drawImageOverMap(LatLngBounds bounds) {
        LatLng SW = bounds.southwest;
        LatLng NE = bounds.northeast;
        // Blocks until the API answers; the box is the visible region passed in by update.
        String response = getRivers(SW.latitude, SW.longitude, NE.latitude, NE.longitude);

        try {
            JSONObject json = new JSONObject(response);

            // The reply is read as {"overlay": image URL, "stations": {id: [{"1": station}, {"2":
            // station}, ...]}}, and a missing key throws JSONException.
            String imageURL = (String) json.get("overlay");
            Bitmap bmp = (Bitmap) httpClient.get(imageURL);
            gmap.addGroundOverlay(new GroundOverlayOptions()
                    .image(BitmapDescriptorFactory.fromBitmap(bmp))
                    .positionFromBounds(bounds));

            // The list is cleared only after the overlay is drawn, so a failure before this point
            // keeps the old markers, and one inside the loop leaves a partial list.
            markers.clear();
            JSONObject stations = json.getJSONObject("stations");
            Iterator<String> virtualids = stations.keys();
            while (virtualids.hasNext()) {

                String vstation_id = virtualids.next();

                JSONArray sts = stations.getJSONArray(vstation_id);
                int n = sts.length();

                for (int i = 0; i < n; ++i) {
                    // Element i holds its station under the key i + 1, so index 0 is read from key
                    // "1" and index 2 from key "3".
                    JSONObject jsi = sts.getJSONObject(i).getJSONObject(String.valueOf(i + 1));
                    boolean isVirtual = true;
                    String title;

                    // Any type other than exactly "virtual" is shown as an in-situ station with a
                    // blue marker.
                    if (jsi.getString("type").compareTo("virtual") == 0) {
                        title = "Virtual Station " + vstation_id + "-" + (i + 1);
                    } else {
                        title = "In-Situ Station" + (i + 1);
                        isVirtual = false;
                    }
                    // With age_in_days 3.456 and height 12.5 this gives "Age:$$3.46
                    // days#Height:$12.5 m".
                    String data = "Age:$$" + df2.format(jsi.getDouble("age_in_days"))
                            + " days#Height:$" + String.valueOf(jsi.getDouble("height")) + " m";

                    MarkerOptions mOpts = createMarkerOptions(
                            new LatLng(jsi.getDouble("lat"), jsi.getDouble("lon")),
                            title, data, isVirtual);
                    markers.add(new GoogleMapMarker(mOpts));
                }
            }
        } catch (JSONException e) {
            // Errors are only printed, and update still goes on to restoreMarkers with whatever
            // list is left.
            e.printStackTrace();
        }
    }

    public CameraPosition getCameraPosition() {
        return gmap.getCameraPosition();
    }

    private LatLng getLatLng(Location loc) {
        return (loc != null) ? new LatLng(loc.getLatitude(), loc.getLongitude()) : null;
    }

    @Override
    public Object getMap() {
        return gmap;
    }

    @Override
    public LiquidEarthMapControlSettings getMapControls() {
        LiquidEarthMapControlSettings mapSettings = new LiquidEarthMapControlSettings();
        // Copies the current flags into a new object, so changing that object later does not
        // change the map's UI.
        UiSettings ui = gmap.getUiSettings();
        mapSettings.locationControlsEnabled = ui.isMyLocationButtonEnabled();
        mapSettings.zoomControlsEnabled = ui.isZoomControlsEnabled();
        return mapSettings;
    }

    public ArrayList<GoogleMapMarker> getMapMarkers() {
        // Returns the live list, not a copy, and any change shows up on the next restoreMarkers.
        return markers;
    }

    public ArrayList<Parcelable> getParcelableMapMarkers() {
        ArrayList<Parcelable> opts = new ArrayList<Parcelable>();
        for (GoogleMapMarker marker : markers) {
            opts.add((MarkerOptions) marker.getMarkerConfig());
        }
        return opts;
    }

    @Override
    public Object getProjection() {
        return gmap.getProjection();
    }

    @Override
    public float getZoomLevel() {
        return gmap.getCameraPosition().zoom;
    }

    private void moveCamera(LatLng point) {
        // The constructor sets provider to GOOGLE, so this branch runs unless provider is later
        // changed.
        if (provider == MapProvider.GOOGLE) {
            ((GoogleMap) getMap()).moveCamera(CameraUpdateFactory.newLatLng(point));
        }
    }

    @Override
    public void navigateTo(MapCoord coord, float zoomLevel, boolean withAnimation) {
        LatLng loc = new LatLng(coord.latitude, coord.longitude);
        // Only the animated path applies zoomLevel; moveCamera recentres the map and keeps the
        // current zoom.
        if (withAnimation) {
            animateCamera(loc, zoomLevel);
        } else {
            moveCamera(loc);
        }
    }

    @Override
    public void navigateToDefault() {
        navigateTo(default_point, DEFAULT_ZOOM_LEVEL, true);
    }

    private void restoreMarkers() {
        // Each call adds new Marker objects, so running it without clearing the map first draws
        // every station twice.
        for (GoogleMapMarker marker : markers) {
            gmap.addMarker((MarkerOptions) marker.getMarkerConfig());
        }
    }

    @Override
    public void setLocationEnabled(boolean is_enabled) {
        // NOP
    }

    @Override
    public void setMap(Object gm) {
        gmap = (GoogleMap) gm;
    }

    @Override
    public void setMapType(MapType type) {
        gmap.setMapType(MapType.getGoogleMapType(type));
    }

    public void setMyLocationEnabled(boolean is_enabled) {
        if (gmap == null) {
            Log.e("LiquidEarthGoogleMap", "i am null ...");
        } else {
            Log.i("LiquidEarthGoogleMap", " i am OK ...");
            gmap.setMyLocationEnabled(is_enabled);
        }
    }

    public void setOnCameraChangeListener(GoogleMap.OnCameraChangeListener occl) {
        gmap.setOnCameraChangeListener(occl);
    }

    @Override
    public void setOnMarkerClickListener() {
        gmap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

            @Override
            public boolean onMarkerClick(Marker marker) {
                marker.showInfoWindow();
                // Returning true consumes the click, so the map skips its default handling and the
                // info window is opened here instead.
                return true;
            }

        });
    }

    public void setOnMarkerClickListener(GoogleMap.OnMarkerClickListener omcl) {
        gmap.setOnMarkerClickListener(omcl);
    }

    @Override
    public void setOnNavigateListener() {
        gmap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

            @Override
            public void onCameraChange(CameraPosition position) {
                Log.v("OnCameraChangeListener", "fired onCameraChange");
                // Clearing right away removes the overlay and markers drawn for the old view until
                // update redraws them.
                gmap.clear();
                // Cancelling and then posting again debounces the moves: with a 500 ms delay,
                // moves at 0, 200 and 400 ms leave a single update at 900 ms.
                updateHandler.removeCallbacks(delayedUpdate);
                updateHandler.postDelayed(delayedUpdate, getUpdateDelay());
            }

        });
    }

    @Override
    public void setProjection(MapCoord SW, MapCoord NE) {

    }

    @Override
    public void update() {
        // Clearing comes first so the previous overlay and markers go; drawImageOverMap then
        // refills markers, and restoreMarkers must follow it to draw the new set.
        gmap.clear();
        LatLngBounds bounds = gmap.getProjection().getVisibleRegion().latLngBounds;
        drawImageOverMap(bounds);
        restoreMarkers();
    }

    class GoogleMapMarker extends MapMarker {

        public GoogleMapMarker(MarkerOptions opts) {
            super();
            super.setMarkerConfig(opts);
        }

        @Override
        public void setMarkerInfo(Context ctx) {
            // Sets one adapter for the whole map and replaces any earlier one; ctx must be a
            // LiquidEarthActivity, or the cast in getInfoContents throws.
            setInfoWindowAdapter(ctx);
        }

        private void setInfoWindowAdapter(final Context ctx) {
            gmap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

                @Override
                public View getInfoContents(Marker marker) {
                    View v = ((LiquidEarthActivity) ctx).getLayoutInflater()
                            .inflate(R.layout.marker, null);

                    TextView title = (TextView) v.findViewById(R.id.title);
                    TextView info = (TextView) v.findViewById(R.id.info);

                    String data = marker.getSnippet();

                    title.setText(marker.getTitle());
                    // Decodes the snippet, so "Lat:$$25#Lng:$$88.5" shows as Lat: followed by two
                    // tabs and 25, then a new line with Lng: followed by two tabs and 88.5.
                    info.setText(data.replace('#', '\n').replace('$', '\t'));

                    return v;
                }

                @Override
                public View getInfoWindow(Marker marker) {
                    return null;
                }

            });
        }

    }
}
