/* Stand-in for the ArcGIS Runtime SDK for Android (not served; a renderer): only the members this project calls. */
package com.esri.android.map.event;

public interface OnPanListener {
    /** A drag from (fromx, fromy) ended at (tox, toy), in screen pixels. */
    void postPointerUp(float fromx, float fromy, float tox, float toy);
}
