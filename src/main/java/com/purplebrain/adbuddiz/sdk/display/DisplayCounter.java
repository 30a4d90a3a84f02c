package com.purplebrain.adbuddiz.sdk.display;

import android.content.Context;
import android.content.SharedPreferences;

import com.purplebrain.adbuddiz.sdk.AdBuddiz;
import com.purplebrain.adbuddiz.sdk.model.AdConfig;
import com.purplebrain.adbuddiz.sdk.model.AdInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Display counts for the caps, and the position in the order list, kept in preferences. Counts
 * whose key starts with "today." start again at 0 on each new day.
 */
public class DisplayCounter {

    private static final String PREFERENCES = "adbuddiz.counts";
    private static final String DAY = "day";
    private static final String TODAY = "today.";
    private static final String TOTAL = "total.";
    private static final String ORDER_INDEX = "orderIndex";

    private static SharedPreferences prefs() {
        SharedPreferences prefs = AdBuddiz.getContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // The day is the device's local date. A clock or time zone change can start a new day
        // early or repeat one.
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        // This runs on every read and write, so the first access on a new day clears the "today."
        // counts before anything reads them.
        if (!today.equals(prefs.getString(DAY, null))) {
            SharedPreferences.Editor editor = prefs.edit();
            // The removals and the new day go in one commit. Totals and the order index stay.
            for (String key : prefs.getAll().keySet()) {
                if (key.startsWith(TODAY)) {
                    editor.remove(key);
                }
            }
            editor.putString(DAY, today).commit();
        }
        return prefs;
    }

    public static int getAdDisplaysToday(AdInfo ad) {
        return prefs().getInt(TODAY + ad.adId, 0);
    }

    public static int getAdDisplaysTotal(AdInfo ad) {
        return prefs().getInt(TOTAL + ad.adId, 0);
    }

    public static int getDisplaysToday() {
        // "all" and "list" cannot clash with per-ad keys, which end in a numeric id.
        return prefs().getInt(TODAY + "all", 0);
    }

    public static int getListDisplaysToday() {
        return prefs().getInt(TODAY + "list", 0);
    }

    public static int getListDisplaysTotal() {
        return prefs().getInt(TOTAL + "list", 0);
    }

    public static int getOrderIndex() {
        return prefs().getInt(ORDER_INDEX, 0);
    }

    public static void resetOrderIndex() {
        prefs().edit().putInt(ORDER_INDEX, 0).commit();
    }

    /**
     * Counts a shown ad. With an order list, the list counts move too, and the order index moves
     * past the ad's place in the list (the first at or after the index), back to 0 at its end.
     */
    public static void countDisplay(AdInfo ad) {
        AdConfig config = ConfigManager.getInstance().getConfig();
        SharedPreferences prefs = prefs();
        SharedPreferences.Editor editor = prefs.edit();
        increment(prefs, editor, TODAY + ad.adId, TOTAL + ad.adId, TODAY + "all");
        if (config.hasAdsOrder()) {
            increment(prefs, editor, TODAY + "list", TOTAL + "list");
            List<Long> order = config.adsOrderList;
            int index = prefs.getInt(ORDER_INDEX, 0);
            // Searches from the stored index and wraps, so with repeated ids the next one due is
            // taken. An ad not in the list leaves the index unchanged. Example: with [3,1,2,4] and
            // index 1, ad 2 is found at place 2 and the index becomes 3; ad 4 at place 3 sets it
            // to 0.
            for (int i = 0; i < order.size(); i++) {
                int place = (index + i) % order.size();
                if (order.get(place).longValue() == ad.adId) {
                    editor.putInt(ORDER_INDEX, (place + 1) % order.size());
                    break;
                }
            }
        }
        // One commit for all the counts and the index, so they stay in step.
        editor.commit();
    }

    private static void increment(SharedPreferences prefs, SharedPreferences.Editor editor, String... keys) {
        for (String key : keys) {
            // Reads the value as it was before this edit, so a key named twice in one call rises
            // by one only.
            editor.putInt(key, prefs.getInt(key, 0) + 1);
        }
    }
}
