/*
 * Tests the touch handling of the photo view, laid out at 400x600 with one 200x100 bitmap. Events
 * are built by hand with finger pointers, and the tests read the image's scale, centre and bounds.
 * UIApplication.isEditMode is a static flag that each test sets before touching, and it decides
 * whether touches move the photo.
 */
package customComponents;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.symelin.UIApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PhotoSortrViewTest {
	PhotoSortrView view;
	PhotoSortrView.Img img;

	@Before
	public void showPhoto() {
		view = new PhotoSortrView(RuntimeEnvironment.getApplication(), null);
		// Gives the view a parent before it is laid out and the image is set.
		new FrameLayout(RuntimeEnvironment.getApplication()).addView(view);
		view.layout(0, 0, 400, 600);
		view.setImage(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
		img = view.mImages.get(0);
	}

	/** A touch event with the fingers at x0, y0, x1, y1, … */
	static MotionEvent touch(int action, float... xy) {
		// Each pair of values is one finger, with pointer ids equal to their indexes; a trailing
		// odd value is dropped by the integer division.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
			coords[i].pressure = 1;
		}
		return MotionEvent.obtain(0, 0, action, n, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	static void assertBounds(PhotoSortrView.Img img, float minX, float minY, float maxX, float maxY) {
		assertArrayEquals(new float[] {minX, minY, maxX, maxY}, new float[] {img.minX, img.minY, img.maxX, img.maxY}, 0.01f);
	}

	@Test
	public void photoIsFittedAndCentredUntilEdited() {
		// Fitted to width: scale 400/200 = 2 makes the image 400x200, centred in a height of 600,
		// so y runs from 200 to 400.
		assertBounds(img, 0, 200, 400, 400);
		assertFalse(img.isEdited);
		UIApplication.isEditMode = false;
		// Outside edit mode the view consumes no touches, so the move changes nothing.
		assertFalse(view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100)));
		view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 150, 100));
		assertBounds(img, 0, 200, 400, 400);
		assertFalse(img.isEdited);
	}

	@Test
	public void inEditModeTwoFingersScaleAndTheFingerLeftDownDrags() {
		UIApplication.isEditMode = true;
		view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 300));
		// The second finger's index, 1, is shifted into the action bits of the event.
		view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 300, 300, 300));
		view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 50, 300, 350, 300));
		view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 300, 400, 300));
		// The span went from 300 to 400 once scaling had begun: 4/3 of the fitted scale of 2.
		assertEquals(8 / 3f, img.scaleX, 0.01f);
		// Centre (200,300) is the fingers' midpoint; the half-extents are 200·(8/3)/2 = 800/3 and
		// 100·(8/3)/2 = 400/3.
		assertBounds(img, 200 - 800 / 3f, 300 - 400 / 3f, 200 + 800 / 3f, 300 + 400 / 3f);
		assertTrue(img.isEdited);

		// No index bits, so pointer 0 is the one lifted.
		view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP, 0, 300, 400, 300));
		view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 410, 320));
		// The remaining finger moves by (10,20), from (400,300) to (410,320), and the centre moves
		// with it from (200,300) to (210,320); the scale is unchanged.
		assertEquals(210, img.centerX, 0.01f);
		assertEquals(320, img.centerY, 0.01f);
		assertBounds(img, 210 - 800 / 3f, 320 - 400 / 3f, 210 + 800 / 3f, 320 + 400 / 3f);
	}
}
