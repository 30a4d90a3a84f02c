package com.purplebrain.adbuddiz.sdk.display;

import android.graphics.Bitmap;

/**
 * Sizes in dp: the image at the creative's size, and the container around it with a 2 dp border
 * on each side. With no creative the image takes a fixed 300 x 250.
 */
class AdLayoutSize {

    private final int imageWidth;
    private final int imageHeight;

    AdLayoutSize(Bitmap bitmap) {
        // Bitmap pixels are taken as dp. A 320-pixel creative spans 320 dp, which is 640 px at
        // density 2.0.
        imageWidth = bitmap == null ? 300 : bitmap.getWidth();
        imageHeight = bitmap == null ? 250 : bitmap.getHeight();
    }

    int getImageWidth() {
        return imageWidth;
    }

    int getImageHeight() {
        return imageHeight;
    }

    int getContainerWidth() {
        // Example: 300 x 250 gives a container of 304 x 254.
        return imageWidth + 4;
    }

    int getContainerHeight() {
        return imageHeight + 4;
    }
}
