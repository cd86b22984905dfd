/*
 * Stand-in for an obfuscated protobuf-lite message class of the Play Billing library (its billing log
 * events), absent from billing 4.0.0 on the class path; used only by billing.EventBuilder. No served
 * com.android.billingclient:billing holds it: 5.1.0 has no log events, 7.1.1 and 8.0.0 give those
 * names to other classes (futures, lists), 6.x is not served.
 */
package com.google.android.gms.internal.play_billing;

/** Failure event: the billing result and the error code. */
public final class zzfb {
    final zzfj result;
    final int errorCode;

    zzfb(zzfa builder) {
        this.result = builder.result;
        this.errorCode = builder.errorCode;
    }

    public static zzfa zzv() {
        return new zzfa();
    }
}
