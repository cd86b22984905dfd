package app.func;

import app.base.FunctionBase;

/**
 * Three-argument function returning an R, called through invoke.
 */
public interface Function3<P1, P2, P3, R> extends FunctionBase {
    R invoke(P1 p1, P2 p2, P3 p3);
}
