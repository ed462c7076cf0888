package org.openjfx.devices.SC.CommandHandler;

import javafx.scene.image.Image;

/**
 * Interface to read the bitmap image of a background graphic 
 * (i.e. the background for the RT handler) 
 *
 */
public interface BackgroundGfx {
	/**
	 * @param width max. width
	 * @param height max. height
	 * @return the background image for a rectangle of width x height
	 */
	Image getImage(int width, int height);

}
