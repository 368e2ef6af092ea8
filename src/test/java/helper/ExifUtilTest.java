/*
 * Checks that decoding applies each of the eight EXIF orientations. It writes one marked photo,
 * tags it, decodes it, and then probes where the marked corner lands.
 */
package helper;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExifUtilTest {
	@Test
	public void photosAreDecodedUprightForEveryExifOrientation() throws Exception {
		// A 40x20 red photo whose top-left quarter is blue; where that corner ends up, per orientation.
		Bitmap photo = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.RED);
		// The top-left 20x10 quarter is painted blue, and the rest stays red.
		for (int x = 0; x < 20; x++)
			for (int y = 0; y < 10; y++)
				photo.setPixel(x, y, Color.BLUE);
		// Indexed by orientation − 1: the corner where the blue quarter should appear after
		// decoding.
		String[] corner = {"TL", "TR", "BR", "BL", "TL", "TR", "BR", "BL"};
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
		for (int orientation = 1; orientation <= 8; orientation++) {
			// The JPEG is rewritten on each pass, so every orientation tag goes onto a fresh file.
			try (FileOutputStream out = new FileOutputStream(file)) {
				photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
			}
			ExifInterface exif = new ExifInterface(file.getPath());
			exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
			exif.saveAttributes();
			assertEquals(orientation, ExifUtil.getExifOrientation(file.getPath()));

			// Bounds of 1000 are far above 40x20, so the photo is decoded at full size.
			Bitmap upright = ImageHelper.decodeSampledBitmapFromFile(file.getPath(), 1000, 1000);
			int w = upright.getWidth(), h = upright.getHeight();
			// Orientations 5 to 8 swap the axes, so the width becomes 20.
			assertEquals("orientation " + orientation, orientation > 4 ? 20 : 40, w);
			// Probes 3 pixels in from the corner, away from the blurred edge between colours.
			int x = corner[orientation - 1].endsWith("L") ? 3 : w - 4;
			int y = corner[orientation - 1].startsWith("T") ? 3 : h - 4;
			assertTrue("orientation " + orientation, Color.blue(upright.getPixel(x, y)) > 200);
			// The point mirrored through the centre must still be red.
			assertTrue("orientation " + orientation, Color.red(upright.getPixel(w - 1 - x, h - 1 - y)) > 200);
		}
	}

	@Test(expected = IOException.class)
	public void missingPhotoHasNoOrientation() throws Exception {
		ExifUtil.getExifOrientation("/no/such/photo.jpg");
	}
}
