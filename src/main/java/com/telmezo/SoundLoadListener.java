/*
 * Receives SoundPool load-complete callbacks, ignores them, and keeps a reference to its panel.
 */
package com.telmezo;

import android.media.SoundPool;

class SoundLoadListener implements SoundPool.OnLoadCompleteListener {

final GamePanel panel;

SoundLoadListener(GamePanel gamePanel) {
    panel = gamePanel;
}

@Override
public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
}

}
