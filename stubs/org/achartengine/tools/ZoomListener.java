package org.achartengine.tools;

/**
 * Stand-in (AChartEngine replacement): told after the chart was zoomed.
 */
public interface ZoomListener {
    void zoomApplied(ZoomEvent e);

    void zoomReset();
}
