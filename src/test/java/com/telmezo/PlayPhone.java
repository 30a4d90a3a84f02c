package com.telmezo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The game's start, not a test: runs the real MainActivity in Robolectric as a phone would, on an
 * 800x480 landscape screen, and plays the commands of the property "play" (or of the file it
 * names), separated by ';' or new lines: tap X Y, wait MS, shot FILE.png (saved in target/shots).
 * Every activity that the app starts is printed; one of the app's own is started, and taps go to
 * it until it finishes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi", shadows = ScreenSurfaceView.class)
public class PlayPhone {

	private ActivityController<MainActivity> game;
	private ActivityController<? extends Activity> top;
	private ScreenSurfaceView.ScreenHolder holder;

	@Test
	public void play() throws Exception {
		game = Robolectric.buildActivity(MainActivity.class).setup();
		top = game;
		GamePanel panel = (GamePanel) ((ViewGroup) game.get().findViewById(android.R.id.content)).getChildAt(0);
		holder = (ScreenSurfaceView.ScreenHolder) panel.getHolder();
		holder.create();
		String play = System.getProperty("play", "");
		// If the property names an existing file, its content is the script. Otherwise the
		// property is the script itself. An empty one gives a single skipped empty command.
		String script = new File(play).isFile() ? Files.readString(Path.of(play)) : play;
		for (String command : script.split("[;\n]")) {
			String[] words = command.trim().split("\\s+");
			try {
				if (words[0].equals("tap") && words.length == 3) {
					tap(Float.parseFloat(words[1]), Float.parseFloat(words[2]));
				} else if (words[0].equals("wait") && words.length == 2) {
					pass(Long.parseLong(words[1]));
				} else if (words[0].equals("shot") && words.length == 2) {
					shot(words[1]);
				} else {
					System.out.println("skipped: '" + command.trim() + "'");
				}
			} catch (NumberFormatException e) {
				System.out.println("skipped: '" + command.trim() + "'");
			}
			// pass(0) after every command runs the looper and handles started activities even
			// without a wait.
			pass(0);
		}
		panel.surfaceDestroyed(holder);
	}

	private void tap(float x, float y) {
		long now = SystemClock.uptimeMillis();
		// A down and an up 50 ms apart go through the decor view, so views of other activities get
		// a full click.
		top.get().getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		top.get().getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		System.out.println("tap " + x + " " + y + " on " + top.get().getClass().getSimpleName());
	}

	/** Lets the time pass for the game thread and the main looper, and starts what the app asked for. */
	private void pass(long millis) throws Exception {
		// Steps of 25 ms: "wait 100" runs five of them, and "wait 0" runs one with no delay.
		for (long passed = 0; passed <= millis; passed += 25) {
			Thread.sleep(millis == 0 ? 0 : 25);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis == 0 ? 0 : 25));
			for (Intent intent; (intent = shadowOf(top.get()).getNextStartedActivity()) != null
					|| (intent = shadowOf(game.get()).getNextStartedActivity()) != null; ) {
				System.out.println("started: action=" + intent.getAction() + " data=" + intent.getDataString()
						+ " component=" + intent.getComponent() + " extras=" + extras(intent));
				// Only intents that name a component are started. The view and mailto intents are
				// only printed.
				if (intent.getComponent() != null) {
					game.pause();
					top = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
				}
			}
			// When the activity on top finishes, it is torn down and the game is resumed to take
			// taps again.
			if (top != game && top.get().isFinishing()) {
				System.out.println("finished: " + top.get().getClass().getName());
				top.pause().stop().destroy();
				top = game;
				game.resume();
			}
		}
	}

	private static String extras(Intent intent) {
		StringBuilder text = new StringBuilder("{");
		if (intent.getExtras() != null) {
			for (String key : intent.getExtras().keySet()) {
				text.append(text.length() > 1 ? ", " : "").append(key).append('=').append(intent.getExtras().get(key));
			}
		}
		return text.append('}').toString();
	}

	/** Saves the screen, with the views of an activity over the game drawn on it. */
	private void shot(String name) throws Exception {
		Bitmap shot;
		synchronized (holder) {
			shot = holder.screen.copy(Bitmap.Config.ARGB_8888, true);
		}
		if (top != game) {
			// The activity's views are drawn over the copy, not over the live screen.
			top.get().getWindow().getDecorView().draw(new Canvas(shot));
		}
		File file = new File("target/shots", name);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("shot " + file);
	}
}
