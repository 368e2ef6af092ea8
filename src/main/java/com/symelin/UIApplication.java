/*
 * Fills process-wide statics once at application start, before any activity runs: the screen size
 * in pixels, the frame drawables, an empty feed list and the viewer flags set to false. It then
 * initialises the image loader singleton with its default configuration.
 */
package com.symelin;

import android.app.Application;
import android.util.DisplayMetrics;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import helper.Utils;

import java.util.ArrayList;

import models.WallpaperItem;

/**
 * Holds what the screens share: the screen size, the frames, the parsed feed and the viewer's flags.
 */
public class UIApplication extends Application {
	/**
	 * Pixel size of the display when the application started, used as the target size when local
	 * images are decoded.
	 */
	public static int screenWidth, screenHeight;
	// Drawable ids of the frames; index 0 is frame_empty.
	public static Integer[] arrayOfFrames;
	public static boolean isEditMode, firstTutorialShowed, secondTutorialShowed;
	public static ArrayList<WallpaperItem> listOfParsedWallpaperItems;

	@Override
	public void onCreate() {
		super.onCreate();
		DisplayMetrics dm = getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		arrayOfFrames = Utils.getListOfResourcesWithPrefix("frame", this);
		isEditMode = false;
		firstTutorialShowed = false;
		secondTutorialShowed = false;
		listOfParsedWallpaperItems = new ArrayList<WallpaperItem>();
		// Must come before any ImageLoader use, because the adapters call getInstance() and expect
		// it to be initialised.
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}
}
