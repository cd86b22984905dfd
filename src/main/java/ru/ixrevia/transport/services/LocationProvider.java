/*
 * Abstract base for a device location source that keeps the latest fix and resolves fixes to
 * addresses. Subclasses supply start, connection state, the last location and activity-result
 * handling. Each fix passed to onLocationChanged is stored, then a new thread reverse-geocodes it
 * and, when the address has a country code, caches it and notifies every AddressListener in the
 * list. geocodeLocation and reverseGeocode can also be called directly and block while the
 * Geocoder works.
 */
package ru.ixrevia.transport.services;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.util.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class LocationProvider {
    protected Context appContext;
    protected WeakReference activityRef;
    protected boolean connected;
    protected final List listeners;
    /**
     * Volatile because the geocoding thread writes it while other threads read it through
     * getLastAddress.
     */
    private volatile Address lastAddress;
    private volatile Location lastLocation;
    protected boolean permissionGranted;
    protected LocationStatus state;
    protected volatile boolean updating;

    public interface AddressListener {
        void onAddressResolved(Location loc, Address address);
    }

    public enum LocationStatus {
        Initialised,
        Unavailable,
        Uninitialised,
        Suspended
    }

    public abstract Location getLastLocation();

    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

    public abstract void start();

    public abstract boolean isConnected();

    /**
     * Stops location updates when the app shuts its connections down; a provider holding a
     * location client releases it here too.
     */
    public void disconnect() {
        updating = false;
        connected = false;
    }

    /**
     * Keeps only the application context, so the provider never holds the passed context itself; a
     * null context throws here.
     */
    public LocationProvider(Context context) {
        this.listeners = new ArrayList();
        this.state = LocationStatus.Uninitialised;
        this.appContext = context.getApplicationContext();
    }

    /**
     * With a null activity, appContext and activityRef both stay null. The activity is held only
     * weakly, so it can still be collected.
     */
    public LocationProvider(Activity activity) {
        this.listeners = new ArrayList();
        this.state = LocationStatus.Uninitialised;
        if (activity != null) {
            this.appContext = activity.getApplicationContext();
            this.activityRef = new WeakReference(activity);
        }
    }

    public Address geocodeLocation(Location loc) {
        return reverseGeocode(loc, this.appContext);
    }

    /**
     * Returns the first match for the fix's coordinates. It returns null when the fix is null, the
     * Geocoder finds nothing, or the lookup fails with an IOException. The call blocks until the
     * Geocoder answers.
     */
    public Address reverseGeocode(Location loc, Context ctx) {
        if (loc == null) {
            return null;
        }
        // Locale.ENGLISH sets the language of the returned address fields, whatever the device
        // locale.
        Geocoder geocoder = new Geocoder(ctx, Locale.ENGLISH);
        try {
            List<Address> answer = geocoder.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
            if (answer == null || answer.size() <= 0) {
                return null;
            }
            return answer.get(0);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public Address getLastAddress() {
        return this.lastAddress;
    }

    protected void bindActivity(Activity activity) {
        if (activity != null) {
            this.activityRef = new WeakReference(activity);
        }
    }

    public void onLocationChanged(final Location loc) {
        if (loc == null) {
            return;
        }
        this.lastLocation = loc;
        Log.d("Location", "on location changed: " + loc.toString());
        // Geocoding blocks, so resolve the address off the caller's thread
        new Thread("location changed thread") {
            @Override
            public void run() {
                Address address = LocationProvider.this.reverseGeocode(loc, LocationProvider.this.appContext);
                // Addresses without a country code are neither cached nor passed to listeners.
                if (address != null && address.getCountryCode() != null) {
                    LocationProvider.this.lastAddress = address;
                    // Listeners are called on this worker thread, not on the caller's, in list
                    // order.
                    for (int i = 0; i < LocationProvider.this.listeners.size(); i++) {
                        ((AddressListener) LocationProvider.this.listeners.get(i)).onAddressResolved(loc, address);
                    }
                }
            }
        }.start();
    }
}
