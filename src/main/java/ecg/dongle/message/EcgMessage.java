/*
 * Turns an action string and a key/value map into a typed message. parse asks detectType for a
 * numeric code, which runs each subclass's static matcher in a fixed order, and then builds the
 * matching subclass. Code 0, or any exception from a constructor, falls back to UnknownMessage.
 * toMap converts an Android Bundle into a String-valued map for this path. Only the payload is
 * stored here; subclasses read the map themselves.
 */
package ecg.dongle.message;

import android.os.Bundle;
import android.util.Log;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public abstract class EcgMessage implements Serializable {
    protected final String payload;

    protected EcgMessage(String payload, Map map) {
        this.payload = payload;
    }

    public static EcgMessage parse(String payload, Map map) {
        int type = detectType(payload, map);
        try {
            switch (type) {
                case 1:
                    return new ResearchAnalyzedMessage(payload, map);
                case 2:
                    return new ResearchRejectedMessage(payload, map);
                case 3:
                    return new ProcessingMessage(payload, map);
                case 4:
                    return new AutoCheckDoneMessage(payload, map);
                case 5:
                    return new SubscribeTrialExpireMessage(payload, map);
                case 6:
                    return new NotificationMessage(payload, map);
                default:
                    break;
            }
        } catch (Exception e) {
            // For example, a Processing map without "timestamp" throws NullPointerException in its
            // constructor and ends up here.
            Log.e("EcgDongle", e.getMessage(), e);
        }
        return new UnknownMessage(payload, map);
    }

    public abstract String getRequestId();

    public abstract EcgMessageType getType();

    public static Map toMap(Bundle bundle) {
        Set<String> keySet = bundle.keySet();
        Map map = new HashMap();
        for (String s : keySet) {
            Object value = bundle.get(s);
            if (value instanceof String) {
                map.put(s, (String) value);
            } else {
                // Non-String values are stored as their toString() text, so a number 5 becomes
                // "5"; a null value would throw here.
                map.put(s, value.toString());
            }
        }
        return map;
    }

    // Checks run in a fixed priority order; 0 means no known type matched
    private static int detectType(String payload, Map map) {
        if (ProcessingMessage.isProcessing(map)) {
            return 3;
        }
        if (AutoCheckDoneMessage.isAutoCheckDone(map)) {
            return 4;
        }
        if (ResearchAnalyzedMessage.isResearchDone(map)) {
            return 1;
        }
        // This is the only matcher that ignores "type" and checks for four keys instead, so a map
        // with type "Message" that also holds those keys becomes ResearchRejected.
        if (ResearchRejectedMessage.isResearchRejected(map)) {
            return 2;
        }
        if (SubscribeTrialExpireMessage.isSubscribeTrialExpire(map)) {
            return 5;
        }
        if (NotificationMessage.isMessage(map)) {
            return 6;
        }
        return 0;
    }
}
