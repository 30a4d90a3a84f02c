/*
 * Opens the ad whose id the intent carries, put there by showAd. If no ad has that id it finishes
 * at once. Otherwise it hands itself to AdDisplayer under the one placement and counts the
 * display.
 */
package com.purplebrain.adbuddiz.sdk;

import android.app.Activity;
import android.os.Bundle;

import com.purplebrain.adbuddiz.sdk.display.AdDisplayer;
import com.purplebrain.adbuddiz.sdk.display.AdSelector;
import com.purplebrain.adbuddiz.sdk.display.DisplayCounter;
import com.purplebrain.adbuddiz.sdk.model.AdInfo;

/**
 * Shows one ad over the host app; AdDisplayer.hide finishes it.
 */
public class AdBuddizActivity extends Activity {

    static final String EXTRA_AD_ID = "adId";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AdInfo ad = AdSelector.findAdById(getIntent().getLongExtra(EXTRA_AD_ID, -1L));
        if (ad == null) {
            finish();
            return;
        }
        AdDisplayer.show(this, ad, AdBuddiz.PLACEMENT);
        // Counting moves the order index past this ad, so the next showAd picks the following ad
        // in the order list.
        DisplayCounter.countDisplay(ad);
    }
}
