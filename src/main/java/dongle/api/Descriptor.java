/*
 * Read-only view pairing a device identity with its calibration, name, UUID text and JSON form.
 */
package dongle.api;

import org.json.JSONException;
import org.json.JSONObject;

public interface Descriptor {

    DeviceIdentity getIdentity();

    Calibration getConfig();

    String getUuidString();

    String getName();

    JSONObject toJson() throws JSONException;
}
