package ru.rentavex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * Пример кастомной вьюшки, которая формируется из xml. Удобно использовать, если ты хочешь иметь по сути жесткую верстку внутри вью, а наследнику не давать делать ничего
 */
public abstract class RelativeLayoutFromResource extends RelativeLayout {

	public RelativeLayoutFromResource(Context context, AttributeSet attrs) {
		super(context, attrs);
		}

	public RelativeLayoutFromResource(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		}
	
	public RelativeLayoutFromResource(Context context) {
		super(context);
		}

	protected void setContent(int resid) {
		// The inflated root must be a RelativeLayout, otherwise the cast fails.
		RelativeLayout relative = (RelativeLayout) View.inflate(getContext(), resid, null);
		if(relative == null)
			return;
		
		// Always takes child 0, because each removal shifts the remaining children down.
		while (relative.getChildCount() > 0) {
			View child = relative.getChildAt(0);
			relative.removeView(child);
			addView(child);
		}
		if (relative.getBackground() != null)
			setBackgroundDrawable(relative.getBackground());
		// The inflated padding is used only when this view has no horizontal padding of its own.
		if (getPaddingLeft() == 0 && getPaddingRight() == 0)
			setPadding(relative.getPaddingLeft(), 
					   relative.getPaddingTop(), 
					   relative.getPaddingRight(), 
					   relative.getPaddingBottom());
	}

}
