/*
 * Describes one ad: its ids, tablet-asset flag, target app package, click link and supported
 * orientation. fromJson reads these from the server's single-letter keys; a missing key throws
 * JSONException.
 */
package com.purplebrain.adbuddiz.sdk.model;

import org.json.JSONException;
import org.json.JSONObject;

public class AdInfo {

    public long adId;
    public long creativeId;
    public boolean hasTabletAssets;
    public String appPackage;
    public String linkUrl;
    public Orientation orientation;

    public static AdInfo fromJson(final JSONObject json) throws JSONException {
        AdInfo adInfo = new AdInfo();
        adInfo.adId = json.getLong("i");
        adInfo.creativeId = json.getLong("c");
        adInfo.hasTabletAssets = json.getBoolean("t");
        adInfo.appPackage = json.getString("p");
        adInfo.linkUrl = json.getString("l");
        // The value must be exactly PORT, LAND or BOTH; any other name makes valueOf throw
        // IllegalArgumentException, which is not a JSONException.
        adInfo.orientation = Orientation.valueOf(json.getString("o"));
        return adInfo;
    }
}
