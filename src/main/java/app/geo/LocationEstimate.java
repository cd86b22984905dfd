/*
 * One country guess with its source (position, SIM or IP), a reliability flag, a timestamp, and
 * whatever data that source gave: an Address, a LocationFix or the raw lookup reply. The three
 * constructors match the three ways CountryDetector builds estimates. Each lower-cases the code
 * with Locale.US so EstimateList can compare codes directly. toJson flattens the fields into a
 * JSON string.
 */
package app.geo;

import android.location.Address;
import android.location.Location;
import android.util.Log;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationEstimate {
    Address address;
    private final String countryCode;
    /**
     * Milliseconds since the epoch: the Location's own fix time for position estimates, the
     * creation time otherwise.
     */
    private final long fixTime;
    String reply;
    private final boolean reliable;
    LocationFix position;
    CountryDetector.Source method;

    /**
     * SIM constructor; it carries no position, reply or address. countryCode must be non-null, or
     * toLowerCase throws.
     */
    public LocationEstimate(String countryCode, CountryDetector.Source method, boolean reliable) {
        this.countryCode = countryCode.toLowerCase(Locale.US);
        this.fixTime = System.currentTimeMillis();
        this.method = method;
        this.reliable = reliable;
    }

    /**
     * Optional fields are written only when set. A JSONException is only printed, and the keys
     * added before it are still returned.
     */
    public String toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("countryCode", countryCode);
            jsonObject.put("fixTime", fixTime);
            jsonObject.put("reliable", reliable);
            jsonObject.put("method", method.name());
            if (position != null) {
                jsonObject.put("latitude", position.getLatitude());
                jsonObject.put("longitude", position.getLongitude());
            }
            if (reply != null) {
                jsonObject.put("reply", reply);
            }
            if (address != null) {
                jsonObject.put("address", address.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getCountryName() {
        // Gives US English names, for example "de" → "Germany", which are the keys FrequencyTable
        // looks up. Locale falls back to the code itself when it has no name.
        return new Locale("", countryCode).getDisplayCountry(Locale.US);
    }

    public LocationFix getPosition() {
        return position;
    }

    public CountryDetector.Source getMethod() {
        return method;
    }

    /**
     * True when there is no address to compare or the code is a known country: a display name
     * that differs from the address country name is only another spelling of the same country.
     */
    public boolean isCountryConsistent() {
        if (countryCode == null)
            return false;
        try {
            Locale loc = new Locale("", countryCode);
            if (address == null)
                return true;
            String country = loc.getDisplayCountry(Locale.US);
            if (country.equals(address.getCountryName()))
                return true;
            // A display name equal to the code means Locale has no name for it. Example: "de"
            // gives "Germany", so it passes even when the address says "Deutschland".
            return !countryCode.equalsIgnoreCase(country);
        } catch (Exception e) {
            Log.e("CountryFix", e.getMessage(), e);
            return false;
        }
    }

    public boolean isReliable() {
        return reliable;
    }

    /**
     * IP constructor; these estimates are always marked reliable and keep the raw reply.
     */
    public LocationEstimate(String countryCode, CountryDetector.Source method, String reply, LocationFix position) {
        this.countryCode = countryCode.toLowerCase(Locale.US);
        this.method = method;
        this.reply = reply;
        this.fixTime = System.currentTimeMillis();
        this.reliable = true;
        this.position = position;
    }

    /**
     * Precondition: address.getCountryCode() is non-null, which every caller checks first.
     */
    public LocationEstimate(Location position, Address address) {
        this.countryCode = address.getCountryCode().toLowerCase(Locale.US);
        this.fixTime = position.getTime();
        this.reliable = true;
        this.method = CountryDetector.Source.Position;
        this.position = new LocationFix(position);
        this.address = address;
    }
}
