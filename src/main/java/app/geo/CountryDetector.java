/*
 * Works out which country the device is in from up to three sources: a location fix turned into an
 * address, the SIM or network country, and an IP lookup. detect tries the sources in turn and
 * stops at the first usable one. detectAll asks every source and returns all results as an
 * EstimateList, which getEstimates caches. The results sit in static volatile fields shared across
 * threads. cachedEstimate is written by the background DetectTask and by onAddressResolved, and
 * read by getCached. setPermissions gates the system GPS and network lookups.
 */
package app.geo;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import org.json.JSONObject;

import app.config.ServerUrls;
import net.HttpFetcher;
import app.util.GsonHolder;
import ru.ixrevia.transport.services.LocationProvider;
import ru.ixrevia.transport.services.ServiceLocator;

public class CountryDetector implements LocationProvider.AddressListener {
    /**
     * Starts false because the static initializer leaves it out, so GPS last-known fixes are
     * skipped until setPermissions enables them.
     */
    private static volatile boolean fineLocationAllowed;
    private static volatile boolean coarseLocationAllowed;
    private static volatile boolean simAllowed;
    private static volatile boolean ipAllowed;
    private static volatile EstimateList cachedEstimates;
    private static volatile LocationEstimate cachedEstimate;
    private static CountryDetector INSTANCE = new CountryDetector();

    public enum Source {
        Position, Sim, IP,
    }

    public interface Callback {
    }

    static {
        // SIM, IP and coarse location start enabled; only fine location waits for setPermissions.
        simAllowed = coarseLocationAllowed = ipAllowed = true;
    }

    public CountryDetector() {
    }

    /**
     * Source order is position, then a reliable SIM-card country, then IP, and last an unreliable
     * network-country SIM result, which may be null. Example: the SIM card reports nothing, the
     * network reports "fr" and the IP lookup throws, so the "fr" estimate with reliable=false is
     * returned.
     */
    private static LocationEstimate detect(Context context) {
        LocationEstimate estimate = fromLocation(context);
        if (estimate != null)
            return estimate;
        LocationEstimate sim = fromSim(context);
        if (sim != null && sim.isReliable())
            return sim;
        LocationEstimate ip = fromIp();
        if (ip != null)
            return ip;
        return sim;
    }

    private static LocationEstimate fromIp() {
        if (!ipAllowed)
            return null;
        try {
            // Blocking network fetch; detectAsync runs it on a pool thread.
            String reply = HttpFetcher.getInstance().fetch(ServerUrls.geoLookupUrl());
            JSONObject json = new JSONObject(reply);
            // Adds "p" so that Gson fills LocationFix.provider, whose serialized name is "p", with
            // "ip".
            json.put("p", "ip");
            String countryCode = json.getString("country_code");
            LocationFix location = GsonHolder.getGson().fromJson(json.toString(), LocationFix.class);
            return new LocationEstimate(countryCode, Source.IP, reply, location);
        } catch (Throwable th) {
            Log.e("dongleTransport", th.toString(), th);
            th.printStackTrace();
            return null;
        }
    }

    private static LocationEstimate fromSim(Context context) {
        if (!simAllowed)
            return null;
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String simCountry = telephonyManager.getSimCountryIso();
            // Only an exact two-letter SIM-card code counts as reliable, so empty or malformed
            // codes are rejected.
            if (simCountry != null && simCountry.length() == 2)
                return new LocationEstimate(simCountry, Source.Sim, true);
            // On CDMA phones the network country is not used; on other phones it is returned with
            // reliable=false.
            if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                String networkCountry = telephonyManager.getNetworkCountryIso();
                if (networkCountry != null && networkCountry.length() == 2)
                    return new LocationEstimate(networkCountry, Source.Sim, false);
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    private static LocationEstimate fromLocation(Context context) {
        ServiceLocator locator = ServiceLocator.instance;
        Location location = locator.getLocationProvider().getLastLocation();
        Address address = locator.getLocationProvider().getLastAddress();
        // A cached location whose address lacks a country code is geocoded again before the system
        // providers are tried.
        if (location != null && (address == null || address.getCountryCode() == null))
            address = locator.getLocationProvider().geocodeLocation(location);
        if (location != null && address != null && address.getCountryCode() != null)
            return new LocationEstimate(location, address);
        // Fallback: the system's last-known fix from GPS, then from the network provider.
        LocationManager manager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null)
            return null;
        // The lookup needs both the flag and the runtime permission. If it throws, the whole
        // method returns null instead of trying the network provider.
        if (fineLocationAllowed && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            try {
                location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            } catch (SecurityException | NullPointerException e) {
                return null;
            }
        }
        // Runs only when GPS left no fix. If the provider's cached location survived the step
        // above, it is geocoded as is.
        if (location == null && coarseLocationAllowed && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            try {
                location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            } catch (SecurityException | NullPointerException e) {
                return null;
            }
        }
        if (location == null)
            return null;
        // reverseGeocode (which takes a context) is used here, not geocodeLocation as above.
        address = locator.getLocationProvider().reverseGeocode(location, context);
        if (address == null || address.getCountryCode() == null)
            return null;
        return new LocationEstimate(location, address);
    }

    public static LocationEstimate getCached() {
        return cachedEstimate;
    }

    /**
     * Unlike detect, it queries every source, including the IP fetch, and adds the results in the
     * order position, SIM, IP. EstimateList.best falls back to the first of them.
     */
    public static EstimateList detectAll(Context context) {
        EstimateList estimates = new EstimateList();
        LocationEstimate estimate = fromLocation(context);
        if (estimate != null)
            estimates.add(estimate);
        estimate = fromSim(context);
        if (estimate != null)
            estimates.add(estimate);
        estimate = fromIp();
        if (estimate != null)
            estimates.add(estimate);
        return estimates;
    }

    /**
     * Once set, the cached list, even an empty one, is returned without running detection again.
     */
    public static EstimateList getEstimates(Context context) {
        if (cachedEstimates != null)
            return cachedEstimates;
        cachedEstimates = detectAll(context);
        return cachedEstimates;
    }

    public static void setPermissions(boolean coarseLocation, boolean fineLocation) {
        fineLocationAllowed = fineLocation;
        coarseLocationAllowed = coarseLocation;
    }

    /**
     * Only a position with an address that has a country code replaces cachedEstimate; other calls
     * leave it as it was.
     */
    @Override
    public void onAddressResolved(Location position, Address address) {
        if (position != null && address != null && address.getCountryCode() != null)
            cachedEstimate = new LocationEstimate(position, address);
    }

    /**
     * Runs detect on a pool thread, then writes any non-null result to cachedEstimate on the main
     * thread; a null result keeps the earlier estimate.
     */
    private static class DetectTask extends AsyncTask {
        final Context appContext;

        public DetectTask(Context context, Callback callback) {
            // Keeps the application context, so the task does not hold a shorter-lived context
            // while it runs.
            appContext = context.getApplicationContext();
        }

        protected LocationEstimate doInBackground(Object... objArr) {
            return detect(appContext);
        }

        protected void onResult(LocationEstimate estimate) {
            if (estimate != null) {
                cachedEstimate = estimate;
                String country = estimate.getCountryName();
            }
        }

        @Override
        protected void onPostExecute(Object o) {
            onResult((LocationEstimate) o);
        }
    }

    public static void detectAsync(Context context) {
        // THREAD_POOL_EXECUTOR lets the slow lookups run in parallel with other AsyncTasks instead
        // of queueing on the default serial executor.
        new DetectTask(context, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

}
