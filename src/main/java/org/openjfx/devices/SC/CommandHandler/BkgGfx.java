package org.openjfx.devices.SC.CommandHandler;

import javafx.scene.image.Image;
import javafx.scene.shape.Rectangle;

/**
 * Load a background image from a resource path and calculate its bounds
 */
public class BkgGfx implements BackgroundGfx {

	/**
	 * Loaded lazily on the first getImage() call and then reused for every later size.
	 */
	private Image image;
	private String path;

	public BkgGfx(String path) {
		this.path = path;
		this.image = null;
	}

	/**
	 * Loads the image for the background of the command node on the first call
	 * and calculates its bounds for the given size
	 * 
	 * @param width  max. image width
	 * @param height max. image height
	 */
	@Override
	public Image getImage(int width, int height) {
		// A missing resource path makes getResourceAsStream return null, so the Image constructor
		// fails on this first call.
		if (image == null) {
			// Only load the image once, when getImage() is called the first time
			image = new Image(getClass().getResourceAsStream(path));
		}
		// The rectangle from calcBounds is discarded, so the image is returned unscaled whatever
		// width and height are passed.
		calcBounds(image, new Rectangle(0, 0, width, height));
		return image;
	}

	/**
	 * Resize the given bounds to fit in the graphic and center it on the x axis
	 * 
	 * @param image  the bitmap
	 * @param bounds scaled and aligned bounds of the image
	 */
	private Rectangle calcBounds(Image image, Rectangle bounds) {
		Rectangle imageBounds = new Rectangle(image.getWidth(), image.getHeight());
		double width = imageBounds.getWidth();
		double height = imageBounds.getHeight();
		// Scale to all maximum space
		width = width * bounds.getHeight() / height;
		height = bounds.getHeight();
		// center on the x axis
		bounds.setX(bounds.getX() + (bounds.getWidth() - width) / 2);
		bounds.setWidth(width);
		return bounds;
	}

}
