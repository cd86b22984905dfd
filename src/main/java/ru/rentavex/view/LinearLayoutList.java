/*
 * Fills itself from a SpacerAdapter rather than recycling views like a list. populate drops all
 * children and adds one view per adapter position, with a thin spacer view between items where the
 * adapter asks for one. setAdapter moves the data observer to the new adapter and repopulates at
 * once.
 */
package ru.rentavex.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

/**
 * Удобная замена ListView
 */
public class LinearLayoutList extends LinearLayout implements View.OnClickListener{

	public interface OnItemClickListener {
		
	}
	
	public static abstract class SpacerAdapter extends BaseAdapter
	{
		/**
		 *  Нужен ли разделитель за текущим view (между текущим и следующим)
		 */
		public abstract boolean needsSpacerAfter(int position);
	}
	
	public LinearLayoutList(Context context) {
		this(context, null);
	}

	public LinearLayoutList(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public LinearLayoutList(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	SpacerAdapter adapter;
	protected int spacerColor = 0x1E000000;
	
	private boolean useSpacers = true;
	
	/**
	 *  Флаг использования спейсеров (при заполнении списка не учитывается)
	 */
	public void setUseSpacers(boolean use)
	{
		useSpacers = use;
	}
	
	void addSpacer() {
		View v = new View(getContext());
		v.setBackgroundColor(spacerColor);
		// The height is one density-independent pixel converted to pixels, e.g. 2 px at density
		// 2.0; the width fills this layout.
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
				(int) (1 * getResources().getDisplayMetrics().density));
		addView(v, lp);
	}
	
	/**
	 * Получить индекс view с учетом что в списке могут быть спейсеры
	 */
	int getPosition(View view) {
		// The child index is halved, which matches the item position when a spacer sits between
		// every pair of items: for children item, spacer, item, the second item has index 2 and
		// position 1. A view that is not a child gives -1.
		for (int i = 0; i < getChildCount(); i++) {
			if (view == getChildAt(i))
				return i / 2;// как бы чтобы игнорить спейсеры
		}
		return -1;
	}

	void populate() {
		removeAllViews();
		if (adapter == null)
			return;
		int count = adapter.getCount();
		for (int i = 0; i < count; i++) {
			// needsSpacerAfter is asked only for positions 0 to count-2, so a spacer never comes
			// before the first item or after the last.
			if (i > 0 && adapter.needsSpacerAfter(i - 1))
				addSpacer();
			View v = adapter.getView(i, null, this);
			// Only views that are not already clickable get this layout as their listener, so
			// adapter views with their own click handling keep it.
			if(!v.isClickable())
				v.setOnClickListener(this);

			// фон может сбросить паддинги, поэтому они сохраняются заранее
			int pl = v.getPaddingLeft();
			int pt = v.getPaddingTop();
			int pr = v.getPaddingRight();
			int pb = v.getPaddingBottom();
			// Views without their own background get the theme's listSelector drawable; if it
			// can't be loaded, the exception is swallowed and the view keeps no background.
			if (v.getBackground() == null) {
				TypedValue typedValue = new TypedValue();
				getContext().getTheme().resolveAttribute(
						android.R.attr.listSelector, typedValue, true);
				try {
					v.setBackground(getResources().getDrawable(
							typedValue.resourceId));
				} catch (Exception e) {
				}
			}
			// восстанавливаем паддинги после установки фона
			v.setPadding(pl, pt, pr, pb);
			addView(v);
		}
	}
	
	@Override
	public void onClick(View v) {
		getPosition(v);
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
	}

	public void setAdapter(SpacerAdapter adapter) {
		// The observer is unregistered from the old adapter before registering with the new one; a
		// null adapter leaves the layout empty after populate.
		if (this.adapter != null)
			this.adapter.unregisterDataSetObserver(dataObserver);
		this.adapter = adapter;
		if (this.adapter != null)
			this.adapter.registerDataSetObserver(dataObserver);
		populate();
	}

	private DataSetObserver dataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			super.onChanged();
		}

		@Override
		public void onInvalidated() {
			super.onInvalidated();
		}
	};
}
