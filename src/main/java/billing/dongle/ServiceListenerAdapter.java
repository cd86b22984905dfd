/*
 * Listener that BillingManager registers with AuthFlow; it keeps a reference back to that manager.
 */
package billing.dongle;

import ru.ixrevia.transport.services.AuthFlow;

public final class ServiceListenerAdapter implements AuthFlow.AuthListener
{
	public final BillingManager manager;

	public ServiceListenerAdapter(BillingManager manager)
	{
		this.manager = manager;
	}

}
