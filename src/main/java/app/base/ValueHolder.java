/*
 * Contract for any object that exposes a single value through getValue.
 */
package app.base;

public interface ValueHolder {
	Object getValue();
}
