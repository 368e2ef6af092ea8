// Stand-in for the ad SDK (not served by any registry here): the place of a native ad's main
// picture, filled by UnifiedNativeAdView.setNativeAd.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MediaView extends FrameLayout {
    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
