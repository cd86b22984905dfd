/*
 * Holds one static helper that passes both throwables straight to
 * kotlin.ExceptionsKt.addSuppressed. The package-private class and constructor keep it inside
 * app.base.
 */
package app.base;

/**
 * Static part behind {@link ClosedSharedBase} (as Kotlin's package-private ExceptionsKt__ExceptionsKt is behind
 * kotlin.ExceptionsKt); io.Closeables calls addSuppressed through ClosedSharedBase.
 */
class SharedBase {
	SharedBase() {
	}

	/**
	 * Attaches exception to the suppressed list of the given throwable, as kotlin.ExceptionsKt.addSuppressed.
	 */
	public static void addSuppressed(Throwable throwable, Throwable exception) {
		kotlin.ExceptionsKt.addSuppressed(throwable, exception);
	}
}
