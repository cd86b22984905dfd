/*
 * Lifecycle observer, created in DongleDetectionFragment.onCreate, that calls requestEmail on
 * every ON_START of its owner. It holds that fragment and an AppContextHolder built from the given
 * context.
 */
package ru.ixrevia.ecgdongle.fragment.detection;

import android.content.Context;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import ru.ixrevia.ecgdongle.model.AppContextHolder;

public class EmailRequester implements LifecycleEventObserver {

    private final AppContextHolder emailStore;
    private final DongleDetectionFragment fragment;

    public EmailRequester(Context context, DongleDetectionFragment detectionFragment) {
        fragment = detectionFragment;
        emailStore = new AppContextHolder(context);
    }

    @Override
    public void onStateChanged(LifecycleOwner owner, Lifecycle.Event event) {
        // Every other lifecycle event is ignored, so requestEmail runs again on each return to the
        // started state.
        if (event == Lifecycle.Event.ON_START) {
            requestEmail();
        }
    }

    public void requestEmail() {

    }

}
