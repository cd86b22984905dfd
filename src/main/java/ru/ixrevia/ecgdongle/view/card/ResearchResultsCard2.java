/*
 * A FrameLayout whose behavior lives in an EcgDongleCard presenter created with this view.
 * Research-task results and view-model binding are forwarded to that presenter unchanged.
 */
package ru.ixrevia.ecgdongle.view.card;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LifecycleOwner;

import app.research.cards.ResearchResultsViewModel;

import app.ui.card.EcgDongleCard;

import ru.ixrevia.ecgdongle.model.ResearchDataTask;

public class ResearchResultsCard2 extends FrameLayout implements ResearchDataTask.ResultCallback {
    public ResearchResultsCard2(@NonNull Context context) {
        this(context, null);
    }

    public ResearchResultsCard2(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ResearchResultsCard2(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private final EcgDongleCard presenter;

    {
        presenter = new EcgDongleCard(this);
    }

    @Override
    public void onResult(boolean hasUnfinishedResearches, boolean isFirstTime) {
        presenter.onResult(hasUnfinishedResearches, isFirstTime);
    }

    public void setViewModel(ResearchResultsViewModel actionsViewModel, LifecycleOwner lifecycleOwner) {
        presenter.bind(actionsViewModel, lifecycleOwner);
    }
}
