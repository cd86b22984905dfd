/*
 * Stand-in for an obfuscated protobuf-lite message class of the Play Billing library 5.x/6.x (its
 * billing log events), absent from billing 4.0.0 on the class path; used only by billing.EventBuilder.
 * Remove when a billing artifact that has it is used.
 */
package com.google.android.gms.internal.play_billing;

/** Builder of zzfj. */
public final class zzfh {
    int responseCode;
    String debugMessage;
    int eventCode;

    zzfh() {
    }

    public zzfh zzi(int responseCode) {
        this.responseCode = responseCode;
        return this;
    }

    public zzfh zzj(String debugMessage) {
        this.debugMessage = debugMessage;
        return this;
    }

    public zzfh zzk(int eventCode) {
        this.eventCode = eventCode;
        return this;
    }

    public Object zzc() {
        return new zzfj(this);
    }
}
