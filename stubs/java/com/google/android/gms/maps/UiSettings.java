/* Stand-in for Google Maps for Android (not served): the members this project calls, enough for the Google path to compile and load. */
package com.google.android.gms.maps;

public final class UiSettings {

    public boolean isMyLocationButtonEnabled() {
        return false;
    }

    public boolean isZoomControlsEnabled() {
        return true;
    }
}
