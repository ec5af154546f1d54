/* Stand-in: part of a small replacement for the AChartEngine chart library, which no registry serves. */
package org.achartengine.chart;

/**
 * The marker drawn at each point.
 */
public enum PointStyle {
    POINT, CIRCLE, SQUARE, DIAMOND
}
