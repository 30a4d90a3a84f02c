package com.purplebrain.adbuddiz.sdk.display.util;

import android.app.Activity;

public class BackgroundAlphaUtil {

    /**
     * The alpha, 0 to 255, of the black backdrop that dims the app under an ad.
     */
    public static int getBackgroundAlpha(Activity activity) {
        // Fixed at 180 of 255, about 70% opaque. The activity is not consulted.
        return 180;
    }
}
