package com.purplebrain.adbuddiz.sdk.display;

import android.content.pm.PackageManager;
import android.os.Bundle;

import com.purplebrain.adbuddiz.sdk.AdBuddiz;
import com.purplebrain.adbuddiz.sdk.model.AdConfig;

import java.nio.charset.StandardCharsets;

/**
 * Keeps the config current: the one in memory, else the saved one, fetched again from the ad
 * server when there is none or it is older than its update frequency.
 */
public class ConfigManager {

    /**
     * The manifest meta-data that holds the ad server's address, ending in a slash.
     */
    public static final String SERVER_URL = "com.purplebrain.adbuddiz.sdk.SERVER_URL";

    private static ConfigManager instance;

    private AdConfig config;

    public static synchronized ConfigManager getInstance() {
        if (instance == null) {
            instance = new ConfigManager();
        }
        return instance;
    }

    public static String getServerUrl() throws PackageManager.NameNotFoundException {
        // Needs the context set by AdBuddiz.cacheAds. With no meta-data declared, metaData is null
        // and this throws; fetch logs it.
        Bundle metaData = AdBuddiz.getContext().getPackageManager().getApplicationInfo(
                AdBuddiz.getContext().getPackageName(), PackageManager.GET_META_DATA).metaData;
        // The value must end in a slash, because "config" and "click?..." are appended to it
        // directly.
        return metaData.getString(SERVER_URL);
    }

    /**
     * Never null: with no usable config, an empty one, which holds no ads.
     */
    public synchronized AdConfig getConfig() {
        if (config == null) {
            config = AdConfig.read();
        }
        // A fetch is tried once the config's age passes updateFrequency. With no config at all,
        // every call tries one.
        if (config == null || System.currentTimeMillis() - config.updateTimestamp > config.updateFrequency) {
            AdConfig fetched = fetch();
            if (fetched != null) {
                config = fetched;
            } else if (config != null && config.isExpired()) {
                config = null;
            }
        }
        // The empty config is not kept, so the next call tries again.
        return config != null ? config : new AdConfig();
    }

    private AdConfig fetch() {
        try {
            String json = new String(AdAssetStore.download(getServerUrl() + "config"), StandardCharsets.UTF_8);
            AdConfig fetched = new AdConfig();
            // parseJson keeps the order index only when the new order list extends the current one.
            fetched.adsOrderList = config != null ? config.adsOrderList : null;
            fetched.parseJson(json);
            // Saved before returning, so a new process can read it back without fetching.
            fetched.save();
            return fetched;
        } catch (Exception e) {
            ErrorLogger.log("ConfigManager.fetch() Exception : ", e);
            return null;
        }
    }
}
