/*
 * Kotlin-typed callback taking two arguments and returning a result of R.
 */
package app.func;

import kotlin.Function;

public interface Function2<P1, P2, R> extends Function {
    R invoke(P1 p1, P2 p2);
}
