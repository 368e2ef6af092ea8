/*
 * Reads the EXIF orientation tag of an image file and applies the matching rotation or mirror to a
 * decoded bitmap, giving an upright image.
 */
package helper;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.IOException;

/**
 * Reads a photo's EXIF orientation and turns its bitmap upright by it.
 */
public class ExifUtil {

	public static int getExifOrientation(String imgPath) throws IOException {
		// A file without the tag gives ORIENTATION_NORMAL; a file that can't be read throws
		// IOException.
		return new ExifInterface(imgPath).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
	}

	/**
	 * Returns bitmap itself for a normal or unknown orientation, else a turned (and, for the mirrored
	 * orientations, flipped) copy.
	 */
	public static Bitmap rotateBitmap(int orientation, String imgPath, Bitmap bitmap) {
		Matrix matrix = new Matrix();
		switch (orientation) {
			case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
				matrix.setScale(-1, 1);
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				matrix.setRotate(180);
				break;
			case ExifInterface.ORIENTATION_FLIP_VERTICAL:
				matrix.setScale(1, -1);
				break;
			// Transpose is a 90° turn followed by a horizontal mirror; transverse is the same with
			// a -90° turn.
			case ExifInterface.ORIENTATION_TRANSPOSE:
				matrix.setRotate(90);
				matrix.postScale(-1, 1);
				break;
			case ExifInterface.ORIENTATION_ROTATE_90:
				matrix.setRotate(90);
				break;
			case ExifInterface.ORIENTATION_TRANSVERSE:
				matrix.setRotate(-90);
				matrix.postScale(-1, 1);
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				matrix.setRotate(-90);
				break;
			default:
				return bitmap;
		}
		// Builds a new filtered bitmap whose size follows the matrix: for the 90° cases width and
		// height swap, so 400×300 becomes 300×400.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}
}
