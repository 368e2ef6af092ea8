// Stand-in for the ad SDK (not served by any registry here): a banner that shows a plain local
// ad made for its request, when the device is online; it fetches nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
    public AdView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.rgb(0xFF, 0xF9, 0xC4));
        setTextColor(Color.rgb(0x21, 0x21, 0x21));
    }

    /**
     * Fetches nothing, unlike the SDK; offline, the text stays unchanged.
     */
    public void loadAd(AdRequest request) {
        if (AdRequest.isOnline(getContext())) setText(request.adText("Banner ad"));
    }
}
