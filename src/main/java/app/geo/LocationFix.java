/*
 * Fixed snapshot of a position, copied from an Android Location or filled by Gson from a lookup
 * reply. Serialized names are short, and latitude and longitude also accept their long names when
 * read. Gson uses the no-argument constructor, so any field missing from the JSON stays at zero or
 * null.
 */
package app.geo;

import android.location.Location;
import android.os.Build;

import com.google.gson.annotations.SerializedName;

public class LocationFix {
    /**
     * Written as "la"; "latitude" is also accepted on read.
     */
    @SerializedName(value = "la", alternate = "latitude")
    private final double latitude;
    @SerializedName(value = "lo", alternate = "longitude")
    private final double longitude;
    @SerializedName("al")
    private final double altitude;
    @SerializedName("a")
    private final float accuracy;
    @SerializedName("aa")
    private final float verticalAccuracy;
    /**
     * IP lookups set this to "ip" through the injected "p" key.
     */
    @SerializedName("p")
    private final String provider;

    public LocationFix() {
        latitude = 0;
        longitude = 0;
        altitude = 0;
        accuracy = 0;
        verticalAccuracy = 0;
        provider = null;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public double getAltitude() {
        return altitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getProvider() {
        return provider;
    }

    public LocationFix(Location location) {
        this.latitude = location.getLatitude();
        this.longitude = location.getLongitude();
        this.altitude = location.getAltitude();
        this.accuracy = location.getAccuracy();
        // Vertical accuracy needs API 26; older devices reuse the horizontal accuracy.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            verticalAccuracy = location.getVerticalAccuracyMeters();
        else
            verticalAccuracy = accuracy;
        this.provider = location.getProvider();
    }
}
