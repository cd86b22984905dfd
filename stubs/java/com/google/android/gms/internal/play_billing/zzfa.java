/*
 * Stand-in for an obfuscated protobuf-lite message class of the Play Billing library 5.x/6.x (its
 * billing log events), absent from billing 4.0.0 on the class path; used only by billing.EventBuilder.
 * Remove when a billing artifact that has it is used.
 */
package com.google.android.gms.internal.play_billing;

/** Builder of zzfb. */
public final class zzfa {
    zzfj result;
    int errorCode;

    zzfa() {
    }

    public zzfa zzi(zzfh result) {
        this.result = (zzfj) result.zzc();
        return this;
    }

    public zzfa zzk(int errorCode) {
        this.errorCode = errorCode;
        return this;
    }

    public Object zzc() {
        return new zzfb(this);
    }
}
