/*
 * Callback BillingManager uses to hand over a purchase whose server notification failed.
 */
package billing.dongle;

import ru.ixrevia.transport.services.TokenInfo;

public interface PendingPaymentListener
{
	void onPaymentPending(TokenInfo purchase);
}
