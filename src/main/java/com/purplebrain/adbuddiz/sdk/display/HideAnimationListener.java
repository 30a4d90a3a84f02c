/*
 * Ends the ad display once the fade-out animation started by AdDisplayer.hide completes. It clears
 * the static overlay reference, finishes the activity and suppresses the exit transition, logging
 * any error.
 */
package com.purplebrain.adbuddiz.sdk.display;

import android.app.Activity;
import android.view.animation.Animation;

final class HideAnimationListener
    implements Animation.AnimationListener
{

    final Activity activity;

    HideAnimationListener(Activity activity)
    {
        this.activity = activity;
    }

    public void onAnimationEnd(Animation animation)
    {
        try
        {
            // Cleared first, so any later hide call takes the branch that finishes the activity
            // directly.
            AdDisplayer.currentLayout = null;
            activity.finish();
            AdDisplayer.disableTransition(activity);
        }
        catch(Throwable e)
        {
            ErrorLogger.log("ABAdDisplayer.hideAd().onAnimationEnd() Exception : ", e);
        }
    }

    public void onAnimationRepeat(Animation animation)
    {
    }

    public void onAnimationStart(Animation animation)
    {
    }

}
