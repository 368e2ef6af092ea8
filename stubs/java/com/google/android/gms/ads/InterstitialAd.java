// Stand-in for the ad SDK (not served by any registry here): a full-screen ad made locally at
// loadAd, when the device is online, and shown once, in AdActivity.
package com.google.android.gms.ads;

import android.content.Context;
import android.content.Intent;

public class InterstitialAd {
    private final Context context;
    private String text;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    /**
     * Synchronous here, so isLoaded is settled when loadAd returns, whereas the SDK loads
     * asynchronously.
     */
    public void loadAd(AdRequest request) {
        text = AdRequest.isOnline(context) ? request.adText("Interstitial ad") : null;
    }

    public boolean isLoaded() {
        return text != null;
    }

    public void show() {
        if (text == null) return;
        context.startActivity(new Intent(context, AdActivity.class)
                .putExtra(AdActivity.EXTRA_TEXT, text)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        text = null;
    }
}
