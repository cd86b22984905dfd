package app.func;

import app.base.FunctionBase;

/**
 * Marker interface for an eight-argument function; it declares no method.
 */
public interface Function8 extends FunctionBase {}
