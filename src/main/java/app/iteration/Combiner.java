/*
 * A one-method callback that receives the current value and a step result, and may fail with
 * IOException.
 */
package app.iteration;

import java.io.IOException;

/**
 * Joins the current value and the step's result into the next value of {@link Iterations#iterate};
 * null stops the iteration.
 */
public interface Combiner {
    Object combine(Object value, Object result) throws IOException;
}
