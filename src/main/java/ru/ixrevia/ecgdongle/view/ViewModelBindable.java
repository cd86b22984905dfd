/*
 * Implementers receive a ResearchResultsViewModel together with a LifecycleOwner through one
 * setter.
 */
package ru.ixrevia.ecgdongle.view;

import androidx.lifecycle.LifecycleOwner;
import app.research.cards.ResearchResultsViewModel;

public interface ViewModelBindable {
	void setViewModel(ResearchResultsViewModel viewModel, LifecycleOwner lifecycleOwner);
}
