package billing;

/**
 * Response listener for a consume operation.
 */
public interface ConsumeResponseListener {
    /**
     * @param billingResult result of the consume operation
     * @param purchaseToken purchase token associated with the request
     */
    void onConsumeResponse(com.android.billingclient.api.BillingResult billingResult, String purchaseToken);
}
