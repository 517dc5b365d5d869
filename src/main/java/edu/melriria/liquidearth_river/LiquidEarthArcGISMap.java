/*
 * Turns a latitude/longitude box into a get_rivers query, parses the JSON answer into one
 * ArcGISMarkerConfig per station, and draws each station as a coloured circle on the graphics
 * layer whose id is in VSTATIONS_LAYER_ID. update() does both steps in order: it projects the
 * visible extent to WGS84, refreshes the marker list and overlay bitmap through addMapMarkers,
 * then empties and refills the stations layer and writes each graphic's id back into its config.
 * The pan listener reschedules delayedUpdate through updateHandler after every pan, and
 * restoreState re-queries the stations of a restored extent. The layer ids must be set before
 * update, clearMap or a pan-triggered refresh runs.
 */
package edu.melriria.liquidearth_river;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Parcelable;
import android.util.Log;

import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.event.OnPanListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.SimpleLineSymbol;
import com.esri.core.symbol.SimpleMarkerSymbol;

import edu.melriria.liquidearth_common.v3.ClimateApiMethods;
import edu.melriria.liquidearth_common.v3.LiquidEarthHttpClient;
import edu.melriria.liquidearth_common.v3.LiquidEarthUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ArcGIS map. It queries get_rivers for its extent and keeps one ArcGISMarkerConfig per
 * station; ArcGISMapFragment adds the layers, draws the stations and answers taps on them.
 */
public class LiquidEarthArcGISMap extends LiquidEarthMap {

    /**
     * WGS84 latitude/longitude, the reference that get_rivers corners are sent in and station
     * positions arrive in; extents are projected into it before a query.
     */
    private static final SpatialReference WGS84 = SpatialReference.create(4326);
    /**
     * Circle size given to every ArcGISMapMarker's SimpleMarkerSymbol.
     */
    private static final int MARKER_SIZE = 12;

    // Set by ArcGISMapFragment once it has added the layers.
    public long BASEMAP_LAYER_ID;
    public long RIVERS_LAYER_ID;
    /**
     * update and clearMap cast the layer found by this id to GraphicsLayer, so it must name a
     * graphics layer.
     */
    public long VSTATIONS_LAYER_ID;

    /**
     * Current station configs: addMapMarkers clears and refills this list, addMapMarker appends to
     * it, and getMarkerList returns this same list object.
     */
    private ArrayList<ArcGISMarkerConfig> markers = new ArrayList<ArcGISMarkerConfig>();
    /**
     * Overlay bitmap fetched from the overlay URL of the last answer; null until a first answer
     * has been read.
     */
    private Bitmap currentImage;

    public LiquidEarthArcGISMap(Context context) {
        super(context);
        Log.i(TAG, "constructor : LiquidEarthArcGISMap(Context context)");

        // A null preference URL falls back to BASE_URL.
        String apiUrl = LiquidEarthUtils.getApiUrl(context);
        provider = MapProvider.ARCGIS;
        // Milliseconds the pan listener waits after the last pointer-up before delayedUpdate is
        // posted.
        updateDelay = 500;
        api = new ClimateApiMethods(apiUrl != null ? apiUrl : BASE_URL, true);
        httpClient = new LiquidEarthHttpClient();
        // Handler() binds to the looper of the thread running the constructor, so delayed updates
        // run on that thread.
        updateHandler = new Handler();
    }

    /**
     * Queries get_rivers for the box, keeps the overlay image it names and replaces the marker
     * list with its stations.
     */
    public void addMapMarkers(MapCoord SW, MapCoord NE) {
        // Corners go south-west then north-east, latitude before longitude in each pair; the
        // answer is parsed as a single JSON object.
        String response = getRivers(SW.latitude, SW.longitude, NE.latitude, NE.longitude);

        try {
            JSONObject json = new JSONObject(response);
            // The overlay field holds a URL whose answer is cast to Bitmap. It is read before the
            // list is cleared, so an answer missing overlay throws JSONException here and leaves
            // the old markers untouched.
            currentImage = (Bitmap) httpClient.get(json.getString("overlay"));

            // Clearing before parsing means an error part-way through leaves only the stations
            // parsed so far.
            markers.clear();
            JSONObject stations = json.getJSONObject("stations");
            Iterator<String> stationIds = stations.keys();
            while (stationIds.hasNext()) {
                // stations maps each river name to an array, and element i wraps its station under
                // the key i+1: the first element is read as {"1": {...}}, the second as {"2":
                // {...}}. An element keyed otherwise throws JSONException and stops the parse.
                JSONArray sts = stations.getJSONArray(stationIds.next());
                for (int i = 0; i < sts.length(); ++i) {
                    markers.add(new ArcGISMarkerConfig(sts.getJSONObject(i).getJSONObject(String.valueOf(i + 1))));
                }
            }
        } catch (JSONException e) {
            // Parse errors are printed and the method returns normally with whatever image and
            // markers were set before the error.
            e.printStackTrace();
        }
    }

