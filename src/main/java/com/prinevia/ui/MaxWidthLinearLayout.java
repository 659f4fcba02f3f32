/*
 * Caps the measured width of a LinearLayout at a dimension read from resources; the normal
 * measurement runs first and only the width is replaced when it exceeds the cap.
 */
package com.prinevia.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.prinevia.sdk.ResourceUtils;

public class MaxWidthLinearLayout extends LinearLayout{
	/**
	 * Stays at Integer.MAX_VALUE, so no cap applies, when the view is built with the one-argument
	 * constructor.
	 */
	private int maxWidth = Integer.MAX_VALUE;

	public MaxWidthLinearLayout(Context context) {
		super(context);
	}

	public MaxWidthLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		maxWidth = (int) getResources().getDimension(ResourceUtils.getDimenId(context, "com_prinevia_paysdk_max_width"));
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int w = getMeasuredWidth();
		// Height is kept as measured; a width at or below the cap is left alone.
		if (w > maxWidth) {
			setMeasuredDimension(maxWidth, getMeasuredHeight());
		}
	}
}
