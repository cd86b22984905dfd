/*
 * Exposes one getter that returns an AndroidX FragmentManager.
 */
package ru.ixrevia.ecgdongle.view;

import androidx.fragment.app.FragmentManager;

public interface FragmentManagerProvider {
	FragmentManager getFragmentManager();
}
