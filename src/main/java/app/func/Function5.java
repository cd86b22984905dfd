package app.func;

import app.base.FunctionBase;

/**
 * Marker interface for a five-argument function; it declares no method.
 */
public interface Function5 extends FunctionBase {}
