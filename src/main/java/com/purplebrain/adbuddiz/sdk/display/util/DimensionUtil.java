/*
 * Converts dp to pixels, rounded to the nearest pixel; at density 1.5, 250 dp gives 375 px.
 */
package com.purplebrain.adbuddiz.sdk.display.util;

import android.content.Context;

public class DimensionUtil {

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * DensityUtil.getDensity(context));
    }
}
