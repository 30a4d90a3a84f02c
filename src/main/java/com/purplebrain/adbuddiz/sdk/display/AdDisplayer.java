/*
 * Builds, shows and hides the full-screen interstitial overlay and records when it was last shown
 * and last closed. show builds a dimmed clickable root layout from createAdView, which holds a
 * rounded ad image inside a bordered container plus a larger frame carrying a close button, then
 * adds it over the activity content with a fade-in. The shown layout is kept in the static
 * currentLayout, which hide later fades out; HideAnimationListener clears that field and finishes
 * the activity when the fade ends. The wasShownRecently and wasHiddenRecently checks use a
 * one-second window.
 */
package com.purplebrain.adbuddiz.sdk.display;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.purplebrain.adbuddiz.sdk.AdBuddiz;
import com.purplebrain.adbuddiz.sdk.AdBuddizListener;
import com.purplebrain.adbuddiz.sdk.display.util.BackgroundAlphaUtil;
import com.purplebrain.adbuddiz.sdk.display.util.DensityUtil;
import com.purplebrain.adbuddiz.sdk.display.util.DimensionUtil;
import com.purplebrain.adbuddiz.sdk.model.AdInfo;

public class AdDisplayer {

    /**
     * Wall-clock milliseconds from markShown; it stays null until the first call.
     */
    private static Long lastShownTime = null;
    /**
     * Wall-clock milliseconds written at the end of every hide call.
     */
    private static Long lastClosedTime = null;
    /**
     * The overlay currently attached to an activity, or null after the hide animation ends; hide
     * uses it to choose between fading out and finishing at once.
     */
    static RelativeLayout currentLayout = null;

