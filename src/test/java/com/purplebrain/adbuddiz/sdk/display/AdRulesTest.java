/*
 * Checks the selection rules without a server. Each test saves a config through parseJson and
 * save, reads it back through ConfigManager, and then drives AdSelector and DisplayCounter
 * directly, counting a display for each pick. The screen is landscape unless a test changes it, so
 * ad 1, which is PORT, is passed over. Counts live in the adbuddiz.counts preferences, and a test
 * fakes a new day by changing the stored day.
 */
package com.purplebrain.adbuddiz.sdk.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.purplebrain.adbuddiz.sdk.AdBuddiz;
import com.purplebrain.adbuddiz.sdk.AdBuddizTest;
import com.purplebrain.adbuddiz.sdk.model.AdConfig;
import com.purplebrain.adbuddiz.sdk.model.AdInfo;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * AdSelector's and AdConfig's rules, on configs saved as the ad server would send them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class AdRulesTest {

    private Context context;

    @Before
    public void setUp() {
        // Clears ConfigManager's instance and the display state it shares with AdBuddizTest.
        AdBuddizTest.reset();
        context = RuntimeEnvironment.getApplication();
        // No activity calls cacheAds here. The context that DisplayCounter, ConfigManager and
        // OrientationProvider read from AdBuddiz is therefore set by reflection.
        ReflectionHelpers.setStaticField(AdBuddiz.class, "context", context);
    }

    /** Ads 1 PORT, 2 LAND, 3 BOTH, 4 LAND (package installed when asked); caps of 9 unless given. */
    private static String json(String order, String caps) {
        StringBuilder ads = new StringBuilder();
        String[] orientations = { "PORT", "LAND", "BOTH", "LAND" };
        for (int i = 1; i <= 4; i++) {
            // Ad i gets creative 100 + i and package com.example.app followed by i, so ad 1 has
            // creative 101.
            ads.append(i > 1 ? "," : "").append("{i:").append(i).append(",c:").append(100 + i)
                    .append(",t:false,p:'com.example.app").append(i).append("',l:'http://127.0.0.1/',o:")
                    .append(orientations[i - 1]).append('}');
        }
        // uf and ce are in seconds; the saved config holds 3600000 and 86400000 ms. The caps text
        // goes after the five default caps of 9 and must end in a comma. The order is a JSON array
        // or null.
        return "{uf:3600,ce:86400,a2c:2,mdft:7,pi:1,bu:'http://127.0.0.1/',ip:[],a:[" + ads + "],"
                + "mdt:9,mdtt:9,mdpapd:9,mdlt:9,mdlpd:9," + caps + "aol:" + order + "}";
    }

    /** Saves the config, as ConfigManager would after a fetch, and gives back the one it reads. */
    private static AdConfig use(String order, String caps) throws Exception {
        AdConfig config = new AdConfig();
        config.parseJson(json(order, caps));
        config.save();
        // getConfig reads the saved text only when no config is in memory. A second use in one
        // test therefore needs ConfigManager's instance cleared first.
        return ConfigManager.getInstance().getConfig();
    }

    private static List<Long> ids(List<AdInfo> ads) {
        List<Long> ids = new ArrayList<>();
        for (AdInfo ad : ads) {
            ids.add(ad.adId);
        }
        return ids;
    }

    private static long show() {
        // Picks as showAd would, then counts the display; throws a NullPointerException when no ad
        // is left.
        AdInfo ad = AdSelector.getFirstAd();
        DisplayCounter.countDisplay(ad);
        return ad.adId;
    }

    @Test
    public void withoutAnOrderListTheScreensOrientationPicksInConfigOrder() throws Exception {
        use("null", "");
        // No order list: in landscape the first fitting ad in config order is 2; in portrait, ad 1
        // comes first.
        assertEquals(2, AdSelector.getFirstAd().adId);
        assertEquals(List.of(2L, 1L, 3L), ids(AdSelector.getAds(2)));
        RuntimeEnvironment.setQualifiers("port");
        assertEquals(1, AdSelector.getFirstAd().adId);
    }

    @Test
    public void capsRemoveAdsPerAdPerDayInTotalAndForTheDay() throws Exception {
        use("null", "mdpapd:1,mdt:2,mdtt:3,");
        // After one display ad 2 is held back for the day, so ad 3 is picked.
        assertEquals(2, show());
        assertEquals(3, show());
        // A new day: the day's counts start again, the totals stay.
        context.getSharedPreferences("adbuddiz.counts", Context.MODE_PRIVATE).edit().putString("day", "20000101").commit();
        // Any read through DisplayCounter sees the changed day and clears every today. count,
        // while the total. counts stay.
        assertEquals(0, DisplayCounter.getAdDisplaysToday(AdSelector.findAdById(2)));
        assertEquals(2, show());
        assertEquals(3, show());
        assertEquals(4, show());
        // Ads 2, 3 and 4 show on the new day; the next pick finds none left.
        assertNull("three today", AdSelector.getFirstAd());
    }

    @Test
    public void listCapsApplyOnlyWithAnOrderList() throws Exception {
        use("null", "mdlpd:1,");
        show();
        // Without an order list the list cap is not checked, so ad 2 shows twice.
        assertEquals(2, show());
        // Cleared so getConfig reads the config with the order list, not the one in memory.
        ReflectionHelpers.setStaticField(ConfigManager.class, "instance", null);
        use("[2,3]", "mdlpd:1,");
        // The first display under the order list counts one list display, and the cap of one
        // leaves nothing to pick.
        show();
        assertNull(AdSelector.getFirstAd());
    }

    @Test
    public void theOrderListRotatesAsAdsShowAndWrapsAtItsEnd() throws Exception {
        use("[3,1,2,4]", "");
        // In landscape ad 1 is skipped. Ad 3 at place 0 sets the index to 1, ad 2 at place 2 sets
        // it to 3, and ad 4 at place 3 wraps it to (3 + 1) % 4 = 0, so 3 comes first again.
        assertEquals(3, show());
        assertEquals(1, DisplayCounter.getOrderIndex());
        assertEquals(2, show());
        assertEquals(4, show());
        assertEquals(0, DisplayCounter.getOrderIndex());
        assertEquals(3, show());
    }

    @Test
    public void theSavedConfigReadsBackEncoded() throws Exception {
        AdConfig saved = use("[3,1,2]", "");
        // The stored text hides the field names. Reading it back gives the same timestamp, times
        // in ms, ads in order, order list and creative ids.
        assertFalse(AdAssetStore.readConfig(context).contains("downloadAdBaseUrl"));
        AdConfig read = AdConfig.read();
        assertEquals(saved.updateTimestamp, read.updateTimestamp);
        assertEquals(3600000L, read.updateFrequency);
        assertEquals(86400000L, read.cacheExpiration);
        assertEquals(ids(saved.availableAds), ids(read.availableAds));
        assertEquals(saved.adsOrderList, read.adsOrderList);
        assertEquals(101, read.availableAds.get(0).creativeId);

        // Text that decodes but is not JSON makes read give null rather than throw.
        AdAssetStore.saveConfig(context, StringCodec.encode("{broken"));
        assertNull(AdConfig.read());
    }

    @Test
    public void aConfigExpiresAfterItsCacheTimeOrWhenItsTimeLiesAhead() {
        AdConfig config = new AdConfig();
        config.cacheExpiration = 60000L;
        // With a minute of cache time, the config is not expired one second after its timestamp,
        // is expired a second past the minute, and is expired when the timestamp lies a minute
        // ahead of the clock.
        config.updateTimestamp = System.currentTimeMillis() - 1000L;
        assertFalse(config.isExpired());
        config.updateTimestamp = System.currentTimeMillis() - 61000L;
        assertTrue(config.isExpired());
        config.updateTimestamp = System.currentTimeMillis() + 60000L;
        assertTrue(config.isExpired());
    }

    @Test
    public void parseJsonKeepsTheOrderIndexOnlyWhileTheListKeepsItsStart() throws Exception {
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.app4";
        // With app4 installed, parseJson drops ad 4 from the ads and from the order list. It also
        // drops 9, since no ad has that id, leaving [3, 2].
        shadowOf(context.getPackageManager()).installPackage(installed);
        AdConfig config = new AdConfig();
        config.parseJson(json("[3,4,2,9]", ""));
        assertEquals(List.of(1L, 2L, 3L), ids(config.availableAds));
        assertEquals(List.of(3L, 2L), config.adsOrderList);

        config.save();
        // Showing ad 3 from place 0 sets the index to 1.
        show();
        assertEquals(1, DisplayCounter.getOrderIndex());
        // [3, 1, 2] still starts with 3, so the index stays at 1; [2, 3] starts with 2 and resets
        // it to 0.
        config.parseJson(json("[3,1,2]", ""));
        assertEquals(1, DisplayCounter.getOrderIndex());
        config.parseJson(json("[2,3]", ""));
        assertEquals(0, DisplayCounter.getOrderIndex());
    }
}
