package com.purplebrain.adbuddiz.sdk.display;

import android.app.Activity;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

/**
 * Follows an http or https link through its redirects to where it ends, such as a market: address.
 */
class UrlResolver {

    static String resolve(Activity activity, String url) throws IOException {
        // At most 10 hops, and only while the address is http or https. A market: or other scheme
        // ends the walk and is returned.
        for (int redirects = 0; redirects < 10 && url.matches("https?://.*"); redirects++) {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Redirects are read by hand, so targets HttpURLConnection would not follow, such as
            // other schemes, are still reached.
            connection.setInstanceFollowRedirects(false);
            String location = connection.getHeaderField("Location");
            connection.disconnect();
            if (location == null) {
                break;
            }
            // A relative Location is resolved against the current address.
            url = URI.create(url).resolve(location).toString();
        }
        return url;
    }
}
