/*
 * Single-method contract that maps an input to an Object, given a Kotlin Continuation.
 */
package app.coroutines;

import kotlin.coroutines.Continuation;

public interface Transformer {
    Object transform(Object input, Continuation continuation);
}
