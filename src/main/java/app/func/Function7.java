package app.func;

import app.base.FunctionBase;

/**
 * Marker interface for a seven-argument function; it declares no method.
 */
public interface Function7 extends FunctionBase {}
