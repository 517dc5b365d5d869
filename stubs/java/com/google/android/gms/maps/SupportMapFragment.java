/* Stand-in for Google Maps for Android (not served): the members this project calls, enough for the Google path to compile and load. */
package com.google.android.gms.maps;

import android.support.v4.app.Fragment;

public class SupportMapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();

    public GoogleMap getMap() {
        return map;
    }
}
