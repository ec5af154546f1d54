/* Stand-in: part of a small replacement for the AChartEngine chart library, which no registry serves. */
package org.achartengine.renderer;

import android.graphics.Color;

import java.io.Serializable;

/**
 * How one series is drawn.
 */
public class SimpleSeriesRenderer implements Serializable {
    private static final long serialVersionUID = 1L;

    private int mColor = Color.BLUE;
    private boolean mDisplayChartValues;
    private float mChartValuesTextSize = 10;
    private BasicStroke mStroke = BasicStroke.SOLID;

    public int getColor() {
        return mColor;
    }

    public void setColor(int color) {
        mColor = color;
    }

    public boolean isDisplayChartValues() {
        return mDisplayChartValues;
    }

    public void setDisplayChartValues(boolean display) {
        mDisplayChartValues = display;
    }

    public float getChartValuesTextSize() {
        return mChartValuesTextSize;
    }

    public void setChartValuesTextSize(float textSize) {
        mChartValuesTextSize = textSize;
    }

    /**
     * Only stored: this stub has no getStroke, as AChartEngine does, so no code reads the stroke
     * back.
     */
    public void setStroke(BasicStroke stroke) {
        mStroke = stroke;
    }
}
