/*
 * Full-screen pager that shows wallpaper images, either the shared online list (requestCode -1) or
 * one local file from the intent (requestCode 0 or above), and lets the user toggle an edit mode
 * and pick a frame overlay. Tapping set or share goes through handleSetOrShare and
 * startCreateWPBitmapTaskBasedOnAPI to CreateWPBitmapTask. That task renders image plus frame into
 * the shared resultBitmap and frameBitmap fields off the main thread and saves a JPEG. Its
 * onPostExecute hands the file Uri to handleIntentByAction, which opens a set-as chooser or a
 * share chooser; their results come back to onActivityResult as codes 2 and 3. State shared across
 * calls lives in static fields (the cancel flag, currFrameIndex) and in UIApplication (edit mode,
 * tutorial flags, frame resources).
 */
package com.symelin;

import adapter.ImageSliderEditorAdapter;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import customComponents.CustomAdHolder;
import customComponents.PhotoSortrView;
import customComponents.VerticalViewPager;
import customComponents.ViewPager;

import helper.ImageHelper;
import helper.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import models.WallpaperItem;

import start.AdHelper;

/**
 * Besides button clicks, it receives image-state callbacks from ImageSliderEditorAdapter, single
 * and double taps from the custom view, and page changes from the vertical frame pager, which pick
 * the frame index.
 */
