/*
 * Shows a scrolling two-column grid of wallpaper thumbnails with native ads mixed in, and lets the
 * user open a wallpaper, take a photo or pick one from the gallery to edit in
 * ImageSliderEditorActivity. onCreate requests native ads, checks connectivity and starts
 * FillListWithItemsTask, which parses the wallpaper XML into
 * UIApplication.listOfParsedWallpaperItems and builds row items in listOfItemsWithAds;
 * setListViewAdapter then hands copies of those rows and ads to WallPapersAdapter. When ads arrive
 * later, the nativeLoaded callback calls initNativeAds, which rebuilds the grid with ad rows. The
 * flags fillingListOnCreateStarted and filledWithNativeAds keep fills from overlapping and stop
 * further refills once ads are placed. Camera and gallery requests pass through a storage
 * permission check and return through onActivityResult.
 */
package com.symelin;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import customComponents.CountDownTimer;

import helper.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import models.ListItem;

import parser.WallpapersParser;

import start.AdHelper;
import start.ConsentAds;
import start.StartActivity;

public class MainActivity extends Activity implements View.OnClickListener, AdHelper.AdsListener, ConsentAds.ConsentListener{
	/**
	 * Rows of the grid as built by the last fill: REGULAR items hold up to two wallpaper indexes
	 * and NATIVE_AD items point at an ad; static, and cleared at the start of every fill.
	 */
	public static ArrayList<ListItem> listOfItemsWithAds;

	ImageButton camera, gallery;
	ProgressDialog loading;
	RelativeLayout rlAdViewHolder;
	FillListWithItemsTask 		fillListWithItemsTask;

	/**
	 * True from the start of a fill until 500 ms after its adapter is set; while true, neither
	 * checkForInternetAndProceed nor initNativeAds starts another fill.
	 */
	boolean fillingListOnCreateStarted;
	/**
	 * Set inside the fill only when at least one ad row is placed, after which initNativeAds no
	 * longer refills the grid.
	 */
	boolean filledWithNativeAds;
	boolean itemAlreadyClicked;
	boolean nativeAdsAvailable;
	/**
	 * Set just before the loading dialog cancels the task, so doInBackground skips building rows
	 * and onPostExecute shows no error dialog.
	 */
	boolean fillingListTaskCancelled;
	boolean isInActivity;
	/**
	 * Set by nativeLoaded; once true, checkForInternetAndProceed leaves starting the fill to
	 * initNativeAds.
	 */
	boolean nativeAdsLoaded;

	ArrayList<UnifiedNativeAd> nativeAds;
	ArrayList<UnifiedNativeAd> localNativeAdsList;
	ArrayList<ListItem> localListOfItemsWithAds;

	ConnectivityManager cm;
	ListView listOfItems;

	Runnable runnable;

	CountDownTimer checkForNativeAdsTimer;

	/**
	 * Used as the request code for both storage permission requests, the camera one included;
	 * isCamera tells the result handler which action to resume.
	 */
	private static final int REQUEST_CODE_GALLERY = 101;
	Uri chosenImageUri;

