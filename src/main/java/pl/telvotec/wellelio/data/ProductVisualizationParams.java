/*
 * Mutable holder of settings for drawing a product picture. The constructor fills four string
 * options, and every other public field stays 0 or null until callers set it.
 */
package pl.telvotec.wellelio.data;

import java.io.Serializable;

public class ProductVisualizationParams implements Serializable {

	private static final long serialVersionUID = 280202002793176463L;
	
	/**
	 * The arguments come in a different order from the assignments below.
	 */
	public ProductVisualizationParams(String orientation, String lightdir, String quality, String type) {
		this.lightDirection = lightdir;
		this.orientation = orientation;
		this.quality = quality;
		this.type=type;
	}
	
	public Visualization.Color color;
	public int colorIndex;
	public String lightDirection;
	public float h;
	public float w;
	public float x;
	public float y;
	public String quality;
	public String orientation;
	public String type;
	public float backgroundH;
	public float pictureH;
	public float pictureW;
	public float pictureY;
	public float pictureX;
	public int photoOrientation;
	public float backgroundW;
	public float scale;
	
}
