/*
 * Collects views into one line along a main axis capped at maxLength, tracking how much of that
 * length is used and the largest cross-axis extent seen so far. Callers check canFit before
 * appending with addView. The spacing totals are only accumulated here for callers to read back.
 */
package ru.rentavex.view;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

class FlowLine {
	private int mainEnd;
	private int mainStart;

	private int crossEnd;
	private int crossSize;

	private int mainSpacing = 0;

	private int crossSpacing = 0;

	private final int maxLength;
	private final List items;
	private final LayoutConfiguration config;

	public FlowLine(int maxLength, LayoutConfiguration config) {
		this.items = new ArrayList();
		this.maxLength = maxLength;
		this.config = config;
	}

	public void addCrossSpacing(int spacingPixels) {
		this.crossSpacing += spacingPixels;
	}

	public void addMainSpacing(int spacingPixels) {
		this.mainSpacing += spacingPixels;
	}

	public void addView(int index, View child) {
		FlowLayout.LayoutParams params = (FlowLayout.LayoutParams) child.getLayoutParams();

		items.add(index, child);
		// mainStart becomes the start of the view just added, after its margin, and mainEnd
		// becomes its far edge, so mainEnd is the line's used length.
		mainStart = mainEnd + params.getMainMargin();
		mainEnd = mainStart + params.getMainSize();
		crossSize = Math.max(crossSize, params.getCrossSize() + params.getCrossMargin());
		crossEnd = Math.max(crossEnd, params.getCrossSize());
	}

	public void addView(View child) {
		addView(this.items.size(), child);
	}

	public boolean canFit(View view) {
		int mainSize;
		if (config.getOrientation() == 0) // orientation 0 == X axis
		{
			mainSize = view.getMeasuredWidth();
		} else {
			mainSize = view.getMeasuredHeight();
		}

		// Only the view's measured size is compared, and nothing changes; with maxLength 100 and
		// mainEnd 70, a 30-wide view fits (100 <= 100) but a 31-wide one does not.
		return mainEnd + mainSize <= maxLength;
	}

	public int getMainStart() {
		return mainStart;
	}

	public int getCrossSpacing() {
		return crossSpacing;
	}

	public int getMainSpacing() {
		return mainSpacing;
	}

	public int getCrossSize() {
		return crossSize;
	}

	public List getViews() {
		return items;
	}

	public void setMainStart(int start) {
		// Shifts the line while keeping its length: start 10 and end 40, then setMainStart(25),
		// gives end 55.
		int mainSize = mainEnd - mainStart;
		this.mainStart = start;
		this.mainEnd = mainStart + mainSize;
	}

	public void setCrossSize(int crossSize) {
		// Keeps the gap between crossSize and crossEnd: size 20 and end 16, then setCrossSize(30),
		// gives end 26.
		int crossOffset = this.crossSize - this.crossEnd;
		this.crossSize = crossSize;
		this.crossEnd = this.crossSize - crossOffset;
	}
}
