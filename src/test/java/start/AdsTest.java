/*
 * Tests the banner, interstitial and native ads. Each test starts from a cleared AdHelper
 * singleton and a stored choice of non-personalised ads.
 */
package start;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdActivity;
import com.google.android.gms.ads.AdView;
import com.symelin.ImageSliderEditorActivity;
import com.symelin.MainActivity;
import com.symelin.R;

import helper.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
	@Before
	public void chooseNonPersonalisedAds() {
		// The singleton is reset so no helper built in an earlier test is reused.
		ReflectionHelpers.setStaticField(AdHelper.class, "instance", null);
		// commit writes the choice at once, before any activity reads it.
		ConsentAds.getPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean(ConsentAds.KEY_PERSONALIZED, false).commit();
	}

	static String bannerText(android.app.Activity activity) {
		// The first child of the banner holder is read as a TextView whose text names the ad mode.
		return ((TextView) ((RelativeLayout) activity.findViewById(R.id.rlAdViewHolder)).getChildAt(0)).getText().toString();
	}

	@Test
	public void privacyLinkChoiceIsStoredRestartsThroughStartAndAdsFollowIt() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(bannerText(main).endsWith("(non-personalised)"));

		main.findViewById(R.id.privacyPolicyTextView).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The privacy link's dialog can be cancelled, unlike the first-start consent dialog.
		assertTrue(shadowOf(dialog).isCancelable());
		// Positive stores the personalised choice; the grid finishes and restarts through
		// StartActivity.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.isFinishing());
		Intent restart = shadowOf(main).getNextStartedActivity();
		assertEquals(StartActivity.class.getName(), restart.getComponent().getClassName());

		// A new grid, built without clearing the helper again, already shows personalised banners.
		MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(bannerText(next).endsWith("(personalised)"));
	}

	@Test
	public void viewerBannerSetsTheHolderHeight() {
		ImageSliderEditorActivity viewer = Robolectric.buildActivity(ImageSliderEditorActivity.class).setup().get();
		RelativeLayout holder = (RelativeLayout) viewer.findViewById(R.id.rlAdViewHolder);
		assertTrue(holder.getChildAt(0) instanceof AdView);
		assertEquals(Utils.getBannerHeightDependingResolution(viewer), holder.getHeight());
		// The viewer copies the holder's height into a static field.
		assertEquals(holder.getHeight(), ImageSliderEditorActivity.adViewHolderHeight);
	}

	@Test
	public void actionInterstitialShowsOnceAfterEachReloadEvenWhenTheChoosersTargetStoppedTheViewer() {
		ActivityController<ImageSliderEditorActivity> viewer = Robolectric.buildActivity(ImageSliderEditorActivity.class).setup();
		// The app picked in the set-as chooser covers the viewer; its result comes back before onResume.
		viewer.pause().stop().restart();
		shadowOf(viewer.get()).callOnActivityResult(2, Activity.RESULT_OK, null);
		// The interstitial is started from the application context, so it is read from the
		// application's shadow.
		Intent shown = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(AdActivity.class.getName(), shown.getComponent().getClassName());
		assertEquals("Interstitial ad (non-personalised)", shown.getStringExtra("adText"));

		// A second result before the next reload starts nothing.
		shadowOf(viewer.get()).callOnActivityResult(3, Activity.RESULT_OK, null);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		viewer.resume();
		// After onResume, the next action shows an interstitial again.
		AdHelper.getInstance(viewer.get()).showInterstitalForActionName("onSwipe");
		assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void nativeAdsThatCannotLoadAreReportedAsFailed() {
		// A one-element array lets the anonymous listener record the callback.
		final boolean[] failed = {false};
		// With a count of 0, the failure callback runs before the call returns; the assert comes
		// right after, with no looper idle.
		AdHelper.getInstance(RuntimeEnvironment.getApplication()).initializeAdMobNative(new AdHelper.AdsListener() {
			public void nativeLoaded() {
				fail();
			}

			public void nativeFailed() {
				failed[0] = true;
			}
		}, 0);
		assertTrue(failed[0]);
		assertTrue(AdHelper.getInstance(RuntimeEnvironment.getApplication()).getAdMobNativeAds().isEmpty());
	}
}
