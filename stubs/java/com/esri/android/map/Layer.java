/* Stand-in for the ArcGIS Runtime SDK for Android (not served; a renderer): only the members this project calls. */
package com.esri.android.map;

import java.util.concurrent.atomic.AtomicLong;

public abstract class Layer {

    private static final AtomicLong NEXT_ID = new AtomicLong(1);

    private final long id = NEXT_ID.getAndIncrement();

    /** The map this layer was added to. */
    MapView map;

    public long getID() {
        return id;
    }
}
