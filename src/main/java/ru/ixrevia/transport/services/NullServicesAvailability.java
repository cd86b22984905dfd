/*
 * ServicesAvailability that always reports services as unavailable and not enabled.
 */
package ru.ixrevia.transport.services;

import android.app.Activity;

class NullServicesAvailability extends ServicesAvailability {
    @Override
    public boolean checkAvailability(Activity activity) {
        return false;
    }

    @Override
    public boolean isServiceEnabled() {
        return false;
    }
}
