/*
 * Factory producing a Releasable on each create call.
 */
package app.util;

public interface ReleasableProvider {
    Releasable create();
}
