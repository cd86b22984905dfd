package ru.ixrevia.ecgdongle.router;

import android.content.Context;

import androidx.fragment.app.Fragment;

import java.util.List;

/** Осуществляет диспетчеризацию типов страниц по фрагментам с отображением флага,
 * определяющего нужно ли скрыть тэг фрагмента. */

public interface PageRouter {
	/**
	 * May return null for page ids with no screen.
	 */
	Fragment createFragment(Page page, List otherTags);

	int getTagColor(Page page, Context context);

	/**
	 * Tells whether an existing fragment can show the given page instead of a new one.
	 */
	boolean canReuse(Fragment fragment, Page page);

	boolean isHidden(Page page);
}
