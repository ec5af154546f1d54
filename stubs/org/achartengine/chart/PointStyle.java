package org.achartengine.chart;

/**
 * Stand-in (AChartEngine replacement): the marker drawn at each point.
 */
public enum PointStyle {
    POINT, CIRCLE, SQUARE, DIAMOND
}
