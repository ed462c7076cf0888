package org.openjfx.devices.SC.LED;

/**
 * One point of a curve as it is stored within a curve file
 *
 */
public class CurveLEDPoint {
	/**
	 * Set only by the constructor and never changed afterwards; time and the four channels are
	 * kept exactly as stored.
	 */
	private int time;
	private int red;
	private int green;
	private int blue;
	private int white;

	public CurveLEDPoint(int time, int red, int green, int blue, int white) {
		this.time = time;
		this.red = red;
		this.green = green;
		this.blue = blue;
		this.white = white;
	}

	public int getTime() {
		return time;
	}

	public int getRed() {
		return red;
	}

	public int getGreen() {
		return green;
	}

	public int getBlue() {
		return blue;
	}

	public int getWhite() {
		return white;
	}
}
