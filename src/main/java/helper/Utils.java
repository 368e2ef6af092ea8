/*
 * Static helpers with no shared state, grouped around images and screen size. They build image
 * file paths on external storage, dim the system bars, sample a bitmap's color, and turn screen
 * metrics into pixel sizes. They also collect drawable resource ids by name prefix. The banner
 * height is built from getScreenSizeInInches and convertDipToPixels, and createImageFile takes its
 * name from createFileName.
 */
package helper;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.symelin.R;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Utils {

    public static File createImageFile() {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        String fileName = createFileName();
        // The result of mkdirs is ignored, so the returned File may point into a directory that
        // could not be created.
        dir.mkdirs();

        return new File(dir, fileName);
    }

    public static String createFileName() {
        // The name only changes once per second, so two calls within the same second return the
        // same name.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        return "IMG_" + timeStamp + ".jpg";
    }

    public static File getStoreFile( Context context ) {
        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + context.getPackageName());
        if(!file.exists())
            file.mkdirs();

        // The name is fixed, so every caller gets the same path inside the package-named folder
        // and writes to it replace the earlier file.
        return new File( file + File.separator + "custom_wallpaper.jpg" );
    }

    public static void darkSoftKey (Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            View v = activity.getWindow().getDecorView();

            v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE); }

    }

    public static int getDominantColor(Bitmap bitmap) {
        // Filtered scaling to one pixel blends the image; the returned int is that pixel's packed
        // ARGB color.
        Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, 1, 1, true);
        final int color = newBitmap.getPixel(0, 0);
        return color;
    }

    public static double getScreenSizeInInches(Context c) {
        WindowManager wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        int width=dm.widthPixels;
        int height=dm.heightPixels;
        int dens=dm.densityDpi;

        // Pixels divided by dpi give inches per side, then Pythagoras gives the diagonal:
        // 1080x1920 at 480 dpi gives 2.25 and 4 inches, about 4.59 diagonal.
        double wi=(double)width/(double)dens;
        double hi=(double)height/(double)dens;
        double x = Math.pow(wi,2);
        double y = Math.pow(hi,2);
        double screenInches = Math.sqrt(x+y);
        return screenInches;
    }

    public static int convertDipToPixels(float dips, Context context) {
        // Adding 0.5 before truncating rounds positive results to nearest: 50 dp at density 2.625
        // gives 131.25, then 131.
        return (int) (dips * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int getBannerHeightDependingResolution(Context activity) {
        int result = 50;
        if (getScreenSizeInInches(activity) >= 6) {
            result = 90;
        }

        return convertDipToPixels(result, activity);
    }

    public static Integer[] getListOfResourcesWithPrefix(String filter, Context context) {
        Field[] ID_Fields = R.drawable.class.getFields();
        Integer[] resIds = null;

        if (ID_Fields != null && ID_Fields.length > 0) {
            List<Integer> ints = new ArrayList<>();
            for (Field f : ID_Fields) {
                String fileName = f.getName();
                // With filter "frame", names like "frame3" match but "frame_empty" is excluded.
                if(fileName.startsWith(filter) && !fileName.startsWith(filter + "_")) {
                    int id = context.getResources().getIdentifier(f.getName(), "drawable", context.getPackageName());
                    ints.add(id);
                }
            }

            // Add one empty frame at the beginning of the list
            ints.add(0, context.getResources().getIdentifier("frame_empty", "drawable", context.getPackageName()));

            resIds = new Integer[ints.size()];
            // Hold empty frame for index 0 correct
            resIds[0] = context.getResources().getIdentifier("frame_empty", "drawable", context.getPackageName());
            // Matched ids only set the array length; entries are looked up again as "frame1" to
            // "frameN", whatever the filter was.
            for(int i=1; i<ints.size(); i++) {
                resIds[i] = context.getResources().getIdentifier("frame" + i, "drawable", context.getPackageName());
            }
        }

        return resIds;
    }
}
