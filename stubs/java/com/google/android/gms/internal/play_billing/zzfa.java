/*
 * Stand-in for an obfuscated protobuf-lite message class of the Play Billing library (its billing log
 * events), absent from billing 4.0.0 on the class path; used only by billing.EventBuilder. No served
 * com.android.billingclient:billing holds it: 5.1.0 has no log events, 7.1.1 and 8.0.0 give those
 * names to other classes (futures, lists), 6.x is not served.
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
