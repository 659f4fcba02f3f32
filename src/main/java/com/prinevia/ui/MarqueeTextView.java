/*
 * A TextView that reports itself as focused at every query, so a marquee set on it keeps scrolling
 * even while focus is on another view or nothing has focus at all.
 */
package com.prinevia.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewDebug;
import android.widget.TextView;

public class MarqueeTextView extends TextView{

	public MarqueeTextView(Context context) {
		super(context);
	}

	public MarqueeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MarqueeTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	// Always report focus so that marquee scrolling keeps running
	@Override
	@ViewDebug.ExportedProperty(category = "focus")
	public boolean isFocused() {
	    return true;
	}

}
