/*
 * A CardView used as the root of the research card layout, which hands all logic to its
 * CardioCloudResearchHolder. The holder registers itself through setHolder right after inflation.
 * Both setViewModel and the listener setter forward to the holder, so they require setHolder to
 * have been called first.
 */
package ru.ixrevia.ecgdongle.view.card;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.TintContextWrapper;
import androidx.cardview.widget.CardView;
import androidx.lifecycle.LifecycleOwner;

import app.research.cards.ResearchResultsViewModel;

import ru.ixrevia.ecgdongle.view.ViewModelBindable;

public class PayCardioCloudResearchCard extends CardView implements ViewModelBindable {
    private CardioCloudResearchHolder holder;

    public PayCardioCloudResearchCard(@NonNull Context context) {
        this(context, null);
    }

    public PayCardioCloudResearchCard(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @SuppressLint("RestrictedApi")
    public PayCardioCloudResearchCard(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        // The context is wrapped in TintContextWrapper, a restricted library class, which is what
        // the RestrictedApi suppression covers.
        super(TintContextWrapper.wrap(context) , attrs, defStyleAttr);
    }

    public void setHolder(CardioCloudResearchHolder holder) {
        this.holder = holder;
    }

    public void setPayLanlavikListener(CardioCloudResearchHolder.ActionListener listener) {
        this.holder.setListener(listener);
    }

    @Override
    public void setViewModel(ResearchResultsViewModel actionsViewModel, LifecycleOwner lifecycleOwner) {
        holder.setViewModel(actionsViewModel, lifecycleOwner);
    }
}
