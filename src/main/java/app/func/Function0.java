package app.func;

import app.base.FunctionBase;

/**
 * Function that takes no arguments and returns an R.
 */
public interface Function0<R> extends FunctionBase {
    R invoke();
}
