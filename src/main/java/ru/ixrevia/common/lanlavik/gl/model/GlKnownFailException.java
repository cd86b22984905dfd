/*
 * Checked exception that wraps a cause together with a FailReason payload, read back through
 * getPayload.
 */
package ru.ixrevia.common.lanlavik.gl.model;

import lanlavik.data.layout.FailReason;

public class GlKnownFailException extends Exception {
    final FailReason payload;

    public GlKnownFailException(Throwable throwable, FailReason payload) {
        super(throwable);
        this.payload = payload;
    }

    public FailReason getPayload() {
        return payload;
    }
}
