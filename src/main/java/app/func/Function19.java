package app.func;

import app.base.FunctionBase;

/**
 * Marker interface for a nineteen-argument function; it declares no method.
 */
public interface Function19 extends FunctionBase {}
