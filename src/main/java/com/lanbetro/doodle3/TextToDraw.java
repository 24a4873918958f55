/*
 * Holds a mutable text item with its position, size and colour.
 */
package com.lanbetro.doodle3;

/**
 * Class which holds a text to draw.
 */
public class TextToDraw {

	public float x, y;
	/**
	 * Start at zero; the constructor never sets them.
	 */
	public int width, height;
	public String text;
	public int color;

	public TextToDraw(int x, int y, String text, int color) {
		this.x = x;
		this.y = y;
		this.text = text;
		this.color = color;
	}

}
