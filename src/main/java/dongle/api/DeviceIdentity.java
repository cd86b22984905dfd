/*
 * Immutable record of a device's UUID, port, bus, flags, channel and type, with the flags also
 * split into two 16-bit halves. It round-trips through JSON with short keys, and the halves are
 * recomputed on load rather than stored.
 */
package dongle.api;

import java.io.Serializable;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceIdentity implements Serializable {

    public final UUID uuid;
    public final int port;
    public final int flags;
    public final int bus;
    public final int channel;
    // lower and upper 16 bits of flags
    public final int flagsLow;
    public final int flagsHigh;
    public final DeviceType type;

    public DeviceIdentity(UUID uuid, int port, int bus, int flags, int channel, DeviceType type) {
        this.uuid = uuid;
        this.port = port;
        this.bus = bus;
        this.flags = flags;
        this.channel = channel;
        this.flagsLow = 0xFFFF & flags;
        // Masking before the unsigned shift keeps flagsHigh within 0 to 65535, for example
        // 0x80010002 gives 0x8001.
        this.flagsHigh = (0xFFFF0000 & flags) >>> 16;
        this.type = type;
    }

    public static DeviceIdentity createUnknown(){

        // Placeholder identity: zeroed UUID, port, bus and flags, channel 2 and type Unknown.
        return new DeviceIdentity(new UUID(0,0),0,0,0, 2,DeviceType.Unknown);
    }
    /**
     * Same zeroed fields as createUnknown, but with a caller-chosen channel and type.
     */
    public static DeviceIdentity create(int channel, DeviceType type){

        return new DeviceIdentity(new UUID(0,0),0,0,0, channel,type);
    }

    public JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("u", uuid.toString());
        o.put("p", port);
        o.put("b", bus);
        o.put("f", flags);
        o.put("c", channel);
        o.put("pt", type.name());
        return o;
    }

    public DeviceIdentity(JSONObject jsonObject) throws JSONException {

        // A malformed u string makes UUID.fromString throw IllegalArgumentException.
        uuid = UUID.fromString(jsonObject.getString("u"));
        port = jsonObject.getInt("p");
        bus = jsonObject.getInt("b");
        flags = jsonObject.getInt("f");
        channel = jsonObject.getInt("c");
        flagsLow = 0xFFFF & flags;
        flagsHigh = (0xFFFF0000 & flags) >>> 16;
        // A missing pt falls back to Unknown, while an unrecognised name makes valueOf throw
        // IllegalArgumentException.
        type = DeviceType.valueOf(jsonObject.optString("pt", DeviceType.Unknown.name()));
    }
}
