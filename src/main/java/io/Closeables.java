/*
 * Closes a resource without losing an earlier failure. When a cause is given, a close error is
 * attached to it as a suppressed exception; when there is no cause, the close error propagates,
 * and a null closeable does nothing.
 */
package io;

import java.io.Closeable;

import app.base.ClosedSharedBase;

public abstract class Closeables {
    public static final void closeWithCause(Closeable closeable, Throwable cause) {
        try {
            if (closeable != null) {
                if (cause == null) {
                    closeable.close();
                    return;
                }
                try {
                    closeable.close();
                } catch (Throwable closeError) {
                    ClosedSharedBase.addSuppressed(cause, closeError);
                }
            }
        } catch (Throwable thrown) {
            // The exception is rethrown unwrapped, so a checked IOException reaches callers that
            // declare none.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
