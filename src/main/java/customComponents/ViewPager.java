/*
 * Thin subclass of the support ViewPager with both constructors, so it can be created in code or
 * inflated from layout XML.
 */
package customComponents;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The viewer's horizontal pager: the support library's ViewPager.
 */
public class ViewPager extends android.support.v4.view.ViewPager {
	public ViewPager(Context context) {
		super(context);
	}

	public ViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