    /**
     * When density is above 1, the bitmap is first rescaled to the layout size in physical pixels
     * and the 12px corner radius is scaled to match. For example, at density 2 a 300x250 layout
     * gives a 600x500 bitmap with a radius of 24. At density 1 or below, the bitmap keeps its own
     * size.
     */
    private static Bitmap roundCorners(Context context, Bitmap bitmap, int width, int height) {
        float rx = 12F;
        float density = DensityUtil.getDensity(context);
        float ry = rx;
        if (density > 1.0F) {

            int newBitmapWidth = (int)(density * width);
            int newBitmapHeight = (int)(height * density);
            bitmap = Bitmap.createScaledBitmap(bitmap, newBitmapWidth, newBitmapHeight, true);
            rx *= density;
            ry *= density;
        }
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        output.eraseColor(Color.TRANSPARENT);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        RectF rectF = new RectF(rect);
        paint.setAntiAlias(true);
        paint.setDither(true);
        // Only the alpha of this black matters for the SRC_IN mask.
        paint.setColor(Color.BLACK);
        canvas.drawARGB(0, 0, 0, 0);
        // The opaque rounded rectangle becomes the mask: with SRC_IN, the bitmap drawn next keeps
        // its pixels only where the mask is, leaving the corners transparent.
        canvas.drawRoundRect(rectF, rx, ry, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    private static Drawable createBackground(Context activity) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        drawable.setColor(Color.BLACK);
        // A 2dp white border with 15dp corners on every side; the eight radii are x/y pairs for
        // the four corners.
        drawable.setStroke(DimensionUtil.dpToPx(activity, 2), Color.WHITE);

        float radius = DimensionUtil.dpToPx(activity, 15);
        drawable.setCornerRadii(new float[] { radius, radius, radius, radius, radius, radius, radius, radius});
        return drawable;
    }

    public static View show(Activity activity, AdInfo ad, String placement) {
        // Stored statically before it is attached, so a hide call from a click listener on this
        // layout can find it.
        currentLayout = createAdView(activity, ad, placement);
        RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        activity.addContentView(currentLayout, layout);
        Animation fadeIn = new AlphaAnimation(0.0F, 1.0F);
        // The fade-in lasts 400 ms; hide fades out over 350 ms.
        fadeIn.setDuration(400L);
        currentLayout.startAnimation(fadeIn);
        return currentLayout;
    }

    private static ImageView createAdImage(Activity activity, AdInfo ad, String placement, Bitmap bmp, AdLayoutSize layoutSize) {
        ImageView imageView = new ImageView(activity);
        RelativeLayout.LayoutParams imageViewLayout = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        imageViewLayout.addRule(RelativeLayout.CENTER_IN_PARENT);
        imageViewLayout.width = DimensionUtil.dpToPx(activity, layoutSize.getImageWidth());
        imageViewLayout.height = DimensionUtil.dpToPx(activity, layoutSize.getImageHeight());
        imageView.setLayoutParams(imageViewLayout);
        // With no bitmap, the image view keeps its size but has no picture and no click listener,
        // so only the close button can dismiss the ad.
        if (bmp != null) {
            Bitmap roundedCornerBitmap = roundCorners(activity, bmp, layoutSize.getImageWidth(), layoutSize.getImageHeight());
            imageView.setImageBitmap(roundedCornerBitmap);
            imageView.setOnClickListener(new AdClickListener(ad,placement,activity));
        }
        return imageView;
    }

    private static RelativeLayout createContainer(Activity activity, AdLayoutSize layoutSize) {
        RelativeLayout adContainer = new RelativeLayout(activity);
        RelativeLayout.LayoutParams adContainerParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        adContainerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        adContainerParams.width = DimensionUtil.dpToPx(activity, layoutSize.getContainerWidth());
        adContainerParams.height = DimensionUtil.dpToPx(activity, layoutSize.getContainerHeight());
        adContainer.setLayoutParams(adContainerParams);
        adContainer.setBackgroundDrawable(createBackground(activity));
        return adContainer;
    }

    public static void markShown() {
        lastShownTime = System.currentTimeMillis();
    }

    public static void hide(Activity activity) {

        // With no attached overlay there is nothing to animate, so the activity is finished at
        // once without an exit transition.
        if (currentLayout == null || currentLayout.getParent() == null) {
            activity.finish();
            disableTransition(activity);
        } else {
            Animation fadeOut = new AlphaAnimation(1.0F, 0.0F);
            fadeOut.setDuration(350L);
            // setFillAfter keeps the layout invisible after the fade until HideAnimationListener
            // finishes the activity.
            fadeOut.setFillAfter(true);
            fadeOut.setAnimationListener(new HideAnimationListener(activity));
            currentLayout.startAnimation(fadeOut);
        }
        // The app is told the ad is hidden right away, before the fade-out ends.
        AdBuddizListener listener = AdBuddiz.getListener();
        if (listener != null)
            listener.onAdHidden();
        lastClosedTime = System.currentTimeMillis();
    }

    private static View createFrame(Activity activity, AdLayoutSize layoutSize) {
        RelativeLayout frameView = new RelativeLayout(activity);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        // The frame is 24dp wider and 64dp taller than the ad container, so the top-right close
        // button sits partly outside the ad.
        params.width = DimensionUtil.dpToPx(activity, layoutSize.getContainerWidth() + 24);
        params.height = DimensionUtil.dpToPx(activity, layoutSize.getContainerHeight() + 64);
        frameView.setLayoutParams(params);

        final View closeButton = createCloseButton(activity);
        frameView.addView(closeButton);
        return frameView;
    }

    private static RelativeLayout createAdView(Activity activity, AdInfo ad, String placement) {
        RelativeLayout relativeLayout = new RelativeLayout(activity);
        // The root's background is black with an alpha from BackgroundAlphaUtil. Making the root
        // clickable makes it consume taps on the dimmed area, so they do not reach the activity
        // content underneath.
        relativeLayout.setBackgroundColor(Color.argb(BackgroundAlphaUtil.getBackgroundAlpha(activity), 0, 0, 0));
        relativeLayout.setClickable(true);
        Bitmap bmp = AdAssetStore.loadBitmap(activity, ad);
        // Image, container and wrapper sizes are all in dp and come from this one AdLayoutSize, so
        // they stay consistent with each other.
        AdLayoutSize layoutSize = new AdLayoutSize(bmp);

        RelativeLayout adWrapper = new RelativeLayout(activity);
        RelativeLayout.LayoutParams adWrapperParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        adWrapperParams.width = DimensionUtil.dpToPx(activity, layoutSize.getContainerWidth());
        adWrapperParams.height = DimensionUtil.dpToPx(activity, layoutSize.getContainerHeight());
        adWrapperParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        adWrapper.setLayoutParams(adWrapperParams);

        RelativeLayout container = createContainer(activity, layoutSize);
        final View img = createAdImage(activity, ad, placement, bmp, layoutSize);
        container.addView(img);
        adWrapper.addView(container);
        relativeLayout.addView(adWrapper);
        // The frame is added after the ad wrapper, so it is drawn on top and its close button gets
        // touches where the two overlap.
        View frame = createFrame(activity,layoutSize);
        relativeLayout.addView(frame);
        return relativeLayout;
    }

    /**
     * Opens the URL with an ACTION_VIEW intent. If no activity can handle it and it is a market
     * URL, it retries once with the Play Store web equivalent. Any other failure, including one on
     * the retry, is dropped silently.
     */
    static void openUrl(Activity context, String url) {
        try {
            Intent linkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(linkIntent);
        } catch (ActivityNotFoundException ex) {
            // No market app: fall back to the Play Store web page
            if (url.startsWith("market")) {
                if (url.startsWith("market://details?")) {
                    url = url.replace("market://details?", "https://play.google.com/store/apps/details?");
                } else if (url.startsWith("market://search?")) {
                    url = url.replace("market://search?", "https://play.google.com/store/search?");
                }
                try {
                    Intent linkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    context.startActivity(linkIntent);
                } catch (ActivityNotFoundException ex2) {
                    // Nothing to do there
                }
            }
        }
    }

    public static boolean wasShownRecently() {
        // True only when the last show was less than 1000 ms ago and its timestamp is strictly in
        // the past. A timestamp ahead of the current clock, as after the clock is set back, counts
        // as not recent.
        if (lastShownTime != null && System.currentTimeMillis() - lastShownTime < 1000L && lastShownTime < System.currentTimeMillis()) {
            return true;
        } else {
            return false;
        }
    }

    private static View createCloseButton(Activity activity) {
        Button closeButton = new Button(activity);
        closeButton.setBackgroundDrawable(new BitmapDrawable(CloseIcon.getBitmap()));
        RelativeLayout.LayoutParams closeButtonLayout = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        closeButtonLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        closeButtonLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // The close button is a fixed 60dp square.
        closeButtonLayout.width = DimensionUtil.dpToPx(activity, 60);
        closeButtonLayout.height = DimensionUtil.dpToPx(activity, 60);
        closeButton.setLayoutParams(closeButtonLayout);
        // The listener gets the button so it can disable it on the first tap.
        closeButton.setOnClickListener(new CloseClickListener(closeButton, activity));
        return closeButton;
    }

    public static boolean wasHiddenRecently() {
        // Same one-second rule as wasShownRecently, applied to the time hide was last called.
        if (lastClosedTime != null && System.currentTimeMillis() - lastClosedTime < 1000L && lastClosedTime < System.currentTimeMillis()) {
            return true;
        } else {
            return false;
        }
    }

    @SuppressLint("NewApi")
    static void disableTransition(Activity activity) {
        // Zero enter and exit animations suppress the activity transition when the ad activity
        // finishes.
        activity.overridePendingTransition(0, 0);
    }
}
