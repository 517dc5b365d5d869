/* Stand-in for the ArcGIS Runtime SDK for Android (not served; a renderer): only the members this project calls. */
package com.esri.core.symbol;

public class SimpleMarkerSymbol implements Symbol {

    public enum STYLE {
        CIRCLE
    }

    private int color;
    private final int size;
    private final STYLE style;
    private SimpleLineSymbol outline;

    public SimpleMarkerSymbol(int color, int size, STYLE style) {
        this.color = color;
        this.size = size;
        this.style = style;
    }

    public SimpleMarkerSymbol(SimpleMarkerSymbol other) {
        this(other.color, other.size, other.style);
        outline = other.outline;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setOutline(SimpleLineSymbol outline) {
        this.outline = outline;
    }
}
