/*
 * Two hooks, called with an activity on entering and on exiting.
 */
package ru.ixrevia.ecgdongle.flavorconfig;

import android.app.Activity;

public interface ActivityCallbacks {
    void onEnter(Activity activity);
    void onExit(Activity activity);
}