    public Bitmap getCurrentImage() {
        return currentImage;
    }

    public ArrayList<ArcGISMarkerConfig> getMarkerList() {
        return markers;
    }

    /** Queries the stations inside the map's current extent. */
    private void addExtentMarkers() {
        Envelope extent = getExtent();
        // Lower-left and upper-right corners are projected from the map's reference to WGS84,
        // where y is latitude and x is longitude, hence getY before getX in each MapCoord.
        Point sw = GeometryEngine.project(new Point(extent.getXMin(), extent.getYMin()), spatialReference, WGS84);
        Point ne = GeometryEngine.project(new Point(extent.getXMax(), extent.getYMax()), spatialReference, WGS84);
        addMapMarkers(new MapCoord(sw.getY(), sw.getX()), new MapCoord(ne.getY(), ne.getX()));
    }

    @Override
    public void addLayer(Parcelable par) {
        // Nothing is added; a Parcelable layer only produces a warning.
        Log.w(TAG, "an ArcGIS map takes Layer objects, not " + par);
    }

    @Override
    public void addMapMarker(Object mkopts) {
        // Appends without drawing; any other type throws ClassCastException. The next update
        // re-queries and rebuilds the list.
        markers.add((ArcGISMarkerConfig) mkopts);
    }

    @Override
    public void clearMap() {
        // Clears both the config list and the drawn graphics, so VSTATIONS_LAYER_ID must already
        // be set.
        markers.clear();
        ((GraphicsLayer) getLayerByID(VSTATIONS_LAYER_ID)).removeAll();
    }

    @Override
    public Object getMap() {
        return this;
    }

    @Override
    public LiquidEarthMapControlSettings getMapControls() {
        return new LiquidEarthMapControlSettings();
    }

    @Override
    public Object getProjection() {
        return spatialReference;
    }

    @Override
    public float getZoomLevel() {
        // Reports the map scale as the zoom value rather than a zoom step.
        return (float) getScale();
    }

    /** Centres the map on the point; the zoom stays as it is. */
    @Override
    public void navigateTo(MapCoord point, float zoom, boolean animate) {
        // project takes longitude first, as x, then latitude; zoom is not used.
        centerAt(GeometryEngine.project(point.longitude, point.latitude, spatialReference), animate);
    }

    @Override
    public void navigateToDefault() {
        // Calls the one-argument navigateTo overload with the default point.
        navigateTo(default_point);
    }

    /** The saved extent comes back, and its stations are queried again. */
    @Override
    public void restoreState(String state) {
        super.restoreState(state);
        // super must restore the extent first because addExtentMarkers reads the current extent.
        // Only the marker list is refreshed here; graphics are redrawn on the next update.
        addExtentMarkers();
    }

    @Override
    public void setLocationEnabled(boolean is_enabled) {
        // NOP
    }

    @Override
    public void setMap(Object map) {
        // NOP: this view is the map.
    }

    @Override
    public void setMapType(MapType type) {
        // NOP: the fragment's Bing layer sets the imagery.
    }

    @Override
    public void setOnMarkerClickListener() {
        // NOP: ArcGISMapFragment's single-tap listener answers taps on the stations.
    }

    @Override
    public void setOnNavigateListener() {
        setOnPanListener(new OnPanListener() {

            @Override
            public void postPointerUp(float fromx, float fromy, float tox, float toy) {
                Log.v("OnPanListener", "fired postPointerUp");
                // Cancelling before reposting means a run of quick pans yields one refresh,
                // updateDelay milliseconds after the last pointer-up.
                updateHandler.removeCallbacks(delayedUpdate);
                updateHandler.postDelayed(delayedUpdate, getUpdateDelay());
            }

        });
    }

