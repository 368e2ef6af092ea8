/*
 * Callbacks that the photo view makes on its hosting activity for single and double taps.
 */
package com.symelin;

/**
 * Taps on the picture of the viewer, reported by customComponents.PhotoSortrView.
 */
public interface ICustomViewTapDetector {
	void onCustomViewSingleTapped();

	void onCustomViewDoubleTapped();
}
