/*
 * Main screen that builds either a Google map or, by default, an ArcGIS map hosted in
 * ArcGISMapFragment, chosen by the static is_googlemap_provider flag, and reaches the chosen map
 * through the LiquidEarthMap field v3Map. onCreate stops early with a dialog when offline, leaving
 * v3Map and locManager unset, which is why later handlers check for null. On the ArcGIS path the
 * fragment is found or created, attached under a fixed tag, and asked for its map view at once,
 * before the fragment has built its view. setDefaultLocation then seeds the location from the
 * map's default point, and state saving and menu handling branch on the same flag.
 */
package edu.melriria.liquidearth_river;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.StrictMode;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import edu.melriria.liquidearth_common.v3.LiquidEarthUtils;

import java.util.ArrayList;

public class LiquidEarthActivity extends FragmentActivity implements
                              GoogleMap.OnMapLongClickListener {
	
  private final String TAG = getClass().getName();
 
  private LiquidEarthMap v3Map;
  
  private ArrayList<LiquidEarthRiverStation> river_stations = new ArrayList<LiquidEarthRiverStation>();

  private LiquidEarthLocationListener leLocList;

  /**
   * False here, so onCreate takes the ArcGIS branch and every Google-only branch below is skipped.
   */
  private static boolean is_googlemap_provider = false;

  private LocationManager locManager;

  /**
   * Filled by setDefaultLocation from the map's default point, not from a location fix; the
   * refresh menu item navigates to it.
   */
  private Location location; // the current location of the mobile device

  Handler updateHandler;
  /**
   * Calls updateMap, which forwards to v3Map.update, so it can only run once onCreate has set
   * v3Map.
   */
  Runnable delayedUpdate = new Runnable() {

    public void run() {
      Log.i(TAG, "updating map ...");
      updateMap();
    }

  };
  
  private int locationCheckInterval; // how often to check the user's location

  // Map fragment tag
  private static final String TAG_MAP_FRAGMENT = "ArcGISMapFragment";

  /**
   * Bundle key for the action bar's selected navigation index, written only on the Google map
   * path.
   */
  private static final String STATE_SELECTED_NAVIGATION_ITEM = "selected_navigation_item";

  // delay between map updates
  private int updateDelay;

  private Boolean crashReporting;

  // ArcGIS map fragment:
  private ArcGISMapFragment mMapFragment;

  @Override
    protected void onCreate(Bundle savedInstanceState) {
      
      // allow network access on the main thread
      StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
      // Set before super.onCreate so network calls made on the main thread during setup are not
      // blocked by the default policy.
      StrictMode.setThreadPolicy(policy);

      super.onCreate(savedInstanceState);
      
      this.locationCheckInterval = 60000;

      this.crashReporting = false;

      // With no connection only a dialog is shown; the map, location manager and listeners are
      // never set up, so later callbacks see nulls.
      Boolean is_online = LiquidEarthUtils.isOnline(this);
      if(!is_online) {

        new AlertDialog.Builder(this).
        setTitle("Connectivity").
        setMessage(
            "No internet connection found.  Check your settings and restart the application."
            ).
            setPositiveButton("OK", null).
            show();
      }
      else {

        locManager = (LocationManager) getSystemService(
            Context.LOCATION_SERVICE);

        if(is_googlemap_provider) {
          setContentView(R.layout.activity_liquid_earth);
          v3Map = new LiquidEarthGoogleMap(this);

          // use google maps ...
          v3Map.setMap(((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.the_map)).getMap());
          v3Map.setLocationEnabled(false);
          v3Map.setMapType(LiquidEarthMap.MapType.HYBRID);
          v3Map.setOnMapLongClickListener(this);
          v3Map.getMapControls().setZoomControlsEnabled(true);
          v3Map.getMapControls().setLocationControlsEnabled(false);
        } else {
          setContentView(R.layout.activity_liquid_earth_arcgis);

          FragmentManager fragMgr = getFragmentManager();

          getActionBar().setDisplayHomeAsUpEnabled(false);
          getActionBar().setHomeButtonEnabled(false);

          // CONFIG/SETUP:  ESRI
          mMapFragment = (ArcGISMapFragment) fragMgr.findFragmentByTag(TAG_MAP_FRAGMENT);
          // No fragment under the tag means none was retained; createMapFragment sets mMapFragment
          // as a side effect, so the field is checked again afterwards.
          if (mMapFragment == null) {
            Log.i(TAG, "creating ArcGISMapFragment");
            

            this.createMapFragment(ArcGISMapFragment.BASEMAP_NAME_BING);

            if(mMapFragment == null) 
              Log.e(TAG, "did not create ArcGISMapFragment");

          }
          else {
            Log.i(TAG, "ArcGISMapFragment exists...");
            // The retained fragment is detached and executePendingTransactions runs the removal
            // now, so the add below does not find it still attached under the same tag.
            fragMgr.beginTransaction().remove(mMapFragment).commit();
            fragMgr.executePendingTransactions();
          }

          // commit is asynchronous, so the fragment's onCreateView runs later; getMapView on the
          // next line ensures the fragment's basemap exists before that happens.
          fragMgr.beginTransaction().add(R.id.the_arcgis_map, mMapFragment, TAG_MAP_FRAGMENT).commit();

          // Same instance the fragment returns as its view, because getMapView creates one only
          // when the fragment has none.
          v3Map = mMapFragment.getMapView(this);

          if(v3Map == null)
            Log.i(TAG, "#v3Map is null ...");
          else {
            LiquidEarthMap.MapCoord mc = v3Map.getDefaultPoint();

            Log.i(TAG, "map scale: "+v3Map.getScale());
            Log.i(TAG, "map resolution: "+v3Map.getResolution());

            if (mc != null) {
              Log.i(TAG, "default mc lat: "+mc.latitude);
              Log.i(TAG, "default mc lon: "+mc.longitude);
            }
          }
          
        }

        // Runs on both map paths after v3Map is set, so the location takes the map's default
        // point; with v3Map null it keeps latitude and longitude 0.
        setDefaultLocation(Criteria.ACCURACY_FINE);

        // Only a fresh start jumps to the default view; after recreation the map keeps its
        // restored position.
        if(savedInstanceState == null && v3Map != null) {

          v3Map.navigateToDefault();
        }


        if(v3Map != null) { // map fragment OK							
          v3Map.setOnNavigateListener();				
          v3Map.setOnMarkerClickListener();
        }

        if(v3Map != null)
          Log.i(TAG, "v3Map and LiquidEarthArcGISMap are OK ... ");
        else
          Log.i(TAG, "v3Map or LiquidEarthArcGISMap is null ... ");

      }
    }

  /*
   * updateMap()  ... used to update the map state
   */

  private void updateMap() {
    Log.i(TAG, "updateMap() called ...");
    v3Map.update();
  }

  public int getUpdateDelay() { return updateDelay; }
  public void setUpdateDelay(int delay) { updateDelay = delay; }
  public void setCrashReporting(Boolean on) { crashReporting = on; }

  @Override
    public void onSaveInstanceState(Bundle outState) {
      Log.i(TAG, "onSaveInstanceState() ...");

      if(is_googlemap_provider) {
        // Google path saves the navigation index and the markers as Parcelables under the key
        // "markers"; the ArcGIS map keeps its state through the retained fragment instead.
        outState.putInt(STATE_SELECTED_NAVIGATION_ITEM,
            getActionBar().getSelectedNavigationIndex());

        ArrayList<Parcelable> s_markers = 
          ((LiquidEarthGoogleMap)v3Map).getParcelableMapMarkers();

        // store the map markers:
        outState.putParcelableArrayList("markers", s_markers);

        super.onSaveInstanceState(outState);
      }
      else {
        // nothing for now...
        super.onSaveInstanceState(outState);
      }
    }

  @Override
    public boolean onCreateOptionsMenu(Menu menu) {
      // Both branches return true and add no items.
      if(is_googlemap_provider) {
        return(true);
      }
      else
        return(true);
    }

  @Override
    public boolean onOptionsItemSelected(MenuItem item) {
      // Starts as handled; only the about item and the super fallback can turn it false.
      boolean is_handled = true;

      if(is_googlemap_provider) {
        switch(item.getItemId()) {

          case R.id.action_refresh:
            // location is set by setDefaultLocation in onCreate, so it is null only if onCreate
            // stopped at the offline dialog.
            if (this.location != null) { 
              LiquidEarthMap.MapCoord tmc = this.v3Map.generateMapCoord(location.getLatitude(),
                  location.getLongitude());
              this.v3Map.navigateTo(tmc, 15.0f, true);
            } else {
              Log.e(this.TAG +".onOptionsItemSelected()",
              "this.location is null");
            }
            break;

          case R.id.action_settings:
            Intent settingsIntent = new Intent(this, SettingsActivity.class);
            this.startActivity(settingsIntent);
            break;

          // Returning false for about lets the event continue to other handlers.
          case R.id.about:
            is_handled = false;
            break;

          case R.id.help:
            break;

          default:
            is_handled = super.onOptionsItemSelected(item);
        }

      }
      else { // ArcGIS Menu handling

        switch(item.getItemId()) {

          // Turns the home and up affordance off again whenever home is pressed.
          case android.R.id.home: 
            getActionBar().setHomeButtonEnabled(false);
            getActionBar().setDisplayHomeAsUpEnabled(false);
            break;
          
          default:
            is_handled = super.onOptionsItemSelected(item);
        }
      }

      return(is_handled);
    }

  @Override
    public void onMapLongClick(LatLng point) {
    }

  @Override
    public void onConfigurationChanged(Configuration newConfig) {

      Log.i(TAG, "onConfigurationChanged() ...");

      // Offline, onCreate set up no map, so there is nothing to move or fetch.
      if(is_googlemap_provider && v3Map != null) {
        // create a small difference from the previous position:
        LatLng point = new LatLng(((LiquidEarthGoogleMap)v3Map).getCameraPosition().target.latitude + 0.00001,
            ((LiquidEarthGoogleMap)v3Map).getCameraPosition().target.longitude);

        ((LiquidEarthGoogleMap)v3Map).clearMap();

        this.v3Map.navigateTo(this.v3Map.generateMapCoord(point.latitude, point.longitude));

      }
      else {
        // Recovers a map reference when onCreate left v3Map unset but a fragment exists;
        // getMapView creates a view with this activity's context if the fragment has none.
        if(this.v3Map == null && mMapFragment != null) {
          Log.i(TAG, "*making v3Map ...");
          this.v3Map = mMapFragment.getMapView(this);
          if(this.v3Map == null)
            Log.i(TAG, "v3Map is still NULL ...");
        }
      }

      super.onConfigurationChanged(newConfig);

      Log.v(TAG + ".onConfigurationChanged()", "configurationChange event fired");

    }

  @Override
    public void onResume() {
      super.onResume();

    }

  /**
   * Builds a Location tagged with the best enabled provider for the requested accuracy, then
   * overwrites its coordinates with the map's default point; no fix is requested from the
   * provider.
   */
  private void setDefaultLocation(int accuracy) {
    Criteria criteria = new Criteria();
    criteria.setAccuracy(accuracy);
    String locProvider = this.locManager.getBestProvider(criteria,
        true);
    this.location = new Location(locProvider);

    if(this.v3Map == null) {
      Log.i(TAG, "making v3Map ...");
    }
    else {
      LiquidEarthMap.MapCoord mc = this.v3Map.getDefaultPoint();
      this.location.setLatitude(mc.latitude);
      this.location.setLongitude(mc.longitude);
    }
    
  }
  
  /**
   * Logs location and status callbacks; provider enable and disable events are ignored.
   */
  class LiquidEarthLocationListener implements LocationListener
  {

    private final String TAG = "LiquidEarthLocationListener";

    LiquidEarthLocationListener( ) {


    }

    public void onLocationChanged(Location location) {
      Log.i(TAG, "onLocationChanged() ...");
    }


    public void onProviderDisabled(String provider) {
    }


    public void onProviderEnabled(String provider) {
    }


    public void onStatusChanged(String provider, int status, Bundle extras) {
      Log.i(TAG, "onStatusChanged() ...");
    }


  }
  
  	/*
  	  Creates an argument package with the basemap name and
  	  passes it to a new map fragment.
  	*/
  	private void createMapFragment(String id) {
  		
  		// Puts the basemap name under ARG_BASEMAP_ID and stores the new fragment in mMapFragment
  		// rather than returning it; the caller reads that field afterwards.
  		Bundle arguments = new Bundle();
  		
  		arguments.putString(ArcGISMapFragment.ARG_BASEMAP_ID, id);
  		
  	  mMapFragment = new ArcGISMapFragment();
			mMapFragment.setArguments(arguments);

  	}

}
