/* Stand-in for the ArcGIS Runtime SDK for Android (not served; a renderer): only the members this project calls. */
package com.esri.android.map;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.esri.android.map.event.OnPanListener;
import com.esri.android.map.event.OnSingleTapListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;

import java.util.ArrayList;
import java.util.List;

/**
 * A view that holds layers and an extent in map units, stretched over the view's size. A touch
 * that goes down and up without moving is a single tap; a drag pans the extent with the finger.
 * It draws nothing.
 */
public class MapView extends ViewGroup {

    private static final double PIXELS_PER_METRE = 96 / 0.0254;

    private final List<Layer> layers = new ArrayList<Layer>();
    private final int touchSlop;
    private Envelope extent;
    private OnSingleTapListener singleTapListener;
    private OnPanListener panListener;
    private float downX, downY, lastX, lastY;
    private boolean panning;

    public MapView(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void addLayer(Layer layer) {
        layer.map = this;
        layers.add(layer);
    }

    public Layer getLayer(int index) {
        return layers.get(index);
    }

    public Layer getLayerByID(long id) {
        for (Layer layer : layers) {
            if (layer.getID() == id) {
                return layer;
            }
        }
        return null;
    }

    public Envelope getExtent() {
        return extent;
    }

    public void setExtent(Envelope extent) {
        this.extent = extent;
    }

    /** Moves the extent, keeping its size, so that its centre is the point. */
    public void centerAt(Point center, boolean animated) {
        if (extent == null) {
            extent = new Envelope(center.getX(), center.getY(), center.getX(), center.getY());
        } else {
            shift(center.getX() - (extent.getXMin() + extent.getXMax()) / 2,
                    center.getY() - (extent.getYMin() + extent.getYMax()) / 2);
        }
    }

    private void shift(double dx, double dy) {
        extent = new Envelope(extent.getXMin() + dx, extent.getYMin() + dy,
                extent.getXMax() + dx, extent.getYMax() + dy);
    }

    /** Map units per pixel across the view, 0 before the view has a size. */
    public double getResolution() {
        return (extent == null || getWidth() == 0) ? 0 : extent.getWidth() / getWidth();
    }

    public double getScale() {
        return getResolution() * PIXELS_PER_METRE;
    }

    public Point toScreenPoint(Point mapPoint) {
        return new Point((mapPoint.getX() - extent.getXMin()) / extent.getWidth() * getWidth(),
                (extent.getYMax() - mapPoint.getY()) / extent.getHeight() * getHeight());
    }

    public void setOnSingleTapListener(OnSingleTapListener listener) {
        singleTapListener = listener;
    }

    public void setOnPanListener(OnPanListener listener) {
        panListener = listener;
    }

    /** The extent as text, for restoreState. */
    public String retainState() {
        return extent.getXMin() + "," + extent.getYMin() + "," + extent.getXMax() + "," + extent.getYMax();
    }

    public void restoreState(String state) {
        String[] v = state.split(",");
        extent = new Envelope(Double.parseDouble(v[0]), Double.parseDouble(v[1]),
                Double.parseDouble(v[2]), Double.parseDouble(v[3]));
    }

    public void pause() {
        // nothing renders in the background here
    }

    public void unpause() {
        // nothing renders in the background here
    }

    public void recycle() {
        layers.clear();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = x;
                downY = lastY = y;
                panning = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (panning || Math.hypot(x - downX, y - downY) > touchSlop) {
                    panning = true;
                    shift((lastX - x) * extent.getWidth() / getWidth(),
                            (y - lastY) * extent.getHeight() / getHeight());
                    lastX = x;
                    lastY = y;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (panning && panListener != null) {
                    panListener.postPointerUp(downX, downY, x, y);
                } else if (!panning && singleTapListener != null) {
                    singleTapListener.onSingleTap(x, y);
                }
                break;
        }
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // layers are not views
    }
}
