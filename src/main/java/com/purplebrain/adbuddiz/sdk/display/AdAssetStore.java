/*
 * The config text sits under one key in private preferences. Each creative is a PNG in the app
 * cache folder, named after its creative id, so ads that share a creative share one file. cacheAds
 * fills in the missing files from the config's base URL using download. The same download also
 * serves the config fetch and the click tracker. isCached only checks that the file exists, and
 * loadBitmap decodes whatever that file holds.
 */
package com.purplebrain.adbuddiz.sdk.display;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.purplebrain.adbuddiz.sdk.model.AdConfig;
import com.purplebrain.adbuddiz.sdk.model.AdInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Local storage of the config text (in preferences) and of the creatives (in the cache folder),
 * and the downloads that fill it.
 */
public class AdAssetStore {

    private static final String PREFERENCES = "adbuddiz";
    private static final String CONFIG = "config";

    public static String readConfig(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(CONFIG, null);
    }

    public static void saveConfig(Context context, String text) {
        // commit writes synchronously, so a readConfig right after it sees the new text.
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(CONFIG, text).commit();
    }

    private static File creativeFile(Context context, AdInfo ad) {
        return new File(context.getCacheDir(), "adbuddiz_" + ad.creativeId + ".png");
    }

    public static boolean isCached(Context context, AdInfo ad) {
        return creativeFile(context, ad).exists();
    }

    public static Bitmap loadBitmap(Activity activity, AdInfo ad) {
        // decodeFile gives null when the file is absent or cannot be decoded.
        return BitmapFactory.decodeFile(creativeFile(activity, ad).getPath());
    }

    /**
     * Downloads the creatives that are not cached yet; one that fails is logged and left out.
     */
    public static void cacheAds(Context context, AdConfig config, List<AdInfo> ads) {
        for (AdInfo ad : ads) {
            File file = creativeFile(context, ad);
            // A file that is already present is never downloaded again.
            if (!file.exists()) {
                try {
                    byte[] png = download(config.downloadAdBaseUrl + ad.creativeId + ".png");
                    // The whole body is downloaded before the file is opened, so a failed download
                    // creates no file, and the ad stays uncached until a later cacheAds.
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        out.write(png);
                    }
                } catch (IOException e) {
                    ErrorLogger.log("AdAssetStore.cacheAds() Exception : ", e);
                }
            }
        }
    }

    /**
     * GETs the address and gives back the body; an answer other than 200 throws.
     */
    public static byte[] download(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Connect waits up to 5 s and each read up to 10 s; either timeout throws an IOException.
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(10000);
        try {
            // getResponseCode sends the request; a redirect or an error status fails here too.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // read gives -1 at end of stream, which ends the loop; with a non-empty buffer it
                // never returns 0 before the end.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
                return body.toByteArray();
            }
        } finally {
            // In finally, so the connection is released on success, on a bad status and on a read
            // failure alike.
            connection.disconnect();
        }
    }
}
