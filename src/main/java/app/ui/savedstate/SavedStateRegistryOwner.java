/*
 * Lifecycle owner that also exposes a SavedStateRegistry through getSavedStateRegistry.
 */
package app.ui.savedstate;

import androidx.lifecycle.LifecycleOwner;
import androidx.savedstate.SavedStateRegistry;

public interface SavedStateRegistryOwner extends LifecycleOwner {
    SavedStateRegistry getSavedStateRegistry();
}
