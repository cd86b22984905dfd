/*
 * Inflates an onboarding slide item from the layout id that AppDependencies supplies, keeps
 * references to its child views, and fills them from an OnboardingSlide in bind. When the slide
 * asks for it, bind sets balanceHeights as the measure listener of the vertical container. That
 * method measures the three stacked children again with fixed heights when they overflow.
 */
package ru.ixrevia.ecgdongle.view;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ui3.AppDependencies;
import onboarding.OnboardingSlide;
import ru.rentavex.view.MeasureControlledLinearLayout;
import ru.ixrevia.ecgdongle.R;

public class ItemViewHolder {
	private final ViewGroup root;
	private final View topDivider;
	private final View bottomDivider;
	private final TextView titleView;
	private final TextView subtitleView;
	private final ImageView iconView;
	private final MeasureControlledLinearLayout measureLayout;
	private final ViewGroup contentContainer;
	/**
	 * Set to the number of the slide last bound.
	 */
	int itemId;

	public ItemViewHolder(ViewGroup parent, boolean attachToParent) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		// attachToParent goes straight to inflate; when true, inflate returns the parent itself,
		// so root, getRoot and every lookup below refer to the parent.
		root = (ViewGroup) inflater.inflate(AppDependencies.instance.getLayoutResId(), parent, attachToParent);

		topDivider = root.findViewById(R.id.topDivider);
		bottomDivider = root.findViewById(R.id.bottomDivider);
		titleView = root.findViewById(R.id.title);
		subtitleView = root.findViewById(R.id.sub_title);
		iconView = root.findViewById(R.id.illustration);
		measureLayout = root.findViewById(R.id.vertical_container);
		contentContainer = root.findViewById(R.id.text_container);
	}

	/**
	 * Current laid-out height of the text container; it is 0 until the view has gone through
	 * layout.
	 */
	public int getContentHeight() {
		return contentContainer.getHeight();
	}

	public ViewGroup getRoot() {
		return root;
	}

	/**
	 * Expects at least three children with current measured heights, so it must run after a
	 * measure pass; when they fit it does nothing. Example: layout 900, top 500, middle 300,
	 * bottom 300 gives 1100 > 900, so 600 is left; the bottom gets 600 / 3 = 200 and the top 400,
	 * and with 601 left integer division gives 200 and 401.
	 */
	public void balanceHeights(LinearLayout layout, int widthMeasureSpec, int heightMeasureSpec) {
		int topHight = layout.getChildAt(0).getMeasuredHeight();
		int mediumHeight = layout.getChildAt(1).getMeasuredHeight();
		int bottomHeight = layout.getChildAt(2).getMeasuredHeight();
		int totalHeight = layout.getMeasuredHeight();

		// If the children don't fit, remeasure with fixed heights for the top and bottom
		// children that share the space left by the middle one (two thirds to the top)
		if (topHight + mediumHeight + bottomHeight > totalHeight) {
			if (totalHeight - mediumHeight > 0) {
				int w3 = (totalHeight - mediumHeight) / 3;
				int w1 = (totalHeight - mediumHeight) - w3;
				LinearLayout.LayoutParams lp0 = (LinearLayout.LayoutParams) layout.getChildAt(0).getLayoutParams();
				LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams) layout.getChildAt(2).getLayoutParams();
				int height0 = lp0.height;
				int height2 = lp2.height;
				float weight0 = lp0.weight;
				float weight2 = lp2.weight;
				// Weights are zeroed so LinearLayout uses the fixed heights instead of sharing
				// space by weight.
				lp0.weight = 0;
				lp2.weight = 0;
				lp0.height = w1;
				lp2.height = w3;
				layout.measure(widthMeasureSpec, heightMeasureSpec);
				// But make sure to reset them after!
				lp0.weight = weight0;
				lp2.weight = weight2;
				lp0.height = height0;
				lp2.height = height2;
			} else {
				// The middle child alone fills or exceeds the layout, so the top and bottom
				// children are measured with zero height.
				LinearLayout.LayoutParams lp0 = (LinearLayout.LayoutParams) layout.getChildAt(0).getLayoutParams();
				LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams) layout.getChildAt(2).getLayoutParams();
				int height0 = lp0.height;
				int height2 = lp2.height;
				float weight0 = lp0.weight;
				float weight2 = lp2.weight;
				lp0.weight = 0;
				lp2.weight = 0;
				lp0.height = 0;
				lp2.height = 0;
				layout.measure(widthMeasureSpec, heightMeasureSpec);
				// But make sure to reset them after!
				lp0.weight = weight0;
				lp2.weight = weight2;
				lp0.height = height0;
				lp2.height = height2;
			}
		}
	}

	public void bind(OnboardingSlide slide) {
		itemId = slide.number;
		Resources res = root.getResources();
		titleView.setText(res.getString(R.string.slide_number, slide.number));
		subtitleView.setText(slide.text);
		iconView.setImageResource(slide.imageRes);
		if (slide.fitHeights) {
			// Cleared otherwise, so a holder bound again does not keep balancing for a slide that
			// has not asked for it.
			measureLayout.setOnMeasureListener(this::balanceHeights);
		} else {
			measureLayout.setOnMeasureListener(null);
		}
	}
}
