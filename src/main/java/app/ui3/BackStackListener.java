package app.ui3;

import androidx.fragment.app.FragmentManager;

/**
 * Refreshes the action bar of a {@link PageNavigator} when the back stack changes.
 */
public final class BackStackListener implements FragmentManager.OnBackStackChangedListener {

    /**
     * Every back-stack change re-derives the toolbar, background colour and intent from the
     * visible fragment.
     */
    public BackStackListener(PageNavigator owner) {
        this.owner = owner;
    }

    public final PageNavigator owner;


    @Override
    public final void onBackStackChanged() {
        this.owner.updateActionBar();
    }
}
