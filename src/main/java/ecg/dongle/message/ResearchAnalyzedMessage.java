/*
 * Represents a finished analysis of a research request, matched when "type" is "ResearchDone". It
 * carries the request id, a rating code and a promo code. The dispatcher shows
 * ResearchRequestNotification for it and cancels that request's processing notification.
 */
package ecg.dongle.message;

import java.util.Map;

public class ResearchAnalyzedMessage extends EcgMessage implements PromoCodeHolder {
    private final String promoCode;
    private final String ratingCode;
    private final String requestId;
    private final long timestamp;

    public ResearchAnalyzedMessage(String payload, Map map) {
        super(payload, map);
        this.requestId = (String) map.get("requestId");
        long parsedTimestamp = 0;
        // Same rule as ProcessingMessage: "42" parses to 42 and empty text stays 0, while an
        // absent or non-numeric value throws, and parse then falls back to UnknownMessage.
        if (((String) map.get("timestamp")).length() > 0) {
            parsedTimestamp = Long.parseLong((String) map.get("timestamp"));
        }
        this.timestamp = parsedTimestamp;
        this.promoCode = (String) map.get("promocode");
        this.ratingCode = (String) map.get("ratingCode");
    }

    public static boolean isResearchDone(Map map) {
        return map.containsKey("type") && "ResearchDone".equals(map.get("type"));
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
        return EcgMessageType.ResearchAnalyzed;
    }

    public String getRatingCode() {
        return this.ratingCode;
    }

    public String getRequestIdValue() {
        return this.requestId;
    }
}
