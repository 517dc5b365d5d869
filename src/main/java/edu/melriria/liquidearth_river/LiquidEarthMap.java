/*
 * Base class for the river map views, built on the Esri MapView, holding what every provider
 * shares: marker hues, default coordinates, number formats, the river API and HTTP clients, and a
 * debounce Handler with one delayedUpdate Runnable that calls the subclass's update. The short
 * navigateTo overloads fill in the current zoom and no animation, then hand off to the abstract
 * three-argument form. getRivers sets the get_rivers parameters for a bounding box and returns the
 * raw reply. Nested types carry coordinates, marker configs, control-flag snapshots and the map
 * types with their GoogleMap constants.
 */
package edu.melriria.liquidearth_river;

import android.content.Context;
import android.os.Handler;
import android.os.Parcelable;
import android.util.Log;

import com.esri.android.map.MapView;
import com.esri.core.geometry.SpatialReference;
import com.google.android.gms.maps.GoogleMap;

import edu.melriria.liquidearth_common.v3.ClimateApiMethods;
import edu.melriria.liquidearth_common.v3.LiquidEarthHttpClient;

import java.text.DecimalFormat;

public abstract class LiquidEarthMap extends MapView {

    /**
     * Marker hues in degrees around the colour wheel, the scale
     * BitmapDescriptorFactory.defaultMarker takes.
     */
    protected static final float AZURE = 210.0f;
    protected static final String BASE_URL = "http://riverdata.example/river_api/";
    protected static final float BLUE = 240.0f;
    protected static final String CRASH_URL = BASE_URL + "crash_reporting";
    /**
     * Starting point for default_point and for the no-argument navigateTo.
     */
    protected static final double DEFAULT_LAT = 25.0;
    protected static final double DEFAULT_LON = 88.5;
    protected static final String GET_RIVERS = "get_rivers";
    protected static final float GREEN = 120.0f;
    protected static final float RED = 0.0f;
    protected static final String TAG = "LiquidEarthMap";
    protected static final String TITLE_DRY = "Hello, dry world.";
    protected static final String TITLE_WET = "Hello, wet world.";

    /**
     * These keep up to two or four decimals and drop trailing zeros: df2 turns 3.456 into "3.46",
     * and df4 turns 25.0 into "25".
     */
    protected static DecimalFormat df2 = new DecimalFormat("#.##");
    protected static DecimalFormat df4 = new DecimalFormat("#.####");

    /**
     * Set by the subclass constructor and replaceable through setApi; getRivers writes its
     * parameters into this one object.
     */
    protected ClimateApiMethods api;
    protected LiquidEarthHttpClient httpClient;

    protected MapProvider provider;
    protected MapCoord default_point;

    /**
     * Debounce wait in milliseconds, read through getUpdateDelay.
     */
    protected int updateDelay;
    protected Handler updateHandler;

    protected SpatialReference spatialReference = SpatialReference.create(3857);

    /**
     * A single shared instance, so removeCallbacks(delayedUpdate) can cancel a run that was posted
     * earlier.
     */
    protected Runnable delayedUpdate = new Runnable() {

        public void run() {
            update();
        }

    };

    public LiquidEarthMap(Context context) {
        super(context);
        Log.i(TAG, "constructor : LiquidEarthMap(Context context)");
        default_point = new MapCoord(DEFAULT_LAT, DEFAULT_LON);
    }

    public abstract void addLayer(Parcelable par);

    public abstract void addMapMarker(Object mkopts);

    public abstract void clearMap();

    public MapCoord generateMapCoord(double lat, double lon) {
        return new MapCoord(lat, lon);
    }

    public abstract Object getMap();

    public abstract LiquidEarthMapControlSettings getMapControls();

    public MapCoord getDefaultPoint() {
        return default_point;
    }

    public abstract Object getProjection();

    public int getUpdateDelay() {
        return updateDelay;
    }

    public abstract float getZoomLevel();

    public void navigateTo() {
        // Goes to the fixed default coordinates at the current zoom without animation;
        // getZoomLevel needs the map to be set.
        navigateTo(new MapCoord(DEFAULT_LAT, DEFAULT_LON), getZoomLevel(), false);
    }

    public void navigateTo(MapCoord mc) {
        navigateTo(mc, getZoomLevel(), false);
    }

    public void navigateTo(MapCoord point, float zoom) {
        navigateTo(point, zoom, false);
    }

    public abstract void navigateTo(MapCoord point, float zoom, boolean animate);

    public abstract void navigateToDefault();

