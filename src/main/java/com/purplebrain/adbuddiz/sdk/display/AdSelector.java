/*
 * Chooses which ads from the current config to show. selectAd copies the config's available ads,
 * drops those whose display caps are reached or whose orientation does not fit, and then orders
 * them. It uses the server's rotating order list when one exists, starting at DisplayCounter's
 * order index, and otherwise sorts with AdOrderComparator. getAds collects, for each rank, the
 * best ad for the current orientation and for the opposite one, without duplicates.
 */
package com.purplebrain.adbuddiz.sdk.display;

import com.purplebrain.adbuddiz.sdk.display.util.OrientationProvider;
import com.purplebrain.adbuddiz.sdk.model.AdConfig;
import com.purplebrain.adbuddiz.sdk.model.AdInfo;
import com.purplebrain.adbuddiz.sdk.model.Orientation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class AdSelector {

    public static AdInfo getFirstAd() {
        return selectDefaultAd(0);
    }

    /**
     * The result is the ad at position index after filtering and ordering, or null when the index
     * is negative or past the end.
     */
    private static AdInfo selectAd(int index, Orientation orientation) {
        AdConfig config = ConfigManager.getInstance().getConfig();
        List<AdInfo> ads = new ArrayList<>(config.availableAds);
        removeCapped(ads);
        removeWrongOrientation(ads, orientation);
        if (config.hasAdsOrder()) {
            applyOrder(ads, config.adsOrderList);
        } else {
            sortByOrder(ads, config.availableAds);
        }
        return (ads.size() > index && index >= 0)?ads.get(index):null;
    }

    /**
     * Linear scan of the unfiltered available ads; returns the first ad with that id, or null.
     */
    public static AdInfo findAdById(long adId) {
        AdInfo adInfo = null;
        AdConfig adConfig = ConfigManager.getInstance().getConfig();
        for (AdInfo a : adConfig.availableAds) {
            if (a.adId == adId) {
                adInfo = a;
                break;
            }
        }
        return adInfo;
    }

    /**
     * For size 2 this takes the rank-0 and rank-1 ads for both orientations. An ad with
     * orientation BOTH can match both lookups, and contains, which uses object identity since
     * AdInfo defines no equals, keeps it only once.
     */
    public static List<AdInfo> getAds(int size) {
        List<AdInfo> adPairs = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            for (AdInfo adInfo : getAdPair(i)) {
                if (!adPairs.contains(adInfo)) {
                    adPairs.add(adInfo);
                }
            }
        }
        return adPairs;
    }

    /**
     * An ad is removed when any single cap is reached. Only the first check depends on the ad; the
     * other four compare global counters, so once one of those is reached every ad is removed. The
     * two list caps apply only when an order list exists.
     */
    private static void removeCapped(List<AdInfo> ads) {
        AdConfig config = ConfigManager.getInstance().getConfig();
        ListIterator<AdInfo> iterator = ads.listIterator();
        for (; iterator.hasNext(); ) {
            AdInfo ad = iterator.next();
            if(DisplayCounter.getAdDisplaysToday(ad) >= config.maxDisplayPerAdPerDay)
            {
                iterator.remove();
            } else
            if(DisplayCounter.getAdDisplaysTotal(ad) >= config.maxDisplayTotal)
            {
                iterator.remove();
            } else
            if(DisplayCounter.getDisplaysToday() >= config.maxDisplayTotalToday)
            {
                iterator.remove();
            } else
            if(config.hasAdsOrder() && DisplayCounter.getListDisplaysToday() >= config.maxDisplayListPerDay)
            {
                iterator.remove();
            } else
            if(config.hasAdsOrder() && DisplayCounter.getListDisplaysTotal() >= config.maxDisplayListTotal)
            {
                iterator.remove();
            }
        }
    }

    private static void removeWrongOrientation(List<AdInfo> ads, Orientation orientation) {
        ListIterator<AdInfo> iterator = ads.listIterator();
        while (iterator.hasNext()) {
            AdInfo adInfo = iterator.next();
            // BOTH ads fit either orientation; any other ad must match the requested one exactly.
            if (adInfo.orientation != Orientation.BOTH && adInfo.orientation != orientation) {
                iterator.remove();
            }
        }

    }

    private static void applyOrder(List<AdInfo> ads, List<Long> orderIds) {
        // Rotate the order list so that it starts at the current order index
        int index = DisplayCounter.getOrderIndex();
        // With order [10,20,30,40] and index 1, the rotated list is [20,30,40,10]. addAll through
        // the subList view grows its backing copy.
        List<Long> subList = new ArrayList<>(orderIds).subList(index, orderIds.size());
        subList.addAll((new ArrayList<>(orderIds)).subList(0, index));
        ListIterator<Long> iterator = subList.listIterator();
        while (iterator.hasNext()) {
            long orderId = iterator.next();
            boolean found = false;
            Iterator<AdInfo> adIterator = ads.iterator();
            while(adIterator.hasNext())
            {
                AdInfo adInfo = adIterator.next();
                if(adInfo.adId == orderId)
                    found = true;
            }
            // Ids with no surviving ad are dropped. For example, if ad 30 is capped, the rotation
            // becomes [20,40,10].
            if(!found)
            {
                iterator.remove();
            }
        }
        // The filtered list is replaced by ads looked up by id, in the rotated order; a repeated
        // id in the order list yields the ad more than once.
        ads.clear();
        for (Long adId : subList) {
            AdInfo adInfo = findAdById(adId);
            ads.add(adInfo);
        }
    }

    private static AdInfo selectDefaultAd(int index) {
        return selectAd(index, OrientationProvider.getOrientation());
    }

    private static void sortByOrder(List<AdInfo> ads, List<AdInfo> order) {
        Collections.sort(ads, new AdOrderComparator(order));
    }

    /**
     * The first element is for the current orientation and the second for the opposite one; either
     * may be missing, so the list holds zero to two ads.
     */
    private static List<AdInfo> getAdPair(int index) {
        List<AdInfo> adList = new ArrayList<>();
        Orientation orientation = OrientationProvider.getOrientation();
        AdInfo firstAd = selectAd(index, orientation);
        if (firstAd != null) {
            adList.add(firstAd);
        }
        AdInfo secondAd = selectAd(index, Orientation.opposite(orientation));
        if (secondAd != null) {
            adList.add(secondAd);
        }
        return adList;
    }
}
