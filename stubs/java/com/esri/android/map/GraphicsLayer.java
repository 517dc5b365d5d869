/* Stand-in for the ArcGIS Runtime SDK for Android (not served; a renderer): only the members this project calls. */
package com.esri.android.map;

import com.esri.core.geometry.Point;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.Symbol;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Graphics by id; ids are handed out in order and never reused. */
public class GraphicsLayer extends Layer {

    private final Map<Integer, Graphic> graphics = new LinkedHashMap<Integer, Graphic>();
    private int nextId = 1;

    public int addGraphic(Graphic graphic) {
        graphics.put(nextId, graphic);
        return nextId++;
    }

    public Graphic getGraphic(int id) {
        return graphics.get(id);
    }

    public void updateGraphic(int id, Symbol symbol) {
        graphics.put(id, new Graphic(graphics.get(id).getGeometry(), symbol));
    }

    public void removeAll() {
        graphics.clear();
    }

    /** Ids of the graphics whose point lies within tolerance pixels of the screen point (x, y). */
    public int[] getGraphicIDs(float x, float y, int tolerance) {
        List<Integer> found = new ArrayList<Integer>();
        for (Map.Entry<Integer, Graphic> entry : graphics.entrySet()) {
            Point p = map.toScreenPoint(entry.getValue().getGeometry());
            if (Math.hypot(p.getX() - x, p.getY() - y) <= tolerance) {
                found.add(entry.getKey());
            }
        }
        int[] ids = new int[found.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = found.get(i);
        }
        return ids;
    }
}
