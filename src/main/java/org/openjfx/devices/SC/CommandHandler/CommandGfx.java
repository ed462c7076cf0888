package org.openjfx.devices.SC.CommandHandler;

import javafx.scene.Node;
import javafx.scene.image.Image;
import javafx.scene.shape.Rectangle;

import org.openjfx.devices.SC.CommandNode;

/**
 * Interface for access to the command node graphic images 
 *
 */
public interface CommandGfx {

	/**
	 * Returns the image of the command node
	 * @param aspects number of aspects for the command handler
	 * @param numOuts number of outputs for the command handler
	 * @param commandNode the command node
	 * @return command node graphic image
	 */
	public Image getImage(int aspects, int numOuts, CommandNode commandNode);

	/**
	 * Plot a command handler graphic into a javafx node
	 * 
	 * @param gfxHandler the javafx node to plot into
	 * @param bounds the area to plot into
	 * @param commandNode the command node to plot
	 */
	public void plotImage(Node gfxHandler, Rectangle bounds, CommandNode commandNode);

}
