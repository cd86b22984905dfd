package app.ui2;

import android.app.Activity;

/**
 * Lets a component obtain the current Activity without holding a reference to it.
 */
public interface ActivityProvider {

    Activity getActivity();

}
