/*
 * A card view that hands its work to two helpers set after construction: the presenter
 * (exportCardHolder) handles saved state, the route tag and routed messages, and the controller
 * (exportViewHolder) receives the view model. Save and restore skip a missing presenter, but
 * getRouteTag, route and setViewModel use their helper directly, so both setters must run before
 * those calls.
 */
package ru.ixrevia.ecgdongle.view.card.exports;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.transition.TransitionManager;
import android.util.AttributeSet;
import android.view.ViewGroup;

import androidx.cardview.widget.CardView;
import androidx.lifecycle.LifecycleOwner;

import app.research.cards.ResearchResultsViewModel;
import ru.ixrevia.ecgdongle.R;
import ru.ixrevia.ecgdongle.messagerouter.Route;
import ru.ixrevia.ecgdongle.messagerouter.RoutableMessage;
import ru.ixrevia.ecgdongle.view.StatefulView;
import ru.ixrevia.ecgdongle.view.ViewModelBindable;

public class ExportCard extends CardView implements ViewModelBindable, StatefulView, Route
{
	protected ExportCardPresenter exportCardHolder;
	protected ExportController exportViewHolder;

	public ExportCard(Context context)
	{
		this(context, null);
	}

	public ExportCard(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public ExportCard(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		setUseCompatPadding(true);
		setCardBackgroundColor(getResources().getColor(R.color.cardsBackground));


	}


	@Override
	public void onRestoreInstanceState(Bundle state)
	{
		// Restore is silently skipped when no presenter has been set yet, so saved state arriving
		// before setExportCardHolder is lost.
		if (exportCardHolder != null)
			exportCardHolder.restoreState(state);
	}

	@Override
	public String getRouteTag()
	{
		// Throws NullPointerException if setExportCardHolder has not been called.
		return exportCardHolder.getRouteTag();
	}

	@SuppressWarnings("deprecation")
	public void animateLayoutChange()
	{
		// A detached card has no parent to animate, so nothing is done.
		if (getParent() == null)
			return;

		// Below API 23 the AndroidX transition library is used, otherwise the platform
		// TransitionManager; in both branches running transitions on the parent are ended before a
		// new delayed transition captures the next layout change.
		if (Build.VERSION.SDK_INT < 23)
		{
			androidx.transition.TransitionManager.endTransitions((ViewGroup) getParent());
			androidx.transition.TransitionManager.beginDelayedTransition((ViewGroup) getParent());
		}
		else
		{
			TransitionManager.endTransitions((ViewGroup) getParent());
			TransitionManager.beginDelayedTransition((ViewGroup) getParent());
		}
	}

	@Override
	public void onSaveInstanceState(Bundle destination)
	{
		if (exportCardHolder != null)
			exportCardHolder.saveState(destination);
	}

	public void setExportCardHolder(ExportCardPresenter exportCardHolder)
	{
		this.exportCardHolder = exportCardHolder;
	}

	public void setExportViewHolder(ExportController exportViewHolder)
	{
		this.exportViewHolder = exportViewHolder;
	}


	@Override
	public void setViewModel(ResearchResultsViewModel viewModel, LifecycleOwner owner)
	{
		// Requires setExportViewHolder to have been called first.
		exportViewHolder.setViewModel(viewModel, owner);
	}

	@Override
	public void route(RoutableMessage message)
	{
		exportCardHolder.route(message);
	}
}
