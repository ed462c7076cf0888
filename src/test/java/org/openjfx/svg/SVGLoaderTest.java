/*
 * Loads one SVG from the classpath, once by resource path and once by its URL string, and checks
 * that both give 40 by 20 content with its named shapes, their fills and opacity, and the lights
 * group.
 */
package org.openjfx.svg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.Test;

import javafx.scene.paint.Color;
import javafx.scene.shape.Shape;

class SVGLoaderTest {

	@Test
	void loadsClassPathPathAndUrl() {
		String path = "/org/openjfx/svg/test.svg";
		// Both forms name the same file, so both runs must pass the same asserts.
		for (String source : new String[] {path, SVGLoaderTest.class.getResource(path).toExternalForm()}) {
			SVGContent content = SVGLoader.load(source);
			assertEquals(40, content.getW());
			assertEquals(20, content.getH());
			Shape a1 = assertInstanceOf(Shape.class, content.getNode("A1"));
			// fill inherited from the group's style; the rectangle's own attributes win
			assertEquals(Color.web("#00ff00"), a1.getFill());
			Shape a2 = assertInstanceOf(Shape.class, content.getNode("A2_1"));
			assertEquals(Color.RED, a2.getFill());
			assertEquals(0.5, a2.getOpacity());
			assertNotNull(content.getGroup("lights"));
		}
	}
}
