/*
 * Tests that camera and gallery results open the editor with the right photo, and that a denied
 * storage permission can be asked for again. A content provider registered under the media store
 * authority answers every gallery lookup with a chosen file path. Photos are real JPEGs, written
 * with native graphics so they can be decoded. Permission answers are delivered through Activity's
 * hidden result dispatch, the same path the platform uses.
 */
package com.symelin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.TextView;

import customComponents.PhotoSortrView;

import helper.Utils;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import start.AdHelper;

/** Camera and gallery photos into the editor, and the storage permission they need. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoIntakeTest {
	/** The media store's answer for a picked image: its file path. */
	public static class MediaProvider extends ContentProvider {
		/**
		 * Set by each test before the result is delivered; every query returns it.
		 */
		static String path;

		public boolean onCreate() { return true; }
		/**
		 * Ignores the URI, projection and selection, and returns one row with only the DATA
		 * column, so any picked media URI resolves to this path.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
			cursor.addRow(new Object[] {path});
			return cursor;
		}
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	MainActivity main;

	/**
	 * The AdHelper singleton is cleared and the camera feature turned on before the activity is
	 * built, so the activity's setup sees both and no helper is carried over from an earlier test.
	 */
	@Before
	public void startGrid() {
		ReflectionHelpers.setStaticField(AdHelper.class, "instance", null);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * Writes a solid image at quality 90; only its size matters to the tests.
	 */
	static void writePhoto(File file, int width, int height) throws Exception {
		Bitmap photo = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.MAGENTA);
		try (FileOutputStream out = new FileOutputStream(file)) {
			photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	/** Opens the editor with the intent MainActivity started, as the system would. */
	ImageSliderEditorActivity openEditor(int requestCode) {
		// Pops the next started intent, so each one can be checked only once.
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(ImageSliderEditorActivity.class.getName(), intent.getComponent().getClassName());
		// The default of -2 makes a missing extra fail the check.
		assertEquals(requestCode, intent.getIntExtra("requestCode", -2));
		// The editor is built from the very intent MainActivity sent, so its extras are tested end
		// to end.
		return Robolectric.buildActivity(ImageSliderEditorActivity.class, intent).setup().get();
	}

	@Test
	public void cameraPhotoOpensInTheEditor() throws Exception {
		// With the permission already held, the camera opens straight away with no permission
		// request first.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		main.findViewById(R.id.camera_btn).performClick();
		ShadowActivity.IntentForResult capture = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
		// Request code 0 is the camera's; openEditor(0) later checks that the editor receives the
		// same code.
		assertEquals(0, capture.requestCode);
		Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The camera writes to the app's store file, and the test writes its photo to that same
		// path.
		assertEquals(Utils.getStoreFile(main).getPath(), output.getPath());

		// A photo larger than the screen is decoded sampled down, here to half its size.
		writePhoto(new File(output.getPath()), 1200, 800);
		// receiveResult matches the pending request by its intent, so onActivityResult runs with
		// request code 0.
		shadowOf(main).receiveResult(capture.intent, Activity.RESULT_OK, null);
		ImageSliderEditorActivity editor = openEditor(0);
		// The pager page for position 0 is found by its tag.
		PhotoSortrView photo = (PhotoSortrView) editor.viewPager.findViewWithTag(0);
		assertEquals(600, (int) photo.mImages.get(0).width);
		assertTrue(UIApplication.isEditMode);
		assertEquals(editor.getString(R.string.camera_captured_img), ((TextView) editor.findViewById(R.id.txtImageURL)).getText().toString());
	}

	@Test
	public void galleryPhotoIsResolvedThroughTheMediaStore() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
		writePhoto(picked, 120, 240);
		MediaProvider.path = picked.getPath();

		main.findViewById(R.id.gallery_btn).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		// The id in the URI is arbitrary, since the provider ignores the URI.
		Intent result = new Intent().setData(Uri.parse("content://media/external/images/media/7"));
		shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, result);
		ImageSliderEditorActivity editor = openEditor(1);
		// A 120x240 photo fits the screen, so it keeps its full height of 240.
		assertEquals(240, (int) ((PhotoSortrView) editor.viewPager.findViewWithTag(0)).mImages.get(0).height);
		assertEquals(picked.getPath(), ((TextView) editor.findViewById(R.id.txtImageURL)).getText().toString());

		// A remote image is refused.
		MediaProvider.path = "http://localhost:8765/images/1.jpg";
		// Clears the intent the first pick started, so the null below can only mean that the
		// second pick opened nothing.
		shadowOf(main).clearNextStartedActivities();
		shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, result);
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals(main.getString(R.string.read_from_gallery_failed), ShadowToast.getTextOfLatestToast());
	}

	/** Answers the pending permission request the way the system does. */
	void answerPermission(int result) {
		Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE})
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result});
		// Calls the hidden method with the prefix the platform uses for permission requests and
		// request code 101, which routes the answer to onRequestPermissionsResult. The reflective
		// call needs this exact signature on the SDK level under test.
		ReflectionHelpers.callInstanceMethod(Activity.class, main, "dispatchActivityResult",
				ClassParameter.from(String.class, "@android:requestPermissions:"), ClassParameter.from(int.class, 101),
				ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, answer), ClassParameter.from(String.class, "test"));
	}

	@Test
	public void deniedPermissionOffersToAskAgain() {
		// No permission is granted here, so the tap requests it instead of opening the camera.
		main.findViewById(R.id.camera_btn).performClick();
		assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, shadowOf(main).getLastRequestedPermission().requestedPermissions);
		answerPermission(PackageManager.PERMISSION_DENIED);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Permission denied", shadowOf(dialog).getTitle().toString());

		// Positive asks for the permission again with the same request code.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(101, shadowOf(main).getLastRequestedPermission().requestCode);

		// Granted, the camera it was asked for opens.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		answerPermission(PackageManager.PERMISSION_GRANTED);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(main).getNextStartedActivityForResult().intent.getAction());
	}
}
