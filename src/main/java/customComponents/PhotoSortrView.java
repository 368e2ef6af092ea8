/*
 * Draws a bitmap placed by its centre and scale, and lets the user move and pinch it while
 * UIApplication.isEditMode is set. setImage replaces the single Img and fits it to the current
 * size, and onSizeChanged refits only images the user has not touched. onTouchEvent always feeds
 * the tap detector first. In edit mode it also feeds the scale detector and applies one-finger
 * drags as deltas from lastX and lastY. Only mImages.get(0) is ever moved or scaled.
 */
package customComponents;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.symelin.ICustomViewTapDetector;
import com.symelin.UIApplication;

import helper.ImageHelper;

import java.util.ArrayList;

/**
 * Shows a photo fitted and centred. In edit mode one finger drags it and two fingers pinch-scale it;
 * single and double taps go to the activity (an ICustomViewTapDetector) in any mode.
 */
public class PhotoSortrView extends View {
	/**
	 * Holds at most one Img, because setImage clears the list before adding.
	 */
	public ArrayList<Img> mImages = new ArrayList<Img>();
	/**
	 * Last pointer position, updated on every edit-mode event so that the next move applies only
	 * its own delta.
	 */
	float lastX, lastY;
	GestureDetector tapDetector;
	ScaleGestureDetector scaleDetector;

	public PhotoSortrView(Context context, AttributeSet attrs) {
		super(context, attrs);
		tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				// Taps reach the activity through the view's context; a context that doesn't
				// implement the interface gets nothing.
				if (getContext() instanceof ICustomViewTapDetector)
					((ICustomViewTapDetector) getContext()).onCustomViewSingleTapped();
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if (getContext() instanceof ICustomViewTapDetector)
					((ICustomViewTapDetector) getContext()).onCustomViewDoubleTapped();
				return true;
			}
		});
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// Reached only through onTouchEvent after its empty check, so get(0) has an image.
				Img img = mImages.get(0);
				// Scales about the image's centre, not the pinch focus: a factor of 1.1 on a scale
				// of 0.5 gives 0.55 and leaves the centre unchanged.
				img.setPos(img.centerX, img.centerY, img.scaleX * detector.getScaleFactor(), img.scaleY * detector.getScaleFactor());
				invalidate();
				return true;
			}
		});
	}

	public void setImage(Bitmap bitmap) {
		mImages.clear();
		mImages.add(new Img(bitmap));
		// Before layout the width and height are 0, but fit leaves isEdited false, so the first
		// real onSizeChanged fits the image again.
		onSizeChanged(getWidth(), getHeight(), 0, 0);
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Images the user has moved or scaled keep their placement when the view changes size.
		for (Img img : mImages)
			if (!img.isEdited)
				img.fit(w, h);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		for (Img img : mImages)
			img.draw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		tapDetector.onTouchEvent(ev);
		// Outside edit mode, returning false after tap detection leaves the gesture to the frame
		// pager.
		if (!UIApplication.isEditMode || mImages.isEmpty())
			return false;
		// Stops the pagers around this view from taking over the gesture halfway through a drag.
		getParent().requestDisallowInterceptTouchEvent(true);
		scaleDetector.onTouchEvent(ev);
		// Only one-finger moves drag; during a pinch only the scale detector changes the image.
		if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && ev.getPointerCount() == 1) {
			Img img = mImages.get(0);
			// Example: with lastX 100 and a new x of 130 the centre moves 30 to the right, and
			// setPos recomputes the bounds and marks the image edited.
			img.setPos(img.centerX + ev.getX() - lastX, img.centerY + ev.getY() - lastY, img.scaleX, img.scaleY);
			invalidate();
		}
		// After a finger is lifted, the next move goes on from a finger still down.
		int index = ev.getActionMasked() == MotionEvent.ACTION_POINTER_UP && ev.getActionIndex() == 0 ? 1 : 0;
		lastX = ev.getX(index);
		lastY = ev.getY(index);
		return true;
	}

	/**
	 * A picture placed by its centre and scale; minX…maxY are the bounds it is drawn in.
	 */
	public static class Img implements Cloneable {
		/**
		 * The bitmap is drawn unchanged; width and height are its pixel size and are fixed at
		 * construction.
		 */
		Bitmap bitmap;
		public boolean isEdited;
		/**
		 * The min and max bounds are derived in setPos as the centre plus or minus half the size
		 * times the scale; draw maps the whole bitmap into them.
		 */
		public float centerX, centerY, scaleX, scaleY, width, height, minX, minY, maxX, maxY;

		public Img(Bitmap bitmap) {
			this.bitmap = bitmap;
			// A null bitmap would throw here; showImage creates an Img only for a non-null bitmap.
			width = bitmap.getWidth();
			height = bitmap.getHeight();
		}

		/** Centres the picture and scales it to fit inside viewWidth by viewHeight. */
		void fit(int viewWidth, int viewHeight) {
			// The scale comes from ImageHelper.calculate for the bitmap's size and the view's
			// size, and the same value is used on both axes so the aspect ratio is kept.
			float scale = ImageHelper.calculate((int) width, (int) height, viewWidth, viewHeight);
			setPos(viewWidth / 2f, viewHeight / 2f, scale, scale);
			// setPos always marks the image edited, so the flag is cleared afterwards; a fitted
			// image counts as untouched.
			isEdited = false;
		}

		/** Places the picture; a user's move or scale marks it edited. */
		void setPos(float centerX, float centerY, float scaleX, float scaleY) {
			this.centerX = centerX;
			this.centerY = centerY;
			this.scaleX = scaleX;
			this.scaleY = scaleY;
			// Example: width 360, scaleX 0.5 and centerX 200 give minX 110 and maxX 290.
			minX = centerX - width / 2 * scaleX;
			minY = centerY - height / 2 * scaleY;
			maxX = centerX + width / 2 * scaleX;
			maxY = centerY + height / 2 * scaleY;
			isEdited = true;
		}

		public void draw(Canvas canvas) {
			// The filter flag smooths the bitmap when it is drawn scaled.
			canvas.drawBitmap(bitmap, null, new RectF(minX, minY, maxX, maxY), new Paint(Paint.FILTER_BITMAP_FLAG));
		}

		@Override
		public Object clone() throws CloneNotSupportedException {
			// Object.clone makes a shallow copy, so the clone shares the same Bitmap.
			return super.clone();
		}
	}
}
