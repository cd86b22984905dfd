package app.func;

import app.base.FunctionBase;

/**
 * Marker interface for a twenty-two-argument function; it declares no method.
 */
public interface Function22 extends FunctionBase {}
