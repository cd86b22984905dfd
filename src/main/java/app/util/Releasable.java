/*
 * Object with begin, stop and release steps; release reports a boolean.
 */
package app.util;

public interface Releasable {
    void begin();

    boolean release();

    void stop();
}