    @Override
    public void setProjection(MapCoord SW, MapCoord NE) {
        // Corners are projected longitude-first into the map's reference; the Envelope takes xmin,
        // ymin, xmax, ymax, so SW must lie south-west of NE.
        Point sw = GeometryEngine.project(SW.longitude, SW.latitude, spatialReference);
        Point ne = GeometryEngine.project(NE.longitude, NE.latitude, spatialReference);
        setExtent(new Envelope(sw.getX(), sw.getY(), ne.getX(), ne.getY()));
    }

    /** Queries the stations of the visible extent and replaces the stations layer's markers. */
    @Override
    public void update() {
        // Re-queries before drawing; if parsing fails, the list as addMapMarkers left it is what
        // gets drawn.
        addExtentMarkers();

        GraphicsLayer stations = (GraphicsLayer) getLayerByID(VSTATIONS_LAYER_ID);
        // Old graphics are removed first so each station is drawn once.
        stations.removeAll();
        for (ArcGISMarkerConfig marker : markers) {
            ArcGISMapMarker symbol = new ArcGISMapMarker(marker);
            symbol.setOutline(new SimpleLineSymbol(Color.BLACK, 1));
            Point p = GeometryEngine.project(marker.position.longitude, marker.position.latitude, spatialReference);
            // Keeps the layer's id for this graphic in the config, linking the station to what is
            // drawn for it.
            marker.gId = stations.addGraphic(new Graphic(p, symbol));
        }
    }

    /**
     * Chosen from the answer's type field: virtual gives VIRTUAL_STATION, any other value
     * IN_SITU_STATION.
     */
    public enum MarkerType {
        VIRTUAL_STATION, IN_SITU_STATION
    }

    /** One station of a get_rivers answer; gId is the id of its graphic in the stations layer. */
    public class ArcGISMarkerConfig {

        public MapCoord position;
        public MarkerType type;
        /**
         * Age of the measurement in days, as given by age_in_days.
         */
        public double ageInDays;
        public double height;
        public double heightNom;
        /**
         * heightNom and heightOvr are read only for in-situ stations and stay 0.0 for virtual
         * ones.
         */
        public double heightOvr;
        /**
         * Prediction heights keyed by day number; TreeMap keeps days in ascending order. Empty for
         * virtual stations.
         */
        public Map<Integer, Double> predictions = new TreeMap<Integer, Double>();
        /**
         * Marker colour: green for virtual, blue for in-situ.
         */
        public int color;
        /**
         * Graphic id assigned by update; 0 until the station is drawn.
         */
        public int gId;

        /**
         * Throws JSONException if lat, lon, age_in_days, height or type is missing or of the wrong
         * kind.
         */
        ArcGISMarkerConfig(JSONObject station) throws JSONException {
            position = new MapCoord(station.getDouble("lat"), station.getDouble("lon"));
            ageInDays = station.getDouble("age_in_days");
            height = station.getDouble("height");
            // Only the exact text virtual selects a virtual station; any other type, such as
            // in-situ, must also carry height_nom, height_ovr and predictions.
            if (station.getString("type").compareTo("virtual") == 0) {
                type = MarkerType.VIRTUAL_STATION;
                color = Color.GREEN;
            } else {
                type = MarkerType.IN_SITU_STATION;
                color = Color.BLUE;
                heightNom = station.getDouble("height_nom");
                heightOvr = station.getDouble("height_ovr");
                JSONObject days = station.getJSONObject("predictions");
                Iterator<String> it = days.keys();
                while (it.hasNext()) {
                    String day = it.next();
                    // Keys must be decimal day numbers: "1" becomes 1, while a non-numeric key
                    // throws NumberFormatException rather than JSONException.
                    predictions.put(Integer.valueOf(day), days.getDouble(day));
                }
            }
        }
    }

    /** A station's marker symbol, in the colour of its type. */
    public class ArcGISMapMarker extends SimpleMarkerSymbol {

        public ArcGISMapMarker(ArcGISMarkerConfig config) {
            // A solid circle in the config's type colour; update adds the black outline.
            super(config.color, MARKER_SIZE, SimpleMarkerSymbol.STYLE.CIRCLE);
        }
    }
}
