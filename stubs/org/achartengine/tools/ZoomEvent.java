/* Stand-in: part of a small replacement for the AChartEngine chart library, which no registry serves. */
package org.achartengine.tools;

/**
 * One zoom step.
 */
public class ZoomEvent {
}
