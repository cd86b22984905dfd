package ru.ixrevia.ecgdongle.view;

import androidx.lifecycle.m_2;
import app.research.cards.ResearchResultsViewModel;

public interface ViewModelBindable {
	void setViewModel(ResearchResultsViewModel viewModel, m_2 lifecycleOwner);
}
