/*
 * Fills this ScrollView from a layout resource. When the inflated root is itself a ScrollView, its
 * children, background and padding are moved over, so one scroll view is not nested inside
 * another.
 */
package ru.rentavex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * см. RelativeLayoutFromResource
 */
public abstract class ScrollViewFromResource extends ScrollView {

	public ScrollViewFromResource(Context context, AttributeSet attrs) {
		super(context, attrs);
		}

	public ScrollViewFromResource(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		}
	
	public ScrollViewFromResource(Context context) {
		super(context);
		}

	protected void setContent(int resid) {
		View view = View.inflate(getContext(), resid, null);
		if (view instanceof ScrollView) {
			ScrollView s = (ScrollView) view;
			// Index 0 is taken each time because removal shifts the rest down, and each child is
			// removed before addView because a view may have only one parent.
			while (s.getChildCount() > 0) {
				View child = s.getChildAt(0);
				s.removeView(child);
				addView(child);
			}
			if (s.getBackground() != null)
				setBackgroundDrawable(s.getBackground());
			setPadding(s.getPaddingLeft(), 
					   s.getPaddingTop(), 
					   s.getPaddingRight(), 
					   s.getPaddingBottom());
		}
		else
			addView(view);
	}

}