	/**
	 * FEATURE_CAMERA reports a back-facing camera, so a device with only a front camera gets the
	 * noCamera toast.
	 */
	public static boolean hasCamera(Context context) {
		boolean hasCam = false;
		if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
			hasCam=true;
		}
		return hasCam;
	}

	/**
	 * Number of two-image rows placed between consecutive ad rows; the default 2 is replaced in
	 * onCreate.
	 */
	int NATIVE_ADS_ROWS_SKIPPER = 2;

	Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		Utils.darkSoftKey(this);

		cm                        = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

		// parseInt throws NumberFormatException if the resource string is not a plain integer, and
		// onCreate then fails.
		NATIVE_ADS_ROWS_SKIPPER   = Integer.parseInt(getString(R.string.nativeAdsRowsSkipper));
		
		rlAdViewHolder 			  = (RelativeLayout) findViewById(R.id.rlAdViewHolder);

		listOfItems               = (ListView)       findViewById(R.id.listOfItems);

		backPressed = false;

		// Setup dialogs
		loading = new ProgressDialog(this);
		loading.setMessage(getString(R.string.loading_msg));
		loading.setCanceledOnTouchOutside(false);
		// Cancelling the loading dialog ends the screen; the task is cancelled first so its
		// results are not applied to a finishing activity.
		loading.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(final DialogInterface arg0) {
				if(fillListWithItemsTask != null && !fillListWithItemsTask.isCancelled()) {
					fillingListTaskCancelled = true;
					fillListWithItemsTask.cancel(true);
				}
				finish();
			}
		});

		//Request native ads
		AdHelper.getInstance(this).initializeAdMobNative(this, getResources().getInteger(R.integer.nativeAdsNum));

		// The ad request is made first, so nativeLoaded may fire before or after this fill starts;
		// the flags checked inside decide which path fills the grid.
		checkForInternetAndProceed();

		camera = (ImageButton)  findViewById(R.id.camera_btn);
		gallery = (ImageButton) findViewById(R.id.gallery_btn);

		camera.setOnClickListener(this);
		gallery.setOnClickListener(this);

		adjustPrivacyPolicyText();
	}
	
	/**
	 * Starts the first fill when a connected network exists; otherwise shows a dialog whose retry
	 * runs this check again, as often as the user taps it.
	 */
	void checkForInternetAndProceed() {
		if(cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected()) {
			// No fill is started if one is running, ads are already placed, or the ad callback has
			// taken over filling.
			if(!filledWithNativeAds && !fillingListOnCreateStarted && !nativeAdsLoaded) {
				fillingListOnCreateStarted = true;
				fillListWithItems();
			}
		} 
		else {
			if(loading != null && loading.isShowing())
				loading.hide();
			
			// Not cancelable, so the user must choose retry or leave the screen.
			final AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setMessage(getString(R.string.no_internet_msg));
			
			// Add action buttons
			alert.setCancelable(false)
			.setPositiveButton(getString(R.string.dialog_retry), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					checkForInternetAndProceed();
				}
			})
			.setNegativeButton(getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					finish();
				}
			});
			alert.create();
			alert.show();
		}
	}
	
	/**
	 * Called from nativeLoaded and from its own retry timer; it reads the ads AdHelper holds and
	 * starts a fill with them if no fill is in progress.
	 */
	public void initNativeAds() {
		// Records whether a fill was already running on entry; the retry timer below is armed only
		// in that case.
		boolean attempt = !fillingListOnCreateStarted;
		this.nativeAds = AdHelper.getInstance(this).getAdMobNativeAds();
		this.nativeAdsAvailable = this.nativeAds!=null && this.nativeAds.size()>0;
		// Any pending retry timer is cancelled here so it cannot start a second fill after this
		// one.
		if(this.nativeAdsAvailable && !filledWithNativeAds && !fillingListOnCreateStarted) {
			fillingListOnCreateStarted = true;
			if(checkForNativeAdsTimer != null)
				checkForNativeAdsTimer.cancel();
			checkForNativeAdsTimer = null;
			fillListWithItems();
		}
		// Ads that arrive while a fill or its half-second timer runs are tried again once it ends.
		else if(!attempt && this.nativeAdsAvailable && !filledWithNativeAds && checkForNativeAdsTimer == null) {
			// onFinish clears the field before calling initNativeAds, so the retry's own null
			// check passes and it can arm a new timer if the fill is still running.
			checkForNativeAdsTimer = new CountDownTimer(1000, 1000) {
				public void onTick(long millisUntilFinished) {}
				public void onFinish() {
					checkForNativeAdsTimer = null;
					initNativeAds();
				}
			};
			checkForNativeAdsTimer.start();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		isInActivity = true;
		AdHelper.getInstance(this).onReload(AdHelper.EXIT_AD_ONLY);
	}

	@Override
	public void onStop() {
		super.onStop();
		isInActivity = false;
		// Only when the activity is finishing are the handler callback and the ad retry timer
		// removed; a plain stop keeps the pending retry.
		if(isFinishing()) {
			if(handler != null)
				handler.removeCallbacks(runnable);
			if(checkForNativeAdsTimer != null)
				checkForNativeAdsTimer.cancel();
		}
	}

	boolean backPressed = false;

	@Override
	public void onBackPressed() {
		// Recorded before the default handling finishes the activity.
		backPressed = true;
		super.onBackPressed();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Creates a new task on every call, replacing the reference the loading dialog's cancel
	 * listener uses.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	void fillListWithItems() {
		fillListWithItemsTask                = new FillListWithItemsTask();
		// The thread pool executor lets this task run alongside other AsyncTasks instead of
		// queueing behind them on the serial executor.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			fillListWithItemsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			fillListWithItemsTask.execute();
	}

	/**
	 * Builds the grid rows off the UI thread; the result is 1 on success, -2 when parsing yields
	 * no wallpapers, and -1 when an exception is thrown.
	 */
	public class FillListWithItemsTask extends AsyncTask<Void, Void, Integer> {
		@Override
		protected void onPreExecute() {
			loading.show();
		}

		@Override
		protected void onCancelled() {
			// Runs instead of onPostExecute after cancel(true), resetting the flag for the next
			// fill.
			fillingListTaskCancelled = false;
		}

		@Override
		protected Integer doInBackground(Void... params) {			
			Integer result = 1;
			try {
				// The adapter holds its own copy of the rows, so clearing the shared list here
				// does not change rows already on screen.
				if(listOfItemsWithAds != null)
					listOfItemsWithAds.clear();
				// The parsed list is replaced, not cleared in place, because getView reads it on the
				// UI thread while a later fill runs.

					UIApplication.listOfParsedWallpaperItems = new WallpapersParser().parseXML(getApplicationContext(), getString(R.string.wallpaper_category));
					// A null or empty parse result gives -2, which onPostExecute turns into the
					// retry dialog.
					if(UIApplication.listOfParsedWallpaperItems == null || UIApplication.listOfParsedWallpaperItems != null && UIApplication.listOfParsedWallpaperItems.size() == 0) {
						result = -2;
					}
					else if(!fillingListTaskCancelled) {
						listOfItemsWithAds = new ArrayList<ListItem>();
						
						// The first row always shows wallpapers 0 and 1, so no ad ever comes
						// first.
						ListItem firstListItem = new ListItem(ListItem.Type.REGULAR);
						firstListItem.arrayOfWallpaperIndexes.add(0);
						firstListItem.arrayOfWallpaperIndexes.add(1);
						listOfItemsWithAds.add(firstListItem);
						
						if(nativeAds != null && nativeAds.size() > 0) {
					
							// Rounds the wallpaper count down to a multiple of 2*S, where S is the
							// rows skipper; with S = 2 and 21 wallpapers, limit is 20.
							int limit         = (UIApplication.listOfParsedWallpaperItems.size()-(UIApplication.listOfParsedWallpaperItems.size()%(NATIVE_ADS_ROWS_SKIPPER*2)));
							int index         = 2;
							int nativeAdIndex = 0;
							// Each pass adds one ad row and then S rows covering wallpapers i to
							// i+2S-1; with S = 2, 21 wallpapers and 3 ads this gives ad0, [2,3],
							// [4,5], ad1, [6,7], [8,9], ad2, [10,11], [12,13], then stops because
							// the ads run out.
							for(int i=index; i<limit && nativeAdIndex < nativeAds.size();i+=(NATIVE_ADS_ROWS_SKIPPER*2)) {			
								/*Place a native ad here*/
								if(nativeAds != null && nativeAds.size() > 0 && nativeAdIndex < nativeAds.size()) {
									filledWithNativeAds   = true;
									ListItem nativeAdItem = new ListItem(ListItem.Type.NATIVE_AD);
									
									// Both maps are keyed by the row's own position in the list,
									// which is its size before the add; getView looks them up with
									// that position.
									nativeAdItem.mapOfNativeAdIndexInOriginList.put(listOfItemsWithAds.size(), nativeAdIndex);
									nativeAdItem.mapOfNativeAdLayoutAlign.put(listOfItemsWithAds.size(), R.layout.native_grid);
									listOfItemsWithAds.add(nativeAdItem);
									nativeAdIndex++;
								}							
								
								// Indexes past the parsed list can be produced here near the end;
								// getView hides any image whose index is out of range.
								for(int counter=0; counter<NATIVE_ADS_ROWS_SKIPPER ;counter++) {
									ListItem regularItem = new ListItem(ListItem.Type.REGULAR);
									for(int a=0; a<2; a++)
										regularItem.arrayOfWallpaperIndexes.add(counter*2+i+a);
									listOfItemsWithAds.add(regularItem);
								}
									
							}
							
							/*Fill in the remaining bg items not yet being displayed in the gridview*/
							ArrayList<Integer> temp      = listOfItemsWithAds.get(listOfItemsWithAds.size()-1).arrayOfWallpaperIndexes;
							int currentValue             = temp.get(temp.size()-1);
							// The remaining count comes from the bg_number resource, not the
							// parsed list; in the example, with bg_number 21 and last index 13,
							// size is 7, giving three full rows [14,15], [16,17], [18,19] and one
							// index left over.
							int size                     = getResources().getInteger(R.integer.bg_number)-1-currentValue;
							int bgCellItemsRemaining     = size/2;
							int lastRegularCellItemsLeft = size%2;
							for(int counter=0; counter<bgCellItemsRemaining; counter++) {
								ListItem regularItem = new ListItem(ListItem.Type.REGULAR);
								for(int a=0; a<2; a++)
									regularItem.arrayOfWallpaperIndexes.add(currentValue+counter*2+a+1);
								listOfItemsWithAds.add(regularItem);
							}
							
							/*Add in the very last bg cell at the end*/
							ArrayList<Integer> temp2      = listOfItemsWithAds.get(listOfItemsWithAds.size()-1).arrayOfWallpaperIndexes;
							int currentValue2             = temp2.get(temp2.size()-1);
							// The odd leftover goes into a final one-image row holding every index
							// after the last one placed; in the example that row is [20].
							if(lastRegularCellItemsLeft > 0) {
								ListItem regularItem      = new ListItem(ListItem.Type.REGULAR);
								for(int i=currentValue2+1; i<UIApplication.listOfParsedWallpaperItems.size(); i++)
									regularItem.arrayOfWallpaperIndexes.add(i);
								listOfItemsWithAds.add(regularItem);
							}							
						} 
						else {
							// Without ads, the rows after [0,1] are [2,3], [4,5] and so on; with 9
							// wallpapers size is 4, the last row is [8,9], and index 9 is hidden
							// by getView.
							int size	        = (UIApplication.listOfParsedWallpaperItems.size()-1)/2;
							for(int counter=0; counter<size; counter++) {
								ListItem regularItem = new ListItem(ListItem.Type.REGULAR);
								for(int a=0; a<2; a++)
									regularItem.arrayOfWallpaperIndexes.add(counter*2+2+a);
								listOfItemsWithAds.add(regularItem);
							}
						}
				}
			} catch(Exception e) {
				e.printStackTrace();
				result = -1;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Only success shows the grid; on failure the loading dialog is hidden and, unless the
			// fill was cancelled, a dialog offers to retry or leave.
			if(result > 0) {
				setListViewAdapter();
			} else {
				if(loading != null && loading.isShowing())
					loading.hide();
				if(!fillingListTaskCancelled) {
					new AlertDialog.Builder(MainActivity.this)
					.setMessage(getString(R.string.fetching_wallpapers_dialog_error))
					.setPositiveButton(getString(R.string.dialog_retry), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        	fillListWithItems();
                         }
                     })
                     .setNegativeButton(getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                         public void onClick(DialogInterface dialog, int id) {
                        	 finish();
                         }
                     }).create().show();					
				}
			}
			// Reset after every completed run so a cancelled state cannot leak into the next fill.
			fillingListTaskCancelled = false;
		}
	}
	
	/**
	 * Snapshots the rows and ads into new lists owned by the adapter, so a later fill that clears
	 * or replaces the shared lists does not change the views already shown.
	 */
	void setListViewAdapter() {
		if(listOfItemsWithAds != null && listOfItemsWithAds.size() > 0) {
			if(localListOfItemsWithAds != null) {
				localListOfItemsWithAds.clear();
				localListOfItemsWithAds = null;
			}
			localListOfItemsWithAds = new ArrayList<ListItem>();
			localListOfItemsWithAds.addAll(listOfItemsWithAds);
			

            if(localNativeAdsList != null){
                localNativeAdsList.clear();
                localNativeAdsList = null;
            }
            localNativeAdsList = new ArrayList<UnifiedNativeAd>();
			if(nativeAds != null && nativeAds.size() > 0) {
				localNativeAdsList = new ArrayList<UnifiedNativeAd>();
				localNativeAdsList.addAll(nativeAds);
			}
			
			// A new adapter is set on every successful fill, which resets the list to its first
			// row.
			listOfItems.setAdapter(new WallPapersAdapter(localListOfItemsWithAds, localNativeAdsList));
		}
		// Fills stay blocked for another 500 ms after the adapter is set, and the loading dialog
		// closes then; ad callbacks during that window are retried by initNativeAds' timer.
		new CountDownTimer(500, 100) {
			public void onTick(long millisUntilFinished) {}
			public void onFinish() {
				fillingListOnCreateStarted = false;
				if(loading != null && loading.isShowing())
					loading.hide();
			}
		}.start();
	}
	
	/**
	 * Turns row items into views: REGULAR rows become two thumbnails loaded with Universal Image
	 * Loader, NATIVE_AD rows become a UnifiedNativeAdView bound to one of the copied ads.
	 */
	private class WallPapersAdapter extends BaseAdapter {
		/**
		 * With zero duration and fillAfter, each animation sets a fixed alpha at once and keeps it
		 * after it ends.
		 */
		AlphaAnimation alpha_85               = new AlphaAnimation(0.85F, 0.85F);
		AlphaAnimation alpha_90               = new AlphaAnimation(0.9F, 0.9F);
		AlphaAnimation alpha_70               = new AlphaAnimation(0.7F, 0.7F);
		int prev                              = 0;
		/**
		 * Index into localListOfNativeAds for the ad row being bound; it keeps its last value when
		 * an item has no index map.
		 */
		int nativeAdIndexCounter              = 0;

		/**
		 * All callbacks are empty; the listener is passed to displayImage without adding
		 * behaviour.
		 */
		ImageLoadingListener imageLoadingListener = new ImageLoadingListener() {
			@Override
			public void onLoadingStarted(final String imageUri, View view) {}
			
			@Override
			public void onLoadingFailed(final String imageUri, View view, final FailReason failReason) {}
			
			@Override
			public void onLoadingComplete(final String imageUri, View view, final Bitmap loadedImage) {}
			
			@Override
			public void onLoadingCancelled(final String imageUri, final View view) {}
		};

		LayoutInflater inflater = LayoutInflater.from(MainActivity.this.getApplicationContext());

		DisplayImageOptions options;

		ArrayList<ListItem>           listOfWallpapers;
    	ArrayList<UnifiedNativeAd>    localListOfNativeAds;
    	
    	WallPapersAdapter(final ArrayList<ListItem> listOfWallpapers, final ArrayList<UnifiedNativeAd> localListOfNativeAds) {
    		// On API 16 and lower, bitmaps are not cached in memory; in both branches RGB_565
    		// stores two bytes per pixel instead of four, and EXACTLY scales each image to its
    		// target view size.
    		if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
    			options = new DisplayImageOptions.Builder()
        		.showImageOnLoading(R.drawable.no_picture)
        		.showImageForEmptyUri(R.drawable.no_picture)
        		.showImageOnFail(R.drawable.no_picture)
        		.cacheInMemory(false)
        		.considerExifParams(true)
        		.bitmapConfig(Bitmap.Config.RGB_565)
        		.imageScaleType(ImageScaleType.EXACTLY)
        		.build();
    		} else {
    			options = new DisplayImageOptions.Builder()
        		.showImageOnLoading(R.drawable.no_picture)
        		.showImageForEmptyUri(R.drawable.no_picture)
        		.showImageOnFail(R.drawable.no_picture)
        		.cacheInMemory(true)
        		.considerExifParams(true)
        		.bitmapConfig(Bitmap.Config.RGB_565)
        		.imageScaleType(ImageScaleType.EXACTLY)
        		.build();
    		}
    		this.listOfWallpapers           = listOfWallpapers;
    		this.localListOfNativeAds       = localListOfNativeAds;

			alpha_70.setDuration(0);
			alpha_70.setFillAfter(true);
			alpha_85.setDuration(0);
			alpha_85.setFillAfter(true);
			alpha_90.setDuration(0);
			alpha_90.setFillAfter(true);
    	}
    	
		@Override
		public int getCount() {
			return listOfWallpapers.size();
		}

		@Override
		public Object getItem(final int position) {
			// Returns null for every row; callers use the position instead of an item.
			return null;
		}

		@Override
		public long getItemId(final int position) {
			return position;
		}
		
		@Override
		public int getViewTypeCount() {
			// View type values must lie in the range from 0 to count minus 1, so the types 1 and 2
			// from getItemViewType need a count of at least 3.
			return 3;
		}
		
		@Override
		public int getItemViewType(final int position) {
			if(listOfWallpapers.get(position).type == ListItem.Type.REGULAR)
				return 1;
			else
				return 2;
		}

    	/**
    	 * Samples the single centre pixel; for a 100 by 50 bitmap that is pixel (50, 25).
    	 */
    	public int getDominantColor(final Bitmap bitmap) {       
    		return bitmap.getPixel(bitmap.getWidth()/2,bitmap.getHeight()/2);
    	}

		/**
		 * Recycles views through tagged holders; each row is sized to the full screen width and a
		 * third of the screen height.
		 */
		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			int type = getItemViewType(position);
			RegularItemHolder regularItemHolder;
			NativeAdItemHolder nativeAdItemHolder;
			if(type == 1) {
				// convertView is reused only for rows of the same view type, so the holder cast
				// matches the layout that was inflated.
				if(convertView == null) {
					regularItemHolder = new RegularItemHolder();
					convertView       = inflater.inflate(R.layout.regular_list_item, parent, false);
					regularItemHolder.imgLeft            = (ImageView) convertView.findViewById(R.id.imgLeft);
					regularItemHolder.imgRight           = (ImageView) convertView.findViewById(R.id.imgRight);
					convertView.setTag(regularItemHolder);
				} else {
					regularItemHolder       = (RegularItemHolder) convertView.getTag();
				}	
				
				/**
				 * Tag each image with its wallpaper index and load its thumbnail;
				 * images without a valid index are hidden.
				 */
				
				regularItemHolder.imgLeft.setVisibility(View.VISIBLE);
				regularItemHolder.imgRight.setVisibility(View.VISIBLE);
				
				// Visibility and scale type are reset on every bind because a recycled view may
				// carry the state of the row it showed before.
				regularItemHolder.imgLeft.setScaleType(ScaleType.CENTER_CROP);
				regularItemHolder.imgRight.setScaleType(ScaleType.CENTER_CROP);
				
				// The tag is the wallpaper index that onClick sends to the editor as
				// positionInGrid.
				if(listOfWallpapers.get(position).arrayOfWallpaperIndexes != null && listOfWallpapers.get(position).arrayOfWallpaperIndexes.size() >= 1 && listOfWallpapers.get(position).arrayOfWallpaperIndexes.get(0) < UIApplication.listOfParsedWallpaperItems.size())
					regularItemHolder.imgLeft.setTag(listOfWallpapers.get(position).arrayOfWallpaperIndexes.get(0));
				if(listOfWallpapers.get(position).arrayOfWallpaperIndexes != null && listOfWallpapers.get(position).arrayOfWallpaperIndexes.size() == 2 && listOfWallpapers.get(position).arrayOfWallpaperIndexes.get(1) < UIApplication.listOfParsedWallpaperItems.size())
					regularItemHolder.imgRight.setTag(listOfWallpapers.get(position).arrayOfWallpaperIndexes.get(1));
				
				// Out-of-range indexes, such as those past the end of the parsed list, leave the
				// image invisible instead of loading a thumbnail.
				if(listOfWallpapers.get(position).arrayOfWallpaperIndexes.size() >= 1 && listOfWallpapers.get(position).arrayOfWallpaperIndexes.get(0) >=0 && listOfWallpapers.get(position).arrayOfWallpaperIndexes.get(0) < UIApplication.listOfParsedWallpaperItems.size())
					ImageLoader.getInstance().displayImage(UIApplication.listOfParsedWallpaperItems.get(listOfWallpapers.get(position).arrayOfWallpaperIndexes.get(0)).thumbNailURL, regularItemHolder.imgLeft, options, imageLoadingListener);
				else
					regularItemHolder.imgLeft.setVisibility(View.INVISIBLE);
				
				if(listOfWallpapers.get(position).arrayOfWallpaperIndexes.size() >= 2 && listOfWallpapers.get(position).arrayOfWallpaperIndexes.get(1) > 0 && listOfWallpapers.get(position).arrayOfWallpaperIndexes.get(1) < UIApplication.listOfParsedWallpaperItems.size())
					ImageLoader.getInstance().displayImage(UIApplication.listOfParsedWallpaperItems.get(listOfWallpapers.get(position).arrayOfWallpaperIndexes.get(1)).thumbNailURL, regularItemHolder.imgRight, options, imageLoadingListener);
				else
					regularItemHolder.imgRight.setVisibility(View.INVISIBLE);

				// Both images share the activity as listener; onClick tells them apart from the
				// buttons by their tag.
				regularItemHolder.imgLeft.setOnClickListener(MainActivity.this);
				regularItemHolder.imgRight.setOnClickListener(MainActivity.this);
			} else if(type == 2) {
				if(convertView == null) {
					nativeAdItemHolder = new NativeAdItemHolder();
					// The layout id is read from the map stored when the row was built, keyed by
					// this row's position.
					convertView        = inflater.inflate(listOfWallpapers.get(position).mapOfNativeAdLayoutAlign.get(position), parent, false);
					nativeAdItemHolder.nativeAdTitle      =  (TextView)     convertView.findViewById(R.id.nativeAdTitle);
					nativeAdItemHolder.nativeAdIcon       = (ImageView)     convertView.findViewById(R.id.nativeAdIcon);
					nativeAdItemHolder.nativeAdCover      =  (MediaView)    convertView.findViewById(R.id.nativeCover);
					nativeAdItemHolder.nativeAdButton     =  (TextView)     convertView.findViewById(R.id.nativeAdButton);
					nativeAdItemHolder.rlNativeAdHolder   = (UnifiedNativeAdView)  convertView.findViewById(R.id.rlNativeAdRoot);
					convertView.setTag(nativeAdItemHolder);
				} else {
					nativeAdItemHolder = (NativeAdItemHolder) convertView.getTag();
				}	
				
				if(listOfWallpapers.get(position).mapOfNativeAdIndexInOriginList != null)
					nativeAdIndexCounter = listOfWallpapers.get(position).mapOfNativeAdIndexInOriginList.get(position);
				// The copied ad list keeps the same order as nativeAds, so the index stored during
				// the fill picks the same ad.
				UnifiedNativeAd nad = localListOfNativeAds.get(nativeAdIndexCounter);
				
				nativeAdItemHolder.nativeAdTitle.setText(nad.getHeadline());
				nativeAdItemHolder.nativeAdButton.setText(nad.getCallToAction());
				// The asset views are registered with the ad view before setNativeAd, so the ad
				// SDK knows which views show the headline, icon, media and call to action.
				nativeAdItemHolder.rlNativeAdHolder.setHeadlineView(nativeAdItemHolder.nativeAdTitle);
				nativeAdItemHolder.rlNativeAdHolder.setIconView(nativeAdItemHolder.nativeAdIcon);
				nativeAdItemHolder.rlNativeAdHolder.setMediaView(nativeAdItemHolder.nativeAdCover);
				if(nad.getIcon() != null) {
					((ImageView) nativeAdItemHolder.rlNativeAdHolder.getIconView()).setImageDrawable(nad.getIcon().getDrawable());
				}
				nativeAdItemHolder.rlNativeAdHolder.setCallToActionView(nativeAdItemHolder.nativeAdButton);
				nativeAdItemHolder.rlNativeAdHolder.setNativeAd(nad);
			}	
			int w = UIApplication.screenWidth;
			// Height is rounded up; a screen 1000 pixels tall gives rows of 334 pixels.
			int h = (int)Math.ceil(((double) UIApplication.screenHeight)/3);
			convertView.setLayoutParams(new AbsListView.LayoutParams(w, h));			
			return convertView;
		}
    
    }
	
	/**
	 * Caches the two image views of a regular row so findViewById runs only on inflation.
	 */
	class RegularItemHolder {
		ImageView imgLeft;
		ImageView imgRight;
	}
	
	class NativeAdItemHolder {
		TextView        nativeAdTitle;
		MediaView       nativeAdCover;
		ImageView       nativeAdIcon;
		TextView        nativeAdButton;
		UnifiedNativeAdView rlNativeAdHolder;
	}	

	/**
	 * Asks a camera app to write its photo into the file from Utils.getStoreFile; imagePath
	 * remembers that file for saveToStorage after the result comes back.
	 */
	public void startCamera() {
		Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		File file = Utils.getStoreFile(getApplicationContext());

		// An existing file is deleted and recreated empty, so the previous photo is not left
		// behind if the capture is abandoned.
		if (file != null && file.exists()) {
			// delete it
			try {
				if (file.delete())
					file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// An empty VM policy disables the file Uri exposure check, so passing a file Uri in
		// EXTRA_OUTPUT does not throw FileUriExposedException on API 24 and later.
		StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
		StrictMode.setVmPolicy(builder.build());

		imagePath = file.getAbsolutePath();
		i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		try {
			// If no app can take the picture, the exception is caught and a toast is shown
			// instead.
			startActivityForResult(i, REQUEST_CODE_CAMERA);
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), getString(R.string.camera_activity_error), Toast.LENGTH_SHORT).show();
		}

	}

	public void openGallery() {
		Intent galleryIntent = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

		// setType clears the data Uri set by the constructor, leaving a pick intent filtered only
		// by the image MIME type.
		galleryIntent.setType("image/*");

		try {
			// Request code 1 matches the gallery case in onActivityResult.
			startActivityForResult(galleryIntent, 1);
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), getString(R.string.gallery_activity_error), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Handles the camera and gallery buttons and the grid thumbnails; on API 23 and later both
	 * buttons first need storage permission.
	 */
	public void onClick(final View v) {		
		if (v.getId() == R.id.camera_btn) {
			final boolean hasCamera = hasCamera(getApplicationContext());
			if (hasCamera) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					if (!checkIfAlreadyhavePermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
						requestForCameraPermission();
						// isCamera is set right after the request; the result arrives later, so
						// onRequestPermissionsResult sees it in time.
						isCamera = true;
					} else {
						startCamera();
					}
				} else {
					startCamera();
				}
			} else {
				Toast.makeText(getApplicationContext(),
						getString(R.string.noCamera), Toast.LENGTH_SHORT).show();
			}

		} else if (v.getId() == R.id.gallery_btn) {
			String storageState = Environment.getExternalStorageState();
			// The gallery opens only with mounted external storage; otherwise the dialog shows the
			// current storage state.
			if (storageState.equals(Environment.MEDIA_MOUNTED)) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					if (!checkIfAlreadyhavePermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
						requestForSpecificPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_CODE_GALLERY);
						isCamera = false;
					} else {
						openGallery();
					}

				} else {
					openGallery();
				}
			} else {
				new AlertDialog.Builder(this)
						.setMessage(
								getString(R.string.external_storage_message)
										+ storageState)
						.setCancelable(true)
						.setPositiveButton(getString(R.string.txt_ok), null)
						.create().show();
			}

		}
		// ImageButton extends ImageView, so the buttons reach this check too and pass only if they
		// carry a tag.
		if (v instanceof ImageView && v.getTag() != null) {
			if(cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected()) {
				// Further taps are ignored for one second after opening the editor, so rapid taps
				// do not start it twice.
				if(!itemAlreadyClicked) {
					itemAlreadyClicked     = true;
					Intent intent          = new Intent(this, ImageSliderEditorActivity.class);
					intent.putExtra("positionInGrid", ((Integer) v.getTag()).intValue());
					startActivity(intent);
					new android.os.CountDownTimer(1000, 100) {
						public void onTick(long millisUntilFinished) {}
						public void onFinish() {
							itemAlreadyClicked = false;
						}
					}.start();
				}	
			} else {
				// Here retry only closes the dialog; the user must tap the thumbnail again.
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setMessage(getString(R.string.no_internet_msg));
				// Add action buttons
				alert.setPositiveButton(getString(R.string.dialog_retry), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {}
				})
				.setNegativeButton(getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						finish();
					}
				});
				alert.create().show();
			}
		}
	}
	
	String imagePath;
	/**
	 * Opens the editor on the captured file, passing its path, a file Uri for it and the request
	 * code; the camera path passes 0 here while the gallery path passes 1.
	 */
	public void saveToStorage(int requestCode){
		try {
			Uri contentUri = Uri.fromFile(new File(imagePath));
			
			Intent intent = new Intent(this, ImageSliderEditorActivity.class);
            intent.putExtra("imagePath", imagePath);
            intent.putExtra("requestCode", requestCode);
            intent.putExtra("contentUri", contentUri);
            startActivity(intent);
	    } catch (Exception e)
	    {
	        Toast.makeText(this, getString(R.string.loading_captured_image_error), Toast.LENGTH_LONG).show();
	        e.printStackTrace();
	    }		
	}

	/**
	 * Shares the value 0 with no other request; the gallery uses 1 and the permission requests use
	 * 101.
	 */
	private static final int REQUEST_CODE_CAMERA = 0;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed picks and captures are ignored, with no message.
		if(resultCode == Activity.RESULT_OK)
		{
			switch (requestCode){
				case REQUEST_CODE_CAMERA: {
					UIApplication.isEditMode = true;//to indicate the editing mode
					
					// Without the permission, a new request is made; on grant,
					// onRequestPermissionsResult starts the camera again when isCamera is true.
					if (checkIfAlreadyhavePermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
						saveToStorage(requestCode);
					} 
					else {
						requestForCameraPermission();
					}
					break;
				}
				case 1:
					UIApplication.isEditMode = true;//to indicate the editing mode
					
					// data is the intent the picker returned; its Uri is resolved to a file path
					// before the editor opens.
					this.chosenImageUri = data.getData();
					
					try {
						this.imagePath = getPath(this.chosenImageUri);
						
						// A path containing "http" is treated as a remote image and rejected; a
						// null path throws inside the check and reaches the catch, which shows the
						// same toast.
						if(!checkIfImageIsURL(imagePath)) {
				            final Intent intent = new Intent(this, ImageSliderEditorActivity.class);
				            intent.putExtra("imagePath", imagePath);
				            intent.putExtra("requestCode", requestCode);
				            intent.putExtra("contentUri", this.chosenImageUri);
				            startActivity(intent);					
						} else {
					        Toast.makeText(this, getString(R.string.read_from_gallery_failed), Toast.LENGTH_LONG).show();
						}	
					} catch(final Exception e) {
						e.printStackTrace();
						Toast.makeText(this, getString(R.string.read_from_gallery_failed), Toast.LENGTH_LONG).show();
					}
					break;
			}
		}
	}

	/**
	 * Records which action asked for storage permission, since both requests share one request
	 * code.
	 */
	boolean isCamera;

	private boolean checkIfAlreadyhavePermission(String permission) {
		int result = ContextCompat.checkSelfPermission(this, permission);
		if (result == PackageManager.PERMISSION_GRANTED) {
			return true;
		} else {
			return false;
		}
	}

    /**
     * Despite its name, this requests storage permission, the only permission the camera path
     * checks.
     */
    private void requestForCameraPermission(){
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_GALLERY);
    }

    private void requestForSpecificPermission(String permission,int requestCode) {
        ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_GALLERY:
                // On denial, a dialog explains why and offers to ask again, re-requesting for the
                // camera or the gallery according to isCamera.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (isCamera) {
                        startCamera();
                    } else {
                        openGallery();
                    }
                } else {
                    showPermissionDialog("Storage permission is required to load your photos. \n\n Would you like to allow this permission?");
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

    /**
     * Its Yes button repeats the permission request for whichever action isCamera marks; No just
     * closes it.
     */
    public void showPermissionDialog(final String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Permission denied");
        builder.setMessage(message);
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface finish, int which) {
                if (isCamera) {
                    requestForCameraPermission();
                } else {
                    requestForSpecificPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,REQUEST_CODE_GALLERY);
                }
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

	/**
	 * Reads the DATA column of the first row for the Uri; the cursor comes from managedQuery, so
	 * the activity manages its lifecycle.
	 */
	public String getPath(final Uri uri) {
	    String[] projection = { MediaStore.Images.Media.DATA };
	    Cursor cursor = managedQuery(uri, projection, null, null, null);
	    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	    cursor.moveToFirst();
	    return cursor.getString(column_index);
	}
	
	/**
	 * Any path containing "http" anywhere counts as a URL.
	 */
	public static boolean checkIfImageIsURL(final String arg) {
		return arg.contains("http");
	}	
	@Override
	public void nativeLoaded() {
		// Marks ads as loaded before initNativeAds so a later connectivity retry does not start a
		// fill without ads; the banner is added whether the fill starts or not.
		nativeAdsLoaded = true;
		initNativeAds();
		AdHelper.getInstance(this).addAdMobBanner(rlAdViewHolder);
	}
	/**
	 * Failed native ads still get a banner; the grid stays as filled without ads.
	 */
	@Override
	public void nativeFailed() {
		AdHelper.getInstance(this).addAdMobBanner(rlAdViewHolder);
	}

	TextView privacyPolicyTextView;

	/**
	 * Underlines the privacy text and makes a tap on it open the consent dialog.
	 */
	private void adjustPrivacyPolicyText()
	{
		privacyPolicyTextView = (TextView) findViewById(R.id.privacyPolicyTextView);
		privacyPolicyTextView.setPaintFlags(privacyPolicyTextView.getPaintFlags()
				| Paint.UNDERLINE_TEXT_FLAG);
		privacyPolicyTextView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View view)
			{
				new ConsentAds(MainActivity.this).showMyConsentDialog(true);
			}
		});
	}

	/**
	 * A consent change finishes this screen and restarts StartActivity with a fade, so the flow
	 * runs again under the new consent.
	 */
	@Override
	public void consentUpdated() {
		finish();
		startActivity(new Intent(this, StartActivity.class));
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
}
