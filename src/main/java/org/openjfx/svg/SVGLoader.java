/*
 * Parses an SVG document with the JDK's DOM parser and rebuilds it as JavaFX nodes inside an
 * SVGContent. load sets the view box, then readChildren walks the element tree recursively,
 * turning each g into a Pane and each supported element into a Shape through shape. Styles flow
 * downward: styles merges an element's presentation attributes and style declarations over a copy
 * of its parent's map, and paint applies fill, stroke and stroke width. Elements with an id are
 * registered in the content. Any failure is printed and returns whatever was built so far.
 */
package org.openjfx.svg;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import javafx.scene.Group;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Ellipse;
import javafx.scene.shape.Line;
import javafx.scene.shape.Polygon;
import javafx.scene.shape.Polyline;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.SVGPath;
import javafx.scene.shape.Shape;

/**
 * Loads a SVG file into a SVGContent: the shapes rect, circle, ellipse, line, polyline, polygon
 * and path, grouped as in the file. Elements with an id can be looked up in the content.
 */
public class SVGLoader {

	/**
	 * @param path a class path resource starting with "/" or an URL
	 * @return the content, empty when the file could not be read
	 */
	public static SVGContent load(String path) {
		// The content is created before the try, so a failed read still returns it, holding only
		// an empty root Group.
		SVGContent content = new SVGContent();
		Group root = new Group();
		content.getChildren().add(root);
		try {
			// A leading slash resolves the path as an absolute class path resource; any other text
			// must parse as a URL, otherwise the exception is caught below.
			URL url = path.startsWith("/") ? SVGLoader.class.getResource(path) : new URL(path);
			Document doc;
			try (InputStream in = url.openStream()) {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// Turns off fetching an external DTD that a doctype names, so parsing needs no
				// network access for it.
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				doc = factory.newDocumentBuilder().parse(in);
			}
			Element svg = doc.getDocumentElement();
			// Splitting on whitespace and commas lets "0 0 100 50" and "0,0,100,50" both give four
			// parts; a missing viewBox splits into one empty part and falls back to width and
			// height at origin 0,0.
			String[] viewBox = svg.getAttribute("viewBox").trim().split("[\\s,]+");
			if (viewBox.length == 4) {
				content.setViewBox(number(viewBox[0]), number(viewBox[1]), number(viewBox[2]), number(viewBox[3]));
			} else {
				content.setViewBox(0, 0, number(svg.getAttribute("width")), number(svg.getAttribute("height")));
			}
			readChildren(content, svg, root, styles(svg, new HashMap<>()));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return content;
	}

	private static void readChildren(SVGContent content, Element parent, Object target, Map<String, String> inherited) {
		NodeList children = parent.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			if (children.item(i).getNodeType() != Node.ELEMENT_NODE) continue;
			Element e = (Element) children.item(i);
			// Each child styles from a fresh copy of the inherited map, so one sibling's settings
			// never leak into the next.
			Map<String, String> style = styles(e, new HashMap<>(inherited));
			javafx.scene.Node node;
			if (e.getTagName().equals("g")) {
				Pane group = new Pane();
				readChildren(content, e, group, style);
				if (!e.getAttribute("id").isEmpty()) content.putGroup(e.getAttribute("id"), group);
				node = group;
			} else {
				Shape shape = shape(e);
				// Unsupported elements are skipped together with all their children, since
				// readChildren is not called for them.
				if (shape == null) continue;
				paint(shape, style);
				node = shape;
			}
			// styles removes opacity from the inherited copy, so it is set only on the node that
			// declares it; nested opacities still multiply through the scene graph.
			if (style.containsKey("opacity")) node.setOpacity(number(style.get("opacity")));
			if (!e.getAttribute("id").isEmpty()) content.putNode(e.getAttribute("id"), node);
			// The top level adds to the root Group, and deeper levels add to the Pane made for
			// their g.
			if (target instanceof Group) ((Group) target).getChildren().add(node);
			else ((Pane) target).getChildren().add(node);
		}
	}

	private static Shape shape(Element e) {
		switch (e.getTagName()) {
		case "rect":
			return new Rectangle(attr(e, "x"), attr(e, "y"), attr(e, "width"), attr(e, "height"));
		case "circle":
			return new Circle(attr(e, "cx"), attr(e, "cy"), attr(e, "r"));
		case "ellipse":
			return new Ellipse(attr(e, "cx"), attr(e, "cy"), attr(e, "rx"), attr(e, "ry"));
		case "line":
			return new Line(attr(e, "x1"), attr(e, "y1"), attr(e, "x2"), attr(e, "y2"));
		case "polyline":
			return new Polyline(points(e));
		case "polygon":
			return new Polygon(points(e));
		case "path":
			SVGPath path = new SVGPath();
			path.setContent(e.getAttribute("d"));
			return path;
		default:
			return null;
		}
	}

	/** SVG paints black where no fill is given and draws no stroke. */
	private static void paint(Shape shape, Map<String, String> style) {
		// A value of none makes color return null, which leaves the shape unfilled or unstroked.
		shape.setFill(color(style.getOrDefault("fill", "black")));
		shape.setStroke(color(style.getOrDefault("stroke", "none")));
		if (style.containsKey("stroke-width")) shape.setStrokeWidth(number(style.get("stroke-width")));
	}

	/** The presentation attributes, overridden by the style attribute, over those inherited. */
	private static Map<String, String> styles(Element e, Map<String, String> style) {
		style.remove("opacity");
		for (String name : new String[] {"fill", "stroke", "stroke-width", "opacity"}) {
			if (!e.getAttribute(name).isEmpty()) style.put(name, e.getAttribute(name).trim());
		}
		// Declarations in style are applied after the attributes and so override them; a part
		// without a colon, such as the empty part after a trailing semicolon, is ignored.
		for (String decl : e.getAttribute("style").split(";")) {
			String[] pair = decl.split(":", 2);
			if (pair.length == 2) style.put(pair[0].trim(), pair[1].trim());
		}
		return style;
	}

	private static Paint color(String value) {
		// Color.web throws on a value it cannot parse, and that ends the whole load through the
		// catch in load.
		return value.equals("none") ? null : Color.web(value);
	}

	private static double attr(Element e, String name) {
		return number(e.getAttribute(name));
	}

	private static double number(String value) {
		// Strips a trailing unit, so "12.5px" gives 12.5 and "50%" gives 50; an empty or absent
		// attribute gives 0.
		String digits = value.trim().replaceAll("[a-z%]+$", "");
		return digits.isEmpty() ? 0 : Double.parseDouble(digits);
	}

	private static double[] points(Element e) {
		String list = e.getAttribute("points").trim();
		if (list.isEmpty()) return new double[0];
		// The result is a flat x,y sequence, so "0,0 10,5" gives {0, 0, 10, 5}.
		String[] values = list.split("[\\s,]+");
		double[] points = new double[values.length];
		for (int i = 0; i < values.length; i++) points[i] = number(values[i]);
		return points;
	}
}
