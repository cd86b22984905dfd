/*
 * Pairs a billing result with its purchase list; both are stored as passed and returned unchanged
 * by the getters.
 */
package billing;

import java.util.List;

public final class PurchasesResult {
    private final List purchases;
    private final com.android.billingclient.api.BillingResult billingResult;

    public PurchasesResult(com.android.billingclient.api.BillingResult billingResult, List purchases) {
        this.purchases = purchases;
        this.billingResult = billingResult;
    }

    public final com.android.billingclient.api.BillingResult getBillingResult() {
        return this.billingResult;
    }

    public final List getPurchases() {
        return this.purchases;
    }
}
