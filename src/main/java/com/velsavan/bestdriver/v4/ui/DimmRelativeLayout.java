/*
 * Measures like a relative layout, then gives every child tagged "dimm_bg" a minimum height equal
 * to the tallest child's height, so that layer can span the full content.
 */
package com.velsavan.bestdriver.v4.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class DimmRelativeLayout extends RelativeLayout
{
	public DimmRelativeLayout(final Context context)
	{
		this(context, null);
	}

	public DimmRelativeLayout(final Context context, final AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public DimmRelativeLayout(final Context context, final AttributeSet attrs, final int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		final int count = getChildCount();
		int maxHeight = 0;
		for (int i = 0; i < count; i++)
		{
			final View child = getChildAt(i);
			// getHeight is the size from the last layout pass, so the minimum follows the previous
			// layout and takes effect on a later measure.
			maxHeight = maxHeight >= child.getHeight() ? maxHeight : child.getHeight();
		}
		for (int i = 0; i < count; i++)
		{
			final View child = getChildAt(i);
			if (child.getTag() != null && child.getTag().equals("dimm_bg"))
			{
				child.setMinimumHeight(maxHeight);
			}
		}
	}
}
