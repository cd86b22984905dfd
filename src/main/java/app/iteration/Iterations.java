/*
 * Applies a transform up to the given count of times, at least once, combining each input with its
 * output to form the next input, and returns the last output; a null combination stops early.
 */
package app.iteration;

import java.io.IOException;

public final class Iterations {

    private Iterations() {
    }

    public static Object iterate(int iterations, Object seed, Transform transform, Combiner combiner) throws IOException {
        if (iterations < 1) {
            return transform.apply(seed);
        }

        Object value = seed;
        Object result;
        do {
            result = transform.apply(value);
            value = combiner.combine(value, result);
            if (value == null) {
                break;
            }
            iterations--;
        } while (iterations >= 1);

        return result;
    }
}
