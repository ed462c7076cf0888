package org.openjfx.devices.SC.LED;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;

/**
 *
 *Class to store one point of the pattern 
 *
 */
public class LEDPoint {
	private IntegerProperty time = new SimpleIntegerProperty();
	private IntegerProperty red = new SimpleIntegerProperty();
	private IntegerProperty green = new SimpleIntegerProperty();
	private IntegerProperty blue = new SimpleIntegerProperty();
	private IntegerProperty white = new SimpleIntegerProperty();
	
    /**
     * Time is counted in 2-second steps, so 12 * 60 * 60 = 43200 steps make 24 hours; setTime
     * accepts only values below it.
     */
    public final int maxTime = 12 * 60 * 60;		//24 hours
    /**
     * The setters accept 0 to 1023, so 1024 itself is rejected.
     */
    public final int maxColorValue = 1024;
    
    /**
     * Constructor
     * @param time
     * @param red
     * @param green
     * @param blue
     * @param white
     */
    public LEDPoint(int time, int red, int green, int blue, int white) {
    	// Each setter ignores a value out of range, so the property keeps its default of 0 and the
    	// constructor never reports the failure.
    	setTime(time);
    	setRed(red);
    	setGreen(green);
    	setBlue(blue);
    	setWhite(white);
	}

	/**
	 * Returns the timeProperty of the point, determining the time when the point is applied
	 * @return
	 */
	public IntegerProperty timeProperty() {
		return time;
	}
	
	/**
	 * Returns the value of the time property of the point
	 * @return time
	 */
	public int getTime() {
		return time.getValue();
	}
	
	/**
	 * Sets the time value to the property if it is less than maxTime
	 * @param time
	 * @return boolean
	 */
	public boolean setTime(int time) {
		// There is no lower bound here, unlike the colour setters, so a negative time is stored.
		if(time < maxTime) {
			this.time.setValue(time);
			return true;
		}
		return false;
	}

	/**
	 * Returns the redProperty which determines the brightness of the red value
	 * @return
	 */
	public IntegerProperty redProperty() {
		return red;
	}
	
	/**
	 * Returns the value of the redProperty
	 * @return red
	 */
	public int getRed() {
		return red.getValue();
	}
	
	/**
	 * Sets the value to the redProperty if it does not exceed the maxColorValue and returns true
	 * @param value
	 * @return boolean
	 */
	public boolean setRed(int value) {
		// Out-of-range values leave the previous value untouched and return false.
		if((value >= 0) && (value < maxColorValue)) {
			red.setValue(value);
			return true;
		}
		return false;
	}

	/**
	 * Returns the greenProperty which determines the brightness of the green value
	 * @return
	 */
	public IntegerProperty greenProperty() {
		return green;
	}
	
	/**
	 * Returns the value of the greenProperty
	 * @return green
	 */
	public int getGreen() {
		return green.getValue();
	}
	
	/**
	 * Sets the value to the greenProperty if it does not exceed the maxColorValue and returns true
	 * @param value
	 * @return boolean
	 */
	public boolean setGreen(int value) {
		if((value >= 0) && (value < maxColorValue)) {
			green.setValue(value);
			return true;
		}
		return false;
	}

	/**
	 * Returns the blueProperty which determines the brightness of the blue value
	 * @return
	 */
	public IntegerProperty blueProperty() {
		return blue;
	}
	
	/**
	 * Returns the value of the blueProperty
	 * @return blue
	 */
	public int getBlue() {
		return blue.getValue();
	}
	
	/**
	 * Sets the value of the blueProperty if it does not exceed the maxColorValue and returns true
	 * @param value
	 * @return boolean
	 */
	public boolean setBlue(int value) {
		if((value >= 0) && (value < maxColorValue)) {
			blue.setValue(value);
			return true;
		}
		return false;
	}

	/**
	 * Returns the whiteProperty which determines the brightness of the white value
	 * @return
	 */
	public IntegerProperty whiteProperty() {
		return white;
	}
	
	/**
	 * Returns the value of the whiteProperty
	 * @return white
	 */
	public int getWhite() {
		return white.getValue();
	}
	
	/**
	 * Sets the value of the whiteProperty if it does not exceed the maxColorValue and returns true
	 * @param value
	 * @return boolean
	 */
	public boolean setWhite(int value) {
		if((value >= 0) && (value < maxColorValue)) {
			white.setValue(value);
			return true;
		}
		return false;
	}
	

	
}
