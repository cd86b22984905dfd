/*
 * Static helpers that assemble Play Billing internal event messages through their builder types.
 */
package billing;

import com.google.android.gms.internal.play_billing.zzfa;
import com.google.android.gms.internal.play_billing.zzfb;
import com.google.android.gms.internal.play_billing.zzfe;
import com.google.android.gms.internal.play_billing.zzff;
import com.google.android.gms.internal.play_billing.zzfh;
import com.google.android.gms.internal.play_billing.zzfj;

public abstract class EventBuilder {
    /**
     * Copies the result's debug message and response code, plus bindServiceEventCode, into a
     * nested builder, attaches that with billingError to the outer builder, and returns the zzc()
     * output cast to zzfb.
     */
    public static zzfb buildEvent(int bindServiceEventCode, int billingError, com.android.billingclient.api.BillingResult billingResult) {
        zzfa eventBuilder = zzfb.zzv();
        zzfh resultBuilder = zzfj.zzv();
        resultBuilder.zzj(billingResult.getDebugMessage());
        resultBuilder.zzi(billingResult.getResponseCode());
        resultBuilder.zzk(bindServiceEventCode);
        eventBuilder.zzi(resultBuilder);
        eventBuilder.zzk(billingError);
        return (zzfb) eventBuilder.zzc();
    }

    /**
     * Sets only the event type.
     */
    public static zzff buildResponseEvent(int eventType) {
        zzfe responseBuilder = zzff.zzv();
        responseBuilder.zzj(eventType);
        return (zzff) responseBuilder.zzc();
    }
}
