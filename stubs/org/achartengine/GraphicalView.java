/* Stand-in: part of a small replacement for the AChartEngine chart library, which no registry serves. */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.achartengine.chart.AbstractChart;
import org.achartengine.chart.XYChart;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.tools.PanListener;
import org.achartengine.tools.ZoomEvent;
import org.achartengine.tools.ZoomListener;

/**
 * A view that draws a chart over its whole area. Unless the renderer enables clicks, dragging
 * one finger pans and pinching two fingers zooms the axes the renderer allows, and the listeners
 * are told.
 */
public class GraphicalView extends View {
    private final AbstractChart mChart;
    private final Paint mPaint = new Paint();
    private final List<ZoomListener> mZoomListeners = new ArrayList<ZoomListener>();
    private final List<PanListener> mPanListeners = new ArrayList<PanListener>();
    private float mLastX;
    private float mLastY;
    private float mLastSpan;

    public GraphicalView(Context context, AbstractChart chart) {
        super(context);
        mChart = chart;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mChart.draw(canvas, 0, 0, getWidth(), getHeight(), mPaint);
    }

    public void repaint() {
        postInvalidate();
    }

    public double[] toRealPoint(float x, float y, int scale) {
        return mChart instanceof XYChart ? ((XYChart) mChart).toRealPoint(x, y, scale) : new double[] {x, y};
    }

    public void addZoomListener(ZoomListener listener, boolean onButtons, boolean onPinch) {
        // Both onButtons and onPinch are ignored, so the listener always hears pinch zooms; in
        // AChartEngine they choose whether it hears the zoom buttons, the pinch or both. This view
        // draws no zoom buttons.
        mZoomListeners.add(listener);
    }

    public void addPanListener(PanListener listener) {
        mPanListeners.add(listener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!(mChart instanceof XYChart) || ((XYChart) mChart).getRenderer().isClickEnabled()
                || ((XYChart) mChart).getVisibleRange(0) == null) {
            return super.onTouchEvent(event);
        }
        XYChart chart = (XYChart) mChart;
        XYMultipleSeriesRenderer renderer = chart.getRenderer();
        if (renderer.isInScroll() && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = event.getX();
                mLastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                mLastSpan = span(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() > 1 && mLastSpan > 0) {
                    float rate = span(event) / mLastSpan;
                    zoom(chart, renderer, rate);
                    mLastSpan = span(event);
                    for (ZoomListener listener : mZoomListeners) {
                        listener.zoomApplied(new ZoomEvent());
                    }
                } else if (event.getPointerCount() == 1) {
                    pan(chart, renderer, event.getX(), event.getY());
                    for (PanListener listener : mPanListeners) {
                        listener.panApplied();
                    }
                }
                invalidate();
                break;
            default:
                mLastSpan = 0;
                break;
        }
        return true;
    }

    private static float span(MotionEvent event) {
        return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
    }

    private void pan(XYChart chart, XYMultipleSeriesRenderer renderer, float x, float y) {
        for (int s = 0; s < renderer.getScalesCount(); s++) {
            double[] from = chart.toRealPoint(mLastX, mLastY, s);
            double[] to = chart.toRealPoint(x, y, s);
            double[] range = current(chart, renderer, s);
            double dx = from[0] - to[0];
            double dy = from[1] - to[1];
            double[] limits = renderer.getPanLimits();
            if (limits != null) {
                dx = Math.max(limits[0] - range[0], Math.min(limits[1] - range[1], dx));
                dy = Math.max(limits[2] - range[2], Math.min(limits[3] - range[3], dy));
            }
            if (renderer.isPanXEnabled()) {
                renderer.setXAxisMin(range[0] + dx, s);
                renderer.setXAxisMax(range[1] + dx, s);
            }
            if (renderer.isPanYEnabled()) {
                renderer.setYAxisMin(range[2] + dy, s);
                renderer.setYAxisMax(range[3] + dy, s);
            }
        }
        mLastX = x;
        mLastY = y;
    }

    /** The renderer's bounds, each unset one as last drawn. */
    private static double[] current(XYChart chart, XYMultipleSeriesRenderer renderer, int s) {
        double[] range = chart.getVisibleRange(s);
        double[] set = {renderer.getXAxisMin(s), renderer.getXAxisMax(s), renderer.getYAxisMin(s), renderer.getYAxisMax(s)};
        for (int i = 0; i < 4; i++) {
            if (!Double.isNaN(set[i])) {
                range[i] = set[i];
            }
        }
        return range;
    }

    private static void zoom(XYChart chart, XYMultipleSeriesRenderer renderer, float rate) {
        for (int s = 0; s < renderer.getScalesCount(); s++) {
            double[] range = current(chart, renderer, s);
            if (renderer.isZoomXEnabled()) {
                double centre = (range[0] + range[1]) / 2;
                double half = (range[1] - range[0]) / 2 / rate;
                renderer.setXAxisMin(centre - half, s);
                renderer.setXAxisMax(centre + half, s);
            }
            if (renderer.isZoomYEnabled()) {
                double centre = (range[2] + range[3]) / 2;
                double half = (range[3] - range[2]) / 2 / rate;
                renderer.setYAxisMin(centre - half, s);
                renderer.setYAxisMax(centre + half, s);
            }
        }
    }
}
