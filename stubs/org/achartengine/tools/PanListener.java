package org.achartengine.tools;

/**
 * Stand-in (AChartEngine replacement): told after the chart was dragged.
 */
public interface PanListener {
    void panApplied();
}
