// Stand-in for the ad SDK (not served by any registry here): a native ad made locally by AdLoader.
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;

/**
 * A concrete class with three fields here; the SDK's UnifiedNativeAd is abstract and offers many
 * more assets.
 */
public class UnifiedNativeAd {
    private final String headline, callToAction;
    private final Image icon;

    public UnifiedNativeAd(String headline, String callToAction, Drawable icon) {
        this.headline = headline;
        this.callToAction = callToAction;
        this.icon = new Image(icon);
    }

    public String getHeadline() {
        return headline;
    }

    public String getCallToAction() {
        return callToAction;
    }

    public Image getIcon() {
        return icon;
    }

    public static class Image {
        private final Drawable drawable;

        Image(Drawable drawable) {
            this.drawable = drawable;
        }

        public Drawable getDrawable() {
            return drawable;
        }
    }

    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd ad);
    }
}
