package app.func;

import app.base.FunctionBase;

/**
 * One-argument function, called through apply rather than invoke.
 */
public interface Function1<P, R> extends FunctionBase {
    R apply(P p);
}
