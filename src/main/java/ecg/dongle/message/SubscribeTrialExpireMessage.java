/*
 * Represents a trial-expiry notice matched on type "SubscribeTrialExpire" and keeps its request id
 * and url. Missing keys leave those fields null instead of failing. The dispatcher shows it
 * through FieldConstraint.
 */
package ecg.dongle.message;

import java.util.Map;

public class SubscribeTrialExpireMessage extends EcgMessage {
    private final String requestId;
    private final String url;

    public SubscribeTrialExpireMessage(String payload, Map map) {
        super(payload, map);
        this.requestId = (String) map.get("requestId");
        this.url = (String) map.get("url");
    }

    public static boolean isSubscribeTrialExpire(Map map) {
        return map.containsKey("type") && "SubscribeTrialExpire".equals(map.get("type"));
    }

    @Override
    public String getRequestId() {
        return this.requestId;
    }

    @Override
    public EcgMessageType getType() {
        return EcgMessageType.SubscribeTrialExpire;
    }

    public String getUrl() {
        return this.url;
    }
}
