/*
 * Wraps a map whose "type" is "AutoCheckDone" and keeps its "requestId", which is null when the
 * key is absent. EcgMessage.parse builds it, and EcgMessageDispatcher shows nothing for it because
 * createHandler has no case for this type.
 */
package ecg.dongle.message;

import java.util.Map;

public class AutoCheckDoneMessage extends EcgMessage {
    private final String requestId;

    public AutoCheckDoneMessage(String payload, Map map) {
        super(payload, map);
        this.requestId = (String) map.get("requestId");
    }

    public static boolean isAutoCheckDone(Map map) {
        return map.containsKey("type") && "AutoCheckDone".equals(map.get("type"));
    }

    @Override
    public String getRequestId() {
        return this.requestId;
    }

    @Override
    public EcgMessageType getType() {
        return EcgMessageType.AutoCheckDone;
    }
}
