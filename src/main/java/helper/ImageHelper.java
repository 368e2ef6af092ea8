package helper;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.Log;

import com.symelin.ImageSliderEditorActivity;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.util.ByteArrayBuffer;

/**
 * Static helpers that decode, sample and scale bitmaps for the wallpaper screens.
 */
public class ImageHelper {

    /**
     * Returns null if the asset cannot be opened or decoded. The IOException is swallowed, so
     * callers must check for null.
     */
    public static Bitmap getBitmapFromAsset(Context context, String filePath) {
        AssetManager assetManager = context.getAssets();

        Bitmap bitmap = null;
        try {
            InputStream istr = assetManager.open(filePath);
            bitmap = BitmapFactory.decodeStream(istr);
            istr.close();
        } catch (IOException e) {
        }

        return bitmap;
    }


    // Scales input bitmap into right dimension crops edges and maintains ratio
    public static Bitmap scaleCenterCrop(Bitmap source, int newWidth, int newHeight) {
        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();

        // Compute the scaling factors to fit the new height and width, respectively.
        // To cover the final image, the final scaling will be the bigger
        // of these two.
        float xScale = (float) newWidth / sourceWidth;
        float yScale = (float) newHeight / sourceHeight;
        // Taking the larger scale makes the result cover the target. For example, 200x100 into
        // 100x100 gives xScale 0.5 and yScale 1.0, so scale is 1.0 and left is -50, which crops 50
        // px from each side.
        float scale = Math.max(xScale, yScale);

        // Now get the size of the source bitmap when scaled
        float scaledWidth = scale * sourceWidth;
        float scaledHeight = scale * sourceHeight;

        // Let's find out the upper left coordinates if the scaled bitmap
        // should be centered in the new size give by the parameters
        float left = (newWidth - scaledWidth) / 2;
        float top = (newHeight - scaledHeight) / 2;

        // The target rectangle for the new, scaled version of the source bitmap
        RectF targetRect = new RectF(left, top, left + scaledWidth, top + scaledHeight);

        // Finally, we create a new bitmap of the specified size and draw our new,
        // scaled bitmap onto it.
        Bitmap dest = Bitmap.createBitmap(newWidth, newHeight, source.getConfig());
        Canvas canvas = new Canvas(dest);
        // A null source rect draws the whole source into targetRect. Anything outside dest is
        // clipped away.
        canvas.drawBitmap(source, null, targetRect, null);

        return dest;
    }

    /**
     * Fit scale: the smaller ratio keeps the whole source inside the destination. For example,
     * 400x200 into 100x100 gives min(0.25, 0.5) = 0.25. A zero source size gives Infinity or NaN
     * instead of throwing.
     */
    public static float calculate(int srcWidth, int srcHeight, int dstWidth, int dstHeight) {
        return Math.min((float) dstWidth / srcWidth, (float) dstHeight / srcHeight);
    }

    /**
     * Returns the larger of the two rounded-up ratios, so both decoded dimensions fall within the
     * request. For example, 3000x4000 into 1080x1920 gives ceil(2.78) = 3 and ceil(2.08) = 3, so
     * the result is 3.
     */
    public static int calculateInSampleSize(int width, int height, int reqWidth,
                                            int reqHeight, float rotation) {
        // Raw height and width of image
        int inSampleSize = 1;
        int heightRatio = 1;
        int widthRatio = 1;

        if (height > width) {
            heightRatio = (int) Math.ceil((float) height / (float) reqHeight);
            widthRatio = (int) Math.ceil((float) width / (float) reqWidth);
            inSampleSize = heightRatio <= widthRatio ? widthRatio : heightRatio;

        } else {
            heightRatio = (int) Math.ceil((float) height / (float) reqHeight);
            widthRatio = (int) Math.ceil((float) width / (float) reqWidth);
            inSampleSize = heightRatio <= widthRatio ? widthRatio : heightRatio;
        }

        return inSampleSize;
    }

