/*
 * Holds an ad and a placement, and both setters must run before send, otherwise ad or placement is
 * null. send GETs the server's click path with the ad id, the creative id and the URL-encoded
 * placement, for example ad=2&creative=102&placement=default. A non-200 answer throws to the
 * caller.
 */
package com.purplebrain.adbuddiz.sdk.tracking;

import com.purplebrain.adbuddiz.sdk.display.AdAssetStore;
import com.purplebrain.adbuddiz.sdk.display.ConfigManager;
import com.purplebrain.adbuddiz.sdk.model.AdInfo;

import java.net.URLEncoder;

/**
 * Tells the ad server of a click on an ad.
 */
public class AdClickTracker {

    private AdInfo ad;
    private String placement;

    public void setAd(AdInfo ad) {
        this.ad = ad;
    }

    public void setPlacement(String placement) {
        this.placement = placement;
    }

    public void send() throws Exception {
        AdAssetStore.download(ConfigManager.getServerUrl() + "click?ad=" + ad.adId + "&creative=" + ad.creativeId
                + "&placement=" + URLEncoder.encode(placement, "UTF-8"));
    }
}
