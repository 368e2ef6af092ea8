/*
 * Robolectric tests of the wallpaper grid activity: each builds the activity, waits on its
 * background fill task and drains the main looper before checking adapter rows, ad rows, taps and
 * dialogs. The network state is faked through the shadow ConnectivityManager, and the feed is the
 * nature.xml file under stubs/wallpaper-server, which one test rewrites and then restores. Parsed
 * wallpapers are read from the static UIApplication.listOfParsedWallpaperItems, which the activity
 * fills and the grid draws from.
 */
package com.symelin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.TimeUnit;

import models.ListItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import start.AdHelper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Builds the activity through create, start and resume, then blocks for up to ten seconds on
	 * the fill task. It then idles the main looper so the results posted back from the background
	 * reach the adapter; without that idle, the asserts would see the list before it is set. The
	 * task exists only when the start found a connection, so this needs the default online state.
	 */
	static MainActivity startAndFill() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.fillListWithItemsTask.get(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/**
	 * Online installs a connected Wi-Fi NetworkInfo as the active network; offline sets the active
	 * network to null, and that is what makes the activity's connectivity check fail.
	 */
	static void setOnline(boolean online) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	@Test
	public void gridShowsServedWallpapersInRowsOfTwoWithAdRows() throws Exception {
		MainActivity activity = startAndFill();
		assertEquals(10, UIApplication.listOfParsedWallpaperItems.size());
		assertEquals("http://localhost:8765/thumbs/4.jpg", UIApplication.listOfParsedWallpaperItems.get(3).thumbNailURL);

		// Row 0 holds 0 and 1; then, with a skipper of 2, an ad row and two rows of two, twice.
		ListAdapter adapter = activity.listOfItems.getAdapter();
		// Ten wallpapers give five rows of two, (0,1) through (8,9); the two ad rows make seven,
		// as the table below lays out.
		assertEquals(7, adapter.getCount());
		// A value of -1 marks an ad row; any other value is the wallpaper index expected in the
		// left image of that row.
		int[] leftIndexes = {0, -1, 2, 4, -1, 6, 8};
		for (int row = 0; row < 7; row++) {
			View view = adapter.getView(row, null, activity.listOfItems);
			if (leftIndexes[row] < 0) {
				// The ads list is indexed by the same row position as the adapter.
				assertEquals(ListItem.Type.NATIVE_AD, activity.localListOfItemsWithAds.get(row).type);
				assertTrue(((TextView) view.findViewById(R.id.nativeAdTitle)).getText().toString().startsWith("Native ad"));
			} else {
				// Each image view's tag holds its wallpaper index as a boxed int, so the right
				// image is always the left one plus 1.
				assertEquals(leftIndexes[row], view.findViewById(R.id.imgLeft).getTag());
				assertEquals(leftIndexes[row] + 1, view.findViewById(R.id.imgRight).getTag());
			}
		}
		assertTrue(((RelativeLayout) activity.findViewById(R.id.rlAdViewHolder)).getChildAt(0) instanceof AdView);

		// Back finishes the grid at once, with no confirmation dialog in between.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void tappedThumbnailOpensViewerAtItsWallpaper() throws Exception {
		MainActivity activity = startAndFill();
		// Row 3 holds wallpapers 4 and 5 (see the table above), so tapping its right image must
		// open the viewer at position 5.
		View row = activity.listOfItems.getAdapter().getView(3, null, activity.listOfItems);
		row.findViewById(R.id.imgRight).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(ImageSliderEditorActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(5, intent.getIntExtra("positionInGrid", -1));

		// Offline, a tap offers retry or cancel instead.
		setOnline(false);
		// The same row view is reused after going offline, so only the tap's connectivity check
		// differs from the first tap.
		row.findViewById(R.id.imgLeft).performClick();
		assertNull(shadowOf(activity).getNextStartedActivity());
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.no_internet_msg), shadowOf(dialog).getMessage());
		// Cancel finishes the grid; the idle lets the click's queued work run before the check.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void noConnectionAtStartOffersRetryUntilOnlineThenFetchesTheGridAndPlacesAdsThatArriveLate() throws Exception {
		setOnline(false);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// With no connection at start, no fill task is ever created.
		assertNull(activity.fillListWithItemsTask);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.no_internet_msg), shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog again = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Retry while still offline builds a new dialog rather than reopening the old one.
		assertNotSame(dialog, again);
		assertTrue(again.isShowing());

		assertNull(activity.fillListWithItemsTask);

		setOnline(true);
		again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		activity.fillListWithItemsTask.get(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(activity.isFinishing());
		// Row 0, then (2,3) to (8,9): no ad rows.
		assertEquals(5, activity.listOfItems.getAdapter().getCount());
		assertEquals(8, activity.listOfItems.getAdapter().getView(4, null, activity.listOfItems).findViewById(R.id.imgLeft).getTag());

		// Ads that arrive before the fill's half-second timer ends are placed once it has, by a
		// rebuild that leaves the list the grid draws from whole.
		List<?> shown = UIApplication.listOfParsedWallpaperItems;
		// The activity itself is passed as the ads listener; advancing the clock by two seconds
		// runs past the timer before the rebuilt fill is awaited.
		AdHelper.getInstance(activity).initializeAdMobNative(activity, 2);
		shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
		activity.fillListWithItemsTask.get(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(7, activity.listOfItems.getAdapter().getCount());
		assertEquals(10, shown.size());
	}

	@Test
	public void feedThatFailsOrIsEmptyOffersRetryWhichFetchesAgain() throws Exception {
		// The path is relative to the working directory, so these tests must run from the project
		// root.
		Path feed = Paths.get("stubs/wallpaper-server/nature.xml");
		byte[] served = Files.readAllBytes(feed);
		MainActivity activity;
		try {
			// Deleting the served feed makes the fetch fail; the finally block writes the original
			// bytes back, even when an assert fails, so other tests still get the full feed.
			Files.delete(feed);
			activity = startAndFill();
			// A failed fetch leaves the grid with no adapter at all.
			assertNull(activity.listOfItems.getAdapter());
			AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
			assertEquals(activity.getString(R.string.fetching_wallpapers_dialog_error), shadowOf(dialog).getMessage());

			// A root element with no entries parses to zero wallpapers, and the activity answers
			// it with a fresh retry dialog, just as it does for a failure.
			Files.write(feed, "<wallpapers/>".getBytes());
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			activity.fillListWithItemsTask.get(10, TimeUnit.SECONDS);
			shadowOf(Looper.getMainLooper()).idle();
			assertNotSame(dialog, ShadowAlertDialog.getLatestDialog());
			assertEquals(0, UIApplication.listOfParsedWallpaperItems.size());
		} finally {
			Files.write(feed, served);
		}
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		activity.fillListWithItemsTask.get(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(7, activity.listOfItems.getAdapter().getCount());
	}
}
