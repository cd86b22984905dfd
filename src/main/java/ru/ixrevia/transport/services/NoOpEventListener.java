/*
 * ServiceEventListener that ignores every callback; ServiceSet uses it when the factory builds no
 * listener.
 */
package ru.ixrevia.transport.services;

import android.os.Bundle;

class NoOpEventListener extends ServiceEventListener {
    @Override
    public void onEvent(String event, Bundle params) {
    }

    @Override
    public void onParamsEvent(Bundle params, String event) {
    }

    @Override
    public void onEnabledChanged(boolean enabled) {
    }
}
