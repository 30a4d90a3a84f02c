/*
 * Drives the real MainActivity and its GamePanel under Robolectric on an 800x480 landscape screen,
 * and checks the start prompt, flapping, gravity and rebounds, walls and collisions, scoring and
 * the stored high score, the game-over buttons and their intents, restarting, and ads. Most tests
 * step the game by hand with update then render onto an offscreen bitmap, then read that bitmap's
 * pixels. They reach private fields and methods through ReflectionHelpers, and put walls straight
 * into the panel's live list to force a pass or a death. start() builds a fresh activity before
 * every test.
 */
package com.telmezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.SoundPool;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.purplebrain.adbuddiz.sdk.AdBuddiz;
import com.purplebrain.adbuddiz.sdk.AdBuddizActivity;
import com.purplebrain.adbuddiz.sdk.AdBuddizTest;

import adserver.AdServer;

import java.nio.file.Path;

import java.util.LinkedList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class GameTest {

	private MainActivity activity;
	private GamePanel panel;
	/**
	 * Same size as the qualifiers' screen, so the pixel coordinates in the assertions are screen
	 * coordinates.
	 */
	private final Bitmap screen = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
	private final Canvas canvas = new Canvas(screen);

	@Before
	public void start() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The cast fails unless the GamePanel is the first child of the content frame.
		panel = (GamePanel) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** One frame as GameThread runs it. */
	private void frames(int count) {
		// Update runs before render, so each drawn frame shows the state after that frame's step.
		// A count of 0 does nothing.
		for (int i = 0; i < count; i++) {
			panel.update();
			panel.render(canvas);
		}
	}

	private void tap(float x, float y) {
		// Only a press is sent, with no matching ACTION_UP, and the coordinates are in screen
		// pixels.
		panel.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
	}

	private Gumdrop candy() {
		// This returns the panel's live object, so later changes to its fields are seen here.
		return ReflectionHelpers.getField(panel, "candy");
	}

	private LinkedList<Obstacle> obstacles() {
		return ReflectionHelpers.getField(panel, "obstacles");
	}

	private Obstacle wall(int drawable, int x, int y) {
		Obstacle wall = new Obstacle(800, y, BitmapFactory.decodeResource(activity.getResources(), drawable));
		// The x is overwritten after construction so the wall starts exactly where the test wants
		// it.
		wall.x = x;
		// Added to the panel's own list, so the next update moves this wall and checks it for
		// collisions.
		obstacles().add(wall);
		return wall;
	}

	private int score(String name) {
		return ReflectionHelpers.<Counter>getField(panel, name).getValue();
	}

	private boolean played(int sound) {
		return shadowOf(ReflectionHelpers.<SoundPool>getField(panel, "soundPool")).wasResourcePlayed(sound);
	}

	/**
	 * Left and top are inclusive, right and bottom exclusive. Only exact WHITE counts. For
	 * example, (266, 140, 470, 200) scans 204 x 60 = 12240 pixels.
	 */
	private int whitePixels(int left, int top, int right, int bottom) {
		int count = 0;
		for (int x = left; x < right; x++) {
			for (int y = top; y < bottom; y++) {
				count += screen.getPixel(x, y) == Color.WHITE ? 1 : 0;
			}
		}
		return count;
	}

	/** Starts a run, and ends it on a wall put on the candy. */
	private void die() {
		frames(1);
		tap(400, 240);
		// A wall placed at the candy's own position overlaps it, so the next frame's update ends
		// the run.
		wall(R.drawable.wall2, (int) candy().x, (int) candy().y);
		frames(1);
	}

	private Intent nextStarted() {
		// Each call removes the intent it returns, so a second call gives the next started intent,
		// or null.
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Taps a game-over button once it takes taps, with a saved high score of 7. */
	private Intent tapAfterGameOverWithHighScore7(float x, float y) {
		// Saved before the run starts, so the panel's high score reads 7 when the button builds
		// its text.
		new HighScoreStore(activity).saveHighScore(7);
		die();
		// Eighty-one frames after the death frame takes the buttons past the 80-frame threshold
		// checked in gameOverButtonsShowAfter60FramesAndTakeTapsAfter80.
		frames(81);
		tap(x, y);
		return nextStarted();
	}

	@Test
	@Config(shadows = ScreenSurfaceView.class)
	public void startsFullScreenLandscapeAndRunsTheLoopAt40Fps() throws Exception {
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertNotNull("the ad library is started", AdBuddiz.getContext());

		ScreenSurfaceView.ScreenHolder holder = (ScreenSurfaceView.ScreenHolder) panel.getHolder();
		// This fires surfaceCreated, which starts the panel's own loop thread; frames are then
		// counted by lockCanvas calls rather than by frames().
		holder.create();
		Thread.sleep(1000);
		panel.surfaceDestroyed(holder);
		ReflectionHelpers.<Thread>getField(panel, "_thread").join();
		// The 35 to 42 range leaves slack around 40 frames per second for real-time scheduling
		// during the one-second sleep.
		assertTrue("frames in one second: " + holder.frames, holder.frames >= 35 && holder.frames <= 42);
		assertEquals(Color.rgb(180, 220, 245), holder.screen.getPixel(5, 5));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void tapToStartShowsUntilTheFirstTap() {
		// With no tap yet, the prompt is drawn and the candy stays at 240, half the 480-pixel
		// height.
		frames(3);
		assertTrue(whitePixels(266, 140, 470, 200) > 0);
		assertEquals(240f, candy().y, 0f);

		tap(400, 240);
		frames(3);
		assertEquals(0, whitePixels(266, 140, 470, 200));
		assertTrue("the candy falls", candy().y > 240f);
	}

	@Test
	public void tapFlapsTheCandyUpAndTheGroundScrolls() {
		frames(1);
		tap(400, 240);
		frames(1);
		GroundTile ground = ReflectionHelpers.<LinkedList<GroundTile>>getField(panel, "groundTiles").getFirst();
		int groundX = ground.x;
		float y = candy().y;
		tap(400, 240);
		frames(3);
		assertTrue("the candy rises", candy().y < y);
		// The ground moves 4 px per frame, so three frames give 3 x 4 = 12 px.
		assertEquals(groundX - 3 * 4, ground.x);
	}

	@Test
	public void gravityPullsDownAndTheCandyReboundsOffFloorAndCeiling() {
		Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		Gumdrop candy = new Gumdrop(800, 480, bitmap);
		candy.update();
		assertTrue(candy.velocity > 0);

		// With the 40-px bitmap, the candy moving down at 10 from y 439 ends at y 436 with
		// velocity -4, so it bounces back upward.
		candy.y = 439;
		candy.velocity = 10;
		candy.update();
		assertEquals(-4f, candy.velocity, 0.1f);
		assertEquals(436f, candy.y, 0.1f);

		// Moving up at 10 from y 1, it ends at y -5 with velocity +4.
		candy.y = 1;
		candy.velocity = -10;
		candy.update();
		assertEquals(4f, candy.velocity, 0.1f);
		assertEquals(-5f, candy.y, 0.1f);
	}

	@Test
	public void wallsSpawnAndScrollAndTouchingOneEndsTheRun() {
		frames(1);
		tap(400, 240);
		// This is bounded at 2000 frames; if no wall ever spawns, getFirst below throws
		// NoSuchElementException.
		for (int i = 0; i < 2000 && obstacles().isEmpty(); i++) {
			frames(1);
		}
		Obstacle first = obstacles().getFirst();
		int x = first.x;
		frames(1);
		// Walls scroll 4 px per frame, the same as the ground.
		assertEquals(x - 4, first.x);
		assertFalse(played(R.raw.die2));

		// With no more taps, the candy must hit something within 300 frames to set gameOver.
		for (int i = 0; i < 300 && !ReflectionHelpers.<Boolean>getField(panel, "gameOver"); i++) {
			frames(1);
		}
		assertTrue(played(R.raw.die2));
		frames(1);
		// The candy bitmap's centre pixel (20, 20) is checked one frame and 80 frames after the
		// death frame.
		assertEquals(Color.rgb(240, 120, 30), candy().getBitmap().getPixel(20, 20));
		frames(79);
		assertEquals(Color.rgb(30, 30, 30), candy().getBitmap().getPixel(20, 20));
	}

	@Test
	public void collidesForgivesATouchOfTheWallsCornerAbove() {
		Gumdrop candy = new Gumdrop(800, 480, Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
		candy.x = 100;
		candy.y = 200;
		Bitmap wallBitmap = Bitmap.createBitmap(60, 100, Bitmap.Config.ARGB_8888);
		Obstacle wall = new Obstacle(800, 0, wallBitmap);
		// Bottom 5 px below the candy's top (within a third of its height), 10 px (25%) across.
		wall.y = 205 - 100;
		// Candy spans x 100 to 140 and y 200 to 230, while the wall spans x 130 to 190,
		// overlapping by 10 of the candy's 40 px.
		wall.x = 130;
		assertFalse(collides(candy, wall));
		// The wall spans x 50 to 110, a 10 px overlap on the candy's left side.
		wall.x = 100 - 60 + 10;
		assertFalse(collides(candy, wall));
		// 15 px (over 30%) across.
		wall.x = 125;
		assertTrue(collides(candy, wall));
		// Bottom 15 px below the candy's top: no allowance.
		wall.x = 130;
		wall.y = 215 - 100;
		assertTrue(collides(candy, wall));
		wall.x = 140;
		// The wall now starts exactly at the candy's right edge, 140, so there is no overlap.
		assertFalse(collides(candy, wall));
	}

	private boolean collides(Gumdrop candy, Obstacle wall) {
		// collides is private, so it is called by reflection on the test's panel.
		return ReflectionHelpers.callInstanceMethod(panel, "collides",
				ClassParameter.from(Gumdrop.class, candy), ClassParameter.from(Obstacle.class, wall));
	}

	@Test
	public void passingAWallScoresWithABingAndTheHighScoreIsSavedAndReadBack() {
		frames(1);
		tap(400, 240);
		// This wall lies above the candy. At 4 px per frame it is at candy x + 2 after one frame
		// and candy x - 2 after the second, which is when the score turns 1.
		wall(R.drawable.wall3, (int) candy().x + 6, -100);
		frames(1);
		assertEquals(0, score("score"));
		frames(1);
		assertEquals(1, score("score"));
		assertEquals(1, score("highScore"));
		assertTrue(played(R.raw.bing));
		// Further frames add nothing, so a wall scores only once.
		frames(5);
		assertEquals(1, score("score"));

		// A new activity reads the stored high score on its first update.
		MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
		GamePanel nextPanel = (GamePanel) ((ViewGroup) next.findViewById(android.R.id.content)).getChildAt(0);
		nextPanel.update();
		assertEquals(1, ReflectionHelpers.<Counter>getField(nextPanel, "highScore").getValue());
	}

	@Test
	public void aPairOfWallsScoresOnceAndALowerScoreKeepsTheHighScore() {
		new HighScoreStore(activity).saveHighScore(5);
		frames(1);
		tap(400, 240);
		Obstacle top = wall(R.drawable.wall4, (int) candy().x + 2, -280);
		// Marking the top wall of the pair as passed leaves only the lower one to count, so the
		// pair scores 1, not 2.
		top.passed = true;
		wall(R.drawable.wall4, (int) candy().x + 2, 320);
		frames(1);
		assertEquals(1, score("score"));
		// A score of 1 is below the saved 5, so both the counter and the store keep 5.
		assertEquals(5, score("highScore"));
		assertEquals(5, new HighScoreStore(activity).getHighScore());
	}

	@Test
	public void gameOverButtonsShowAfter60FramesAndTakeTapsAfter80() {
		die();
		frames(60);
		// Sixty frames after death, the button area is still free of white.
		assertTrue(whitePixels(80, 96, 240, 156) == 0);
		frames(1);
		assertEquals(Color.rgb(30, 120, 220), screen.getPixel(84, 126));
		assertEquals(Color.rgb(250, 190, 40), screen.getPixel(84, 210));
		assertEquals(Color.rgb(30, 140, 50), screen.getPixel(268, 174));
		// This tap comes before the 80-frame threshold and starts nothing.
		tap(160, 126);
		assertNull(nextStarted());
		frames(20);
		tap(160, 126);
		assertNotNull(nextStarted());
	}

	@Test
	public void tweetOpensTheTweetAddressWithTheHighScore() {
		Intent tweet = tapAfterGameOverWithHighScore7(160, 126);
		assertEquals(Intent.ACTION_VIEW, tweet.getAction());
		assertTrue(tweet.getDataString().startsWith("https://twitter.com/intent/tweet?text=I have a high score of 7 "));
	}

	@Test
	public void emailStartsAMailtoWithTheHighScore() {
		Intent email = tapAfterGameOverWithHighScore7(160, 210);
		assertEquals(Intent.ACTION_SENDTO, email.getAction());
		assertEquals("mailto:", email.getDataString());
		assertEquals("android phone game - Floppy Candy", email.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).startsWith("I have a high score of 7 on Floppy Candy."));
	}

	@Test
	public void restartClearsTheWallsAndTheScoreAndPlayGoesOn() {
		frames(1);
		tap(400, 240);
		// This wall is passed on the very next frame, giving a score of 1 before the deadly wall
		// is placed.
		wall(R.drawable.wall3, (int) candy().x + 2, -100);
		frames(1);
		assertEquals(1, score("score"));
		wall(R.drawable.wall2, (int) candy().x, (int) candy().y);
		frames(82);
		// (344, 174) lies on the button whose pixel (268, 174) was checked in the game-over test;
		// tapping it restarts.
		tap(344, 174);
		assertTrue(obstacles().isEmpty());
		assertEquals(0, score("score"));
		// Restart also sets the candy's bitmap back to this centre colour.
		assertEquals(Color.rgb(230, 40, 150), candy().getBitmap().getPixel(20, 20));
		float y = candy().y;
		tap(400, 240);
		frames(3);
		assertTrue("play goes on", candy().y != y);
	}

	@Test
	public void everySecondGameOverAsksForAnAd() throws Exception {
		// A local HTTP server on port 18089 serves the ad library's requests from the
		// stubs/adserver folder. The finally block stops it even when an assertion fails, which
		// frees the port.
		AdServer server = new AdServer(18089, Path.of("stubs/adserver"));
		try {
			AdBuddizTest.reset();
			// AdBuddizTest.reset and a fresh start() make the ad library begin again from zero
			// game overs while the server is running.
			start();
			die();
			frames(82);
			// The first game over asks for no ad; the second, 60 frames after its death, starts
			// AdBuddizActivity.
			assertNull(nextStarted());
			tap(344, 174);
			die();
			frames(60);
			assertEquals(AdBuddizActivity.class.getName(), nextStarted().getComponent().getClassName());
		} finally {
			server.stop();
		}
	}

	@Test
	public void textFitterFitsTheTextToTheWidth() {
		Paint paint = new Paint();
		TextFitter.fitTextToWidth(paint, "Score: 100000", 200);
		Rect bounds = new Rect();
		paint.getTextBounds("Score: 100000", 0, 13, bounds);
		assertTrue(bounds.right <= 200);
		// The fitted size is the largest whole size that fits, since one point more overflows 200
		// px.
		paint.setTextSize(paint.getTextSize() + 1);
		paint.getTextBounds("Score: 100000", 0, 13, bounds);
		assertTrue(bounds.right > 200);

		Paint empty = new Paint();
		// Empty text leaves the paint at its default text size.
		TextFitter.fitTextToWidth(empty, "", 200);
		assertEquals(new Paint().getTextSize(), empty.getTextSize(), 0);
	}
}
