package app.func;

import app.base.FunctionBase;

/**
 * Marker interface for an eighteen-argument function; it declares no method.
 */
public interface Function18 extends FunctionBase {}
