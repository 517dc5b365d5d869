/* Stand-in for the ArcGIS Runtime SDK for Android (not served; a renderer): only the members this project calls. */
package com.esri.core.map;

import com.esri.core.geometry.Point;
import com.esri.core.symbol.Symbol;

public class Graphic {

    private final Point geometry;
    private final Symbol symbol;

    public Graphic(Point geometry, Symbol symbol) {
        this.geometry = geometry;
        this.symbol = symbol;
    }

    public Point getGeometry() {
        return geometry;
    }

    public Symbol getSymbol() {
        return symbol;
    }
}
