package com.lanbetro.doodle3;

/**
 * Class which holds a sticker to draw.
 */
public class StickerToDraw {

	public float x, y;
	/**
	 * Boxed Float, but always 0 after construction.
	 */
	public Float rotation;
	public int width, height;
	public int sticker;

	public StickerToDraw(int x, int y, int sticker) {
		this.x = x;
		this.y = y;
		this.sticker = sticker;
		this.rotation = 0.0f;
		// Every new sticker starts 100 by 100.
		this.width = 100;
		this.height = 100;
	}

}
