/*
 * Checks the path from the server_url preference to the map. An empty value gives no API URL, a
 * value entered without its trailing slash comes back with one, and a map built from that context
 * reaches the server and parses three stations.
 */
package edu.melriria.liquidearth_river;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.preference.EditTextPreference;

import edu.melriria.liquidearth_common.v3.LiquidEarthUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import riverserver.RiverServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @SuppressWarnings("deprecation")
    @Test
    public void serverUrlSetInSettingsIsTheServerTheMapUses() throws Exception {
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        EditTextPreference serverUrl = (EditTextPreference) settings.findPreference("server_url");

        // An empty preference makes getApiUrl return null.
        serverUrl.setText("");
        assertNull(LiquidEarthUtils.getApiUrl(settings));

        RiverServer server = RiverServer.start();
        try {
            String url = server.url();
            // The trailing slash is dropped to show that getApiUrl adds it back.
            serverUrl.setText(url.substring(0, url.length() - 1));
            assertEquals(url, LiquidEarthUtils.getApiUrl(settings));

            LiquidEarthArcGISMap map = new LiquidEarthArcGISMap(settings);
            // MapCoord is an inner class of the map, hence map.new; the box spans latitude 23.46
            // to 25.42 and longitude 88.09 to 90.53.
            map.addMapMarkers(map.new MapCoord(23.46, 88.09), map.new MapCoord(25.42, 90.53));
            assertEquals(3, map.getMarkerList().size());
        } finally {
            server.stop();
        }
    }
}
