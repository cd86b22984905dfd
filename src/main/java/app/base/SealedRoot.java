/*
 * Final OpenBase subclass whose private constructor stops instances being created elsewhere.
 */
package app.base;

public final class SealedRoot extends OpenBase {
	private SealedRoot() {
	}
}
