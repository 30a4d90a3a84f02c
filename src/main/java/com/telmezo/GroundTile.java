/*
 * A slice of ground bitmap that scrolls left with the obstacles and reports when it has left the
 * screen.
 */
package com.telmezo;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public class GroundTile {

	private Bitmap bitmap;
	private int y;
	public int x;
	private int screenWidth;

	public GroundTile(Bitmap bitmap, int x, int y, int screenWidth) {
		this.bitmap = bitmap;
		this.y = y;
		this.x = x;
		this.screenWidth = screenWidth;
	}
		
	public void scroll() {		
		int slow = 200;
		// Integer division: a width of 800 scrolls 4 px per update, and widths under 200 give 0.
		int speed = (int) Math.floor(screenWidth / slow);
		x -= speed;
	}

	public boolean draw(Canvas canvas) {
		canvas.drawBitmap(bitmap, x, y, null);
		// True while any part may still be visible, that is, while the right edge is at or past x
		// 0.
		return x >= bitmap.getWidth() * -1;
	}
}
