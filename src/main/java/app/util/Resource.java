/*
 * Object that can be reset and released.
 */
package app.util;

public interface Resource {
    public void reset();

    public void release();
}
