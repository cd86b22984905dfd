/*
 * A static-only helper behind a private constructor. Its check returns the reference, so callers
 * can validate and assign in one expression.
 */
package app.inject;

/**
 * Null checks for the generated app.di factories (as dagger.internal.Preconditions).
 */
public final class Preconditions {
    private Preconditions() {
    }

    /**
     * Returns reference, or throws NullPointerException with errorMessage when it is null.
     */
    public static <T> T checkNotNull(T reference, String errorMessage) {
        if (reference == null) {
            throw new NullPointerException(errorMessage);
        }
        return reference;
    }
}
