package billing;

/**
 * Listener for the billing client connection state.
 */
public interface BillingClientStateListener {

    /**
     * @param billingResult the result of the setup
     */
    void onSetupFinished(com.android.billingclient.api.BillingResult billingResult);

    /**
     * Called when the connection is lost after setup.
     */
    void onBillingServiceDisconnected();
}
