/*
 * Sorts the screen into one of six size classes and converts between pixels and
 * density-independent pixels. getDensity reads the default display size and buckets its shorter
 * side with getPixelLayout. getDensityLayout buckets a dpi value against the same constants
 * instead, and it is the only method that can return UNKNOWN.
 */
package no.garvavo.diabetesdiary.tailoring.tools;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

public class Metrics {
	public static final int UNKNOWN = -1;
	
	public static final int LDPI = 0;
	public static final int MDPI = 1;
	public static final int HDPI = 2;
	public static final int XHDPI = 3;
	public static final int XXHDPI = 4;
	public static final int XXXHDPI = 5;
	
	public static Point getSizeOfScreenInPx(Context context){
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		
		Point point = new Point();
		display.getSize(point);
		
		return point;
	}
	
	public static int getDensity(Context context){
		Point point = getSizeOfScreenInPx(context);
		// Using the shorter side keeps the class the same in portrait and landscape. For example,
		// 720x1280 gives 720, which is not below 720, so the result is XHDPI.
		return Metrics.getPixelLayout(Math.min(point.x, point.y));
	}
	
	public static float convertPxToDp(Context context, float px){
		// A null context yields 0 instead of throwing.
		if(context == null){
			return 0;
		}
		return px / context.getResources().getDisplayMetrics().density;
	}
	
	public static float convertDpToPixel(Context context, float dp){
		if(context == null){
			return 0;
		}
		return dp * context.getResources().getDisplayMetrics().density;
	}
	
	/**
	 * The upper bounds are inclusive: 160 is MDPI, 161 is HDPI, and anything above 480 is XXXHDPI.
	 */
	public static int getDensityLayout(int densityDpi){
		if (densityDpi <= 0){ return UNKNOWN; }
		else if (densityDpi <= 120){ return LDPI; }
		else if (densityDpi <= 160){ return MDPI; }
		else if (densityDpi <= 240){ return HDPI; }
		else if (densityDpi <= 320){ return XHDPI; }
		else if (densityDpi <= 480){ return XXHDPI; }
		else { return XXXHDPI; }
	}
	
	public static int getPixelLayout(int screenWidth){
		if (screenWidth < 320){ return LDPI; }	    
	    else if (screenWidth < 480){ return MDPI; }
	    else if (screenWidth < 720){
	    	return HDPI;
	    }
	    else if (screenWidth < 1080){
	    	return XHDPI;
	    }
	    else if (screenWidth < 1400){
	    	return XXHDPI;
	    }
	    else{
	    	return XXXHDPI;
	    }
	}
	
}
