package billing;

import java.util.List;

/**
 * Receives the result of a purchases query.
 */
public interface PurchasesListener {
    /**
     * @param billingResult the result of the operation
     * @param purchases     the returned purchases
     */
    void onPurchasesResponse(com.android.billingclient.api.BillingResult billingResult, List purchases);
}
