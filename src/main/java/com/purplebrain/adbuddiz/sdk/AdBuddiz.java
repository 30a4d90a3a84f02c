package com.purplebrain.adbuddiz.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.purplebrain.adbuddiz.sdk.display.AdAssetStore;
import com.purplebrain.adbuddiz.sdk.display.AdDisplayer;
import com.purplebrain.adbuddiz.sdk.display.AdSelector;
import com.purplebrain.adbuddiz.sdk.display.ConfigManager;
import com.purplebrain.adbuddiz.sdk.display.ErrorLogger;
import com.purplebrain.adbuddiz.sdk.model.AdConfig;
import com.purplebrain.adbuddiz.sdk.model.AdInfo;

/**
 * Entry points for the host app: cacheAds caches the ads, showAd shows one.
 */
public final class AdBuddiz {

    /**
     * showAd takes no placement, so every ad shows under this one.
     */
    public static final String PLACEMENT = "default";

    /**
     * Set only by cacheAds, to the application context so it does not hold a finished activity.
     * Other classes read it through getContext, so cacheAds must have run before them.
     */
    private static Context context;
    private static AdBuddizListener listener;

    public static Context getContext() {
        return context;
    }

    public static AdBuddizListener getListener() {
        return listener;
    }

    public static void setListener(AdBuddizListener adListener) {
        listener = adListener;
    }

    /**
     * Makes the config current and downloads the creatives of the first ads, on the calling thread.
     */
    public static void cacheAds(Activity activity) {
        context = activity.getApplicationContext();
        try {
            AdConfig config = ConfigManager.getInstance().getConfig();
            AdAssetStore.cacheAds(context, config, AdSelector.getAds(config.nbAdsToCache));
        } catch (Throwable e) {
            ErrorLogger.log("AdBuddiz.cacheAds() Exception : ", e);
        }
    }

    /**
     * Starts the ad activity for the selected ad, when its creative is cached.
     */
    public static void showAd(Activity activity) {
        try {
            // A recent show or hide, or this placement listed as inactive, makes the call do
            // nothing.
            if (AdDisplayer.wasShownRecently() || AdDisplayer.wasHiddenRecently()
                    || ConfigManager.getInstance().getConfig().inactivePlacementIds.contains(PLACEMENT)) {
                return;
            }
            AdInfo ad = AdSelector.getFirstAd();
            // If the creative is not downloaded yet, nothing shows; the call does not wait for it.
            if (ad != null && AdAssetStore.isCached(context, ad)) {
                AdDisplayer.markShown();
                Intent intent = new Intent(activity, AdBuddizActivity.class);
                // Only the id is passed, and the activity finds the ad again through
                // AdSelector.findAdById.
                intent.putExtra(AdBuddizActivity.EXTRA_AD_ID, ad.adId);
                activity.startActivity(intent);
            }
        } catch (Throwable e) {
            ErrorLogger.log("AdBuddiz.showAd() Exception : ", e);
        }
    }
}
