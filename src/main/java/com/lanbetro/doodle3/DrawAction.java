package com.lanbetro.doodle3;

import android.graphics.Path;

/**
 * Class which holds a path to draw from a finger.
 */
public class DrawAction {
	public String type;
	public Path path;
	// in case of 'pen', contains the color of the pen
	public int color;
	public TextToDraw textToDraw;
	public StickerToDraw stickerToDraw;
	public CaptionToDraw captionToDraw;

	public DrawAction(TextToDraw textToDraw) {
		this.type = "text";
		this.textToDraw = textToDraw;
	}

	public DrawAction(StickerToDraw stickerToDraw) {
		this.type = "sticker";
		this.stickerToDraw = stickerToDraw;
	}

	public DrawAction(CaptionToDraw captionToDraw) {
		this.type = "caption";
		this.captionToDraw = captionToDraw;
	}

	public DrawAction(Path path, int color) {
		this.type = "pen";
		this.path = path;
		this.color = color;
	}

	/**
	 * The boolean's value is ignored; any call makes an eraser action, and color stays 0.
	 */
	public DrawAction(Path path, boolean eraser) {
		this.type = "eraser";
		this.path = path;
	}
}
