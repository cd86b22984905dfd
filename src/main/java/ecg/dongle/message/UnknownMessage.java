/*
 * Fallback for maps that no matcher recognised or whose typed constructor threw. It copies the
 * map's keys and values into parallel arrays in iteration order, and bases equality, hashing and
 * the request id on those arrays.
 */
package ecg.dongle.message;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;

public class UnknownMessage extends EcgMessage {
    public final String[] keys;
    public final String[] values;

    public UnknownMessage(String payload, Map map) {
        super(payload, map);
        Set<String> keySet = map.keySet();
        this.keys = new String[keySet.size()];
        this.values = new String[keySet.size()];
        int i = 0;
        for (String key : keySet) {
            this.keys[i] = key;
            // A non-String value throws ClassCastException here, and parse does not catch it
            // because this constructor runs outside its try block. Maps from toMap hold only
            // Strings.
            this.values[i] = (String) map.get(key);
            i++;
        }
    }

    @Override
    public String getRequestId() {
        // The id is the content hash, so two unknown messages with equal keys and values in the
        // same order share an id.
        return Integer.toString(hashCode());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof UnknownMessage)) {
            return false;
        }
        UnknownMessage unknownMessage = (UnknownMessage) o;
        if (!Arrays.equals(this.keys, unknownMessage.keys)) {
            return false;
        }
        return Arrays.equals(this.values, unknownMessage.values);
    }

    @Override
    public EcgMessageType getType() {
        return EcgMessageType.Unknown;
    }

    @Override
    public int hashCode() {
        String[] keys = this.keys;
        int i = 0;
        // The hash is 31 * hash(keys) + hash(values), and a null array counts as 0.
        int hashCode = (keys != null ? Arrays.hashCode(keys) : 0) * 31;
        String[] values = this.values;
        if (values != null) {
            i = Arrays.hashCode(values);
        }
        return hashCode + i;
    }
}
