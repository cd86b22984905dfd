/*
 * Stand-in for an obfuscated protobuf-lite message class of the Play Billing library 5.x/6.x (its
 * billing log events), absent from billing 4.0.0 on the class path; used only by billing.EventBuilder.
 * Remove when a billing artifact that has it is used.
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
