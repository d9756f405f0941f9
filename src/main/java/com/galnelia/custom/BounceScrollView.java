/*
 * A ScrollView that lets content be pulled past its top and bottom edges by up to 150
 * density-independent pixels, with the pixel limit worked out once in each constructor from the
 * display density.
 */
package com.galnelia.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.ScrollView;

public class BounceScrollView extends ScrollView
{
	private Context context;
	private int bounceDistance;
	public BounceScrollView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		this.context = context;
		initBounceDistance();
	}

	public BounceScrollView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
		initBounceDistance();
	}

	protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent)
	{
		// Only the vertical overscroll limit is replaced; the horizontal limit and every other
		// argument pass through unchanged.
		return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, bounceDistance, isTouchEvent);
	}
	
	private void initBounceDistance()
	{
		final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		final float density = metrics.density;
		// At density 2.0 the limit is 300 pixels; the cast drops any fraction, so 150 * 1.33 =
		// 199.5 becomes 199.
		bounceDistance = (int)(150 * density);
	}

}
