/*
 * Callback that receives a billing result together with the SKU details list.
 */
package billing;

import java.util.List;

public interface SkuDetailsListener {
    void onSkuDetailsResponse(com.android.billingclient.api.BillingResult billingResult, List skuDetails);
}
