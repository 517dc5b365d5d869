/*
 * Runs LiquidEarthActivity under Robolectric with server_url set to a fresh RiverServer for each
 * test. It drives the ArcGIS map through real touch events: drawing at start-up, starting offline,
 * taps on stations, a pan that triggers a delayed re-query, and recreation and rotation. Helpers
 * turn latitude/longitude into screen points through Web Mercator and read the colour of the
 * graphic under a point, so assertions check what is drawn and not only the marker list.
 */
package edu.melriria.liquidearth_river;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import org.robolectric.RuntimeEnvironment;

import com.esri.android.map.GraphicsLayer;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.symbol.SimpleMarkerSymbol;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import riverserver.RiverServer;

/** The app's map features, run from LiquidEarthActivity against the river server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LiquidEarthActivityTest {

    private RiverServer server;

    @Before
    public void startServer() throws Exception {
        server = RiverServer.start();
        Context context = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the activity finds this URL when it is created.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("server_url", server.url()).commit();
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    private static LiquidEarthArcGISMap map(LiquidEarthActivity activity) {
        // The map is the fragment's basemap field, with the fragment found by its tag.
        return ((ArcGISMapFragment) activity.getFragmentManager().findFragmentByTag("ArcGISMapFragment")).basemap;
    }

    private static GraphicsLayer stations(LiquidEarthArcGISMap map) {
        return (GraphicsLayer) map.getLayerByID(map.VSTATIONS_LAYER_ID);
    }

    private static int[] allGraphics(LiquidEarthArcGISMap map) {
        // A tolerance of Integer.MAX_VALUE around 0,0 selects every graphic on the layer.
        return stations(map).getGraphicIDs(0, 0, Integer.MAX_VALUE);
    }

    private static Point screenPoint(LiquidEarthArcGISMap map, double lat, double lon) {
        // Projects longitude-first into Web Mercator (3857), the reference this helper assumes the
        // map uses.
        return map.toScreenPoint(GeometryEngine.project(lon, lat, SpatialReference.create(3857)));
    }

    /** Goes down at the first point, moves through the others and goes up at the last. */
    private static void touch(LiquidEarthArcGISMap map, float... xy) {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < xy.length; i += 2) {
            // Every event shares down time t and has its event time offset by its index, so the
            // sequence stays ordered.
            map.dispatchTouchEvent(MotionEvent.obtain(t, t + i, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, xy[i], xy[i + 1], 0));
        }
        // UP at the last point ends the gesture; with a single point the gesture is a tap.
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + xy.length, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1], 0));
    }

    private static void tap(LiquidEarthArcGISMap map, double lat, double lon) {
        Point p = screenPoint(map, lat, lon);
        touch(map, (float) p.getX(), (float) p.getY());
    }

    private static int colorAt(LiquidEarthArcGISMap map, double lat, double lon) {
        Point p = screenPoint(map, lat, lon);
        GraphicsLayer layer = stations(map);
        // Reads the colour of the first graphic within 1 pixel of the point; throws if nothing is
        // there.
        return ((SimpleMarkerSymbol) layer.getGraphic(layer.getGraphicIDs((float) p.getX(), (float) p.getY(), 1)[0]).getSymbol()).getColor();
    }

    @Test
    public void startOnlineDrawsTheStationsOfTheDefaultExtent() {
        LiquidEarthArcGISMap map = map(Robolectric.setupActivity(LiquidEarthActivity.class));

        // The default extent holds three stations: two virtual ones drawn green, one in-situ drawn
        // blue, plus a 64-pixel overlay.
        assertEquals(3, allGraphics(map).length);
        assertEquals(3, map.getMarkerList().size());
        assertEquals(Color.GREEN, colorAt(map, 24.05, 88.90));
        assertEquals(Color.GREEN, colorAt(map, 23.80, 89.60));
        assertEquals(Color.BLUE, colorAt(map, 24.95, 89.70));
        assertEquals(64, map.getCurrentImage().getWidth());
    }

    @Test
    public void startOfflineShowsOnlyTheConnectivityDialogAndSurvivesRotation() {
        Context context = RuntimeEnvironment.getApplication();
        // Removing the active network makes the app start offline.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        ActivityController<LiquidEarthActivity> controller = Robolectric.buildActivity(LiquidEarthActivity.class).setup();
        LiquidEarthActivity activity = controller.get();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Connectivity", shadowOf(dialog).getTitle().toString());
        // No map fragment is added when offline.
        assertNull(activity.getFragmentManager().findFragmentByTag("ArcGISMapFragment"));

        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        // assertSame shows that rotation does not recreate the activity.
        assertSame(activity, controller.get());
    }

    @Test
    public void tapOnAStationShowsItsToastAndWhitensItsMarkerForThreeSeconds() {
        LiquidEarthArcGISMap map = map(Robolectric.setupActivity(LiquidEarthActivity.class));

        tap(map, 24.30, 89.20);
        // A point without a station produces no toast.
        assertNull(ShadowToast.getTextOfLatestToast());

        tap(map, 24.05, 88.90);
        // The virtual station's toast gives age and height; [.,] accepts either locale decimal
        // separator.
        assertTrue(ShadowToast.getTextOfLatestToast().matches("Measured\\s+\\d+\\.\\d\\d days ago.\nHeight: 7[.,]35 meters"));
        // The tapped marker turns white and returns to green after 3 seconds of looper time.
        assertEquals(Color.WHITE, colorAt(map, 24.05, 88.90));
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(Color.GREEN, colorAt(map, 24.05, 88.90));

        tap(map, 24.95, 89.70);
        // The in-situ toast lists predictions by day, with a level label on the higher ones.
        assertEquals("Height predictions\n1 days: 4.80 meters\n2 days: 6.50 meters - HIGH\n3 days: 8.40 meters - VERY HIGH\n",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void panQueriesTheStationsOfTheNewExtent() {
        LiquidEarthArcGISMap map = map(Robolectric.setupActivity(LiquidEarthActivity.class));
        float w = map.getWidth(), h = map.getHeight();

        // Drags from three quarters to one quarter of the width, panning the view east toward
        // longitude 91.
        touch(map, w * 3 / 4, h / 2, w / 4, h / 2);
        // Advancing the looper past the debounce delay lets delayedUpdate run the new query.
        ShadowLooper.idleMainLooper(map.getUpdateDelay(), TimeUnit.MILLISECONDS);

        assertEquals(3, allGraphics(map).length);
        assertEquals(Color.GREEN, colorAt(map, 24.60, 91.00));
        tap(map, 24.60, 91.00);
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("Height: 3.80 meters"));
    }

    @Test
    public void recreateAndRotationKeepTheExtentAndStations() {
        ActivityController<LiquidEarthActivity> controller = Robolectric.buildActivity(LiquidEarthActivity.class).setup();
        LiquidEarthArcGISMap before = map(controller.get());
        // Pans first so the retained extent differs from the default one.
        touch(before, before.getWidth() * 3 / 4f, 100, before.getWidth() / 4f, 100);
        ShadowLooper.idleMainLooper(before.getUpdateDelay(), TimeUnit.MILLISECONDS);
        String extent = before.retainState();

        controller.recreate();
        LiquidEarthArcGISMap after = map(controller.get());
        // The recreated map comes back with the same extent and re-queries its stations.
        assertEquals(extent, after.retainState());
        assertEquals(3, allGraphics(after).length);
        tap(after, 24.60, 91.00);
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("Height: 3.80 meters"));

        Configuration landscape = new Configuration(controller.get().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        LiquidEarthActivity activity = controller.get();
        controller.configurationChange(landscape);
        assertSame(activity, controller.get());
        // Rotation keeps the same map view and its graphics.
        assertSame(after, map(activity));
        assertEquals(3, allGraphics(after).length);
    }
}
