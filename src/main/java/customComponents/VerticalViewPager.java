/*
 * Turns the support ViewPager vertical in two ways. A page transformer cancels each page's
 * sideways slide and moves the page up or down by its offset instead. Every touch reaches the base
 * class with x and y swapped, so a vertical drag looks horizontal to it. Each touch override
 * swaps, delegates, then swaps back, so the caller's event is left as it was.
 */
package customComponents;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A ViewPager that pages vertically: its pages are moved from beside to below one another, and
 * touches reach the pager with x and y swapped.
 */
public class VerticalViewPager extends ViewPager {
	public VerticalViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOverScrollMode(OVER_SCROLL_NEVER);
		setPageTransformer(true, new PageTransformer() {
			@Override
			public void transformPage(View page, float position) {
				// position is the page's offset in pages: -position × width undoes the base
				// class's sideways placement, and position × height puts the page above or below.
				page.setTranslationX(page.getWidth() * -position);
				page.setTranslationY(page.getHeight() * position);
			}
		});
	}

	private MotionEvent swapXY(MotionEvent ev) {
		// Maps proportionally across axes: a y at 3/4 of the height becomes an x at 3/4 of the
		// width. Applying the mapping twice gives the original point, which is why the same call
		// undoes it.
		ev.setLocation(ev.getY() / getHeight() * getWidth(), ev.getX() / getWidth() * getHeight());
		return ev;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean intercepted = super.onInterceptTouchEvent(swapXY(ev));
		swapXY(ev);
		return intercepted;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean handled = super.onTouchEvent(swapXY(ev));
		swapXY(ev);
		return handled;
	}

	/** Pages vertically, so a sideways drag is left to the pager around it. */
	@Override
	public boolean canScrollHorizontally(int direction) {
		return false;
	}

	/**
	 * Moves to item at once or smoothly. The support pager sets its own speed and always tells its
	 * listeners of a new selection, so velocity and dispatchSelected are not used.
	 */
	public void scrollToItem(int item, boolean smoothScroll, int velocity, boolean dispatchSelected) {
		setCurrentItem(item, smoothScroll);
	}

	/** Makes newCurrentItem the current page with its neighbours built. */
	public void populate(int newCurrentItem) {
		setCurrentItem(newCurrentItem, false);
	}
}
