/*
 * Kotlin-typed callback taking one argument P and returning R.
 */
package app.func;

import kotlin.Function;

public interface Function1<P, R> extends Function {
    R apply(P p);
}
