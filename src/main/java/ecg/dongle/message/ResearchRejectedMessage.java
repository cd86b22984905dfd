/*
 * Represents a rejected research request with its reason, promo code and request id. The
 * dispatcher shows it through LineSegments and cancels the processing notification for that
 * request.
 */
package ecg.dongle.message;

import java.util.Map;

public class ResearchRejectedMessage extends EcgMessage implements PromoCodeHolder {
    private final String promoCode;
    private final String reason;
    private final String requestId;
    private final long timestamp;

    public ResearchRejectedMessage(String payload, Map map) {
        super(payload, map);
        this.requestId = (String) map.get("requestId");
        long parsedTimestamp = 0;
        if (((String) map.get("timestamp")).length() > 0) {
            parsedTimestamp = Long.parseLong((String) map.get("timestamp"));
        }
        this.timestamp = parsedTimestamp;
        this.promoCode = (String) map.get("promocode");
        this.reason = (String) map.get("reason");
    }

    /**
     * Any map that holds all four keys qualifies, even with empty values. detectType tries this
     * after the Processing, AutoCheckDone and ResearchDone checks and before the remaining
     * type-based ones.
     */
    public static boolean isResearchRejected(Map map) {
        return map.containsKey("requestId") && map.containsKey("timestamp") && map.containsKey("promocode") && map.containsKey("reason");
    }

    @Override
    public String getPromoCode() {
        return this.promoCode;
    }

    @Override
    public String getRequestId() {
        return this.requestId;
    }

    @Override
    public EcgMessageType getType() {
        return EcgMessageType.ResearchRejected;
    }

    public String getReason() {
        return this.reason;
    }

    public String getRequestIdValue() {
        return this.requestId;
    }
}