    /**
     * The river API's get_rivers answer (JSON) for the box between the south-west and north-east
     * corners.
     */
    protected String getRivers(double swLat, double swLon, double neLat, double neLon) {
        api.setMethodParam(GET_RIVERS, "lat1", swLat);
        // The south-west corner fills lat1 and lon1 and the north-east corner fills lat2 and lon2;
        // the Google subclass passes the corners of the visible region.
        api.setMethodParam(GET_RIVERS, "lat2", neLat);
        api.setMethodParam(GET_RIVERS, "lon1", swLon);
        api.setMethodParam(GET_RIVERS, "lon2", neLon);
        api.setMethodParam(GET_RIVERS, "trans_mode", "trans50");
        api.setMethodParam(GET_RIVERS, "output", "json");

        // The reply comes back as an Object and is cast to String, which drawImageOverMap then
        // parses as JSON.
        return (String) httpClient.get(api.getCallUrl(GET_RIVERS).toString());
    }

    public void setApi(ClimateApiMethods api) {
        this.api = api;
    }

    public abstract void setLocationEnabled(boolean is_enabled);

    public abstract void setMap(Object map);

    public abstract void setMapType(MapType type);

    public void setOnMapLongClickListener(GoogleMap.OnMapLongClickListener omlcl) {
        // Other providers ignore the listener.
        if (provider == MapProvider.GOOGLE) {
            ((GoogleMap) getMap()).setOnMapLongClickListener(omlcl);
        }
    }

    public abstract void setOnMarkerClickListener();

    public abstract void setOnNavigateListener();

    public abstract void setProjection(MapCoord SW, MapCoord NE);

    public abstract void update();

    /**
     * Plain holder for control flags, filled from the map by getMapControls.
     */
    protected class LiquidEarthMapControlSettings {

        public boolean locationControlsEnabled;
        public boolean zoomControlsEnabled;

        public LiquidEarthMapControlSettings() {

        }

        public boolean isLocationControlsEnabled() {
            return locationControlsEnabled;
        }

        public boolean isZoomControlsEnabled() {
            return zoomControlsEnabled;
        }

        public void setLocationControlsEnabled(boolean locationControlEnabled) {
            this.locationControlsEnabled = locationControlEnabled;
        }

        /**
         * Sets the same field as setZoomControlsEnabled.
         */
        public void setZoomControlEnabled(boolean zoomControlEnabled) {
            this.zoomControlsEnabled = zoomControlEnabled;
        }

        public void setZoomControlsEnabled(boolean isEnabled) {
            this.zoomControlsEnabled = isEnabled;
        }
    }

    /**
     * A non-static inner class, so creating one needs a LiquidEarthMap instance; generateMapCoord
     * does that for outside callers.
     */
    public class MapCoord {

        public double latitude;
        public double longitude;

        public MapCoord(double lat, double lon) {
            latitude = lat;
            longitude = lon;
        }
    }

    protected abstract class MapMarker {

        /**
         * Held as Object so each provider can store its own type; GoogleMapMarker stores
         * MarkerOptions, and readers cast it back.
         */
        public Object markerConfig;

        public MapMarker() {
            Log.i(TAG, "constructor : MapMarker()");
        }

        public MapMarker(Object config) {
            Log.i(TAG, "constructor : MapMarker(Object config)");
            markerConfig = config;
        }

        public Object getMarkerConfig() {
            return markerConfig;
        }

        public void setMarkerConfig(Object markerConfig) {
            this.markerConfig = markerConfig;
        }

        public abstract void setMarkerInfo(Context ctx);
    }

    public enum MapType {
        HYBRID, NONE, NORMAL, SATELLITE, TERRAIN;

        /**
         * NONE and any unlisted value map to MAP_TYPE_NONE, and a null type throws
         * NullPointerException at the switch.
         */
        public static int getGoogleMapType(MapType type) {
            int googleType;
            switch (type) {
                case HYBRID:
                    googleType = GoogleMap.MAP_TYPE_HYBRID;
                    break;

                case NORMAL:
                    googleType = GoogleMap.MAP_TYPE_NORMAL;
                    break;

                case SATELLITE:
                    googleType = GoogleMap.MAP_TYPE_SATELLITE;
                    break;

                case TERRAIN:
                    googleType = GoogleMap.MAP_TYPE_TERRAIN;
                    break;

                case NONE:
                default:
                    googleType = GoogleMap.MAP_TYPE_NONE;
                    break;
            }
            return googleType;
        }
    }
}
