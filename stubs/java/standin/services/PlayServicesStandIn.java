/*
 * Stand-in for the Play services availability check (a host these machines lack): the services
 * are the stand-ins of this build (billing: standin.billing.PlayBillingStandIn; the server:
 * stubs/server), so they are reported present and enabled.
 */
package standin.services;

import android.app.Activity;

import ru.ixrevia.transport.services.ServicesAvailability;

public class PlayServicesStandIn extends ServicesAvailability {
    @Override
    public boolean checkAvailability(Activity activity) {
        // Always available here, where the real check fails on a device without current Play
        // services.
        return true;
    }

    @Override
    public boolean isServiceEnabled() {
        return true;
    }
}
