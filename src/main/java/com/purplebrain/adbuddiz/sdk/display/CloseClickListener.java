/*
 * Closes the displayed ad when its close button is tapped. The button is disabled first so
 * repeated taps do not start another hide, and any error is logged instead of thrown.
 */
package com.purplebrain.adbuddiz.sdk.display;

import android.app.Activity;
import android.view.View;
import android.widget.Button;

final class CloseClickListener
    implements View.OnClickListener
{

    final Button button;
    final Activity activity;

    CloseClickListener(Button button, Activity activity)
    {
        this.button = button;
        this.activity = activity;
    }

    public void onClick(View v)
    {
        try
        {
            button.setEnabled(false);
            AdDisplayer.hide(activity);
        }
        catch(Throwable e)
        {
            ErrorLogger.log("ABAdDisplayer.createCloseButton().onClick() Exception : ", e);
        }
    }
}
