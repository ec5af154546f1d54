/* Stand-in: part of a small replacement for the AChartEngine chart library, which no registry serves. */
package org.achartengine.tools;

/**
 * Told after the chart was dragged.
 */
public interface PanListener {
    void panApplied();
}
