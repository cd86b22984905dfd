/*
 * Represents a "Processing" status for a research request. The "type" value is matched ignoring
 * case, so "processing" also qualifies. It exposes the request id for the processing notification
 * and the promo code that the dispatcher saves.
 */
package ecg.dongle.message;

import java.util.Map;

public class ProcessingMessage extends EcgMessage implements PromoCodeHolder {
    private final String promoCode;
    private final String requestId;
    private final long timestamp;

    public ProcessingMessage(String payload, Map map) {
        super(payload, map);
        this.requestId = (String) map.get("requestId");
        long parsedTimestamp = 0;
        // The "timestamp" key must be present: if it is absent the constructor throws
        // NullPointerException, and non-numeric text throws NumberFormatException; parse turns
        // both into UnknownMessage. Empty text leaves the value at 0.
        if (((String) map.get("timestamp")).length() > 0) {
            parsedTimestamp = Long.parseLong((String) map.get("timestamp"));
        }
        this.timestamp = parsedTimestamp;
        this.promoCode = (String) map.get("promocode");
    }

    public static boolean isProcessing(Map map) {
        return map.containsKey("type") && "Processing".equalsIgnoreCase((String) map.get("type"));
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
        return EcgMessageType.Processing;
    }

    public String getRequestIdValue() {
        return this.requestId;
    }
}
