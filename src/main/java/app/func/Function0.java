/*
 * Kotlin-typed callback with no arguments, returning a result of R.
 */
package app.func;

import kotlin.Function;

public interface Function0<R> extends Function {
    R invoke();
}
