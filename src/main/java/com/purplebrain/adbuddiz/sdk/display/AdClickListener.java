/*
 * Handles a tap on a displayed interstitial ad image by tracking the click, opening the ad's link,
 * notifying the app listener and closing the ad. Each listener instance acts on the first tap
 * only, and any error is logged rather than thrown into the host app's UI thread.
 */
package com.purplebrain.adbuddiz.sdk.display;

import android.app.Activity;
import android.view.View;

import com.purplebrain.adbuddiz.sdk.AdBuddiz;
import com.purplebrain.adbuddiz.sdk.AdBuddizListener;
import com.purplebrain.adbuddiz.sdk.tracking.AdClickTracker;
import com.purplebrain.adbuddiz.sdk.model.AdInfo;

final class AdClickListener
    implements View.OnClickListener
{

    final AdInfo ad;
    final String placement;
    final Activity activity;
    /**
     * Set before any other work in onClick, so later taps do nothing even if the first one failed
     * partway.
     */
    boolean clicked;

    AdClickListener(AdInfo ad,String placement,Activity activity)
    {
        this.ad = ad;
        this.placement = placement;
        this.activity = activity;
        clicked = false;
    }

    /**
     * The steps run in a fixed order: send the click tracker, resolve the link, open it, notify
     * the listener, then hide, which finishes the activity.
     */
    public void onClick(View v)
    {
        try
        {
            if(!clicked)
            {
                clicked = true;
                AdClickTracker tracker = new AdClickTracker();
                tracker.setAd(ad);
                tracker.setPlacement(placement);
                tracker.send();
                // The stored link is resolved against the activity before opening; openUrl then
                // handles market links that have no app to open them.
                String linkUrl = UrlResolver.resolve(activity, ad.linkUrl);
                AdDisplayer.openUrl(activity, linkUrl);
                AdBuddizListener listener = AdBuddiz.getListener();
                if(listener != null)
                {
                    listener.onAdClicked();
                }
                AdDisplayer.hide(activity);
            }
        }
        catch(Throwable e)
        {
            ErrorLogger.log("ABAdDisplayer.createAdView().onClick() Ad Exception : ", e);
        }
    }
}
