/*
 * Holds the position, caption id, text and color of one caption; the constructor leaves width and
 * height at 0.
 */
package com.lanbetro.doodle3;

/**
 * Class which holds a caption to draw.
 */
public class CaptionToDraw {

	public float x, y;
	public int width, height;
	public int caption;
	public String text;
	public int color;

	public CaptionToDraw(int x, int y, int caption, String text, int color) {
		this.x = x;
		this.y = y;
		this.caption = caption;
		this.text = text;
		this.color = color;
	}

}
