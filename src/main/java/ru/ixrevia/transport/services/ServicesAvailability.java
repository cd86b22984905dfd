/*
 * Abstract check of whether platform services can be used for an activity, and whether they are
 * enabled.
 */
package ru.ixrevia.transport.services;

import android.app.Activity;

public abstract class ServicesAvailability {
    public abstract boolean checkAvailability(Activity activity);

    public abstract boolean isServiceEnabled();
}
