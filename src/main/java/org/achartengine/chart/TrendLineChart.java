package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * For a series of exactly one segment, this chart draws the line with a gap and puts an arrow in
 * the gap showing which way it runs.
 */
public class TrendLineChart extends LineChart {
  public static final String TYPE = "TrendLine";

  /** The center point of the arrow relative to start of line 0.0 = left 1.0 = right **/
  private float ARROW_CENTER = 0.5f;

  TrendLineChart() {
  }

  public TrendLineChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
    super(dataset, renderer);
  }
  
  @Override
  public void drawSeries(Canvas canvas, Paint paint, float[] points,
      SimpleSeriesRenderer seriesRenderer, float yAxisValue, int seriesIndex, int startIndex) {
    XYSeriesRenderer renderer = (XYSeriesRenderer) seriesRenderer;
    // The paint is shared with other series, so its stroke width is restored at the end.
    float lineWidth = paint.getStrokeWidth();
    paint.setStrokeWidth(renderer.getLineWidth());
    paint.setColor(seriesRenderer.getColor());
    paint.setStyle(Paint.Style.STROKE);
    // Four floats are two points (x1, y1, x2, y2). Longer series are drawn as a plain path.
    if (points.length == 4) {
    	// Split into two lines with a gap for the arrow
    	List<float[]> segments = splitTrendLines(points, 30.0f);
	    for (float[] seg : segments) {
	    	drawPath(canvas, seg, paint, false);
	    }
	    
	    // Add the arrow in the gap, pointing up or down
	    if (segments.get(0)[1] < segments.get(0)[3]) {
	    	// up
	    	float[] arrowPoints = new float[6];
	    	// The arrow is centred in the gap. This branch runs when y grows along the line, and a
	    	// positive height puts the head at larger y, so the head points the way the line runs.
	    	float x = segments.get(0)[2] + (segments.get(1)[0] - segments.get(0)[2])/2.0f;
	    	float y = segments.get(0)[3] + (segments.get(1)[1] - segments.get(0)[3])/2.0f;
	    	drawArrowUp(canvas, paint, arrowPoints, x, y, 10.0f);
    	}
	    else { // down
	    	float[] arrowPoints = new float[6];
	    	float x = segments.get(0)[2] + (segments.get(1)[0] - segments.get(0)[2])/2.0f;
	    	float y = segments.get(0)[3] + (segments.get(1)[1] - segments.get(0)[3])/2.0f;
	    	drawArrowDown(canvas, paint, arrowPoints, x, y, 10.0f);
	    }
    }
    else {
    	drawPath(canvas, points, paint, false);
    }
    paint.setStrokeWidth(lineWidth);
  }

  /**
   * Splits the point array into two segments. Adds a gap of the length "gap" between them,
   * moving the split point to the right if it would be too close to the left edge.
   * 
   * @param points
   * @param gap
   * @return A list of two float[4]'s for the line bounds.
   */
  private List<float[]> splitTrendLines(float[] points, float gap) {
	  
	  List<float[]> lines = new ArrayList<float[]>();
	  
	  // Distance and angles to point 1
	  float xdist = points[2]-points[0];
	  float ydist = points[3]-points[1];
	  // atan rather than atan2 keeps theta within ±90°, so cos(theta) > 0. This expects points[2]
	  // > points[0], giving a first segment that ends left of the second.
	  double theta = Math.atan(ydist/xdist);
	  
	  // Point in between
	  float t = ARROW_CENTER;
	  // The split point is moved right towards 2*gap from x = 0, as far as the line's end leaves
	  // room for the gap after it (never left of the centre). Example with gap 30,
	  // x1 = 10, xdist = 80: 10 + 40 - 60 < 0, so t = 50/80 = 0.625 and the split x becomes 60.
	  if ((points[0])+t*xdist - (2*gap) < 0) {
		  // Keep the split point away from the left edge
		  t = Math.min((-1.0f*points[0] + (2*gap))/xdist,
				  Math.max(ARROW_CENTER, 1.0f - (float)((gap/2)*Math.cos(theta))/xdist));
	  }
	  float[] pMiddle = new float[2];
	  pMiddle[0] = points[0]+t*xdist;
	  pMiddle[1] = points[1]+t*ydist;
	  
	  // Split into two in the middle
	  float[] pMiddle1 = new float[2];
	  // The two ends sit gap/2 either side of the split along the line, so a gap of 30 leaves 15
	  // on each side.
	  pMiddle1[0] = (float)(pMiddle[0] - (gap/2)*Math.cos(theta));
	  pMiddle1[1] = (float)(pMiddle[1] - (gap/2)*Math.sin(theta));
	  float[] pMiddle2 = new float[2];
	  pMiddle2[0] = (float)(pMiddle[0] + (gap/2)*Math.cos(theta));
	  pMiddle2[1] = (float)(pMiddle[1] + (gap/2)*Math.sin(theta));
	  
	  // Lines
	  float[] line1 = new float[] {points[0], points[1], pMiddle1[0], pMiddle1[1]};
	  float[] line2 = new float[] {pMiddle2[0], pMiddle2[1], points[2], points[3]};
	  
	  lines.add(line1);
	  lines.add(line2);
	  
	  return lines;
  }
  
  private void drawArrowDown(Canvas canvas, Paint paint, float[] points, float x, float y, float height) {
	  // Negating the height moves the head to y - height.
	  drawArrowUp(canvas, paint, points, x, y, height*-1.0f);
  }
  
  private void drawArrowUp(Canvas canvas, Paint paint, float[] points, float x, float y, float height) {
	  // The arrow needs five x,y pairs. Shorter arrays, including the float[6] passed by
	  // drawSeries, are replaced.
	  if (points == null || points.length < 5*2) {
		  points = new float[5*2];
	  }
	  
	  // point on top
	  points[0*2+0] = x;
	  points[0*2+1] = y - height;
	  
	  // bottom of length
	  points[1*2+0] = x;
	  // With x = 100, y = 50 and height 10, the shaft runs from y 40 to 60. Both barbs run from
	  // (100, 60) to (95, 55) and (105, 55), so the head sits at y + height.
	  points[1*2+1] = points[0*2+1] + 2.0f*height;
	  
	  // Left point
	  points[2*2+0] = x - 0.5f*height;
	  points[2*2+1] = points[0*2+1] + 1.5f*height;
	  
	  // Dup bottom
	  points[3*2+0] = points[1*2+0];
	  points[3*2+1] = points[1*2+1];
	  
	  // Right point
	  points[4*2+0] = x + 0.5f*height;
	  points[4*2+1] = points[2*2+1];
	  
	  drawPath(canvas, points, paint, false);
  }

  @Override
  public String getChartType() {
    return TYPE;
  }

}
