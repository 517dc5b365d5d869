/*
 * Hosts an ArcGIS map view inside a retained fragment, stacking a Bing aerial base, a rivers
 * graphics layer and a station graphics layer, and shows a station's height or height predictions
 * in a toast when its marker is tapped. The map view is created lazily by getMapView, which must
 * run before onCreateView because onCreateView uses basemap at once. onCreateView either restores
 * a saved map state or seeds the projection and markers from a fixed extent, then turns each
 * marker config into a graphic whose UID is written back to the config. onPause captures the state
 * that later views reuse, and onDestroyView discards the map view.
 */
package edu.melriria.liquidearth_river;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.bing.BingMapsLayer;
import com.esri.android.map.event.OnSingleTapListener;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.PictureMarkerSymbol;
import com.esri.core.symbol.SimpleLineSymbol;
import com.esri.core.symbol.SimpleMarkerSymbol;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class ArcGISMapFragment extends Fragment {

  private final String TAG = getClass().getName();

  /**
   * Bundle key under which the serialized map state from retainState is stored and read back.
   */
  private final String KEY_MAP_STATE = "MapState";

  public static final String  ARG_BASEMAP_ID = "BasemapId";
  
  public static final String  BASEMAP_NAME_OCEANS = "Oceans";
  public static final String  BASEMAP_NAME_GRAY = "Gray";
  public static final String  BASEMAP_NAME_TOPO = "Topographic";
  public static final String  BASEMAP_NAME_STREETS = "Streets";
  public static final String  BASEMAP_NAME_BING = "Bing";

  private static final String BING_MAPS_API_KEY =
    "YOUR_BING_MAPS_API_KEY";

  private String mBasemapName;
  /**
   * Created by getMapView and cleared by onDestroyView; public so other code can reach the map
   * directly.
   */
  public LiquidEarthArcGISMap basemap;

  /**
   * String from basemap.retainState taken in onPause; because the instance is retained, it
   * survives activity recreation even without the Bundle.
   */
  private String mMapState;

  /**
   * Web Mercator (WKID 3857) target reference into which every marker's longitude and latitude are
   * projected.
   */
  private SpatialReference mSR;
  /**
   * Corners of the default view, built in onCreateView because MapCoord is an inner class that
   * needs a basemap instance.
   */
  private LiquidEarthMap.MapCoord DEFAULT_EXTENT_NE;
  private LiquidEarthMap.MapCoord DEFAULT_EXTENT_SW;

  /**
   * Holds one graphic per marker; its graphic UIDs are the key that links a tap back to a marker
   * config.
   */
  private GraphicsLayer vStationsLayer;
  private GraphicsLayer riversLayer;

  /**
   * Last toast shown, kept so a new tap can cancel it before showing the next one.
   */
  private Toast toast;
  
	public ArcGISMapFragment() {
		basemap = null;
		mMapState = null;
		mSR = SpatialReference.create(3857);
	}

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Log.i(TAG, "$onCreate() ...");

    // Keeps this fragment object across activity recreation, so mMapState survives while the view
    // itself is still rebuilt.
    setRetainInstance(true);

  }
  
  /*
  	Marker id is equal to the graphic UID.
	*/
	private LiquidEarthArcGISMap.ArcGISMarkerConfig findMarkerConfigById(int id) {

		// Linear scan of the map's marker list comparing each gId with the graphic id; returns
		// null when no config carries that id, for example when adding its graphic threw in
		// onCreateView.
		ArrayList<LiquidEarthArcGISMap.ArcGISMarkerConfig> markers = 
			              this.basemap.getMarkerList();
		
		Iterator<LiquidEarthArcGISMap.ArcGISMarkerConfig> it = markers.iterator();
		
		LiquidEarthArcGISMap.ArcGISMarkerConfig marker = null;
		while(it.hasNext()) {
				marker = it.next();
			if(marker.gId == id) { // UIDs are the same
				return marker;
			}
		}
		return (null);
	}

	  @Override
	  public View onCreateView(LayoutInflater inflater,
	      ViewGroup container, Bundle savedInstanceState) {

	    Log.i(TAG, "onCreateView() ...");

	    DEFAULT_EXTENT_NE =  basemap.new MapCoord(25.41847, 90.526915);
	    DEFAULT_EXTENT_SW  =   basemap.new MapCoord(23.460727, 88.098936);

	    // When a Bundle is present it replaces the retained field; a missing key sets it to null,
	    // which forces the default path below.
	    if (savedInstanceState != null) {
	        // Restore map state.
	        mMapState = savedInstanceState.getString(KEY_MAP_STATE, null);
	    }

	    // Fresh start: frame the default extent and load markers inside it; otherwise the saved
	    // state string is handed back to the map.
	    if (mMapState == null) {
	      basemap.setProjection(DEFAULT_EXTENT_SW, DEFAULT_EXTENT_NE);

	      basemap.addMapMarkers(DEFAULT_EXTENT_SW, DEFAULT_EXTENT_NE);
	    } else {
	      Log.i(TAG, "basemap - restoring state ...");
	      basemap.restoreState(mMapState);
	    }

	    // New layers on each view creation, so graphics from an earlier view are not carried over.
	    vStationsLayer = new GraphicsLayer();
	    riversLayer = new GraphicsLayer();

	    
	    /*
	    	Set a single tap event to check for a tapped
  			marker and change the color of the tapped marker.	
	    */
	    basemap.setOnSingleTapListener(new OnSingleTapListener() {
	    	
	    	@Override
				public void onSingleTap(float x, float y) {
	    			Log.i(TAG, "onsingletap fired");

		    	/*
		    		Get graphics ids that are within 
		    		the tolerence of the tap location.
		    	*/
		      int[] ids = vStationsLayer.getGraphicIDs(x, y, 12);
		      
		      // Every hit within the tolerance of 12 is logged, but only ids[0] is acted on.
		      for (int i = 0; i < ids.length; i++)
		        Log.i(TAG, "id: " + ids[i]);

		      if (ids.length >= 1) {
		        Graphic marker = vStationsLayer.getGraphic(ids[0]);
		        // The cast holds for graphics added by the marker loop below; changing s alone
		        // does not redraw, hence the updateGraphic call further down.
		        SimpleMarkerSymbol s = (SimpleMarkerSymbol) marker.getSymbol();
		        s.setColor(Color.WHITE);

		   			// next, get the specific pop-up info. about the tapped/clicked marker

		        LiquidEarthArcGISMap.ArcGISMarkerConfig mConfig = findMarkerConfigById(ids[0]);
		        
		        String toastText = null;
		        // Example for a virtual station with ageInDays 3.456 and height 5.1: the text
		        // reads "Measured  3.46 days ago." then "Height: 5.10 meters".
		        if(mConfig.type == LiquidEarthArcGISMap.MarkerType.VIRTUAL_STATION) {  
		          toastText = "Measured "+"  " + 
		                                  String.format("%.2f", mConfig.ageInDays) + 
		                                  " days ago.\nHeight: " + 
		                                  String.format("%.2f", mConfig.height)+ " meters";
		        }
		        else {
		          // predictions
		           toastText = "Height predictions\n";
		           
		           Iterator<Map.Entry<Integer, Double>> it = 
		                                     mConfig.predictions.entrySet().iterator();
		           String warningMsg = "";
		           while (it.hasNext()) {
		        	   // Reset for each entry so one entry's tag never carries into the next line.
		        	   warningMsg = "";
		               Map.Entry<Integer, Double> pairs = it.next();
		                   // With heightNom 5 and heightOvr 7: 6.0 gets HIGH, 8.0 gets VERY HIGH,
		                   // and 4.0, 5.0 and 7.0 get no tag because both tests are strict; lines
		                   // follow the map's iteration order.
		                   if( pairs.getValue() > mConfig.heightNom && 
		          		    				pairs.getValue() < mConfig.heightOvr ) {
		          		    	warningMsg = " - HIGH";
		          		    }
		          		    else {
		          		    	if( pairs.getValue() > mConfig.heightOvr ) {
		          		    		warningMsg = " - VERY HIGH";
		          		    	}
		          		    }
		               toastText = toastText + pairs.getKey() + " days: " + 
		                               (String.format("%.2f", pairs.getValue()))+ " meters" + warningMsg + "\n";
		           }
		        }
		        
		        // Cancelling the previous toast makes rapid taps replace the message instead of
		        // queueing long toasts.
		        if(toast != null) {
		          toast.cancel();
		        }
		        
		        toast = Toast.makeText(ArcGISMapFragment.this.getActivity(), toastText, Toast.LENGTH_LONG);
		        // Anchors the toast's top-left corner at the tap coordinates so the text appears
		        // near the marker.
		        toast.setGravity(Gravity.TOP|Gravity.LEFT, (int)x, (int)y);
		        toast.show();
		        
		        /*
		          Update the tapped marker (with white fill)
		        */
		        
		        vStationsLayer.updateGraphic(ids[0], s);

		    		int interval = 3000;
		        long now = SystemClock.uptimeMillis();

	          // After 3000 ms the Runnable puts the config's own color back on the symbol.
		        final int defaultMarkerConfigColor = mConfig.color;
		        
		        // Created on the thread running the tap callback, so the Runnable updates the
		        // layer on that same thread.
		        Handler handler = new Handler();
		        
		        // restore the marker's original color
		        Runnable updateUI = new Runnable() {

		          public void run() {
		            s.setColor(defaultMarkerConfigColor);
		            vStationsLayer.updateGraphic(ids[0], s);
		          }

		        };

		        long timeToFire = now + interval;
		        
		        // Both posts target now plus 3000 ms, so the Runnable runs twice, writing the same
		        // color each time.
		        handler.postAtTime(updateUI, timeToFire);
		        handler.postDelayed(updateUI, interval);
		      }
		    }
	    }); // onSingleTapListener

	    // Bing maps base layer
	    BingMapsLayer baseLayer = new BingMapsLayer(BING_MAPS_API_KEY, BingMapsLayer.MapStyle.AERIAL_WITH_LABELS);

	    // add the base, rivers, and v-stations layers in ascending order:
	    basemap.addLayer(baseLayer);    
	    basemap.addLayer(riversLayer);
	    basemap.addLayer(vStationsLayer);
	    
	    // add image layer IDs for easy access:
	    basemap.BASEMAP_LAYER_ID = baseLayer.getID();
	    // Layer IDs stored on the map so other code can look these layers up through the map.
	    basemap.RIVERS_LAYER_ID = riversLayer.getID();
	    basemap.VSTATIONS_LAYER_ID = vStationsLayer.getID();

	    // Index 1 is the second layer in draw order, which is the rivers layer when the map held
	    // no layers before the three adds.
	    GraphicsLayer gl = ((GraphicsLayer)basemap.getLayer(1));

	    Log.i(TAG, "riverslayer id: "+gl.getID() );
	    
	    GeometryEngine.project((DEFAULT_EXTENT_SW.longitude + DEFAULT_EXTENT_NE.longitude) / 2, 
	                          (DEFAULT_EXTENT_NE.latitude + DEFAULT_EXTENT_SW.latitude) / 2,
	                           SpatialReference.create(3857));
	    
    // add virtual station image elements to graphics layer image/element:

    ArrayList<LiquidEarthArcGISMap.ArcGISMarkerConfig> markers = basemap.getMarkerList();
    Log.i(TAG, "number of all stations: "+markers.size());

    Iterator<LiquidEarthArcGISMap.ArcGISMarkerConfig> it = markers.iterator();
    
    Point p;
    
    while(it.hasNext()) {
    	LiquidEarthArcGISMap.ArcGISMarkerConfig marker = it.next();

      // Positions are held as latitude and longitude; project takes longitude first and returns a
      // Point in mSR.
      p = GeometryEngine.project(marker.position.longitude, marker.position.latitude, mSR);
           
      LiquidEarthArcGISMap.ArcGISMapMarker symbol = basemap.new ArcGISMapMarker(marker);

      symbol.setOutline(new SimpleLineSymbol(Color.BLACK, 1));

      try {

        // If building or adding the graphic throws, the trace is printed and the loop moves on;
        // that config's gId keeps its old value, so a tap cannot find it.
        Graphic m = new Graphic(p, new SimpleMarkerSymbol( symbol ));

        // keep the graphic UID so the marker can be found on tap
        int uid = vStationsLayer.addGraphic(m);
        marker.gId = uid;
        Log.i(TAG, "graphic UID: "+uid);
      } catch (Exception e) {
        e.printStackTrace();
      }

    } // add markers to image

      BitmapDrawable marker = new BitmapDrawable(getResources(), basemap.getCurrentImage());

      PictureMarkerSymbol pushPinSym = new PictureMarkerSymbol(marker);

		// The map view itself is the fragment's view, so its lifetime ends in onDestroyView.
		return (basemap); // custom subclass of MapView
	}

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    Log.i(TAG, "onSaveInstanceState() ...");
    // Save the state of the MapView.
    if (mMapState != null) {
      // Writes only when onPause has captured a state; otherwise the key is absent and
      // onCreateView falls back to the default extent.
      outState.putString(KEY_MAP_STATE, mMapState);
    }
  }

  @Override
  public void onPause() {
    super.onPause();

    // Capture state before pausing so a later onCreateView, in this instance or a recreated one,
    // can restore the same view.
    mMapState = basemap.retainState();
    basemap.pause();
  }

  @Override
  public void onResume() {
    super.onResume();
    basemap.unpause();
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    Log.i(TAG, "onDestroyView() ...");
    // After recycle the view is not reused; nulling it makes the next getMapView build a new one
    // with the new activity's context.
    basemap.recycle();
    basemap = null;
  }


  public LiquidEarthArcGISMap getMapView(Context ctx) {
    // Creates the view only when none exists; later calls return the same instance until
    // onDestroyView clears it.
    if(basemap == null)
      basemap = new LiquidEarthArcGISMap(ctx);

    return(basemap);
  }

}
