/*
 * Runs a side-scrolling game inside a SurfaceView. GameThread calls update and then render on its
 * own thread each frame. update scrolls the ground, moves the gumdrop, spawns and scrolls
 * obstacles, and sets gameOver on a collision. render draws the scene, drops tiles and obstacles
 * that have left the screen, scores obstacles the gumdrop has passed, and saves new high scores.
 * Touch events arrive on the UI thread: they start play, flap, or press the end-of-game buttons,
 * and restart clears obstacles under the same lock that render holds.
 */
package com.telmezo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.purplebrain.adbuddiz.sdk.AdBuddiz;

import java.util.LinkedList;

public class GamePanel extends SurfaceView implements SurfaceHolder.Callback {
	private static final String TAG = GamePanel.class.getSimpleName();

	/**
	 * Ordered oldest first: new obstacles are appended at the right edge, so the leftmost one is
	 * always at the head, which render removes.
	 */
	private LinkedList<Obstacle> obstacles = new LinkedList<>();
	private LinkedList<GroundTile> groundTiles = new LinkedList<>();
	/**
	 * Stays true until the first tap; until then update scrolls the ground but neither moves the
	 * gumdrop nor spawns obstacles.
	 */
	private boolean waitingToStart = true;
	/**
	 * Counts updates since game over and is reset to 0 on restart. It drives the death animation
	 * (1 to 80), button display (over 60), the ad check (exactly 60) and touch acceptance (over
	 * 80).
	 */
	private int frameCount = 0;
	/**
	 * Built on the first update from the view's size at that moment; render draws nothing while it
	 * is null.
	 */
	private Gumdrop candy;
	/**
	 * The normal sprite; flap and restart put this exact instance back, and onTouchEvent compares
	 * by reference.
	 */
	private Bitmap gumdropBitmap;
	private GameThread _thread;
	private boolean gameOver;
	private MainActivity activity;
	private Bitmap tweetBitmap;
	private Bitmap emailBitmap;
	private Bitmap restartBitmap;
	private Counter score;
	private Counter highScore;
	private HighScoreStore highScoreStore;
	private SoundPool soundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
	private int bingSoundId;
	private int dieSoundId;
	private Paint scorePaint;
	private Paint highScorePaint;
	/**
	 * Incremented once per game over in which render sees frame 60; an ad is shown on even values.
	 */
	private int adCounter;
	private String avgFps;


