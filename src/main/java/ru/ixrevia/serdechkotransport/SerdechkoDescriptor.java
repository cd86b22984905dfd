/*
 * Builds the audio dongle's descriptor from config objects or from stored JSON, and checks a
 * stored descriptor's calibration version.
 */
package ru.ixrevia.serdechkotransport;

import dongle.api.DeviceDescriptor;
import dongle.api.DeviceIdentity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calibration and identity of the audio dongle, stored under "ca" and "i" like every descriptor.
 */
public class SerdechkoDescriptor extends DeviceDescriptor {
    public SerdechkoDescriptor(EcgDongleConfig config, DeviceIdentity identity) {
        super(config, identity);
    }

    public SerdechkoDescriptor(JSONObject info) throws JSONException {
        // "ca" is required and its absence throws JSONException; "i" is optional and its absence
        // passes null to parseIdentity.
        super(new EcgDongleConfig(info.getJSONObject("ca")), parseIdentity(info.optJSONObject("i")));
    }

    /**
     * True for a descriptor whose calibration has format version 4; never throws.
     */
    public static boolean isVersion4(JSONObject info) {
        JSONObject calibration = info.optJSONObject("ca");
        // A missing "v" reads as -1, so it is not version 4.
        return calibration != null && calibration.optInt("v", -1) == 4;
    }
}
