/*
 * Contract for objects that free their held resources through release.
 */
package app.gl;

public interface Releasable {
    void release();
}