	/**
	 * Constructor
	 * 
	 * @param context
	 */
	public GamePanel(MainActivity context) {
		super(context);

		// Call private method to log heapsize figures
		logMemoryStats(1);

		this.activity = context;

		// Create new score counters
		score = new Counter();
		highScore = new Counter();

		getHolder().addCallback(this);
		// Created here but started only in surfaceCreated, once a surface exists to draw on.
		_thread = new GameThread(getHolder(), this);

		setFocusable(true);

		highScoreStore = new HighScoreStore(context);
				
		// Set up sound
		soundPool.setOnLoadCompleteListener(new SoundLoadListener(this));

		// play is skipped whenever these stored ids are zero.
		bingSoundId = soundPool.load(getContext(), R.raw.bing, 1);
		dieSoundId = soundPool.load(getContext(), R.raw.die2, 1);
	
		tweetBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.tweet);
		emailBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.email);
		restartBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.restart);
		gumdropBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.gumdrop);
	}

	/**
	 * Divides byte counts by 1048576 (2^20) with integer division, so 5,500,000 bytes logs as 5
	 * MB.
	 */
	private void logMemoryStats(int memoryLoggingCounter) {

		Runtime info = Runtime.getRuntime();

		// Log heapsize figures
		Log.d(TAG, "##### Heap utilization statistics [MB] #####");
		Log.d(TAG, "counter = " + memoryLoggingCounter);
		Log.d(TAG, "Used Memory:" + (info.totalMemory() - info.freeMemory()) / 1048576);
		Log.d(TAG, "Free Memory:" + info.freeMemory() / 1048576);
		Log.d(TAG, "Total Memory:" + info.totalMemory() / 1048576);
		Log.d(TAG, "Max Memory:" + info.maxMemory() / 1048576);

	}

	/**
	 * Reports a hit only when the bounding rectangles overlap and the overlap is not a forgiven
	 * corner graze.
	 */
	private boolean collides(Gumdrop a, Obstacle b) {
		Rect aBounds = a.getBounds();
		Rect bBounds = b.getBounds();

		if (Rect.intersects(aBounds, bBounds)) {
			
			//unless gumdrop top is near the top of the gap:
			int gumdropWidth = aBounds.right - aBounds.left;
			int gumdropHeight = aBounds.bottom - aBounds.top;
			int gapSize = gumdropHeight / 3;
			// A hit is forgiven if the obstacle starts above the gumdrop and ends within its top
			// third, and the gumdrop reaches less than 30% of its width past the obstacle's left
			// or right edge. Example: a 60x45 gumdrop at (100,200) gives gapSize 15. An obstacle
			// spanning y 150..210 starting at x 150 meets 160-18=142<150, so the result is false.
			if (bBounds.top < aBounds.top && bBounds.bottom < (aBounds.top + gapSize)){
				if (aBounds.left < bBounds.left && aBounds.right - (gumdropWidth * 0.3) < bBounds.left ||
						aBounds.right > bBounds.right && aBounds.left + (gumdropWidth * 0.3) > bBounds.right){
					// this is fine
					return false;
				}
			}
			
			return true;
		}
		
		return false;
	}

	private void playBingSound() {
		if (bingSoundId != 0) {
			// Volume 0.9 on both channels, priority 1, no loop, normal rate.
			soundPool.play(bingSoundId, 0.9f, 0.9f, 1, 0, 1f);
		}	
	}

	/**
	 * displays text to tap to start while we are waiting for user to tap to start the game
	 * @param canvas 
	 */
	private void drawTapToStart(Canvas canvas) {
		if (canvas != null){
			if (waitingToStart){
				Paint textPaint = new Paint();
				textPaint.setARGB(255, 255, 255, 255);
				String message = "Tap to Start";
				// A new Paint is created and fitted on every frame while waiting; the text is a
				// quarter of the view wide, one third across and 40% down.
				TextFitter.fitTextToWidth(textPaint, message, getWidth()/4);
				canvas.drawText(message, getWidth() / 3, (float) (getHeight() * 0.4), textPaint);
			}
		}
	}

	
	private void playDieSound() {
		if (dieSoundId != 0) {
			soundPool.play(dieSoundId, 0.9f, 0.9f, 1, 0, 1f);
		}
	}

	private void drawTweetButton(Canvas canvas) {
		if (canvas != null){
			if (gameOver && frameCount > 60){
				// Drawn at 10% of the width and 20% of the height; onTouchEvent hit-tests the same
				// rectangle, so the two must change together.
				canvas.drawBitmap(tweetBitmap, (float) (getWidth()*0.1), (float) (getHeight() * 0.2), null);
			}
		}
	}

	private void drawEmailButton(Canvas canvas) {
		if (canvas != null){
			if (gameOver && frameCount > 60){
				canvas.drawBitmap(emailBitmap, getEmailX(), getEmailY(), null);
			}
		}
	}

	private void drawRestartButton(Canvas canvas) {
		if (canvas != null){
			if (gameOver && frameCount > 60){
				// The x is the tweet bitmap's width plus 13% of the view width. onTouchEvent
				// recomputes this position for its hit test.
				canvas.drawBitmap(restartBitmap, (float) (tweetBitmap.getWidth() + (getWidth()*0.13)), (float) (getHeight() * 0.3), null);
			}
		}
	}

	private void maybeShowAd(Canvas canvas) {
		if (canvas != null){
			// Render sees frame 60 only if the update just before it produced exactly 60.
			if (gameOver && frameCount == 60){
				adCounter ++;
				if (adCounter % 2 == 0){
					AdBuddiz.showAd(activity);
				}
			}
		}
	}

	private void drawScore(Canvas canvas) {
		if (canvas != null){
			// Sized once so that "Score: 100000" fits a quarter of the width, leaving room for
			// six-digit scores.
			if (scorePaint == null){
				scorePaint = new Paint();
				scorePaint.setARGB(255, 255, 255, 255);
				String message = "Score: 100000"; // worst case
				TextFitter.fitTextToWidth(scorePaint, message, getWidth()/4);
			}
			String message = "Score: " + score.getValue(); 
			// Placed two high-score text heights below the high score line. This reads
			// highScorePaint, which drawHighScore creates, so drawHighScore must run first.
			canvas.drawText(message, getWidth() * 2 / 3, getHeight() * 1 / 10 + highScorePaint.getTextSize() * 2, scorePaint);
		}
	}

	private float getEmailX() {
		// Centres the email bitmap under the tweet bitmap. With a width of 800, a tweet 120 wide
		// and email 100 wide, this gives 80 + 10 = 90.
		return (float) ((getWidth()*0.1) + ((tweetBitmap.getWidth() - emailBitmap.getWidth()) / 2));
	}

	private float getEmailY() {
		// Places the email button just below the tweet bitmap, which starts at 20% of the height,
		// with a 5% height gap between them.
		return (float) (getHeight() * 0.25 + tweetBitmap.getHeight());
	}

	private void drawHighScore(Canvas canvas) {
		if (canvas != null){
			if (highScorePaint == null){
				highScorePaint = new Paint();
				highScorePaint.setARGB(255, 255, 255, 255);
				String message = "High Score: 100000"; // worst case
				TextFitter.fitTextToWidth(highScorePaint, message, getWidth()/4);
			}
			String message = "High Score: " + highScore.getValue(); 
			canvas.drawText(message, getWidth() * 2 / 3, getHeight() * 1 / 10, highScorePaint);
		}
	}

	public void update() {
		if (!gameOver){
			if (candy == null) {
				candy = new Gumdrop(this.getWidth(), this.getHeight(), BitmapFactory.decodeResource(getResources(),
						R.drawable.gumdrop));
				// The stored high score is loaded only here, on the first update.
				highScore.setValue(highScoreStore.getHighScore());
			}
			if (groundTiles.size() == 0) {				
				Bitmap groundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ground);
				// Seeds one tile at x 0, with its bottom flush with the view's bottom.
				GroundTile gt = new GroundTile(groundBitmap, 0, this.getHeight() - groundBitmap.getHeight(), this.getWidth());
				groundTiles.add(gt);
			}
			for (GroundTile gt : groundTiles) {
				gt.scroll();
			}
			boolean groundFilled = false;
			// Appends tiles, each starting one bitmap width right of the last, until the last tile
			// starts beyond the right edge; the row therefore never shows a gap.
			while (!groundFilled) {
				GroundTile rightmost = groundTiles.getLast();
				if (rightmost.x > this.getWidth()) {
					groundFilled = true;
				} else {
					Bitmap groundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ground);
					GroundTile gt2 = new GroundTile(groundBitmap, rightmost.x + groundBitmap.getWidth(), this.getHeight()
							- groundBitmap.getHeight(), this.getWidth());
					groundTiles.add(gt2);
				}
			}
			
			if (!waitingToStart){
				candy.update();
				
				// With no obstacles, each update has about a 2% chance to spawn a wall at half
				// height, about 50 updates apart on average.
				if (obstacles.size() == 0 && Math.random() > 0.98) {
					Obstacle o = new Obstacle(this.getWidth(), this.getHeight() / 2, BitmapFactory.decodeResource(getResources(),
							R.drawable.wall2));
					obstacles.add(o);
				}
				for (Obstacle o : obstacles) {
					o.scroll();
				}
				if (obstacles.size() > 0) {
					Obstacle o = obstacles.getLast();
					// A new obstacle is considered only after the newest one passes 70% of the
					// width. One draw picks the kind: above 0.985 a wall at 30% height, 0.97 to
					// 0.985 a hanging wall, 0.96 to 0.97 a top and bottom pair, otherwise nothing.
					if (o.x < this.getWidth() * 0.7) {
						double chance = Math.random();
						if (chance > 0.985) {
							Obstacle o2 = new Obstacle(this.getWidth(), (int) (this.getHeight() * 0.3), BitmapFactory.decodeResource(getResources(),
									R.drawable.wall2));
							obstacles.add(o2);
						} else if (chance > 0.97) {
							Bitmap flippedBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.wall3);
							// Starts a third of the bitmap above the screen: a height of 300 gives
							// y -100.
							Obstacle o3 = new Obstacle(this.getWidth(), (flippedBitmap.getHeight() * -1) / 3, flippedBitmap);
							obstacles.add(o3);
						} else  if (chance > 0.96){
							Bitmap topBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.wall4);
							Obstacle o4 = new Obstacle(this.getWidth(), (int) (topBitmap.getHeight() * -1 * 0.7), topBitmap);
							// Marked as passed ahead of time so the pair scores one point, through
							// its lower wall.
							o4.passed = true;
							obstacles.add(o4);
							Obstacle o5 = new Obstacle(this.getWidth(), this.getHeight() * 2 / 3, BitmapFactory.decodeResource(getResources(),
									R.drawable.wall4));
							obstacles.add(o5);
						}
					}
				}
				// Every colliding obstacle sets gameOver and plays the die sound.
				for (Obstacle b : obstacles) {
					if (collides(candy, b)) {
						// finish it
						gameOver = true;
						playDieSound();
					}
				}
			}
		} else {
			// Game over freezes scrolling and plays a sprite sequence at frames 1, 20, 40, 60 and
			// 80; the last sprite then stays.
			frameCount++;			
			if (frameCount == 1){
				candy.setBitmap(BitmapFactory.decodeResource(getResources(),
						R.drawable.gumdrop2));
			} else if (frameCount == 20){
				candy.setBitmap(BitmapFactory.decodeResource(getResources(),
						R.drawable.gumdrop3));
			} else if (frameCount == 40){
				candy.setBitmap(BitmapFactory.decodeResource(getResources(),
						R.drawable.gumdrop4));
			} else if (frameCount == 60){
				candy.setBitmap(BitmapFactory.decodeResource(getResources(),
						R.drawable.gumdrop5));
			} else if (frameCount == 80){
				candy.setBitmap(BitmapFactory.decodeResource(getResources(),
						R.drawable.gumdrop6));
			}

		}
	}

	public void render(Canvas canvas) {
		if (canvas == null){
			Log.d("render", "canvas == null");
		} else  if (candy != null){
			
			canvas.drawColor(Color.rgb(180, 220, 245));
	
			boolean groundTilePassed = false;
			for (GroundTile gt : groundTiles) {
				// draw returns false once a tile is fully off the left edge; only the head, the
				// oldest tile, is removed, at most one per frame.
				if (!gt.draw(canvas)) {
					groundTilePassed = true;
				}
			}
			if (groundTilePassed) {
				groundTiles.removeFirst();
			}
	
			candy.draw(canvas, this);
			
			// Held against the restart path in onTouchEvent, which clears this list from the UI
			// thread.
			synchronized (obstacles) {
				boolean obstaclePassed = false;
				for (Obstacle b : obstacles) {
					if (!b.draw(canvas)) {
						obstaclePassed = true;
					}
				}
				if (obstaclePassed) {
					obstacles.removeFirst();
				}
	
				for (Obstacle o : obstacles) {
					if (!o.passed) {
						// An obstacle scores once its left x moves left of the gumdrop's x; passed
						// stops it counting twice.
						if (o.x < candy.x) {
							o.passed = true;
							score.increment();
							playBingSound();
							// The score rises by one, so a single increment keeps the high score
							// equal to it; it is saved on each new point, for example 5 to 6.
							if (highScore.getValue() < score.getValue()){
								highScore.increment();
								highScoreStore.saveHighScore(highScore.getValue());
							}
						}
					}
				}
			}
			// Order matters: drawHighScore creates the paint that drawScore uses to position its
			// line.
			drawHighScore(canvas);
			drawScore(canvas);
			drawTapToStart(canvas);
			drawTweetButton(canvas);
			drawEmailButton(canvas);
			drawRestartButton(canvas);
			maybeShowAd(canvas);
		}
	}


	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only ACTION_DOWN is handled; moves and lifts are ignored.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (waitingToStart){
				waitingToStart = false;
			} else if(gameOver){
				// last bit of rendering is done with this flag down:
				if (frameCount > 80){
					// Strict inequalities, so a press exactly on a button edge does not count.
					if (event.getX() > getWidth() * 0.1 && event.getX() < getWidth() * 0.1 + tweetBitmap.getWidth() && event.getY() > getHeight() * 0.2 && event.getY() < getHeight() * 0.2 + tweetBitmap.getHeight()){
						activity.shareOnTwitter(highScore.getValue());
					}
					if (event.getX() > getEmailX() && event.getX() < getEmailX() + emailBitmap.getWidth() && event.getY() > getEmailY() && event.getY() < getEmailY() + emailBitmap.getHeight()){
						activity.shareByEmail(highScore.getValue());
					}
					float restartButtonX = (float) (tweetBitmap.getWidth() + (getWidth()*0.13));
					float restartButtonY = (float) (getHeight() * 0.3);
					if (event.getX() > restartButtonX && event.getX() < restartButtonX + restartBitmap.getWidth() && event.getY() > restartButtonY && event.getY() < restartButtonY + restartBitmap.getHeight()){
						// Restart clears obstacles, the frame count, the sprite and the score, but
						// keeps the high score. waitingToStart stays false, so play resumes at
						// once, and the gumdrop keeps its current position and velocity.
						synchronized(obstacles){
							obstacles.clear();
						}
						frameCount = 0;
						candy.setBitmap(gumdropBitmap);
						gameOver = false;
						score = new Counter();
					}
				}
			} else if (candy != null){
				candy.flap();
				
				// Puts the normal sprite back whenever a different bitmap is set.
				if (candy.getBitmap() != gumdropBitmap){
					candy.setBitmap(gumdropBitmap);
				}
			}
		}
		// Consumes every event, so this view keeps receiving the rest of each gesture.
		return true;
	}
	
	/**
	 * GameThread calls this about once a second with text such as "FPS: 39.5".
	 */
	public void setAvgFps(String avg) {
		this.avgFps = avg;
	}


	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Starts the loop that repeatedly calls update and render.
		_thread.setRunning(true);
		_thread.start();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.d("MainGamePanel", "Surface is being destroyed");
		// The loop checks this volatile flag at the top of each iteration, so it stops after the
		// current frame. The sound pool is released and the activity is finished.
		_thread.setRunning(false);
		soundPool.release();
		((Activity) getContext()).finish();
	}
}
