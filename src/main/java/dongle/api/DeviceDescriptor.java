/*
 * Base descriptor pairing a fixed calibration with a device identity. Its name comes from the
 * calibration's name provider and its UUID text from the identity. toJson nests the identity under
 * i and the calibration under ca.
 */
package dongle.api;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class DeviceDescriptor implements Descriptor{

    protected final Calibration config;
    protected final DeviceIdentity identity;

    public DeviceDescriptor(Calibration config, DeviceIdentity identity) {
        this.config = config;
        this.identity = identity;
    }


    /**
     * A null JSON source yields the placeholder identity from createUnknown instead of failing.
     */
    protected static DeviceIdentity parseIdentity(JSONObject source) throws JSONException {
        return source == null ? DeviceIdentity.createUnknown() : new DeviceIdentity(source);
    }

    public DeviceIdentity getIdentity() {
        return identity;
    }

    public Calibration getConfig() {
        return config;
    }

    public String getUuidString() {
        return identity.uuid.toString();
    }

    public int getVersion() {
        return config.getVersion();
    }

    public String getName() {
        return config.getNameProvider().getName();
    }

    public JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("i", identity.toJson());
        o.put("ca", config.toJson());
        return o;
    }
}
