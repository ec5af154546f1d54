/*
 * Holds one set of pixel sizes for header and normal text, text margins, a step value and a person
 * image, chosen once from the screen class that Metrics.getDensity reports. getInstance builds the
 * single shared instance on its first call, and every later call returns that instance and ignores
 * the Context it is given. The getters only read the values fixed in defineDensity.
 */
package no.garvavo.diabetesdiary.tailoring.tools;

import android.content.Context;

public class Density {
	private static Density instance;
	
	private int headerTextSize;
	private int normalTextSize;
	private int textMarginBottom;
	private int textMarginSide;
	
	private int jump;
	
	private int personSize; 
	
	/**
	 * Because it is protected, code in this package or a subclass can call it directly and bypass
	 * getInstance.
	 */
	protected Density (Context context){
		defineDensity(Metrics.getDensity(context));
	}
	
	public static Density getInstance(Context context){
		if(instance == null){
			instance = new Density(context);
		}
		return instance;
	}
	
	/**
	 * getDensity goes through getPixelLayout, which only returns LDPI to XXXHDPI, so one case
	 * always matches. For example, a 1080x1920 screen has a shorter side of 1080, which gives
	 * XXHDPI, header text 24 and person size 700.
	 */
	private void defineDensity(int density){
		switch(density){
		case Metrics.LDPI:
			headerTextSize = 16;
			normalTextSize = 14;
			
			textMarginBottom = 2;
			textMarginSide = 2;
			
			jump = 10;
			personSize = 170;
			
			break;
		case Metrics.MDPI:
			headerTextSize = 16;
			normalTextSize = 14;
			
			textMarginBottom = 2;
			textMarginSide = 5;
			
			jump = 20;
			personSize = 202;
			
			break;
		case Metrics.HDPI:
			headerTextSize = 18;
			normalTextSize = 16;
			
			textMarginBottom = 7;
			textMarginSide = 10;
			
			jump = 40;
			personSize = 300;
			
			break;
		case Metrics.XHDPI:
			headerTextSize = 22;
			normalTextSize = 16;
			
			textMarginBottom = 10;
			textMarginSide = 10;
			
			jump = 80;
			personSize = 504;
			
			break;
		case Metrics.XXHDPI:
			headerTextSize = 24;
			normalTextSize = 18;
			
			textMarginBottom = 10;
			textMarginSide = 10;
			
			jump = 100;
			personSize = 700;
			
			break;
		case Metrics.XXXHDPI:
			headerTextSize = 28;
			normalTextSize = 24;
			
			textMarginBottom = 20;
			textMarginSide = 10;
			
			jump = 120;
			personSize = 1008;
			
			break;
			
		}
	}

	public int getPersonSize() {
		return personSize;
	}

	public int getHeaderTextSize() {
		return headerTextSize;
	}

	public int getNormalTextSize() {
		return normalTextSize;
	}

	public int getTextMarginBottom() {
		return textMarginBottom;
	}

	public int getTextMarginSide() {
		return textMarginSide;
	}

	public int getJump() {
		return jump;
	}
}
