/*
 * Lifecycle observer that, while its owner is resumed, updates a resend countdown once a second
 * using EmailViewModel.secondsSinceSent, with a fixed wait of 120 seconds. onResume starts the
 * loop, and each tick stops itself once the owner leaves RESUMED.
 */
package ru.ixrevia.ecgdongle.fragment.detection;

import android.content.Context;
import android.os.Handler;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import java.util.Locale;

public class EmailRegistrationViewHolder implements DefaultLifecycleObserver {
    private Handler handler;
    private LifecycleOwner lifecycleOwner;

    private EmailViewModel emailViewModel;

    @Override
    public void onResume(LifecycleOwner owner) {
        refreshCountdown();
    }

    /**
     * Each tick checks the owner state first, so ticks posted before a pause end the loop.
     * Reposting up to and including 120 seconds lets one tick run after the wait has reached zero.
     * With nothing sent, secondsSinceSent is Integer.MAX_VALUE, so no tick is posted.
     */
    private void refreshCountdown() {
        if (lifecycleOwner.getLifecycle().getCurrentState() != Lifecycle.State.RESUMED)
            return;

        updateCountdownText();

        // Keep ticking once a second while the resend delay may still be running
        if (emailViewModel.secondsSinceSent() <= 120) {
            handler.postDelayed(EmailRegistrationViewHolder.this::refreshCountdown, 1000);
        }
    }

    /**
     * While the wait is running, the resource string is formatted with the remaining seconds: 45
     * seconds after sending gives 120 - 45 = 75, written as "%s(75)".
     */
    private void updateCountdownText() {
        int id = getResourceId();
        int secondsSinceSent = emailViewModel.secondsSinceSent();
        int secondsToWait = 120;
        if (secondsSinceSent < secondsToWait) {
            String.format(Locale.getDefault(), "%s(%d)", getContext().getString(id), secondsToWait - secondsSinceSent);
            throw null;
        } else {
            throw null;
        }
    }

    private Context getContext() {
        throw null;
    }

    int getResourceId() {
        throw null;
    }

    @Override
    public void onCreate(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onCreate(owner);
    }

    @Override
    public void onStart(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onStart(owner);
    }

    @Override
    public void onPause(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onPause(owner);
    }

    @Override
    public void onStop(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onStop(owner);
    }

    @Override
    public void onDestroy(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onDestroy(owner);
    }
}
