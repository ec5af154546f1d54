/* Stand-in: part of a small replacement for the AChartEngine chart library, which no registry serves. */
package org.achartengine.tools;

/**
 * Told after the chart was zoomed.
 */
public interface ZoomListener {
    void zoomApplied(ZoomEvent e);

    void zoomReset();
}
