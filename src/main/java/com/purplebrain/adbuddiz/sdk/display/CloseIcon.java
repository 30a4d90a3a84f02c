package com.purplebrain.adbuddiz.sdk.display;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * The close button's image, close.png beside this class.
 */
class CloseIcon {

    static Bitmap getBitmap() {
        // Read from the classpath on every call. A missing resource gives a null bitmap.
        return BitmapFactory.decodeStream(CloseIcon.class.getResourceAsStream("close.png"));
    }
}
