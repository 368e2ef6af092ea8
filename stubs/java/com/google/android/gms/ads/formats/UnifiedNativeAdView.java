// Stand-in for the ad SDK (not served by any registry here): the root of a native ad's layout; it
// knows the ad's views and shows the ad's picture in its MediaView.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class UnifiedNativeAdView extends FrameLayout {
    private View headlineView, iconView, callToActionView;
    private MediaView mediaView;

    public UnifiedNativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHeadlineView(View view) {
        headlineView = view;
    }

    public void setIconView(View view) {
        iconView = view;
    }

    public View getIconView() {
        return iconView;
    }

    public void setMediaView(MediaView view) {
        mediaView = view;
    }

    public void setCallToActionView(View view) {
        callToActionView = view;
    }

    /**
     * Only fills the media view with a copy of the icon; the SDK also registers the asset views
     * for click tracking.
     */
    public void setNativeAd(UnifiedNativeAd ad) {
        if (mediaView != null) mediaView.setBackground(ad.getIcon().getDrawable().getConstantState().newDrawable());
    }
}
