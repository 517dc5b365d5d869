/* Stand-in for Google Maps for Android (not served): the members this project calls, enough for the Google path to compile and load. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

public final class Projection {

    private final VisibleRegion region;

    Projection(LatLngBounds bounds) {
        region = new VisibleRegion(bounds);
    }

    public VisibleRegion getVisibleRegion() {
        return region;
    }
}
