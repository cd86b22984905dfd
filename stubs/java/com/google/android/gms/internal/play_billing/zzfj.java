/*
 * Stand-in for an obfuscated protobuf-lite message class of the Play Billing library 5.x/6.x (its
 * billing log events), absent from billing 4.0.0 on the class path; used only by billing.EventBuilder.
 * Remove when a billing artifact that has it is used.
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
