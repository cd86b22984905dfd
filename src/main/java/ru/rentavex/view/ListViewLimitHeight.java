/*
 * Caps the list's measured height at maxHeight by rewriting the height spec before ListView
 * measures. A maxHeight of zero or less leaves the spec untouched, and a new limit is used from
 * the next measure pass.
 */
package ru.rentavex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 *  максимальная высота удочерненного вью=maxHeight
 */
public class ListViewLimitHeight extends ListView {


	public ListViewLimitHeight(Context context) {
		super(context);
	}

	public ListViewLimitHeight(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ListViewLimitHeight(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int heightSpec = heightMeasureSpec;
		if (maxHeight > 0) {
			int size = MeasureSpec.getSize(heightMeasureSpec);
			int mode = MeasureSpec.getMode(heightMeasureSpec);
			// AT_MOST 800 with maxHeight 500 becomes AT_MOST 500. An EXACTLY size is shrunk the
			// same way, and UNSPECIFIED becomes AT_MOST maxHeight, so the list can be shorter but
			// never taller than the cap.
			switch (mode) {
			case MeasureSpec.AT_MOST:
				heightSpec = MeasureSpec.makeMeasureSpec(Math.min(size,
						maxHeight), MeasureSpec.AT_MOST);
				break;
			case MeasureSpec.EXACTLY:
				heightSpec = MeasureSpec.makeMeasureSpec(Math.min(size,
						maxHeight), MeasureSpec.EXACTLY);
				break;
			case MeasureSpec.UNSPECIFIED:
				heightSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
				break;
			}
		}

		super.onMeasure(widthMeasureSpec, heightSpec);
	}

	int maxHeight;

	public void setMaxHeight(int height) {
		maxHeight = height;
	}

}
