// Stand-in for the ad SDK (not served by any registry here): loads native ads made locally,
// delivered at once when the device is online, and fails without a connection.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import com.google.android.gms.ads.formats.UnifiedNativeAd;

public class AdLoader {
    public static final int ERROR_CODE_NETWORK_ERROR = 2;
    public static final int ERROR_CODE_NO_FILL = 3;

    private final Builder builder;

    private AdLoader(Builder builder) {
        this.builder = builder;
    }

    /**
     * Unlike the SDK, which fetches ads over the network and calls back later, this stub makes the
     * ads locally and calls the listeners before loadAds returns.
     */
    public void loadAds(AdRequest request, int maxNumberOfAds) {
        if (maxNumberOfAds <= 0 || !AdRequest.isOnline(builder.context)) {
            if (builder.adListener != null)
                builder.adListener.onAdFailedToLoad(maxNumberOfAds <= 0 ? ERROR_CODE_NO_FILL : ERROR_CODE_NETWORK_ERROR);
            return;
        }
        for (int i = 1; i <= maxNumberOfAds; i++) {
            builder.nativeListener.onUnifiedNativeAdLoaded(new UnifiedNativeAd(request.adText("Native ad " + i),
                    "Open", new ColorDrawable(Color.HSVToColor(new float[] {i * 67 % 360, 0.6f, 0.9f}))));
        }
    }

    public static class Builder {
        private UnifiedNativeAd.OnUnifiedNativeAdLoadedListener nativeListener;
        private AdListener adListener;
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder forUnifiedNativeAd(UnifiedNativeAd.OnUnifiedNativeAdLoadedListener listener) {
            nativeListener = listener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            adListener = listener;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
