package billing;

import java.util.List;

/**
 * Receives the result of a purchase history query.
 */
public interface PurchaseHistoryListener {

    /**
     * @param billingResult the result of the operation
     * @param purchases     the returned records
     */
    void onPurchaseHistoryResponse(com.android.billingclient.api.BillingResult billingResult, List purchases);
}
