/*
 * The player sprite, which falls under gravity each update. flap pushes it up, and the floor and
 * ceiling bounce it back at reduced speed.
 */
package com.telmezo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Log;

public class Gumdrop {

	public float y;
	public float x;
	public float velocity;
	private Bitmap bitmap;
	private int screenHeight;

	public Gumdrop(int screenWidth, int screenHeight, Bitmap gumdropBitmap) {
		x = screenWidth / 3;
		y = screenHeight / 2;
		this.bitmap = gumdropBitmap;
		this.screenHeight = screenHeight;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
	

	public void draw(Canvas canvas, GamePanel gamePanel) {
		canvas.drawBitmap(bitmap, x, y, null);
	}

	public Rect getBounds() {
		int left = (int)x;
		int top = (int)y;
		int right =(int)x + bitmap.getWidth();
		int bottom = (int)y + bitmap.getHeight();
		return new Rect(left, top, right, bottom);
	}

	public void flap() {
		// Each tap adds upward speed of 1% of the screen height, 4.8 px per update on a 480
		// screen, and taps stack.
		float yImpulse = screenHeight/100.0f;
		velocity -= yImpulse;
		Log.d("CANDY", "clicked ");
	}

	public void update() {
		y += velocity;

		// Clamps to the floor; downward speed is reversed at 40%, so 10 becomes -4.
		if (y > screenHeight - bitmap.getHeight()){
			y = screenHeight - bitmap.getHeight();
			
			// skid rebound
			if (velocity > 0){
				velocity *= -0.4;
				y += velocity;
			}
		} else if (y < 0 && velocity < 0){
			velocity *= -0.4;//rebound back down
			y += velocity;
		}
		// Gravity is the screen height divided by 7000, about 0.069 px per update on a 480 screen,
		// added after the move.
		velocity += screenHeight/7000.0f; //gravity
	}
}
