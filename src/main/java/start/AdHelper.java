/*
 * Application-wide singleton for ads that holds only the application context. Every request goes
 * through createRequest, which reads the stored consent and marks the request non-personalised
 * unless the choice was true. Interstitials are created lazily and loaded by onReload according to
 * a bit mask. Native ads load in one batch whose listener fires when the requested count has
 * arrived.
 */
package start;

import android.content.Context;
import android.os.Bundle;
import android.widget.RelativeLayout;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

import helper.Utils;

import java.util.ArrayList;

/**
 * The app's ads: banners, interstitials shown by action name and the grid's native ads. Every
 * request carries the choice stored by ConsentAds.
 */
public class AdHelper {
	public interface AdsListener {
		void nativeLoaded();

		void nativeFailed();
	}

	// Flags for onReload: the interstitial shown for actions, and the one kept for leaving the app.
	public static final int ACTION_AD_ONLY = 1;
	public static final int EXIT_AD_ONLY = 2;

	private static AdHelper instance;

	Context context;
	InterstitialAd actionInterstitial, exitInterstitial;
	ArrayList<UnifiedNativeAd> nativeAds = new ArrayList<UnifiedNativeAd>();

	private AdHelper(Context context) {
		this.context = context;
	}

	public static AdHelper getInstance(Context context) {
		// Created on the first call; later calls ignore their context argument.
		if (instance == null)
			instance = new AdHelper(context.getApplicationContext());
		return instance;
	}

	AdRequest createRequest() {
		Bundle extras = new Bundle();
		// A missing preference counts as non-personalised; "npa" set to "1" is the AdMob network
		// extra asking for non-personalised ads.
		if (!ConsentAds.getPreferences(context).getBoolean(ConsentAds.KEY_PERSONALIZED, false))
			extras.putString("npa", "1");
		return new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
	}

	public void addAdMobBanner(RelativeLayout holder) {
		AdView banner = new AdView(holder.getContext());
		banner.loadAd(createRequest());
		// The banner fills the holder's width, with a height chosen by Utils for the screen
		// resolution; it is added to the holder after its load has started.
		holder.addView(banner, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				Utils.getBannerHeightDependingResolution(holder.getContext())));
	}

	/** Shows the loaded action interstitial, if any; it is spent until the next onReload. */
	public void showInterstitalForActionName(String actionName) {
		if (actionInterstitial != null && actionInterstitial.isLoaded())
			actionInterstitial.show();
	}

	/** Loads the interstitials named by the flags that are not loaded yet. */
	public void onReload(int which) {
		// The flags are bits: ACTION_AD_ONLY | EXIT_AD_ONLY (3) reloads both, and 0 reloads
		// neither.
		if ((which & ACTION_AD_ONLY) != 0)
			actionInterstitial = loadInterstitial(actionInterstitial);
		if ((which & EXIT_AD_ONLY) != 0)
			exitInterstitial = loadInterstitial(exitInterstitial);
	}

	InterstitialAd loadInterstitial(InterstitialAd ad) {
		if (ad == null)
			ad = new InterstitialAd(context);
		// The existing object is reused, and an ad that is already loaded is kept instead of being
		// requested again.
		if (!ad.isLoaded())
			ad.loadAd(createRequest());
		return ad;
	}

	/**
	 * A stopped viewer gives up nothing held here: a loaded interstitial waits for it, since the
	 * chooser's target that stopped it hands back the result that shows one, and its banner goes
	 * with its views.
	 */
	public void onStop() {
	}

	public void initializeAdMobNative(final AdsListener listener, final int count) {
		// Clearing first starts a new batch: ads from an earlier call are dropped from the list.
		nativeAds.clear();
		new AdLoader.Builder(context).forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
			@Override
			public void onUnifiedNativeAdLoaded(UnifiedNativeAd ad) {
				nativeAds.add(ad);
				// nativeLoaded fires only when exactly count ads have arrived; fewer never trigger
				// it, and each failure calls nativeFailed, even after some ads were added.
				if (nativeAds.size() == count)
					listener.nativeLoaded();
			}
		}).withAdListener(new AdListener() {
			@Override
			public void onAdFailedToLoad(int errorCode) {
				listener.nativeFailed();
			}
		}).build().loadAds(createRequest(), count);
	}

	public ArrayList<UnifiedNativeAd> getAdMobNativeAds() {
		// Returns the live list, not a copy; the next initializeAdMobNative clears it.
		return nativeAds;
	}
}
