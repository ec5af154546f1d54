/* Stand-in: part of a small replacement for the AChartEngine chart library, which no registry serves. */
package org.achartengine.renderer;

import java.io.Serializable;

/**
 * The stroke a line is drawn with. Only the solid stroke is used by the app.
 */
public class BasicStroke implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final BasicStroke SOLID = new BasicStroke();

    private BasicStroke() {
    }
}
