/*
 * LocationProvider with no location source: it is never connected, start does nothing, and
 * getLastLocation and both geocoding methods return null without creating a Geocoder.
 */
package ru.ixrevia.transport.services;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;

class NullLocationProvider extends LocationProvider {
    public NullLocationProvider() {
        // A null activity leaves appContext and activityRef unset, which the overridden geocoding
        // methods never read.
        super((Activity) null);
    }

    @Override
    public Address geocodeLocation(Location loc) {
        return null;
    }

    @Override
    public Address reverseGeocode(Location loc, Context ctx) {
        return null;
    }

    @Override
    public Location getLastLocation() {
        return null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public boolean isConnected() {
        return false;
    }

    @Override
    public void start() {
    }
}
