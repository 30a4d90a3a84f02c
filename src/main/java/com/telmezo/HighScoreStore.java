/*
 * Keeps one high score int in the activity's private preferences.
 */
package com.telmezo;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class HighScoreStore {

	private SharedPreferences prefs;

	public HighScoreStore(Activity context) {
		prefs = context.getPreferences(Context.MODE_PRIVATE);
	}

	public int getHighScore() {
		// Returns 0 when nothing has been saved yet.
		return prefs.getInt("highScore", 0);
	}

	public void saveHighScore(int highScore) {
		Editor edit = prefs.edit();
		edit.putInt("highScore", highScore);
		// commit writes synchronously on the calling thread, which is the game thread when render
		// saves.
		edit.commit();
	}

}
