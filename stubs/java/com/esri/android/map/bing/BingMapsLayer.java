/* Stand-in for the ArcGIS Runtime SDK for Android (not served; a renderer): only the members this project calls. */
package com.esri.android.map.bing;

import com.esri.android.map.Layer;

/** The Bing imagery layer: it keeps its key and style; no imagery is fetched or drawn here. */
public class BingMapsLayer extends Layer {

    public enum MapStyle {
        AERIAL_WITH_LABELS
    }

    private final String key;
    private final MapStyle style;

    public BingMapsLayer(String key, MapStyle style) {
        this.key = key;
        this.style = style;
    }
}
