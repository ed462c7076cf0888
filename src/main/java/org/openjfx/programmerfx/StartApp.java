/*
 * Entry point that passes its arguments to MainWindow.main, which launches the JavaFX application.
 */
package org.openjfx.programmerfx;

public class StartApp {

	public static void main(String[] args) {
		MainWindow.main(args);
	}
}
