/*
 * Package-private RootBase subclass with a public no-argument constructor, extendable within the
 * package.
 */
package app.base;

class OpenBase extends RootBase {
	public OpenBase() {
	}
}
