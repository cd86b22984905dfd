package ru.ixrevia.ecgdongle.router;

/** Интерфейс с методом, возвращающим тип используемого фрагмента для стадии обработки кардиограммы.*/

public interface FragmentHost {
	/**
	 * Describes which fragment currently hosts the navigator.
	 */
	enum FragmentKind {
		StickResearchFragment,
		DongleDetectionFragment,
		ResearchResultsFragment,
		Unknown
	}

	FragmentKind getFragmentKind();
}
