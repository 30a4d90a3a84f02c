/*
 * Drives the library end to end under Robolectric. Before each test a local ad server starts on
 * port 18089, serving files from a folder, the library's static state is cleared so it acts like a
 * fresh process, and listener callbacks are recorded in heard. Starting the game activity is
 * expected to cache the config and the creatives. Ads are then shown through AdBuddiz.showAd, and
 * the started ad activity is built by hand from the recorded intent. Clicks and closes are
 * performed on views found in that activity, and the main looper is advanced so the fade can
 * finish.
 */
package com.purplebrain.adbuddiz.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.purplebrain.adbuddiz.sdk.display.AdAssetStore;
import com.purplebrain.adbuddiz.sdk.display.AdDisplayer;
import com.purplebrain.adbuddiz.sdk.display.AdSelector;
import com.purplebrain.adbuddiz.sdk.display.ConfigManager;
import com.purplebrain.adbuddiz.sdk.display.DisplayCounter;
import com.purplebrain.adbuddiz.sdk.display.StringCodec;
import com.purplebrain.adbuddiz.sdk.model.AdConfig;
import com.telmezo.MainActivity;

import adserver.AdServer;

import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * Caching, showing, clicking and closing ads through the ad server stand-in, with the game's
 * activity as the host.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class AdBuddizTest {

    private AdServer server;
    /**
     * Listener callbacks in the order they arrive, so a test can check that clicked comes before
     * hidden.
     */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        // Runs before the server starts, so no config or display timing from an earlier test in
        // the same JVM carries over.
        reset();
        server = new AdServer(18089, Path.of("stubs/adserver"));
        AdBuddiz.setListener(new AdBuddizListener() {
            public void onAdClicked() {
                heard.add("clicked");
            }

            public void onAdHidden() {
                heard.add("hidden");
            }
        });
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The library's memory, as a new process starts without it. */
    public static void reset() {
        // The fields are set by reflection, so these names must match the declarations exactly. A
        // null instance makes the next getConfig read the saved config again.
        ReflectionHelpers.setStaticField(ConfigManager.class, "instance", null);
        // Display timing and the current layout from an earlier test would otherwise leak into the
        // next one.
        ReflectionHelpers.setStaticField(AdDisplayer.class, "lastShownTime", null);
        ReflectionHelpers.setStaticField(AdDisplayer.class, "lastClosedTime", null);
        ReflectionHelpers.setStaticField(AdDisplayer.class, "currentLayout", null);
    }

    private MainActivity startGame() {
        // setup runs create, start and resume, so whatever the game does on start, including the
        // synchronous cacheAds, has finished on return.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Shows the ad that showAd picks, in the ad activity that showAd starts. */
    private AdBuddizActivity showAd(MainActivity game) {
        AdBuddiz.showAd(game);
        // Robolectric records a started intent rather than launching it, so the ad activity is
        // built from that intent here, and onCreate reads the ad id extra from it.
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(AdBuddizActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(AdBuddizActivity.class, intent).setup().get();
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Searches depth-first with children in index order, so the first match in layout order
        // wins; gives null when there is none.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void fadeOut() {
        // Advances the main looper clock by 500 ms so the fade-out's delayed work runs; tests then
        // expect the ad activity to be finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void cacheAdsCachesTheConfigEncodedAndTheCreativesAndASecondStartUsesTheSavedConfig() throws Exception {
        MainActivity game = startGame();
        // The stored config must not show its JSON keys in plain text; decoded with StringCodec it
        // gives the server's JSON with three ads.
        String saved = AdAssetStore.readConfig(game);
        assertFalse(saved.contains("availablesAds"));
        JSONObject json = new JSONObject(StringCodec.decode(saved));
        assertEquals(3, json.getJSONArray("availablesAds").length());
        for (long ad = 1; ad <= 3; ad++) {
            assertTrue(AdAssetStore.isCached(game, AdSelector.findAdById(ad)));
        }

        long fetched = AdConfig.read().updateTimestamp;
        // The pause means a second fetch would produce a later timestamp, so an equal timestamp
        // proves the saved config was reused within its update frequency.
        Thread.sleep(5);
        reset();
        startGame();
        assertEquals(fetched, AdConfig.read().updateTimestamp);
        assertEquals(2, AdSelector.getFirstAd().adId);
    }

    @Test
    public void withTheServerDownAndNothingSavedNoAdShows() {
        // With no server and nothing saved, getConfig falls back to an empty config, so nothing
        // shows and nothing is saved.
        server.stop();
        MainActivity game = startGame();
        AdBuddiz.showAd(game);
        assertNull(shadowOf(game).getNextStartedActivity());
        assertNull(AdAssetStore.readConfig(game));
    }

    @Test
    public void aSavedConfigServesWhileTheServerIsDownUntilItExpires() throws Exception {
        startGame();
        server.stop();
        AdConfig saved = AdConfig.read();
        // Older than its update frequency by one second, the config triggers a fetch, which fails
        // because the server is stopped. Still within its cache time, the config is kept and still
        // serves ad 2.
        saved.updateTimestamp -= saved.updateFrequency + 1000;
        saved.save();
        // Clears the in-memory config so getConfig reads the edited saved one.
        reset();
        assertEquals(2, AdSelector.getFirstAd().adId);

        // Moving the timestamp back by a further cacheExpiration puts it past expiry. The failed
        // fetch then drops the config, and the empty config has no first ad.
        saved.updateTimestamp -= saved.cacheExpiration;
        saved.save();
        reset();
        assertNull(AdSelector.getFirstAd());
    }

    @Test
    public void showAdShowsThePickedAdInTheAdActivityAndCountsTheDisplay() {
        MainActivity game = startGame();
        // This is the in-memory config's own list, so changes to it take effect without saving.
        List<String> inactive = ConfigManager.getInstance().getConfig().inactivePlacementIds;
        inactive.add(AdBuddiz.PLACEMENT);
        // The placement check returns before markShown, so this call does not hold back the next
        // showAd.
        AdBuddiz.showAd(game);
        assertNull("an inactive placement shows nothing", shadowOf(game).getNextStartedActivity());
        inactive.clear();
        AdBuddizActivity adActivity = showAd(game);
        View content = adActivity.findViewById(android.R.id.content);
        // The ad view holds the creative image and a close button.
        assertNotNull(((ImageView) find(content, ImageView.class)).getDrawable());
        assertNotNull(find(content, Button.class));

        assertEquals(1, DisplayCounter.getAdDisplaysToday(AdSelector.findAdById(2)));
        // An index of 1 means ad 2 sat at place 0 of the server's order list, so the next first ad
        // is 3.
        assertEquals(1, DisplayCounter.getOrderIndex());
        assertEquals(3, AdSelector.getFirstAd().adId);
        // The earlier showAd called markShown, and that is what blocks this one.
        AdBuddiz.showAd(game);
        assertNull("not within a second of the last ad", shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void aClickIsTrackedAndOpensTheResolvedLinkOnTheWebWhenNoAppTakesMarketLinks() {
        MainActivity game = startGame();
        AdBuddizActivity adActivity = showAd(game);
        // With activity checks on, starting an intent that no activity resolves fails. The market:
        // link therefore finds no taker, and only the browser registered below can take the https
        // link.
        shadowOf(game.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=com.example.landscapegame"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(game.getPackageManager()).addResolveInfoForIntent(web, browser);

        find(adActivity.findViewById(android.R.id.content), ImageView.class).performClick();
        // Exactly one click query reaches the server: ad 2, its creative 102 and the default
        // placement.
        assertEquals(List.of("ad=2&creative=102&placement=default"), server.clicks);
        assertEquals(web.getData(), shadowOf(adActivity).getNextStartedActivity().getData());
        // clicked is heard before hidden, and the ad activity finishes only after the fade.
        assertEquals(List.of("clicked", "hidden"), heard);
        fadeOut();
        assertTrue(adActivity.isFinishing());
    }

    @Test
    public void theCloseButtonFadesTheAdOutAndFinishesOnlyTheAdActivity() {
        MainActivity game = startGame();
        AdBuddizActivity adActivity = showAd(game);
        // The close click starts a fade; the activity is not finishing until the looper runs it.
        find(adActivity.findViewById(android.R.id.content), Button.class).performClick();
        assertFalse(adActivity.isFinishing());
        fadeOut();
        assertTrue(adActivity.isFinishing());
        // Only the ad activity finishes, the listener hears just hidden, and no click is sent.
        assertFalse(game.isFinishing());
        assertEquals(List.of("hidden"), heard);
        assertTrue(server.clicks.isEmpty());
    }
}
