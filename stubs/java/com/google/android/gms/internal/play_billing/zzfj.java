/*
 * Stand-in for an obfuscated protobuf-lite message class of the Play Billing library (its billing log
 * events), absent from billing 4.0.0 on the class path; used only by billing.EventBuilder. No served
 * com.android.billingclient:billing holds it: 5.1.0 has no log events, 7.1.1 and 8.0.0 give those
 * names to other classes (futures, lists), 6.x is not served.
 */
package com.google.android.gms.internal.play_billing;

/** Billing result message: response code, debug message and the bind-service event code. */
public final class zzfj {
    final int responseCode;
    final String debugMessage;
    final int eventCode;

    zzfj(zzfh builder) {
        this.responseCode = builder.responseCode;
        this.debugMessage = builder.debugMessage;
        this.eventCode = builder.eventCode;
    }

    public static zzfh zzv() {
        return new zzfh();
    }
}
