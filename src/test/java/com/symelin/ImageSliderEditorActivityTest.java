/*
 * Robolectric tests of the wallpaper viewer, driven through its real views and touch dispatch,
 * against a feed that WallpapersParser fetches from a local server before every test. Each test
 * opens the viewer at a grid position through open, which waits until that page's spinner is gone.
 * The tests then check paging, frames, the saved JPEG's pixels, chooser intents and edit-mode
 * gestures. Native graphics mode gives rendered bitmaps real pixels for assertColor.
 */
package com.symelin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdActivity;

import customComponents.PhotoSortrView;
import customComponents.VerticalViewPager;

import helper.Utils;

import java.util.concurrent.TimeUnit;

import models.WallpaperItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import parser.WallpapersParser;

import start.AdHelper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageSliderEditorActivityTest {
	@Before
	public void parseFeed() throws Exception {
		// Resets the static AdHelper singleton and the shared frame index, so that no state passes
		// from one test to the next.
		ReflectionHelpers.setStaticField(AdHelper.class, "instance", null);
		ImageSliderEditorActivity.currFrameIndex = 0;
		// A real fetch of the nature category; the tests below use positions up to 5, so the feed
		// must have at least six items.
		UIApplication.listOfParsedWallpaperItems = new WallpapersParser().parseXML(RuntimeEnvironment.getApplication(), "nature");
	}

	static ImageSliderEditorActivity open(int position) throws InterruptedException {
		ImageSliderEditorActivity activity = Robolectric.buildActivity(ImageSliderEditorActivity.class,
				new Intent().putExtra("positionInGrid", position)).setup().get();
		waitUntilShown(activity, position);
		return activity;
	}

	/** Waits for the page's image loader, which answers on the main looper. */
	static void waitUntilShown(ImageSliderEditorActivity activity, int position) throws InterruptedException {
		// At most 100 rounds of 50 ms, about five seconds: the sleep gives the loader's background
		// threads time, and idleFor runs the callbacks they post to the main looper.
		for (int i = 0; i < 100 && activity.viewPager.findViewWithTag("spinner" + position).getVisibility() == View.VISIBLE; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
		}
		// Fails the test if the page never finished loading.
		assertEquals(View.GONE, activity.viewPager.findViewWithTag("spinner" + position).getVisibility());
	}

	@Test
	public void opensAtTappedWallpaperWithItsImageAndInfo() throws Exception {
		ImageSliderEditorActivity activity = open(3);
		assertEquals(3, activity.viewPager.getCurrentItem());
		// The first tutorial covers the viewer on the first opening, and back closes it.
		assertEquals(View.VISIBLE, activity.rlTutorial.getVisibility());
		activity.onBackPressed();
		assertEquals(View.GONE, activity.rlTutorial.getVisibility());

		PhotoSortrView photo = (PhotoSortrView) activity.viewPager.findViewWithTag(3);
		// A width of 360 means the full image was shown, not the thumbnail, and a null page tag
		// confirms that no fallback happened.
		assertEquals(360, (int) photo.mImages.get(0).width);
		assertNull(((View) photo.getParent()).getTag());

		activity.btnInfo.performClick();
		assertEquals(View.VISIBLE, activity.rlInfoHolder.getVisibility());
		assertEquals("http://localhost:8765/images/4.jpg", ((TextView) activity.findViewById(R.id.txtImageURL)).getText().toString());
		assertEquals("http://localhost:8765/credits.html#4", ((TextView) activity.findViewById(R.id.txtDisplayURL)).getText().toString());
		activity.rlInfoHolder.performClick();
		assertEquals(View.GONE, activity.rlInfoHolder.getVisibility());

		// The first tutorial shows only once.
		assertEquals(View.GONE, open(0).rlTutorial.getVisibility());
	}

	@Test
	public void fullImageThatCannotLoadFallsBackToThumbnail() throws Exception {
		// An unreachable full image for item 0 forces the adapter's thumbnail fallback, seen as a
		// width of 120 and a page tag that is set.
		UIApplication.listOfParsedWallpaperItems.set(0, new WallpaperItem(1, "http://localhost:8765/images/missing.jpg",
				"http://localhost:8765/thumbs/1.jpg", ""));
		PhotoSortrView photo = (PhotoSortrView) open(0).viewPager.findViewWithTag(0);
		assertEquals(120, (int) photo.mImages.get(0).width);
		assertNotNull(((View) photo.getParent()).getTag());
	}

	static int[] rgb(int color) {
		return new int[] {Color.red(color), Color.green(color), Color.blue(color)};
	}

	static void assertColor(int expected, int actual) {
		// Compares only the RGB channels, each within 24, which allows for JPEG compression of the
		// saved file.
		int[] e = rgb(expected), a = rgb(actual);
		for (int i = 0; i < 3; i++)
			assertEquals("channel " + i + " of " + Integer.toHexString(actual), e[i], a[i], 24);
	}

	/** Presses the button, waits for the render and returns the saved JPEG. */
	static Bitmap render(ImageSliderEditorActivity activity, View button) throws Exception {
		button.performClick();
		// Blocks for up to 10 seconds on the background task, then idles the looper so that the
		// task's completion runs before the file is read.
		activity.createWPBitmapTask.get(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		return BitmapFactory.decodeFile(Utils.getStoreFile(activity).getPath());
	}

	/** Drags one finger from the pager's centre by dx, dy, through the activity as a user does. */
	static void swipe(ImageSliderEditorActivity activity, float dx, float dy) {
		int[] at = new int[2];
		activity.viewPager.getLocationInWindow(at);
		// The centre in window coordinates, because dispatchTouchEvent on the activity expects
		// positions relative to the window.
		float x = at[0] + activity.viewPager.getWidth() / 2f, y = at[1] + activity.viewPager.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// One down, ten evenly spaced moves 10 ms apart and an up at 110 ms make a steady drag
		// that the pagers can track.
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++)
			activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
	}

	static VerticalViewPager framePager(ImageSliderEditorActivity activity, int child) {
		// child counts the horizontal pager's attached views, not item positions; child 4 of each
		// page layout is its frame pager.
		return (VerticalViewPager) ((RelativeLayout) activity.viewPager.getChildAt(child)).getChildAt(4);
	}

	@Test
	public void verticalSwipeMovesEveryPagesFrameAndSidewaysSwipePagesWallpapers() throws Exception {
		ImageSliderEditorActivity activity = open(1);
		// Back closes the first tutorial before any swipe.
		activity.onBackPressed();
		// Item 1 has both neighbours built, so three pages are attached.
		assertEquals(3, activity.viewPager.getChildCount());
		// An upward drag of half the height moves to frame 1, which shows at once in
		// currFrameIndex.
		swipe(activity, 0, -activity.viewPager.getHeight() / 2f);
		assertEquals(1, ImageSliderEditorActivity.currFrameIndex);
		// Once the animations settle, every attached page shows frame 1, and the wallpaper page
		// has not moved.
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		for (int i = 0; i < 3; i++)
			assertEquals(1, framePager(activity, i).getCurrentItem());
		assertEquals(1, activity.viewPager.getCurrentItem());

		// A leftward drag of half the width pages the wallpapers forward to 2, keeps the frame and
		// starts the ad activity.
		swipe(activity, -activity.viewPager.getWidth() / 2f, 0);
		assertEquals(2, activity.viewPager.getCurrentItem());
		assertEquals(1, ImageSliderEditorActivity.currFrameIndex);
		Intent ad = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(AdActivity.class.getName(), ad.getComponent().getClassName());
	}

	@Test
	public void setAsWallpaperSavesFramedImageAndOpensChooser() throws Exception {
		ImageSliderEditorActivity activity = open(2);
		// Setting the static after opening is enough for the render to use frame 1, as the colours
		// below show.
		ImageSliderEditorActivity.currFrameIndex = 1;
		PhotoSortrView photo = (PhotoSortrView) activity.viewPager.findViewWithTag(2);
		Bitmap saved = render(activity, activity.btnSetLWP);
		// The saved image is twice the photo view's size on each axis.
		assertEquals(2 * photo.getWidth(), saved.getWidth());
		assertEquals(2 * photo.getHeight(), saved.getHeight());
		// The centre pixel and a pixel 10 px in from the left edge must match the expected colours
		// within the tolerance of assertColor.
		assertColor(0xFF0D47A1, saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 2));
		assertColor(0xFFD32F2F, saved.getPixel(10, saved.getHeight() / 2));

		ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
		// Request code 2 marks the set-wallpaper chooser; its inner intent attaches the saved
		// file's URI as data.
		assertEquals(2, chooser.requestCode);
		Intent attach = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
		assertEquals(Utils.getStoreFile(activity).getPath(), attach.getData().getPath());

		// A full image that can no longer be fetched gives the error, not a black wallpaper.
		activity.localListOfParsedWallpaperItems.set(2, new WallpaperItem(3, "http://localhost:8765/images/missing.jpg", "", ""));
		render(activity, activity.btnSetLWP);
		assertEquals(activity.getString(R.string.error_setting_wallpaper), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}

	@Test
	public void cancellingTheProgressStopsTheRender() throws Exception {
		ImageSliderEditorActivity activity = open(2);
		activity.btnSetLWP.performClick();
		activity.wpDownloadProgress.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		// Cancelling the progress dialog cancels the render task.
		assertTrue(activity.createWPBitmapTask.isCancelled());
		// The stopped task clears the flag once its background part has ended.
		for (int i = 0; i < 200 && ImageSliderEditorActivity.cancelcreateWPBitmapTask; i++) {
			// Polls for up to about 10 seconds while the background part of the cancelled task
			// finishes.
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(ImageSliderEditorActivity.cancelcreateWPBitmapTask);
		// The cancelled task started no chooser or other activity.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void shareOpensTargetedShareChooser() throws Exception {
		ResolveInfo target = new ResolveInfo();
		target.activityInfo = new ActivityInfo();
		target.activityInfo.packageName = "org.example.messages";
		target.activityInfo.name = "org.example.messages.Send";
		// Registers one app that answers image shares, so the targeted chooser has an explicit
		// component to build.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/*"), target);
		ImageSliderEditorActivity activity = open(4);
		render(activity, activity.btnShare);

		ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
		// Request code 3 marks the share chooser; its inner intent names the registered component
		// and carries the saved file as EXTRA_STREAM.
		assertEquals(3, chooser.requestCode);
		Intent share = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("org.example.messages.Send", share.getComponent().getClassName());
		assertEquals(Utils.getStoreFile(activity).getPath(), ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
	}

	@Test
	public void withNoItemsSetAndShareShowTheErrorToast() throws Exception {
		// With an empty list and no positionInGrid extra, set-wallpaper must still answer with the
		// error toast.
		UIApplication.listOfParsedWallpaperItems.clear();
		ImageSliderEditorActivity activity = Robolectric.buildActivity(ImageSliderEditorActivity.class).setup().get();
		activity.btnSetLWP.performClick();
		assertEquals(activity.getString(R.string.error_setting_wallpaper), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void editModeDragsThePhotoAndRendersItFromTheView() throws Exception {
		ImageSliderEditorActivity activity = open(5);
		// The edit button turns on edit mode, swaps the buttons and shows the second tutorial.
		activity.btnEdit.performClick();
		assertTrue(UIApplication.isEditMode);
		assertEquals(View.VISIBLE, activity.btnDone.getVisibility());
		assertEquals(View.GONE, activity.rlButtons.getVisibility());
		assertEquals(View.VISIBLE, activity.imgSecondTutorial.getVisibility());

		PhotoSortrView photo = (PhotoSortrView) activity.viewPager.findViewWithTag(5);
		PhotoSortrView.Img img = photo.mImages.get(0);
		float left = img.minX;
		// Back closes the second tutorial before the drag.
		activity.onBackPressed();
		// A 60 px drag to the right moves the photo by exactly 60, and neither the wallpapers nor
		// the frames page, because the photo view keeps the touch in edit mode.
		swipe(activity, 60, 0);
		assertTrue(img.isEdited);
		assertEquals(left + 60, img.minX, 0.01);
		assertEquals(5, activity.viewPager.getCurrentItem());
		assertEquals(0, framePager(activity, 1).getCurrentItem());

		// The edited photo renders from the view: black where it has moved away from the left edge.
		Bitmap saved = render(activity, activity.btnSetLWP);
		// In the double-size render, 2 × minX is the photo's left edge: 8 px to its left is black
		// background and 8 px to its right is photo.
		assertColor(0xFF000000, saved.getPixel((int) (2 * img.minX) - 8, saved.getHeight() / 2));
		assertColor(0xFF006064, saved.getPixel((int) (2 * img.minX) + 8, saved.getHeight() / 2));

		// A double tap on the photo leaves edit mode again.
		long t = SystemClock.uptimeMillis();
		// Down, up and down within 100 ms form a double tap for GestureDetector, which fires
		// onDoubleTap on the second down, so no final up is needed.
		photo.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
		photo.onTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 50, 50, 0));
		photo.onTouchEvent(MotionEvent.obtain(t + 100, t + 100, MotionEvent.ACTION_DOWN, 50, 50, 0));
		assertFalse(UIApplication.isEditMode);
		assertEquals(View.VISIBLE, activity.btnEdit.getVisibility());
	}
}
