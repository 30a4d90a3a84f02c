package com.telmezo;

import android.graphics.Canvas;
import android.util.Log;
import android.view.SurfaceHolder;

import java.text.DecimalFormat;

/**
 * Fixed-step loop at 40 fps (25 ms), with at most one catch-up update per frame.
 */
public class GameThread extends Thread {
	private static final String TAG = GameThread.class.getSimpleName(); 
	private double[] frameTimes;
	private SurfaceHolder surfaceHolder;
	private GamePanel panel;
	private volatile boolean running;
	private long windowStart;
	private long frameStart = 0;
	private long totalSkippedFrames = 0;
	private long skippedFrames = 0;
	private double fps;
	private int frameCount;
	private long totalFrames;
	private DecimalFormat fpsFormat;
	private long sampleCount;

	public void setRunning(boolean run) {
		running = run;
	}

	public GameThread(SurfaceHolder surfaceHolder, GamePanel panel) {
		this.fpsFormat = new DecimalFormat("0.##");
		this.windowStart = 0;
		this.frameStart = 0;
		this.totalSkippedFrames = 0;
		this.skippedFrames = 0;
		this.frameCount = 0;
		this.totalFrames = 0;
		this.sampleCount = 0;
		this.fps = 0;

		this.surfaceHolder = surfaceHolder;
		this.panel = panel;

	}

	private void updateFps() {

		// Each iteration increment frame count by one to be able to work out fps
		frameCount++;
		totalFrames++;

		// Record the current time
		frameStart += System.currentTimeMillis() - frameStart;

		// Set measurement window duration
		int measurementWindow = 1;

		// if a measurementWindow second has passed since last measurement
		if (frameStart >= windowStart + (measurementWindow * 1000)) {
			double currentFps = frameCount / (double) measurementWindow;
			// Ring buffer of the last 10 one-second samples.
			this.frameTimes[(int) sampleCount % 10] = currentFps;
			this.sampleCount = sampleCount + 1;
			double fpsSum = 0.0;
			for (int i = 0; i < 10; i++)
				fpsSum += this.frameTimes[i];

			// average over the samples taken so far (at most 10)
			if (sampleCount < 10) {
				this.fps = fpsSum / (double) sampleCount;
			} else {
				this.fps = fpsSum / 10.0;
			}

			// Reset the stats for next measurement
			totalSkippedFrames = totalSkippedFrames + skippedFrames;

			skippedFrames = 0;
			frameStart = 0;
			frameCount = 0;
			frameStart = System.currentTimeMillis();
			windowStart = frameStart;
			
			panel.setAvgFps("FPS: " + fpsFormat.format(this.fps));

		}
	}
	private void initTimings() {
		this.frameTimes = new double[10];
		for (int i = 0; i < 10; i++)
			this.frameTimes[i] = 0.0;
		windowStart = System.currentTimeMillis();

		Log.d(TAG + ".initTimingElements()", "Timing elements for stats initialised");	
	}
	@Override
	public void run() {
		Log.d(TAG, "Starting game loop");
		initTimings();

		while (running) {
			Canvas c = null;
			try {
				c = surfaceHolder.lockCanvas();

				// Update, render and sleep all run while the canvas is locked, so the sleep also
				// delays posting the frame.
				synchronized (surfaceHolder) {
					int sleepTime = 0;
					long beginTime = System.currentTimeMillis();
					final int framePeriod = 1000 / 40;
					
						panel.update(); // method to update game state
						panel.render(c); // method to render the game

						// Sleep for whatever is left of the frame period
						sleepTime = (int) (framePeriod - (System.currentTimeMillis() - beginTime));

						if (sleepTime > 0) {
							try {
								// Send the thread to sleep for a short period
								Thread.sleep(sleepTime);
							} catch (InterruptedException e) {
							}
						}

						// If sleepTime < 0 then the game loop is running slower than required
						// and tries to catch up by skipping frame updates
						// Only one frame skip is allowed to occur
						int numberOfFrameSkips = 0;

						// A frame running 30 ms late gives sleepTime -5, so one extra update runs
						// without a render.
						while (sleepTime < 0 && numberOfFrameSkips < 1) {
							panel.update(); // update game state
							sleepTime += framePeriod;// add framePeriod to sleepTime
							numberOfFrameSkips++;
						}
						skippedFrames += numberOfFrameSkips;

					updateFps();
				}	
			} finally {
				if (c != null) {
					surfaceHolder.unlockCanvasAndPost(c);
				}
			}
		}
	}
}
