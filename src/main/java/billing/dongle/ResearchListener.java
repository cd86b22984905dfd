/*
 * Callback BillingManager invokes after a paid research's stored status is updated.
 */
package billing.dongle;

import ru.ixrevia.common.model.CardioCloudResearch;

public interface ResearchListener
{
	void onResearchUpdated(CardioCloudResearch research);
}
