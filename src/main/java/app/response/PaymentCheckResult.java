/*
 * Wraps a payment check response. It stores the request id and token as given, and reduces the
 * response's result field to one of three statuses.
 */
package app.response;

import org.json.JSONObject;

import ru.ixrevia.transport.services.TokenInfo;

/**
 * The server's answer to payment_notify: whether it counts the purchase of the research as paid,
 * with the research's request id and the purchase it was asked about.
 */
public class PaymentCheckResult {
    public enum Status {
        Paid, Unpaid, Unknown
    }

    public final String requestId;
    public final TokenInfo token;
    public final Status status;

    public PaymentCheckResult(String requestId, TokenInfo token, JSONObject response) {
        this.requestId = requestId;
        this.token = token;
        // A missing result key gives null, and equalsIgnoreCase(null) is false, so a missing key
        // maps to Unknown.
        this.status = parseStatus(response.optString("result", null));
    }

    /**
     * "result" holds the status name ("paid" or "unpaid", in any case); any other value is
     * Unknown.
     */
    private static Status parseStatus(String result) {
        // Example: PAID and Paid both map to Paid, while pending maps to Unknown.
        if (Status.Paid.name().equalsIgnoreCase(result)) {
            return Status.Paid;
        }
        if (Status.Unpaid.name().equalsIgnoreCase(result)) {
            return Status.Unpaid;
        }
        return Status.Unknown;
    }
}
