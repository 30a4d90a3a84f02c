/*
 * Callbacks that the host app sets through AdBuddiz.setListener for ad clicks and hides.
 */
package com.purplebrain.adbuddiz.sdk;

public interface AdBuddizListener {

    void onAdClicked();

    void onAdHidden();
}
