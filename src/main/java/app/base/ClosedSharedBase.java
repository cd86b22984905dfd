/*
 * A final SharedBase subclass; its private constructor blocks creating instances elsewhere.
 */
package app.base;

public final class ClosedSharedBase extends SharedBase {
	private ClosedSharedBase() {
	}
}
