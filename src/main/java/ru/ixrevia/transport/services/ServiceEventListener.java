/*
 * Callbacks for Bundle-carrying service events and enabled-state changes; onParamsEvent takes the
 * bundle first.
 */
package ru.ixrevia.transport.services;

import android.os.Bundle;

public abstract class ServiceEventListener {
    public abstract void onEnabledChanged(boolean enabled);

    public abstract void onEvent(String event, Bundle params);

    public abstract void onParamsEvent(Bundle params, String event);
}
