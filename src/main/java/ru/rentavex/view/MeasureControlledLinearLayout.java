/*
 * A LinearLayout that calls a listener after each of its own measure passes, handing over the
 * specs it was given, so the listener can read the measured result.
 */
package ru.rentavex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * отлавливает событие после onMeasure через onMeasureListener 
 */
public class MeasureControlledLinearLayout extends LinearLayout {

	
	boolean measuring = false;
	OnMeasureListener onMeasureListener;
	
	public interface OnMeasureListener {
		void onMeasured(LinearLayout l, int widthSpec, int heightSpec);
	}
	
	public MeasureControlledLinearLayout(Context context) {
		super(context);
	}

	public MeasureControlledLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MeasureControlledLinearLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		super.onMeasure(widthSpec, heightSpec);

		// The measuring flag stops recursion: if the listener measures this layout again, the
		// nested onMeasure sees the flag set and skips the callback.
		if (!measuring && onMeasureListener != null) {
			measuring = true;
			onMeasureListener.onMeasured(this, widthSpec, heightSpec);
			measuring = false;
		}
	};
	
	public void setOnMeasureListener(OnMeasureListener listener) {
		onMeasureListener = listener;
	}
}
