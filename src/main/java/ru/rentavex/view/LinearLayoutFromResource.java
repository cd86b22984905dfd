/*
 * Base for a LinearLayout that fills itself from a layout resource. A subclass calls setContent,
 * which inflates the resource detached and moves its children, orientation, layout transition,
 * background and, if needed, its padding onto this view.
 */
package ru.rentavex.view;

import android.animation.LayoutTransition;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * см. RelativeLayoutFromResource: LinearLayout whose children come from an xml layout with a
 * LinearLayout root.
 */
public abstract class LinearLayoutFromResource extends LinearLayout {

	public LinearLayoutFromResource(Context context, AttributeSet attrs) {
		super(context, attrs);
		}

	public LinearLayoutFromResource(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		}

	public LinearLayoutFromResource(Context context) {
		super(context);
		}

	/**
	 * Calling this again appends the new resource's children after the ones already here.
	 */
	protected void setContent(int resid) {
		// The inflated root must be a LinearLayout, otherwise the cast fails.
		LinearLayout linear = (LinearLayout) View.inflate(getContext(), resid, null);
		// Inflating with no parent leaves the root detached, so its children can be moved and the
		// root itself dropped; a null root leaves this view unchanged.
		if(linear == null)
			return;

		// The root's animateLayoutChanges moves here; taken off first so the moves below don't animate.
		LayoutTransition transition = linear.getLayoutTransition();
		linear.setLayoutTransition(null);
		// Always takes child 0, because each removal shifts the remaining children down.
		while (linear.getChildCount() > 0) {
			View child = linear.getChildAt(0);
			// Removed first, because a view that still has a parent cannot be added to another.
			linear.removeView(child);
			addView(child);
		}
		// Copied after the children have moved, taken from the inflated root's own setting.
		setOrientation(linear.getOrientation());
		if (transition != null)
			setLayoutTransition(transition);
		if (linear.getBackground() != null)
			setBackgroundDrawable(linear.getBackground());
		// The inflated padding is used only when this view has no horizontal padding of its own.
		if (getPaddingLeft() == 0 && getPaddingRight() == 0)
			setPadding(linear.getPaddingLeft(),
					   linear.getPaddingTop(),
					   linear.getPaddingRight(),
					   linear.getPaddingBottom());
	}

}
