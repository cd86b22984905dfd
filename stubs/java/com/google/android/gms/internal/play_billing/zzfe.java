/*
 * Stand-in for an obfuscated protobuf-lite message class of the Play Billing library 5.x/6.x (its
 * billing log events), absent from billing 4.0.0 on the class path; used only by billing.EventBuilder.
 * Remove when a billing artifact that has it is used.
 */
package com.google.android.gms.internal.play_billing;

/** Builder of zzff. */
public final class zzfe {
    int eventType;

    zzfe() {
    }

    public zzfe zzj(int eventType) {
        this.eventType = eventType;
        return this;
    }

    public Object zzc() {
        return new zzff(this);
    }
}