    /**
     * widthMode takes the codes set in readImage. Modes 3 and 5 keep the factor at 1. Every branch
     * divides scrWidth, even where it divides by the bitmap height.
     */
    public static float calculateFactor(int widthMode, Bitmap bmp, int scrWidth, int scrHeight) {
        float mScaleFactor = 1;
        switch (widthMode) {

            case 1: //kvadratnog bitmapa
                mScaleFactor = (float) scrWidth / bmp.getHeight();
                break;
            case 2: //sirina bitmape veca od sirine ekrana, visina jednaka visini ekrana
                mScaleFactor = (float) scrWidth / bmp.getWidth();
                break;
            case 3: //sirina bitmape ne veca od sirine ekrana, visina jednaka visini ekrana
                break;

            case 4: //visina bitmape veca od visine displeja, a sirina jednaka sirini displeja
                mScaleFactor = (float) scrWidth / bmp.getHeight();
                break;

            case 5: //ako je visina manja ili jednaka visini ekrana a sirina je jednaka sirini ekrana
                break;

            default:  //kombinacija razlicite sirine i visine
                Log.v("Visina ekrana je", String.valueOf(scrWidth));
                if (bmp.getWidth() > scrWidth) {
                    Log.v("GetScaleFactor", "sirina veca od visine bmp i sirine ekrana");
                    mScaleFactor = (float) scrWidth / bmp.getWidth();
                } else if (bmp.getHeight() > scrWidth) {
                    Log.v("GetScaleFactor drugi uslov", "visina" + String.valueOf(bmp.getHeight()) + "veca od sirine bmp i visine ekrana");
                    Log.v("GetScaleFactor", String.valueOf(scrWidth / bmp.getHeight()));
                    mScaleFactor = (float) scrWidth / bmp.getHeight();
                } else {
                    Log.v("GetScaleFactor", "ostalo");
                    mScaleFactor = Math.min((float) scrWidth / bmp.getWidth(), (float) scrWidth / bmp.getHeight());
                }
                break;
        }
        return mScaleFactor;
    }


    /**
     * Decodes bounds first, then reads the EXIF orientation, then decodes the pixels sampled down
     * by a power of two toward the requested size.
     */
    public static Bitmap decodeSampledBitmapFromFile(String imgPath,
                                                     int reqWidth, int reqHeight) {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imgPath, options);
        Log.d("wpTag", "ObradaSlike -izMemorije- " + String.valueOf(options.outWidth) + " - " + String.valueOf(options.outHeight));
        // Stays 1 when reading the orientation throws.
        int rotation = 1;


        try {
            rotation = ExifUtil.getExifOrientation(imgPath);
        } catch (IOException e) {
            e.printStackTrace();
        }

        //ODREDJUJEM orijentaciju

        if ((rotation > 4 || (options.outWidth >= options.outHeight && reqWidth <= reqHeight)) && options.outWidth >= options.outHeight && reqWidth <= reqHeight) {
            //menjam podatke o visini i sirini slike
            int temp = options.outWidth;
            options.outWidth = options.outHeight;
            options.outHeight = temp;

        }

        Log.d("wpTag", "ObradaSlike -orientation- " + String.valueOf(rotation));

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        Log.d("wpTag", "ObradaSlike -options.inSampleSize- " + String.valueOf(options.inSampleSize));

