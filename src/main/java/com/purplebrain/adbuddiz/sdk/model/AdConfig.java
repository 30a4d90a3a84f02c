/*
 * Holds the ad server configuration: refresh timing, caching, display caps, the available ads and
 * an optional rotating order list. parseJson fills it from the server's short-key JSON and filters
 * out ads for apps already installed. save and read persist it through ConfigJsonMapper's long-key
 * JSON, encoded by StringCodec and stored by AdAssetStore. DisplayCounter's order index is shared
 * state: parseJson resets it when the new order list no longer starts like the old one.
 */
package com.purplebrain.adbuddiz.sdk.model;

import com.purplebrain.adbuddiz.sdk.AdBuddiz;
import com.purplebrain.adbuddiz.sdk.display.AdAssetStore;
import com.purplebrain.adbuddiz.sdk.display.DisplayCounter;
import com.purplebrain.adbuddiz.sdk.display.StringCodec;
import com.purplebrain.adbuddiz.sdk.display.util.PackageChecker;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdConfig {

    /**
     * Wall-clock milliseconds when parseJson last ran; isExpired measures against it.
     */
    public long updateTimestamp;

    public long updateFrequency;

    public long cacheExpiration;

    public int nbAdsToCache;

    public double minDiagForTablet;

    public long publisherId;

    public String downloadAdBaseUrl;

    public List<String> inactivePlacementIds;

    public List<AdInfo> availableAds;

    public int maxDisplayTotal;

    public int maxDisplayTotalToday;

    public int maxDisplayPerAdPerDay;

    public int maxDisplayListTotal;

    public List<Long> adsOrderList;

    public int maxDisplayListPerDay;

    public AdConfig() {
        inactivePlacementIds = new ArrayList<>();
        availableAds = new ArrayList<>();
        // null means no order list, which is different from an empty one; hasAdsOrder, the list
        // caps and AdSelector's ordering all depend on it.
        adsOrderList = null;
    }

    // Checks whether the given list starts with the same ids as the current order list, up to the current order index
    private boolean matchesOrderList(List<Long> list) {
        boolean flag;
        if (adsOrderList == null) {
            flag = false;
        } else {
            int i = DisplayCounter.getOrderIndex();
            if (list.size() < i) {
                flag = false;
            } else {
                for (int j = 0; j < i; j++)
                    if (list.get(j).longValue() != adsOrderList.get(j).longValue())
                        return false;

                flag = true;
            }
        }
        return flag;
    }

    /**
     * Returns null when nothing is stored or the stored JSON does not parse. ConfigJsonMapper also
     * returns null for a document with a missing key.
     */
    public static AdConfig read() {
        AdConfig adconfig = null;
        try {
            String result = AdAssetStore.readConfig(AdBuddiz.getContext());
            if (result != null) {
                String content = StringCodec.decode(result);
                adconfig = ConfigJsonMapper.fromJson(new JSONObject(content));
            }
        } catch (JSONException e) {
        }

        return adconfig;
    }

    public void save() {
        String result = ConfigJsonMapper.toJson(this).toString();
        result = StringCodec.encode(result);
        AdAssetStore.saveConfig(AdBuddiz.getContext(), result);
    }

    /**
     * Any missing key throws JSONException, possibly after some fields have already been
     * overwritten. updateTimestamp is set first, to the moment of parsing.
     */
    public void parseJson(String result) throws JSONException {
        updateTimestamp = System.currentTimeMillis();
        JSONObject jobj = new JSONObject(result);
        // Multiplied by 1000 so both periods are in milliseconds, the unit isExpired compares them
        // in.
        updateFrequency = jobj.getLong("uf") * 1000L;
        cacheExpiration = jobj.getLong("ce") * 1000L;
        nbAdsToCache = jobj.getInt("a2c");
        minDiagForTablet = jobj.getDouble("mdft");
        publisherId = jobj.getLong("pi");
        downloadAdBaseUrl = jobj.getString("bu");
        inactivePlacementIds.clear();
        JSONArray ips = jobj.getJSONArray("ip");
        String ip;
        for (int index = 0; index < ips.length(); index++) {
            ip = ips.getString(index);
            inactivePlacementIds.add(ip);
        }

        availableAds.clear();
        JSONArray ads = jobj.getJSONArray("a");
        for (int i = 0; i < ads.length(); i++) {
            JSONObject adJson = ads.getJSONObject(i);
            AdInfo adInfo = AdInfo.fromJson(adJson);
            // Ads whose package is already installed on the device are never added.
            if (!PackageChecker.isPackageInstalled(AdBuddiz.getContext(), adInfo.appPackage))
                availableAds.add(adInfo);
        }

        maxDisplayTotal = jobj.getInt("mdt");
        maxDisplayTotalToday = jobj.getInt("mdtt");
        maxDisplayPerAdPerDay = jobj.getInt("mdpapd");
        maxDisplayListTotal = jobj.getInt("mdlt");
        maxDisplayListPerDay = jobj.getInt("mdlpd");
        if (!jobj.isNull("aol")) {
            JSONArray adOrderList = jobj.getJSONArray("aol");
            List<Long> newAdsOrderList = new ArrayList<>();
            for (int i = 0; i < adOrderList.length(); i++) {
                long orderId = adOrderList.getLong(i);
                // Order ids are kept only for ads that survived the installed-package filter,
                // which is why availableAds must be filled before this step.
                if (containsAd(orderId)) {
                    newAdsOrderList.add(orderId);
                }
            }

            // Compared against the old list still in adsOrderList, before it is replaced on the
            // next line.
            if (!matchesOrderList(newAdsOrderList)) {
                DisplayCounter.resetOrderIndex();
            }
            adsOrderList = newAdsOrderList;
        } else {
            adsOrderList = null;
        }

    }

    public boolean containsAd(Long adId) {
        for (AdInfo ad : availableAds) {
            if (ad.adId == adId.longValue()) {
                return true;
            }
        }
        return false;
    }

    /**
     * For example, updated at 1,000,000 ms with a cacheExpiration of 3,600,000 ms, the config
     * expires after 4,600,000 ms. A timestamp later than the current clock also counts as expired.
     */
    public boolean isExpired() {
        boolean expired;
        if (updateTimestamp + cacheExpiration < System.currentTimeMillis())
            expired = true;
        else if (updateTimestamp > System.currentTimeMillis())
            expired = true;
        else
            expired = false;
        return expired;
    }

    public boolean hasAdsOrder() {
        return adsOrderList != null;
    }
}
