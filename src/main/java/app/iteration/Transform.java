/*
 * A single-method callback applied to a value; it may throw IOException.
 */
package app.iteration;

import java.io.IOException;

/**
 * One step of {@link Iterations#iterate}: computes a result from the current value.
 */
public interface Transform {
    Object apply(Object value) throws IOException;
}
