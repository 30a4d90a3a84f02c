/*
 * Sets up a fullscreen landscape activity whose whole content is the game panel, and provides the
 * two share actions the panel calls from its game-over buttons.
 */
package com.telmezo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.purplebrain.adbuddiz.sdk.AdBuddiz;

public class MainActivity extends Activity {
	private static final String TAG = MainActivity.class.getSimpleName();

	public void shareOnTwitter(int score) {
  	  // Opens Twitter's tweet intent through ACTION_VIEW, putting the score message in the text
  	  // parameter and the store link in the url parameter.
  	  Uri uri = Uri.parse("https://twitter.com/intent/tweet?text=" +
		      	  "I have a high score of " + score + " on the game - Floppy Candy.  Check it out.  " +
  	  			  "&url=https://play.google.com/store/apps/details?id=com.telmezo");
  	  startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

	public void shareByEmail(int score) {
    Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
    emailIntent.setType("text/plain");
    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "android phone game - Floppy Candy");
    String body = "I have a high score of " + score + " on Floppy Candy.  You should check out this game.  ";
    emailIntent.putExtra(Intent.EXTRA_TEXT, body + "Check out the phone game here: https://play.google.com/store/apps/details?id=com.telmezo");
    // The mailto: data limits ACTION_SENDTO to apps that handle email addresses.
    emailIntent.setData(Uri.parse("mailto:")); // only email apps should handle this

    emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

    startActivity(emailIntent);
  }
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before setContentView, so this comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		// The panel reads this activity's preferences and calls back into it for sharing.
		GamePanel panel = new GamePanel(this);
		setContentView(panel);
		
        Log.d(TAG, "View added");

// Relaxes the StrictMode policy for the main thread so that every operation is permitted there.
StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());

		// Prefetches ads so that later calls to AdBuddiz.showAd from the panel have one ready.
		AdBuddiz.cacheAds(this);		
	}

}
