/*
 * Converts an AdConfig to and from the long-key JSON form used for local storage, as opposed to
 * the short keys parseJson reads from the server. Both directions return null on JSONException, so
 * read yields null rather than a partly filled config. The key names, including the spelling
 * availablesAds, must stay identical in fromJson and toJson for a saved config to load back.
 */
package com.purplebrain.adbuddiz.sdk.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigJsonMapper {

    public static AdConfig fromJson(JSONObject jobj) {
        AdConfig adConfig;
        try {
            adConfig = new AdConfig();
            // The stored timestamp and periods are already in milliseconds, so they are copied
            // without the scaling parseJson applies.
            adConfig.updateTimestamp = jobj.getLong("updateTimestamp");
            adConfig.updateFrequency = jobj.getLong("updateFrequency");
            adConfig.cacheExpiration = jobj.getLong("cacheExpiration");
            adConfig.nbAdsToCache = jobj.getInt("nbAdsToCache");
            adConfig.minDiagForTablet = jobj.getDouble("minDiagForTablet");
            adConfig.publisherId = jobj.getLong("publisherId");
            adConfig.downloadAdBaseUrl = jobj.getString("downloadAdBaseUrl");
            JSONArray inactivePlacements = jobj.getJSONArray("inactivePlacementIds");
            for (int i = 0; i < inactivePlacements.length(); i++) {
                String placement = inactivePlacements.getString(i);
                adConfig.inactivePlacementIds.add(placement);
            }

            JSONArray ads = jobj.getJSONArray("availablesAds");
            for (int i = 0; i < ads.length(); i++) {
                AdInfo adInfo = new AdInfo();
                JSONObject jad = ads.getJSONObject(i);
                adInfo.adId = jad.getLong("idAd");
                adInfo.creativeId = jad.getLong("idCreative");
                adInfo.hasTabletAssets = jad.getBoolean("hasTabletAssets");
                adInfo.appPackage = jad.getString("appPackage");
                adInfo.linkUrl = jad.getString("linkUrl");
                // An unknown orientation name throws IllegalArgumentException, which this catch
                // does not handle, so it propagates to the caller.
                adInfo.orientation = Orientation.valueOf(jad.getString("supportedOrientation"));
                adConfig.availableAds.add(adInfo);
            }


            adConfig.maxDisplayTotal = jobj.getInt("nbMaxDisplayTotal");
            adConfig.maxDisplayTotalToday = jobj.getInt("nbMaxDisplayTotalToday");
            adConfig.maxDisplayPerAdPerDay = jobj.getInt("nbMaxDisplayPerAdPerDay");
            adConfig.maxDisplayListTotal = jobj.getInt("nbMaxDisplayListTotal");
            adConfig.maxDisplayListPerDay = jobj.getInt("nbMaxDisplayListPerDay");
            // A missing key leaves adsOrderList null, and toJson writes the key only when the list
            // is non-null. An empty order list and no order list therefore survive a save and read
            // unchanged.
            if (jobj.has("adsOrderList")) {
                JSONArray adsOrder = jobj.getJSONArray("adsOrderList");
                adConfig.adsOrderList = new ArrayList<>();

                for (int i = 0; i < adsOrder.length(); i++) {
                    long orderId = adsOrder.getLong(i);
                    adConfig.adsOrderList.add(orderId);
                }
            }

        } catch (JSONException e) {
            adConfig = null;
        }

        return adConfig;
    }

    public static JSONObject toJson(AdConfig adConfig) {
        JSONObject jobj;
        try {
            jobj = new JSONObject();
            jobj.put("updateTimestamp", adConfig.updateTimestamp);
            jobj.put("updateFrequency", adConfig.updateFrequency);
            jobj.put("cacheExpiration", adConfig.cacheExpiration);
            jobj.put("nbAdsToCache", adConfig.nbAdsToCache);
            jobj.put("minDiagForTablet", adConfig.minDiagForTablet);
            jobj.put("publisherId", adConfig.publisherId);
            jobj.put("downloadAdBaseUrl", adConfig.downloadAdBaseUrl);
            JSONArray inactivePlacements = new JSONArray();
            for (String placementId : adConfig.inactivePlacementIds) {
                inactivePlacements.put(placementId);
            }
            jobj.put("inactivePlacementIds", inactivePlacements);

            JSONArray ads = new JSONArray();
            for (AdInfo adInfo : adConfig.availableAds) {
                JSONObject jad = new JSONObject();
                jad.put("idAd", adInfo.adId);
                jad.put("idCreative", adInfo.creativeId);
                jad.put("hasTabletAssets", adInfo.hasTabletAssets);
                jad.put("appPackage", adInfo.appPackage);
                jad.put("linkUrl", adInfo.linkUrl);
                // Stored by enum name so fromJson can restore it with valueOf.
                jad.put("supportedOrientation", adInfo.orientation.name());
                ads.put(jad);
            }

            jobj.put("availablesAds", ads);
            jobj.put("nbMaxDisplayTotal",adConfig.maxDisplayTotal);
            jobj.put("nbMaxDisplayTotalToday",adConfig.maxDisplayTotalToday);
            jobj.put("nbMaxDisplayPerAdPerDay",adConfig.maxDisplayPerAdPerDay);
            jobj.put("nbMaxDisplayListTotal",adConfig.maxDisplayListTotal);
            jobj.put("nbMaxDisplayListPerDay",adConfig.maxDisplayListPerDay);
            if (adConfig.adsOrderList != null) {
                JSONArray adOrderList = new JSONArray();
                for (Long adId : adConfig.adsOrderList) {
                    adOrderList.put(adId);
                }

                jobj.put("adsOrderList", adOrderList);
            }
        } catch (JSONException e) {
            jobj = null;
        }
        return jobj;
    }
}
