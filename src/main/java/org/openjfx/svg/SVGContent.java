/*
 * Holds SVG nodes and groups registered by id in a pane sized to a view box, and fits that box
 * into a target area. setViewBox fixes the pane size and clip, then scaleTo scales uniformly from
 * the stored size and widens or heightens the pane, centring the first child along the spare axis.
 */
package org.openjfx.svg;

import java.util.HashMap;
import java.util.Map;

import javafx.scene.Node;
import javafx.scene.layout.Pane;
import javafx.scene.shape.Rectangle;
import javafx.scene.transform.Scale;

public class SVGContent extends Pane {
	
	private Map <String, Node> nodes = new HashMap<String, Node>();
	private Map <String, Pane> groups = new HashMap<String, Pane>();
	
	double x = 0;
	double y = 0;
	double w = 100;
	double h = 100;
	
	void putNode(String id, Node node) {
		nodes.put(id, node);		
	}
	
	public Node getNode(String id) {
		return(nodes.get(id));		
	}

	public Boolean nodeExists(String id) {
		return(nodes.containsKey(id));		
	}

	void putGroup(String id, Pane group) {
		groups.put(id,group);		
	}
	
	public Pane getGroup(String id) {
		return(groups.get(id));		
	}
	
	public void setViewBox(double x, double y, double width, double height) {
		
		this.x=x;
		this.y=y;
		this.w=width;
		this.h=height;
		
		setMinSize(width,height);
		setPrefSize(width,height);
		setMaxSize(width,height);
		
		final Rectangle rect = new Rectangle(0,0,width,height);
		setClip(rect);
		
	}


	public double getX() {
		return x;
	}


	public double getY() {
		return y;
	}


	public double getW() {
		return w;
	}


	public double getH() {
		return h;
	}
	
	public void scaleTo(double width, double height) {
		
		double w=getW();
		double h=getH();
		
		// The smaller ratio keeps the whole box inside the target: a 100x50 box fitted into
		// 300x300 gives min(3, 6) = 3.
		double scaleFactor = Math.min(width/w,height/h);
		Scale scale = new Scale();
		scale.setX(scaleFactor);
		scale.setY(scaleFactor);
		// Each call replaces the earlier Scale, so calling this twice does not compound the factors.
		getTransforms().setAll(scale);
		
		if (w*scaleFactor<width) {
			setMinSize(width/scaleFactor, h);
			setPrefSize(width/scaleFactor, h);

			setMaxSize(width/scaleFactor, h);
			
			getChildren().get(0).setTranslateX(((width/scaleFactor-w)/2));
		} else {
			// In that example 100*3 is not below 300 but 50*3 = 150 is, so the height becomes 100
			// and the child moves down (100 - 50) / 2 = 25 unscaled units.
			if (h*scaleFactor<height) {
				setMinSize(w, height/scaleFactor);
				setPrefSize(w, height/scaleFactor);
				setMaxSize(w, height/scaleFactor);
				
				getChildren().get(0).setTranslateY(((height/scaleFactor-h)/2));
				
			}
		}
		
		// The clip follows the preferred size, which setViewBox or one of the branches above has
		// set.
		final Rectangle rect = new Rectangle(0,0,getPrefWidth(),getPrefHeight());
		setClip(rect);
		
	}
	
	
	
		
}