        // Decode bitmap
        options.inJustDecodeBounds = false;
        Bitmap preRot = BitmapFactory.decodeFile(imgPath, options);
        return ExifUtil.rotateBitmap(rotation, imgPath, preRot);
    }

    /**
     * Returns the largest power of two that still leaves at least one decoded dimension at or
     * above its request. For example, 4000x3000 with 1000x1000 requested gives 1, then 2, then 4,
     * and stops at 375/500, so the image decodes to 1000x750. reqWidth and reqHeight must be
     * positive; with zero the loop condition never fails.
     */
    private static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {

        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            // Calculate ratios of height and width to requested height and width
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Doubles inSampleSize while either half dimension still reaches
            // the requested height or width.
            while ((halfHeight / inSampleSize) >= reqHeight
                    || (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    public static Bitmap decodeSampledBitmapFromRes(Context context,
                                                    int resId, int reqWidth, int reqHeight, float rotation) {
        Log.v("RES to decode", String.valueOf(resId));
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), resId, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight, rotation);

        // Same value as the line above. It is tested and rounded up below, e.g. 3 becomes
        // 2^ceil(1.58) = 4. The decoder uses power-of-two sample sizes, so rounding up keeps the
        // result within the request.
        int ins = calculateInSampleSize(options, reqWidth, reqHeight, rotation);


        // Round the sample size up to the next power of two
        if ((options.outHeight > reqHeight || options.outWidth > reqWidth) && !isPowerOfTwo(ins))
            options.inSampleSize = (int) Math.pow(2d, Math.ceil(Math.log(ins) / Math.log(2)));

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        options.inDither = true;
        options.inPurgeable = true;
        options.inInputShareable = true;
        return BitmapFactory.decodeResource(context.getResources(), resId, options);
    }

    /**
     * Strips factors of two and checks that 1 remains. True for 1, 2, 4 and so on; false for 0 and
     * negatives.
     */
    public static boolean isPowerOfTwo(int x) {
        for (; x % 2 == 0 && x > 1; x /= 2) ;
        return (x == 1);
    }

    /**
     * When landscape bounds will be shown rotated by 90 or 270, width is measured against
     * reqHeight and height against reqWidth. For example, 4000x3000 at 90 with 1080x1920 requested
     * gives ceil(2.08) = 3 and ceil(2.78) = 3, so the result is 3. Returns 1 when the bounds
     * already fit.
     */
    public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight, float rotation) {

        // Raw height and width of image
        int inSampleSize = 1, heightRatio = 1, widthRatio = 1;
        final int height = options.outHeight; //visina ulazne bitmape
        final int width = options.outWidth; //sirina ulazne bitmape


        if (height > reqHeight || width > reqWidth) {
            if ((height < width) && (rotation == 90 || rotation == 270)) {

                heightRatio = (int) Math.ceil((float) width / (float) reqHeight);
                widthRatio = (int) Math.ceil((float) height / (float) reqWidth);
                inSampleSize = heightRatio <= widthRatio ? widthRatio : heightRatio;
            } else if (height > width) {
                heightRatio = (int) Math.ceil((float) height / (float) reqHeight);
                widthRatio = (int) Math.ceil((float) width / (float) reqWidth);
                inSampleSize = heightRatio <= widthRatio ? widthRatio : heightRatio;

            } else {
                heightRatio = (int) Math.ceil((float) height / (float) reqHeight);
                widthRatio = (int) Math.ceil((float) width / (float) reqWidth);
                inSampleSize = heightRatio <= widthRatio ? widthRatio : heightRatio;
            }


        }
        return inSampleSize;
    }


    /**
     * Decodes a sampled resource and picks a widthMode from its size against the screen. It then
     * scales uniformly by the factor from calculateFactor.
     */
    public static Bitmap readImage(Context context, int resId, int scrWidth, int scrHeight) {

        //inicijalizacija bitmape
        Bitmap decodedBmp = decodeSampledBitmapFromRes(context, resId, scrWidth, scrHeight, 0);

        Matrix mtx = new Matrix();

        mtx.set(new Matrix());
        decodedBmp.getHeight(); //output visina bitmape
        decodedBmp.getWidth();  //output sirina bitmape
        Log.v("Ekran: ", "Visina " + String.valueOf(scrHeight) + "Sirina " + String.valueOf(scrWidth));

        Bitmap Dest = null;

        Dest = Bitmap.createBitmap(decodedBmp, 0, 0, decodedBmp.getWidth(), decodedBmp.getHeight(), mtx, true);

        // Stays 0 when no case matches, which sends calculateFactor to its default branch. Because
        // later cases override earlier ones, a 1080x1080 bitmap on a 1080-wide screen ends in mode
        // 5, not 1.
        int widthMode = 0;

        // Each later matching case overrides the earlier ones.
        //kvadratni bitmap
        if (Dest.getWidth() == Dest.getHeight()) {

            widthMode = 1;
        }

        //sirina bitmape veca od sirine ekrana, visina bitmape jednaka visini ekrana
        if (Dest.getWidth() > scrWidth && Dest.getHeight() == scrHeight) {
            widthMode = 2;
        }


        //sirina bitmape ne veca od sirine ekrana, visina bitmape jednaka visini ekrana
        if (Dest.getWidth() <= scrWidth && Dest.getHeight() == scrHeight) {

            widthMode = 3;
        }
        //visina veca od visine displeja, sirina jednaka sirini displeja
        if (Dest.getWidth() == scrWidth && Dest.getHeight() > scrHeight) {
            widthMode = 4;
        }


        //visina nije veca od displeja a sirina bitmape jednaka sirini displeja
        if (Dest.getWidth() == scrWidth && Dest.getHeight() <= scrHeight) {
            widthMode = 5;

        }


        float scaleFactor = calculateFactor(widthMode, Dest, scrWidth, scrHeight);

        Log.v("Pre skaliranja bitmape", "Visina " + String.valueOf(Dest.getHeight()) + "Sirina " + String.valueOf(Dest.getWidth()));

        mtx.reset();
        mtx.postScale(scaleFactor, scaleFactor);
        // Filtered uniform scale. A factor of 1 keeps the size.
        Dest = Bitmap.createBitmap(Dest, 0, 0, Dest.getWidth(), Dest.getHeight(), mtx, true);


        Log.v("Posle skaliranja bitmape", "Visina " + String.valueOf(Dest.getHeight()) + "Sirina " + String.valueOf(Dest.getWidth()));

        Dest.getHeight();
        Dest.getWidth();

        mtx.reset();
        return Dest;
    }

    /**
     * Returns null on any exception, or if the cancel flag is set before, during or after the
     * download.
     */
    public static Bitmap getBitmapFromURL(String url, int avaliableWidth, int avaliableHeight) {
        HttpURLConnection connection = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();

            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setDoInput(true);
            connection.connect();

            if (ImageSliderEditorActivity.cancelcreateWPBitmapTask)
                return null;

            InputStream inputStream = connection.getInputStream();

            // The 4096-byte buffer means the single-byte reads below do not go to the connection
            // one at a time.
            BufferedInputStream input = new BufferedInputStream(inputStream, 4096);

            // Grows from 50 bytes as the image arrives, so the whole image is held in memory
            // before decoding.
            ByteArrayBuffer baf = new ByteArrayBuffer(50);

            while (true) {
                if (ImageSliderEditorActivity.cancelcreateWPBitmapTask)
                    break;

                int current = input.read();
                if (current == -1)
                    break;

                baf.append((byte) current);
            }

            input.close();
            inputStream.close();

            // A cancel that broke the read loop ends here, so partial data is never decoded.
            if (ImageSliderEditorActivity.cancelcreateWPBitmapTask)
                return null;

            byte[] data = baf.toByteArray();

            BitmapFactory.Options optionsDecoded = new BitmapFactory.Options();
            optionsDecoded.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, optionsDecoded);
            // Calculate inSampleSize
            options.inSampleSize = calculateInSampleSize(optionsDecoded, avaliableWidth, avaliableHeight);
            optionsDecoded.inJustDecodeBounds = false;

            return BitmapFactory.decodeByteArray(data, 0, data.length, options);

        } catch (Exception e) {
            return null;
        } finally {
            // Closes the connection and its streams on every path, early returns and errors included.
            if (connection != null)
                connection.disconnect();
        }
    }
}
