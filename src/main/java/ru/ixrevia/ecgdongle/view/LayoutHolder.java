package ru.ixrevia.ecgdongle.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Inflates its layout into the parent lazily, on the first {@link #ensureInflated()} call.
 */
public abstract class LayoutHolder {

	private final int layoutRes;
	protected final ViewGroup parent;
	/**
	 * Stays null until ensureInflated runs.
	 */
	protected View view;

	public LayoutHolder(ViewGroup parent, int layoutRes) {
		this.layoutRes = layoutRes;
		this.parent = parent;
	}


	protected void inflate2() {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		view = inflater.inflate(layoutRes, parent, false);

		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT
		);
		// Always added with match-parent width and wrap-content height, replacing the layout's own
		// params.
		parent.addView(view, lp);
	}

	public void ensureInflated() {
		if (view == null) {
			inflate2();
			onInflated();
		}
	}

	/**
	 * Runs once, right after the layout has been inflated and added to the parent.
	 */
	protected void onInflated() {
	}


}
