package com.telmezo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The phone's screen for Robolectric, whose own SurfaceHolder gives no Canvas: this holder's
 * canvas draws into an 800x480 screen bitmap.
 */
@Implements(SurfaceView.class)
public class ScreenSurfaceView extends ShadowSurfaceView {

	private final ScreenHolder holder = new ScreenHolder();

	@Implementation
	protected SurfaceHolder getHolder() {
		return holder;
	}

	public static class ScreenHolder extends FakeSurfaceHolder {
		public final Bitmap screen = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
		/**
		 * Written by the game thread and read by the test thread.
		 */
		public volatile int frames;

		@Override
		public Canvas lockCanvas() {
			// Each lockCanvas counts as one frame for the frame rate test.
			frames++;
			return new Canvas(screen);
		}

		/** Creates the surface as the phone does once the window shows. */
		public void create() {
			for (Callback callback : getCallbacks()) {
				callback.surfaceCreated(this);
				// surfaceChanged gets the bitmap's size: 800x480.
				callback.surfaceChanged(this, PixelFormat.RGBA_8888, screen.getWidth(), screen.getHeight());
			}
		}
	}
}
