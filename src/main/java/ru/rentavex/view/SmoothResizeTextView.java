/*
 * Changes the text while animating the view's height over 300 ms, from its current size to the
 * size the new text needs, by setting the layout height param on each frame. The view must already
 * have layout params.
 */
package ru.rentavex.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * SmoothResizeTextView smoothResizeTextView = (SmoothResizeTextView) findViewById(R.id.smoothResizeTextView1);
 */
public class SmoothResizeTextView extends TextView {

	public SmoothResizeTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	public SmoothResizeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public SmoothResizeTextView(Context context) {
		super(context);
	}
	public void setTextAnimated(final int resid) {
		final int fromHeight = getHeight();
		final int width = getWidth();
		// With zero width and zero height the view has not been laid out, so there is nothing to
		// animate from and the text is set directly.
		if (fromHeight == 0 && width == 0) {
			setText(resid);
			return;
		}
		
		final CharSequence text0 = getText();
		setText(resid);
		int wSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int hSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;// - чтобы контент реал влез
		// Measuring at the current width with unbounded height gives the height the new text wraps
		// to, e.g. a change from 40 px to 100 px.
		measure(wSpec, hSpec);
		int toHeight = getMeasuredHeight();
		
		ValueAnimator valueAnimator = ValueAnimator.ofInt(fromHeight, toHeight);
		valueAnimator.setDuration(300);
		valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				Integer value = (Integer) animation.getAnimatedValue();
				getLayoutParams().height = value;
				requestLayout();
			}
		});
		
		// When shrinking, the old text is put back so it stays visible while the box closes, and
		// the new text arrives in onAnimationEnd. When growing, the new text shows at once and is
		// revealed as the box opens.
		if(toHeight < fromHeight)
			setText(text0);
		
		valueAnimator.addListener(new Animator.AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animator animation) {
			}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				setText(resid);
				// Returning to wrap_content lets later text changes size the view normally.
				getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
				requestLayout();
			}
			
			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});
		valueAnimator.start();
	}
}
