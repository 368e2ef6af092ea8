/*
 * Builds the viewer's horizontal pages, one per wallpaper, each a photo view under a vertical
 * pager of frames. instantiateItem inflates a page and tags its photo view with the position and
 * its spinner with "spinner" plus the position, so the activity and the tests can find them. It
 * starts the frame pager at the shared currFrameIndex and sends the frame pager's touches to the
 * photo first. The picture comes from the image loader (full image, then thumbnail on failure) or,
 * for any request code other than -1, from the local imagePath extra. Every path ends in
 * showImage, which hides the spinner and preview and reports whether an editable bitmap is shown.
 */
package adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.symelin.ImageSliderEditorActivity;
import com.symelin.R;
import com.symelin.UIApplication;

import customComponents.PhotoSortrView;
import customComponents.VerticalViewPager;

import helper.ImageHelper;

import java.util.ArrayList;

import models.WallpaperItem;

/**
 * The viewer's pages, one per wallpaper: the photo (from mediaURL, or from the local imagePath for
 * requestCode 0 and 1) with its spinner, under a vertical pager of frames (child 4 of the page).
 */
public class ImageSliderEditorAdapter extends PagerAdapter {
	/**
	 * Implemented by the hosting activity: showImage casts the activity to this type, so an
	 * activity without it throws ClassCastException on the first shown image.
	 */
	public interface IOnImageStateChanged {
		void onImageStateChanged(boolean isEditable);
	}

	Activity activity;
	ArrayList<WallpaperItem> listOfItems;
	int requestCode;
	/**
	 * One options object for every load on every page: caching in memory and on disk, with the
	 * EXIF orientation applied to decoded bitmaps.
	 */
	DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
			.considerExifParams(true).build();

	/**
	 * The list is held by reference, not copied; requestCode -1 selects loading from the feed
	 * URLs, any other value selects the local file.
	 */
	public ImageSliderEditorAdapter(Activity activity, ArrayList<WallpaperItem> listOfItems, int requestCode) {
		this.activity = activity;
		this.listOfItems = listOfItems;
		this.requestCode = requestCode;
	}

	@Override
	public int getCount() {
		return listOfItems.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the page view itself as the key, so identity comparison is
		// enough.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		final RelativeLayout page = (RelativeLayout) LayoutInflater.from(activity).inflate(R.layout.image_slider_item, container, false);
		final ImageView preview = (ImageView) page.findViewById(R.id.imgPreview);
		final PhotoSortrView photoSortrView = (PhotoSortrView) page.findViewById(R.id.photoSortrView);
		final View spinner = page.findViewById(R.id.spinner);
		VerticalViewPager framePager = (VerticalViewPager) page.findViewById(R.id.framePager);
		photoSortrView.setTag(position);
		spinner.setTag("spinner" + position);

		framePager.setAdapter(new FramesAdapter());
		// Each new page starts on the frame already chosen, so paging sideways keeps the same
		// frame.
		framePager.setCurrentItem(ImageSliderEditorActivity.currFrameIndex);
		// The activity must also implement the pager's OnPageChangeListener, and it hears frame
		// changes from every page's pager.
		framePager.addOnPageChangeListener((VerticalViewPager.OnPageChangeListener) activity);
		// The frames lie over the photo: the photo sees every touch first and keeps those it edits.
		framePager.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true, in edit mode with a photo, consumes the touch so the frame pager
				// does not page; false lets the vertical paging go on.
				return photoSortrView.onTouchEvent(event);
			}
		});

		final WallpaperItem item = listOfItems.get(position);
		// With -1 the thumbnail is shown in preview at once, while the full image loads separately
		// without being bound to a view.
		if (requestCode == -1) {
			ImageLoader.getInstance().displayImage(item.thumbNailURL, preview, options);
			ImageLoader.getInstance().loadImage(item.mediaURL, options, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					showImage(page, loadedImage);
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					// The thumbnail stands in for the full image; the tag tells the renderer so.
					ImageLoader.getInstance().loadImage(item.thumbNailURL, options, new SimpleImageLoadingListener() {
						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							// The tag is set before showImage, so it is already in place when the
							// activity is told the image is ready.
							page.setTag(item.thumbNailURL);
							showImage(page, loadedImage);
						}

						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							// With both the full image and the thumbnail failed, the page shows
							// the no-picture sign and reports isEditable false.
							showImage(page, null);
						}
					});
				}
			});
		} else {
			// This branch ignores item and position: every page shows the same file named by the
			// intent's imagePath extra, decoded by ImageHelper against the screen size.
			String imagePath = activity.getIntent().getStringExtra("imagePath");
			showImage(page, ImageHelper.decodeSampledBitmapFromFile(imagePath, UIApplication.screenWidth, UIApplication.screenHeight));
		}
		// PagerAdapter expects the page to be in the container before it is returned as the key.
		container.addView(page);
		return page;
	}

	/** Shows bitmap on the page, or the no-picture sign when there is none, and tells the activity. */
	void showImage(RelativeLayout page, Bitmap bitmap) {
		// The spinner turning GONE is the sign the tests wait for.
		page.findViewById(R.id.spinner).setVisibility(View.GONE);
		page.findViewById(R.id.imgPreview).setVisibility(View.GONE);
		if (bitmap != null)
			((PhotoSortrView) page.findViewById(R.id.photoSortrView)).setImage(bitmap);
		else
			page.findViewById(R.id.imgNoPicture).setVisibility(View.VISIBLE);
		((IOnImageStateChanged) activity).onImageStateChanged(bitmap != null);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	/** The frames of UIApplication.arrayOfFrames, each stretched over the page. */
	static class FramesAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			// The count comes from the application's statics, so UIApplication.onCreate must have
			// run before any frame pager is built.
			return UIApplication.arrayOfFrames.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView frame = new ImageView(container.getContext());
			// FIT_XY stretches each frame to the page's exact size and ignores its aspect ratio.
			frame.setScaleType(ImageView.ScaleType.FIT_XY);
			frame.setImageResource(UIApplication.arrayOfFrames[position]);
			container.addView(frame);
			return frame;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
