/*
 * Layout for the banner that writes its height into a static of the viewer activity on every size
 * change, so the activity can read the height without holding this view.
 */
package customComponents;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.symelin.ImageSliderEditorActivity;

/**
 * Holds the viewer's banner and keeps ImageSliderEditorActivity.adViewHolderHeight equal to its height.
 */
public class CustomAdHolder extends RelativeLayout {
	public CustomAdHolder(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		ImageSliderEditorActivity.adViewHolderHeight = h;
	}
}
