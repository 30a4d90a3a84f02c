/*
 * A wall bitmap that starts at the right edge, scrolls left and supplies its bounds for collision.
 * Its passed flag marks it as already scored.
 */
package com.telmezo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

public class Obstacle {

	private Bitmap bitmap;
	private int screenWidth;
	private int originY;
	public int y;
	public int x;
	public boolean passed;

	public Obstacle(int screenWidth, int y, Bitmap bitmap) {
		this.screenWidth = screenWidth;
		this.originY = y;
		this.bitmap = bitmap;
		this.x = screenWidth;
		this.y = y;
	}

	public Rect getBounds() {
		return new Rect(x, y, x+bitmap.getWidth(), y + bitmap.getHeight());
	}

	public boolean draw(Canvas canvas) {
		canvas.drawBitmap(bitmap, x, y, null);
		// Counts as off-screen only once x falls below -200, whatever the bitmap's width.
		return x >= -200;
	}
		
	public void scroll() {
		int slow = 200;
		// The same speed as GroundTile, so walls move in step with the ground.
		int speed = (int) Math.floor(screenWidth / slow);
		x -= speed;
	}
}