public class ImageSliderEditorActivity extends Activity implements View.OnClickListener,
		ImageSliderEditorAdapter.IOnImageStateChanged, ICustomViewTapDetector, VerticalViewPager.OnPageChangeListener
{
	TextView txtImageURLTitle, txtImageURL, txtDisplayURL, txtDisplayURLTitle, txtImageInfoTitle;
	RelativeLayout rlButtons, rlInfoHolder, rlContent, rlAdViewHolder, rlTutorial;
	ImageView btnEdit, btnDone, btnInfo, btnShare, btnSetLWP, imgSecondTutorial;
	ViewPager viewPager;
	CreateWPBitmapTask createWPBitmapTask;
	PhotoSortrView photoSortrView;
	/**
	 * Set by the progress dialog's cancel listener and polled between steps of doInBackground. It
	 * is reset to false in onCancelled and at the end of onPostExecute, so the next task starts
	 * clear.
	 */
	public static boolean cancelcreateWPBitmapTask;
	/**
	 * currFrameIndex indexes UIApplication.arrayOfFrames and is written by onPageSelected.
	 * adViewHolderHeight is subtracted from the screen height when the render falls back to screen
	 * size.
	 */
	public static int adViewHolderHeight, currFrameIndex;
	/**
	 * Written by the render task on its worker thread and released either in onPostExecute or in
	 * onStop when finishing.
	 */
	Bitmap resultBitmap, frameBitmap;
	/**
	 * requestCode comes from the intent: -1 means the online list, 1 a file at imagePath, 0 a
	 * camera capture. positionInGrid is the page opened first.
	 */
	int requestCode, desiredHeight, desiredWidth, positionInGrid, previouspagenumber, showTutorialCounter = 0;
	/**
	 * Delay before the frame pagers of all pages are aligned; onCreate replaces the default based
	 * on screen size.
	 */
	int delaySettingVerticalPagersIndexInMillisec = 500;
	/**
	 * Pager positions index this list directly, so it must hold exactly one item per page.
	 */
	ArrayList<WallpaperItem> localListOfParsedWallpaperItems;
	ProgressDialog wpDownloadProgress;
	ImageSliderEditorAdapter customAdapter;
	String imagePath;
	LinearLayout llFirstTutorial;
	NetworkInfo netInfo;
	ConnectivityManager cm;
	/**
	 * Bound to the main looper so the posted runnable may touch views.
	 */
	final Handler handler = new Handler(Looper.getMainLooper());
	// Moves every page's frame pager to the currently selected frame
	final Runnable runnable = new Runnable() 
	{
		@Override
		public void run() 
		{
			for (int i = 0; i < viewPager.getChildCount(); i++) 
			{
				RelativeLayout temp = (RelativeLayout) viewPager.getChildAt(i);
				// Each page layout is expected to hold its frame pager as child 4; pages without
				// one there are skipped.
				if(temp.getChildAt(4) instanceof VerticalViewPager)
				{
					VerticalViewPager current = (VerticalViewPager) temp.getChildAt(4);
					// Jumps without animation, then populate builds the pages around the new index
					// so the frame is drawn at once.
					current.scrollToItem(currFrameIndex, false, 0, false);
					current.populate(currFrameIndex);
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_full_screen_image_slider);
	
		// Hardware acceleration is requested for the window so the pager and overlays draw on the
		// GPU.
		getWindow().setFlags(LayoutParams.FLAG_HARDWARE_ACCELERATED,LayoutParams.FLAG_HARDWARE_ACCELERATED);
		Utils.darkSoftKey(ImageSliderEditorActivity.this);
		// init must run first, because it assigns rlAdViewHolder, which the banner is added to,
		// and builds customAdapter.
		init();
		AdHelper.getInstance(this).addAdMobBanner(rlAdViewHolder);
       
		// Screens under 7 inches wait 500 ms and larger ones 800 ms before the frame pagers are
		// realigned.
		delaySettingVerticalPagersIndexInMillisec = Utils.getScreenSizeInInches(getApplicationContext()) < 7 ? 500 : 800;

		viewPager.setAdapter(customAdapter);
		// Opens the pager at the item the caller tapped; an index past the end is clamped by the
		// pager.
		viewPager.setCurrentItem(positionInGrid);
	}

	/**
	 * Reads the intent extras, builds the page list and adapter, binds views and listeners,
	 * prepares the progress dialog, and sets the initial button, info and tutorial state.
	 */
	void init()
	{
		
		cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE); 
		Intent intent = getIntent();
		positionInGrid = intent.getIntExtra("positionInGrid", 0);
		requestCode = intent.getIntExtra("requestCode", -1);
		imagePath = intent.getStringExtra("imagePath");
		

		viewPager = (ViewPager) findViewById(R.id.pager);
		localListOfParsedWallpaperItems = new ArrayList<WallpaperItem>();
		// An adapter and page listener are only created when the online list has items or a local
		// image was passed; otherwise customAdapter stays null.
		if ((requestCode == -1 && UIApplication.listOfParsedWallpaperItems != null && UIApplication.listOfParsedWallpaperItems.size() > 0) || requestCode > -1) 
		{
			if (requestCode == -1 && UIApplication.listOfParsedWallpaperItems != null && UIApplication.listOfParsedWallpaperItems.size() > 0) 
			{
				localListOfParsedWallpaperItems.addAll(UIApplication.listOfParsedWallpaperItems);
				customAdapter = new ImageSliderEditorAdapter(this, localListOfParsedWallpaperItems, requestCode);
			} else 
			{
				customAdapter = new ImageSliderEditorAdapter(this,localListOfParsedWallpaperItems = new ArrayList<WallpaperItem>() 
				{
					{
						add(new WallpaperItem(123332, "file:///" + imagePath, "", ""));
					};
				}, requestCode);
			}

			// Every page selection may show an interstitial, and while online pages scroll the
			// buttons are hidden until a tap brings them back.
			viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
			{
				@Override
				public void onPageSelected(int arg0)
				{
					AdHelper.getInstance(ImageSliderEditorActivity.this).showInterstitalForActionName("onSwipe");					
				}
				
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) 
				{
					if(ImageSliderEditorActivity.this.requestCode == -1)
						hideButtons();
				}
				
				@Override
				public void onPageScrollStateChanged(int arg0)
				{ }
			});
		}

		txtImageInfoTitle = (TextView) findViewById(R.id.txtImageInfoTitle);
		txtImageURL = (TextView) findViewById(R.id.txtImageURL);
		txtImageURLTitle = (TextView) findViewById(R.id.txtImageURLTitle);
		txtDisplayURL = (TextView) findViewById(R.id.txtDisplayURL);
		txtDisplayURLTitle = (TextView) findViewById(R.id.txtDisplayURLTitle);
		llFirstTutorial = (LinearLayout) findViewById(R.id.llFirstTutorial);
        imgSecondTutorial = (ImageView) findViewById(R.id.imgSecondTutorial);

		btnEdit = (ImageView) findViewById(R.id.btnEdit);
		btnEdit.setOnClickListener(this);

		btnDone = (ImageView) findViewById(R.id.btnDone);
		btnDone.setOnClickListener(this);

		btnInfo = (ImageView) findViewById(R.id.btnInfo);
		btnInfo.setOnClickListener(this);

		btnShare = (ImageView) findViewById(R.id.btnShare);
		btnShare.setOnClickListener(this);

		btnSetLWP = (ImageView) findViewById(R.id.btnSetLWP);
		btnSetLWP.setOnClickListener(this);

		rlInfoHolder = (RelativeLayout) findViewById(R.id.rlInfoHolder);
		rlInfoHolder.setOnClickListener(this);
		
		rlTutorial = (RelativeLayout) findViewById(R.id.rlTutorial);
		rlTutorial.setOnClickListener(this);

		rlButtons = (RelativeLayout) findViewById(R.id.rlButtons);
		rlContent = (RelativeLayout) findViewById(R.id.rlContent);
		rlAdViewHolder = (CustomAdHolder) findViewById(R.id.rlAdViewHolder);
		
		// An alpha animation from 0.6 to 0.6 with zero duration and fill-after leaves both overlay
		// backgrounds held at 60 percent opacity.
		AlphaAnimation aa = new AlphaAnimation(0.6f, 0.6f);
		aa.setDuration(0);
		aa.setFillAfter(true);
		findViewById(R.id.imgInfoBackground).startAnimation(aa);
		findViewById(R.id.imgTutorialBackground).startAnimation(aa);

		// This runs before onCreate sets the adapter, so handleSetOrShare and onPreExecute look
		// the current page up again by its Integer position tag.
		photoSortrView = (PhotoSortrView) viewPager.findViewWithTag(viewPager.getCurrentItem());
		
		wpDownloadProgress = new ProgressDialog(this);
		wpDownloadProgress.setCanceledOnTouchOutside(false);
		wpDownloadProgress.setMessage(getString(R.string.loading_msg));
		// Cancelling sets the static flag as well as calling cancel, because doInBackground checks
		// the flag between its drawing steps.
		wpDownloadProgress.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				if (createWPBitmapTask != null && !createWPBitmapTask.isCancelled())
				{
					ImageSliderEditorActivity.cancelcreateWPBitmapTask = true;
					createWPBitmapTask.cancel(true);
				}
			}
		});

		// Online images start with buttons hidden; a local image restores the edit mode saved in
		// UIApplication.
		if(requestCode == -1)
			hideButtons();
		else
			setEditMode(UIApplication.isEditMode);
			
		// The platform's desired wallpaper size is kept here; the render in doInBackground uses
		// its own locals of the same names.
		WallpaperManager wpm = WallpaperManager.getInstance(getApplicationContext());
		desiredWidth = wpm.getDesiredMinimumWidth();
		desiredHeight = wpm.getDesiredMinimumHeight();
		
		setInfoScreenInfoText();
		
		// Online mode offers the first tutorial and local mode the second; each shows at most once
		// because checkForTutorial sets its flag.
		if(requestCode == -1)
			checkForTutorial(1);
		else
			checkForTutorial(2);
	}
	
	void setInfoScreenInfoText()
	{
		// Online info text is set whenever an item is loaded. requestCode 1 shows the file path
		// alone, and 0 shows a fixed camera caption.
		if (requestCode == -1 && localListOfParsedWallpaperItems != null && localListOfParsedWallpaperItems.size() > 0)
		{
			// The current pager position indexes the list, so the info shown is always that of the
			// visible page.
			WallpaperItem wpItem = localListOfParsedWallpaperItems.get(viewPager.getCurrentItem());
			txtImageURL.setText(wpItem.mediaURL);
			txtDisplayURL.setText(wpItem.displayURL);
		} else if(requestCode == 1)
		{
			txtImageURL.setText(imagePath);
			txtImageURLTitle.setVisibility(View.GONE);
			txtDisplayURL.setVisibility(View.GONE);
			txtDisplayURLTitle.setVisibility(View.GONE);
		}
		else if(requestCode == 0)
		{
			txtDisplayURLTitle.setVisibility(View.GONE);
			txtImageURL.setText(getString(R.string.camera_captured_img));
			txtImageURLTitle.setVisibility(View.GONE);
		}
	}

	/**
	 * Writes the global flag first, so single taps and adapter callbacks later reapply the same
	 * mode. Edit mode hides the action row and edit button and shows done; view mode does the
	 * reverse.
	 */
	void setEditMode(boolean isEditMode)
	{
		UIApplication.isEditMode = isEditMode;
		if (UIApplication.isEditMode)
		{
			rlButtons.setVisibility(View.GONE);
			btnEdit.setVisibility(View.GONE);
			btnDone.setVisibility(View.VISIBLE);
		} else
		{
			btnEdit.setVisibility(View.VISIBLE);
			rlButtons.setVisibility(View.VISIBLE);
			btnDone.setVisibility(View.GONE);
		}
	}

	/**
	 * Only acts while the action row is visible, so repeated scroll callbacks cost nothing after
	 * the first. The done button is hidden too, even in edit mode.
	 */
	public void hideButtons()
	{
		if (rlButtons.getVisibility() == View.VISIBLE)
		{
			rlButtons.setVisibility(View.GONE);
			btnEdit.setVisibility(View.GONE);
			btnDone.setVisibility(View.GONE);
		}
	}

	/**
	 * The flag is set before the overlay is shown, so each tutorial appears once per process; both
	 * share rlTutorial, which a click or back press dismisses.
	 */
	void checkForTutorial(int tutorialNumber)
	{
		if(tutorialNumber == 1 && !UIApplication.firstTutorialShowed)
		{
			UIApplication.firstTutorialShowed = true;
			llFirstTutorial.setVisibility(View.VISIBLE);
			imgSecondTutorial.setVisibility(View.GONE);
			rlTutorial.setVisibility(View.VISIBLE);
		}
		else if(tutorialNumber == 2 && !UIApplication.secondTutorialShowed)
		{
			UIApplication.secondTutorialShowed = true;
			llFirstTutorial.setVisibility(View.GONE);
			imgSecondTutorial.setVisibility(View.VISIBLE);
			rlTutorial.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Code 2 comes from the set-as chooser and 3 from the share chooser; the interstitial follows
	 * whatever the result code. The parameter hides the requestCode field.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) 
	{ 
		super.onActivityResult(requestCode, resultCode, intent);
		if(requestCode == 2)
			AdHelper.getInstance(ImageSliderEditorActivity.this).showInterstitalForActionName("onSaveSet");
		else if(requestCode == 3)
			AdHelper.getInstance(ImageSliderEditorActivity.this).showInterstitalForActionName("onShare");
	}
	
	public void onResume()
	{
		super.onResume();
		// Reloads ads each time the activity returns to the foreground.
		AdHelper.getInstance(this).onReload(AdHelper.ACTION_AD_ONLY);
	}

	public void onStop()
	{
		// Bitmaps are released only when finishing, because a stopped activity that comes back
		// still uses them. A render still running draws into them, and its onPostExecute
		// releases them instead.
		if (isFinishing())
		{
			// Edit mode is cleared so the next launch starts in view mode.
			UIApplication.isEditMode = false;
			if (createWPBitmapTask == null || createWPBitmapTask.getStatus() == AsyncTask.Status.FINISHED)
			{
				if(resultBitmap != null)
					resultBitmap.recycle();
				if(frameBitmap != null)
					frameBitmap.recycle();
				frameBitmap = null;
				resultBitmap = null;
			}
		}
		// Ad cleanup runs on every stop, before the platform's onStop.
		AdHelper.getInstance(this).onStop();
		super.onStop();
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.btnDone:
			setEditMode(false);
			break;
		// Entering edit mode is where the second tutorial is offered.
		case R.id.btnEdit:
			setEditMode(true);
			checkForTutorial(2);
			break;
		case R.id.btnInfo:
			// The text is refreshed first because the current page may have changed since the last
			// display.
			setInfoScreenInfoText();
			rlInfoHolder.setVisibility(View.VISIBLE);
			break;
		case R.id.btnSetLWP:
			this.handleSetOrShare("save_and_crop");
			break;
		case R.id.btnShare:
			this.handleSetOrShare("share");
			break;
		// A tap anywhere on the info overlay closes it.
		case R.id.rlInfoHolder:
			rlInfoHolder.setVisibility(View.GONE);
			break;
		case R.id.rlTutorial:
			rlTutorial.setVisibility(View.GONE);
			break;
		}
	}
	
	void handleSetOrShare(String strAction)
	{
		// Connectivity is read at tap time, not at startup, so a network change since launch is
		// seen.
		netInfo = cm.getActiveNetworkInfo();
		// Refreshed because the current page may differ from the one looked up earlier.
		photoSortrView = (PhotoSortrView) viewPager.findViewWithTag(viewPager.getCurrentItem());
		// An empty list has nothing to render, so only an error toast matching the action is
		// shown.
		if (localListOfParsedWallpaperItems != null && localListOfParsedWallpaperItems.size() > 0)
		{
			if (requestCode == -1)
			{
				// An unedited online image has to be downloaded again
				if (photoSortrView != null && photoSortrView.mImages != null
						&& photoSortrView.mImages.size() > 0
						&& !photoSortrView.mImages.get(0).isEdited)
				{
					// Only an unedited online image is fetched again. Edited images render from
					// the view and local ones from disk, so they need no connection.
					if (netInfo != null && netInfo.isConnected())
						this.startCreateWPBitmapTaskBasedOnAPI(strAction);
					else
					{
						// A plain dialog with only an OK button; no task is started.
						new AlertDialog.Builder(ImageSliderEditorActivity.this)
								.setMessage(getString(R.string.no_internet_msg)).setCancelable(true)
								.setPositiveButton(getString(R.string.txt_ok), null).create().show();
					}
				} 
				else
					startCreateWPBitmapTaskBasedOnAPI(strAction);
			} else
				this.startCreateWPBitmapTaskBasedOnAPI(strAction);
		} 
		else
		{
			// The action string picks which error message is shown.
			if (strAction.equalsIgnoreCase("save_and_crop"))
				Toast.makeText(getApplicationContext(), getString(R.string.error_setting_wallpaper), Toast.LENGTH_SHORT).show();
			else
				Toast.makeText(getApplicationContext(), getString(R.string.error_sharing_wallpaper), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Builds a fresh task on each call, since an AsyncTask instance can run only once.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	void startCreateWPBitmapTaskBasedOnAPI(String action)
	{
		createWPBitmapTask = new CreateWPBitmapTask();

		// The page's media URL is used by default.
		String url = localListOfParsedWallpaperItems.get(viewPager.getCurrentItem()).mediaURL;

		PhotoSortrView currentView = (PhotoSortrView) viewPager.findViewWithTag(viewPager.getCurrentItem());
		// When the page's parent RelativeLayout carries a tag, the thumbnail URL is rendered
		// instead.
		if(currentView != null && currentView.getParent() != null && currentView.getParent() instanceof RelativeLayout && ((RelativeLayout)currentView.getParent()).getTag() != null)
			url = localListOfParsedWallpaperItems.get(viewPager.getCurrentItem()).thumbNailURL;
		// On Honeycomb and later the thread pool executor is used so the task runs in parallel
		// with other tasks. Argument order is url then action, matching params[0] and params[1] in
		// doInBackground.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			createWPBitmapTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, action);
		else
			createWPBitmapTask.execute(url, action);
	}
	
	/**
	 * Builds one explicit ACTION_SEND intent per package that accepts images, keeping only the
	 * first activity found for each package. The last one becomes the chooser's main intent and
	 * the rest are offered as initial intents; the result returns as request code 3.
	 */
	public void shareContent(Uri imageCaptureUri, String subject, String message) throws Exception 
	{
	    PackageManager pm = getPackageManager();
	    List<Intent> targetedShareIntents = new ArrayList<Intent>();
	 
	    Intent shareIntent = new Intent(Intent.ACTION_SEND);
	    shareIntent.setType("image/*");
	    List<ResolveInfo> resInfo = pm.queryIntentActivities(shareIntent, 0);
	 
	    Set<String> added = new HashSet<String>();
	    for (ResolveInfo info : resInfo) 
	    {
	        String packageName = info.activityInfo.packageName;
	        String className = info.activityInfo.name;
	        Intent targetedShareIntent = new Intent(Intent.ACTION_SEND);
	        targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
	        targetedShareIntent.setType("image/*");
	 
	        targetedShareIntent.setPackage(packageName);
	        targetedShareIntent.setClassName(packageName, className);
	        // One package receives only the image stream, with no text and no read-URI grant flag;
	        // all others get the message, a store link built from getPackageName() and the grant.
	        if(!packageName.equalsIgnoreCase("com.facebook.katana"))
	        {
	            targetedShareIntent.putExtra(Intent.EXTRA_TEXT, message+"\nhttps://play.google.com/store/apps/details?id="+getPackageName());
	            targetedShareIntent.putExtra(Intent.EXTRA_STREAM, imageCaptureUri);
	            targetedShareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	        }
	        else
	        	targetedShareIntent.putExtra(Intent.EXTRA_STREAM, imageCaptureUri);
	 
	        if (!added.contains(packageName)) 
	        {
	            targetedShareIntents.add(targetedShareIntent);
	            added.add(packageName);
	        }
	    }
	    // With packages A, B and C, C becomes the chooser target and A and B are initial intents.
	    // With none, remove(-1) throws, and handleIntentByAction's catch shows the sharing error
	    // toast.
	    Intent chooser = Intent.createChooser(targetedShareIntents.remove(targetedShareIntents.size() - 1), getString(R.string.txt_share));
	    chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[] {}));
	    startActivityForResult(chooser, 3);
	}

	/**
	 * Back closes the info overlay first, then the tutorial, and only then finishes the activity.
	 */
	@Override
	public void onBackPressed()
	{
		if(rlInfoHolder.getVisibility() == View.VISIBLE)
			rlInfoHolder.setVisibility(View.GONE);
		else if(rlTutorial.getVisibility() == View.VISIBLE)
			rlTutorial.setVisibility(View.GONE);
		else
			finish();
	}

	/**
	 * Called by the adapter: an editable image reapplies the saved mode, and a non-editable one
	 * hides all buttons.
	 */
	@Override
	public void onImageStateChanged(boolean isEditable)
	{
		if(isEditable)
			setEditMode(UIApplication.isEditMode);
		else
			hideButtons();
	}

	/**
	 * Ignored while the page's progress bar, tagged "spinner" plus position, is visible; otherwise
	 * it flips edit mode and offers the second tutorial.
	 */
	@Override
	public void onCustomViewDoubleTapped()
	{
		if(!(viewPager.findViewWithTag("spinner"+viewPager.getCurrentItem()) instanceof ProgressBar && ((ProgressBar)viewPager.findViewWithTag("spinner"+viewPager.getCurrentItem())).getVisibility() == View.VISIBLE))
		{
			checkForTutorial(2);
			setEditMode(!UIApplication.isEditMode);
		}
	}
	
	/**
	 * Reapplying the current mode brings the buttons back after hideButtons removed them, for
	 * example after a scroll.
	 */
	@Override
	public void onCustomViewSingleTapped()
	{
		if(!(viewPager.findViewWithTag("spinner"+viewPager.getCurrentItem()) instanceof ProgressBar && ((ProgressBar)viewPager.findViewWithTag("spinner"+viewPager.getCurrentItem())).getVisibility() == View.VISIBLE))
			setEditMode(UIApplication.isEditMode);
	}

	/**
	 * Same behaviour as the pager listener registered in init: scrolling online pages hides the
	 * buttons.
	 */
	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2)
	{
		if(requestCode == -1)
			hideButtons();
	}

	@Override
	public void onPageScrollStateChanged(int arg0)
	{ 	}
	
	/**
	 * Called when a frame is chosen in a vertical frame pager. The alignment runs after a delay
	 * and reads currFrameIndex when it fires, so after quick repeated picks the last frame wins.
	 */
	@Override
	public void onPageSelected(int arg0)
	{
		ImageSliderEditorActivity.currFrameIndex = arg0;
		handler.postDelayed(runnable, delaySettingVerticalPagersIndexInMillisec);
	}

	/**
	 * Renders the current page with its frame into a JPEG off the main thread; params[0] is the
	 * image URL and params[1] the action, and the result is the saved file's Uri or null.
	 */
	public class CreateWPBitmapTask extends AsyncTask<String, Void, Uri>
	{
		/**
		 * Captured in onPreExecute, on the main thread, where reading view sizes is allowed.
		 */
		int photoSortrWidth, photoSortrHeight;
		String action = "";

		@Override
		protected void onPreExecute()
		{
			wpDownloadProgress.show();
			photoSortrView = (PhotoSortrView) viewPager.findViewWithTag(viewPager.getCurrentItem());
			// Falls back to the screen size when the page view is missing or not laid out yet; the
			// height leaves out the ad holder height.
			photoSortrWidth = (photoSortrView != null && photoSortrView.getWidth() > 0) ? photoSortrView.getWidth() : UIApplication.screenWidth;
			photoSortrHeight = (photoSortrView != null && photoSortrView.getHeight() > 0) ? photoSortrView.getHeight() : UIApplication.screenHeight - adViewHolderHeight;
		}

		@Override
		protected void onCancelled()
		{
			// When cancelled, the framework calls this instead of onPostExecute, so the flag is
			// cleared here.
			ImageSliderEditorActivity.cancelcreateWPBitmapTask = false;
		}

		@Override
		protected Uri doInBackground(String... params)
		{
			// Kept in a field because onPostExecute only receives the Uri.
			action = params[1];
			if (!cancelcreateWPBitmapTask)
			{
				int desiredHeight, desiredWidth;
				// An unedited or missing image is rebuilt from its source at full resolution; an
				// edited one is rendered from the view so the user's moves and zoom are kept.
				if (photoSortrView == null || photoSortrView.mImages == null 
						|| photoSortrView.mImages.size() <= 0
						|| !photoSortrView.mImages.get(0).isEdited)
				{
					try
					{
						// Render at twice the view size
						desiredWidth = (int)((2.0f*photoSortrWidth)+0.5);
						// For a 540 by 960 view this gives (int)(1080.5) = 1080 by 1920.
						desiredHeight = (int)((2.0f*photoSortrHeight)+0.5);
						// The canvas is filled black, so any area the scaled image does not cover
						// stays black.
						resultBitmap = Bitmap.createBitmap(desiredWidth, desiredHeight, Bitmap.Config.ARGB_8888);
						Canvas canvas = new Canvas(resultBitmap);
						canvas.drawColor(Color.BLACK);
						
						// A local image is decoded from imagePath with sampling toward the target
						// size; an online one is fetched from the URL.
						if(!cancelcreateWPBitmapTask)
							frameBitmap = requestCode > -1 ? ImageHelper.decodeSampledBitmapFromFile(imagePath, desiredWidth, desiredHeight) : ImageHelper.getBitmapFromURL(params[0], desiredWidth, desiredHeight);
						
						if(!cancelcreateWPBitmapTask)
						{
							// One factor is used for both axes, so the aspect ratio is kept. The
							// result is drawn centered: a 1200 wide image on a 1080 wide canvas
							// gets a left offset of 540 minus 600, that is -60, trimming 60 pixels
							// on each side.
							float scale =  ImageHelper.calculate(frameBitmap.getWidth(), frameBitmap.getHeight(), desiredWidth, desiredHeight);
							Matrix matrix = new Matrix();
							matrix.postScale(scale, scale);
							frameBitmap = Bitmap.createBitmap(frameBitmap, 0, 0, frameBitmap.getWidth(), frameBitmap.getHeight(), matrix, true);
					
							canvas.drawBitmap(frameBitmap, (float) ((desiredWidth*0.5) - (frameBitmap.getWidth()*0.5)), (float)((desiredHeight*0.5) - (frameBitmap.getHeight()*0.5)), null);
							// The frame is decoded from the resource of the chosen index,
							// stretched to the exact canvas size and drawn over the image at the
							// origin.
							frameBitmap = BitmapFactory.decodeResource(getResources(), UIApplication.arrayOfFrames[currFrameIndex]);
							frameBitmap = getResizedBitmap(frameBitmap, desiredWidth, desiredHeight);
							canvas.drawBitmap(frameBitmap, new Matrix(), null);
						}
					} catch (Exception e) 
					{
						// An image that could not be fetched or decoded leaves only the black canvas,
						// which is dropped.
						resultBitmap = null;
					}
				}
				else
				{
					// Any failure here is swallowed, and resultBitmap keeps whatever value it had.
					try
					{
						if(!cancelcreateWPBitmapTask)
							resultBitmap = createWPBitmapFromView(photoSortrView);
					} catch (Exception npe)
					{}
				}
				
				// Nothing is saved after a cancel; saveBitmapAndGetUri recycles the bitmap once
				// the file is written.
				if(resultBitmap != null && !cancelcreateWPBitmapTask)				
					return saveBitmapAndGetUri(resultBitmap);
			}
			return null;
		}

		/**
		 * Releases both bitmaps on the main thread, dispatches the action unless cancelled, then
		 * dismisses the dialog and clears the cancel flag for the next task.
		 */
		@Override
		protected void onPostExecute(Uri uri)
		{
			if(resultBitmap != null)
				resultBitmap.recycle();
			resultBitmap = null;
			if(frameBitmap != null)
				frameBitmap.recycle();
			frameBitmap = null;
			if (!ImageSliderEditorActivity.cancelcreateWPBitmapTask)
				handleIntentByAction(action, uri);
			 
			if(ImageSliderEditorActivity.this.wpDownloadProgress != null)
				 ImageSliderEditorActivity.this.wpDownloadProgress.dismiss();
			ImageSliderEditorActivity.cancelcreateWPBitmapTask = false;
		}
	}
	
	/**
	 * Scales each axis on its own, so the result has exactly the requested size even if it
	 * stretches. A 720 by 1280 frame to 1080 by 1920 gives a factor of 1.5 on both axes; filtering
	 * is off.
	 */
	public Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) 
	{
		int width = bm.getWidth();
		int height = bm.getHeight();
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
		return resizedBitmap;
	}

	/**
	 * Fits the image by keeping one bound and deriving the other from the image's ratio, chosen by
	 * whether the bounds are landscape. With bounds 1080 by 1920 (ratio 0.5625) and a 2000 by 1000
	 * image, the width stays 1080 and the height becomes 1080 divided by 2, that is 540. A bound
	 * of zero or less returns the input unchanged.
	 */
	private static Bitmap resize(Bitmap image, int maxWidth, int maxHeight) 
	{
	    if (maxHeight > 0 && maxWidth > 0) 
	    {
	        int width = image.getWidth();
	        int height = image.getHeight();
	        float ratioBitmap = (float) width / (float) height;
	        float ratioMax = (float) maxWidth / (float) maxHeight;

	        int finalWidth = maxWidth;
	        int finalHeight = maxHeight;
	        if (ratioMax > 1) 
	            finalWidth = (int) ((float)maxHeight * ratioBitmap);
	        else 
	            finalHeight = (int) ((float)maxWidth / ratioBitmap);
	        
	        image = Bitmap.createScaledBitmap(image, finalWidth, finalHeight, true);
	        return image;
	    } 
	    else
	        return image;
	}
	
	/**
	 * Returns a new bitmap of the background's size and config, with the foreground drawn at its
	 * top-left corner.
	 */
	private Bitmap overlay(Bitmap bgs, Bitmap frgs) 
	{
	    Bitmap bmOverlay = Bitmap.createBitmap(bgs.getWidth(), bgs.getHeight(), bgs.getConfig());
	    Canvas canvas = new Canvas(bmOverlay);
	    canvas.drawBitmap(bgs, new Matrix(), null);
	    canvas.drawBitmap(frgs, new Matrix(), null);
	    return bmOverlay;
	}
	
	/**
	 * Centers the second bitmap on the first: 500 by 500 on 1080 by 1920 lands at left 290 and top
	 * 710. Whatever sticks out is clipped to the first bitmap's size.
	 */
	public static Bitmap overlayBitmapToCenter(Bitmap bitmap1, Bitmap bitmap2) 
	{
	    int bitmap1Width = bitmap1.getWidth();
	    int bitmap1Height = bitmap1.getHeight();
	    int bitmap2Width = bitmap2.getWidth();
	    int bitmap2Height = bitmap2.getHeight();

	    float marginLeft = (float) (bitmap1Width * 0.5 - bitmap2Width * 0.5);
	    float marginTop = (float) (bitmap1Height * 0.5 - bitmap2Height * 0.5);
	    
	    Bitmap overlayBitmap = Bitmap.createBitmap(bitmap1Width, bitmap1Height, bitmap1.getConfig());
	    
	    Canvas canvas = new Canvas(overlayBitmap);
	    canvas.drawBitmap(bitmap1, new Matrix(), null);
	    canvas.drawBitmap(bitmap2, marginLeft, marginTop, null);
	    return overlayBitmap;
	}
	
	/**
	 * Copies the view at its current laid-out size into a new bitmap and also stores it in
	 * resultBitmap.
	 */
	Bitmap getSimpleBitmapFromView(View view)
	{
		view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		resultBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(resultBitmap);
		view.layout(0, 0, view.getWidth(), view.getHeight());
		view.draw(canvas);
		return resultBitmap;
	}

	/**
	 * Draws a clone of the first image at twice the view size, so the image on screen is not
	 * moved, then stretches the chosen frame over it. Any exception, including a null clone, falls
	 * back to a one-to-one snapshot of rlContent.
	 */
	Bitmap createWPBitmapFromView(PhotoSortrView sortrView)
	{
		try
		{
			resultBitmap = Bitmap.createBitmap((int)((2.0f*sortrView.getWidth())+0.5), (int)((2.0f*sortrView.getHeight())+0.5), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(resultBitmap);
			canvas.drawColor(Color.BLACK);

			PhotoSortrView.Img img = sortrView.mImages.get(0);
			PhotoSortrView.Img cloneImg = null;
			try
			{
				cloneImg = (PhotoSortrView.Img) img.clone();
			} catch (CloneNotSupportedException e)
			{
				e.printStackTrace();
			}

			// Center and scale are doubled and the bounds recomputed. With width 800, scale 0.5
			// and center x 270, this gives scale 1.0, center 540, half width 400, and x bounds 140
			// to 940.
			cloneImg.centerX = cloneImg.centerX*2.0f;
			cloneImg.centerY = cloneImg.centerY*2.0f;
			cloneImg.scaleX = cloneImg.scaleX*2.0f;
			cloneImg.scaleY = cloneImg.scaleY*2.0f;
			float halfWidth = cloneImg.width/2 * cloneImg.scaleX;
			float halfHeight = cloneImg.height/2 * cloneImg.scaleY;
			cloneImg.minX = cloneImg.centerX - halfWidth;
			cloneImg.minY = cloneImg.centerY - halfHeight;
			cloneImg.maxX = cloneImg.centerX + halfWidth;
			cloneImg.maxY = cloneImg.centerY + halfHeight;	
			cloneImg.draw(canvas);
 			
			frameBitmap = BitmapFactory.decodeResource(getResources(), UIApplication.arrayOfFrames[currFrameIndex]);
			frameBitmap = getResizedBitmap(frameBitmap, resultBitmap.getWidth(), resultBitmap.getHeight());
			canvas.drawBitmap(frameBitmap, new Matrix(), null);
		} catch (Exception e)
		{
			resultBitmap = getSimpleBitmapFromView(rlContent);
		}
		return resultBitmap;
	}
	
	/**
	 * Any action other than "share", compared without case, opens the set-as chooser with request
	 * code 2; "share" goes through shareContent, which uses code 3. A null Uri only shows the
	 * matching error toast.
	 */
	void handleIntentByAction(String action, Uri uri)
	{
		if (!action.equalsIgnoreCase("share"))
		{
			if (uri != null)
			{
				Intent i = new Intent(Intent.ACTION_ATTACH_DATA);
				i.setDataAndType(uri, "image/*");
				i.putExtra("jpg", "image/*");
				try
				{
					startActivityForResult(Intent.createChooser(i, getString(R.string.txt_choose)), 2);
				} catch (Exception e)
				{
					Toast.makeText(ImageSliderEditorActivity.this, getString(R.string.error_setting_wallpaper),Toast.LENGTH_SHORT).show();
				}
			} else
				Toast.makeText(ImageSliderEditorActivity.this,getString(R.string.error_setting_wallpaper), Toast.LENGTH_SHORT).show();
		} else
		{
			if (uri != null)
			{
				try
				{
					shareContent(uri, getString(R.string.txt_share_title),getString(R.string.txt_share_text));
				} catch (Exception e)
				{
					e.printStackTrace();
					Toast.makeText(ImageSliderEditorActivity.this,getString(R.string.error_sharing_wallpaper), Toast.LENGTH_SHORT).show();
				}
			} else
				Toast.makeText(ImageSliderEditorActivity.this,getString(R.string.error_sharing_wallpaper), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Writes the bitmap as JPEG at quality 100 to the single file given by Utils.getStoreFile,
	 * overwriting it on each call. The bitmap is recycled only after a successful write; on
	 * failure onPostExecute releases it instead.
	 */
	Uri saveBitmapAndGetUri(Bitmap result)
	{
		File filesDir = Utils.getStoreFile(getApplicationContext());
		try
		{
			// An existing file is reused and truncated by the output stream.
			if (!filesDir.exists())
				filesDir.createNewFile();				
			try (FileOutputStream fos = new FileOutputStream(filesDir))
			{
				result.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				fos.flush();
			}
		} catch (IOException e)
		{
			// An IO error gives no URI, so the caller shows the error toast.
			e.printStackTrace();
			return null;
		}
		
		if(result != null)
			result.recycle();

		return Uri.fromFile(filesDir);
	}
	
	/**
	 * Same write as saveBitmapAndGetUri, but it then starts the set-as chooser itself with request
	 * code 2, so it must be called on the main thread. On an IO error it returns without starting
	 * anything.
	 */
	void saveBitmapAndStartCropper(Bitmap result)
	{
		File filesDir = Utils.getStoreFile(getApplicationContext());
		try
		{
			if (!filesDir.exists())
				filesDir.createNewFile();				
			try (FileOutputStream fos = new FileOutputStream(filesDir))
			{
				result.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				fos.flush();
			}
		} catch (IOException e)
		{
			e.printStackTrace();
			return;
		}
		
		if(result != null)
			result.recycle();
		
		Intent i = new Intent(Intent.ACTION_ATTACH_DATA);
		i.setDataAndType(Uri.fromFile(filesDir), "image/*");
		i.putExtra("jpg", "image/*");
		startActivityForResult(Intent.createChooser(i, getString(R.string.txt_choose)), 2);
	}
	
	/**
	 * Returns null when the URL, the connection or the decode fails, because every exception is
	 * caught.
	 */
	private Bitmap downloadImage(String imageURL)
	{
		Bitmap bitmap = null;
		try
		{
			// Download and decode the image from the URL
			bitmap = BitmapFactory.decodeStream(((HttpURLConnection) new URL(imageURL).openConnection()).getInputStream());
		} catch (Exception e)
		{
		}
		return bitmap;
	}
}
