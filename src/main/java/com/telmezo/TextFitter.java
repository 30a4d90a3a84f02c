package com.telmezo;

import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

/**
 * Sizes a Paint so the text width approaches a target width one point at a time.
 */
public class TextFitter {
	
	/**
	 * Grows until the width reaches or exceeds the target, then shrinks until it fits, so the
	 * final width is no more than the target. Blank text keeps its size.
	 */
	public static void fitTextToWidth(Paint paint, String text, int width) {

		// grow the text
		paint.setTextSize(growTextSize(paint, text, width));
		// resize downwards if overshot
		paint.setTextSize(shrinkTextSize(paint, text, width));
	}

	/**
	 * Recursion depth equals the number of point steps taken, e.g. growing from 12 to 60 recurses
	 * 48 times.
	 */
	private static int growTextSize(Paint paint, String message, int width) {
		Rect bounds = new Rect();

		paint.getTextBounds(message, 0, message.length(), bounds);
		// Includes the left bearing, so this measures the rightmost drawn pixel from the origin.
		int determineWidth = bounds.left + bounds.width();
		int result =0;
		if (determineWidth < width && !message.trim().isEmpty()) {
			paint.setTextSize(paint.getTextSize() + 1);
			Log.d("get text size2", "width = " + width + ", determine width = " + determineWidth);
			result = growTextSize(paint, message, width);
		} else {
			Log.d("get text size2 result", "width = " + width + ", determine width = " + determineWidth);
			result = (int) paint.getTextSize();
		}

		return result;
	}

	private static int shrinkTextSize(Paint paint, String message, int width) {
		Rect bounds = new Rect();

		paint.getTextBounds(message, 0, message.length(), bounds);
		int determineWidth = bounds.left + bounds.width();
		int result =0;
		if (determineWidth > width) {
			paint.setTextSize(paint.getTextSize() - 1);
			Log.d("get text size2", "width = " + width + ", determine width = " + determineWidth);
			result = shrinkTextSize(paint, message, width);
		} else {
			Log.d("get text size2 result", "width = " + width + ", determine width = " + determineWidth);
			result = (int) paint.getTextSize();
		}

		return result;
	}
}
