/*
 * Reports the current orientation of the context held by AdBuddiz. Landscape maps to LAND and
 * every other value, including undefined, maps to PORT. The context must already be set, normally
 * by cacheAds.
 */
package com.purplebrain.adbuddiz.sdk.display.util;

import android.content.res.Configuration;

import com.purplebrain.adbuddiz.sdk.AdBuddiz;
import com.purplebrain.adbuddiz.sdk.model.Orientation;

public class OrientationProvider {

    public static Orientation getOrientation() {
        int orientation = AdBuddiz.getContext().getResources().getConfiguration().orientation;
        return orientation == Configuration.ORIENTATION_LANDSCAPE ? Orientation.LAND : Orientation.PORT;
    }
}
