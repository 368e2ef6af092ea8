// Stand-in for the ad SDK (not served by any registry here): an ad request and its network extras.
package com.google.android.gms.ads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class AdRequest {
    private final Map<Class<?>, Bundle> networkExtras;

    private AdRequest(Map<Class<?>, Bundle> networkExtras) {
        this.networkExtras = networkExtras;
    }

    public Bundle getNetworkExtrasBundle(Class<?> adapterClass) {
        return networkExtras.get(adapterClass);
    }

    /** True when the request asks for non-personalised ads ("npa" = "1" in any extras). */
    boolean isNonPersonalized() {
        for (Bundle extras : networkExtras.values()) {
            if ("1".equals(extras.getString("npa"))) return true;
        }
        return false;
    }

    /** True when the device has a connected network; without one, every ad load fails. */
    static boolean isOnline(Context context) {
        // This check exists only in the stub, not in the SDK's AdRequest; here it decides whether
        // any banner, interstitial or native load succeeds.
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    /** The text of a local ad made for this request. */
    String adText(String what) {
        return what + (isNonPersonalized() ? " (non-personalised)" : " (personalised)");
    }

    public static final class Builder {
        private final Map<Class<?>, Bundle> networkExtras = new HashMap<>();

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            networkExtras.put(adapterClass, extras);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(new HashMap<>(networkExtras));
        }
    }
}
