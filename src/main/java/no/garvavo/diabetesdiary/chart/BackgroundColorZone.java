package no.garvavo.diabetesdiary.chart;

/**
 * A value band from bottomValue to topValue with a fill color; every field is final.
 */
public class BackgroundColorZone {
	// Top and bottom values for the zone
	public final double bottomValue;
	public final double topValue;
	// Color for the zone
	public final int color;
	
	public BackgroundColorZone(double bottomValue, double topValue, int color) {
		this.bottomValue = bottomValue;
		this.topValue = topValue;
		this.color = color;
	}
}
