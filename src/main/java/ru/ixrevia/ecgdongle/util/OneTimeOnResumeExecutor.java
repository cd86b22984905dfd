/*
 * Runs a Runnable once, on the next ON_RESUME of a given Lifecycle. The constructor registers the
 * observer. The resume callback unregisters it before running the action, so later resumes do
 * nothing.
 */
package ru.ixrevia.ecgdongle.util;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

/**
 * Executes a task once, after activity is resumed
 */
public class OneTimeOnResumeExecutor implements LifecycleObserver {
    private final Lifecycle lifecycle;
    private final Runnable action;

    public OneTimeOnResumeExecutor(Lifecycle lifecycle, Runnable action) {
        this.lifecycle = lifecycle;
        this.action = action;
        lifecycle.addObserver(this);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    private void onResume() {
        // The observer is detached before the action runs, so it stays detached even if the action
        // throws.
        lifecycle.removeObserver(this);
        action.run();
    }
}
