/*
 * Stand-in for an obfuscated protobuf-lite message class of the Play Billing library 5.x/6.x (its
 * billing log events), absent from billing 4.0.0 on the class path; used only by billing.EventBuilder.
 * Remove when a billing artifact that has it is used.
 */
package com.google.android.gms.internal.play_billing;

/** Event that carries only its type. */
public final class zzff {
    final int eventType;

    zzff(zzfe builder) {
        this.eventType = builder.eventType;
    }

    public static zzfe zzv() {
        return new zzfe();
    }
}
